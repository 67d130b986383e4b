/*
 * Deletes one favorite, identified by its hash, on whatever thread runs this task. Utils.delFav is
 * bracketed by show-dialog and hide-dialog messages to uiHandler, and it also receives the
 * favorite button.
 */
package com.qualevik.p2psearcher.tasks;

import android.app.Activity;
import android.os.Handler;
import android.widget.Button;

import com.qualevik.p2psearcher.TorrentInfo;
import com.qualevik.p2psearcher.Utils;

public class DelFavoritesTask implements Runnable {

    private String mHash;
    private Activity mActivity;
    private Button mFavButton;
    private Handler uiHandler;

    public DelFavoritesTask(Activity activity, Handler uiHandler, String hash, Button favButton){
        mActivity = activity;
        mHash = hash;
        mFavButton = favButton;
        this.uiHandler = uiHandler;
    }

    @Override
    public void run() {
        uiHandler.sendEmptyMessage(TorrentInfo.MSG_SHOW_DIALOG);
        // The hide message is sent only if delFav returns normally; an exception skips it.
        Utils.delFav(mActivity, mHash, mFavButton);
        uiHandler.sendEmptyMessage(TorrentInfo.MSG_HIDE_DIALOG);
    }
}
