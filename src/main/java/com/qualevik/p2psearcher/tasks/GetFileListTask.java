/*
 * Posts info_id to the get_info_and_list action, decodes the reply with AuthCode and a fixed key,
 * and parses the result as a JSON object. It sends exactly one message to uiHandler: 200 carries
 * the JSONObject, 201 the ErrorMsg, 203 the raw reply when decoding gives an empty string, and 204
 * the decoded text when it is not valid JSON.
 */
package com.qualevik.p2psearcher.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.qualevik.p2psearcher.AuthCode;
import com.qualevik.p2psearcher.Utils;
import com.qualevik.p2psearcher.api.Api;
import com.qualevik.p2psearcher.entity.ErrorMsg;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetFileListTask implements Runnable{

    private String mInfoId;
    private Context mContext;
    private Handler uiHandler;

    public GetFileListTask(Context context, Handler uiHandler, String info_id) {
        mInfoId = info_id;
        mContext = context;
        this.uiHandler = uiHandler;
    }
    @Override
    public void run() {
        String url = Utils.getServerAddr(mContext).concat("/action2x.php?action=get_info_and_list");
        Map<String, String> params = new HashMap<String, String>();
        params.put("info_id", mInfoId);
        String codedJson = Api.postString(mContext, url, params);
        // Obtained from uiHandler so its target is set; it is filled in by exactly one of the
        // branches below and sent once at the end.
        Message msg = uiHandler.obtainMessage();
        ErrorMsg emsg = ErrorMsg.getErrorMsg(codedJson);
        if (emsg == null) {
            String decodeJson = AuthCode.decode(codedJson, "trsearcher", 0);
            // An empty decode result is taken as a decoding failure.
            if ("".equals(decodeJson)) {
                // decode failed
                msg.what = 203;
                msg.obj = codedJson;
            } else {
                JSONObject jo = null;
                try {
                    jo = new JSONObject(decodeJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // jo stays null only when the JSON constructor threw.
                if (jo == null) {
                    // json parse failed
                    msg.what = 204;
                    msg.obj = decodeJson;
                } else {
                    msg.what = 200;
                    msg.obj = jo;
                }
            }
        } else {
            msg.what = 201;
            msg.obj = emsg;
        }
        uiHandler.sendMessage(msg);
    }
}
