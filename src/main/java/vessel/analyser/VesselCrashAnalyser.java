/*
 * Static helpers that gather crash diagnostics as JSON and text. getIvars reflects over a
 * throwable's own instance fields, and analyseException records the failing thread and its full
 * stack trace. getLogSnapshot and getMemSnapShot build logcat and dumpsys command lines for
 * executeCommand. executeCommand runs the process, collects every stdout line and joins them
 * through one of the two convertListToString overloads, optionally capping the count at LOGSIZE.
 */
package vessel.analyser;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import vessel.utils.VesselUtils;

public final class VesselCrashAnalyser 
{

	
	/**
	 * Line cap used when executeCommand is asked for a limited amount; the first 100 lines are
	 * kept, not the last.
	 */
	static final int  LOGSIZE = 100;
		

	
	public static Map<String,Object> getIvars(Throwable throwable)
	{
		
		if(throwable == null)
			return null;
		
		Map<String, Object> ivars = new HashMap<String, Object>();
		Class<?> clz = throwable.getClass();
		// getDeclaredFields covers only fields declared on the runtime class itself, so fields
		// inherited from Throwable or other superclasses are not collected.
		Field[] fields = clz.getDeclaredFields();
		for (Field field : fields)
		{
			Object value = null;
			try
			{
				if (Modifier.isStatic(field.getModifiers()))
				{
					continue;
				}
				if (!field.isAccessible())
				{
					field.setAccessible(true);
				}
				value = field.get(throwable);
				ivars.put(field.getName(), value);
			} 
			catch (IllegalAccessException exception)
			{
				// A field that cannot be read gets an explanatory string in place of its value, so
				// one failure does not abort the map.
				ivars.put(field.getName(),"Exception accessing field: " + exception);
			}	
		}
		return ivars;
	}
	
	
	public static JSONObject analyseException(Throwable exception,Thread thread)throws Exception 
	{
	
		JSONObject obj_exception = new JSONObject();
		if (thread != null) 
		{
			JSONObject threadJSONObject = new JSONObject();
	    	threadJSONObject.put("id", thread.getId());
	    	threadJSONObject.put("name", thread.getName());
	    	threadJSONObject.put("priority", thread.getPriority());
	    
	    	// A terminated thread can report a null group, so groupName is included only when a
	    	// group exists.
	    	if(thread.getThreadGroup() != null)
	    		threadJSONObject.put("groupName", thread.getThreadGroup().getName());
	    	obj_exception.put("thread_info", threadJSONObject);
			
		}

		if (exception != null) 
		{
          	// Log.getStackTraceString includes the cause chain. When both arguments are null, the
          	// result is an empty JSON object.
          	obj_exception.put("full_exception", Log.getStackTraceString(exception));
			exception.printStackTrace();
		}

		return obj_exception;

	}
	
	
	
	public static String executeCommand(String [] args,boolean needOnlySpecificAmount)
	{	
		
		// Null or empty args skip execution and fall through to the empty-string result. Any
		// exception raised while starting or reading the process also ends there.
		if(args != null  && args.length > 0)
		{
		BufferedReader reader = null;
		try
		{	
			final Process mLogcatProc = Runtime.getRuntime().exec(args);
            reader = new BufferedReader(new InputStreamReader(mLogcatProc.getInputStream()));
            
            // Drain stderr so the process cannot block on a full error pipe
        	 new Thread(new Runnable() 
         	{
     			@Override
     			public void run() 
     			{
     	
     				try {
     			        InputStream in = mLogcatProc.getErrorStream();
     			        byte[] re = new byte[8192];
     			        while (in.read(re, 0, re.length) >= 0)
     			        {
     			        } 
     			    }
     			    catch (IOException ex)
     			    {
     			    }
     			}
     		}).start();
       
		    String line;
		    ArrayList<String> currentLoggedList = new ArrayList<String>();

            // Reads stdout until the process closes it, so the whole output is buffered before any
            // truncation.
            while ((line = reader.readLine()) != null)
            {
            	currentLoggedList.add(line);
            }
            
            if(needOnlySpecificAmount)
            {
            	return convertListToString(currentLoggedList, LOGSIZE);
            }
            else
            {
            	return convertListToString(currentLoggedList);
            }
            
				
		} 
		catch (Exception e) { } 
		finally 
		{
			if (reader != null)
				try {
					reader.close();
				} catch (IOException e) { }
		}
		
		}
		
		return "";
		
	}
	
	static String convertListToString(ArrayList<String> listOfLogs,int limit)
	{
		
		if(listOfLogs != null && listOfLogs.size() > 0 && limit > 0)
		{
		Iterator<String> listItr = listOfLogs.iterator();
		StringBuilder logBuilder = new StringBuilder();
		int counter = 0;
		String lineBreak = System.getProperty("line.separator");
		while (listItr.hasNext() && counter != limit)
		{
			logBuilder.append(listItr.next());
			logBuilder.append(lineBreak);
			counter++;
		}
		return logBuilder.toString();
		}
		else
		{
			return "";
		}		
	}
	
	static String convertListToString(ArrayList<String> listOfLogs)
	{
		
		if(listOfLogs != null && listOfLogs.size() > 0)
		{
		Iterator<String> listItr = listOfLogs.iterator();
		StringBuilder logBuilder = new StringBuilder();
		String lineBreak = System.getProperty("line.separator");
		while (listItr.hasNext() )
		{
			logBuilder.append(listItr.next());
			logBuilder.append(lineBreak);
		}
		return logBuilder.toString();
		}
		else
		{
			return "";
		}		
	}
	
	 
	 public static String getLogSnapshot(Context context, String processString)
	 {
	        ArrayList<String> commandLine = new ArrayList<String>();
	        int sdkVersion = Build.VERSION.SDK_INT;
	        
	        // Logs are read only when READ_LOGS is held or the SDK is Jelly Bean (API 16) or
	        // newer; otherwise the snapshot is empty.
	        if((VesselUtils.permissionLookup(context, "android.permission.READ_LOGS") || sdkVersion >= Build.VERSION_CODES.JELLY_BEAN))
	        {
	        	if(TextUtils.isEmpty(processString))
	        	{	

	        		// Before API 8, -d dumps the whole buffer and executeCommand trims it to the
	        		// first LOGSIZE lines. Newer releases use -t 200, which asks logcat itself for
	        		// the most recent 200 lines and returns them untrimmed.
	        		if(sdkVersion < Build.VERSION_CODES.FROYO)
	        		{
	        			commandLine.add("logcat");
	        		    commandLine.add("-v");
	        		    commandLine.add("time");
	        		    commandLine.add("-d");
	        		    return executeCommand(commandLine.toArray(new String[commandLine.size()]),true);
	        		}
	        		else
	        		{
	        			commandLine.add("logcat");
	        			commandLine.add("-t");
	        		    commandLine.add("200");
	        		    commandLine.add("-v");
	        		    commandLine.add("time");
	        		    return executeCommand(commandLine.toArray(new String[commandLine.size()]),false);
	        		}
	        		
	        	}
	        	else
	        	{
	        		commandLine.add("logcat");
	        		commandLine.add("-d");	
					commandLine.add("AndroidRuntime:E" + " " + processString +":V" + " " + "*:S"); //Filters for AndroidRuntime errors and the given tag only
					return "";
	        	}
	        }
	        else
	        {
	        	return "";
	        }
	}
	 
	 
	 public static String getMemSnapShot(Context context)
	 {
		 
		 // Runs only when DUMP is held. The command targets this process by its pid, for example
		 // dumpsys meminfo 4321, and its full output is returned.
		 if(VesselUtils.permissionLookup(context, "android.permission.DUMP"))
		 {
			 ArrayList<String> commandLine = new ArrayList<String>();
			 commandLine.add("dumpsys");
			 commandLine.add("meminfo");
			 final int pid = android.os.Process.myPid();
			 commandLine.add(Integer.toString(pid));
			 return executeCommand(commandLine.toArray(new String[commandLine.size()]),false);
		 }
		 else
		 {
			 return "";
		 }				 
	 }
}
