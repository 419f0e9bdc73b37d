// Stand-in for Google Play services maps' Circle: a circle kept by the GoogleMap stand-in; nothing
// is drawn.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {

	private final List<Circle> owner;
	private final LatLng center;
	private final double radius;

	// Made by GoogleMap.addCircle, which passes the map's list of circles.
	public Circle(List<Circle> owner, LatLng center, double radius) {
		this.owner = owner;
		this.center = center;
		this.radius = radius;
	}

	public double getRadius() {
		return radius;
	}

	public void remove() {
		owner.remove(this);
	}
}
