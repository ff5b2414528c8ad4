/*
 * Unit-tests the designer's parts with no backend or socket, and no SDK start since SdkTestBase is
 * not extended. Covered are ViewTrackerKey parsing with findViewRecursive's walk through a tree
 * that holds a pager, ViewProperties.applyRules for each parameter type both forward and on reset,
 * and the VesselDesignUtils readers and parsers for text views.
 */
package com.obvimex.design;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DesignRulesTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Each key level names a class and a child index.
	 */
	private static JSONObject level(String className, int level) throws Exception {
		return new JSONObject().put("className", className).put("level", level);
	}

	@Test
	public void findViewRecursiveFollowsOnlyThePagerPageOfTheKey() throws Exception {
		FrameLayout root = new FrameLayout(app);
		ViewPager pager = new ViewPager(app);
		pager.setAdapter(new DesignModeTest.TwoPages());
		root.addView(pager);
		// The pager fills its pages only once it is attached to a window.
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(root);
		shadowOf(Looper.getMainLooper()).idle();
		// The first level gives the screen name. The rest walk the root, the pager at child 0 with
		// its current item 0, the page frame and the page's text.
		JSONArray levels = new JSONArray().put(level("Screen", -1)).put(level("FrameLayout", 0))
				.put(level("ViewPager", 0).put("currentItem", 0)).put(level("FrameLayout", 0)).put(level("TextView", 0));
		// A key can be built from the JSON text, or from the array as below.
		ViewTrackerKey key = new ViewTrackerKey(levels.toString());
		assertEquals("Screen", key.getActivityName());

		// With page 0 showing, the walk reaches the TextView of that page.
		Object found = VesselDesigner.findViewRecursive(root, key, 2);
		assertTrue(found instanceof TextView);
		// After switching to page 1, the key's currentItem 0 no longer matches, and the walk finds
		// nothing.
		pager.setCurrentItem(1, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(VesselDesigner.findViewRecursive(root, key, 2));
		// An index past the children stops the walk.
		levels.put(2, level("ViewPager", 5));
		// A pager at child index 5 is past the root's single child, so null comes back.
		assertNull(VesselDesigner.findViewRecursive(root, new ViewTrackerKey(levels), 2));
	}

	private static JSONObject rule(String key, JSONArray params, JSONArray values, JSONArray originals) throws Exception {
		// putOpt drops a null params, so that rule has no parameter types.
		return new JSONObject().put("key", key).putOpt("params", params).put("values", values).put("original_values", originals);
	}

	@Test
	public void viewPropertiesParsesEachParameterType() throws Exception {
		TextView view = new TextView(app);
		// Values are given as strings or JSON values and parsed by their declared type: "18.5"
		// becomes a float and "MONOSPACE" a Typeface.
		JSONArray rules = new JSONArray()
				.put(rule("setTextSize", new JSONArray().put("float"), new JSONArray().put("18.5"), new JSONArray().put("12")))
				.put(rule("setMaxLines", new JSONArray().put("int"), new JSONArray().put("3"), new JSONArray().put("1")))
				.put(rule("setEnabled", new JSONArray().put("boolean"), new JSONArray().put(false), new JSONArray().put(true)))
				.put(rule("setText", null, new JSONArray().put("skipped"), new JSONArray().put("")))
				.put(rule("setTypeface", new JSONArray().put("android.graphics.Typeface"),
						new JSONArray().put("MONOSPACE"), new JSONArray().put("DEFAULT")))
				.put(rule("setBackgroundState", new JSONArray().put("color"),
						new JSONArray().put("#00FF00").put("state_default"), new JSONArray().put("#000000").put("state_default")));
		// false applies the values. The true call below applies the original values.
		ViewProperties.applyRules(view, rules, app, false);
		assertEquals(18.5f, view.getTextSize(), 0.01f);
		assertEquals(3, view.getMaxLines());
		assertFalse(view.isEnabled());
		// The setText rule without params is skipped, so the text stays empty.
		assertEquals("", view.getText().toString());
		assertSame(Typeface.MONOSPACE, view.getTypeface());
		assertTrue(view.getBackground() instanceof StateListDrawable);

		ViewProperties.applyRules(view, rules, app, true);
		assertEquals(12f, view.getTextSize(), 0.01f);
		assertEquals(1, view.getMaxLines());
		assertTrue(view.isEnabled());
		assertSame(Typeface.DEFAULT, view.getTypeface());
	}

	@Test
	public void designUtilsDescribeTextViews() throws Exception {
		TextView view = new TextView(app);
		view.setGravity(Gravity.CENTER);
		// The colour has alpha 0x80, but textColor is reported as "#FF0000", without alpha.
		view.setTextColor(0x80FF0000);
		view.setTypeface(Typeface.MONOSPACE);
		view.setBackgroundColor(Color.BLUE);
		JSONObject properties = VesselDesignUtils.getTextViewProperties(view);
		assertEquals("center", properties.getString("alignment"));
		assertEquals("#FF0000", properties.getString("textColor"));
		assertEquals("monospace", properties.getString("font"));
		// A typeface with no style is reported as "normal".
		assertEquals("normal", properties.getString("typefont"));
		assertEquals("#0000FF", VesselDesignUtils.getBackgroundColor(view));

		view.setGravity(Gravity.LEFT | Gravity.TOP);
		view.setTypeface(Typeface.SERIF);
		properties = VesselDesignUtils.getTextViewProperties(view);
		// LEFT with TOP reports no alignment key, while CENTER above reports "center".
		assertFalse(properties.has("alignment"));
		assertEquals("serif", properties.getString("font"));
		// "Italic" is matched regardless of case. An unknown name like "heavy" falls back to
		// NORMAL.
		assertEquals(Typeface.ITALIC, VesselDesignUtils.parseTypefont("Italic"));
		assertEquals(Typeface.NORMAL, VesselDesignUtils.parseTypefont("heavy"));
		assertSame(Typeface.MONOSPACE, VesselDesignUtils.parseTypeface("monospace"));
		assertSame(Typeface.DEFAULT, VesselDesignUtils.parseTypeface(""));
	}
}
