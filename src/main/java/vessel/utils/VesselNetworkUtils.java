/*
 * post sends two form fields to server() plus "/" plus the endpoint, then turns the reply into
 * JSON or into a VesselError. getFile downloads a file on its own thread and passes it to the
 * system installer. Both use read, which drains and closes a stream. The server base is read from
 * the property on each call, so it can change between calls.
 */
package vessel.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.obvimex.errors.VesselError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the backend, whose address is the system property vessel.server.
 */
public final class VesselNetworkUtils {

	static final String DEFAULT_SERVER = "https://api.sdk-vendor.example";
	/**
	 * Used as both the connect and the read timeout, in milliseconds.
	 */
	static final int TIMEOUT = 15000;

	static String server() {
		return System.getProperty("vessel.server", DEFAULT_SERVER);
	}

	/**
	 * Posts both JSON strings as the form fields "params" and "message" to the endpoint and returns
	 * the backend's JSON answer.
	 */
	public static JSONObject post(String endpoint, String params, String message, boolean debug) throws VesselError {
		HttpURLConnection connection = null;
		try {
			// With vessel.server set to a local address, the endpoint "feedback" posts to that
			// address followed by "/feedback".
			connection = (HttpURLConnection) new URL(server() + "/" + endpoint).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Both values are URL-encoded as UTF-8 so JSON braces, quotes and ampersands survive
			// form encoding; neither params nor message may be null.
			String body = "params=" + URLEncoder.encode(params, "UTF-8") + "&message=" + URLEncoder.encode(message, "UTF-8");
			if (debug)
				VesselUtils.writeDebugLog(endpoint + " <- " + message);
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			int status = connection.getResponseCode();
			// For status 400 and above the body is on the error stream, which can be null when
			// there is no body; a null stream gives an empty answer.
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			String answer = in == null ? "" : new String(read(in), "UTF-8");
			if (debug)
				VesselUtils.writeDebugLog(endpoint + " -> " + status + " " + answer);
			if (status >= 400) {
				// An error body such as {"message":"bad key"} gives that text, and a non-JSON body
				// gives "register failed with status 500". A body that starts with "{" but is not
				// valid JSON throws JSONException and is reported as an invalid answer.
				JSONObject error = answer.startsWith("{") ? new JSONObject(answer) : new JSONObject();
				throw new VesselError(error.optString("message", endpoint + " failed with status " + status));
			}
			// A success body that is empty or is not a JSON object also ends in the "invalid
			// answer" error below.
			return new JSONObject(answer);
		} catch (IOException e) {
			// Timeouts, refused connections and other I/O failures all become a VesselError that
			// carries the cause's message.
			throw new VesselError("network error: " + e.getMessage());
		} catch (JSONException e) {
			throw new VesselError("invalid answer from " + endpoint);
		} finally {
			// Runs on every path, whether the method returns or throws.
			if (connection != null)
				connection.disconnect();
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Copies in 8 KB chunks until read returns -1, so the whole stream is held in memory.
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, count);
		}
		in.close();
		return bytes.toByteArray();
	}

	/**
	 * Downloads the update to external storage on a background thread, then starts its install;
	 * a forced update finishes the activity.
	 */
	public static void getFile(final Activity activity, final boolean force, final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The file is named after the URL's last path segment inside the app's
					// external files directory, so a URL ending in /app-2.apk is saved as
					// app-2.apk.
					File file = new File(activity.getExternalFilesDir(null), Uri.parse(url).getLastPathSegment());
					InputStream in = new URL(url).openStream();
					FileOutputStream out = new FileOutputStream(file);
					out.write(read(in));
					out.close();
					final Intent install = new Intent(Intent.ACTION_VIEW);
					// The package-archive MIME type makes the intent resolve to the installer.
					install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
					// startActivity and finish have to run on the UI thread, and finish happens
					// only for a forced update.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.startActivity(install);
							if (force)
								activity.finish();
						}
					});
				} catch (Exception e) {
					// A failure while downloading or writing the file ends the thread with only
					// this log line, and no install is started.
					VesselUtils.writeError("update download failed: " + e.getMessage());
				}
			}
		}, "vessel_update").start();
	}
}
