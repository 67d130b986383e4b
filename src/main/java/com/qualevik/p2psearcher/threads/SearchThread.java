/*
 * Runs server searches one at a time on its own looper thread. addSearchTask stores the query and
 * posts a start message, and the handler made in run() then calls worker(). worker() sends either
 * a good-luck request or a paged keyword search through Api.postString, decodes the reply with
 * AuthCode and parses it into a Result with Gson. Each outcome reaches SearchCompleteListener as
 * onSuccess, or as onError with a numeric code. exit() posts a message that quits the looper and
 * ends run().
 */
package com.qualevik.p2psearcher.threads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.qualevik.p2psearcher.AuthCode;
import com.qualevik.p2psearcher.LoyaltyManager;
import com.qualevik.p2psearcher.Utils;
import com.qualevik.p2psearcher.api.Api;
import com.qualevik.p2psearcher.entity.ErrorMsg;
import com.qualevik.p2psearcher.entity.Result;

import java.util.HashMap;
import java.util.Map;

public class SearchThread extends Thread {
	private static final int MSG_START_SEARCH = 1;
	private static final int MSG_EXIT = 2;
	
	private Context mContext = null;
	private Handler mHandler = null;
	/**
	 * Set by the caller in addSearchTask and cleared on the looper after each search; volatile so
	 * each thread sees the other's write.
	 */
	private volatile boolean isBusy;
	private boolean mGoodluck;
	/**
	 * The request fields are written on the caller's thread before the start message is sent, and
	 * worker() reads them on the looper.
	 */
	private String mKeyword;
	private int mPage;
	private int mPageSize;

	private SearchCompleteListener mSearchCompleteListener = null;

	public SearchThread(Context context) {
		setName("search torrent thread");
		this.mContext = context;
	}

	/**
	 * Returns true if a search is already queued or running, and then the request is dropped.
	 * Returns false if it was queued. The handler exists only after run() has started.
	 */
	public boolean addSearchTask(String key_word,boolean good_luck,int page,int page_size) {
		if (!this.isBusy) {
			this.mKeyword = key_word;
			this.mGoodluck = good_luck;
			this.mPage = page;
			this.mPageSize = page_size;
			this.isBusy = true;
			this.mHandler.sendEmptyMessage(MSG_START_SEARCH);
			return false;
		}
		return this.isBusy;
	}

	/**
	 * A search already inside worker() finishes before this message is handled, because the looper
	 * handles one message at a time.
	 */
	public void exit() {
		this.mHandler.sendEmptyMessage(MSG_EXIT);
	}

	public void setmSearchCompleteListener(
			SearchCompleteListener l) {
		this.mSearchCompleteListener = l;
	}

	public void run() {
		super.run();
		Looper.prepare();
		this.mHandler = new Handler() {

			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case MSG_START_SEARCH:
					// isBusy, set when addSearchTask queued this, stays true for the whole
					// blocking worker() call, so addSearchTask rejects requests made meanwhile.
					isBusy = true;
					worker();
					isBusy = false;
					break;
				case MSG_EXIT:
					Looper.myLooper().quit();
					break;
				default:
					break;
				}
			}
		};
		Looper.loop();
		Log.i(getName(), "Bye!");
	}

	private void worker() {
		Map<String, String> params = new HashMap<String, String>();
		String server_addr = Utils.getServerAddr(mContext);
		// An empty keyword is accepted only in good-luck mode; otherwise the listener gets code
		// 301.
		if (Utils.isEmpty(this.mKeyword) && this.mGoodluck == false) {
			onError(301, null);
			return ;
		}
		String crypted_key_word = "";
		try {
			// The keyword is encoded in both modes, so an encoding exception aborts either one
			// with code 202.
			crypted_key_word = AuthCode.encode(this.mKeyword, "trsearcher", 0);
		} catch (Exception e1) {
			e1.printStackTrace();
			onError(202, null);
			return ;
		}
		String url ="";
		if(this.mGoodluck==true){
			url = server_addr + "/action2x.php?action=good_luck";
			params.put("point", LoyaltyManager.getLoyalty(this.mContext)+"");
		}else{
			url = server_addr + "/action2x.php?action=search_tr";
			params.put("key_word", crypted_key_word);
			params.put("point", LoyaltyManager.getLoyalty(this.mContext)+"");
			params.put("page", this.mPage+"");
			params.put("page_size", this.mPageSize+"");
		}
		String codedJson = Api.postString(this.mContext, url, params);
		
		// A reply that ErrorMsg recognises is reported as 201 with that object, before any
		// decoding is tried.
		ErrorMsg emsg = ErrorMsg.getErrorMsg(codedJson);
		if(emsg!=null)
		{
			onError(201, emsg);
			return;//跳出，附带错误代码
		}
		String decodeJson = AuthCode.decode(codedJson, "trsearcher", 0);

		// An empty decode result reports 203 with the raw reply, and a Gson failure below reports
		// 204 with the raw reply too.
		if ("".equals(decodeJson)) {
			Log.e("decode_error", "" + codedJson);
			onError(203, codedJson);
			return ;
		}

		Gson gson = new Gson();
		Result result;
		try {
			result = gson.fromJson(decodeJson, Result.class);
		} catch (Exception e) {
			e.printStackTrace();
			onError(204, codedJson);
			return ;
		}

		onSuccess(result);
		//解码成功！
	}

	/**
	 * Callbacks run on this search thread, and when no listener is set the outcome is dropped.
	 */
	private void onError(int error_code, Object obj) {
		if (this.mSearchCompleteListener != null) {
			this.mSearchCompleteListener.onError(error_code, obj);
		}
	}

	private void onSuccess(Result result) {
		if (this.mSearchCompleteListener != null) {
			this.mSearchCompleteListener.onSuccess(result);
		}
	}

	public interface SearchCompleteListener {
		void onSuccess(Result result);

		void onError(int error_code, Object http_error);
	}

}
