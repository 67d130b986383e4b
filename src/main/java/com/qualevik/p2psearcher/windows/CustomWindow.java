/*
 * Base for popup windows built from a layout resource. The constructor inflates the layout against
 * the parent without attaching it. It wraps the view in a PopupWindow of the given size with a
 * translucent background, touchable but neither focusable nor dismissed by outside touches.
 * Subclasses supply show and hide.
 */
package com.qualevik.p2psearcher.windows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.qualevik.p2psearcher.R;

public abstract class CustomWindow {
	private PopupWindow mWindow;
	private LayoutInflater mInflater;

	public int WindowID;

	public CustomWindow(Context context, int resID, int windowWidth,
			int windowHeight, View parentView) {
		mInflater = LayoutInflater.from(context);
		View view = mInflater.inflate(resID, (ViewGroup) parentView,
				false);
		WindowID = view.hashCode();
		mWindow = new PopupWindow(view, windowWidth, windowHeight);
		mWindow.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.zk_translucent));
		mWindow.setTouchable(true);
		mWindow.setFocusable(false);
		mWindow.setOutsideTouchable(false);
	}

	public PopupWindow getWindow() {
		return this.mWindow;
	}
	
	public abstract void show();
	public abstract void hide();
}
