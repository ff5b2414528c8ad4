/*
 * Renders the activity's decor view into an ARGB bitmap, compresses it losslessly to PNG, and
 * returns the bytes as a single line of Base64 text.
 */
package vessel.collector;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * Draws the activity's window into an image and returns it as Base64 PNG text.
 */
public final class VesselShot {

	public static String getString(Activity activity) {
		View view = activity.getWindow().getDecorView();
		// A view that is not yet laid out has a width or height of 0, which createBitmap rejects,
		// so each side is at least 1 pixel.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		// The bitmap is released right after compressing, since only the PNG bytes are needed.
		bitmap.recycle();
		return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
	}
}
