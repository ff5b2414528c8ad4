/*
 * A lazily created singleton. On init it stores the callback, remembers the current default
 * uncaught-exception handler and installs itself in that handler's place. Each uncaught crash is
 * then passed, together with that earlier handler, to the callback's submitLogs, which decides
 * what happens next.
 */
package vessel.analyser;

import android.content.Context;

public class VesselCrashReporter implements Thread.UncaughtExceptionHandler 
{

		
	private Thread.UncaughtExceptionHandler exceptionHandler;
	VesselCallback errorCallback;
	static Context context; 
	static VesselCrashReporter reporter = null;
	
	
	public static VesselCrashReporter getInstance()
	{	
		if(reporter == null)
		{	
			reporter = new VesselCrashReporter();
		}
	
		return reporter;
	}
	
	public void init(Context context, VesselCallback callback)
	{
		if(exceptionHandler == null)
		{
			VesselCrashReporter.context = context;
			errorCallback = callback;
			exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}
		
	@Override
	public void uncaughtException(Thread thread, Throwable throwable) 
	{
		errorCallback.submitLogs(exceptionHandler,thread,throwable);
	}
	
	
}
