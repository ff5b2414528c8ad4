package example;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvimex.VesselAB;
import com.obvimex.VesselSDK;
import com.obvimex.activities.VesselActivity;
import com.obvimex.enums.VesselEnums.CrashReportingMode;
import com.obvimex.enums.VesselEnums.TestVariation;
import com.obvimex.interfaces.ABListener;

/**
 * An app's screen using the SDK: it initializes it, shows the running A/B test's headline and
 * opens the feedback form from a button.
 */
public class ShopActivity extends VesselActivity {
	/**
	 * Also read by ExampleRun, so the app and the backend share one key.
	 */
	public static final String SECRET_KEY = "demo-secret-key";

	TextView headline;
	Button feedback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// DEFAULT passes crashes on to Android after reporting them; SILENT would end the process.
		VesselSDK.initialize(this, SECRET_KEY).setCrashReportingMode(CrashReportingMode.DEFAULT);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		headline = new TextView(this);
		headline.setText("Welcome");
		feedback = new Button(this);
		feedback.setText("Feedback");
		feedback.setOnClickListener(v -> VesselSDK.openFeedbackDialog(this));
		layout.addView(headline);
		layout.addView(feedback);
		setContentView(layout);
		// Set after the headline exists. If loading was already attempted, the listener is called
		// at once on this thread.
		VesselAB.setABListener(new ABListener() {
			@Override
			public void testLoading() {
			}

			@Override
			public void testLoaded(String testname, TestVariation variation) {
				// testLoaded may arrive on the SDK's background thread, so the view is updated on
				// the UI thread. A missing key leaves "Welcome" in place.
				runOnUiThread(() -> headline.setText(VesselAB.getValue("headline", "Welcome")));
			}

			@Override
			public void testNotAvailable(TestVariation variation) {
			}
		});
	}
}
