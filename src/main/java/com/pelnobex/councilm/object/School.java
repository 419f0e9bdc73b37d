package com.pelnobex.councilm.object;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A school the user picked for school alerts, one row of the flowSchool table (_id, _name,
 * _address). The position and the distance come with a school finder result and are not stored.
 */
public class School {

	private String id;
	private String name;
	private String address;
	private double latitude;
	private double longitude;
	private double distance;

	public School(String id, String name, String address) {
		this.id = id;
		this.name = name;
		this.address = address;
	}

	/**
	 * Reads the flowSchool row the cursor is on.
	 */
	public School(Cursor cursor) {
		this.id = cursor.getString(cursor.getColumnIndex("_id"));
		this.name = cursor.getString(cursor.getColumnIndex("_name"));
		this.address = cursor.getString(cursor.getColumnIndex("_address"));
	}

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("_name", name);
		values.put("_address", address);
		return values;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * The name, which is what the start-up flow page lists.
	 */
	@Override
	public String toString() {
		return name;
	}
}
