package com.pelnobex.councilm.object;

import java.util.HashMap;

/**
 * A property found by the address (postcode) service, with its position and the roles that
 * decide which profiles it matches (roles: key "roleName" → a name, a list or a map). The
 * distance argument (0 from every caller) is not kept.
 */
public class CouncilAddress {

	private String propertyId;
	private String address;
	private String category;
	private String postcode;
	private double latitude;
	private double longitude;
	private HashMap<String, Object> roles;

	public CouncilAddress(String propertyId, String address, String category, String postcode, double distance, double latitude, double longitude, HashMap<String, Object> roles) {
		this.propertyId = propertyId;
		this.address = address;
		this.category = category;
		this.postcode = postcode;
		this.latitude = latitude;
		this.longitude = longitude;
		this.roles = roles;
	}

	public String getPropertyId() {
		return propertyId;
	}

	public String getAddress() {
		return address;
	}

	public String getCategory() {
		return category;
	}

	public String getPostcode() {
		return postcode;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public HashMap<String, Object> getRoles() {
		return roles;
	}
}
