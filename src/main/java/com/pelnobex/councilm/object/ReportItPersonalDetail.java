/*
 * Holds one personal-detail field requested by a report-it entry: its value and entry strings,
 * sort position and mandatory flag. It is mapped to and from storage the same way as
 * ReportItOption: read from a Cursor by position, written to ContentValues by name.
 */
package com.pelnobex.councilm.object;

import android.content.ContentValues;
import android.database.Cursor;

public class ReportItPersonalDetail {

	/**
	 * -1 marks a detail not yet stored, and its _id is left out of the row. entryId links to the
	 * parent entry and is written even at -1.
	 */
	private int dbId = -1;
	private int entryId = -1;
	private String value;
	private int sortOrder;
	private boolean mandatory;
	private String entry;
	

	public ReportItPersonalDetail() {
	}
	
	/**
	 * Reads columns by position: _id, entryId, sortOrder, value, mandatory, entry. Any non-zero
	 * value in column 4 makes it mandatory.
	 */
	public ReportItPersonalDetail (Cursor cursor) {
		dbId = cursor.getInt(0);
		entryId = cursor.getInt(1); 
		sortOrder = cursor.getInt(2);
		value = cursor.getString(3);
		
		if (cursor.getInt(4) == 0 ) {
			mandatory = false;
		}
		else {
			mandatory = true;
		}
		entry = cursor.getString(5);
	}


	public int getDbId() {
		return dbId;
	}

	public void setDbId(int dbId) {
		this.dbId = dbId;
	}

	public int getEntryId() {
		return entryId;
	}

	public void setEntryId(int entryId) {
		this.entryId = entryId;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	public String getEntry() {
		return entry;
	}

	public void setEntry(String entry) {
		this.entry = entry;
	}

	/**
	 * mandatory goes in as a Boolean, while the cursor constructor reads it back from position 4
	 * as an integer. Column names differ from the field names by a leading underscore on entryId,
	 * value, mandatory and entry.
	 */
	public ContentValues toContentValues() {
		ContentValues out = new ContentValues();
		if (dbId >= 0) {out.put("_id", dbId);}
		out.put("_entryId", entryId);
		out.put("sortOrder", sortOrder);
		out.put("_value", value);
		out.put("_mandatory", mandatory);
		out.put("_entry", entry);
		return out;
	}

}
