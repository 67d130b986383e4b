/*
 * Saves one favorite, given its id, hash and name, on whatever thread runs this task.
 * Utils.saveFav is bracketed by show-dialog and hide-dialog messages to uiHandler, so a progress
 * dialog can cover the work.
 */
package com.qualevik.p2psearcher.tasks;

import android.app.Activity;
import android.os.Handler;
import android.widget.Button;

import com.qualevik.p2psearcher.TorrentInfo;
import com.qualevik.p2psearcher.Utils;

public class SaveFavoritesTask implements Runnable {

    private String mHashId;
    private String mHash;
    private String mHashName;
    private Activity mActivity;
    private Button mFavButton;
    private Handler uiHandler;

    public SaveFavoritesTask(Activity activity, Handler uiHandler, String id, String hash, String name, Button favButton) {
        mActivity = activity;
        mHashId = id;
        mHash = hash;
        mHashName = name;
        mFavButton = favButton;
        this.uiHandler = uiHandler;
    }

    @Override
    public void run() {
        uiHandler.sendEmptyMessage(TorrentInfo.MSG_SHOW_DIALOG);
        // The button is passed on to saveFav; the sync task passes null here when there is no
        // button.
        Utils.saveFav(mActivity, mHashId, mHash, mHashName, mFavButton);
        uiHandler.sendEmptyMessage(TorrentInfo.MSG_HIDE_DIALOG);
    }
}
