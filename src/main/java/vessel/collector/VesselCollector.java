/*
 * Builds a new JSON profile on each call from Build fields and the default locale. When a context
 * is given it adds screen metrics, the app's version name and code, and a network state string.
 * getCrashProfile adds the JVM's memory figures to that same object.
 */
package vessel.collector;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import vessel.utils.VesselUtils;

/**
 * Collects the device's state as JSON for registration, feedback and crash reports.
 */
public final class VesselCollector {

	/**
	 * The context may be null; then only what the platform tells without one is collected.
	 */
	public static JSONObject getProfile(Context context) throws JSONException {
		JSONObject profile = new JSONObject();
		profile.put("manufacturer", Build.MANUFACTURER);
		profile.put("model", Build.MODEL);
		profile.put("os_version", Build.VERSION.RELEASE);
		profile.put("sdk_int", Build.VERSION.SDK_INT);
		profile.put("locale", Locale.getDefault().toString());
		// With a null context nothing in this block runs, so the profile holds only the five keys
		// above.
		if (context != null) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			profile.put("screen_width", metrics.widthPixels);
			profile.put("screen_height", metrics.heightPixels);
			profile.put("density", metrics.densityDpi);
			// Both version fields are "" when the package lookup fails, because VesselUtils
			// catches the error.
			profile.put("app_version", VesselUtils.getAppVersion(context));
			profile.put("app_version_code", VesselUtils.getAppVersionCode(context));
			profile.put("network_state", getNetworkState(context));
		}
		return profile;
	}

	public static JSONObject getCrashProfile(Context context) throws JSONException {
		JSONObject profile = getProfile(context);
		Runtime runtime = Runtime.getRuntime();
		// The Runtime figures are in bytes for this process's heap: the free part of the current
		// total, the total reserved now, and the most the heap may grow to.
		profile.put("free_memory", runtime.freeMemory());
		profile.put("total_memory", runtime.totalMemory());
		profile.put("max_memory", runtime.maxMemory());
		return profile;
	}

	/**
	 * Returns "unknown" without ACCESS_NETWORK_STATE and "offline" when there is no manager, no
	 * active network or no connection. Otherwise it returns the network's type name, such as
	 * "WIFI" or "MOBILE".
	 */
	private static String getNetworkState(Context context) {
		if (!VesselUtils.permissionLookup(context, "android.permission.ACCESS_NETWORK_STATE"))
			return "unknown";
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected() ? info.getTypeName() : "offline";
	}
}
