/*
 * Checks the A/B side of the SDK against a Backend. It covers how a delivered test answers
 * listener and value queries and how sessions and checkpoints are stored in the SDK's store and
 * reported. It also covers that stored data is removed only after a successful report, that
 * activity pause and resume drive the app session and update checks, and how the store trims its
 * lists. Most tests set backend.test or backend.config before initialize. Because the SDK works on
 * background threads, they then wait with await on the store or on backend messages. Recorder
 * turns listener callbacks into strings, kept in order.
 */
package com.obvimex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obvimex.ab.VesselABManager;
import com.obvimex.ab.VesselOperation;
import com.obvimex.enums.VesselEnums.TestVariation;
import com.obvimex.interfaces.ABListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.Backend;
import vessel.utils.VesselUtils;

public class ABJobsTest extends SdkTestBase {

	/** Records what the SDK tells the listener. */
	static class Recorder implements ABListener {
		/**
		 * CopyOnWriteArrayList is used because callbacks may arrive on SDK threads while the test
		 * thread reads the list.
		 */
		final List<String> events = new CopyOnWriteArrayList<String>();

		@Override
		public void testLoading() {
			events.add("loading");
		}

		@Override
		public void testLoaded(String testname, TestVariation variation) {
			events.add(testname + ":" + variation);
		}

		@Override
		public void testNotAvailable(TestVariation variation) {
			events.add("none:" + variation);
		}
	}

	/**
	 * Builds test "checkout" with id 7 and a single variation B with id 71 at 100 percent. "color"
	 * takes the given value, "limit" is the numeric text "12" and "broken" is "12a", which is not
	 * a number. lastUpdate decides which of two tests counts as newer.
	 */
	private static JSONObject test(long lastUpdate, String color) throws Exception {
		JSONArray keys = new JSONArray().put(new JSONObject().put("key", "color").put("value", color))
				.put(new JSONObject().put("key", "limit").put("value", "12"))
				.put(new JSONObject().put("key", "broken").put("value", "12a"));
		JSONObject variation = new JSONObject().put("name", "B").put("id", 71).put("percentage", 100).put("keys", keys);
		return new JSONObject().put("name", "checkout").put("id", 7).put("last_update", lastUpdate)
				.put("variations", new JSONArray().put(variation));
	}

	/** The SDK's own store: its calls are serialized with the SDK's. */
	private VesselABManager manager() {
		return VesselAB.abInstance.abManager;
	}

	private ActivityController<AppActivity> resumed() {
		return Robolectric.buildActivity(AppActivity.class).setup();
	}

	@Test
	public void deliveredTestAnswersEveryQuery() throws Exception {
		backend.test = test(100, "red");
		Recorder early = new Recorder();
		VesselAB.setABListener(early);
		initialize();
		// The listener set before initialize has already received testLoaded by the time
		// initialize returns.
		assertEquals("[checkout:B]", early.events.toString());
		Recorder late = new Recorder();
		VesselAB.setABListener(late);
		// Name lookup ignores case, so "CHECKOUT" matches, while isTestVariationRunning below does
		// not ignore case. The late listener gets one event from setABListener and two from the
		// matching lookups, and the unknown name and id each give NOTAVAILABLE.
		VesselAB.getVariationByTestName("CHECKOUT", late);
		VesselAB.getVariationByTestId(7, late);
		VesselAB.getVariationByTestName("other", late);
		VesselAB.getVariationByTestId(8, late);
		assertEquals("[checkout:B, checkout:B, checkout:B, none:NOTAVAILABLE, none:NOTAVAILABLE]", late.events.toString());

		assertEquals(TestVariation.B, VesselAB.whichVariation());
		assertEquals(TestVariation.B, VesselAB.whichVariation("Checkout"));
		assertEquals(TestVariation.B, VesselAB.whichVariation(7));
		assertEquals(TestVariation.NOTAVAILABLE, VesselAB.whichVariation(0));
		assertEquals("checkout", VesselAB.whichTest());
		assertTrue(VesselAB.isTestVariationRunning("checkout", TestVariation.B));
		assertFalse(VesselAB.isTestVariationRunning("Checkout", TestVariation.B));
		assertEquals(7, VesselAB.getTestId());
		assertEquals("red", VesselAB.getValue("color", "blue"));
		assertEquals("blue", VesselAB.getValue("size", "blue"));
		// "limit" parses to 12, while "broken" cannot be parsed and gives the default 3.
		assertEquals(12, VesselAB.getValue("limit", 3L));
		assertEquals(3, VesselAB.getValue("broken", 3L));

		VesselAB.reloadTest();
		assertEquals("red", VesselAB.getValue("color", "blue"));

		// The next start loads the saved test and downloads nothing.
		backend.test = null;
		forgetInstance();
		initialize();
		// The register count stays at 1, so the second start did not register again, and the
		// values come from the saved test.
		assertEquals(1, backend.received("register").size());
		assertEquals("red", VesselAB.getValue("color", "blue"));
	}

	@Test
	public void noTestOnDashboardMeansNotAvailable() throws Exception {
		initialize();
		Recorder listener = new Recorder();
		VesselAB.setABListener(listener);
		// When no test was delivered, setting a listener answers at once with NOTAVAILABLE.
		assertEquals("[none:NOTAVAILABLE]", listener.events.toString());
		assertEquals(TestVariation.NOTAVAILABLE, VesselAB.whichVariation());
		assertEquals("fallback", VesselAB.getValue("color", "fallback"));
	}

	/** Starts the SDK with a running test and stores one finished session. */
	private void startWithOneChunk() throws Exception {
		backend.test = test(100, "red");
		initialize();
		VesselAB.startSession("browse");
		VesselAB.endSession("browse");
		// Ending a session stores its chunk asynchronously, which is why the test waits for it.
		await(() -> manager().getAllChunks().length() == 1);
	}

	@Test
	public void sessionsAreStoredReportedAndCleared() throws Exception {
		startWithOneChunk();
		VesselAB.startSession("pay");
		VesselAB.startSession("ship");
		// endAllSessions closes both open sessions, which brings the stored chunks to 3.
		VesselAB.endAllSessions();
		await(() -> manager().getAllChunks().length() == 3);
		VesselAB.startSession("dropped");
		// Discarding drops the open session, so the later endSession finds nothing to store; the
		// sleep gives any save time to happen before the count is checked.
		VesselAB.discardAllSession();
		VesselAB.endSession("dropped");
		Thread.sleep(100);
		assertEquals(3, manager().getAllChunks().length());

		// A failed report keeps the chunks.
		backend.stop();
		// With the backend stopped, the report that onPause sends fails and the three chunks stay
		// stored.
		VesselAB.onPause();
		Thread.sleep(500);
		assertEquals(3, manager().getAllChunks().length());

		backend = Backend.start();
		// A newly started backend has to be told the key again.
		backend.secretKeys.add(KEY);
		VesselAB.onPause();
		// The report carries test id 7 and all three sessions, and the chunks are cleared only
		// after it succeeds.
		JSONObject ab = backend.await("report", 1, 10000).get(0).message.getJSONObject("ab");
		assertEquals(7, ab.getLong("test_id"));
		assertEquals(3, ab.getJSONArray("sessions").length());
		await(() -> manager().getAllChunks().length() == 0);
	}

	@Test
	public void sessionsTravelWithPendingCrashesAsBatch() throws Exception {
		startWithOneChunk();
		// A pending offline crash together with a stored chunk makes onPause send a single "batch"
		// message instead of a report, and the crash store is emptied afterwards.
		VesselSDK.writeToOfflineCrash(app, new JSONObject().put("crash", "old"));
		VesselAB.onPause();
		JSONObject batch = backend.await("batch", 1, 10000).get(0).message.getJSONObject("batch");
		assertEquals(1, batch.getJSONArray("crash").length());
		assertEquals(1, batch.getJSONObject("ab").getJSONArray("sessions").length());
		await(() -> VesselSDK.checkOfflineCrash(app).length() == 0);
	}

	@Test
	public void checkpointIsReportedAtOnceOrStoredForTheNextReport() throws Exception {
		backend.test = test(100, "red");
		initialize();
		VesselAB.checkPointVisited("cart");
		// A checkpoint is sent at once in a report of its own.
		JSONObject ab = backend.await("report", 1, 10000).get(0).message.getJSONObject("ab");
		assertEquals("[\"cart\"]", ab.getJSONArray("checkpoints").toString());

		// Waits for the reporter thread to finish before the backend stops, so the next visit
		// finds the backend unreachable.
		awaitThreads("checkpoint_reporter");
		backend.stop();
		// With the backend down the visit is stored. The next onPause sends only "paid", because
		// "cart" was already reported.
		VesselAB.checkPointVisited("paid");
		await(() -> manager().getAllVisits().length() == 1);
		backend = Backend.start();
		backend.secretKeys.add(KEY);
		VesselAB.onPause();
		ab = backend.await("report", 1, 10000).get(0).message.getJSONObject("ab");
		assertEquals("[\"paid\"]", ab.getJSONArray("checkpoints").toString());
	}

	@Test
	public void activityLifecycleRunsTheAppSessionAndSyncs() throws Exception {
		backend.test = test(100, "red");
		// The config sets syncTimeOut to 0, so a later resume is already past it.
		backend.config = new JSONObject().put("syncTimeOut", 0);
		initialize();
		ActivityController<AppActivity> controller = resumed();
		// The activity stays resumed for a little over two seconds before the pause that ends the
		// app session.
		Thread.sleep(2100);
		controller.pause();
		await(() -> manager().getAllChunks().length() == 1);
		assertEquals(VesselAB.VESSEL_SESSION, manager().getAllChunks().getJSONObject(0).getString("name"));

		// After the sync time-out a resume asks for an update and saves the newer test.
		backend.test = test(200, "green");
		Thread.sleep(1100);
		controller.resume();
		JSONObject update = backend.await("update", 1, 10000).get(0).message;
		// The update request carries the stored last_update of 100. The newer test with 200 is
		// saved, but values stay "red" until reloadTest reads the store again.
		assertEquals(100, update.getLong("last_update"));
		await(() -> VesselUtils.readPreference(app, "vessel.lastab", 0L) == 200);
		assertEquals("red", VesselAB.getValue("color", ""));
		VesselAB.reloadTest();
		assertEquals("green", VesselAB.getValue("color", ""));
	}

	@Test
	public void vesselOperationRunsTasksInOrderOnOneWorker() throws Exception {
		VesselOperation operation = VesselOperation.getInstance(app);
		// getInstance returns the same object whether it is given the application or an activity.
		assertSame(operation, VesselOperation.getInstance(resumed().get()));
		List<String> ran = new CopyOnWriteArrayList<String>();
		// The delayed task is posted first but runs after the two immediate ones, and all three
		// run on the thread named com.obvimex.abtest.
		operation.postRunnable(() -> ran.add("later@" + Thread.currentThread().getName()), 50);
		operation.postRunnable(() -> ran.add("first@" + Thread.currentThread().getName()));
		operation.postRunnable(() -> ran.add("second@" + Thread.currentThread().getName()));
		await(() -> {
			// Every poll also idles the main looper for 10 ms of shadow time.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
			return ran.size() == 3;
		});
		assertEquals("[first@com.obvimex.abtest, second@com.obvimex.abtest, later@com.obvimex.abtest]", ran.toString());
	}

	@Test
	public void registrationWithoutTestCleansUpStoredTest() throws Exception {
		backend.test = test(100, "red");
		initialize();
		assertEquals(100, VesselUtils.readPreference(app, "vessel.lastab", 0L));
		// An older or equal test is not saved over the stored one.
		VesselAB.abInstance.processResult(test(50, "old"));
		// reloadTest reads the store again, so "red" shows the test with last_update 50 was not
		// saved.
		VesselAB.reloadTest();
		assertEquals("red", VesselAB.getValue("color", ""));

		// A new app version registers again; the dashboard has no test any more.
		backend.test = null;
		// Raising the version code to 2 makes the next initialize register again. With no test on
		// the dashboard, lastab becomes -1 and loadTest returns null.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		forgetInstance();
		initialize();
		assertEquals(2, backend.received("register").size());
		assertEquals(-1, VesselUtils.readPreference(app, "vessel.lastab", 0L));
		assertNull(manager().loadTest());
	}

	@Test
	public void sessionCapAndDuplicateStarts() throws Exception {
		backend.test = test(100, "red");
		initialize();
		VesselAB.startSession("dup");
		// Taken after the first start, so a stored start earlier than this shows the duplicate
		// start kept the first start time; the 5 ms sleep makes any later start time clearly
		// greater.
		long afterFirstStart = System.nanoTime();
		Thread.sleep(5);
		VesselAB.startSession("dup");
		// Together with "dup" that makes 26 open sessions, yet only 20 chunks are stored after
		// endAllSessions.
		for (int i = 0; i < 25; i++) {
			VesselAB.startSession("s" + i);
		}
		VesselAB.endAllSessions();
		await(() -> manager().getAllChunks().length() == 20);
		JSONArray chunks = manager().getAllChunks();
		for (int i = 0; i < chunks.length(); i++) {
			if (chunks.getJSONObject(i).getString("name").equals("dup"))
				assertTrue(chunks.getJSONObject(i).getLong("start") < afterFirstStart);
		}
	}

	@Test
	public void storedChunksAndVisitsAreTrimmedToTwentyFive() throws Exception {
		// A separate manager on the application, not the SDK's own instance.
		VesselABManager manager = new VesselABManager(app);
		// The test is loaded on another thread meanwhile, as the SDK's threads do.
		List<Throwable> failures = new CopyOnWriteArrayList<Throwable>();
		// Calls loadTest 100 times while the main thread saves, and any throwable makes the test
		// fail.
		Thread loader = new Thread(() -> {
			try {
				for (int i = 0; i < 100; i++)
					manager.loadTest();
			} catch (Throwable e) {
				failures.add(e);
			}
		});
		loader.start();
		// Saves 30 chunks and 30 visits; the store keeps the newest 25, so chunks 1 to 5 are
		// dropped.
		for (int i = 1; i <= 30; i++) {
			manager.saveChunk("chunk" + i, i, i + 1);
			manager.saveVisit("visit" + i);
		}
		loader.join();
		assertTrue(failures.toString(), failures.isEmpty());
		JSONArray chunks = manager.getAllChunks();
		assertEquals(25, chunks.length());
		assertEquals("chunk6", chunks.getJSONObject(0).getString("name"));
		assertEquals(25, manager.getAllVisits().length());
		// The quotes around visit1 keep visit10 through visit19 from matching.
		assertFalse(manager.getAllVisits().toString().contains("\"visit1\""));
	}
}
