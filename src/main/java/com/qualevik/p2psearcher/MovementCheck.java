/*
 * Handles link taps in a TextView as usual, but if link handling throws, shows an error toast and
 * reports the touch as handled.
 */
package com.qualevik.p2psearcher;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

public class MovementCheck extends LinkMovementMethod {
    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        boolean ret;
        try {
            ret = super.onTouchEvent(widget, buffer, event);
        } catch (Exception e) {
            Toast.makeText(widget.getContext(), R.string.linkmovement_error, Toast.LENGTH_LONG).show();
            ret = true;
        }
        return ret;
    }
}
