package com.pelnobex.campusm.object;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

/**
 * One row of the userAlerts table: _message holds the title (DataHelper.getAlertByTitle searches
 * it), _note the message body, _origdate the date as the server sent it and _date its time in
 * milliseconds (the newest first order). _id is the table's own.
 */
public class Alert implements Serializable {

	private static final long serialVersionUID = 1L;

	private String code;
	private String title;
	private String message;
	private boolean read;
	private long date;
	private String origDate;

	public Alert(Cursor cursor) {
		code = cursor.getString(cursor.getColumnIndex("_code"));
		title = cursor.getString(cursor.getColumnIndex("_message"));
		message = cursor.getString(cursor.getColumnIndex("_note"));
		read = cursor.getInt(cursor.getColumnIndex("_read")) == 1;
		date = cursor.getLong(cursor.getColumnIndex("_date"));
		origDate = cursor.getString(cursor.getColumnIndex("_origdate"));
	}

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("_code", code);
		values.put("_message", title);
		values.put("_note", message);
		values.put("_read", read ? 1 : 0);
		values.put("_date", date);
		values.put("_origdate", origDate);
		return values;
	}

	public String getCode() {
		return code;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	/** The date as sent, for DateHelper.getCalFromStringIncludeTimeZone. */
	public String getFormattedDate() {
		return origDate;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}
}
