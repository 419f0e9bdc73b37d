/*
 * Holds one option of a report-it entry: its type, description, link, sort position and whether it
 * is mandatory. It maps to and from storage, with the Cursor constructor reading columns by
 * position and toContentValues writing them by name. entryId links the option to its parent entry.
 */
package com.pelnobex.councilm.object;

import android.content.ContentValues;
import android.database.Cursor;

public class ReportItOption {

	/**
	 * -1 means not yet stored, and toContentValues then leaves _id out. entryId, by contrast, is
	 * written even when it is still -1.
	 */
	private int dbId = -1;
	private int entryId = -1;
	private int sortOrder;
	private String type;
	private String description;
	private boolean isMandatory;
	private String link;
	
	public ReportItOption() {
		
	}
	
	/**
	 * Reads columns by position: _id, entryId, sortOrder, type, description, mandatory, link. Any
	 * non-zero value in column 5 makes the option mandatory.
	 */
	public ReportItOption (Cursor cursor) {
		dbId = cursor.getInt(0); 
		entryId = cursor.getInt(1);
		sortOrder = cursor.getInt(2);
		type = cursor.getString(3);
		description = cursor.getString(4);
		if (cursor.getInt(5) == 0 ) {
			isMandatory = false;
		}
		else {
			isMandatory = true;
		}
		link = cursor.getString(6);		
	}
	
	/**
	 * isMandatory is written as a Boolean under _mandatory, and the cursor constructor reads that
	 * column back as an integer where non-zero means true. The _id key appears only for a
	 * non-negative dbId.
	 */
	public ContentValues toContentValues() {
		ContentValues out = new ContentValues();
		if (dbId >= 0) {out.put("_id", dbId);}
		out.put("_entryId", entryId);
		out.put("sortOrder", sortOrder);
		out.put("_type", type);
		out.put("description", description);
		out.put("_mandatory", isMandatory);
		out.put("_link", link);
		return out;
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

	public boolean isMandatory() {
		return isMandatory;
	}

	public void setMandatory(boolean isMandatory) {
		this.isMandatory = isMandatory;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

}
