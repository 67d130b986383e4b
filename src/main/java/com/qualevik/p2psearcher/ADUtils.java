package com.qualevik.p2psearcher;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * STAND-IN for the ad network's banner SDK, which is not rebuilt here: it shows a plain banner
 * placeholder naming the ad source, and loads and reports nothing.
 */
public class ADUtils {
	public static final int AD_TIP_BOTTOM = 1;
	public static final int AD_TORRENT_INFO = 2;
	public static final int AD_ID_RESULT_LIST_TAIL = 3;

	/**
	 * Adds the banner to the container and returns it.
	 */
	public View bindBannerView(Activity activity, ViewGroup container, String adSource, int adId) {
		TextView banner = new TextView(activity);
		banner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				Utils.dip2px(activity, 50)));
		banner.setGravity(Gravity.CENTER);
		banner.setBackgroundColor(Color.parseColor("#FFE082"));
		banner.setTextColor(Color.BLACK);
		banner.setText(activity.getString(R.string.ad_placeholder, adSource));
		container.addView(banner);
		return banner;
	}
}
