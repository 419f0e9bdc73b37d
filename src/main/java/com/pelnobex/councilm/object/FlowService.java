/*
 * Holds one service of a flow: whether it needs an address, postcode or email, its default and
 * current on state, an endpoint with HTTP credentials, and a capture field/value pair. Objects
 * come from the positional constructor, where the current state starts equal to the default, or
 * from a ContentValues row. The row constructor accepts each require flag as either a Boolean or a
 * number. toContentValues writes the fields back, with the flags as Booleans and isOn as 0 or 1.
 */
package com.pelnobex.councilm.object;

import android.content.ContentValues;

public class FlowService {

	/**
	 * Negative values mark a service not yet stored, and toContentValues then leaves the id out.
	 */
	private int serviceId;
	private String flowId;
	private String keyValue;
	private String description;
	private boolean requireAddress;
	private boolean requirePostcode;
	private boolean requireEmail;
	private boolean defaultIsOn;
	/**
	 * The row constructor leaves this false when the isOn key is absent or null.
	 */
	private boolean isOn = false;
	private String serviceUrl;
	private String httpUsername; 
	private String httpPassword;
	private String captureField;
	private String captureValue;
	
	public FlowService(int sId, String fId , String k , String desc , boolean rA,boolean rP,boolean rE,boolean dI){
		serviceId = sId;
		flowId = fId;
		keyValue = k;
		description = desc;
		requireAddress = rA;
		requirePostcode = rP;
		requireEmail = rE;
		defaultIsOn = dI;
		// A freshly built service is therefore on exactly when its default is on.
		isOn = dI;
	}
	
	public FlowService(ContentValues vals){
		// getAsInteger returns a boxed Integer, so a row without serviceId fails here when it is
		// unboxed.
		serviceId = vals.getAsInteger("serviceId");
		flowId = vals.getAsString("flowId");
		keyValue = vals.getAsString("keyValues");
		// An empty string is kept as null, so callers need only a null check to see a missing key
		// value.
		if (keyValue != null && keyValue.equals("")) {
			keyValue = null;
		}
		description = vals.getAsString("description");
		
		// A flag may arrive as a Boolean or as a number or numeric string; in the numeric case
		// only 1 means true, so 0 or 2 give false. The key must be present, as a missing one
		// unboxes a null Integer.
		if (vals.get("requireAddress") instanceof Boolean) {
			requireAddress = vals.getAsBoolean("requireAddress");
		} else {
			requireAddress = false;
			if (vals.getAsInteger("requireAddress")==1) {
				requireAddress = true;
			}
		}
		if (vals.get("requirePostcode") instanceof Boolean) {
			requirePostcode = vals.getAsBoolean("requirePostcode");
		} else {
			requirePostcode = false;
			if (vals.getAsInteger("requirePostcode")==1) {
				requirePostcode = true;
			} 
		}
		if (vals.get("requireEmail") instanceof Boolean) {
			requireEmail = vals.getAsBoolean("requireEmail");
		} else {
			requireEmail = false;
			if (vals.getAsInteger("requireEmail")==1) {
				requireEmail = true;
			} 
		}
		
		// defaultIsOn is optional: absent or null leaves it false. A value that cannot be read as
		// an integer is logged and also leaves it false, because the field is cleared before the
		// conversion.
		if (vals.containsKey("defaultIsOn")) {
			if (vals.get("defaultIsOn")!=null) {
				if (vals.get("defaultIsOn") instanceof Boolean) {
					defaultIsOn = vals.getAsBoolean("defaultIsOn");
				} else {
					try {
						defaultIsOn = false;
						if (vals.getAsInteger("defaultIsOn")==1) {
							defaultIsOn = true;
						} 
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
		}
		
		// These optional strings stay null when their keys are absent.
		if (vals.containsKey("serviceUrl")) {serviceUrl = vals.getAsString("serviceUrl");}
		if (vals.containsKey("httpUsername")) {httpUsername = vals.getAsString("httpUsername");} 
		if (vals.containsKey("httpPassword")) {httpPassword = vals.getAsString("httpPassword");} 
		if (vals.containsKey("captureField")) {captureField = vals.getAsString("captureField");} 
		if (vals.containsKey("captureValue")) {captureValue = vals.getAsString("captureValue");} 
		// isOn changes only when the key holds a non-null value: 1 switches it on and any other
		// integer switches it off.
		if (vals.containsKey("isOn")) {
			if (vals.get("isOn")!=null) {
				int tempVal = vals.getAsInteger("isOn");
				if (tempVal == 1) {
					isOn = true;
				} else {isOn = false;}
			} 
		}
	}
	
	public String getFlowId() {
		return flowId;
	}
	public void setFlowId(String flowId) {
		this.flowId = flowId;
	}
	public String getKeyValue() {
		return keyValue;
	}
	public void setKeyValue(String keyValue) {
		this.keyValue = keyValue;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public boolean requiresPostcode() {
		return requirePostcode;
	}
	public void setRequirePostcode(boolean requirePostcode) {
		this.requirePostcode = requirePostcode;
	}
	public boolean requiresEmail() {
		return requireEmail;
	}
	public void setRequireEmail(boolean requireEmail) {
		this.requireEmail = requireEmail;
	}
	public boolean isDefaultIsOn() {
		return defaultIsOn;
	}
	public void setDefaultIsOn(boolean defaultIsOn) {
		this.defaultIsOn = defaultIsOn;
	}

	public int getServiceId() {
		return serviceId;
	}

	public boolean requiresAddress() {
		return requireAddress;
	}

	public void setRequireAddress(boolean requireAddress) {
		this.requireAddress = requireAddress;
	}

	public boolean isOn() {
		return isOn;
	}

	public void setOn(boolean isOn) {
		this.isOn = isOn;
	}

	public String getServiceURL() {
		return serviceUrl;
	}

	public void setServiceURL(String serviceURL) {
		this.serviceUrl = serviceURL;
	}

	public String getHttpUsername() {
		return httpUsername;
	}

	public void setHttpUsername(String httpUsername) {
		this.httpUsername = httpUsername;
	}

	public String getHttpPassword() {
		return httpPassword;
	}

	public void setHttpPassword(String httpPassword) {
		this.httpPassword = httpPassword;
	}

	public String getCaptureField() {
		return captureField;
	}

	public void setCaptureField(String captureField) {
		this.captureField = captureField;
	}

	public String getCaptureValue() {
		return captureValue;
	}

	public void setCaptureValue(String captureValue) {
		this.captureValue = captureValue;
	}

	/**
	 * Zero counts as a stored id here; only negative ids are left out. isOn is written as 0 or 1
	 * to match the integer read in the row constructor.
	 */
	public ContentValues toContentValues() {
		ContentValues out = new ContentValues();
		// dont bother to add if it is a new entry.
		if (serviceId >= 0){out.put("serviceId", serviceId);} 
		out.put("flowId", flowId);
		out.put("keyValue", keyValue);
		out.put("description",description);
		out.put("requireAddress",requireAddress);
		out.put("requirePostcode",requirePostcode);
		out.put("requireEMail",requireEmail);
		out.put("defaultIsOn", defaultIsOn);
		out.put("serviceUrl", serviceUrl);
		out.put("httpUsername", httpUsername);
		out.put("httpPassword", httpPassword);
		out.put("captureField",captureField);
		out.put("captureValue",captureValue);
		int isOn = 0;
		if (this.isOn){
			isOn = 1;
		}
		out.put("isOn",isOn);
		return out;
	}
	
	
}
