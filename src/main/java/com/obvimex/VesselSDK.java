/*
 * Runs the SDK as a process-wide singleton that registers the app with a remote server on a
 * background thread, then reports crashes, handled exceptions, feedback and A/B data, and checks
 * for app updates. The `initialize` methods create the instance, and `initsdk` decides from stored
 * preferences whether a full network registration is needed. Every request is built from
 * `getParameters` and `getDevicePostData`, sent through `VesselNetworkUtils.post`, and read back
 * by `parseResult`, which saves the server's feature flags and sync interval into preferences that
 * later calls check. Crashes that cannot be sent are kept in a private trace file and resent later
 * by `submitPendingCrashes` or `batchUp`. `VesselCrashReporter` and `VesselAB` call back into this
 * class through the shared `callback` object.
 */
package com.obvimex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.obvimex.enums.VesselEnums;
import com.obvimex.enums.VesselEnums.CrashReportingMode;
import com.obvimex.enums.VesselEnums.FeedbackType;
import com.obvimex.errors.VesselError;
import com.obvimex.interfaces.VesselListener;
import com.obvimex.view.VesselView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vessel.analyser.VesselCallback;
import vessel.analyser.VesselCrashAnalyser;
import vessel.analyser.VesselCrashReporter;
import vessel.collector.VesselCollector;
import vessel.utils.VesselId;
import vessel.utils.VesselNetworkUtils;
import vessel.utils.VesselUtils;

/**
 * 
 * VesselSDK class to communicate with vessel for all exposed functionality. It takes care of crash reporting,feedback,updates.It is a
 * singleton class.
 * 
 * 
 * 
 */
public class VesselSDK {
  /**
   * Minimum number of seconds between two update checks in `checkUpdate`; a check made less than
   * 600 seconds after the last one returns early.
   */
  static long updateTimeOut = 10 * 60; //10 minutes fixed time
  /**
   * Default A/B sync interval in seconds; `isSyncReady` uses it only when the server has not
   * stored its own value under "vessel.syncTimeOut" through `parseResult`.
   */
  protected static long syncTimeOut = 30 * 60; //30 mins fixed time
  public final static String TAG = "VesselSDK";
  /**
   * Sent as "zubhium_sdk" in every request's parameters and also appended to `SDK_VERSION` for log
   * lines.
   */
  final private static String SDK_VERSION_CODE = "1.6";
  public final static String SDK_VERSION = "VesselSDK " + SDK_VERSION_CODE;

  /**
   * Key names used inside the request parameter JSON and as preference keys for the cached app
   * key, version code and device id.
   */
  final static String ANDROID = "android";
  final static String VESSEL_APP_ID = "secret_key";
  final static String VESSEL_VERSION_CODE = "version_code";
  final static String VESSEL_DEVICE_ID = "uuid";
  final static String NETWORK_ERROR = "Error occured, please check network connection";
  final static String INVALID_INPUT_DESC = "Please enter valid feedback";
  final static String FEATURE_ERROR = "This feature is not available in your plan, please upgrade the plan or contact Vessel support.";

  /**
   * Endpoint names passed to `VesselNetworkUtils.post`; several also serve as the "request_type"
   * value in message bodies.
   */
  final static String DEVICEINFO = "device_info";
  final static String NETWORKINFO = "network_state";
  final static String CRASHREPORT = "exception";
  final static String INIT = "register";
  final static String CONFIG = "config";
  final static String FEEDBACK = "feedback";
  final static String AB = "report";
  final static String BATCH = "batch";
  final static String UPDATE = "update";
  
  //Exception Handler used to catch crash
  VesselCrashReporter exceptionHandler;
  private Context context;
  /**
   * The secret key is set only after initialization succeeds and is cleared to "" when it fails,
   * so `isInitalized` and most public methods use its emptiness as the "ready" test.
   */
  private String zubhiumSecretKey, meta_data, developer_uuid;
  /**
   * Single shared instance; it is assigned in the constructor as well as in `initialize`, so it is
   * set before the background init thread starts.
   */
  private static VesselSDK sInstance;
  /**
   * Read only once, when the init thread reaches `enableCrashReporting()`, so
   * `enableCrashReporting(boolean)` affects that setup only if it is called before that point.
   */
  boolean enableCrash = true;
  /**
   * Update dialog currently on screen, if any; `processConfig` replaces it and `cancelUpdate`
   * dismisses it.
   */
  AlertDialog currentDialog = null;
  /**
   * Last category picked in the built-in feedback dialog; it is overwritten on every send click
   * from the spinner position.
   */
  FeedbackType defaultFeedback = FeedbackType.FEEDBACK;
  /**
   * Decides what the crash sender thread does after reporting: DEFAULT passes the crash on to the
   * previous handler, and any other mode kills the process.
   */
  VesselEnums.CrashReportingMode defaultReportingMode = VesselEnums.CrashReportingMode.SILENT;

  // Used to maintain A/B testing
  VesselAB ab = null;

/**
   * Initialization method for vessel sdk to initialize its context and intilialize vessel
   * with secret key 
   * @param context
   * @param secretKey
   * @return VesselSDK
   */
  public static VesselSDK initialize(Context context,String secretKey ) {
    // Once an instance exists, later calls ignore their arguments and return it unchanged, so the
    // first key and context passed are the ones in use.
    if (sInstance == null) {
      sInstance = new VesselSDK(context,secretKey, null);
    }
    return sInstance;
  }

  /**
   * Initialization method for vessel sdk to initialize its context and intilialize vessel
   * with secret key and user id set by developer.
   * @param context
   * @param secretKey
   * @param uuid
   * @return VesselSDK
   */
  public static VesselSDK initialize(Context context, String secretKey, String uuid) {
    // Same one-time behaviour as the two-argument form, with a developer user id that is truncated
    // to 100 characters and sent as "developer_uuid".
    if (sInstance == null) {
      sInstance = new VesselSDK(context,secretKey, uuid);
    }
    return sInstance;
  }

  /**
   * Method responsible to get Instance of VesselSDK.
   * @return VesselSDK
   * @throws NullPointerException
   *           when vessel sdk is not initialized with initialize method
   */
  public static VesselSDK getInstance() throws NullPointerException {
    // Registration finishes asynchronously, so right after `initialize` returns this throws until
    // the init thread has set the secret key, and it keeps throwing if registration failed.
    if (sInstance == null || sInstance.isInitalized() == false) {
      throw new NullPointerException();
    }
    return sInstance;
  }

  /**
   * With a null context nothing is stored and no init thread starts; otherwise the context is kept
   * for preferences, files and network calls from every later method.
   */
  VesselSDK(Context ctx, String secretKey, String uuid) {
    if (ctx == null) {
      VesselUtils.writeError("invalid parameters, failed to get VesselSDK instance");
    } else {
      context = ctx;
      this.developer_uuid = VesselUtils.truncate(uuid, 100);
      sInstance = this;
      // Starts the background registration; the constructor returns before any network work is
      // done.
      initsdk(secretKey);
    }
  }

  /**
   * Method to enable or disable crash reporting for the application.
   * @param enable
   *          set to true to enable or false to disable crash reporting.
   */
  public void enableCrashReporting(boolean enable) {
    // Takes effect only if called before the init thread installs or skips the crash handler.
    this.enableCrash = enable;
  }

  boolean isInitalized() {
    // True only after `initConfig` has stored a non-empty key; a failed registration sets it back
    // to "".
    return !TextUtils.isEmpty(zubhiumSecretKey);
  }

  public String getSecretKey() {
    return zubhiumSecretKey;
  }

  /**
   * Runs every startup check on a thread named "initialize_sdk", so network calls stay off the
   * caller's thread; each failed check logs an error and returns with the key still unset.
   */
  private void initsdk(final String appSecretKey) {
    Thread initSDKThread = new Thread(new Runnable() {
      @Override
      public void run() {
        String versionCode = VesselUtils.getAppVersionCode(context);
        // A version that was marked blocked by an earlier server response, through
        // `checkBlockResponse`, stops initialization before anything else happens.
        boolean blocked = VesselUtils.checkIfIsBlocked(context, versionCode);
        if (blocked) {
          VesselUtils
              .writeError("Current version is blocked. Please contact SdkVendor support at support@sdk-vendor.example");
          return;
        }
        VesselUtils.writelog("initializing " + SDK_VERSION);

        // These checks run in a fixed order: key, INTERNET permission, then version code, and the
        // first failure ends initialization.
        if (TextUtils.isEmpty(appSecretKey)) {
          VesselUtils.writeError("invalid secret_key,failed to initialize VesselSDK.");
          return;
        }

        if (VesselUtils.permissionLookup(context, Manifest.permission.INTERNET) == false) {
          VesselUtils
              .writeError("please add android.permission.INTERNET in manifest file, failed to initialize VesselSDK.");
          return;

        }

        if (TextUtils.isEmpty(versionCode)) {
          VesselUtils.writeError("invalid versionCode, failed to initialize VesselSDK.");
          return;
        }

        // The device id is fetched or created before the crash handler and A/B module start, since
        // the debug log line and later requests use it.
        final String deviceId = initDeviceId();

        // The crash handler is installed before registration so that crashes during the network
        // call are also caught.
        enableCrashReporting();

        // Intialize Vessel AB
        ab = VesselAB.getABInstance(context);

        // Set a call back to register for callback
        ab.setCallback(callback);
        
        // In debug builds, logs the device id so it can be set up as a test device.
        if (VesselUtils.isInDebugMode(context)) {
          VesselUtils.writelog("To add as test device,visit https://ab.sdk-vendor.example/testdevice/activate/" + deviceId);
        }
        
        // The stored version code and key choose the path: no stored version means a first install
        // (register, new_install true); a different version means an upgrade (register,
        // new_install false); the same version with a different key means the key is cleared and
        // the app registers as new; the same version and key means no network call.
        String prevVersionCode = VesselUtils.readPreference(context, VESSEL_VERSION_CODE);
        if (TextUtils.isEmpty(prevVersionCode)) {
          initConfig(true, true, versionCode, appSecretKey);
        } else if (prevVersionCode.equalsIgnoreCase(versionCode) != true) {
          initConfig(true, false, versionCode, appSecretKey);
        } else {
          String prevAppKey = VesselUtils.readPreference(context, VESSEL_APP_ID);
          // Example: the stored key "A" and the passed key "B" differ (case-insensitively), so the
          // stored key is removed and a full registration runs as a new install.
          if (prevAppKey.equalsIgnoreCase(appSecretKey) != true) {
            VesselUtils.clearPreference(context, VESSEL_APP_ID);
            initConfig(true, true, versionCode, appSecretKey);

          } else {
            // Fast path: the stored key is reused and `initConfig` skips the network, loading the
            // cached A/B test instead.
            initConfig(false, false, versionCode, prevAppKey);
          }
        }

      }
    }, "initialize_sdk");
    initSDKThread.start();
  }

  private String getDeveloperUUID() {
    return this.developer_uuid;
  }

  private String getMetaData() {
    return this.meta_data;
  }

  /**
   * The id is generated once by `VesselId` and cached in preferences; an empty result is not
   * cached, so the next call tries to generate it again.
   */
  private String initDeviceId() {
    String deviceId = VesselUtils.readPreference(context, VESSEL_DEVICE_ID);
    if (TextUtils.isEmpty(deviceId)) {
      VesselId zId = new VesselId(context);
      if (zId != null) {
        deviceId = zId.get();
        if (!TextUtils.isEmpty(deviceId)) {
          VesselUtils.writePreference(context, VESSEL_DEVICE_ID, deviceId);
        }
      }
    }
    return deviceId;
  }

  /**
   * Builds the common message body; "meta_data" and "developer_uuid" are added only when set, so
   * `addMetaData` and `setUserId` affect only requests built after them.
   */
  private synchronized JSONObject getDevicePostData(String requestType) throws JSONException {
    JSONObject object = new JSONObject();
    object.put("request_type", requestType);
    if (!TextUtils.isEmpty(getMetaData())) {
      object.put("meta_data", getMetaData());
    }
    if (!TextUtils.isEmpty(getDeveloperUUID())) {
      object.put("developer_uuid", getDeveloperUUID());
    }
    return object;
  }

  /**
   * Builds the parameter block sent with every request, carrying the platform, the current key,
   * the SDK and app versions, the package name and the device id.
   */
  private synchronized JSONObject getParameters() throws JSONException {
    JSONObject object = new JSONObject();
    object.put("platform", ANDROID);
    object.put(VESSEL_APP_ID, zubhiumSecretKey);
    object.put("zubhium_sdk", SDK_VERSION_CODE);
    object.put("app_identifier", context == null ? "" : context.getPackageName());
    object.put("app_version_code", VesselUtils.getAppVersionCode(context));
    object.put("app_version", VesselUtils.getAppVersion(context));
    // Calls `initDeviceId` again, so a device id that could not be created at startup is retried
    // on each request.
    object.put(VESSEL_DEVICE_ID, initDeviceId());
    return object;
  }

  /**
   * `init` chooses between a network registration and the cached fast path, and `new_install` is
   * sent to the server inside the "init" object; both paths do nothing when the context is null.
   */
  private synchronized void initConfig(boolean init, boolean new_install, String version_code, String secret_key) {
    if (context != null) {
      if (init) {
        try {
          JSONObject messageObject = getDevicePostData("init");
          JSONObject device_state = VesselCollector.getProfile(context);
          JSONObject initObject = new JSONObject();
          initObject.put("device_state", device_state);
          initObject.put("new_install", new_install);
          messageObject.put("init", initObject);

          JSONObject paramsObject = getParameters();
          // Overrides the key from `getParameters` because `zubhiumSecretKey` is not yet set
          // during the first registration.
          paramsObject.put(VESSEL_APP_ID, secret_key);
          JSONObject init_result = VesselNetworkUtils.post(INIT, paramsObject.toString(),
              messageObject.toString(), VesselUtils.isInDebugMode(context));
          // The key is set only after the post returns without throwing, which is what makes
          // `isInitalized` true.
          zubhiumSecretKey = secret_key;
          // Stores the nanoTime of this sync, which `isSyncReady` measures against later.
          VesselUtils
              .writePreference(context, "vessel.lastsync", System.nanoTime());
          // The "test" object of the registration response goes to the A/B module before
          // `parseResult` stores the feature flags.
          if (ab != null && init_result != null) {
              ab.processResult(init_result.optJSONObject("test"));
          }
          parseResult(context, init_result);
          VesselUtils.writePreference(context, VESSEL_APP_ID, zubhiumSecretKey);
          VesselUtils.writePreference(context, VESSEL_VERSION_CODE, version_code);
          VesselUtils.writelog("initialized " + SDK_VERSION + " successfully");
          // After a successful registration, crashes saved while offline are read from the trace
          // file and submitted.
          JSONArray stackTraces = checkOfflineCrash(context);
          submitPendingCrashes(stackTraces);
        } catch (VesselError e) {
          notifyViaTestListener(false);
          zubhiumSecretKey = "";
          VesselUtils.writeError("failed to initialize " + SDK_VERSION + " " + e.getMessage());
        } catch (Exception e) {
          notifyViaTestListener(false);
          zubhiumSecretKey = "";
          VesselUtils.writeError("failed to initialize " + SDK_VERSION + " " + e.getMessage());
        }
      } else {
        zubhiumSecretKey = secret_key;
        VesselUtils.writelog("initialized " + SDK_VERSION + " successfully");
        if (ab != null)
          ab.loadTest();
      }
    }
  }

  /**
   * Only a non-null response with the A/B module present saves the "test" result and resets the
   * sync clock, so a failed post leaves the SDK due for another sync.
   */
  private synchronized void updateSyncTime(JSONObject result) {
    if (ab != null && result != null){
      ab.processResultAndSave(result.optJSONObject("test"));
      VesselUtils
      .writePreference(context, "vessel.lastsync", System.nanoTime());
    }
  }

  /**
   * Returns true when no sync was ever recorded or the interval has passed; example: with the
   * default 1800 s interval, a lapse of 2000 s returns true and a lapse of 600 s returns false.
   */
  protected boolean isSyncReady() {
    long lastSyncTime = VesselUtils.readPreference(context,
        "vessel.lastsync", 0L);
    // 0 is the default read back when no sync time was ever stored.
    if (lastSyncTime == 0)
      return true;
    long currentTime = System.nanoTime();
    long lapsedTime = currentTime - lastSyncTime;
    long sec = TimeUnit.SECONDS.convert(lapsedTime, TimeUnit.NANOSECONDS);
    // nanoTime restarts after a reboot, so a negative lapse counts as expired
    if (sec < 0 || sec > VesselUtils.readPreference(context,
        "vessel.syncTimeOut", syncTimeOut))
      return true;
    return false;
  }

  /**
   * Marks a sync in progress; a second `syncNow` call that sees it set logs and returns instead of
   * posting again.
   */
  boolean isSyncing = false;

  /**
   * Sends an "update" request carrying the current test's last update, test id and variation id,
   * then saves the response through `updateSyncTime`.
   */
  private void syncNow() {
    if (isSyncing) {
      VesselUtils.writeDebugLog("SYNCNOW:Already sync in progress");
      return;
    }

    synchronized (this) {
      isSyncing = true;
      try {
        VesselUtils.writeDebugLog("SYNCNOW:Syncing now for a new test");
        JSONObject msgParams = getDevicePostData(VesselSDK.UPDATE);
        JSONObject paramsObject = getParameters();
        // Without a loaded test, the request is sent with only the common fields.
        if (ab != null && ab.test != null) {
          msgParams.put("last_update", ab.test.getLastUpdate());
          msgParams.put("test_id", ab.test.getId());
          msgParams.put("variation_id", ab.test.getVariationId());
        }
        JSONObject result = VesselNetworkUtils.post(VesselSDK.UPDATE, paramsObject.toString(),
            msgParams.toString(), VesselUtils.isInDebugMode(context));
        // A null or failed response leaves the sync time unchanged, so `isSyncReady` stays true
        // and the next trigger tries again.
        updateSyncTime(result);
      } catch (JSONException e) {
      } catch (VesselError e) {
      } finally {
        // Cleared in finally so that a JSON or network error cannot leave syncing marked forever.
        isSyncing = false;
        VesselUtils.writeDebugLog("SYNCNOW:Done releasing lock");
       
      }
    }
  }

  /**
   * Marks A/B test loading as attempted and passes the outcome to the A/B callback; it is used on
   * the failure paths of registration.
   */
  private void notifyViaTestListener(boolean result) {
    if (ab != null) {
      // Notifying test listener that test loading was attempted
      ab.testLoadingAttempted = true;
      ab.notifyCallback(result);
    }
  }

  /**
   * Combines pending uploads: crashes plus A/B data go in one "batch" post, crashes alone go
   * through `submitPendingCrashes`, and A/B data alone goes through the "report" endpoint. A due
   * sync runs only when neither the batch nor the A/B-only branch returned early.
   */
  private synchronized JSONObject batchUp(JSONObject abData) throws VesselError {
    try {
      boolean pendingCrashes = false;
      boolean pendingAb = false;
      // Computed before any post is made, because `reportResults` and `updateSyncTime` reset the
      // sync clock.
      boolean pendingUpdate = isSyncReady();
      JSONArray stackTraces = checkOfflineCrash(context);
      pendingCrashes = stackTraces != null && stackTraces.length() > 0;
      pendingAb = (abData != null);
      // Example: two saved crashes and non-null A/B data give one batch post; the trace file is
      // then cleared, and the parsed "response" is returned.
      if (pendingCrashes && pendingAb) {
        JSONObject msgParams = getDevicePostData(VesselSDK.BATCH);        
        JSONObject batch = new JSONObject();
        batch.put("crash", stackTraces);
        batch.put("ab", abData);
        msgParams.put("batch", batch);        
        JSONObject result = reportResults(VesselSDK.BATCH, msgParams);
        updateSyncTime(result);
        clearCrashReports();
        return result;
      } else if (pendingCrashes) {
        // No A/B data, so the crashes are sent alone and control falls through to the sync check
        // below.
        submitPendingCrashes(stackTraces);
      } else if (pendingAb) {
        // A/B data only: it is posted to the "report" endpoint and the parsed response is
        // returned, which skips the sync check.
        JSONObject msgParams = getDevicePostData("ab");        
        msgParams.put("ab", abData);
        return reportResults(VesselSDK.AB, msgParams);
      }

      if (pendingUpdate) {
        syncNow();
      }
    } catch (Exception e) {
      // Other failures are logged as a network error and the method returns null; `VesselError` is
      // logged and rethrown to the caller.
      VesselUtils.writeError(NETWORK_ERROR);
    } catch (VesselError e) {
      VesselUtils.writeError(e.getMessage());
      throw e;
    }
    return null;
  }

  /**
   * Installs `VesselCrashReporter` with this SDK's callback only when the app allows crashes and
   * the server's "vessel.crash_reporting" flag (true by default) is on.
   */
  private void enableCrashReporting() {
    boolean isCrashEnabled = VesselUtils.readPreference(context,
        "vessel.crash_reporting", true);

    // If the server has turned crash reporting off, a plan error is logged even when the app
    // enabled it; if only the app disabled it, the handler is simply not installed.
    if (enableCrash && isCrashEnabled) {
      exceptionHandler = VesselCrashReporter.getInstance();
      exceptionHandler.init(context, callback);
    } else if (!isCrashEnabled) {
      VesselUtils.writelog("enabling crash reporting");
      VesselUtils.writeError("crashreport:" + FEATURE_ERROR);
    } else {
      VesselUtils.writelog("disabling crash reporting");
    }
  }

  /**
   * Shared hooks given to `VesselCrashReporter` and `VesselAB`: uncaught crashes go to
   * `reportLogs`, queued A/B data goes to `batchUp`, immediate A/B data is posted directly, and
   * sync requests run `syncNow` only when one is due.
   */
  VesselCallback callback = new VesselCallback() {
    @Override
    public void submitLogs(Thread.UncaughtExceptionHandler exceptionHandler, Thread t, Throwable e) {
      reportLogs(exceptionHandler, t, e);
    }

    // Synchronized on the callback object itself, while `batchUp` then also locks the SDK
    // instance.
    @Override
    public synchronized JSONObject report(JSONObject object) throws Exception, VesselError {
      return batchUp(object);
    }

    // Posts A/B data to the "report" endpoint at once, skipping the batching with crashes; a null
    // object sends nothing and returns null.
    @Override
    public JSONObject reportNow(JSONObject object) throws Exception, VesselError {
      if (object != null) {
        JSONObject msgParams = getDevicePostData("ab");        
        msgParams.put("ab", object);
        return reportResults(VesselSDK.AB, msgParams);
      }
      return null;
    }

    // Calls `syncNow` only when the sync interval has passed, so frequent calls do not flood the
    // server.
    @Override
    public void sync() throws Exception, VesselError {
      if (isSyncReady())
        syncNow();
    }
  };

  /**
   * Appends one crash to the private trace file as one JSON line and rewrites the whole file; it
   * is static and synchronized on the class, so concurrent crash threads do not interleave writes.
   */
  static synchronized void writeToOfflineCrash(Context context, JSONObject newCrash) {
    if (context == null || newCrash == null) {
      VesselUtils.writelog("crashreport:failed to analyse crash");
      return;
    }
    try {
      String newStackTrace = newCrash.toString();
      // Reads the existing file first; if it is missing or unreadable, `checkOfflineCrash` returns
      // an empty array, so only the new crash gets written.
      JSONArray oldCrashes = checkOfflineCrash(context);
      VesselUtils.writelog("crashreport:analysing crash");
      // `checkOfflineCrash` returns an array whenever the context is non-null, so this branch runs
      // whenever both arguments are non-null.
      if (oldCrashes != null) {
        oldCrashes.put(newStackTrace);
        FileOutputStream trace = context
            .openFileOutput("zubhium.trace", Context.MODE_PRIVATE);
        int length = oldCrashes.length();
        StringBuilder builder = new StringBuilder();
        String separator = System.getProperty("line.separator");
        // Keeps at most three entries when the file already held no more than three: example:
        // three saved plus one new gives length 4, so writing starts at index 1 and the oldest
        // crash is dropped.
        if (length != 1) {
          int start = length > 3 ? 1 : 0;
          for (int i = start; i < length; i++) {
            String stackTrace = oldCrashes.getString(i);
            builder.append(stackTrace + separator);
          }
        } else {
          builder.append(oldCrashes.getString(0) + separator);
        }
        trace.write(builder.toString().getBytes());
        trace.close();
        VesselUtils.writelog("crashreport:sucessfully saved crash.");
      }
    } catch (Exception ioe) {
      VesselUtils.writelog("crashreport:failed to save crash");
    }
  }

  /**
   * Reads each non-empty line of the trace file as one JSON crash object; a missing file or a bad
   * line stops reading and returns what was parsed so far. When the server has turned crash
   * reporting off, the file is deleted instead and an empty array is returned.
   */
  static JSONArray checkOfflineCrash(Context context) {
    JSONArray crashes = new JSONArray();
    if (context != null) {
      boolean isCrashEnabled = VesselUtils.readPreference(context,
          "vessel.crash_reporting", true);
      if (isCrashEnabled) {
        try {
          BufferedReader br = new BufferedReader(new InputStreamReader(
              context.openFileInput("zubhium.trace")));
          String nextLine = "";
          String separator = System.getProperty("line.separator");
          while ((nextLine = br.readLine()) != null) {
            // Blank lines are skipped, since `writeToOfflineCrash` ends every entry with a line
            // separator.
            if (!TextUtils.isEmpty(nextLine) && !(nextLine.equalsIgnoreCase(separator))) {
              crashes.put(new JSONObject(nextLine));
            }
          }
          br.close();
        } catch (Exception e) {
        }
      } else {
        // Stored crashes are dropped, so they are never sent once the feature is off.
        context.deleteFile("zubhium.trace");
        VesselUtils.writeError("");
      }
    }
    return crashes;
  }

  /**
   * Posts all saved crashes in one "exception" request and deletes the trace file on success; an
   * empty or null array sends nothing.
   */
  void submitPendingCrashes(JSONArray stackTraces) {
    try {
      if (stackTraces != null && stackTraces.length() > 0) {
        VesselUtils.writelog("crashreport:checking pending crash reports");

        JSONObject postParams = getParameters();
        JSONObject crash = getDevicePostData("crash");
        crash.put("crash", stackTraces);

        JSONObject result = VesselNetworkUtils.post(CRASHREPORT, postParams.toString(),
            crash.toString(), VesselUtils.isInDebugMode(context));
        parseResult(context, result);
        // Deletion comes only after a post that did not throw, so a failed send keeps the crashes
        // for the next attempt.
        clearCrashReports();
        VesselUtils.writelog("crashreport:pending crash reports submitted successfully");
      }
    } catch (VesselError e) {
      VesselUtils.writeError("crashreport:" + e.getMessage());
    } catch (Exception e) {
      VesselUtils.writeError("crashreport:" + NETWORK_ERROR);
    }
  }

  /**
   * Removes the trace file; `batchUp` and `submitPendingCrashes` call it only after a successful
   * post.
   */
  void clearCrashReports() {
    if (context != null)
      context.deleteFile("zubhium.trace");
  }

  /**
   * Called through the callback for an uncaught crash; it builds the report on a new
   * "crash_reporter" thread, sends it now when initialized or saves it to the trace file
   * otherwise, and always finishes by ending the crash.
   */
  void reportLogs(final Thread.UncaughtExceptionHandler uncaughtHandler, final Thread currentThread,
      final Throwable throwable) {
    synchronized (this) {

      Thread senderThread = new Thread(new Runnable() {
        @Override
        public void run() {
          JSONArray crashes = new JSONArray();
          JSONObject crashData = null;
          try {
            boolean isCrashEnabled = VesselUtils.readPreference(context,
                "vessel.crash_reporting", true);
            if (isCrashEnabled) {
              VesselUtils.writelog("crashreport:found new problem.");
              crashData = getCrashReportJSON(throwable, currentThread);
              crashes.put(crashData);
              // Without a key, for example a crash during registration, the report is saved for
              // `submitPendingCrashes` to send after the next successful start.
              if (!TextUtils.isEmpty(zubhiumSecretKey)) {
                JSONObject crash = getDevicePostData("crash");
                crash.put("crash", crashes);
                JSONObject postParams = getParameters();
                JSONObject call_result = VesselNetworkUtils.post(CRASHREPORT,
                    postParams.toString(), crash.toString(),
                    VesselUtils.isInDebugMode(context));
                parseResult(context, call_result);
                VesselUtils.writelog("crashreport:crash report submitted successfully.");
              } else {
                // Saved reports are sent by `checkOfflineCrash` and `submitPendingCrashes` after
                // the next successful registration.
                writeToOfflineCrash(context, crashData);
              }
            } else {
              VesselUtils.writeError(FEATURE_ERROR);
            }

          } catch (VesselError ex) {
            // A failed send also saves the crash; `crashData` is still null if building the report
            // itself failed, and `writeToOfflineCrash` then only logs.
            writeToOfflineCrash(context, crashData);
            VesselUtils.writeError("crashreport:" + ex.getMessage());
          } catch (Exception ex) {
            writeToOfflineCrash(context, crashData);
            VesselUtils.writeError("crashreport:" + ex.getMessage());
          } finally {
            // Runs whatever the outcome: DEFAULT mode hands the crash to the previous handler, and
            // SILENT or any other mode kills the process and exits with status 10.
            if (defaultReportingMode == VesselEnums.CrashReportingMode.DEFAULT) {
              uncaughtHandler.uncaughtException(currentThread, throwable);
            } else {
              android.os.Process.killProcess(android.os.Process.myPid());
              System.exit(10);
            }
          }
        }
      }, "crash_reporter");
      senderThread.start();
    }
  }

  /**
   * Sends one caught exception, marked "handled", on its own thread; unlike crashes, it is not
   * saved offline when the SDK is uninitialized or the send fails.
   */
  void reportHandledException(final Throwable throwable) {
    synchronized (this) {
      Thread senderThread = new Thread(new Runnable() {
        @Override
        public void run() {
          // The server flag "vessel.handled_exception" (true by default) controls this feature;
          // when it is off, a plan error is logged and nothing is built.
          boolean isHandled = VesselUtils.readPreference(context,
              "vessel.handled_exception", true);
          if(!isHandled) {
            VesselUtils.writeError(FEATURE_ERROR);
            return;
          }
          JSONArray crashes = new JSONArray();
          JSONObject crashData = null;
          try {
            if (!TextUtils.isEmpty(zubhiumSecretKey)) {
              VesselUtils.writelog("crashreport:reporting handled exception.");
              crashData = getCrashReportJSON(throwable, null);
              // The "handled" flag is what separates these reports from uncaught crashes in the
              // shared "exception" endpoint.
              crashData.put("handled", true);
              crashes.put(crashData);
              JSONObject crash = getDevicePostData("crash");
              crash.put("crash", crashes);
              JSONObject postParams = getParameters();
              JSONObject call_result = VesselNetworkUtils.post(CRASHREPORT,
                  postParams.toString(), crash.toString(),
                  VesselUtils.isInDebugMode(context));
              parseResult(context, call_result);
              VesselUtils.writelog("crashreport:reported handled exception successfully.");
            }
          } catch (VesselError ex) {
            VesselUtils.writeError("crashreport:" + ex.getMessage());
          } catch (Exception ex) {
            VesselUtils.writeError("crashreport:" + ex.getMessage());
          }
        }
      }, "crash_reporter");
      senderThread.start();

    }
  }

  /**
   * Builds one crash record holding the analysed exception, a memory snapshot, the optional logcat
   * snapshot and the device state; `thread` is null for handled exceptions.
   */
  private JSONObject getCrashReportJSON(Throwable errorObj, Thread thread) throws Exception {
    synchronized (this) {
      JSONObject crashData = new JSONObject();
      crashData.put("exception", VesselCrashAnalyser.analyseException(errorObj, thread));
      crashData.put("memdump", VesselCrashAnalyser.getMemSnapShot(context));
      // Logcat is included unless the server has turned the "vessel.logcat" feature off.
      boolean isLogcat = VesselUtils.readPreference(context,
          "vessel.logcat", true);
      if (isLogcat)
        crashData.put("logcat", VesselCrashAnalyser.getLogSnapshot(context, ""));
      JSONObject deviceState = VesselCollector.getCrashProfile(context);
      crashData.put("device_state", deviceState);
      return crashData;
    }
  }

  /**
   * Method to open default feedback dialog
   * @param activity 
   *          Activity to show the feedback dialog.
   * @param actionListener
   *          ActionListener for callback
   * 
   */
  public static void openFeedbackDialog(Activity activity, VesselListener actionListener) {
    // Only logs and shows nothing when the SDK is not initialized or an argument is null; this
    // form requires a listener.
    if (sInstance == null || TextUtils.isEmpty(sInstance.zubhiumSecretKey) || activity == null
        || actionListener == null) {
      VesselUtils
          .writelog("feedback:failed to open feedback dialog , sdk not configured properly");
    } else {
      sInstance.openDefaultDialog(activity, actionListener);
    }
  }

  /**
   * Same as the form above but with no listener, so success and errors are reported only through
   * toasts and logs.
   */
  public static void openFeedbackDialog(Activity activity) {
    if (sInstance == null || activity == null || TextUtils.isEmpty(sInstance.zubhiumSecretKey)) {
      VesselUtils
          .writelog("feedback:failed to open feedback dialog , sdk not configured properly");
    } else {
      sInstance.openDefaultDialog(activity, null);
    }

  }

  /**
   * Builds the feedback form from `VesselView`, finds its widgets by tag, and shows it in a
   * full-height translucent dialog; each widget is null-checked because a missing tag leaves that
   * handler unset.
   */
  private void openDefaultDialog(final Activity activity, final VesselListener actionListener) {

    LinearLayout v = new VesselView(activity);
    if (v != null) {
      final Dialog screenDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);

      // These tags must match the tags set on the views inside `VesselView`, or the matching field
      // stays null and the send handler does nothing.
      final EditText feedback = (EditText) v.findViewWithTag("zubhium_feedback");
      final EditText email = (EditText) v.findViewWithTag("zubhium_email");
      final Spinner spinner = (Spinner) v.findViewWithTag("zubhium_feedback_category");
      final CheckBox checkbox = (CheckBox) v.findViewWithTag("zubhium_addinfo_checkbox");
      Button send = (Button) v.findViewWithTag("zubhium_send");

      if (send != null) {
        send.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (feedback != null && email != null && checkbox != null && spinner != null) {
              String fvalue = feedback.getText().toString();
              String evalue = email.getText().toString();
              // A bad email only marks the field with an error message; the send still goes ahead
              // when the feedback text is non-empty.
              if (!VesselUtils.validateEmail(evalue)) {
                email.setError("Please enter valid email.");
              }
              final int pos = spinner.getSelectedItemPosition();
              // Maps the spinner position to a `FeedbackType` and stores it in `defaultFeedback`.
              defaultFeedback = VesselUtils.fromInt(pos);
              // Empty feedback keeps the dialog open and reports the error to the listener, if
              // there is one.
              if (TextUtils.isEmpty(fvalue)) {
                feedback.setError("Please enter valid feedback.");
                reportErrorBack(actionListener, new VesselError("Please enter valid feedback."));
              } else {
                // The dialog is closed before the network send, and progress is then shown only by
                // toasts.
                if (screenDialog.isShowing()) {
                  screenDialog.dismiss();
                }
                VesselUtils.writelog("feedback:submitting feedback");
                showToastMessage(activity, "Please wait, submitting feedback.");
                submitFeedback(activity, actionListener, evalue, fvalue, defaultFeedback,
                    checkbox.isChecked());
              }
            }

          }
        });
      }

      Button cancel = (Button) v.findViewWithTag("zubhium_cancel");

      if (cancel != null) {
        cancel.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            screenDialog.dismiss();
          }
        });
      }

      // Uses the shorter screen side as the dialog width, so it has the same width in both
      // orientations; example: a 1080×1920 display gives 1080.
      DisplayMetrics metrics = new DisplayMetrics();
      activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
      int width = Math.min(metrics.widthPixels, metrics.heightPixels);
      // Falls back to a match-parent width when the metrics report nothing usable.
      if (width <= 0) {
        width = VesselView.getMatchLayout();
      }

      screenDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      screenDialog.getWindow().setLayout(width, VesselView.getMatchLayout());
      screenDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      screenDialog.setContentView(v);
      screenDialog.show();
    }

  }

  /**
   * Method to report feedback used for creating own implementation of the UI.
   * @param actionListener
   *          for callback
   * @param email
   *          email associated with feedback.
   * @param message
   *          feedback message.
   * @param feedbackCategory
   *          feedback category.
   * @param includeSystemDetails
   *          true to include system information.
   */
  public void submitFeedback(final VesselListener actionListener, final String email, final String message,
      final FeedbackType feedbackCategory, final boolean includeSystemDetails) {
    submitFeedback(null, actionListener, email, message, feedbackCategory, includeSystemDetails);
  }

  /**
   * Method to report feedback used for creating own implementation of the UI.
   * @param email
   *          email associated with the feedback.
   * @param message
   *          feedback message.
   * @param feedbackCategory
   *          feedback category.
   * @param includeSystemDetails
   *          true to include system information.
   */
  public void submitFeedback(final String email, final String message,
      final FeedbackType feedbackCategory, final boolean includeSystemDetails) {
    submitFeedback(null, null, email, message, feedbackCategory, includeSystemDetails);
  }

  /**
   * Shared implementation for all feedback entry points; `activity` may be null, in which case
   * toasts are skipped and only the listener and logs report the result.
   */
  private void submitFeedback(final Activity activity, final VesselListener actionListener,
      final String email, final String message, final FeedbackType feedbackCategory,
      final boolean includeSystemDetails) {
    if (context == null) {
      VesselUtils.writelog("feedback:SDK not configured properly");
      return;
    }
    // Runs the post on `AsyncTask`'s background thread, and `onPostExecute` then reports the
    // result on the UI thread.
    new AsyncTask<Void, Void, Boolean>() {
      private VesselError error;

      @Override
      protected Boolean doInBackground(Void... params) {
        boolean returnValue = false;
        try {
          // Empty text returns false without a post, and `onPostExecute` shows that as invalid
          // input rather than a network error.
          if (TextUtils.isEmpty(message)) {
            return false;
          }
          JSONObject postParams = getParameters();
          JSONObject object = getDevicePostData(VesselSDK.FEEDBACK);
          JSONObject feedbackObject = new JSONObject();
          feedbackObject.put("text", message);
          if (!TextUtils.isEmpty(email)) {
            feedbackObject.put("email", email);
          }
          feedbackObject.put("tag", feedbackCategory.toString());
          // Device details are collected and attached only when the caller asks for them.
          if (includeSystemDetails) {
            feedbackObject.put("device_state", VesselCollector.getProfile(context));
          }
          object.put("feedback", feedbackObject);
          JSONObject result = VesselNetworkUtils.post(FEEDBACK, postParams.toString(),
              object.toString(), VesselUtils.isInDebugMode(context));
          // A "message" in the server response is shown as a toast, along with the standard
          // success toast shown after it.
          JSONObject feedbackResponse = parseResult(context, result);
          if (feedbackResponse != null)
            showToastMessage(activity, feedbackResponse.optString("message"));
          returnValue = true;
        } catch (JSONException e) {
          error = new VesselError("feedback-JSONException");
        } catch (VesselError e) {
          error = e;
        }
        return returnValue;
      }

      @Override
      protected void onPostExecute(Boolean result) {
        // `error` is null on this path, and `reportErrorBack` ignores a null error.
        if (result) {
          VesselUtils.writelog("Feedback submitted successfully");
          showToastMessage(activity, "Feedback submitted successfully");
          reportSuccessBack(actionListener);
        } else {
          // Repeats the empty check to tell invalid input apart from a failed request, since both
          // return false.
          if (TextUtils.isEmpty(message)) {
            showToastMessage(activity, INVALID_INPUT_DESC);
            reportErrorBack(actionListener, new VesselError(INVALID_INPUT_DESC));
          } else {
            showToastMessage(activity, NETWORK_ERROR);
            reportErrorBack(actionListener, error);
          }
        }

        super.onPostExecute(result);
      }

      @Override
      protected void onPreExecute() {
        super.onPreExecute();
      }
    }.execute();
  }

  /**
   * Saves the server's feature flags and sync interval into preferences, then returns the
   * "response" object; a null result or any exception returns null.
   */
  private synchronized JSONObject parseResult(Context ctx, JSONObject result) {
    try {
      if (result != null) {
        VesselUtils.checkBlockResponse(ctx, result);
        JSONObject features = result.optJSONObject("features");
        if (features != null) {
          // Each flag defaults to true when absent, so a response with a "features" object that
          // omits a key turns that feature on.
          boolean feedbackEnabled = features.optBoolean("feedback", true);
          VesselUtils.writePreference(ctx, "vessel.feedback", feedbackEnabled);
          boolean killSwitch = features.optBoolean("kill_switch", true);
          VesselUtils.writePreference(ctx, "vessel.kill_switch", killSwitch);

          boolean crashReporting = features.optBoolean("crash_reporting", true);
          VesselUtils.writePreference(ctx, "vessel.crash_reporting",
              crashReporting);

          boolean handledException = features.optBoolean("handled_exception", true);
          VesselUtils.writePreference(ctx, "vessel.handled_exception",
              handledException);
          
          boolean logcat = features.optBoolean("logcat", true);
          VesselUtils.writePreference(ctx, "vessel.logcat", logcat);

        }
        
        JSONObject config = result.optJSONObject("config");
        if(config != null) {
          // Example: a config with "syncTimeOut": 3600 stores 3600, so `isSyncReady` then waits an
          // hour between syncs instead of the default 1800 seconds.
          long synTimeOut = config.optLong("syncTimeOut", syncTimeOut);
          VesselUtils.writePreference(ctx, "vessel.syncTimeOut", synTimeOut);
        }
        // Returns null when there is no "response" object, which callers treat as "nothing to
        // show".
        return result.optJSONObject("response");
      }
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * Tells the listener about success; a null listener is allowed.
   */
  private void reportSuccessBack(VesselListener actionListener) {

    if (actionListener != null) {
      actionListener.onVesselActionCompleted();
    }
  }

  /**
   * Skipped when either the listener or the error is null.
   */
  private void reportErrorBack(VesselListener actionListener, VesselError e) {

    if (actionListener != null && e != null) {
      actionListener.onVesselError(e);
    }
  }

  /**
   * Posts the toast to the UI thread, so it can be called from background threads; a null activity
   * or an empty text shows nothing.
   */
  private void showToastMessage(final Activity activity, final String string) {
    if (activity != null && !TextUtils.isEmpty(string)) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(activity, string, Toast.LENGTH_SHORT).show();
        }
      });
    }
  }

  /**
   * Method to add meta data string the value can be passed as stringified json,data with delimeter
   * etc.,(limited to 440 characters)
   * @param metaData
   *          Meta data to be sent to Vessel.
   */
  public void addMetaData(String metaData) {
    // Text longer than 440 characters is cut to 440; an empty value leaves any earlier metadata in
    // place and only logs an error.
    if (!TextUtils.isEmpty(metaData)) {
      this.meta_data = VesselUtils.truncate(metaData, 440);
    } else
      VesselUtils.writeError("Invalid meta data");
 }

/**
   * Method to set crash reporting mode to silent crash reporting or default exception handling.The
   * sdk default setting is silent crash reporting.If set by default it reports crash to vessel and
   * throw crash to android os.if set to SILENT mode sdk will report crash to vessel and terminate
   * application.
   * @param mode 
   *          mode for crash reporting.
   */
  public void setCrashReportingMode(CrashReportingMode mode) {
    // A null mode is ignored and the current mode stays.
    if (mode != null) {
      defaultReportingMode = mode;
    }
  }

  /**
   * Method to unregister vessel update receiver.
   */
  public static void unRegisterUpdateReceiver() {
    // Dismisses any update dialog on screen; before `initialize` it only logs an error.
    if (sInstance != null)
      sInstance.cancelUpdate();
    else
      VesselUtils.writeError("Initalize SDK to use this method");
  }
  
  /**
   * Does nothing until initialization has set a key.
   */
  private void cancelUpdate()    
  {
    if(!TextUtils.isEmpty(zubhiumSecretKey))
    {     
      VesselUtils.writelog("unregistred update receiver");
      if(currentDialog!=null)
      {
        currentDialog.dismiss();
        currentDialog = null;
      }
    }
  }
  

  /**
   * Starts an update check for this activity; before `initialize` it only logs an error.
   */
  public static void registerUpdateReceiver(Activity activity) {
    if (sInstance != null)
      sInstance.checkUpdate(activity);
    else
      VesselUtils.writeError("Initalize SDK to use this method");
  }

  /**
   * Runs the "config" request on a background thread, limited to one check per `updateTimeOut`,
   * and shows an update dialog on the activity when the server asks for one.
   */
  void checkUpdate(final Activity activity) {
    if (activity == null || TextUtils.isEmpty(zubhiumSecretKey)) return;
    Thread updateThread = new Thread(new Runnable() {
      @Override
      public void run() {
        // The update check needs the server's "vessel.kill_switch" feature, which defaults to
        // true.
        boolean killSwitch = VesselUtils.readPreference(activity,
            "vessel.kill_switch", true);
        if (!killSwitch) {
          VesselUtils.writeError("Please upgrade plan to use kill switch feature.");
          return;
        }
        // Example: a last check 300 seconds ago with a 600-second timeout returns early, and 700
        // seconds ago lets the check go ahead.
        long lastUpdateCheck = VesselUtils.readPreference(activity,
            "vessel.lastupdate", 0L);
        long currentTime = System.nanoTime();
        if (lastUpdateCheck > 0) {
          long lapsedTime = currentTime - lastUpdateCheck;
          long sec = TimeUnit.SECONDS.convert(lapsedTime, TimeUnit.NANOSECONDS);
          // nanoTime restarts after a reboot, so a negative lapse does not block the check
          if (sec >= 0 && sec < updateTimeOut) {
            return;
          }
        }
        VesselUtils.writelog("checking updates");
        JSONObject postParams = null;
        JSONObject msgParams = null;
        try {
          postParams = getParameters();
          msgParams = getDevicePostData(CONFIG);
          // The check time is saved before the post, so a failed request also waits out the full
          // timeout.
          VesselUtils.writePreference(activity, "vessel.lastupdate",
              currentTime);
          JSONObject result = VesselNetworkUtils.post(CONFIG, postParams.toString(),
              msgParams.toString(), VesselUtils.isInDebugMode(context));
          // `parseResult` returns the "response" object, and that is what `processConfig` inspects
          // for "show_update".
          JSONObject config = parseResult(context, result);
          processConfig(config, activity);
        } catch (JSONException e) {
        } catch (VesselError | Exception e) {
        }
      }

      // Shows the update dialog only when the response sets "show_update" true and gives a title,
      // a message and a target URL, replacing any dialog already shown.
      private void processConfig(JSONObject config, final Activity receiverActivity)
          throws JSONException {
        if (receiverActivity == null || config == null
            || config.optBoolean("show_update", false) == false) {
          VesselUtils.writelog("no update available");
          return;
        }
        // `getJSONObject` throws when "update_msg" is absent; that JSONException goes up to the
        // empty catch in `run`, so no dialog appears.
        JSONObject msgObject = config.getJSONObject("update_msg");
        if (msgObject != null) {
          VesselUtils.writelog("New update is available");
          final String title = msgObject.optString("message_title", "");
          final String description = msgObject.optString("message", "");
          final String targetUrl = msgObject.optString("target_url", "");
          final boolean forceUpdate = msgObject.optBoolean("force_market_open", false);
          final boolean updateFromServer = msgObject.optBoolean("update_from_server", false);
          final String button1_title = msgObject.optString("button1_title", "Update");
          final String button2_title = msgObject.optString("button2_title", "Dismiss");
          // Drops any earlier update dialog so that only one is tracked in `currentDialog`.
          if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
          }

          // Missing text or an empty URL means no dialog, even though an update was flagged.
          if (receiverActivity != null && !TextUtils.isEmpty(title)
              && !TextUtils.isEmpty(description) && !TextUtils.isEmpty(targetUrl)) {
            receiverActivity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                AlertDialog dialog = new AlertDialog.Builder(activity).create();
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                dialog.setTitle(title);
                dialog.setMessage(description);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, button1_title,
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        // With "update_from_server", the file is downloaded when storage write
                        // permission is held and external storage is mounted; otherwise the URL is
                        // opened, and a forced update also finishes the activity.
                        if (updateFromServer == true) {
                          startDownload(activity, forceUpdate, targetUrl);
                        } else {
                          VesselUtils.launchUrl(activity, targetUrl);
                          if (forceUpdate && activity != null) {
                            activity.finish();
                          }
                        }
                      }

                      private void startDownload(Activity activity, boolean forceUpdate,
                          String targetUrl) {
                        // Without write permission the URL is opened instead; with permission but
                        // unmounted storage, nothing happens.
                        if (VesselUtils.permissionLookup(context,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                          String state = Environment.getExternalStorageState();

                          if (Environment.MEDIA_MOUNTED.equals(state)) {
                            VesselNetworkUtils.getFile(activity, forceUpdate, targetUrl);
                          }
                        } else {
                          VesselUtils.launchUrl(activity, targetUrl);
                        }

                      }

                    });
                // A forced update gets no dismiss button and, below, cannot be cancelled, so the
                // user can only take the update action.
                if (forceUpdate == false)
                  dialog.setButton(DialogInterface.BUTTON_NEGATIVE, button2_title,
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          if (forceUpdate && activity != null) {
                            activity.finish();
                          }
                        }
                      });
                dialog.setCancelable(forceUpdate ? false : true);
                // Stored so that `cancelUpdate` or a later update check can dismiss it.
                currentDialog = dialog;
                dialog.show();
              }
            });
          }
        }
      }
    });

    updateThread.start();
  }
  
  /**
   * Validates the endpoint and body, posts them with fresh parameters, resets the sync clock from
   * the response, and returns the parsed "response" object.
   */
  private JSONObject reportResults(String endPoint, JSONObject messageObject) throws JSONException,
      VesselError {
    synchronized (this) {
      if (TextUtils.isEmpty(endPoint) || messageObject == null) {
        throw new VesselError("Invalid operation");
      }

      JSONObject paramsObject = getParameters();
      JSONObject result = VesselNetworkUtils.post(endPoint, paramsObject.toString(),
          messageObject.toString(), VesselUtils.isInDebugMode(context));

      // Any A/B "test" data in the reply is saved and the sync clock is reset before the response
      // is parsed.
      updateSyncTime(result);

      return parseResult(context, result);
    }
  }


  /**
   * Method to send handled exceptions to Vessel. The exception is reported on a background thread.
   * @param message exception message
   * @param throwable
   *          the exception to be logged
   */
  public static void logException(String message, Throwable throwable) {
    // Only the throwable is forwarded; before `initialize` the call does nothing.
    if (sInstance != null) {
      sInstance.reportHandledException(throwable);
    }
  }

  /**
   * Replaces the developer user id, truncated to 100 characters, for requests built afterwards;
   * before `initialize` it does nothing.
   */
  public static void setUserId(String userId)
  {
      if (sInstance != null) {
          sInstance.developer_uuid = VesselUtils.truncate(userId, 100);
       }

  }
  
}
