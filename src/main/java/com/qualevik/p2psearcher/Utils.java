/*
 * Static helpers for the app: a local SQLite favorites table mirrored to a remote server, small
 * SharedPreferences readers and writers, device and signature lookups, and formatting and resource
 * lookups. saveFav and delFav change the local table first, then update the given button on the UI
 * thread, and only when a button was passed do they POST the change to the address from
 * getServerAddr. The "infos" preferences file holds the tips, the AuthCode-encoded server address
 * and the last award time. mServerAddr and mPublicKey cache values after their first successful
 * lookup, so later calls skip preferences and the package manager.
 */
package com.qualevik.p2psearcher;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Button;

import com.qualevik.p2psearcher.api.Api;
import com.qualevik.p2psearcher.entity.Torrent;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Utils {
	public static String apk_addr = "";
	public static String apk_name = "";
	public static String current_version_name = "";
	/**
	 * Of these fields, only current_version_name and current_version_code are written here, by
	 * getCurVersionName; -1 means it has not run yet.
	 */
	public static int current_version_code = -1;
	public static String new_version_name = "";
	public static int new_version_code = -1;
	public static String whats_new = "";
	/**
	 * Cache for getSign; the empty string means "not looked up yet", so a failed lookup is retried
	 * on the next call.
	 */
	public static String mPublicKey = "";
	/**
	 * Cache for getServerAddr, filled only when a stored address is decoded; while it is empty,
	 * every call reads preferences again.
	 */
	private static String mServerAddr = "";
	/**
	 * Lowercase lookup indexed by a 4-bit nibble value, 0 to 15.
	 */
	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * Skips everything when a row with this hash already exists, so favorites stay unique by hash;
	 * a null button makes the save local-only.
	 */
	public static void saveFav(final Activity activity, String id,
			String hash, String name, final Button favButton) {
		if (isFaved(activity, hash)) {

		} else {
			DataBaseHelper OpenHelper = new DataBaseHelper(activity);
			SQLiteDatabase db = OpenHelper.getWritableDatabase();
			try {
				// The leading NULL fills the table's first column, and id, hash and name are bound
				// in that order, so the table's column order must match.
				db.execSQL("INSERT INTO favorites VALUES(NULL,?,?,?)",
						new String[] { id, hash, name });
				if (favButton != null) {
					// Posting to the UI thread lets this method run off the main thread, and the
					// button only changes if the insert did not throw.
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							favButton.setText(activity
									.getString(R.string.have_favorited));
							favButton.setEnabled(false);
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closing in finally releases the database even when the insert fails.
				if (db != null) {
					db.close();
				}
				if (OpenHelper != null) {
					OpenHelper.close();
				}
			}
			// Without a button no server request is made, so callers use null to save locally
			// only.
			if (favButton == null) {
				return;
			}
			String device_id = getDeviceId(activity);
			// getDeviceId returns null only when both the telephony id and ANDROID_ID are null,
			// and then the server is not told.
			if (device_id != null) {

				String info_name;
				try {
					// The name is encoded with the same AuthCode key used for the stored server
					// address; if encoding throws, the local row stays but the server call is
					// skipped.
					info_name = AuthCode.encode(name, "trsearcher", 0);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				String add_fav_url = getServerAddr(activity).concat(
						"/action2x.php?action=add_fav");
				Map<String, String> params = new HashMap<String, String>();
				params.put("info_id_2x", id);
				params.put("info_hash_2x", hash);
				params.put("info_name_2x", info_name);
				params.put("device_id_2x", device_id);
				// The reply is only logged; a failed request does not undo the local insert.
				String re = Api.postString(activity, add_fav_url, params);
				Log.v("update fav status", "" + re);

			}
		}
	}

	/**
	 * True as soon as one row matches the hash; the cursor and database are closed on both paths.
	 */
	public static boolean isFaved(Context context, String hash) {
		DataBaseHelper OpenHelper = new DataBaseHelper(context);
		SQLiteDatabase db = OpenHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(
				"SELECT * from favorites where info_hash=?",
				new String[] { hash });
		if (cursor.moveToFirst()) {
			cursor.close();
			db.close();
			return true;
		} else {
			cursor.close();
			db.close();
			return false;
		}
	}

	/**
	 * The DELETE removes every row with this hash, and the button is disabled so the same item
	 * cannot be cancelled twice from that view.
	 */
	public static void delFav(final Activity activity, String hash,
			final Button favButton) {
		DataBaseHelper OpenHelper = new DataBaseHelper(activity);
		SQLiteDatabase db = OpenHelper.getWritableDatabase();
		try {
			db.execSQL("DELETE from favorites where info_hash=?",
					new String[] { hash });
			if (favButton != null) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						favButton.setEnabled(false);
						favButton.setText(activity.getString(R.string.canceled));
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
			if (OpenHelper != null) {
				OpenHelper.close();
			}
		}
		// As in saveFav, a null button means a local-only change with no server request.
		if (favButton == null) {
			return;
		}
		String device_id = getDeviceId(activity);
		if (device_id != null) {
			String del_fav_url = getServerAddr(activity).concat(
					"/action2x.php?action=del_fav");
			Map<String, String> params = new HashMap<String, String>();
			params.put("info_hash_2x", hash);
			params.put("device_id_2x", device_id);
			Api.postString(activity, del_fav_url, params);
		}
	}

	/**
	 * Returns null rather than an empty list when the table has no rows, so callers must check for
	 * null; each map carries the keys title, hash, id and img.
	 */
	public static List<Map<String, Object>> getFavs(Context context) {
		List<Map<String, Object>> mFavDataSource = new ArrayList<Map<String, Object>>();
		DataBaseHelper OpenHelper = new DataBaseHelper(context);
		SQLiteDatabase db = OpenHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * from favorites", null);
		if (cursor.moveToFirst()) {
			do {
				String info_id = cursor.getString(cursor
						.getColumnIndex("info_id"));
				String info_hash = cursor.getString(cursor
						.getColumnIndex("info_hash"));
				String info_name = cursor.getString(cursor
						.getColumnIndex("info_name"));
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("title", info_name);
				map.put("hash", info_hash);
				map.put("id", info_id);
				// Every entry gets the same drawable resource id for its icon.
				map.put("img", R.drawable.fav_icon);
				mFavDataSource.add(map);
			} while (cursor.moveToNext());
			cursor.close();
			db.close();
		} else {
			cursor.close();
			db.close();
			mFavDataSource = null;
		}
		return mFavDataSource;
	}

	/**
	 * Prefers the telephony device id and falls back to ANDROID_ID when that is null.
	 */
	public static String getDeviceId(Context context) {
		String user_id;
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		user_id = tm.getDeviceId();
		if (user_id == null) {
			user_id = getAndroidId(context);
		}
		return user_id;
	}

	/**
	 * Digests the string's bytes in the platform default charset and returns lowercase hex, for
	 * example 32 characters for "MD5"; null input gives null, and an unknown algorithm surfaces as
	 * a RuntimeException.
	 */
	public static String encode(String algorithm, String str) {
		if (str == null) {
			return null;
		}
		try {
			MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
			messageDigest.update(str.getBytes());
			return getFormattedText(messageDigest.digest());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String getFormattedText(byte[] bytes) {
		int len = bytes.length;
		StringBuilder buf = new StringBuilder(len * 2);

		for (int j = 0; j < len; j++) {
			// The mask is needed because >> keeps the sign: for byte -6 (0xFA), -6 >> 4 is -1, and
			// & 0x0f gives 15, so 'f'; -6 & 0x0f is 10, so 'a', giving "fa".
			buf.append(HEX_DIGITS[(bytes[j] >> 4) & 0x0f]);
			buf.append(HEX_DIGITS[bytes[j] & 0x0f]);
		}
		return buf.toString();
	}

	public static String[] getTips(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"infos", Context.MODE_PRIVATE);
		// The pipe is escaped because split takes a regex; with nothing saved, "".split yields a
		// one-element array holding "", not an empty array.
		return sharedPreferences.getString("tips", "").split("\\|");
	}

	public static void saveTips(Context context, String tips) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"infos", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("tips", tips);
		editor.commit();
	}

	public static void saveServerAddr(Context context, String server_addr) {
		// Trailing slashes are stripped so callers can append paths such as "/action2x.php"
		// without doubling the slash; the value is stored AuthCode-encoded.
		server_addr = removeEndOfForwardslash(server_addr);
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"infos", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		String server_addr_encoded = AuthCode.encode(server_addr, "trsearcher",
				0);
		editor.putString("server", server_addr_encoded);
		editor.commit();
	}

	/**
	 * Returns the cached address when set; otherwise decodes the stored value, or returns null
	 * when the context is null or nothing is stored.
	 */
	public static String getServerAddr(Context context) {
		if ("".equals(mServerAddr) == false) {
			return mServerAddr;
		}
		if (context == null) {
			return null;
		}
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"infos", Context.MODE_PRIVATE);
		String server_addr_encoded = sharedPreferences
				.getString("server", "");
		if ("".equals(server_addr_encoded)) {
			return null;
		} else {
			mServerAddr = AuthCode.decode(server_addr_encoded, "trsearcher", 0);
			return mServerAddr;
		}
	}

	public static int getUserLv(Context context) {
		double point = LoyaltyManager.getLoyalty(context);
		if (point <= 0) {
			point = 1;
		}
		// Points are cut to integer sixths and capped at 6, giving levels 1 to 7: 20 points gives
		// 3, so level 4; 50 gives 8, capped to 6, so level 7; zero or negative is treated as 1, so
		// level 1.
		int lv = (int) (point / 6);
		if (lv > 6) {
			lv = 6;
		}
		return lv + 1;
	}

	public static String getLvName(Context context) {
		int lv = getUserLv(context);
		String[] ranks = context.getResources().getStringArray(
				R.array.search_level);
		int rank_count = ranks.length;
		// Levels beyond the length of the search_level array map to "Unknown"; with five names,
		// levels 6 and 7 would.
		return lv > rank_count ? "Unknown" : ranks[lv - 1];
	}

	/**
	 * Also fills the static current version fields as a side effect, falling back to "1.0" and 100
	 * when the package is not found.
	 */
	public static String getCurVersionName(Context ctx) {
		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), 0);
			current_version_name = pInfo.versionName;
			current_version_code = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("update", e.getMessage());
			current_version_name = "1.0";
			current_version_code = 100;
		}
		return current_version_name;
	}

	public static void saveLongValue(Context context, String name, String key,
			long value) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// commit writes synchronously, so the value is on disk when this method returns.
		editor.putLong(key, value);
		editor.commit();
	}

	public static long getLongValue(Context context, String name, String key,
			long defValue) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				name, Context.MODE_PRIVATE);
		return sharedPreferences.getLong(key, defValue);
	}

	public static void saveStringValue(Context context, String name,
			String key, String value) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static String getStringValue(Context context, String name,
			String key, String defValue) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				name, Context.MODE_PRIVATE);
		return sharedPreferences.getString(key, defValue);
	}

	public static void removeValue(Context context, String name, String key) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove(key);
		editor.commit();
	}

	public static int firstClickAward(Context context) {
		// nextInt(5) yields 0 to 4, so the award is 1 to 5.
		int award_count = new Random().nextInt(5) + 1;
		long curr_mill = System.currentTimeMillis();
		long last_click_mill = Utils.getLongValue(context, "infos",
				"last_click", 0);
		// An award is given on the very first call or after more than 86,400,000 ms (24 hours);
		// the timestamp moves only when an award is given, so a denied call does not restart the
		// wait.
		if (last_click_mill == 0) {
			Utils.saveLongValue(context, "infos", "last_click", curr_mill);
		} else if (curr_mill - last_click_mill > 24 * 60 * 60 * 1000) {
			Utils.saveLongValue(context, "infos", "last_click", curr_mill);
		} else {
			award_count = 0;
		}
		return award_count;
	}

	/**
	 * Returns the first signing certificate as a hex char string, cached only on success; any
	 * failure returns null.
	 */
	public static String getSign(Context context) {
		if ("".equals(mPublicKey) == false) {
			return mPublicKey;
		}
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo packageinfo = pm.getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature sign = packageinfo.signatures[0];
			mPublicKey = sign.toCharsString();
			return mPublicKey;
		} catch (Exception e) {
			return null;
		}
	}

	public static int getIconIdentifier(Context context, String ptype) {
		String type;
		try {
			// Keeps the first space-separated word in lowercase, so "MP4 Video" becomes "mp4"; a
			// null ptype throws here and the catch leaves type null, which matches nothing.
			type = ptype.toLowerCase().split(" ")[0];
		} catch (Exception e) {
			type = ptype;
		}
		String[] file_types = context.getResources().getStringArray(
				R.array.file_types);
		int type_count = file_types.length;
		for (int i = 0; i < type_count; i++) {
			// Each name in file_types is used both as a string-array listing its extensions and as
			// a drawable of the same name; the first group containing the type wins.
			String cts = file_types[i];
			int cfti = context.getResources().getIdentifier(cts, "array",
					context.getPackageName());
			String[] cfts = context.getResources().getStringArray(cfti);
			List<String> child_types = Arrays.asList(cfts);
			if (child_types.contains(type)) {
				return context.getResources().getIdentifier(cts, "drawable",
						context.getPackageName());
			}
		}
		// Falls back to the drawable named "unknown" when no group lists the type.
		return context.getResources().getIdentifier("unknown", "drawable",
				context.getPackageName());
	}

	public static String getFileSizeFormatted(long file_size_b) {
		// 格式化数字，保留小数点后两位
		NumberFormat formatter = new DecimalFormat("##0.00");
		String text;
		// Thresholds are powers of 1024: 1536 gives "1.50 K" and 5,000,000 gives "4.77 M";
		// negative sizes fall into the bytes branch unchanged.
		if (file_size_b < 1024) {
			String numberText = String.valueOf(file_size_b);
			text = new StringBuilder(numberText).append(" B").toString();
		} else if (1024 <= file_size_b && file_size_b < 1024 * 1024) {
			double temp = file_size_b / (double) 1024;
			String numberText = String.valueOf(formatter.format(temp));
			text = new StringBuilder(numberText).append(" K").toString();
		} else if (file_size_b >= 1024 * 1024
				&& file_size_b < 1024 * 1024 * 1024) {
			double temp = file_size_b / ((double) 1024 * 1024);
			String numberText = String.valueOf(formatter.format(temp));
			text = new StringBuilder(numberText).append(" M").toString();
		} else {
			double temp = file_size_b / ((double) 1024 * 1024 * 1024);
			String numberText = String.valueOf(formatter.format(temp));
			text = new StringBuilder(numberText).append(" G").toString();
		}
		return text;
	}

	/**
	 * True when the package manager knows the package; NameNotFoundException leaves packageInfo
	 * null, which gives false.
	 */
	public static boolean isApKInsatlled(Context context, String pkg_name) {
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(pkg_name,
					0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (packageInfo == null) {
			return false;
		} else {
			return true;
		}
	}

	public static String getAndroidId(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		return androidId;
	}

	public static boolean isEmpty(String s) {
		// Only ASCII spaces are ignored, so "   " is empty but "\t" is not.
		return null == s || 0 == s.length() || s.replace(" ", "").equals("");
	}

	public static String getDomainName(String url) {
		URI uri;
		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return "";
		}
		String domain = uri.getHost();
		if (domain == null) {
			domain = "";
			Log.e("domain is null", url);
		} else if (domain.startsWith("www.")) {
			domain = domain.substring(4);
		}
		return domain;
	}

	public static boolean isConnectNetwork(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// Reports only that an active network exists and says it is available, not that a server
		// can be reached.
		if (networkInfo != null && networkInfo.isAvailable()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Trailing slashes are removed first, so "/a/b/" gives "b"; a string with no slash is returned
	 * as is.
	 */
	public static String getFolderNameFromFullPath(String fullPath) {
		fullPath = removeEndOfForwardslash(fullPath);
		int pos = fullPath.lastIndexOf("/");
		if (pos != -1) {
			fullPath = fullPath.substring(pos + 1);
		}
		return fullPath;
	}

	public static String removeEndOfForwardslash(String src) {
		// Strips every trailing slash, so "x///" gives "x" and "/" gives "".
		while (src.endsWith("/")) {
			src = src.substring(0, src.length() - 1);
		}
		return src;
	}

	public static String getMetaData(Context context, String name) {
		String value;
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			// Both a missing key and a missing package give "default".
			value = appInfo.metaData.getString(name);
			if (value == null) {
				value = "default";
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			value = "default";
		}
		return value;
	}

	public static int dip2px(Context context, float dipValue) {
		// dp to px
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dipValue, context.getResources().getDisplayMetrics()
				);
	}

	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds positive results to the nearest integer: 31 px at
		// density 2.0 gives 15.5, plus 0.5 is 16.
		return (int) (pxValue / scale + 0.5f);
	}

	public static String getResLink(Torrent torrent) {
		String resType = torrent.getResourceType();
		String fullLink = torrent.getFullLink();
		// A magnet resource with no link gets one built from its info hash; any other type with a
		// null link is logged and returned as "", while an empty non-magnet link is returned
		// unchanged.
		if ("magnet".equals(resType)) {
			if (fullLink == null || "".equals(fullLink)) {
				fullLink = "magnet:?xt=urn:btih:".concat(torrent.getInfoHash());
			}
		} else {
			if (fullLink == null) {
				Log.e("fullLink null:", "ID:" + torrent.getId());
				Log.e("fullLink null:", "resType:" + resType);
				Log.e("fullLink null:", "fullLink:" + fullLink);
				fullLink = "";
			}
		}
		return fullLink;
	}
}
