/*
 * An array adapter for a country spinner that draws the closed spinner and each drop-down row the
 * same way. It fills the layout's flag image and name text from the Country at that position.
 */
package com.pelvotix.diamonddash.countryList;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvotix.diamonddash.R;

import java.util.List;

/**
 * Shows each country of the spinner with its flag and name, in the given item layout.
 */
public class CountrySpinnerAdapter extends ArrayAdapter<Country> {
	private final Activity mActivity;
	private final int mLayoutId;

	public CountrySpinnerAdapter(Activity activity, int layoutId, List<Country> countries) {
		super(activity, layoutId, countries);
		mActivity = activity;
		mLayoutId = layoutId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return countryView(position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return countryView(position, convertView, parent);
	}

	private View countryView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused and only refilled, so every field must be set on each call;
		// otherwise values left from another country would show.
		View view = convertView;
		if (view == null) {
			view = mActivity.getLayoutInflater().inflate(mLayoutId, parent, false);
		}
		Country country = getItem(position);
		((ImageView) view.findViewById(R.id.country_flag)).setImageBitmap(country.flagBitmap);
		TextView name = (TextView) view.findViewById(R.id.country_name);
		name.setText(country.name);
		// The size comes in pixels from CountrySpinner's shared static field, so all rows follow
		// one value.
		name.setTextSize(TypedValue.COMPLEX_UNIT_PX, CountrySpinner.countryTextSize);
		return view;
	}
}
