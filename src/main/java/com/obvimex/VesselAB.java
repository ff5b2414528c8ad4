/*
 * Holds the app's shared A/B test state: the test currently loaded through the manager, listeners
 * waiting for it, and named timing sessions. Server results reach processResult or
 * processResultAndSave, which compare their "last_update" stamp with a stored preference to decide
 * whether to save the new test, load the stored one, or clear stored tests. Listeners registered
 * before any load attempt are queued and answered once by notifyCallback; later ones are answered
 * at once. Session timings, checkpoints and goals are saved through the manager or sent through
 * the callback on background threads. onResume and onPause together start and end an app-wide
 * session, with a short debounce so quick pause/resume pairs do not split it.
 */
package com.obvimex;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.obvimex.ab.VesselABManager;
import com.obvimex.ab.VesselTest;
import com.obvimex.design.VesselDesigner;
import com.obvimex.enums.VesselEnums;
import com.obvimex.errors.VesselError;
import com.obvimex.interfaces.ABListener;

import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vessel.analyser.VesselCallback;
import vessel.utils.FutureRunnable;
import vessel.utils.VesselUtils;

public final class VesselAB {

	/**
	 * Shared instance created lazily by getABInstance; the static helpers below act on it and
	 * return defaults while it is null.
	 */
	static VesselAB abInstance = null;
	protected VesselABManager abManager    	  = null;
	/**
	 * Set after a load attempt; setABListener reads it to choose between answering a listener
	 * immediately and queueing it.
	 */
	protected boolean 		  testLoadingAttempted = false;
	protected VesselTest      test                 = null;
	Context mContext           = null;
	protected VesselCallback  callback             = null;
	/**
	 * Maps a session name to its start time from System.nanoTime; startSession caps it at 20
	 * entries, and an entry is removed once its chunk is saved.
	 */
	private ConcurrentHashMap<String, Long> sessions    = new ConcurrentHashMap<String, Long>();
	/**
	 * Listeners waiting for the first load attempt; notifyCallback removes each one as it goes, so
	 * each is told at most once.
	 */
	private HashSet<ABListener>             listeners   = new HashSet<ABListener>();
	/**
	 * LAST_STARTED and LAST_STOPPED are wall-clock seconds of the last counted resume and pause,
	 * read by the debounce in onResumeInst and pauseAndReport.
	 */
	public static long LAST_STARTED = 0l;
	public static long LAST_STOPPED = 0l;
	/**
	 * DELAY is in seconds and is compared with those second stamps; RUNNABLE_DELAY is the delay
	 * handed to FutureRunnable when a pause schedules its check.
	 */
	public static final int DELAY = 1;
	public static final int RUNNABLE_DELAY = 1000;
	/**
	 * Name of the app-wide session opened on resume and closed after a pause.
	 */
	public static final String VESSEL_SESSION = "__vse_app_ses__";

	public static VesselAB getABInstance() {
		if(abInstance == null) {
			abInstance = new VesselAB();
		}
		return abInstance;
	}

	/**
	 * Replaces the context on every non-null call but builds the manager only once, on the first
	 * non-null context; a null context changes nothing.
	 */
	public static VesselAB getABInstance(Context context) {
		if(abInstance == null) {
			abInstance = getABInstance();
		}

		if(context != null) {
			abInstance.mContext = context;
			if(abInstance.abManager == null){
				abInstance.abManager = new VesselABManager(context);
			}
		}
		return abInstance;
	}

	protected void setCallback(VesselCallback _callback) {
		this.callback = _callback;
	}

	/**
	 * Loads again only when the stored stamp is positive; with no stamp (default -1) the in-memory
	 * test keeps its current value, and any exception is swallowed.
	 */
	private void reloadTestNow() {
		try{
			long last_update = VesselUtils.readPreference(abInstance.mContext, "vessel.lastab", -1L);
			if(abManager == null && mContext != null){
				abManager = new VesselABManager(mContext);
			}

			if(last_update > 0 && abManager != null){
				if(test == null || last_update == test.getLastUpdate() ){
					test = abManager.loadTest();
				}else{
					test = abManager.loadTest();
				}
			}
		}catch(Exception e){}
	}

	/**
	 * The attempt flag is set in finally, so it is true even when loading throws; it must be set
	 * before notifyCallback so listeners added afterwards are answered directly instead of being
	 * queued after the flush.
	 */
	protected void loadTest(){
		if(isInitilized()){
			try{
				if(abManager == null && mContext != null){
					abManager = new VesselABManager(mContext);
				}
				if(abManager != null)
					test = abManager.loadTest();
			}catch(Exception e){}finally{
				testLoadingAttempted = true;
			}
		}
		this.notifyCallback(this.test != null);
		this.reportTestResults();
	}

	/**
	 * Example: stored stamp 100 and result stamp 150, so the result is saved, becomes the test and
	 * the preference becomes 150; result stamp 100 with no test in memory loads the stored one; a
	 * null result with stored stamp 100 clears stored tests and resets the stamp to -1. A result
	 * without "last_update" reads as -1 and never counts as newer.
	 */
	protected void processResult(JSONObject result) {
		if(isInitilized()) {
			if(abManager == null && mContext != null){
				abManager = new VesselABManager(mContext);
			}
			long ab_last_update = VesselUtils.readPreference(mContext, "vessel.lastab", -1L);
			if(result != null){
				long new_last_update = result.optLong("last_update", -1);
				if(new_last_update > ab_last_update) {
					// update now
					VesselUtils.writeDebugLog("PROCESSRESULT: saving test in db");
					test = abManager.saveTestInDB(result, true);
					VesselUtils.writePreference(mContext, "vessel.lastab", result.optLong("last_update", -1));
				}else if(test == null){
					try{
						test = abManager.loadTest();
					}catch(Exception e){}finally{
						testLoadingAttempted = true;
					}
				}
			}else if(ab_last_update > -1){
					// cleanup all tests of the past
					VesselUtils.writeDebugLog("PROCESSRESULT: not received test let me clean existing");
					abManager.cleanup();
					VesselUtils.writePreference(mContext, "vessel.lastab", -1);
			}
		}
		// Set even when not initialized, so listeners registered afterwards get an immediate
		// answer rather than waiting in the queue.
		testLoadingAttempted = true;
		notifyCallback(this.test != null);
	}

	/**
	 * Unlike processResult, saves with the second flag false and neither assigns test nor notifies
	 * listeners, so the in-memory test stays as it was until a later load.
	 */
	protected void processResultAndSave(JSONObject result) {
		if(isInitilized()) {
			long ab_last_update = VesselUtils.readPreference(mContext, "vessel.lastab", -1L);
			if(result != null){
				long new_last_update = result.optLong("last_update", -1);
				if(new_last_update > ab_last_update ) {
					VesselUtils.writeDebugLog("SAVERESULT: Updating a test");
					if(abManager == null){
						abManager = new VesselABManager(mContext);
					}
					if(abManager != null){
						abManager.saveTestInDB(result, false);
						VesselUtils.writePreference(mContext, "vessel.lastab", result.optLong("last_update", -1));
					}
				}
			}
		}
	}

	/**
	 * The flag picks which listener method runs; when it is true, test is dereferenced, so callers
	 * pass test != null. Null entries are dropped from the queue too.
	 */
	protected void notifyCallback(boolean test_loaded) {
		if(test != null) {
			VesselUtils.writelog("Delivering variation " + test.getVariationType());
		} else {
			VesselUtils.writelog("No variation delivered");
		}
		if(listeners == null || listeners.isEmpty())
			return;
		Iterator<ABListener> iterator = listeners.iterator();
		while(iterator.hasNext()){
			ABListener listener = iterator.next();
			if(listener != null) {
				if(test_loaded)
					listener.testLoaded(test.getName(), test.getVariationType());
				else
					listener.testNotAvailable(VesselEnums.TestVariation.NOTAVAILABLE);
			}
			iterator.remove();
		}
	}

	/**
	 * Answers one listener without touching the queue; as in notifyCallback, a true flag requires
	 * a non-null test.
	 */
	void notifyJustMe(ABListener listener, boolean test_loaded){
		if(listener != null) {
			if(test_loaded)
				listener.testLoaded(this.test.getName(), this.test.getVariationType());
			else
				listener.testNotAvailable(VesselEnums.TestVariation.NOTAVAILABLE);
		}
	}

	/**
	 * On a new thread, saves the chunk from the stored start to endtime, both nanoTime values,
	 * then removes the entry so the same name can be started again. An unknown name is only
	 * logged.
	 */
	private void saveSessionTime(final String name, final long endtime) {
		Thread reportSession = new Thread(new Runnable() {
			public void run(){
				if(isInitilized() && sessions != null && !sessions.isEmpty() && sessions.containsKey(name)) {
					long session_start = sessions.get(name);
					if(session_start > 0) {
						if(abManager == null) {
							abManager = new VesselABManager(mContext);
						}
						abManager.saveChunk(name, session_start, endtime);
						sessions.remove(name);
					}
				} else {
					VesselUtils.writeError("No session with name " + name + " in progress.");
				}
			}
		});
		reportSession.start();
	}

	/**
	 * All open sessions are handed over with one shared end time; unlike endSession this does not
	 * check that a test is loaded.
	 */
	private void saveAllSession(final long endtime) {
		Thread reportSession = new Thread(new Runnable() {
			public void run(){
				if(isInitilized()){
					if(abManager == null) {
						abManager = new VesselABManager(mContext);
					}
					abManager.saveAllChunks(sessions, endtime);
				} else {
					VesselUtils.writeError("No sessions in progress.");
				}
			}
		});
		reportSession.start();
	}

	/**
	 * Sends one report built from stored chunks and visits, or null when no test is loaded or
	 * nothing is stored, so a set callback is always called. Chunks are cleared only after report
	 * returns; if it throws, they stay for the next call.
	 */
	private void reportTestResults() {
		try{
			synchronized(this) {
				if(callback != null) {
					if(isTestRunning()) {
						if(abManager == null) {
							abManager = new VesselABManager(mContext);
						}
						// This local array of stored chunks shadows the in-memory sessions map of
						// the same name.
						JSONArray sessions = abManager.getAllChunks();
						JSONArray visited  = abManager.getAllVisits();
						boolean check_sessions = sessions != null && sessions.length() > 0;
						boolean check_visits   = visited != null && visited.length() > 0;
						if(check_sessions || check_visits) {
							JSONObject ab_json = new JSONObject();
							ab_json.put("last_update", this.test.getLastUpdate());
							ab_json.put("test_id", this.test.getId());
							ab_json.put("variation_id", this.test.getVariationId());
							if(check_sessions)
								ab_json.put("sessions", sessions);

							if(check_visits)
								ab_json.put("checkpoints", visited);

							callback.report(ab_json);
							abManager.clearChunks(sessions);
						} else {
							callback.report(null);
						}
					} else {
						callback.report(null);
					}
				}
			}
		} catch(Exception e) {
			VesselUtils.writeError("");

		}catch(VesselError e){

		}
	}

	/**
	 * Sends a single checkpoint right away; if building or sending fails, the visit is stored via
	 * saveVisit, and reportTestResults later sends stored visits under "checkpoints".
	 */
	private void reportCheckPoint(final String checkPointName){
		Thread checkpoint = new Thread(new Runnable() {
			public void run() {
				try {
					if(callback != null){
						JSONArray checkpoints = new JSONArray();
						checkpoints.put(checkPointName);
						JSONObject ab_json = new JSONObject();
						ab_json.put("last_update", test.getLastUpdate());
						ab_json.put("test_id", test.getId());
						ab_json.put("variation_id", test.getVariationId());
						ab_json.put("checkpoints", checkpoints);
						callback.report(ab_json);
					}
				}catch(Exception e){
					// keep the visit locally when it couldn't be reported
					if(abManager == null){
						abManager = new VesselABManager(mContext);
					}
					if(abManager != null) {
						abManager.saveVisit(checkPointName);
					}
				}catch(VesselError e){
					if(abManager == null){
						abManager = new VesselABManager(mContext);
					}
					if(abManager != null) {
						abManager.saveVisit(checkPointName);
					}
				}
			}
		}, "checkpoint_reporter");
		checkpoint.start();
	}

	/**
	 * Goals go through reportNow with "goal" set to true; on failure nothing is kept locally.
	 */
	private void reportGoalAchived() {
		Thread checkpoint = new Thread(new Runnable() {
			public void run() {
				try {
					if(callback != null) {
						JSONObject ab_json = getABJSON("goal", true);
						callback.reportNow(ab_json);
					}
				} catch(Exception | VesselError e) {
				}
			}
		}, "checkpoint_reporter");
		checkpoint.start();
	}

	/**
	 * Example: a pause at second 500 with LAST_STOPPED 499 records 500 and schedules a check. If
	 * the check runs at 501 and the last resume was at 490, 501 - 490 = 11 > 1, so the app session
	 * ends and both stamps reset; after a resume at 501 the gap is 0 and the session continues.
	 * reportTestResults runs either way.
	 */
	private void pauseAndReport() {
		Thread paused = new Thread(new Runnable() {
			public void run() {
				try{
					try{
						long ts = System.currentTimeMillis()/1000;
						// Stamps are whole seconds, so a second pause within the same second
						// schedules no new check.
						if(isTestRunning() && (ts - LAST_STOPPED) > 0l) {
							LAST_STOPPED = ts;
							// end the app session unless the app was resumed again shortly after
							FutureRunnable stopChecker = new FutureRunnable(RUNNABLE_DELAY) {
								@Override
								public void run() {
									long l_stop = System.currentTimeMillis()/1000;
									if((l_stop - LAST_STARTED) > DELAY) {
										VesselAB.endSession(VESSEL_SESSION);
										LAST_STARTED = 0l;
										LAST_STOPPED = 0l;
									}
								}
							};
							stopChecker.scheduleRun();
						}
					} catch(Exception e){
					}
					reportTestResults();
				} catch(Exception e) {
				}
			}
		});
		paused.start();
	}

	/**
	 * Syncing runs on a background thread and any error is ignored.
	 */
	private void syncOnResume() {
		Thread resumed = new Thread(new Runnable() {
			public void run() {
				try {
					if(callback != null) {
						try {
							callback.sync();
						} catch(VesselError e){
						}
					}
				} catch(Exception e) {
				}
			}
		});
		resumed.start();
	}

	/**
	 * Callers must make sure test is non-null; the lock is the same instance monitor used by
	 * reportTestResults.
	 */
	private synchronized JSONObject getABJSON(String key, Object valueObject) throws JSONException {
		JSONObject ab_json = new JSONObject();
		ab_json.put(key, valueObject);
		ab_json.put("test_id", this.test.getId());
		ab_json.put("variation_id", this.test.getVariationId());
		ab_json.put("last_update", this.test.getLastUpdate());
		return ab_json;
	}

	/**
	 * Initialized means VesselSDK.getInstance returns without throwing and the shared instance
	 * exists.
	 */
	boolean isInitilized() {
		try {
			VesselSDK.getInstance();
			return isNotNull();
		} catch(Exception e){
			return false;
		}
	}

	static boolean isNotNull() {
		if(abInstance != null) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isTestRunning() {
		if(isNotNull() && abInstance.test != null) {
			return true;
		}
		return false;
	}

	public static void setABListener(ABListener listener) {
		if(abInstance == null) {
			abInstance = getABInstance();
		}
		if(isNotNull() && listener != null) {
			if(abInstance.testLoadingAttempted){
				abInstance.notifyJustMe(listener, abInstance.test != null );
			} else {
				abInstance.listeners.add(listener);
			}
		}
	}

	public static VesselEnums.TestVariation whichVariation() {
		if(isTestRunning()){
			return abInstance.test.getVariationType();
		}else{
			return VesselEnums.TestVariation.NOTAVAILABLE;
		}
	}

	/**
	 * Name matching here ignores case, while isTestVariationRunning uses exact equals.
	 */
	public static VesselEnums.TestVariation whichVariation(String test_name) {
		if(isTestRunning()){
			if(!TextUtils.isEmpty(test_name)) {
				if(test_name.equalsIgnoreCase(abInstance.test.getName())) {
					return abInstance.test.getVariationType();
				}
			}
		}
		return VesselEnums.TestVariation.NOTAVAILABLE;
	}

	/**
	 * Ids of zero or below never match, which keeps the 0 that getTestId returns without a test
	 * from matching.
	 */
	public static VesselEnums.TestVariation whichVariation(long test_id) {
		if(isTestRunning()){
			if(test_id > 0l && test_id == getTestId()){
				return abInstance.test.getVariationType();
			}
		}
		return VesselEnums.TestVariation.NOTAVAILABLE;
	}

	public static String whichTest() {
		if(isTestRunning()) {
			return abInstance.test.getName();
		}
		return null;
	}

	public static boolean isTestVariationRunning(String test_name, VesselEnums.TestVariation variation_type) {
		if(test_name != null && variation_type != null) {
			if(isTestRunning()) {
				if(test_name.equals(abInstance.test.getName()) && abInstance.test.getVariationType() == variation_type) {
					return true;
				}
			}
		}
		return false;
	}

	public static long getTestId() {
		if(isTestRunning()) {
			try{
				return (long)abInstance.test.getId();
			}catch(Exception e){}
		}
		return 0;
	}

	public static void discardAllSession() {
		if(isNotNull()) {
			if(abInstance.sessions != null) {
				abInstance.sessions.clear();
			}
		}
	}

	/**
	 * Runs only while a test is loaded; a name already present is rejected rather than restarted,
	 * and a 21st concurrent session is refused.
	 */
	public static void startSession(String session_name) {
		if(isTestRunning()) {
			if(!TextUtils.isEmpty(session_name)) {
				if(abInstance.sessions != null) {
					final int size = abInstance.sessions.size();
					final long startTime = System.nanoTime();
					if(size < 20){
						if(abInstance.sessions.containsKey(session_name)) {
							VesselUtils.writeError(session_name + " session already started.");
						} else {
							abInstance.sessions.put(session_name, startTime);
						}
					} else {
						VesselUtils.writeError("Session threshold exceeded, unable to start this session.");
					}
				}
			}
		}
	}

	/**
	 * The save and removal happen on another thread, so until it runs the name is still present
	 * and an immediate startSession with it is rejected.
	 */
	public static void endSession(String session_name) {
		if(isTestRunning()){
			if(!TextUtils.isEmpty(session_name)) {
				if(abInstance.sessions != null){
					if(abInstance.sessions.containsKey(session_name)) {
						abInstance.saveSessionTime(session_name, System.nanoTime());
					}
				}
			}
		}
	}

	public static void endAllSessions() {
		if(isNotNull()) {
			final long endTime = System.nanoTime();
			abInstance.saveAllSession(endTime);
		}
	}

	public static void checkPointVisited(String check_point) {
		if(isTestRunning()) {
			if(!TextUtils.isEmpty(check_point)) {
				abInstance.reportCheckPoint(check_point);
			}
		}
	}

	/**
	 * A matching name goes through setABListener, so the listener is answered now if loading was
	 * attempted, or queued otherwise; every other case gets testNotAvailable at once.
	 */
	public static void getVariationByTestName(String test_name, ABListener listener) {
		if(listener != null) {
			if(isTestRunning()) {
				if(!TextUtils.isEmpty(test_name)) {
					if(abInstance.test.getName().equalsIgnoreCase(test_name)){
						setABListener(listener);
						return;
					}
				}
			}
			listener.testNotAvailable(VesselEnums.TestVariation.NOTAVAILABLE);
		}
	}

	public static void getVariationByTestId(long test_id, ABListener listener) {
		if(listener != null) {
			if(isTestRunning()) {
				if(test_id > 0l) {
					try{
						if((long)abInstance.test.getId() == test_id) {
							setABListener(listener);
							return;
						}
					}catch(Exception e){}
				}
			}
			listener.testNotAvailable(VesselEnums.TestVariation.NOTAVAILABLE);
		}
	}

	/**
	 * A missing or empty value yields the fallback.
	 */
	public static String getValue(String key, String fallback) {
		if(isTestRunning()){
			String v = abInstance.test.findValue(key);

			if(!TextUtils.isEmpty(v)){
				return v;
			}
		}
		return fallback;
	}



	/**
	 * A value that is not a plain number, such as "12a", also yields the fallback.
	 */
	public static long getValue(String key, long fallback) {
		if(isTestRunning()){
			String v = abInstance.test.findValue(key);

			if(!TextUtils.isEmpty(v)){
				try{
					return Long.parseLong(v);
				}catch(NumberFormatException e){}
			}
		}
		return fallback;
	}

	public static void reloadTest() {
		if(isNotNull()){
			abInstance.reloadTestNow();
		}
	}

	/**
	 * Example: LAST_STOPPED 500 and a resume at 503 gives 3 > 1, so the app session starts; a
	 * resume at 501 gives 1, not above DELAY, and is treated as the same session. Sync runs only
	 * once the SDK reports it is ready.
	 */
	private void onResumeInst() {
		long ts = System.currentTimeMillis() / 1000;
		if(isTestRunning() && (ts - LAST_STARTED) > 0) {
			LAST_STARTED = ts;
			if((LAST_STARTED - LAST_STOPPED) > DELAY) {
				startSession(VESSEL_SESSION);
			}
		}
		try {
			if(!VesselSDK.getInstance().isSyncReady()) return;
			syncOnResume();
		} catch(Exception e) {
		}

	}

	public static void onResume() {
		if(isNotNull()) {
			abInstance.onResumeInst();
		}
	}

	/**
	 * Besides the plain resume handling, forwards the activity to the designer when one exists.
	 */
	public static void onResume(Activity activity) {
		onResume();
		VesselDesigner designer = VesselDesigner.getInstance(activity);
		if(designer != null) {
			designer.onResume(activity);
		}
	}

	private void onPauseInst() {
		pauseAndReport();
	}

	public static void onPause() {
		if(isNotNull()) {
			abInstance.onPauseInst();
		}
	}

	public static void onPause(Activity activity) {
		onPause();
		VesselDesigner designer = VesselDesigner.getInstance(activity);
		if(designer != null) {
			designer.onPause(activity);
		}
	}

}
