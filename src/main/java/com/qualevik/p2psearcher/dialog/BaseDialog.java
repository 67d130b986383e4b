/*
 * Wraps an Android Dialog that by default ignores back presses and outside touches, and gives
 * subclasses content setters, show and close helpers, and a delayed show driven by a Handler
 * message.
 */
package com.qualevik.p2psearcher.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

public abstract class BaseDialog {
	private Context mContext;
	private Dialog mDialog;
	private Handler mHandler;
	
	private boolean haveVisibled=false;
	private static final int MSG_SHOW_DIALOG=1;
	
	public BaseDialog(Context context,int theme){
		mContext=context;
		mDialog=new Dialog(context,theme);
		
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		
		// Built with no Looper argument, so it posts to the constructing thread's Looper; the
		// delayed show therefore runs on that thread.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {		
				super.handleMessage(msg);
				switch (msg.what) {
				case MSG_SHOW_DIALOG:
					haveVisibled=true;
					mDialog.show();
					break;
				}
			}
		};

	}
	
	public void setContentView(int layoutResID) {
		mDialog.setContentView(layoutResID);
	}

	public void setContentView(View view) {
		mDialog.setContentView(view);
	}
	
	public Dialog getDialog(){
		return mDialog;
	}
	
	public void setDialogContent(int resId){
		String title=mContext.getString(resId);
		setDialogContent(title);
	}
	
	public abstract void setDialogContent(String title);
	
	public void showDialog(){
		if (null != mDialog && !mDialog.isShowing()) 
			mDialog.show();
	}
	
	/** 
	* @Title: showDialogDelay 
	* @Description: 延时显示对话框。
	* @param @param delayMillis    
	* @return void    返回类型
	* @throws 
	*/ 
	public void showDialogDelay(long delayMillis){
		// A delay of zero or less falls back to 1000 ms. Removing the pending message first makes
		// repeated calls restart the timer instead of stacking shows.
		if (delayMillis <=0) delayMillis = 1000; 
		mHandler.removeMessages(MSG_SHOW_DIALOG);
		mHandler.sendEmptyMessageDelayed(MSG_SHOW_DIALOG,delayMillis);
		// The dialog is shown and then hidden again unless the message has already set
		// haveVisibled, so it stays invisible for the delay.
		showDialog();
		if (!haveVisibled){
			mDialog.hide();
		}
	}
	
	public void showDialog(int resId){
		String title=mContext.getString(resId);
		showDialog(title);
	}
	
	public void showDialog(String title){
		setDialogContent(title);
		showDialog();
	}
	
	
	public void closeDialog(){
		mHandler.removeMessages(MSG_SHOW_DIALOG);
		haveVisibled=false;
		if (null != mDialog && mDialog.isShowing()){
			mDialog.dismiss();
		}
	}
	
}
