// Stand-in for Google Play services maps' UiSettings: keeps the switches the app sets; nothing is
// drawn, so they change nothing else.
package com.google.android.gms.maps;

public class UiSettings {

	private boolean allGestures = true;
	private boolean zoomControls = true;
	private boolean compass = true;
	private boolean myLocationButton = true;
	private boolean tiltGestures = true;

	UiSettings() {
	}

	public void setAllGesturesEnabled(boolean enabled) {
		allGestures = enabled;
		tiltGestures = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compass = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButton = enabled;
	}

	public void setTiltGesturesEnabled(boolean enabled) {
		tiltGestures = enabled;
	}
}
