package com.obvimex.design;

import android.support.v4.view.ViewPager;

import vessel.utils.VesselUtils;

/**
 * Forwards each page change callback to the original listener and records a
 * designer snapshot when a page is selected.
 */
public class VesselOnPageChangeListener implements ViewPager.OnPageChangeListener {

	/**
	 * May be null when the ViewPager had no listener. Every callback checks for this before
	 * forwarding.
	 */
	ViewPager.OnPageChangeListener original; // Store the reference to the original
	VesselDesigner designer;
  /**
   * Constructor
   * 
   * @param designer
   *          The designer to notify on page selection
   * @param original
   *          The original listener of the ViewPager
   */
  public VesselOnPageChangeListener(VesselDesigner designer, ViewPager.OnPageChangeListener original) {
    this.original = original;
    this.designer = designer;
  }
  
  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    if (original != null)
      original.onPageScrolled(position, positionOffset, positionOffsetPixels);
  }

  @Override
  public void onPageSelected(int position) {
    VesselUtils.writeDebugLog("Vessel onPageselected" + position);
    if (original != null)
      original.onPageSelected(position);
    // The original listener is called first, so the app's own page change takes effect before the
    // snapshot thread starts.
    if (designer.isInDesignMode()) {
      // We basically changed a page for viewPager.
      // This event should now be propagated as a snapshot to our designer
      designer.startRecordingCurrent();
    }
  }

  @Override
  public void onPageScrollStateChanged(int state) {
    if (original != null)
      original.onPageScrollStateChanged(state);
  }

}
