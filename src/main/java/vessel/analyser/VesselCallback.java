/*
 * VesselCrashReporter passes each uncaught crash, with the previously installed handler, to
 * submitLogs; report and reportNow take and return JSON.
 */
package vessel.analyser;

import com.obvimex.errors.VesselError;

import org.json.JSONObject;

public interface VesselCallback 
{

	void submitLogs(Thread.UncaughtExceptionHandler exceptionHandler, Thread thread, Throwable throwable);

	JSONObject report(JSONObject data) throws Exception, VesselError;

	JSONObject reportNow(JSONObject data) throws Exception, VesselError;

	void sync() throws Exception, VesselError;
}
