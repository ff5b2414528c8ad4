package com.obvimex.design;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvimex.VesselSDK;
import com.obvimex.ab.VesselTest;
import com.obvimex.listeners.VesselScrollListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vessel.collector.VesselShot;
import vessel.utils.SocketDesigner;
import vessel.utils.VesselId;
import vessel.utils.VesselUtils;

/**
 * Designer is the entry point for interaction with the Designer implementation.
 * 
 */
public final class VesselDesigner implements DesignSocketInterface {
  public static int VESSEL_TAG = 2130903045;
	private static String CURRENT_ITEM = "currentItem";
	static Context mContext = null;

	Integer sessionId = null;

	static VesselDesigner instance = null;

	private VesselScrollListener scrollListener = null;
	SocketDesigner socketNormal;
	private static final int SCREENSHOT_DELAY = 750;
	Activity currentActivity;

	VesselTest testDesign = null;

	/**
	 * Init instance
	 */
	private VesselDesigner() {

	}

	/**
	 * Singleton method for getting an instance. Only creates an instance in
	 * debug mode.
	 * 
	 * @return An instance of the VesselDesigner, or null if none was created
	 */
	public static VesselDesigner getInstance(Context context) {
		if (VesselUtils.isInDebugMode(context) && instance == null) {
			instance = new VesselDesigner();
			mContext = context;
		}
		return instance;
	}

	/**
	 * Called when an activity is resumed
	 * 
	 * @param activity
	 */
	public void onResume(Activity activity) {
		setProxiesIfNeeded(activity);
		setScrollAndViewObservors(activity);
		if (VesselUtils.isInDebugMode(activity)) {
			Activity prevActivity = currentActivity;
			currentActivity = activity;
			applyTestToViews(false);
			try {
				// The first resume opens the socket. Later resumes cancel the pending disconnect
				// started by onPause. A snapshot is re-sent only when the activity changed while a
				// session is active.
				if (socketNormal == null) {
					socketNormal = new SocketDesigner(VesselSDK.getInstance().getSecretKey(), VesselId.id(activity), this);
				} else {
					socketNormal.cancelDisconnectTimeout();
					if (prevActivity != currentActivity && sessionId != null) {
						startRecording(currentActivity, testDesign);
					}
				}
			} catch (NullPointerException e) {
				VesselUtils.writeDebugStrace(e);
			} catch (JSONException e) {
				VesselUtils.writeDebugStrace(e);
			}

		}
	}


	private void setScrollAndViewObservors(Activity activity) {
		if (scrollListener == null) {
			scrollListener = new VesselScrollListener(this);
		}
		View view = getRootView(activity);
		view.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
	}

	private void setProxiesIfNeeded(Activity activity) {
		if (activity == null || activity.getWindow() == null)
			return;
		View view = VesselDesigner.getRootView(activity);
		VesselUtils.writeDebugLog("Setting proxies");
		setProxiesRecursive(view);
	}

	private void setProxiesRecursive(View view) {
		if (view == null)
			return;
		if (view instanceof AdapterView) {
			setAdapterHierarchyController((AdapterView) view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				View v = viewGroup.getChildAt(i);
				setProxiesRecursive(v);
			}
		}
	}

	/**
	 * Called when activity is paused
	 * 
	 * @param activity
	 */
	public void onPause(Activity activity) {
		if (currentActivity == activity) {
			currentActivity = null;
		}
		// socketNormal is set only once a debug-mode resume found the SDK initialized.
		if (socketNormal != null)
			socketNormal.setDisconnectTimeout();
	}

	/**
	 * Get & Set the session ID for the current Designer session
	 */
	private void updateSessionId(int value) {
		// Writes are synchronized, but reads in getSessionId and isInDesignMode are not.
		synchronized (this) {
			this.sessionId = value;
		}
	}

	private int getSessionId() {
		// Unboxes sessionId, so this throws while no session exists. Callers check isInDesignMode
		// first.
		return this.sessionId;
	}

	/**
	 * Given a parent root view and a keyJSONStr which uniquely identifies a
	 * vessel view, parse the key into a ViewTrackerKey.
	 * 
	 * We then pass it across to findViewRecursive which will now try to walk the
	 * view tree to arrive at a view which is a potential candidate
	 * 
	 * @param parentView
	 * @param keyJSONStr
	 * @return
	 */
	private static Object findView(View parentView, String keyJSONStr) {
		ViewTrackerKey key;
		try {
			key = new ViewTrackerKey(keyJSONStr);
			VesselUtils.writeDebugLog("Key is " + key.toString());
			return findViewRecursive(parentView, key, 2);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Once we get a parent view (typically a decor view or its child) and key
	 * data structure which represents one single vessel rule, recursively walk
	 * the view tree to find the view pointed to by the key.
	 * 
	 * @param view
	 * @param key
	 * @param level
	 * @return
	 */
	protected static Object findViewRecursive(View view, ViewTrackerKey key, int level) {
		if (view == null)
			return null;
		// An AdapterView is matched before the key level is read. Its children are recycled rows,
		// so every row is tried and the results are gathered into a VesselListViewComposite rather
		// than returned as a single View.
		if (view instanceof AdapterView) {
			return findViewsFromAdapter((AdapterView) view, key, level);
		}
		ViewTrackerKeyLevel keyLevel = key.getLevel(level);
		Integer childIndex = keyLevel.getLevel();
		if (!(view instanceof ViewGroup))
			return null;
		ViewGroup viewGroup = (ViewGroup) view;
		// A null index in the key level, or an index past the child count, means the key cannot be
		// followed here. When the index equals the child count, getChildAt returns null and the
		// next check stops the walk.
		if ((childIndex == null || viewGroup.getChildCount() < childIndex)) {
			return null;
		}
		View childView = viewGroup.getChildAt(childIndex);
		if (childView == null)
			return null;
		// We don't want to digress further. We have reached the end of the line.
		// See if we found a match or not.
		if (level == key.getNumberLevels() - 1) {
			return childView;
		}
		if (!(childView instanceof ViewGroup))
			return null;
		// A key recorded inside a ViewPager stores the page that was showing at snapshot time. The
		// walk continues only while that same page is current, so a rule is never applied to a
		// view on another page at the same index.
		if (VesselUtils.isSupportLibraryAvailable() && childView instanceof ViewPager) {
			// We have a ViewPager here
			ViewPager pager = (ViewPager) childView; 
			VesselUtils.writeDebugLog("ViewPager is parentView");
			int currentItem;
			try {
				currentItem = keyLevel.obj.getInt(CURRENT_ITEM);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
			if (currentItem != pager.getCurrentItem()) {
				VesselUtils.writeDebugLog("Current item != given item in Pager, returning");
				return null;
			} else {
				VesselUtils.writeDebugLog("Current item matches item in Pager passing through");
			}
		}
		return findViewRecursive(childView, key, level + 1);
	}

	/**
	 * Helper method to construct a VesselListViewComposite class from a given key
	 * object
	 * 
	 * @param view
	 * @param key
	 * @param level
	 * @return
	 */
	private static VesselListViewComposite findViewsFromAdapter(AdapterView view, ViewTrackerKey key, int level) {
		List<View> views = new ArrayList<View>();
		// When the adapter view is itself the target, all of its rows currently on screen are
		// returned.
		if (level == key.getNumberLevels() - 1) {
			for (int i = 0; i < view.getChildCount(); i++) {
				views.add(view.getChildAt(i));
			}
			return new VesselListViewComposite(view, views);
		}
		for (int i = 0; i < view.getChildCount(); i++) {
			View childView = view.getChildAt(i);
			View childview = (View) findViewRecursive(childView, key, level + 1);
			if (childview != null) {
				views.add(childview);
			}
		}
		// The rest of the key below the adapter is kept so that rows added later can be matched
		// from their own root. setAdapterHierarchyController does this through findViewRecursive
		// at level 0.
		ViewTrackerKey subKey = key.getKeyFromLevel(level + 1);
		return new VesselListViewComposite(view, views, subKey);
	}

	/**
	 * Given a master record of (View, Rule), which represents all the rules that
	 * exists for the current activity, iterate all of them and identify which of
	 * them corresponds to the current view
	 * 
	 * @param masterRecord
	 *          Collection of all rules
	 * @param activityName
	 *          activityName
	 * @param res
	 *          Android resources
	 * @param view
	 *          Parent view
	 * @param applyOriginal
	 *          Represents whether to apply original properties or variation
	 *          properties
	 */
	public void applyRulesToParentView(HashMap<String, JSONObject> masterRecord, String activityName, Resources res, View view, boolean applyOriginal) {
		VesselUtils.writeDebugLog("Starting to render views, applyOriginal is "+ applyOriginal);
		if (masterRecord == null) {
			VesselUtils.writeDebugLog("End rendering of views, applyOriginal is "+ applyOriginal);
			return;
		}
		// Each entry is resolved and applied on its own. An exception in one rule is logged and
		// skipped, and the remaining rules still run.
		Iterator it = masterRecord.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pairs = (Map.Entry) it.next();
			String viewEntryKeyJSONStr = (String) pairs.getKey();
			View childView = null;
			try {
				Object child = findView(view, viewEntryKeyJSONStr);
				if (child == null) {
					continue;
				}
				// A VesselListViewComposite is not a View, and a ViewGroup is always a View, so
				// this branch never runs. ViewGroups are styled through the applyRule branch
				// below.
				if (!(child instanceof View) && (child instanceof ViewGroup)) {
					applyViewGroupRule((ViewGroup) child, (JSONObject) pairs.getValue(), applyOriginal);
				}
				if (child instanceof View) {
					childView = (View) child;
					applyRule(childView, (JSONObject) pairs.getValue(), applyOriginal);
				} else if (child instanceof VesselListViewComposite) {
					// The rule is stored on the adapter view before the visible rows are updated.
					// This lets rows created later by scrolling receive the same rule.
					setAdapterRule((VesselListViewComposite) child, (JSONObject) pairs.getValue());
					bulkUpdate((VesselListViewComposite) child, (JSONObject) pairs.getValue(), applyOriginal);
				}
			} catch (Exception ex) {
				VesselUtils.writeDebugStrace(ex);
			}
		}
		VesselUtils.writeDebugLog("End rendering of views, applyOriginal is "+ applyOriginal);
	}

	private void bulkUpdate(VesselListViewComposite viewComposite, JSONObject viewProperties, boolean applyOriginal) {
		List<View> child = viewComposite.views;
		// No visible rows, or a rule without "properties", leaves everything unchanged.
		if (child == null || child.size() <= 0 || viewProperties == null || viewProperties.isNull("properties")) return;
		try {
			JSONArray properties = viewProperties.getJSONArray("properties");
			for (int i = 0; i < child.size(); i++) {
				ViewProperties.applyRules(child.get(i), properties, mContext, applyOriginal);
			}
		} catch (JSONException e) {
			// Malformed properties are ignored
		}
	}

	private void applyViewGroupRule(ViewGroup viewGroup, JSONObject viewProperties, boolean applyOriginal) {
		if (viewGroup == null || viewProperties == null || viewProperties.isNull("properties")) return;
		try {
			JSONArray properties = viewProperties.getJSONArray("properties");
			ViewProperties.applyRules(viewGroup, properties, mContext, applyOriginal);
		} catch (JSONException ex) {
			VesselUtils.writeDebugStrace(ex);
		}
	}
	
	/**
	 * Method which applies a given rule to a view
	 * 
	 * @param childView View to which you need to apply the rule
	 * @param viewProperties Contains the rules
	 * @param applyOriginal represents whether to original variation
	 * or the test variation
	 */
	public static void applyRule(View childView, JSONObject viewProperties, boolean applyOriginal) {
		if (childView == null)
			return;
		if (viewProperties == null || viewProperties.isNull("properties"))
			return;
		try {
			JSONArray properties = viewProperties.getJSONArray("properties");
			ViewProperties.applyRules(childView, properties, mContext, applyOriginal);
		} catch (JSONException ex) {
			VesselUtils.writeDebugStrace(ex);
		}
	}
	
	/**
	 * Given a test, fetch the rules corresponding to the current activity and
	 * then apply them to the views.
	 */
	public void applyTestToViews(final boolean applyOriginal) {
		/**
		 * Sanity Checks First
		 */
		final Activity activity = currentActivity;
		if (testDesign == null || activity == null)
			return;
		final String activityName = activity.getClass().getSimpleName();
		final HashMap<String, JSONObject> masterRecord = testDesign.getActivityChanges(activityName);
		final View view = getRootView(activity);
		// The view tree must only be changed on the UI thread. currentActivity is read again inside
		// run(), so it may already be null or different if onPause ran in between. The catch
		// covers that case.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					VesselUtils.writeDebugLog("Apply original is " + applyOriginal);
					applyRulesToParentView(masterRecord, activityName, currentActivity.getResources(), view, applyOriginal);
					// Only a variation is followed by a fresh snapshot. Resetting to the original
					// sends none.
					if (!applyOriginal) {
						startRecording(currentActivity, testDesign);
					}
				} catch (Exception e) {
					VesselUtils.writeDebugLog("Unable to apply rule in design mode. Probably the activity was switched.");
					VesselUtils.writeDebugStrace(e);
				}
			}
		});
	}

	/**
	 * Return a root view given an activity instance.
	 * 
	 * @param activity
	 * @return
	 */
	public static View getRootView(Activity activity) {
		return activity.getWindow().getDecorView();
	}

	/**
	 * Start recording the current activity with the current test. Recording
	 * starts a thread which builds a snapshot of the view hierarchy and sends it
	 * to the designer server.
	 */
	public void startRecordingCurrent() {
		startRecording(currentActivity, testDesign);
	}
	
	public void startRecording(final Activity activity, final VesselTest test) {
		// The snapshot is built off the UI thread after SCREENSHOT_DELAY ms, 750 here, which gives
		// a pending layout or rule application time to show in the image.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				/**
				 * Sanity Checks First
				 */
				if (activity == null || !isInDesignMode()) {
					VesselUtils.writeDebugLog("Activity is null or session id does not exist");
					return;
				}
				/**
				 * Wait before capturing the screenshot.
				 */
				try {
					Thread.sleep(SCREENSHOT_DELAY);
				} catch (InterruptedException e1) {
					VesselUtils.writeDebugStrace(e1);
				}
				View view;
				try {
					view = getRootView(activity);
				} catch (Exception e) {
					VesselUtils.writeDebugStrace(e);
					return;
				}
				JSONObject object = new JSONObject();
				try {
					object.put("sessionid", getSessionId());
					VesselUtils.writeDebugLog("Session id is " + getSessionId());
					String name = activity.getClass().getSimpleName();
					if (test != null) {
						VesselUtils.writeDebugLog("Start recording "+  test.getId() + " " + test.getVariationId());
						object.put("test_id", test.getId());
						object.put("variation_id", test.getVariationId());
					} else {
						VesselUtils.writeDebugLog("Start recording no test available");
					}
					Integer viewPagerId = getViewPagerIdRecursive(view);
					object.put("name", name);
					object.put("image", VesselShot.getString(activity));
					JSONArray key = new JSONArray();
					// The root key level joins the activity name and the current ViewPager page.
					// For example, "MainActivity" on page 2 gives "MainActivity2", so each page is
					// recorded as its own screen.
					if (viewPagerId != null) {
						key.put(new ViewTrackerKeyLevel(name + viewPagerId, -1).obj);
					} else {
						key.put(new ViewTrackerKeyLevel(name, -1).obj);
					}
					VesselUtils.writeDebugLog("Screen Key is " + key.toString());
					JSONObject vhJSON = generateViewJSONRecursive(key, view, activity.getResources(), 0);
					JSONArray data = new JSONArray();
					data.put(vhJSON);
					object.put("data", data);
					JSONObject msg = new JSONObject();
					msg.put("event_type", "snapshot");
					msg.put("snapshot", object);
					socketNormal.send(msg);
					VesselUtils.showToastMessage(activity, "Design session activated");
				} catch (JSONException e) {
					VesselUtils.showToastMessage(activity, "Design session, failed to activate.");
					VesselUtils.writeDebugStrace(e);
				} catch (Exception e) {
					VesselUtils.showToastMessage(activity, "Design session, failed to activate.");
					VesselUtils.writeDebugStrace(e);
				}
			}
		});
		t.start();
	}

	/**
	 * Depth-first search that returns the current item of the first ViewPager found, or null if
	 * there is none or the support library is absent.
	 */
	public Integer getViewPagerIdRecursive(View view) {
		if (!VesselUtils.isSupportLibraryAvailable()) {
			return null;
		}
		if (view == null)
			return null;
		if (view instanceof ViewPager) {
			ViewPager pager = (ViewPager) view;
			return pager.getCurrentItem();
		}
		if (!(view instanceof ViewGroup)) {
			return null;
		}
		ViewGroup viewGroup = (ViewGroup) view;
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View childView = viewGroup.getChildAt(i);
			Integer op = getViewPagerIdRecursive(childView);
			if (op != null) {
				return op;
			}
		}
		return null;
	}

	/**
	 * Generate a JSON representation of the view hierarchy.
	 * 
	 * The idea here is to generate an intermediate JSON structure which can be
	 * uploaded to the server. The view hierarchy may have ViewPagers, Adapter
	 * Views, Views, Textviews, Buttons etc.
	 * 
	 * @param keyUntilNow
	 * @param view
	 * @param res
	 * @param level
	 * @return
	 */
	public static JSONObject generateViewJSONRecursive(JSONArray keyUntilNow, View view, Resources res, int level) {
		if (view == null) {
			return null;
		}
		String viewClassName = view.getClass().getSimpleName();
		ViewTrackerKeyLevel levelKey = new ViewTrackerKeyLevel(viewClassName, level);
		JSONArray key;
		try {
			// Each child gets its own copy of the key path. Without the copy, siblings would
			// append into one shared array and their keys would mix.
			key = copyJSONArray(keyUntilNow);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		key.put(levelKey.obj);
		JSONObject jsonView = generateBaseJSONObject(view, key, level, res, levelKey);
		if (!(view instanceof ViewGroup)) {
			return jsonView;
		}

		JSONArray children = new JSONArray();
		ViewGroup viewGroup = (ViewGroup) view;
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View childView = viewGroup.getChildAt(i);
			// The child's position among its siblings becomes its level index. This is the index
			// that findViewRecursive later passes to getChildAt.
			JSONObject childViewJSON = generateViewJSONRecursive(key, childView, res, i);
			children.put(childViewJSON);
		}

		try {
			jsonView.put("children", children);
		} catch (JSONException e) {
			VesselUtils.writeDebugStrace(e);
		}
		return jsonView;
	}

	/**
	 * Core method responsible for adding view properties to JSONObject
	 * 
	 * @param view
	 * @param key
	 * @param level
	 * @param res
	 * @param levelKey
	 * @return
	 */
	private static JSONObject generateBaseJSONObject(View view, JSONArray key, int level, Resources res, ViewTrackerKeyLevel levelKey) {
		JSONObject currentViewJSON = new JSONObject();
		try {
			currentViewJSON.put("entryName", key.toString());
			gatherViewProperties(view, currentViewJSON, res);
		} catch (JSONException e) {
			VesselUtils.writeDebugStrace(e);
		}
		if (VesselUtils.isSupportLibraryAvailable() && view instanceof ViewPager) {
			setViewPager((ViewPager) view, levelKey);
		}
		return currentViewJSON;
	}

	private static JSONArray copyJSONArray(JSONArray array) throws JSONException {
		if (array == null)
			return new JSONArray();
		return new JSONArray(array.toString());
	}

	private static void setViewPager(ViewPager childView, ViewTrackerKeyLevel childKey) {
		// Recording the current page in the key level is what lets findViewRecursive later reject
		// other pages.
		childKey.setProperty(CURRENT_ITEM, childView.getCurrentItem());
		Field privateOnPageChangeListener;
		try {
			// The existing listener is read from a private field by reflection so it can be
			// wrapped and not lost. The instanceof check prevents wrapping the wrapper again on
			// every snapshot. If the field is absent, the error is logged and no wrapper is
			// installed.
			privateOnPageChangeListener = ViewPager.class.getDeclaredField("mOnPageChangeListener");
			privateOnPageChangeListener.setAccessible(true);
			ViewPager.OnPageChangeListener original = (ViewPager.OnPageChangeListener) privateOnPageChangeListener.get(childView);
			if (!(original instanceof VesselOnPageChangeListener)) {
				childView.setOnPageChangeListener(new VesselOnPageChangeListener(instance, original));
			}
		} catch (NoSuchFieldException e) {
			VesselUtils.writeDebugStrace(e);
		} catch (IllegalAccessException e) {
			VesselUtils.writeDebugStrace(e);
		} catch (IllegalArgumentException e) {
			VesselUtils.writeDebugStrace(e);
		}
	}

	/**
	 * Add properties of a view such as X, Y, Width, Height to a JSON
	 * 
	 * @param childView
	 * @param childJSON
	 * @param res
	 * @throws JSONException
	 */
	private static void gatherViewProperties(View childView, JSONObject childJSON, Resources res) throws JSONException {
		int id = childView.getId();
		// Views without an id have -1 (View.NO_ID), and these are skipped. A generated id with no
		// resource throws NotFoundException, which is logged.
		if (id > View.NO_ID) {
			try {
				String resourceName = res.getResourceName(id);
				String packageName = res.getResourcePackageName(id);
				String typeName = res.getResourceTypeName(id);
				childJSON.put("resourceName", resourceName);
				childJSON.put("packageName", packageName);
				childJSON.put("typeName", typeName);
			} catch (Resources.NotFoundException ex) {
				VesselUtils.writeDebugLog(ex.getMessage());
			}
		}
		childJSON.put("name", childView.getClass().getName());
		childJSON.put("width", childView.getWidth());
		childJSON.put("height", childView.getHeight());
		childJSON.put("visibility", VesselUtils.getVisibility(childView.getVisibility()));
		if (VesselUtils.getVersion() >= Build.VERSION_CODES.HONEYCOMB) {
			childJSON.put("bgColor", VesselDesignUtils.getBackgroundColor(childView));
		}
		int[] location = new int[2];
		childView.getLocationOnScreen(location);
		childJSON.put("x", location[0]);
		childJSON.put("y", location[1]);
		childJSON.put("soundEffectsEnabled", childView.isSoundEffectsEnabled());
		childJSON.put("verticalScrollBarEnabled", childView.isVerticalScrollBarEnabled());
		childJSON.put("horizontalScrollBarEnabled", childView.isHorizontalScrollBarEnabled());
		childJSON.put("clickable", childView.isClickable());
		childJSON.put("scrollBarFadingEnabled", childView.isScrollbarFadingEnabled());
		if (VesselUtils.isHoneyCombAndAbove()) {
			childJSON.put("alpha", childView.getAlpha());
		}
		
		// Button is tested before TextView because Button extends TextView.
		if (childView instanceof Button) {
			childJSON.put("type", "Button");			
			childJSON.put("properties", VesselDesignUtils.getButtonViewProperties((Button) childView));
		} else if (childView instanceof TextView) {
			childJSON.put("type", "TextView");
			childJSON.put("properties", VesselDesignUtils.getTextViewProperties((TextView) childView));
		} else if (childView instanceof ImageView) {
			childJSON.put("type", "ImageView");
		}
	}

  public boolean isInDesignMode() {
    if (sessionId != null)
      return true;
    return false;
  }

  
  /**
	 * Return id if present for any given view.
	 * 
	 * @param v
	 *          View for which we want to find an id
	 * @return id if present or null
	 * 
	 */
  public String getIdIfPresent(View v)
  {
    int id = v.getId();
    if (id != View.NO_ID)
    {
      Resources res = v.getResources();
      if (res != null)
        return res.getResourceEntryName(id);
    }
    return null;
  }

  @Override
  public void onMessage(String message) {
    JSONObject object;
    try {
      object = new JSONObject(message);
    } catch (JSONException e) {
      e.printStackTrace();
      return;
    }
    if ("snapshot".equals(object.optString("action"))) {
      VesselUtils.writeDebugLog("Got snapshot action");
      // A snapshot request starts the design session. From here on, isInDesignMode is true.
      sessionId = object.optInt("sessionid");
      VesselUtils.writeDebugLog("Snapshot message for session " + sessionId + " ts "+ System.currentTimeMillis());
      startRecording(currentActivity, null);
    } else if ("execute".equals(object.optString("action"))) {
      VesselUtils.writeDebugLog("Got execute action " + object.toString());
      // With reset, the original properties are applied first, and then a named test, if present,
      // is applied on top.
      if (object.optBoolean("reset")) {
        applyTestToViews(true);
      }
     VesselUtils.writeDebugLog("name is null ? " + object.isNull("name"));
      if (!object.isNull("name")) {
        testDesign = new VesselTest(object);
        applyTestToViews(false);
      }
    }
  }

  private void setAdapterRule(VesselListViewComposite child, JSONObject jsonRule) {
    AdapterView view = child.adapterView;
    // Rules on an adapter view are kept in its VESSEL_TAG tag, keyed by "db_id". Setting a rule
    // with the same db_id replaces the earlier one, and a missing db_id is stored under 0.
    HashMap<Long, VesselRule> rules = (HashMap<Long, VesselRule>) view.getTag(VESSEL_TAG);
    if (rules == null) {
      rules = new HashMap<Long, VesselRule>(); 
    }
    VesselRule rule = new VesselRule(jsonRule, child.subKey);
    long db_id = rule.jsonRule.optLong("db_id");
    rules.put(db_id, rule);
    view.setTag(VESSEL_TAG, rules);
    VesselUtils.writeDebugLog("Set rules on view");
  }
  
  private void setAdapterHierarchyController(AdapterView view) {
    view.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
      
      @Override
      public void onChildViewRemoved(View parent, View child) {
        
      }
      
      @Override
      public void onChildViewAdded(View parent, View child) {
        // Get all the rules here and apply them without recursion
        try {
          HashMap<Long, VesselRule> rules = (HashMap<Long, VesselRule>) parent.getTag(VESSEL_TAG);
          if (rules == null) return;
          for (VesselRule rule : rules.values()) {
            if (rule.key != null) {
              View subView = (View) findViewRecursive(child, rule.key, 0);
              applyRule(subView, rule.jsonRule, false);
            }
          }
        } catch (Exception e) {
          VesselUtils.writeDebugLog("Error applying rule inside adapter");
          VesselUtils.writeDebugStrace(e);
        }
      }
      
    });
    
  }

}
