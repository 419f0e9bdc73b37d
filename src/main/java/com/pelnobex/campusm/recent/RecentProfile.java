package com.pelnobex.campusm.recent;

/**
 * One row of the RecentProfile table: a profile the user has used, with its description and when.
 */
public class RecentProfile {

	private String profileID;
	/** Written by RecentManager as create_date; profiles are listed in ascending order of it. */
	private long date;
	private String desc;

	public String getProfileID() {
		return profileID;
	}

	public void setProfileID(String profileID) {
		this.profileID = profileID;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
