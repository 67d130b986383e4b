package com.qualevik.p2psearcher;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.widget.ListView;

import com.qualevik.stubs.Device;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helpers that reach the app's screens the way a user does. */
class Screens {

    /** Opens the details screen as a list row does, and waits for its file list. */
    static TorrentInfo details(long id, String from) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TorrentInfo.class)
                .putExtra("hash_id", id).putExtra("from", from);
        TorrentInfo activity = Robolectric.buildActivity(TorrentInfo.class, intent).setup().get();
        ListView files = activity.findViewById(R.id.file_list);
        Device.waitFor(() -> files.getAdapter().getCount() > 0);
        return activity;
    }

    static <T extends Fragment> T fragment(AppCompatActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type + " not found");
    }

    static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** Scrolls to the end of the list and drags a little further, as a finger does. */
    static void scrollToFooter(ListView list) {
        // The footer itself is not selectable: select the last row, and the footer shows below it.
        list.setSelection(list.getCount() - 2);
        Device.waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1);
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        float y = list.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y - 40, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y - 40, 0));
    }
}
