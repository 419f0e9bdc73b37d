/*
 * Groups report-it entries under a described, sortable category tied to a profile, and maps the
 * category's own columns to and from storage. Entries live only in memory: the cursor constructor
 * does not load them and toContentValues does not write them. Callers fill them with addEntry or
 * setEntries.
 */
package com.pelnobex.councilm.object;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

public class ReportItCategory {

	/**
	 * -1 marks a category not yet stored; toContentValues then omits _id.
	 */
	private int dbId = -1;
	private String profileId;
	private String description;
	private int sortOrder;
	private ArrayList<ReportItEntry> entries = new ArrayList<ReportItEntry>();


	public ReportItCategory() {
		this.dbId = -1;
		this.description = null;
		this.sortOrder = 0;
	}

	/**
	 * Reads by column position: 0 _id, 1 description, 2 sortOrder, 3 profileId, so the query must
	 * select them in that order.
	 */
	public ReportItCategory(Cursor cursor) {
		dbId = cursor.getInt(0);
		description = cursor.getString(1);
		sortOrder = cursor.getInt(2);
		profileId = cursor.getString(3);
	}

	public int getDbId() {
		return dbId;
	}

	public void setDbId(int dbId) {
		this.dbId = dbId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	/**
	 * Returns the list itself, so changes the caller makes show in this category.
	 */
	public ArrayList<ReportItEntry> getEntries() {
		return entries;
	}

	public void setEntries(ArrayList<ReportItEntry> entries) {
		this.entries = entries;
	}

	public void addEntry(ReportItEntry entry) {
		this.entries.add(entry);
	}

	public String getProfileId() {
		return profileId;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	public ContentValues toContentValues() {
		ContentValues out = new ContentValues();
		if (dbId >= 0) {out.put("_id", dbId);}
		out.put("description", description);
		out.put("sortOrder", sortOrder);
		out.put("profileId", profileId);
		return out;
	}

}
