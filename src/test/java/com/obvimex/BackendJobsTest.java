package com.obvimex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcelable;
import android.util.SparseArray;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.obvimex.enums.VesselEnums.FeedbackType;
import com.obvimex.errors.VesselError;
import com.obvimex.interfaces.VesselListener;
import com.obvimex.view.VesselView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Backend;
import standin.Backend.Received;
import vessel.utils.VesselUtils;

public class BackendJobsTest extends SdkTestBase {

	/** Records the listener's callbacks. */
	static class Recorder implements VesselListener {
		/**
		 * The test thread reads this list while callbacks may arrive on SDK threads, so a
		 * copy-on-write list avoids concurrent modification during reads.
		 */
		final List<String> events = new CopyOnWriteArrayList<String>();

		@Override
		public void onVesselActionCompleted() {
			events.add("completed");
		}

		@Override
		public void onVesselError(VesselError error) {
			// The "error:" prefix lets tests check the kind of callback with startsWith, without
			// depending on the message text.
			events.add("error:" + error.getMessage());
		}
	}

	/**
	 * A NullPointerException from getInstance is taken to mean that no SDK instance was set up.
	 * Any other exception still propagates and fails the test.
	 */
	private static boolean initialized() {
		try {
			VesselSDK.getInstance();
			return true;
		} catch (NullPointerException e) {
			return false;
		}
	}

	/**
	 * setup() takes the activity through create, start and resume, so dialogs opened on it have a
	 * live window.
	 */
	private AppActivity activity() {
		return Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	@Test
	public void initializeRegistersAppAndDevice() throws Exception {
		initialize();
		List<Received> register = backend.received("register");
		// One initialization sends exactly one register request.
		assertEquals(1, register.size());
		JSONObject init = register.get(0).message.getJSONObject("init");
		assertTrue(init.getBoolean("new_install"));
		assertTrue(init.getJSONObject("device_state").has("model"));
		// The app identifier goes as a request parameter, not inside the JSON body.
		assertEquals(app.getPackageName(), register.get(0).params.getString("app_identifier"));
		// The key passed to start is the one kept on the instance.
		assertEquals(KEY, VesselSDK.getInstance().getSecretKey());
	}

	@Test
	public void unknownKeyMissingPermissionAndBlockedVersionLeaveSdkUninitialized() throws Exception {
		start("unknown-key");
		// The register request is awaited first and then the init thread. Checking before the
		// thread ends could race with it.
		backend.await("register", 1, 10000);
		awaitThreads("initialize_sdk");
		assertFalse(initialized());

		forgetInstance();
		// Without INTERNET no register request is made, so the count below stays at 1 from the
		// refused-key attempt.
		shadowOf(app).denyPermissions(Manifest.permission.INTERNET);
		start(KEY);
		awaitThreads("initialize_sdk");
		assertFalse(initialized());
		assertEquals(1, backend.received("register").size());

		// The backend answers that this version is blocked: it stays blocked from the next start on.
		forgetInstance();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		backend.blockedVersionCodes.add(VesselUtils.getAppVersionCode(app));
		// This start registers and gets the blocked answer. The start after it must then stay
		// uninitialized without asking again.
		initialize();
		forgetInstance();
		start(KEY);
		awaitThreads("initialize_sdk");
		assertFalse(initialized());
		// Two register requests in all: the refused-key attempt and the one that got the blocked
		// answer. The start after the block sends none.
		assertEquals(2, backend.received("register").size());
	}

	@Test
	public void uncaughtExceptionIsReportedThenPassedOn() throws Exception {
		initialize();
		// The SDK's handler reports the crash, then hands it to the default handler the base class
		// installed. That handler records it in hostCrashes.
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		crashing.start();
		List<Received> crashes = backend.await("exception", 1, 10000);
		assertTrue(crashes.get(0).message.getJSONArray("crash").getJSONObject(0).getJSONObject("exception")
				.getString("full_exception").contains("boom"));
		// The crash reaching hostCrashes shows it was passed on after being reported.
		await(() -> hostCrashes.size() == 1);
		assertEquals("boom", hostCrashes.get(0).getMessage());
	}

	@Test
	public void crashWhileOfflineIsSavedAndSentOnNextStart() throws Exception {
		initialize();
		backend.stop();
		new Thread(() -> {
			throw new IllegalStateException("offline boom");
		}).start();
		await(() -> hostCrashes.size() == 1);
		// One undelivered crash gives one entry in the offline file.
		assertEquals(1, VesselSDK.checkOfflineCrash(app).length());

		backend = Backend.start();
		backend.secretKeys.add(KEY);
		// Clearing the instance plays the part of a new app start.
		forgetInstance();
		start(KEY);
		// On this start the saved crash is sent with its original message.
		List<Received> crashes = backend.await("exception", 1, 10000);
		assertTrue(crashes.get(0).message.toString().contains("offline boom"));
		// After a successful send the offline file is emptied.
		await(() -> VesselSDK.checkOfflineCrash(app).length() == 0);
		// This start sends the saved crash but no register request.
		assertTrue(backend.received("register").isEmpty());
	}

	@Test
	public void logExceptionReportsHandledExceptionWithMetaDataAndUserId() throws Exception {
		// initialize returns the instance, so metadata is added before the exception is logged.
		initialize().addMetaData("plan=gold");
		VesselSDK.setUserId("user-7");
		VesselSDK.logException("while saving", new RuntimeException("handled one"));
		JSONObject message = backend.await("exception", 1, 10000).get(0).message;
		JSONObject crash = message.getJSONArray("crash").getJSONObject(0);
		// The handled flag tells logged exceptions apart from uncaught ones.
		assertTrue(crash.getBoolean("handled"));
		assertTrue(crash.toString().contains("handled one"));
		// Metadata and user id are carried on the message itself, not on the crash entry.
		assertEquals("plan=gold", message.getString("meta_data"));
		assertEquals("user-7", message.getString("developer_uuid"));
	}

	@Test
	public void feedbackDialogSendsFormAndRefusesEmptyFeedback() throws Exception {
		initialize();
		AppActivity activity = activity();
		Recorder listener = new Recorder();
		// The dialog's fields and button are found below by their tags, not by ids.
		VesselSDK.openFeedbackDialog(activity, listener);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		EditText feedback = dialog.getWindow().getDecorView().findViewWithTag("zubhium_feedback");
		Button send = dialog.getWindow().getDecorView().findViewWithTag("zubhium_send");

		// A click with empty feedback sets an error on the field and calls the listener back with
		// one error. Nothing is sent.
		send.performClick();
		assertNotNull(feedback.getError());
		assertEquals(1, listener.events.size());
		assertTrue(listener.events.get(0).startsWith("error:"));

		feedback.setText("The save button hides");
		((EditText) dialog.getWindow().getDecorView().findViewWithTag("zubhium_email")).setText("ann@example.org");
		((Spinner) dialog.getWindow().getDecorView().findViewWithTag("zubhium_feedback_category")).setSelection(2);
		// A recreated form gets each field's own saved state back.
		SparseArray<Parcelable> state = new SparseArray<Parcelable>();
		// The form's state is saved from the parent view and restored into a new VesselView. The
		// email field must get its own text back.
		dialog.getWindow().getDecorView().findViewWithTag("zubhium_parent").saveHierarchyState(state);
		VesselView recreated = new VesselView(activity);
		recreated.restoreHierarchyState(state);
		assertEquals("ann@example.org", ((EditText) recreated.findViewWithTag("zubhium_email")).getText().toString());
		// With text filled in, the click sends the form and closes the dialog.
		send.performClick();
		assertFalse(dialog.isShowing());
		JSONObject sent = backend.await("feedback", 1, 10000).get(0).message.getJSONObject("feedback");
		assertEquals("The save button hides", sent.getString("text"));
		assertEquals("ann@example.org", sent.getString("email"));
		// Spinner position 2 is sent as the tag "BUG".
		assertEquals("BUG", sent.getString("tag"));
		assertTrue(sent.has("device_state"));
		// Two toasts follow a successful send. The first is awaited because it is posted to the
		// main looper.
		await(() -> ShadowToast.showedToast("Feedback submitted successfully"));
		assertTrue(ShadowToast.showedToast("Thank you for your feedback"));
		// The second callback is "completed", after the error from the empty attempt.
		assertEquals("completed", listener.events.get(1));
	}

	@Test
	public void submitFeedbackCallsListenerBack() throws Exception {
		initialize();
		Recorder listener = new Recorder();
		// An empty email leaves the "email" key out of the sent feedback, as checked below.
		VesselSDK.getInstance().submitFeedback(listener, "", "Love it", FeedbackType.FEATURE_REQUEST, true);
		await(() -> listener.events.size() == 1);
		assertEquals("completed", listener.events.get(0));
		JSONObject sent = backend.received("feedback").get(0).message.getJSONObject("feedback");
		assertEquals("FEATURE_REQUEST", sent.getString("tag"));
		assertFalse(sent.has("email"));
		assertTrue(sent.getJSONObject("device_state").has("screen_width"));

		// Empty text is refused: the listener gets an error and the feedback count below stays at
		// 1.
		VesselSDK.getInstance().submitFeedback(listener, "", "", FeedbackType.OTHER, false);
		await(() -> listener.events.size() == 2);
		assertTrue(listener.events.get(1).startsWith("error:"));
		assertEquals(1, backend.received("feedback").size());

		// A failed delivery is reported once.
		backend.stop();
		VesselSDK.getInstance().submitFeedback(listener, "", "Offline", FeedbackType.OTHER, false);
		await(() -> listener.events.size() == 3);
		// The sleep and the extra looper run give any late second error callback time to show up
		// before the count is checked.
		Thread.sleep(300);
		await(() -> true);
		assertEquals(3, listener.events.size());
		assertTrue(listener.events.get(2).startsWith("error:"));
	}

	@Test
	public void updateDialogOpensUrlAndIsDismissedOnUnregister() throws Exception {
		// Version code 99 is taken as newer than the app's, so an update dialog is expected.
		backend.update = new JSONObject().put("version_code", 99).put("title", "New version")
				.put("message", "Faster saving").put("url", "https://store.example/app");
		initialize();
		AppActivity activity = activity();
		// Registering the receiver makes the SDK fetch config, and the update arrives with it.
		VesselSDK.registerUpdateReceiver(activity);
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New version", shadowOf(dialog).getTitle().toString());
		assertEquals("Faster saving", shadowOf(dialog).getMessage().toString());
		// The positive button opens the update's url with ACTION_VIEW, posted through the looper
		// that await then runs.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> true);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://store.example/app", opened.getDataString());

		// Unregistering also dismisses a dialog that is still showing.
		VesselSDK.unRegisterUpdateReceiver();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void noUpdateDialogWhenAppIsCurrent() throws Exception {
		// Version code 0 is not newer than the app's, so no dialog may appear.
		backend.update = new JSONObject().put("version_code", 0).put("title", "Old").put("message", "m")
				.put("url", "https://store.example/app");
		initialize();
		VesselSDK.registerUpdateReceiver(activity());
		// Waiting for the config request makes sure the update was actually fetched. Only then is
		// the absence of a dialog meaningful.
		assertFalse(backend.await("config", 1, 10000).isEmpty());
		// The sleep and looper run let a late response show its dialog if one were made.
		Thread.sleep(200);
		await(() -> true);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void updateFromServerDownloadsAndInstallsTheFile() throws Exception {
		String url = backend.serve("app-99.apk", "apk bytes".getBytes());
		backend.update = new JSONObject().put("version_code", 99).put("title", "New version")
				.put("message", "m").put("url", url).put("from_server", true);
		// With from_server set, the SDK downloads the file itself. Here it is given storage
		// permission and mounted external storage.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		initialize();
		AppActivity activity = activity();
		VesselSDK.registerUpdateReceiver(activity);
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The install intent comes only after the download finishes, so it is awaited.
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent install = shadowOf(activity).getNextStartedActivity();
		// The downloaded file is opened with the package-archive type, and its bytes match the
		// served ones.
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("apk bytes", new String(java.nio.file.Files.readAllBytes(
				new java.io.File(install.getData().getPath()).toPath())));
	}

	@Test
	public void offlineTraceFileKeepsTheLastThreeCrashes() throws Exception {
		// Five crashes are written, but the file keeps only three.
		for (int i = 1; i <= 5; i++) {
			VesselSDK.writeToOfflineCrash(app, new JSONObject().put("n", i));
		}
		assertEquals(3, VesselSDK.checkOfflineCrash(app).length());
		// The oldest entries are dropped first: index 0 holds n=3 and index 2 holds n=5.
		assertEquals(3, VesselSDK.checkOfflineCrash(app).getJSONObject(0).getInt("n"));
		assertEquals(5, VesselSDK.checkOfflineCrash(app).getJSONObject(2).getInt("n"));
	}

	@Test
	public void planFeaturesSwitchedOffStopTheirJobs() throws Exception {
		VesselSDK.writeToOfflineCrash(app, new JSONObject().put("n", 1));
		// All three plan features are switched off for this app.
		backend.features = new JSONObject().put("crash_reporting", false).put("handled_exception", false)
				.put("kill_switch", false);
		backend.config = new JSONObject().put("syncTimeOut", 5);
		initialize();
		// The features arrive with registration, so the pending crash is dropped, not sent.
		assertEquals(0, VesselSDK.checkOfflineCrash(app).length());
		// syncTimeOut 5 is read back as a long from preferences.
		assertEquals(5, VesselUtils.readPreference(app, "vessel.syncTimeOut", 0L));

		// Neither this handled exception nor the update receiver may cause a request.
		VesselSDK.logException("ignored", new RuntimeException());
		VesselSDK.registerUpdateReceiver(activity());
		awaitThreads("crash_reporter");
		Thread.sleep(300);
		assertTrue(backend.received("exception").isEmpty());
		assertTrue(backend.received("config").isEmpty());
	}
}
