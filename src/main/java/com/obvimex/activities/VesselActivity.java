package com.obvimex.activities;

import android.app.Activity;
import android.os.Bundle;

import com.obvimex.VesselAB;

/**
 * A convenient Activity derived from {@link Activity} that forwards its pause
 * and resume events to {@link VesselAB}.
 */
public class VesselActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	protected void onPause() {
		// VesselAB is told before the platform pause runs.
		VesselAB.onPause(this);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		VesselAB.onResume(this);
		super.onResume();
	}

}
