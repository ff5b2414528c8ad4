package com.obvimex.design;

import android.app.Activity;
import android.content.Context;
import android.gesture.GestureOverlayView;

/**
 * Gesture overlay view that keeps a reference to the activity it was created for.
 */
public class VesselView extends GestureOverlayView {

	Activity activity = null;
	
	public VesselView(Context context, Activity _activity) {
		super(context);
		// Stored as passed; getActivity returns null if null was given.
		activity = _activity;
	}
	
	public Activity getActivity(){
		return activity;
	}

}
