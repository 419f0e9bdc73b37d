/*
 * Holds one calendar event and moves it between a database Cursor row and ContentValues using the
 * same column names, so a row written by toContentValues can be read back by the Cursor
 * constructor. The three dates are stored as epoch milliseconds from getTime() and rebuilt with
 * new Date(long). Most text getters pass through getEmptyString and turn null into "", while
 * getLegendCol, getEventRef, getLocRef, getLocAdd2, getRefDate and getCalendarName return the
 * stored value as is. Items sort by start time through compareTo, and the class is Serializable,
 * so it can be passed whole as a serialized object.
 */
package com.pelnobex.campusm.calendar;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

public class CalendarItem implements Serializable, Comparable<CalendarItem> {
	/**
	 * -1 marks an item that has no row id yet; toContentValues leaves the id column out while id
	 * is negative.
	 */
	private int id = -1;
	private String calendarName;
	/**
	 * Stored under the lowercase column "itemorder", unlike the camel-case names of most other
	 * columns.
	 */
	private int itemOrder;

	private Date calDate;
	private String desc1;
	private String desc2;
	private String desc3;
	private String duration;
	private String durationUnit;
	private Date end;
	private String legendCol;
	private String locAdd1;
	private String locAdd2;
	private String locAddPostCode;
	private String locCode;
	private String locWorkTel;
	private Date start;

	private String teacherName;
	private String teacherEmail;
	private String eventRef;
	private String locRef;
	private String refDate;

	private static final long serialVersionUID = 1751406115638652394L;

	public CalendarItem() {

	}

	/**
	 * Reads the current row of the cursor. Column names must match those written by
	 * toContentValues, including the lowercase "refdate" and "itemorder". locRef is never read
	 * here, so it stays null after a load.
	 */
	public CalendarItem(Cursor cursor) {
		id = cursor.getInt(cursor.getColumnIndex("id"));
		calendarName = cursor.getString(cursor.getColumnIndex("calendarName"));

		refDate = cursor.getString(cursor.getColumnIndex("refdate"));
		itemOrder = cursor.getInt(cursor.getColumnIndex("itemorder"));

		try {
			// Each date is read in its own try block, so if reading one column throws, the trace
			// is printed, that date stays null, and the remaining columns still load.
			calDate = new Date(cursor.getLong(cursor.getColumnIndex("calDate")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			end = new Date(cursor.getLong(cursor.getColumnIndex("end")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			start = new Date(cursor.getLong(cursor.getColumnIndex("start")));
		} catch (Exception e) {
			e.printStackTrace();
		}

		desc1 = cursor.getString(cursor.getColumnIndex("desc1"));
		desc2 = cursor.getString(cursor.getColumnIndex("desc2"));
		desc3 = cursor.getString(cursor.getColumnIndex("desc3"));
		duration = cursor.getString(cursor.getColumnIndex("duration"));
		durationUnit = cursor.getString(cursor.getColumnIndex("durationUnit"));
		legendCol = cursor.getString(cursor.getColumnIndex("legendCol"));
		locAdd1 = cursor.getString(cursor.getColumnIndex("locAdd1"));
		locAdd2 = cursor.getString(cursor.getColumnIndex("locAdd2"));
		locAddPostCode = cursor.getString(cursor.getColumnIndex("locAddPostCode"));
		locCode = cursor.getString(cursor.getColumnIndex("locCode"));
		locWorkTel = cursor.getString(cursor.getColumnIndex("locWorkTel"));
		teacherName = cursor.getString(cursor.getColumnIndex("teacherName"));
		teacherEmail = cursor.getString(cursor.getColumnIndex("teacherEmail"));
		eventRef = cursor.getString(cursor.getColumnIndex("eventRef"));
		refDate = cursor.getString(cursor.getColumnIndex("refdate"));
	}

	/**
	 * Null-to-empty mapping used by the text getters, for example desc1 == null makes getDesc1()
	 * return "" instead of null.
	 */
	private String getEmptyString(String instr) {
		if(instr==null)
			return "";
		return instr;
	}
	
	public Date getCalDate() {
		return calDate;
	}

	public void setCalDate(Date calDate) {
		this.calDate = calDate;
	}

	public String getDesc1() {
		return getEmptyString(desc1);
	}

	public String getDesc2() {
		return getEmptyString(desc2);
	}

	public String getDesc3() {
		return getEmptyString(desc3);
	}

	public void setDesc1(String desc1) {
		this.desc1 = desc1;
	}

	public void setDesc2(String desc2) {
		this.desc2 = desc2;
	}

	public void setDesc3(String desc3) {
		this.desc3 = desc3;
	}

	public String getDuration() {
		return getEmptyString(duration);
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getDurationUnit() {
		return getEmptyString(durationUnit);
	}

	public void setDurationUnit(String durationUnit) {
		this.durationUnit = durationUnit;
	}

	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	public String getLegendCol() {
		// Unlike most text getters, this one does not go through getEmptyString, so it can return
		// null.
		return legendCol;
	}

	public void setLegendCol(String legendCol) {
		this.legendCol = legendCol;
	}

	public String getLocAdd1() {
		return getEmptyString(locAdd1);
	}

	public void setLocAdd1(String locAdd1) {
		this.locAdd1 = locAdd1;
	}

	public String getLocAddPostCode() {
		return getEmptyString(locAddPostCode);
	}

	public void setLocAddPostCode(String locAddPostCode) {
		this.locAddPostCode = locAddPostCode;
	}

	public String getLocCode() {
		return getEmptyString(locCode);
	}

	public void setLocCode(String locCode) {
		this.locCode = locCode;
	}

	public String getLocWorkTel() {
		return getEmptyString(locWorkTel);
	}

	public void setLocWorkTel(String locWorkTel) {
		this.locWorkTel = locWorkTel;
	}

	public Date getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = start;
	}

	

	public String getTeacherEmail() {
		return getEmptyString(teacherEmail);
	}

	public void setTeacherEmail(String teacherEmail) {
		this.teacherEmail = teacherEmail;
	}

	public String getTeacherName() {
		return getEmptyString(teacherName);
	}

	public void setTeacherName(String teacherName) {
		this.teacherName = teacherName;
	}

	public String getEventRef() {
		return eventRef;
	}

	public void setEventRef(String eventRef) {
		this.eventRef = eventRef;
	}

	public String getLocRef() {
		return locRef;
	}

	public void setLocRef(String locRef) {
		this.locRef = locRef;
	}


	public String getLocAdd2() {
		// Returned without getEmptyString, so an unset locAdd2 gives null even though locAdd1
		// gives "".
		return locAdd2;
	}

	public void setLocAdd2(String locAdd2) {
		this.locAdd2 = locAdd2;
	}

	public String getRefDate() {
		return refDate;
	}

	public void setRefDate(String refDate) {
		this.refDate = refDate;
	}

	public int getItemOrder() {
		return itemOrder;
	}

	public void setItemOrder(int itemOrder) {
		this.itemOrder = itemOrder;
	}

	public String getCalendarName() {
		return calendarName;
	}

	public void setCalendarName(String calendarName) {
		this.calendarName = calendarName;
	}

	/**
	 * Builds the row to insert or update. calDate, end and start must be non-null, because
	 * getTime() is called on each of them. locRef is not stored, so it does not survive a save
	 * and reload.
	 */
	public ContentValues toContentValues(){
		ContentValues out = new ContentValues();
		// Example: a new item keeps id -1 and produces no "id" key, while an item loaded with id 5
		// produces id=5 in the values.
		if(id>=0)
			out.put("id", id);
		out.put("itemorder", itemOrder);
		out.put("calendarName", calendarName);
		// Saved as a long of milliseconds, matching cursor.getLong plus new Date(long) in the
		// Cursor constructor; a null calDate throws NullPointerException here.
		out.put("calDate", calDate.getTime());
		out.put("desc1", desc1);
		out.put("desc2", desc2);
		out.put("desc3", desc3);
		out.put("duration", duration);
		out.put("durationUnit", durationUnit);
		out.put("end", end.getTime());
		out.put("legendCol", legendCol);
		out.put("locAdd1", locAdd1);
		out.put("locAdd2", locAdd2);
		out.put("locAddPostCode", locAddPostCode);
		out.put("locCode", locCode);
		out.put("locWorkTel", locWorkTel);
		out.put("start", start.getTime());
		out.put("teacherName", teacherName);
		out.put("teacherEmail", teacherEmail);
		out.put("eventRef", eventRef);
		// Written under "refdate" in lowercase, the same name the Cursor constructor reads.
		out.put("refdate", refDate);
		return out;
	}

	@Override
	public int compareTo(CalendarItem another) {

		// Sorts ascending by start time in milliseconds, comparing the longs directly instead of
		// casting their difference to int. Example: starts at 1000 and 2000 give -1, equal starts
		// give 0. Both items must have a non-null start.
		return start.getTime() > another.getStart().getTime() ? 1
				: (start.getTime() < another.getStart().getTime() ? -1 : 0);
	}

}
