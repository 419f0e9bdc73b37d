/*
 * Holds one address attached to a user profile: profile and property ids, the user's server email,
 * the address text, postcode, a property category and a flag for entries that are not real
 * addresses. Values are only stored and returned, with no validation or conversion.
 */
package com.pelnobex.councilm.object;

public class ProfileAddress {
	private String profileid;
	private String propertyid;
	private String user_server_email;
	private String address;
	private String postcode;
	private String propertyCategory;
	private boolean isNotRealAddress ;


	/**
	 * Arguments are stored as given, nulls included. The category parameter comes last, after the
	 * not-real-address flag, which differs from the order of the fields.
	 */
	public ProfileAddress(String profileid, String propertyID,
			String userEmail, String address, String postcode,boolean isNotRealAddress,String propertyCategory) {
		this.profileid = profileid;
		this.propertyid = propertyID;
		this.user_server_email = userEmail;
		this.address = address;
		this.postcode = postcode;
		this.propertyCategory = propertyCategory;
		this.isNotRealAddress = isNotRealAddress;
	}
	
	public String getPropertyCategory() {
		return propertyCategory;
	}

	public void setPropertyCategory(String propertyCategory) {
		this.propertyCategory = propertyCategory;
	}

	public String getProfileid() {
		return profileid;
	}


	public void setProfileid(String profileid) {
		this.profileid = profileid;
	}

	public String getPropertyid() {
		return propertyid;
	}


	public void setPropertyid(String propertyid) {
		this.propertyid = propertyid;
	}


	public String getAddress() {
		return address;
	}


	public void setAddress(String address) {
		this.address = address;
	}

	public String getUser_server_email() {
		return user_server_email;
	}

	public void setUser_server_email(String user_server_email) {
		this.user_server_email = user_server_email;
	}


	public String getPostcode() {
		return postcode;
	}

	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}

	/**
	 * Set only through the constructor or setNotRealAddress; nothing here derives it from the
	 * address or postcode.
	 */
	public boolean isNotRealAddress() {
		return isNotRealAddress;
	}

	public void setNotRealAddress(boolean isNotRealAddress) {
		this.isNotRealAddress = isNotRealAddress;
	}
	
	
}
