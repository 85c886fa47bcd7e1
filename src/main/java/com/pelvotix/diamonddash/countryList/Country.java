/*
 * Holds one country's code, display name and flag bitmap, ordered by name when sorted.
 */
package com.pelvotix.diamonddash.countryList;

import android.graphics.Bitmap;

public class Country implements Comparable<Country> {
	public String name = null;
	public String code = null;
	public Bitmap flagBitmap = null;
	
    @Override
    public int compareTo(Country country) {
        return name.compareTo(country.name);
    }
}
