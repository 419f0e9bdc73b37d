package com.pelnobex.campusm.localSearch;

/**
 * One search hit. DataType: 0 menu item, 1 pocket guide, 2 location, 3 alert, 4 file, 5 folder.
 * Actions is the campusm:// URL run when the hit is tapped.
 */
public class cmSearchResultData {
	private String desc;
	private String iconURL;
	private String actions;
	private String menuCode;
	private int dataType;
	// The map lists compare section titles with equals, so a hit without one groups under "".
	private String sectionTitle = "";
	private String parentId;
	private String detail;
	private String subTitle;

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getIconURL() {
		return iconURL;
	}

	public void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}

	public String getActions() {
		return actions;
	}

	public void setActions(String actions) {
		this.actions = actions;
	}

	public String getMenuCode() {
		return menuCode;
	}

	public void setMenuCode(String menuCode) {
		this.menuCode = menuCode;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public String getSectionTitle() {
		return sectionTitle;
	}

	public void setSectionTitle(String sectionTitle) {
		this.sectionTitle = sectionTitle;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}
}
