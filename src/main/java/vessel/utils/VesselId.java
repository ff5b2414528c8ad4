package vessel.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

/**
 * The device's id: made once, then kept in the SDK's preferences so every caller gets the same one.
 */
public class VesselId {

	// The same preference VesselSDK keeps the device id under.
	static final String KEY = "uuid";
	private final Context context;

	public VesselId(Context context) {
		this.context = context;
	}

	public static String id(Context context) {
		return new VesselId(context).get();
	}

	public String get() {
		// The lock is on the class, not the instance, so two callers holding separate instances
		// cannot each store a different new id.
		synchronized (VesselId.class) {
			String id = VesselUtils.readPreference(context, KEY);
			// readPreference gives "" for a missing key, so an empty id means none has been made
			// yet.
			if (TextUtils.isEmpty(id)) {
				id = UUID.randomUUID().toString();
				VesselUtils.writePreference(context, KEY, id);
			}
			return id;
		}
	}
}
