/*
 * Sets up a Backend that accepts the activity's secret key and offers one A/B test, then starts
 * ShopActivity and waits until its headline shows the test's value. It then fills in and sends the
 * feedback form through its tagged views and waits for the backend to receive it. After closing
 * the activity it prints every register message and then every feedback message the backend got.
 * Each step depends on the one before, so the order of the calls matters.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.Backend;

/**
 * Plays the host for the example app under Robolectric: starts the backend stand-in, grants
 * INTERNET, drives ShopActivity through its lifecycle and prints what the SDK did and what the
 * backend received. Not a test; run it by name (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		// Sends android.util.Log output, the SDK's debug lines included, to standard output so it
		// appears beside the printed results.
		ShadowLog.stream = System.out;
		Backend backend = Backend.start();
		// The backend is given the same key that ShopActivity passes to VesselSDK.initialize.
		backend.secretKeys.add(ShopActivity.SECRET_KEY);
		// This is the only variation and its percentage is 100; its "headline" key holds the text
		// the activity reads through VesselAB.getValue.
		JSONObject variation = new JSONObject().put("name", "A").put("id", 11).put("percentage", 100)
				.put("keys", new JSONArray().put(new JSONObject().put("key", "headline").put("value", "Summer sale")));
		backend.test = new JSONObject().put("name", "headline-test").put("id", 1).put("last_update", 1)
				.put("variations", new JSONArray().put(variation));
		Application app = RuntimeEnvironment.getApplication();
		// The grant is made before the activity is built, so any permission check during setup
		// sees INTERNET as granted.
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);

		// setup() runs the activity through create, start and resume, so ShopActivity.onCreate has
		// initialized the SDK when this returns.
		ActivityController<ShopActivity> controller = Robolectric.buildActivity(ShopActivity.class).setup();
		ShopActivity activity = controller.get();
		// The headline only changes when testLoaded posts the new value with runOnUiThread, and
		// waitFor keeps the main looper running so that post is processed.
		waitFor(() -> !"Welcome".equals(activity.headline.getText().toString()));
		System.out.println("== activity shows the A/B value: " + activity.headline.getText());

		// The click calls VesselSDK.openFeedbackDialog, so the newest dialog is the feedback form.
		activity.feedback.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The form's fields are found by their tags on the dialog window's decor view, not by ids.
		View form = dialog.getWindow().getDecorView();
		((EditText) form.findViewWithTag("zubhium_feedback")).setText("Checkout is quick now");
		((EditText) form.findViewWithTag("zubhium_email")).setText("customer@example.org");
		form.findViewWithTag("zubhium_send").performClick();
		// Blocks until the backend holds one feedback message or the given limit passes, so the
		// form's send has reached the backend before the output is read.
		backend.await("feedback", 1, 10000);
		// Runs the rest of the lifecycle so the activity's pause, stop and destroy handling
		// happens before the results are printed.
		controller.pause().stop().destroy();

		for (String endpoint : new String[] { "register", "feedback" }) {
			for (Backend.Received received : backend.received(endpoint)) {
				System.out.println("== backend received " + endpoint + ": " + received.message);
			}
		}
		backend.stop();
	}

	/**
	 * Polls the condition roughly every 20 ms and advances the main looper by 20 ms of shadow time
	 * on each turn. It also sleeps 20 ms of real time so background threads can progress. It
	 * returns quietly once the condition holds or after about 10 seconds, and the caller does not
	 * learn which of the two happened.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}
}
