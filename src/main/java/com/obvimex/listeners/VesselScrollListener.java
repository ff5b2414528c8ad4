package com.obvimex.listeners;

import android.view.ViewTreeObserver;

import com.obvimex.design.VesselDesigner;

/**
 * Sends the designer a new snapshot when the screen scrolls during a design session.
 */
public class VesselScrollListener implements ViewTreeObserver.OnScrollChangedListener {

	VesselDesigner designer;

	public VesselScrollListener(VesselDesigner designer) {
		this.designer = designer;
	}

	@Override
	public void onScrollChanged() {
		// Scrolls outside design mode are ignored, so snapshots are sent only during a session.
		if (designer.isInDesignMode()) {
			designer.startRecordingCurrent();
		}
	}
}
