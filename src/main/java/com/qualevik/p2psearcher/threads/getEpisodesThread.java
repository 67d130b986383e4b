/*
 * Fetches one page of an episode list from the server on a dedicated looper thread and hands the
 * decoded text to OnEpisodesDataListener. getEpisodes stores page, page size and order and posts a
 * message, and the handler built in run() calls getEpisodesInternet. That method sends those
 * values as parameters through Api.postString and reports a missing server address or a server
 * error message through OnError. Otherwise it decodes the reply with AuthCode. isBusy is shared
 * between the caller and the looper, which lets in one request at a time.
 */
package com.qualevik.p2psearcher.threads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.qualevik.p2psearcher.AuthCode;
import com.qualevik.p2psearcher.Utils;
import com.qualevik.p2psearcher.api.Api;
import com.qualevik.p2psearcher.entity.ErrorMsg;

import java.util.HashMap;
import java.util.Map;

public class getEpisodesThread extends Thread {
	private static final int MSG_GET_EPISODES = 1;

	private volatile boolean isBusy;
	private OnEpisodesDataListener mOedl = null;
	private Handler mHandler;
	private Context mContext;

	private int mPage;
	private int mPageSize;
	private int mOrder;

	public getEpisodesThread(Context context, OnEpisodesDataListener oedl) {
		super();
		setName("get episodes thread");
		this.mOedl = oedl;
		this.mContext = context;
	}

	/**
	 * Returns true and drops the request if busy or if the looper has not started yet. Returns
	 * false when queued. A queued request counts as busy until it has been handled.
	 */
	public boolean getEpisodes(int page, int page_size,int order) {
		if (!isBusy) {
			// the looper thread has not started yet
			if (this.mHandler == null)
				return true;
			this.mPage = page;
			this.mPageSize = page_size;
			this.mOrder = order;
			this.isBusy = true;
			this.mHandler.sendEmptyMessage(MSG_GET_EPISODES);
			return false;
		} else
			Log.e(this.getName(), "Is Busy!");
		// This line is reached only while busy, so it returns true.
		return this.isBusy;
	}

	public void run() {
		super.run();
		Looper.prepare();
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_GET_EPISODES:
					isBusy = true;
					String data = getEpisodesInternet();
					// A null result means an error path was taken, so OnEpisodesDataCome is
					// skipped; both callbacks run on this looper thread.
					if(mOedl!=null&&data!=null) mOedl.OnEpisodesDataCome(data);
					isBusy = false;
					break;
				}
			}
		};
		Looper.loop();
	}

	private String getEpisodesInternet() {
		String server_address = Utils.getServerAddr(mContext);
		String result = null;
		// Without a server address no request is made, and OnError receives null instead of an
		// ErrorMsg.
		if (server_address == null) {
			if (this.mOedl != null)
				this.mOedl.OnError(null);
		} else {
			String url = server_address
					+ "/action2x.php?action=get_episodes_list_page";
			Map<String, String> params = new HashMap<String, String>();
			params.put("page", this.mPage + "");
			params.put("page_size", this.mPageSize + "");
			params.put("order", this.mOrder+"");
			String postString = Api.postString(mContext, url, params);
			ErrorMsg emsg = ErrorMsg.getErrorMsg(postString);
			if (emsg != null) {
				if (this.mOedl != null) {
					this.mOedl.OnError(emsg);
				}
			} else {
				// The decoded string is returned as raw text, without parsing or an emptiness
				// check.
				result = AuthCode.decode(postString, "trsearcher", 0);
			}
		}
		return result;
	}

	public interface OnEpisodesDataListener {
		void OnError(ErrorMsg emsg);

		void OnEpisodesDataCome(String data);
	}
}
