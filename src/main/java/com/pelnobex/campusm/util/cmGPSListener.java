package com.pelnobex.campusm.util;

import android.location.Location;

/**
 * Receives each location fix that LocationHelper hands out (registered in cmApp.gpsListenerArray).
 */
public interface cmGPSListener {
	void onLocationChange(Location location);
}
