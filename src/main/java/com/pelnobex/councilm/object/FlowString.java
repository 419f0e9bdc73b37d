/*
 * Holds one keyed description string that belongs to a flow, and converts it to and from
 * ContentValues for storage.
 */
package com.pelnobex.councilm.object;

import android.content.ContentValues;

public class FlowString {
	
	private int stringId;
	private String flowId;
	private String flowKey;
	private String flowDescription;
	
	public FlowString(int sId, String fId, String fK, String fD) {
		stringId = sId;
		flowId = fId;
		flowKey = fK;
		flowDescription = fD;
	}
	
	public FlowString(ContentValues vals){
		// stringId must be present, because its boxed Integer is unboxed here.
		stringId = vals.getAsInteger("stringId");
		flowId = vals.getAsString("flowId");
		flowKey = vals.getAsString("flowKey");
		flowDescription = vals.getAsString("flowDescription");
	}

	public String getFlowId() {
		return flowId;
	}

	public void setFlowId(String flowId) {
		this.flowId = flowId;
	}

	public String getFlowKey() {
		return flowKey;
	}

	public void setFlowKey(String flowKey) {
		this.flowKey = flowKey;
	}

	public String getFlowDescription() {
		return flowDescription;
	}

	public void setFlowDescription(String flowDescription) {
		this.flowDescription = flowDescription;
	}

	public int getStringId() {
		return stringId;
	}
	
	public ContentValues toContentValues() {
		ContentValues out = new ContentValues();
		// Only positive ids are written, so both -1 and 0 are treated as not yet stored and leave
		// the id out of the row.
		if (stringId > 0) out.put("stringId", stringId);
		out.put("flowId", flowId);
		out.put("flowKey", flowKey);
		out.put("flowDescription",flowDescription);
		return out;
	}

}
