package com.qualevik.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.qualevik.p2psearcher.MainActivity;
import com.qualevik.p2psearcher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * STAND-IN for the phone's launcher: the README's start command runs it through surefire
 * (mvn test -Dtest=Launcher). It starts the index server stand-in, points the app at it, gives
 * the device an ANDROID_ID and storage, opens MainActivity, and lets init run to its end. Then it
 * prints what the splash said and the tabs, and saves a PNG of the window under target/.
 * It is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        IndexServer server = Device.connect();
        Device.giveIdentity("launcher-device");
        System.out.println("index server stand-in: " + server.baseUrl());

        MainActivity activity = Device.launch();
        System.out.println("splash: version " + ((TextView) activity.findViewById(R.id.version)).getText()
                + ", init status \"" + ((TextView) activity.findViewById(R.id.init_status)).getText() + "\"");
        ViewGroup tabs = ((PagerSlidingTabStrip) activity.findViewById(R.id.tabs)).getTabsContainer();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            System.out.println("tab " + i + ": " + ((TextView) tabs.getChildAt(i)).getText());
        }
        ViewGroup bubbles = activity.findViewById(R.id.search_tips);
        Device.waitFor(() -> bubbles.getChildCount() == 8);
        for (int i = 0; i < bubbles.getChildCount(); i++) {
            System.out.println("tip bubble: " + ((TextView) bubbles.getChildAt(i)).getText());
        }

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/launcher-main.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }
}
