package com.obvimex.interfaces;

import com.obvimex.enums.VesselEnums;

/**
 * Listener interface  to get callbacks from Vessel. Need to implement this
 * interface to get AB test variations.
 */

public interface ABListener
{
	/**
	 * Method is being called when the Variation is in loading state.
	 */
	public void testLoading();
	/**
	 * Method is being called when the Variation is loaded.
	 */
	public void testLoaded(String testname,VesselEnums.TestVariation variation);
	/**
	 * Method is being called when the Variation is not available.
	 */
	public void testNotAvailable(VesselEnums.TestVariation variation);
	
}
