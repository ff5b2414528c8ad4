/*
 * Turns the visible state of a TextView or Button into a JSONObject (text, size, color, line
 * counts, alignment, style and font), and turns style and font names back into Typeface values.
 * Colors are written as six-digit hex with the alpha channel dropped. The "typefont" names written
 * here ("bold", "italic", "bold_italic", "normal") are the ones parseTypefont reads back.
 */
package com.obvimex.design;

import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import vessel.utils.VesselUtils;

/**
 * This class provide some utility functions to cast from view to JSONObject
 * and handle data conversion like hex-color etc.
 *
 */
public class VesselDesignUtils {

	public static final String ALIGNMENT = "alignment";
	public static final String TYPEFONT = "typefont";
	public static final String FONT = "font";

	/**
	 * This function return a JSON Object representing the properties of a Button.
	 * @param tView Button Object to get JSONObject from.
	 * @return JSONObject
	 */
	public static JSONObject getButtonViewProperties(Button tView) {

		// Button extends TextView, so it is read with exactly the same properties.
		return getTextViewProperties(tView);
	}
	
	/**
	 * This function return a JSON Object representing the properties of a TextView.
	 * @param tView TextView Object to get JSONObject from.
	 * @return JSONObject
	 */
	public static JSONObject getTextViewProperties(TextView tView){
		JSONObject child = new JSONObject();

		try {

			child.put("text", tView.getText());
			// getTextSize returns the size in pixels, not in scaled units.
			child.put("textSize", tView.getTextSize());
			child.put("textColor",
					getHexColor(tView.getCurrentTextColor()));
			// getLineCount returns 0 until the view has been laid out.
			child.put("numlines", tView.getLineCount());
			child.put("linksClickable",
					tView.getLinksClickable());
			child.put("textScaleX",
					tView.getTextScaleX());

			int gravity = tView.getGravity();
			String alignmentValue = "";
			// The switch compares the whole gravity value, so a combined value such as LEFT|TOP
			// (3|48 = 51) matches no case and no "alignment" entry is written.
			switch (gravity) {

			case Gravity.LEFT:
				alignmentValue = "left";
				child.put(ALIGNMENT, alignmentValue);
				break;
			case Gravity.RIGHT:
				alignmentValue = "right";
				child.put(ALIGNMENT, alignmentValue);
				break;
			case Gravity.CENTER:
				alignmentValue = "center";
				child.put(ALIGNMENT, alignmentValue);
				break;
			}

			// getMaxLines is only available from API 16, so on older devices "maxLines" is left
			// out.
			if (VesselUtils.isJellyBeanAndAbove()) {
				child.put("maxLines",
						tView.getMaxLines());
			}

			Typeface typeface = tView.getTypeface();
			if (typeface != null) {
				
				if(typeface.isBold() && typeface.isItalic()){
					child.put(TYPEFONT, "bold_italic");
				}else if(typeface.isItalic()){
					child.put(TYPEFONT, "italic");
				}else if(typeface.isBold()){
					child.put(TYPEFONT, "bold");
				}else{
					child.put(TYPEFONT, "normal");
				}
				
				
				// Compares by identity with the shared Typeface constants, so any other typeface,
				// such as a derived or custom one, is reported as "default".
				if (typeface == Typeface.MONOSPACE) {
					child.put(FONT, "monospace");
				} else if (typeface == Typeface.DEFAULT) {
					child.put(FONT, "default");
				} else if (typeface == Typeface.SANS_SERIF) {
					child.put(FONT, "sans_serif");
				} else if (typeface == Typeface.SERIF) {
					child.put(FONT, "serif");
				} else {
					child.put(FONT, "default");
				}

			} else {
				child.put(TYPEFONT, "normal");
			}

		} catch (JSONException e) {
			VesselUtils.writeDebugStrace(e);
		}

		return child;
	}
	
	/**
	 * Parse typeface style.
	 */
	public static Object parseTypefont(String string) {

		// Matching ignores case. An empty, null or unknown name gives Typeface.NORMAL, returned as
		// a boxed Integer style value.
		if (!TextUtils.isEmpty(string)) {
			if (string.equalsIgnoreCase("bold")) {
				return Typeface.BOLD;
			} else if (string.equalsIgnoreCase("bold_italic")) {
				return Typeface.BOLD_ITALIC;
			} else if (string.equalsIgnoreCase("italic")) {
				return Typeface.ITALIC;
			}
		}

		return Typeface.NORMAL;
	}

	
	/**
	 * Parse Typeface.
	 */
	public static Object parseTypeface(String string) {

		// Matching ignores case, and an empty or unknown name gives Typeface.DEFAULT.
		// "default_bold" is accepted here, but getTextViewProperties writes "default" for that
		// typeface, because it is not identical to DEFAULT.
		if (!TextUtils.isEmpty(string)) {
			if (string.equalsIgnoreCase("SANS_SERIF")) {
				return Typeface.SANS_SERIF;
			} else if (string.equalsIgnoreCase("default_bold")) {
				return Typeface.DEFAULT_BOLD;
			} else if (string.equalsIgnoreCase("SERIF")) {
				return Typeface.SERIF;
			} else if (string.equalsIgnoreCase("MONOSPACE")) {
				return Typeface.MONOSPACE;
			}
		}

		return Typeface.DEFAULT;
	}
	
	
	/**
	 * Get HexColor from Color Drawable.
	 */
	public static String getBackgroundColor(View view) {
		// Only plain ColorDrawable backgrounds give a color; a null view, a missing background or
		// any other drawable gives "".
		if (view != null && view.getBackground() instanceof ColorDrawable) {

			ColorDrawable color = (ColorDrawable) view.getBackground();

			return getHexColor(color.getColor());
		}
		return "";
	}

	static String getHexColor(int intColor) {
		// The mask removes alpha: 0x80FF0000 becomes "#FF0000", and 0xFF00000A becomes "#00000A".
		return String.format("#%06X", 0xFFFFFF & intColor);
	}	
}
