/*
 * Bundles an adapter view with its matched child views for one rule, so the rule's properties can
 * be applied to each listed view.
 */
package com.obvimex.design;

import android.view.View;
import android.widget.AdapterView;

import java.util.List;

public class VesselListViewComposite {
  protected AdapterView adapterView;
  protected List<View> views;
  /**
   * Null when built by the two-argument constructor, and rows added later then get no rule.
   */
  protected ViewTrackerKey subKey;
  public VesselListViewComposite(AdapterView adapterView, List<View> views) {
    this.adapterView = adapterView;
    this.views = views;
  }
  public VesselListViewComposite(AdapterView adapterView, List<View> views, ViewTrackerKey subKey) {
    this(adapterView, views);
    this.subKey = subKey;
  }
}
