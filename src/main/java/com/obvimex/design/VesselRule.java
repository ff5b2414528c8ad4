/*
 * Pairs a rule's JSON with the key that finds its target view inside each newly added adapter row.
 */
package com.obvimex.design;

import org.json.JSONObject;

public class VesselRule {
  protected JSONObject jsonRule;
  protected ViewTrackerKey key;
  public VesselRule(JSONObject jsonRule, ViewTrackerKey key) {
    this.jsonRule = jsonRule;
    this.key = key;
  }
}
