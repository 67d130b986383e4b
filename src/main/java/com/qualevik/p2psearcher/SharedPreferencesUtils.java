package com.qualevik.p2psearcher;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed access to a preferences file: the stored type follows the value, or the default value
 * when reading, so callers cast what comes back to the type they stored.
 */
public class SharedPreferencesUtils {

	public static void saveData(Context context, String file, String key, Object value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(file,
				Context.MODE_PRIVATE).edit();
		if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else {
			editor.putString(key, String.valueOf(value));
		}
		editor.commit();
	}

	public static Object getData(Context context, String file, String key, Object defValue) {
		SharedPreferences sp = context.getSharedPreferences(file, Context.MODE_PRIVATE);
		if (defValue instanceof Integer) {
			return sp.getInt(key, (Integer) defValue);
		} else if (defValue instanceof Float) {
			return sp.getFloat(key, (Float) defValue);
		}
		return sp.getString(key, (String) defValue);
	}
}
