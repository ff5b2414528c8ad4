/*
 * Applies JSON-described style rules to a view or other object, mostly through reflection.
 * applyRules walks a rule array and passes each well-formed rule to applyRule. applyRule reads the
 * method name from "key", the parameter type names from "params" and the arguments from "values"
 * or "original_values". Two keys go to applyBackgroundRule and applyBackgroundColor, image
 * parameters are set later in a Volley image loader callback, and every other rule is converted to
 * typed arguments and invoked through execute. Failures are logged or printed, not thrown.
 */
package com.obvimex.design;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.obvimex.interfaces.VesselImageListener;
import com.obvimex.network.volley.VolleySingleton;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vessel.utils.VesselUtils;

public class ViewProperties {

    public static final String BOOLEAN_OPERAND = "bol";

    public static final String STRING_OPERAND = "str";
	
	public static final String COLOR_OPERAND = "col";
	
	public static final String RANGE_OPERAND = "rge";
	
	public static final String ENUM_OPERAND = "enm";
	
	public static final String NUMBER_OPERAND = "num";
	
	public static final String ASSET_OPERAND = "ass";
	
	public static final String KEY_OPERAND_TYPE = "operand_type";
	
	private static final String BACKGROUND_STATE_RULE = "setBackgroundState";
	
	private static final String BACKGROUND_COLOR_RULE = "setBackgroundColor";
	
	private static final String STATE_PRESSED = "state_pressed";
	
	private static final String STATE_FOCUSED = "state_focused";
	
	private static final String STATE_SELECTED = "state_selected";
	
	private static final String STATE_ENABLED = "state_enabled";
	
	private static final String STATE_DISABLED = "state_disabled";
	
	private static final String STATE_DEFAULT = "state_default";
	
	private static final String PARAM_COLOR = "color";
	
	private static final String PARAM_ASSET = "asset";
	
	/**
	 * Maps a state name to the attribute id a StateListDrawable expects. "state_disabled" becomes
	 * the negated enabled id, which the drawable reads as "enabled is not set". Any other name,
	 * including "state_default", yields -1.
	 */
	public static int getIntegerState( String methodName) {
		int state = -1;
		if (STATE_PRESSED.equals(methodName)) {
			state = android.R.attr.state_pressed;
		} else if (STATE_FOCUSED.equals(methodName)) {
			state = android.R.attr.state_focused;
		} else if (STATE_SELECTED.equals(methodName)) {
			state = android.R.attr.state_selected;
		} else if (STATE_ENABLED.equals(methodName)) {
			state = android.R.attr.state_enabled;
		} else if (STATE_DISABLED.equals(methodName)) {
			state = -android.R.attr.state_enabled;
		}
		return state;
	}
	
	/**
	 * Only View targets are touched. An empty first value clears the background by setting
	 * resource 0; otherwise Color.parseColor turns e.g. "#FF0000" into 0xFFFF0000. A malformed
	 * colour throws IllegalArgumentException, which this method does not catch.
	 */
	public static void applyBackgroundColor(Object target, JSONObject rule, JSONArray valuesArray, Context mContext){
		if(!(target instanceof View)){
			return;
		}
		View v = (View) target;
		String color;
		try {
			color = valuesArray.getString(0);
		} catch (JSONException e) {
			return;
		}
		if(color == null || "".equals(color)){
			v.setBackgroundResource(0);
		} else {
			v.setBackgroundColor(Color.parseColor(color));
		}
	}

	public static void applyBackgroundRule(Object target, JSONObject rule, JSONArray values, Context mContext) {
		VesselUtils.writeDebugLog("Apply background rule "+ rule.toString());
		View v = (View) target;
		try {
			Drawable drawable = v.getBackground();
			StateListDrawable stateListDrawable = new StateListDrawable();
			
			JSONArray paramsArray = rule.getJSONArray("params");
			// evaluate params
			
			ColorDrawable changedDrawable = null;

			// The first param picks the drawable kind; for "color" the first value is parsed, e.g.
			// "#00FF00" gives a green ColorDrawable.
			if (PARAM_COLOR.equals(paramsArray.getString(0))) {
				int color = Color.parseColor( values.getString(0));
				changedDrawable = new ColorDrawable(color);
			} else if (PARAM_ASSET.equals(paramsArray.getString(0))) {
				 changedDrawable = null;
			}
			
			// The state name comes from index 1 of the rule's own "values" array, not from the
			// values argument, so it does not change when original values are applied.
			String state = rule.getJSONArray("values").getString(1);

			int intState = getIntegerState(state);
			
			// The default state replaces the background with a list whose single entry matches
			// every state, so the previous background is dropped.
			if (STATE_DEFAULT.equals(state)) {
				stateListDrawable.addState(new int[]{}, changedDrawable);
				v.setBackgroundDrawable(stateListDrawable);
			} else {
				// The new drawable must come before the old background. StateListDrawable uses the
				// first matching entry, and an empty state set matches everything, so the reverse
				// order would always show the old background.
				stateListDrawable.addState(new int[]{intState}, changedDrawable);
				stateListDrawable.addState(new int[]{}, drawable);
				
				v.setBackgroundDrawable(stateListDrawable);
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void applyRule(final Object target, JSONObject rule, final Context mContext, boolean applyOriginal){
		if(target == null)
			return;
		final Class source = target.getClass();
		try {
			JSONArray paramsArray = rule.getJSONArray("params");
			JSONArray valuesArray;
			
			// applyOriginal picks "original_values" over "values", so one rule can be applied with
			// either value set.
			if(applyOriginal)
				valuesArray = rule.getJSONArray("original_values");
			else
				valuesArray = rule.getJSONArray("values");
			String methodName = rule.getString("key");
			if(BACKGROUND_STATE_RULE.equals(methodName)){
				applyBackgroundRule(target, rule, valuesArray, mContext);
				return;
			} else if(BACKGROUND_COLOR_RULE.equals(methodName)){
				applyBackgroundColor(target, rule, valuesArray, mContext);
				return;
			} 
			// params and values line up by index; a blank param name leaves both slots null.
			final Class[] params = new Class[paramsArray.length()];
    		final Object[] values = new Object[valuesArray.length()];
			for(int j = 0; j < paramsArray.length(); j++){
				String param = paramsArray.optString(j);
				if (TextUtils.isEmpty(param)) {
					continue;
				}
				
				// Type names map through getOrCreateParam, e.g. params ["float"], values ["14.5"]
				// and key "setTextSize" lead to setTextSize(float) being called with 14.5f.
				params[j] = getOrCreateParam(paramsArray.optString(j));
				if(param.equalsIgnoreCase("color")){
					if(!"".equals(valuesArray.getString(j))){
						values[j] = Color.parseColor(valuesArray.getString(j));
					}
				} else if(param.equalsIgnoreCase("typefont")){
					values[j] = VesselDesignUtils.parseTypefont(valuesArray.getString(j));
				}
				else if(param.equalsIgnoreCase("float")){
					values[j] = Float.parseFloat(valuesArray.getString(j));
				} 
				else if(param.equalsIgnoreCase("int")){
					values[j] = Integer.parseInt(valuesArray.getString(j));
				} else if(param.equalsIgnoreCase("android.graphics.Typeface")){
					values[j] = VesselDesignUtils.parseTypeface(valuesArray.getString(j));
				} 
				else if(param.equalsIgnoreCase("image")){
					final VolleySingleton singleton = VolleySingleton.getInstance(mContext);
					if(valuesArray.getString(j) == null || "null".equals(valuesArray.getString(j))){
						continue;
					}
					// Images are loaded asynchronously, so the reflective call is skipped
					if(methodName.equals("setImageBitmap") && target instanceof ImageView ) {
						// Clearing methodName stops the reflective call for this and every later
						// parameter of the rule. The bitmap is set in the loader callback once it
						// arrives, and load errors are ignored.
						methodName = null;
						singleton.getImageLoader().get(valuesArray.getString(j), new VesselImageListener() {

							@Override
							public void onResponse(ImageLoader.ImageContainer response,
									boolean isImmediate) {
								((ImageView) target).setImageBitmap(response.getBitmap());
							}

							@Override
							public void onErrorResponse(VolleyError error) {

							}
						});
					} else if(methodName.equals("setBackgroundDrawable") && target instanceof View){

						// Backgrounds follow the same pattern; the callback uses setBackground on
						// Jelly Bean and above and setBackgroundDrawable below that.
						methodName = null;
						if(valuesArray.getString(j) == null || "".equals(valuesArray.getString(j))){
							continue;
						}
						singleton.getImageLoader().get(valuesArray.getString(j), new VesselImageListener() {

							@SuppressLint("NewApi")
							@SuppressWarnings("deprecation")
							@Override
							public void onResponse(ImageLoader.ImageContainer response,
									boolean isImmediate) {
								View t = (View) target;
								if(VesselUtils.isJellyBeanAndAbove())
									t.setBackground(new BitmapDrawable(response.getBitmap()));
								else
									t.setBackgroundDrawable(new BitmapDrawable(response.getBitmap()));
							}

							@Override
							public void onErrorResponse(VolleyError error) {
								
							}
						});
					}
				} else {
					// Other type names, such as "boolean", pass the JSON value through
					// unconverted.
					values[j] = valuesArray.get(j);
				}
				if(methodName != null) {
					execute(source, target, methodName, params, values);
				}
			}
		} catch (Exception e){
			// Any JSON, parsing or class lookup failure ends the whole rule and is only logged.
			VesselUtils.writeDebugStrace(e);
		}
	}
	

	/**
	 * Entries that are not objects or that lack "params", "values" or "key" are skipped; the rest
	 * are applied in array order to the same target.
	 */
	public static void applyRules(Object _target, JSONArray rules, Context mContext, boolean applyOriginal) {
		try {
			for(int i = 0; i < rules.length(); i++){
				JSONObject rule = rules.optJSONObject(i);
				if(rule == null || rule.isNull("params") || rule.isNull("values") ||  rule.isNull("key")){
					continue;
				}
				applyRule(_target, rule, mContext, applyOriginal);
			}
		} catch (Exception e){
			VesselUtils.writeDebugStrace(e);
		}
	}

	/**
	 * getMethod finds only public methods, inherited ones included, and needs exact parameter
	 * types, so int.class does not match an Integer parameter. null is returned both for void
	 * methods and after any logged failure.
	 */
	public static Object execute(Class targetClass, Object targetObject, String methodName, Class[] paramType, Object[] params) {
    	Method method;
		
		try {
			method = targetClass.getMethod(methodName, paramType);
			return method.invoke(targetObject, params);
		} catch (NoSuchMethodException e) {
			VesselUtils.writeDebugStrace(e);
		} catch (IllegalArgumentException e) {
			VesselUtils.writeDebugStrace(e);
		} catch (IllegalAccessException e) {
			VesselUtils.writeDebugStrace(e);
		} catch (InvocationTargetException e) {
			VesselUtils.writeDebugStrace(e);
		} catch ( Exception e) {
			VesselUtils.writeDebugStrace(e);
		}  		
		return null;
	}
	
	/**
	 * Copies each JSON element as-is, with no type conversion.
	 */
	private static Object[] prepareValues(JSONArray jsonArray) {
		Object[] values = new Object[jsonArray.length()];
		for(int i = 0; i <jsonArray.length() ; i++) {
			values[i] = jsonArray.opt(i);
		}
		return values;
	}
	
	/**
	 * Resolves every name with getOrCreateParam; an unknown class name throws
	 * ClassNotFoundException.
	 */
	private static Class[] prepareClassParams(JSONArray params) throws ClassNotFoundException {
		Class[] classPrams = new Class[params.length()];
		for(int i = 0; i <params.length() ; i++) {
			String param = params.optString(i);
			classPrams[i] = getOrCreateParam(param);
		}
		return classPrams;
	}
	
	/**
	 * Matching is case-insensitive. Names not listed are loaded as fully qualified class names,
	 * e.g. "android.graphics.Typeface".
	 */
	private static Class getOrCreateParam(String param) throws ClassNotFoundException {
		if ( param.equalsIgnoreCase("int") || param.equalsIgnoreCase("color") || param.equalsIgnoreCase("typefont")
				|| param.equalsIgnoreCase("image")) {
			return int.class;
		} else if (param.equalsIgnoreCase("boolean")) {
			return boolean.class;
		} else if (param.equalsIgnoreCase("float")) {
			return float.class;
		} else if (param.equalsIgnoreCase("double")) {
			return double.class;
		} else {
			return Class.forName(param);
		}
	}
}
