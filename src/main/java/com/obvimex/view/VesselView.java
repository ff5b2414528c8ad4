/*
 * Builds a feedback form entirely in code. Every constructor runs setup, which stacks a scrolling
 * form above a horizontal panel of Cancel and Send buttons on a semi-transparent dark background.
 * The form holds a title carrying the app version, an email field, a category spinner, a
 * multi-line feedback field and a pre-checked checkbox, with thin dividers between them. Each
 * widget gets a sequential id from the shared id counter and a string tag, so holders of the view
 * can find a part with findViewWithTag or findViewById.
 */
package com.obvimex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import vessel.utils.VesselUtils;

public class VesselView extends LinearLayout
{

	Context context_;
	final int tv_padding = 5;
	/**
	 * Base text size in scaled pixels, the default unit of TextView.setTextSize; the form title
	 * uses this plus 2.
	 */
	float size = 16;
	/**
	 * Counter shared by all builders; each widget takes ++id, so the first id handed out is
	 * Integer.MIN_VALUE + 1. After setup the title holds MIN_VALUE + 1, the checkbox MIN_VALUE +
	 * 7, Send MIN_VALUE + 9 and Cancel MIN_VALUE + 10.
	 */
	int id = Integer.MIN_VALUE;
	String form_title = "Submit Feedback";
	String email_title = "Email to reply you.";
	String email_hint = "Email (Optional)";
	String category_title = "Category";
	String[] categories = new String[]
	{ "Feedback", "Feature request", "Report a bug", "Other" };

	String feedback_title = "Feedback";
	String feedback_hint = "Write feedback here..";

	String additional_info_title = "Additional Info";
	String additional_info_checkbox = "Include Device Details with us,to better diagnosis of the problem.";

	String positive_button = "Send";
	String negative_button = "Cancel";
	String powered_by = "Powered by Acmeware,Inc";

	@SuppressLint("NewApi")
	public VesselView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setup(context);
	}

	public VesselView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setup(context);

	}

	public VesselView(Context context)
	{
		super(context);
		setup(context);

	}

	/**
	 * All three constructors share this setup, so every construction path yields the same layout.
	 * The form is added before the button panel because addView order sets the vertical stacking.
	 */
	private void setup(Context context)
	{
		context_ = context;
		LinearLayout.LayoutParams params = getMatchParent();
		LinearLayout.LayoutParams params_ = getWrapContent();
		setPadding(10, 0, 10, 0);
		setOrientation(LinearLayout.VERTICAL);
		setLayoutParams(params_);
		setBackgroundColor(0xBB000000);
		ScrollView scrollView = new ScrollView(context);
		// Weight 8 with a match-parent height lets the ScrollView shrink by the height of the
		// unweighted button panel, so the buttons stay on screen while the form scrolls.
		params.weight = 8;
		scrollView.setLayoutParams(params);
		LinearLayout scrollHolder = getFeedbackForm(context);
		scrollView.addView(scrollHolder);
		addView(scrollView);
		LinearLayout buttonLayout = getButtonPanal(context, ++id, "zubhium_button_panal");
		Button positive = getButton(context, ++id, "zubhium_send", positive_button);
		Button negative = getButton(context, ++id, "zubhium_cancel", negative_button);
		// Cancel is added first, so in the panel's default horizontal orientation it sits to the
		// left of Send.
		buttonLayout.addView(negative);
		buttonLayout.addView(positive);
		addView(buttonLayout);

	}

	private LinearLayout getButtonPanal(Context context, int id, String tag)
	{
		LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setLayoutParams(getMatchWrapContent());
		buttonLayout.setPadding(0, tv_padding, 0, tv_padding);
		buttonLayout.setBackgroundResource(android.R.color.darker_gray);
		return buttonLayout;
	}

	private LinearLayout getFeedbackForm(Context context)
	{
		// Tags the outer VesselView itself, not the form container built below.
		setTag("zubhium_parent");
		LinearLayout.LayoutParams params = getMatchWrapContent();
		LinearLayout scrollHolder = new LinearLayout(context);
		scrollHolder.setLayoutParams(params);
		scrollHolder.setOrientation(LinearLayout.VERTICAL);

		// If VesselUtils.getAppVersion returns 1.0, the title reads "Submit Feedback (v1.0 )"; it
		// is kept to one line and ellipsized at the end.
		TextView tv = getTextView(context, ++id, "form_title", form_title + " (v" + VesselUtils.getAppVersion(context)
				+ " )");
		tv.setTypeface(Typeface.DEFAULT_BOLD);
		tv.setTextSize(size + 2);
		tv.setEllipsize(TextUtils.TruncateAt.END);
		tv.setSingleLine();
		scrollHolder.addView(tv);

		View jump_line = getDivider(context, ++id, "divider1");
		scrollHolder.addView(jump_line);
		// Argument 1 is a line count: the email field is fixed at one line, while the feedback
		// field below gets 5.
		EditText editTextEmail = getEditView(context, ++id, "zubhium_email", 1, email_hint);
		editTextEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		scrollHolder.addView(editTextEmail);

		Spinner spinner = getSpinner(context, ++id, "zubhium_feedback_category", categories);
		scrollHolder.addView(spinner);

		EditText editTextFeedBack = getEditView(context, ++id, "zubhium_feedback", 5, feedback_hint);
		scrollHolder.addView(editTextFeedBack);
		View jump_line1 = getDivider(context, ++id, "divider2");
		scrollHolder.addView(jump_line1);

		CheckBox checkbox = getCheckbox(context, ++id, "zubhium_addinfo_checkbox", additional_info_checkbox);
		scrollHolder.addView(checkbox);

		return scrollHolder;
	}

	private Button getButton(Context context, int id, String key, String title)
	{
		Button b = new Button(context);
		LinearLayout.LayoutParams params = getMatchWrapContent();
		b.setLayoutParams(params);
		b.setGravity(Gravity.CENTER);
		b.setTypeface(Typeface.DEFAULT_BOLD);
		b.setMaxLines(2);
		b.setId(id);
		b.setText(title);
		b.setTag(key);
		// Both buttons get weight 1, so they split the panel row evenly. The button keeps this
		// params object, so setting weight after setLayoutParams still takes effect.
		params.weight = 1;
		return b;
	}

	TextView getTextView(Context context, int id, String tag, String display_text)
	{
		TextView tv = new TextView(context);
		tv.setPadding(tv_padding, tv_padding, tv_padding, tv_padding);
		tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		tv.setTextColor(Color.WHITE);
		tv.setLayoutParams(getMatchWrapContent());
		tv.setId(id);
		tv.setText(display_text);
		tv.setTag(tag);
		tv.setTextSize(size);
		return tv;
	}

	/**
	 * type is used as a line count: setLines and setMaxLines both receive it, which fixes the
	 * field's height at that many lines.
	 */
	EditText getEditView(Context context, int id, String tag, int type, String hint_text)
	{

		EditText editText = new EditText(context);
		editText.setLayoutParams(getMatchWrapContent());
		editText.setEms(10);
		editText.setId(id);
		editText.setTag(tag);
		editText.setLines(type);
		editText.setMaxLines(type);
		editText.setTextColor(Color.WHITE);
		editText.setHint(hint_text);
		return editText;
	}

	CheckBox getCheckbox(Context context, int id, String tag, String display_text)
	{
		CheckBox checkBox = new CheckBox(context);
		checkBox.setLayoutParams(getMatchWrapContent());
		checkBox.setId(id);
		checkBox.setTag(tag);
		checkBox.setText(display_text);
		checkBox.setTextColor(Color.WHITE);
		// Starts checked, so including device details is the default.
		checkBox.setChecked(true);
		return checkBox;
	}

	View getDivider(Context context, int id, String tag)
	{
		View jump_line = new View(context);
		// Full-width view 2 pixels tall with 5 pixels of margin above and below, drawn by its
		// background color.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getMatchLayout(), 2);
		params.setMargins(0, 5, 0, 5);
		jump_line.setLayoutParams(params);
		jump_line.setId(id);
		jump_line.setTag(tag);
		jump_line.setBackgroundColor(0xff33B5E5);
		return jump_line;
	}

	Spinner getSpinner(Context context, int id, String tag, String[] categories)
	{
		Spinner spinner = new Spinner(context);
		spinner.setLayoutParams(getMatchWrapContent());
		spinner.setId(id);
		spinner.setTag(tag);

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,
				categories);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setBackgroundColor(0xffCCCCCC);
		spinner.setSelection(0);
		spinner.setAdapter(dataAdapter);

		return spinner;
	}

	private LinearLayout.LayoutParams getMatchParent()
	{
		return new LinearLayout.LayoutParams(getMatchLayout(), getMatchLayout());
	}

	private LinearLayout.LayoutParams getWrapContent()
	{
		return new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	private LinearLayout.LayoutParams getMatchWrapContent()
	{
		return new LinearLayout.LayoutParams(getMatchLayout(), LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Returns FILL_PARENT before API 8 and MATCH_PARENT from then on; both constants have the
	 * value -1, so either choice fills the parent.
	 */
	public static int getMatchLayout()
	{
		if (VesselUtils.getVersion() < Build.VERSION_CODES.FROYO)
			return LayoutParams.FILL_PARENT;
		else
			return LayoutParams.MATCH_PARENT;
	}

}
