// Stand-in for Google Play services location's LocationRequest: how often fixes are wanted.
package com.google.android.gms.location;

public final class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;

	private long interval = 3600000;
	private long fastestInterval = 600000;
	private int priority = PRIORITY_HIGH_ACCURACY;

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		fastestInterval = millis;
		return this;
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	// The least time between fixes that the FusedLocationApi stand-in asks the device for.
	long getFastestInterval() {
		return Math.min(interval, fastestInterval);
	}
}
