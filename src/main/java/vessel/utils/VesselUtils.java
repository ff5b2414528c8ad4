/*
 * Static helpers used across the SDK. It logs at four levels under one tag, and offers typed reads
 * and writes on a single private preferences file. Version lookups give "" on failure, and the
 * permission and debuggable checks treat a null context as false. checkBlockResponse and
 * checkIfIsBlocked work as a pair through BLOCKED_VERSION: the first stores the current version
 * code when a server answer says the app is blocked, and the second compares a given code with
 * that stored value.
 */
package vessel.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import com.obvimex.enums.VesselEnums.FeedbackType;

import org.json.JSONObject;

/**
 * Shared helpers: logging, the SDK's preferences, app and platform facts, and small UI actions.
 */
public final class VesselUtils {

	static final String TAG = "VesselSDK";
	static final String PREFERENCES = "vessel";
	/**
	 * Preference key holding the version code that the backend reported as blocked.
	 */
	static final String BLOCKED_VERSION = "vessel.blocked_version";

	public static void writelog(String message) {
		Log.i(TAG, message);
	}

	public static void writeError(String message) {
		Log.e(TAG, message);
	}

	public static void writeDebugLog(String message) {
		Log.d(TAG, message);
	}

	public static void writeDebugStrace(Throwable throwable) {
		// String.valueOf lets a throwable with a null message log "null" together with its stack
		// trace.
		Log.d(TAG, String.valueOf(throwable.getMessage()), throwable);
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static String readPreference(Context context, String key) {
		// A missing key reads as "", which callers such as VesselId treat as absent.
		return preferences(context).getString(key, "");
	}

	public static long readPreference(Context context, String key, long defaultValue) {
		return preferences(context).getLong(key, defaultValue);
	}

	public static boolean readPreference(Context context, String key, boolean defaultValue) {
		return preferences(context).getBoolean(key, defaultValue);
	}

	public static void writePreference(Context context, String key, String value) {
		// commit writes synchronously, so the value is stored before the method returns; the
		// boolean it returns is ignored here and in the overloads below.
		preferences(context).edit().putString(key, value).commit();
	}

	public static void writePreference(Context context, String key, long value) {
		preferences(context).edit().putLong(key, value).commit();
	}

	public static void writePreference(Context context, String key, boolean value) {
		preferences(context).edit().putBoolean(key, value).commit();
	}

	public static void clearPreference(Context context, String key) {
		// After removal, reads return their defaults again.
		preferences(context).edit().remove(key).commit();
	}

	private static PackageInfo packageInfo(Context context) throws PackageManager.NameNotFoundException {
		// Flags of 0 ask only for basic package info, which is enough for the version name and
		// code.
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	}

	public static String getAppVersion(Context context) {
		try {
			return packageInfo(context).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getAppVersionCode(Context context) {
		try {
			// The int code becomes text, for example 2 becomes "2", and the blocked check compares
			// that text.
			return String.valueOf(packageInfo(context).versionCode);
		} catch (Exception e) {
			return "";
		}
	}

	public static boolean permissionLookup(Context context, String permission) {
		// checkCallingOrSelfPermission succeeds when either this process or the current IPC caller
		// holds the permission.
		return context != null
				&& context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean isInDebugMode(Context context) {
		// FLAG_DEBUGGABLE is set when the app is built or declared debuggable.
		return context != null
				&& (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static String truncate(String value, int length) {
		// Null values, and values no longer than the given length, are returned as they are;
		// truncate("abcdef", 3) returns "abc".
		if (value == null || value.length() <= length)
			return value;
		return value.substring(0, length);
	}

	/**
	 * The email is optional, so an empty one is valid.
	 */
	public static boolean validateEmail(String email) {
		return TextUtils.isEmpty(email) || Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Maps the feedback spinner's position (Feedback, Feature request, Report a bug, Other) to its
	 * type.
	 */
	public static FeedbackType fromInt(int position) {
		// Any other position, -1 included, falls to FEEDBACK.
		switch (position) {
		case 1:
			return FeedbackType.FEATURE_REQUEST;
		case 2:
			return FeedbackType.BUG;
		case 3:
			return FeedbackType.OTHER;
		default:
			return FeedbackType.FEEDBACK;
		}
	}

	/**
	 * Remembers the app's version code when the backend answers that it is blocked.
	 */
	public static void checkBlockResponse(Context context, JSONObject result) {
		// A missing "blocked" key counts as false. The stored value is the current version code,
		// or "" when the lookup failed.
		if (result.optBoolean("blocked", false)) {
			writePreference(context, BLOCKED_VERSION, getAppVersionCode(context));
		}
	}

	public static boolean checkIfIsBlocked(Context context, String versionCode) {
		// An empty code is never blocked, so an absent preference can never match. With "5"
		// stored, "5" is blocked and "6" is not.
		return !TextUtils.isEmpty(versionCode) && versionCode.equals(readPreference(context, BLOCKED_VERSION));
	}

	public static void launchUrl(Context context, String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// NEW_TASK lets a context that is not an activity start the viewer.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Only the case where no app can handle the URL is caught; any other error reaches the
			// caller.
			writeError("no application can open " + url);
		}
	}

	public static int getVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static boolean isJellyBeanAndAbove() {
		// JELLY_BEAN is API level 16, and HONEYCOMB below is level 11.
		return getVersion() >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean isHoneyCombAndAbove() {
		return getVersion() >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean isSupportLibraryAvailable() {
		try {
			// The probe succeeds only when the support library's ViewPager class is on the
			// classpath.
			Class.forName("android.support.v4.view.ViewPager");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	public static String getVisibility(int visibility) {
		// Any value other than VISIBLE or INVISIBLE, GONE included, maps to "gone".
		switch (visibility) {
		case View.VISIBLE:
			return "visible";
		case View.INVISIBLE:
			return "invisible";
		default:
			return "gone";
		}
	}

	public static void showToastMessage(final Activity activity, final String message) {
		// A null activity or an empty message does nothing; the toast is posted to the UI thread
		// so this can be called from any thread.
		if (activity != null && !TextUtils.isEmpty(message)) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
