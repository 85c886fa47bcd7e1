/*
 * Shows a single country picker spinner over the current activity and reports the user's choices
 * to DiamondDashMain. The spinner and the sorted country list are static, so each open after the
 * first shows the same view again instead of building a new one. The list is built lazily from a
 * string array of country codes, and spinner positions are indexes into it. Selection by code is
 * done by scanning that list for the matching position. The spinner exists only after
 * openCountrySpinner has run.
 */
package com.pelvotix.diamonddash.countryList;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Spinner;

import com.pelvotix.diamonddash.DiamondDashMain;
import com.pelvotix.diamonddash.R;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CountrySpinner implements AdapterView.OnItemSelectedListener {

	/**
	 * Created on the first open and kept for the life of the process, so later opens only make it
	 * visible again.
	 */
	private static Spinner countrySelectionSpinner = null;
	/**
	 * Null until first needed, then built once and sorted by display name; an item's index here is
	 * its spinner position.
	 */
	private static List<Country> countryList = null;

	public static final int BACKGROUND_COLOR = Color.rgb(241, 184, 146);
	/**
	 * False until the first selection event, which is swallowed; only later selections reach the
	 * game.
	 */
	public static boolean initialized = false;
	/**
	 * Zero means not yet computed; the first open sets it once from the display's scaled density.
	 */
	public static float countryTextSize = 0;

	/**
	 * Fades in over 1000 ms while growing from half size about the view's centre over 700 ms;
	 * fill-after keeps the final scale.
	 */
	private void animateCountrySpinner() {

		Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(1000);

		Animation scale = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, AnimationSet.RELATIVE_TO_SELF, 0.5f, AnimationSet.RELATIVE_TO_SELF, 0.5f);
		scale.setInterpolator(new DecelerateInterpolator());
		scale.setFillAfter(true);
		scale.setDuration(700);

		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(fadeIn);
		animationSet.addAnimation(scale);

		countrySelectionSpinner.setAnimation(animationSet);
	}

	/**
	 * Limits val to [min, max]. For example, clamp(28, 12, 20) gives 20 and clamp(10.5, 12, 20)
	 * gives 12.
	 */
	public static float clamp(float val, float min, float max) {
		return Math.max(min, Math.min(max, val));
	}
	
	/**
	 * Creates and places the spinner on the first call; later calls only show it again, so the
	 * position and size arguments are then ignored.
	 */
	public void openCountrySpinner(int pos_x, int pos_y, int width, int height) {
		
		// The field starts at 0, so this branch runs only once; the 0.1 threshold avoids comparing
		// a float to zero exactly.
		if(countryTextSize < 0.1f){
			DisplayMetrics outMetrics = new DisplayMetrics();
			((Activity) DiamondDashMain.getActivityContext()).getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
			// 14 sp scaled to pixels, then clamped. A scaledDensity of 2.0 gives 28, stored as 20;
			// a scaledDensity of 0.75 gives 10.5, stored as 12.
			countryTextSize = clamp(14*outMetrics.scaledDensity,12,20);
		}
		
		if (countrySelectionSpinner != null) {		
			countrySelectionSpinner.setVisibility(View.VISIBLE);
			animateCountrySpinner();
		} else {	
			Activity currentActivity = (Activity) DiamondDashMain.getActivityContext();
			// The adapter below is built from countryList, so the list must exist before it is
			// created.
			refreshCountryList();
			countrySelectionSpinner = new Spinner(currentActivity);
	
			// Custom array adapter with color.
			CountrySpinnerAdapter dataAdapter = new CountrySpinnerAdapter(currentActivity, R.layout.country_select_item, countryList);
			countrySelectionSpinner.setPadding(2, 2, 2, 2);
			countrySelectionSpinner.setAdapter(dataAdapter);
	
			// Handle selection
			countrySelectionSpinner.setOnItemSelectedListener(this);
	
			// Background color.
			countrySelectionSpinner.setBackgroundColor(BACKGROUND_COLOR);
			
			countrySelectionSpinner.setOnTouchListener(new View.OnTouchListener() {
				// Notify the game when the picker is opened; the event is not consumed.
				@Override
				public boolean onTouch(View v, MotionEvent e) {
					if(e.getActionMasked() == MotionEvent.ACTION_UP) 
						DiamondDashMain.onShowCountryPickerView();
					return false;
				}
			});
			
			// The WRAP_CONTENT values are overwritten by the explicit width and height; the
			// margins place the top-left corner at (pos_x, pos_y).
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.leftMargin = pos_x;
			layoutParams.topMargin = pos_y;
			layoutParams.width = width;
			layoutParams.height = height;		
			layoutParams.gravity = Gravity.NO_GRAVITY;	
			currentActivity.addContentView(countrySelectionSpinner, layoutParams);		
			animateCountrySpinner();
		}
	}

	/**
	 * GONE hides the view but keeps it, so the next open can show it again with its current
	 * selection.
	 */
	public static void closeCountrySpinner() {
		if (countrySelectionSpinner != null) {
			countrySelectionSpinner.setVisibility(View.GONE);
		}
	}

	/**
	 * Looks up the country at the chosen position. The first call only sets initialized and does
	 * not notify the game.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Makes sure the list exists before indexing it by position.
		refreshCountryList();
		Country country = countryList.get(position);
		if (initialized) {
			DiamondDashMain.onCountrySelected(country.code);
		}
		initialized = true;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Builds the list once and returns the cached list on every later call.
	 */
	private static List<Country> refreshCountryList() {
		if (countryList == null) {
			Resources res = DiamondDashMain.context.getResources();
			List<String> countryCodeList = Arrays.asList(res.getStringArray(R.array.string_array_countrycodes));
			countryList = new ArrayList<Country>(countryCodeList.size());
			for (String code : countryCodeList) {
				Country country = new Country();
				country.code = code;
				// A locale with an empty language and only a region code gives the region's name
				// in the device's default locale, so the names and the sort order depend on the
				// device language.
				country.name = new Locale("", country.code).getDisplayCountry();
				// The drawable name is derived from the code, so "US" looks up a drawable named
				// us_flag; 0 means no such drawable exists.
				int flagImageResID = res.getIdentifier(country.code.toLowerCase(Locale.US) + "_flag", "drawable", DiamondDashMain.context.getPackageName());
				if (flagImageResID == 0) { // Not found
					country.flagBitmap = BitmapFactory.decodeResource(res, R.drawable.com_facebook_close); // Use Facebook close X as flag image.
				} else {
					country.flagBitmap = BitmapFactory.decodeResource(res, flagImageResID);
				}
				countryList.add(country);
			}
			// Sorting by name means spinner positions follow alphabetical display names, not the
			// order of the resource array.
			Collections.sort(countryList);
		}
		return countryList;
	}

	/**
	 * Needs the spinner created by openCountrySpinner; before that the field is null.
	 */
	public static void setEnabled(boolean enabled) {
		countrySelectionSpinner.setEnabled(enabled);
	}

	/**
	 * Selects the default locale's country, falling back to "US" when the locale has no country.
	 */
	public static void selectCurrentCountry() {
		String currentCountry = null;
		Locale currentLocale = Locale.getDefault();
		currentCountry = currentLocale.getCountry();
		if (currentCountry == null || currentCountry.isEmpty()) {
			currentCountry = "US";
		}
		setSelection(currentCountry);
	}

	/**
	 * Moves the spinner to the country with this code; codes not in the list are ignored. The
	 * spinner must already exist.
	 */
	public static void setSelection(String countryCode) {
		if (countryCode != null && countryCode != "") {
			Map.Entry<Integer, Country> countryEntry = findCountry(countryCode);
			if (countryEntry != null) {
				countrySelectionSpinner.setSelection(countryEntry.getKey());
			}
		}
	}

	public static boolean isValidCountryCode(String countryCode) {
		return (countryCode != null && countryCode != "" && findCountry(countryCode) != null);
	}

	/**
	 * Linear scan returning the country together with its list index. Matching is exact and
	 * case-sensitive, so "us" does not match "US"; with duplicate codes the first match wins; no
	 * match gives null.
	 */
	private static Map.Entry<Integer, Country> findCountry(String countryCode) {
		if (countryCode != null && countryCode != "") {
			refreshCountryList();
			Country country;
			int pos = 0;
			Iterator<Country> iterator = countryList.iterator();
			while (iterator.hasNext()) {
				country = iterator.next();
				if (country.code.equals(countryCode)) {
					return new AbstractMap.SimpleEntry<Integer, Country>(pos, country);
				}
				++pos;
			}
		}
		return null;
	}

}
