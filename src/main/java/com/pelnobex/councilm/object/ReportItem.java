package com.pelnobex.councilm.object;

/**
 * One line of the report dialog: a report option and what the user gave for it, a String for
 * DESC, an ArrayList of photo Uris for PHOTO, a CouncilAddress for ADDRESS; null until given.
 */
public class ReportItem {

	private ReportItOption option;
	private Object data;

	public ReportItem(ReportItOption option) {
		this.option = option;
	}

	public String getType() {
		return option.getType();
	}

	public String getTitle() {
		return option.getDescription();
	}

	/** The option's link: for ADDRESS, the address search service. */
	public String getLink() {
		return option.getLink();
	}

	public boolean isMandatory() {
		return option.isMandatory();
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
