/*
 * Downloads the favorites saved on the server for a device id and adds any that are missing to the
 * local store. It sends SYNC_START first and then one result message to uiHandler. The reply goes
 * through the same steps as the file list: error check (201), AuthCode decode (203), and JSON
 * array parse (204). On success it sends SYNC_COMPLETE with a null obj.
 */
package com.qualevik.p2psearcher.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.qualevik.p2psearcher.AuthCode;
import com.qualevik.p2psearcher.Utils;
import com.qualevik.p2psearcher.api.Api;
import com.qualevik.p2psearcher.entity.ErrorMsg;
import com.qualevik.p2psearcher.fragments.FavoritesFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncFavoritesTask implements Runnable {

    private String mDeviceId;
    private Activity mActivity;
    private Handler uiHandler;

    public SyncFavoritesTask(Activity activity, Handler uiHandler, String deviceId){
        mDeviceId = deviceId;
        mActivity = activity;
        this.uiHandler = uiHandler;
    }
    @Override
    public void run() {
        // Sent before the network call so the UI can show that the sync has started.
        uiHandler.sendEmptyMessage(FavoritesFragment.SYNC_START);
        String url = Utils.getServerAddr(mActivity).concat("/action2x.php?action=get_favs");
        Map<String, String> params = new HashMap<String, String>();
        params.put("device_id", mDeviceId);
        String codedJson = Api.postString(mActivity, url, params);
        Message msg = uiHandler.obtainMessage();
        ErrorMsg emsg = ErrorMsg.getErrorMsg(codedJson);
        if (emsg == null) {
            String decodeJson = AuthCode.decode(codedJson, "trsearcher", 0);
            if ("".equals(decodeJson)) {
                // decode failed
                msg.what = 203;
                msg.obj = codedJson;
            } else {
                JSONArray fileList = null;
                try {
                    fileList = new JSONArray(decodeJson);
                    int count = fileList.length();
                    for (int i = 0; i < count; i++) {
                        JSONObject json_item = fileList.getJSONObject(i);
                        int info_id = json_item.getInt("info_id");
                        String info_hash = json_item.getString("info_hash");
                        String info_name = json_item.getString("info_name");
                        // Hashes that are already faved are skipped, so running the sync twice
                        // adds no duplicates.
                        if (!Utils.isFaved(mActivity, info_hash)) {
                            // Passes a null button, because no view is tied to entries added
                            // during a sync.
                            Utils.saveFav(mActivity, String.valueOf(info_id), info_hash, info_name, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // fileList is null only when the array itself fails to parse. If a later item is
                // missing a field, the loop stops, the items before it are already saved, and
                // SYNC_COMPLETE is still sent.
                if (fileList == null) {
                    // json parse failed
                    msg.what = 204;
                    msg.obj = decodeJson;
                } else {
                    msg.what = FavoritesFragment.SYNC_COMPLETE;
                    msg.obj = null;
                }
            }
        } else {
            msg.what = 201;
            msg.obj = emsg;
        }
        uiHandler.sendMessage(msg);
    }
}
