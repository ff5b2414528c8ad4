/*
 * Runs submitted Runnables on one background thread per application context. getInstance shares
 * instances through a synchronized map, so callers in the same app reuse one worker and Handler.
 * postRunnable queues work now or after a delay, and logs an error and returns false when the
 * Handler is null.
 */
package com.obvimex.ab;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;
import java.util.Map;

import vessel.utils.VesselUtils;

public class VesselOperation {

    private final HandlerThread vWorker;
    public Handler vHandler;
    private static final Map<Context, VesselOperation> sInstances;

    public VesselOperation() {
        // The thread must be started before getLooper, which then waits for its looper to be
        // ready.
        vWorker = new HandlerThread("com.obvimex.abtest", 1);
        vWorker.start();
        vHandler = new Handler(vWorker.getLooper());
    }

    // Maps to a single instance based upon context
    static {
        sInstances = new HashMap<Context, VesselOperation>();
    }
    public static VesselOperation getInstance(Context context) {
        synchronized (sInstances) {
            VesselOperation instance;
            // Keying by application context lets activities and services of one app share a single
            // worker.
            Context appContext = context.getApplicationContext();

            if (!sInstances.containsKey(appContext)) {
                instance = new VesselOperation();
                sInstances.put(appContext, instance);
            }
            else {
                instance = sInstances.get(appContext);
            }

            return instance;
        }
    }

    public boolean postRunnable(Runnable something) {
        if (null != vHandler)
            synchronized (this) {
                return vHandler.post(something);
            }
        else {
            VesselUtils.writeError("Something went wrong, unable to process data.");
            return false;
        }
    }

    public boolean postRunnable(Runnable something, long timeout) {
        if (null != vHandler)
            synchronized (this) {
                // The delay is in milliseconds; false means the message could not be queued.
                return vHandler.postDelayed(something, timeout);
            }
        else {
            VesselUtils.writeError("Something went wrong, unable to process data.");
            return false;
        }
    }
}
