/*
 * Popup shown at a fixed gravity over its anchor view, which can hide itself after a delay. The
 * constructor lets the caller's OnInitViewListener fill the inflated content. It then turns on
 * focus and outside-touch dismissal, overriding the base settings, and creates a Handler whose
 * MSG_HIDE_WINDOW message calls hide(). OnShowListener hears every show call and every actual
 * dismissal.
 */
package com.qualevik.p2psearcher.windows;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.qualevik.p2psearcher.R;

public class EpisodesItemWindow extends CustomWindow {
	private static final int MSG_HIDE_WINDOW = 0;

	private View mAnchor;
	private OnShowListener mOsl;
	private int resId;
	private int mGravity;
	private int mAnimStyle;
	private OnInitViewListener mOnInitViewListener;

	private Handler mHandler;

	public EpisodesItemWindow(Context context, int resId, View parentView,
			int windowWidth, int windowHeight, int gravity, int animStyle,
			OnInitViewListener l) {
		super(context, resId, windowWidth, windowHeight, parentView);
		this.resId = resId;
		this.mAnchor = parentView;
		this.mGravity = gravity;
		this.mAnimStyle = animStyle;
		this.mOnInitViewListener = l;
		initView(getWindow().getContentView());
	}

	private void initView(View view) {
		if (this.mOnInitViewListener != null)
			this.mOnInitViewListener.initView(view);
		getWindow().setAnimationStyle(this.mAnimStyle);
		getWindow().setFocusable(true);
		getWindow().setOutsideTouchable(true);

		// Handler() binds to the constructing thread's looper, so the window must be built on a
		// looper thread, and the delayed hide runs there.
		this.mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_HIDE_WINDOW:
					hide();
					break;
				}
			}
		};
	}

	public void show() {
		if (getWindow().isShowing() == false
				&& mAnchor.getWindowToken() != null) {
			getWindow().showAtLocation(this.mAnchor, this.mGravity, 0, 0);
		}
		if (mOsl != null)
			mOsl.onShown(this);
	}

	public void show(long delayMillis) {
		this.show();
		// Each call cancels the pending hide and restarts the delay.
		this.mHandler.removeMessages(MSG_HIDE_WINDOW);
		this.mHandler.sendEmptyMessageDelayed(MSG_HIDE_WINDOW, delayMillis);
	}

	public void hide() {
		if (getWindow().isShowing()) {
			getWindow().dismiss();
			if (mOsl != null)
				mOsl.onHide(this);
		}
	}

	public void hideWithOutAnim() {
		// The replaced animation style stays for later show and hide calls; the constructor's
		// style is not restored.
		getWindow().setAnimationStyle(R.style.Animation);
		hide();
	}

	public void setOnShowListener(OnShowListener l) {
		this.mOsl = l;
	}

	public interface OnShowListener {
		void onShown(EpisodesItemWindow window);

		void onHide(EpisodesItemWindow window);
	}

	public interface OnInitViewListener {
		void initView(View container);
	}

	public int getResId() {
		return this.resId;
	}
	
	public int getGravity(){
		return this.mGravity;
	}
}
