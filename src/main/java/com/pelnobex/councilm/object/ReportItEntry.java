/*
 * Describes one item within a report-it category: its type, text, link, sort position and whether
 * feedback alerts apply, with its options and personal-detail fields held as child lists. Only the
 * entry's own columns are read from a Cursor or written to ContentValues. The two lists start
 * empty and are filled through addOption, setOptions and setPersonalDetails.
 */
package com.pelnobex.councilm.object;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

public class ReportItEntry {

	/**
	 * A dbId of -1 means not stored yet and keeps _id out of the row. A categoryId of -1 means no
	 * parent is set, and it is written as is.
	 */
	private int dbId = -1;
	private int categoryId = -1;
	private int sortOrder = 0;
	private String type;
	private String description;
	private String link;
	private boolean feedbackAlerts;
	private ArrayList<ReportItOption> options = new ArrayList<ReportItOption>();
	private ArrayList<ReportItPersonalDetail> personalDetails = new ArrayList<ReportItPersonalDetail>();
	

	public ReportItEntry() {
	}
	
	/**
	 * Reads by position: _id, category id, sortOrder, type, description, link, then feedback
	 * alerts. Any non-zero alert value, such as 1 or 2, means true.
	 */
	public ReportItEntry (Cursor cursor) {
		dbId = cursor.getInt(0);
		categoryId = cursor.getInt(1);
		sortOrder = cursor.getInt(2);
		type = cursor.getString(3);
		description = cursor.getString(4);
		link = cursor.getString(5);
		if (cursor.getInt(6) == 0 ) {
			feedbackAlerts = false;
		}
		else {
			feedbackAlerts = true;
		}
	}

	/**
	 * Column names carry leading underscores for category id, type and link but not for sortOrder,
	 * description or feedbackAlerts.
	 */
	public ContentValues toContentValues() {
		ContentValues out = new ContentValues();
		if (dbId >= 0) {out.put("_id", dbId);}
		out.put("_categoryId", categoryId);
		out.put("sortOrder", sortOrder);
		out.put("_type", type);
		out.put("description", description);
		out.put("_link", link);
		// Written as a Boolean, while the cursor constructor reads it back by position as an
		// integer.
		out.put("feedbackAlerts", feedbackAlerts);
		return out;
	}


	public int getDbId() {
		return dbId;
	}

	public void setDbId(int dbId) {
		this.dbId = dbId;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public boolean isFeedbackAlerts() {
		return feedbackAlerts;
	}

	public void setFeedbackAlerts(boolean feedbackAlerts) {
		this.feedbackAlerts = feedbackAlerts;
	}

	/**
	 * Returns the live list. With no add method for personal details, callers add through this
	 * list or replace it with setPersonalDetails.
	 */
	public ArrayList<ReportItPersonalDetail> getPersonalDetails() {
		return personalDetails;
	}

	public void setPersonalDetails(ArrayList<ReportItPersonalDetail> personalDetails) {
		this.personalDetails = personalDetails;
	}
	
    public void addOption (ReportItOption option) {
    	this.options.add(option);
    }

	public ArrayList<ReportItOption> getOptions() {
		return options;
	}

	public void setOptions(ArrayList<ReportItOption> options) {
		this.options = options;
	}
	
   
}
