// Stand-in for Google Play services location's LocationListener: hears the fixes that the
// FusedLocationApi stand-in hands on from the device's LocationManager.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
