package com.pelnobex.campusm.object;

import android.content.Context;

import com.pelnobex.campusm.cbscampus.R;

/**
 * A little helper class that reads screen related information
 * from the conditional value resources
 * integer @integer/screen_orientation
 * integer @integer/screen_size
 */
public class ScreenInformation {

	public static final int ORIENTATION_PORTRAIT = 0;
	public static final int ORIENTATION_LANDSCAPE = 1;
	public static final int SIZE_NORMAL = 0;
	public static final int SIZE_LARGE = 1;
	public static final int SIZE_XLARGE = 2;
	
	
	private Context c;
	/**
	 * The values come from resource qualifiers, so the context's current configuration decides
	 * what is returned.
	 */
	public ScreenInformation(Context c) {
		this.c = c;
	}
	
	/**
	 * Returns one of the SIZE_ constants.
	 */
	public int getScreenSize() {
		return c.getResources().getInteger(R.integer.screen_size);
	}
	
	/**
	 * Returns one of the ORIENTATION_ constants.
	 */
	public int getScreenOrientation() {
		return c.getResources().getInteger(R.integer.screen_orientation);
	}
	
}
