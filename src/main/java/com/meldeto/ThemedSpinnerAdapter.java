/*
 * Adapts a list of maps to a Spinner, showing each map's "_value" text and tagging the closed view
 * with its "_id". When themed is false, text, divider and drop-down background colors come from
 * the session color scheme; when true, default text colors are kept and a light gray divider is
 * used.
 */
package com.meldeto;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.app.model.AppState;
import com.paptap.pt390037.R;

import devTools.AppUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThemedSpinnerAdapter extends SimpleAdapter {
	public boolean selected = false;
	public boolean themed;
	private Activity activity;

	public ThemedSpinnerAdapter(Activity context, List<? extends Map<String, ?>> list, int resource, String[] from, int[] to, boolean themed) {
		super(context, list, resource, from, to);
		this.themed = themed;
		this.activity = context;

	}

	/**
	 * Creates the View shown for the selected Spinner element
	 */

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The closed view always uses custom_spinner_item_text, reusing convertView when one is
		// supplied.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.custom_spinner_item_text, parent, false);
		}
		// Each list entry must be a HashMap, or this cast throws ClassCastException.
		HashMap<String, ?> data = (HashMap<String, ?>) this.getItem(position);

		TextView tv = (TextView) convertView.findViewById(R.id.text1);
		tv.setText((String) data.get("_value"));

		if (!themed) {
			tv.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
		}
		// Callers can read the selected item's id from the returned view's tag.
		convertView.setTag(data.get("_id"));
		return convertView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Drop-down rows use the constructor's resource and from/to binding, which must contain a
		// view with id text1.
		View v = super.getView(position, convertView, parent);
		// The drop-down parent is assumed to be a ListView; its divider is set on every row call.
		ListView listView = (ListView) parent;
		if (!themed) {
			listView.setDivider(new ColorDrawable(AppUtils.colorFromString(AppState.Session.ColorScheme.getTextColor())));
		} else {
			listView.setDivider(new ColorDrawable(ContextCompat.getColor(activity, R.color.purchaceGrayLight)));
		}
		// Divider height and the padding below are raw pixel values.
		listView.setDividerHeight(1);
		TextView tv = (TextView) v.findViewById(R.id.text1);
		tv.setPadding(10, 5, 10, 5);

		if (!themed) {
			tv.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
			// Color.parseColor throws IllegalArgumentException if the scheme's color string cannot
			// be parsed.
			parent.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getBackgroundColor()));
		}
		return v;
	}
}
