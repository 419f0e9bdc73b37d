/*
 * Wraps one location row read from a database Cursor. It holds the location codes and name, the
 * beacon's UUID, major and minor identifiers, and flags with frequencies for attendance, web
 * service and touchpoint use. The cursor constructor reads every column by name at the cursor's
 * current row. equals compares only the three beacon identifiers, so objects for different
 * locations that share a beacon match.
 */
package com.pelnobex.councilm.object;

import android.database.Cursor;

public class LocationBeacon {

	private String locRef  ;
	private String posCode ;
	private String locCode ;

	private String beaconUuid  ;
	private String beaconMajor ;
	private String beaconMinor ;
	
	private boolean attendance ;
	
	private boolean webservice ;
	private long webserviceFrequency ;
	
	private boolean touchpoint ;
	private long  touchpointFrequency ;

	private String locationName ;

	/**
	 * The caller must place the cursor on a row first. With a null cursor every field keeps its
	 * default: null strings, false flags and zero frequencies.
	 */
	public LocationBeacon(Cursor cursor) {
		if (cursor != null)
		{
			this.locRef = cursor.getString(cursor.getColumnIndex("locRef"));
			this.posCode = cursor.getString(cursor.getColumnIndex("posCode"));
			this.locCode = cursor.getString(cursor.getColumnIndex("locCode"));
			this.beaconUuid = cursor.getString(cursor.getColumnIndex("beaconUdid"));
			this.beaconMajor = cursor.getString(cursor.getColumnIndex("beaconMajor"));
			this.beaconMinor = cursor.getString(cursor.getColumnIndex("beaconMinor"));
			// Only the value 1 counts as true for these flags, so a stored 2 reads as false.
			this.attendance = (cursor.getInt(cursor.getColumnIndex("beaconAttendance"))==1)?true:false;

			this.webservice = (cursor.getLong(cursor.getColumnIndex("beaconWebservice"))==1)?true:false;
			// Frequencies are read as text. An empty or null value leaves the frequency at 0, and
			// a non-numeric string makes the constructor throw NumberFormatException.
			String webServiceFreq = cursor.getString(cursor.getColumnIndex("beaconWebserviceFrequency"));
			if (webServiceFreq!=null && !webServiceFreq.equals(""))
				this.webserviceFrequency = Long.parseLong(webServiceFreq);

			this.touchpoint = (cursor.getLong(cursor.getColumnIndex("beaconTouchpoint"))==1)?true:false;
			String touchpointFreq = cursor.getString(cursor.getColumnIndex("beaconTouchpointFrequency"));
			if (touchpointFreq!=null && !touchpointFreq.equals(""))
				this.touchpointFrequency = Long.parseLong(touchpointFreq);
			this.locationName = cursor.getString(cursor.getColumnIndex("desc"));
		}
	}

	public String getLocRef() {
		return locRef;
	}
	public void setLocRef(String locRef) {
		this.locRef = locRef;
	}

	public String getPosCode() {
		return posCode;
	}
	public void setPosCode(String posCode) {
		this.posCode = posCode;
	}

	public String getBeaconUuid() {
		return beaconUuid;
	}
	public void setBeaconUuid(String beaconUuid) {
		this.beaconUuid = beaconUuid;
	}

	public String getBeaconMajor() {
		return beaconMajor;
	}
	public void setBeaconMajor(String beaconMajor) {
		this.beaconMajor = beaconMajor;
	}

	public String getBeaconMinor() {
		return beaconMinor;
	}
	public void setBeaconMinor(String beaconMinor) {
		this.beaconMinor = beaconMinor;
	}

	public boolean isWebservice() {
		return webservice;
	}
	public void setWebservice(boolean webservice) {
		this.webservice = webservice;
	}

	public long getWebserviceFrequency() {
		return webserviceFrequency;
	}
	public void setWebserviceFrequency(long webserviceFrequency) {
		this.webserviceFrequency = webserviceFrequency;
	}
	public String getLocationName() {
		return locationName;
	}
	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public boolean isAttendance() {
		return attendance;
	}

	public void setAttendance(boolean attendance) {
		this.attendance = attendance;
	}

	public boolean isTouchpoint() {
		return touchpoint;
	}

	public void setTouchpoint(boolean touchpoint) {
		this.touchpoint = touchpoint;
	}

	public long getTouchpointFrequency() {
		return touchpointFrequency;
	}

	public void setTouchpointFrequency(long touchpointFrequency) {
		this.touchpointFrequency = touchpointFrequency;
	}

	public String getLocCode() {
		return locCode;
	}

	public void setLocCode(String locCode) {
		this.locCode = locCode;
	}

	/**
	 * Matches on UUID, major and minor together. The argument's three values must be non-null,
	 * because equals is called on them.
	 */
	public boolean equals(LocationBeacon lb){
		return (lb.getBeaconUuid().equals(this.beaconUuid)
				&& lb.getBeaconMajor().equals(this.beaconMajor)
				&& lb.getBeaconMinor().equals(this.beaconMinor));
	}

}
