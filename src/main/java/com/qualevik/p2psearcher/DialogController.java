/*
 * Builds dialogs from the dialog_controller layout, which has a title, a message and two buttons.
 * Each public method makes a fresh inner dialog, wires its buttons and shows it. The alert variant
 * hides the cancel button and closes itself on confirm. The progress variant hands both clicks to
 * the caller and returns the platform Dialog so the caller can dismiss it. The inner dialog looks
 * up its views through getDialog, so its constructor must call setContentView before any lookup,
 * or the lookups find nothing.
 */
package com.qualevik.p2psearcher;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.qualevik.p2psearcher.dialog.BaseDialog;

/**
 * Shows the app's message and update dialogs, in the layout dialog_controller.
 */
public class DialogController {
    /**
     * Used by each inner dialog as its Context, so every dialog belongs to the Context given here.
     */
    private Context mContext;

    public DialogController(Context context) {
        mContext = context;
    }

    /**
     * A dialog with the title, the message and one button that closes it.
     */
    public void showAlertDialog(String title, String msg) {
        final ControllerDialog dialog = new ControllerDialog(title, msg);
        // GONE rather than INVISIBLE, so the hidden button takes no space.
        dialog.mCancel.setVisibility(View.GONE);
        dialog.mConfirm.setText(R.string.confirm);
        dialog.mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.closeDialog();
            }
        });
        dialog.showDialog();
    }

    /**
     * The buttons only call back; the caller decides when to dismiss. The progress area
     * dlg_pro_layout stays hidden until the caller shows it.
     */
    public Dialog showProgressDialog(String title, String msg, String confirm, String cancel,
                                     final DialogCallBack cb) {
        ControllerDialog dialog = new ControllerDialog(title, msg);
        dialog.mConfirm.setText(confirm);
        dialog.mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cb is used only when a button is tapped, so a null callback fails at that tap
                // and not here.
                cb.onConfirm(v);
            }
        });
        dialog.mCancel.setText(cancel);
        dialog.mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cb.onCancel(v);
            }
        });
        dialog.showDialog();
        // This is the same Dialog the buttons sit in, so dismissing it closes what is shown.
        return dialog.getDialog();
    }

    private class ControllerDialog extends BaseDialog {
        private Button mConfirm;
        private Button mCancel;

        ControllerDialog(String title, String msg) {
            // Reads the outer mContext, which is why this is an inner class rather than a static
            // one.
            super(mContext, R.style.style_dialog);
            setContentView(R.layout.dialog_controller);
            mConfirm = (Button) getDialog().findViewById(R.id.dlg_confirm);
            mCancel = (Button) getDialog().findViewById(R.id.dlg_cancel);
            ((TextView) getDialog().findViewById(R.id.dlg_msg)).setText(msg);
            // Calling setDialogContent again later only replaces the dlg_title text, so it
            // retitles a dialog that is already shown.
            setDialogContent(title);
        }

        @Override
        public void setDialogContent(String title) {
            ((TextView) getDialog().findViewById(R.id.dlg_title)).setText(title);
        }
    }

    public interface DialogCallBack {
        void onConfirm(View v);

        void onCancel(View v);
    }
}
