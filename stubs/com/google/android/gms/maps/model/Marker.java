// Stand-in for Google Play services maps' Marker: a marker kept by the GoogleMap stand-in; nothing
// is drawn.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

	private final List<Marker> owner;
	private final LatLng position;

	// Made by GoogleMap.addMarker, which passes the map's list of markers.
	public Marker(List<Marker> owner, LatLng position) {
		this.owner = owner;
		this.position = position;
	}

	public LatLng getPosition() {
		return position;
	}

	public void remove() {
		owner.remove(this);
	}
}
