package com.qualevik.p2psearcher;

import android.content.Context;

/**
 * The user's loyalty points, kept in the "infos" preferences. The server reports them at init,
 * and each search page adds the daily first-click award.
 */
public class LoyaltyManager {
	private static final String KEY_LOYALTY = "loyalty";

	public static float getLoyalty(Context context) {
		return (Float) SharedPreferencesUtils.getData(context, "infos", KEY_LOYALTY, 0f);
	}

	public static void setLoyalty(Context context, float loyalty) {
		SharedPreferencesUtils.saveData(context, "infos", KEY_LOYALTY, loyalty);
	}

	public static void addLoyalty(Context context) {
		setLoyalty(context, getLoyalty(context) + Utils.firstClickAward(context));
	}
}
