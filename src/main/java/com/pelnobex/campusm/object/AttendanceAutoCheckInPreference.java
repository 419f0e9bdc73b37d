package com.pelnobex.campusm.object;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A profile's choice about automatic attendance check-in, one row of the attendanceAutoCheckIn
 * table: 1 auto check-in on, 0 off, 2 never (stop asking).
 */
public class AttendanceAutoCheckInPreference {

	private String profileId;
	private int preference;

	public AttendanceAutoCheckInPreference(String profileId, int preference) {
		this.profileId = profileId;
		this.preference = preference;
	}

	/**
	 * Reads the row the cursor is on.
	 */
	public AttendanceAutoCheckInPreference(Cursor cursor) {
		this.profileId = cursor.getString(cursor.getColumnIndex("profileId"));
		this.preference = cursor.getInt(cursor.getColumnIndex("_autoPreference"));
	}

	public String getProfileId() {
		return profileId;
	}

	public int getPreference() {
		return preference;
	}

	public boolean isPreference(int preference) {
		return this.preference == preference;
	}

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("profileId", profileId);
		values.put("_autoPreference", preference);
		return values;
	}
}
