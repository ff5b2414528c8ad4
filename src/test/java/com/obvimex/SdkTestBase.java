package com.obvimex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import com.obvimex.ab.VesselABManager;
import com.obvimex.activities.VesselActivity;
import com.obvimex.design.VesselDesigner;
import com.obvimex.enums.VesselEnums.CrashReportingMode;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.Backend;
import vessel.analyser.VesselCrashReporter;

/**
 * Starts the backend stand-in for each test, plays the host's part (INTERNET granted, a default
 * crash handler as Android has) and clears the SDK's singletons, which outlive a test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
	protected static final String KEY = "secret-1";

	public static class AppActivity extends VesselActivity {
	}

	protected Backend backend;
	protected Application app;
	protected final List<Throwable> hostCrashes = new CopyOnWriteArrayList<Throwable>();
	private Thread.UncaughtExceptionHandler previousHandler;

	@Before
	public void startHost() throws Exception {
		ShadowLog.stream = System.out;
		// These statics outlive a test, so each is nulled by reflection and every test starts with
		// no SDK instance.
		for (Object[] field : new Object[][] { { VesselSDK.class, "sInstance" }, { VesselAB.class, "abInstance" },
				{ VesselCrashReporter.class, "reporter" }, { VesselABManager.class, "sInstance" },
				{ VesselDesigner.class, "instance" } }) {
			Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
		VesselAB.LAST_STARTED = 0;
		VesselAB.LAST_STOPPED = 0;
		// The handler in place before the test is kept and put back in stopHost, so this test's
		// crash list never catches the next test's crashes.
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Uncaught exceptions from SDK threads are collected in hostCrashes, where tests can
		// assert on them.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> hostCrashes.add(e));
		app = RuntimeEnvironment.getApplication();
		// Each test starts as a release build. DesignModeTest sets the flag again for design mode.
		app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		// The backend must start before the SDK is initialized, because Backend.start sets the
		// system properties that hold the server and designer addresses.
		backend = Backend.start();
		backend.secretKeys.add(KEY);
	}

	@After
	public void stopHost() throws Exception {
		backend.stop();
		Thread.setDefaultUncaughtExceptionHandler(previousHandler);
	}

	/**
	 * Initializes the SDK as an app does. Crashes are passed on to the host: SILENT would end the
	 * test JVM.
	 */
	protected VesselSDK start(String key) {
		VesselSDK sdk = VesselSDK.initialize(app, key);
		sdk.setCrashReportingMode(CrashReportingMode.DEFAULT);
		return sdk;
	}

	/** Starts the SDK and waits until its initialization is done. */
	protected VesselSDK initialize() {
		start(KEY);
		awaitThreads("initialize_sdk");
		return VesselSDK.getInstance();
	}

	/** Forgets the SDK's singletons, as a new start of the app does. */
	protected static void forgetInstance() throws Exception {
		Field instance = VesselSDK.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Only these two are cleared; the reporter, the AB manager and the designer keep their
		// instances.
		VesselAB.abInstance = null;
	}

	/** Waits until no thread of these names is alive. */
	protected static void awaitThreads(String... names) {
		await(() -> {
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (java.util.Arrays.asList(names).contains(thread.getName()))
					return false;
			}
			return true;
		});
	}

	/** Waits up to ten seconds for the condition, running the main looper and its clock meanwhile. */
	protected static void await(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (!condition.call()) {
				// assertTrue throws AssertionError, which is an Error, so the catch below lets it
				// through unwrapped.
				assertTrue("timed out", System.currentTimeMillis() < end);
				// Advancing the looper's clock runs delayed main-thread posts, and the real sleep
				// gives background threads time to run.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// One last idle runs whatever the work that met the condition posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
