package com.pelnobex.campusm.recent;

/**
 * One row of the positionActionLocation table: a location reference with its description and
 * image.
 */
public class PositionActionLocation {

	private String locRef;
	private String desc;
	private String img;

	public void setLocRef(String locRef) {
		this.locRef = locRef;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setImg(String img) {
		this.img = img;
	}
}
