package com.qualevik.stubs;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.qualevik.p2psearcher.MainActivity;
import com.qualevik.p2psearcher.R;
import com.qualevik.p2psearcher.SharedPreferencesUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for the phone, which Robolectric hosts here: it points the app at the index server
 * stand-in, gives the device what a phone has, starts the app as the launcher does, and runs the
 * main looper while the app's own threads work.
 */
public class Device {

    /** Starts the index server stand-in and writes its address into the app's server_list setting. */
    public static IndexServer connect() throws IOException {
        IndexServer server = IndexServer.shared();
        SharedPreferencesUtils.saveData(RuntimeEnvironment.getApplication(), "infos", "server_list",
                server.serverListUrl());
        return server;
    }

    /** An ANDROID_ID and mounted external storage, as a phone has. */
    public static void giveIdentity(String androidId) {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Launches MainActivity as the launcher does: setup, then window focus, which starts init. */
    public static MainActivity start() {
        return open().get();
    }

    /** Launches MainActivity as start() does, and keeps its controller, which can turn or close it. */
    public static ActivityController<MainActivity> open() {
        return Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
    }

    /** Launches MainActivity and lets init run until the splash hides. */
    public static MainActivity launch() {
        MainActivity activity = start();
        View splash = activity.findViewById(R.id.splash);
        waitFor(() -> splash.getVisibility() == View.GONE);
        return activity;
    }

    /** Runs the main looper, 100 ms of its clock at a time, until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
