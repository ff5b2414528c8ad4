package com.obvimex.design;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvimex.SdkTestBase;
import com.obvimex.activities.VesselActivity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import vessel.utils.SocketDesigner;
import vessel.utils.VesselId;

public class DesignModeTest extends SdkTestBase {

	/** Two pages, each a frame holding the text "page N". */
	public static class TwoPages extends PagerAdapter {
		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page is added to the container here and returned as its own key.
			// isViewFromObject below compares by identity to match it.
			FrameLayout page = new FrameLayout(container.getContext());
			TextView text = new TextView(container.getContext());
			text.setText("page " + position);
			page.addView(text);
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The removed object is the page view that instantiateItem returned.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/** An app screen with a text, a button, an image, a list and a two-page pager. */
	public static class DesignActivity extends VesselActivity {
		TextView text;
		Button button;
		ImageView image;
		ListView list;
		ViewPager pager;
		/**
		 * The list adapter reads this list, so tests add rows to it and then notify the adapter.
		 */
		final List<String> rows = new ArrayList<String>();

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			LinearLayout root = new LinearLayout(this);
			root.setOrientation(LinearLayout.VERTICAL);
			text = new TextView(this);
			text.setText("Hello");
			button = new Button(this);
			button.setText("Buy");
			image = new ImageView(this);
			list = new ListView(this);
			rows.add("row 0");
			// Resource 0 is never used, because getView builds each row itself.
			list.setAdapter(new ArrayAdapter<String>(this, 0, rows) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// Each row is a layout holding one label, which the tests reach as
					// getChildAt(0) of the row.
					LinearLayout row = new LinearLayout(getContext());
					TextView label = new TextView(getContext());
					label.setText(getItem(position));
					row.addView(label);
					return row;
				}
			});
			pager = new ViewPager(this);
			pager.setAdapter(new TwoPages());
			root.addView(text);
			root.addView(button);
			// Fixed pixel sizes give the image, list and pager room in the vertical layout.
			root.addView(image, new LinearLayout.LayoutParams(40, 40));
			root.addView(list, new LinearLayout.LayoutParams(200, 150));
			root.addView(pager, new LinearLayout.LayoutParams(200, 100));
			setContentView(root);
		}
	}

	private String device;
	private int snapshots;

	@Before
	public void debugBuild() {
		// The base class clears the debuggable flag, and design mode needs it set.
		app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		device = VesselId.id(app);
	}

	private ActivityController<DesignActivity> designSession() throws Exception {
		initialize();
		ActivityController<DesignActivity> controller = Robolectric.buildActivity(DesignActivity.class).setup();
		// The socket opens once the SDK is initialized and an activity is showing.
		await(() -> backend.designer.isConnected(device));
		// The session id is echoed back in the snapshot.
		backend.designer.send(device, new JSONObject().put("action", "snapshot").put("sessionid", 42));
		// The first snapshot is consumed here, so a test's next nextSnapshot waits for the second.
		nextSnapshot();
		return controller;
	}

	private JSONObject nextSnapshot() throws Exception {
		// The counter is how many snapshots have been seen. Waiting for that many means an old
		// snapshot never satisfies a new wait.
		snapshots++;
		JSONObject message = backend.designer.await(device, "snapshot", snapshots, 10000);
		assertNotNull("no snapshot " + snapshots, message);
		// Running the main looper lets the app finish the work that came with the snapshot.
		await(() -> true);
		return message.getJSONObject("snapshot");
	}

	/** The entryName of the first view in the tree whose text is the given one. */
	private static String keyOf(JSONObject view, String text) {
		// Views are searched depth-first, with a node checked before its children. The result is
		// null when no view has the text.
		JSONObject properties = view.optJSONObject("properties");
		if (properties != null && text.equals(properties.optString("text")))
			return view.optString("entryName");
		JSONArray children = view.optJSONArray("children");
		// Missing children end the loop, and a null from a child moves on to the next sibling.
		for (int i = 0; children != null && i < children.length(); i++) {
			String key = keyOf(children.optJSONObject(i), text);
			if (key != null)
				return key;
		}
		return null;
	}

	private static JSONObject rule(String key, JSONArray params, JSONArray values, JSONArray originals) throws Exception {
		// original_values hold what a reset puts back, as the reset tests show.
		return new JSONObject().put("key", key).put("params", params).put("values", values).put("original_values", originals);
	}

	private static JSONArray array(Object... values) {
		JSONArray array = new JSONArray();
		for (Object value : values)
			array.put(value);
		return array;
	}

	private void execute(JSONObject... views) throws Exception {
		// A variation lists screens by name, and each screen lists view ids with their property
		// rules.
		JSONObject screen = new JSONObject().put("name", "DesignActivity").put("views", array((Object[]) views));
		JSONObject variation = new JSONObject().put("name", "B").put("id", 9).put("viewgroups", array(screen));
		// The "execute" message wraps the variation under a name and id.
		backend.designer.send(device, new JSONObject().put("action", "execute").put("name", "redesign").put("id", 5)
				.put("variation", variation));
	}

	@Test
	public void snapshotCarriesScreenImageAndViewTree() throws Exception {
		initialize();
		Robolectric.buildActivity(DesignActivity.class).setup();
		await(() -> backend.designer.isConnected(device));
		backend.designer.send(device, new JSONObject().put("action", "snapshot").put("sessionid", 42));
		JSONObject snapshot = nextSnapshot();
		assertEquals("DesignActivity", snapshot.getString("name"));
		assertEquals(42, snapshot.getInt("sessionid"));
		assertFalse(snapshot.getString("image").isEmpty());
		JSONObject root = snapshot.getJSONArray("data").getJSONObject(0);
		// The root's entryName is a JSON list of levels that begins with the DesignActivity screen
		// entry.
		assertTrue(root.getString("entryName").startsWith("[{\"className\":\"DesignActivity"));
		assertNotNull(keyOf(root, "Hello"));
		assertNotNull(keyOf(root, "Buy"));
	}

	@Test
	public void executeAppliesViewRulesAndResetRestoresThem() throws Exception {
		DesignActivity activity = designSession().get();
		// Count 1 with timeout 0 returns the snapshot designSession already received.
		JSONObject tree = backend.designer.await(device, "snapshot", 1, 0).getJSONObject("snapshot").getJSONArray("data")
				.getJSONObject(0);
		String text = keyOf(tree, "Hello");
		String button = keyOf(tree, "Buy");
		// The image has no text, so its key is found by view type.
		String image = imageKey(tree);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 4x4 PNG is served so that setImageBitmap has a url to load.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		String url = backend.serve("banner.png", png.toByteArray());

		// The text gets new text, colour and background. The button gets a pressed-state
		// background. The image gets the served bitmap.
		execute(new JSONObject().put("id", text).put("properties", array(
				rule("setText", array("java.lang.CharSequence"), array("Bonjour"), array("Hello")),
				rule("setTextColor", array("color"), array("#FF0000"), array("#000000")),
				rule("setBackgroundColor", array("color"), array("#00FF00"), array("")))),
				new JSONObject().put("id", button).put("properties", array(
						rule("setBackgroundState", array("color"), array("#0000FF", "state_pressed"), array("#FFFFFF", "state_pressed")))),
				new JSONObject().put("id", image).put("properties", array(
						rule("setImageBitmap", array("image"), array(url), array("null")))));
		// Rules arrive over the socket and are applied on the main thread, so the text change is
		// awaited.
		await(() -> "Bonjour".equals(activity.text.getText().toString()));
		assertEquals(Color.RED, activity.text.getCurrentTextColor());
		assertEquals(Color.GREEN, ((ColorDrawable) activity.text.getBackground()).getColor());
		assertTrue(activity.button.getBackground() instanceof StateListDrawable);
		// The bitmap is loaded from the url, so it is awaited separately.
		await(() -> activity.image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) activity.image.getDrawable()).getBitmap() != null);
		// Executing a variation sends a fresh snapshot.
		nextSnapshot();

		// A reset applies each rule's original values.
		backend.designer.send(device, new JSONObject().put("action", "execute").put("reset", true));
		await(() -> "Hello".equals(activity.text.getText().toString()));
		assertEquals(Color.BLACK, activity.text.getCurrentTextColor());
		// The background's original value "" leaves no background after reset.
		assertNull(activity.text.getBackground());
	}

	private static String imageKey(JSONObject view) {
		// Depth-first like keyOf, but matching the "type" field.
		if ("ImageView".equals(view.optString("type")))
			return view.optString("entryName");
		JSONArray children = view.optJSONArray("children");
		for (int i = 0; children != null && i < children.length(); i++) {
			String key = imageKey(children.optJSONObject(i));
			if (key != null)
				return key;
		}
		return null;
	}

	@Test
	public void pageChangeAndScrollSendNewSnapshots() throws Exception {
		DesignActivity activity = designSession().get();
		// Changing the page triggers a new snapshot.
		activity.pager.setCurrentItem(1);
		JSONObject snapshot = nextSnapshot();
		// For page 1 the root key contains "DesignActivity1".
		assertTrue(snapshot.getJSONArray("data").getJSONObject(0).getString("entryName").contains("DesignActivity1"));

		// Android tells the tree's scroll listeners when it draws a scrolled window.
		java.lang.reflect.Method scrolled = android.view.ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
		scrolled.setAccessible(true);
		// The scroll listeners of the decor view's tree respond with a new snapshot.
		scrolled.invoke(activity.getWindow().getDecorView().getViewTreeObserver());
		nextSnapshot();
	}

	@Test
	public void rowsAddedLaterGetTheExecutedRule() throws Exception {
		DesignActivity activity = designSession().get();
		JSONObject tree = backend.designer.await(device, "snapshot", 1, 0).getJSONObject("snapshot").getJSONArray("data")
				.getJSONObject(0);
		// The rule targets the key of the first row's label.
		execute(new JSONObject().put("id", keyOf(tree, "row 0")).put("properties",
				array(rule("setTextColor", array("color"), array("#FF0000"), array("#000000")))));
		await(() -> ((TextView) ((ViewGroup) activity.list.getChildAt(0)).getChildAt(0)).getCurrentTextColor() == Color.RED);

		// A row created after the rule was executed has to get the same colour.
		activity.rows.add("row 1");
		((ArrayAdapter<?>) activity.list.getAdapter()).notifyDataSetChanged();
		await(() -> activity.list.getChildCount() == 2);
		// The second row's label is red too, so rules follow views built after execution.
		assertEquals(Color.RED, ((TextView) ((ViewGroup) activity.list.getChildAt(1)).getChildAt(0)).getCurrentTextColor());
	}

	@Test
	public void pauseClosesSocketAfterTimeOutUnlessResumedInTime() throws Exception {
		// A debug app paused before the SDK is initialized opens no socket and does not crash.
		Robolectric.buildActivity(DesignActivity.class).setup().pause();

		// The timeout is shortened to 500 ms so the test ends quickly. The field is static, so it
		// is restored in finally.
		SocketDesigner.DISCONNECT_TIMEOUT = 500;
		try {
			initialize();
			ActivityController<DesignActivity> controller = Robolectric.buildActivity(DesignActivity.class).setup();
			await(() -> backend.designer.isConnected(device));
			// Resuming within the timeout keeps the socket open: it is still connected after 800
			// ms.
			controller.pause();
			controller.resume();
			Thread.sleep(800);
			assertTrue(backend.designer.isConnected(device));
			controller.pause();
			// A pause with no resume closes the socket once the timeout passes.
			await(() -> !backend.designer.isConnected(device));
		} finally {
			// The other tests rely on the 30000 ms value.
			SocketDesigner.DISCONNECT_TIMEOUT = 30000;
		}
	}
}
