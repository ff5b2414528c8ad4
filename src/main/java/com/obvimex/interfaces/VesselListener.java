package com.obvimex.interfaces;

import com.obvimex.errors.VesselError;

/**
 * Listener interface for getting callbacks on any operation running on Vessel.
 * Need to implement this interface to get callbacks.
 */

public interface VesselListener {
	/**
	 * Method is being invoked once an operation is performed on Vessel.
	 */
	public void onVesselActionCompleted();

	/**
	 * Method is being invoked when an error occurs in Vessel.
	 * 
	 * @param error
	 *            Error Object possessing error message and error code.
	 */
	public void onVesselError(VesselError error);

}
