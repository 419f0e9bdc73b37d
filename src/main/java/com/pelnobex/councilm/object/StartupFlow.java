/*
 * A mutable model for one startup-flow step. It holds the step's strings, its sort order and its
 * profile id, and it converts to and from Android ContentValues using the same eight keys. The
 * flowStrings and flowServices lists are attached only through their setters and are never copied
 * into ContentValues, so a round trip through toContentValues and the ContentValues constructor
 * drops them.
 */
package com.pelnobex.councilm.object;

import android.content.ContentValues;

import java.util.ArrayList;

public class StartupFlow {
	/**
	 * flowId has no setter, so it is fixed once either constructor has run.
	 */
	private String flowId;
	private String nativeComponent;
	private int    sortOrder;
	private String stepDescription;
	private String stepPrompt;
	private String menuDescription;
	private String useOnStartUp;
	private String profileId;
	
	/**
	 * Both lists stay null until their setters are called, so callers must check for null before
	 * iterating.
	 */
	private ArrayList<FlowString>  flowStrings;
	private ArrayList<FlowService> flowServices;
	
	public StartupFlow(String flowId,String nativeComponent,int sortOrder,String stepDescription,
			String stepPrompt,String menuDescription,String useOnStartUp, String profileId){
		this.flowId = flowId;
		this.nativeComponent = nativeComponent;
		this.sortOrder = sortOrder;
		this.stepDescription = stepDescription;
		this.stepPrompt = stepPrompt;
		this.menuDescription = menuDescription;
		this.useOnStartUp = useOnStartUp;
		this.profileId = profileId;
	}
	
	public StartupFlow(ContentValues cv){
		this.flowId = cv.getAsString("flowId");
		this.nativeComponent = cv.getAsString("nativeComponent");
		// getAsInteger returns an Integer that is unboxed into an int here. The "sortOrder" key
		// must therefore be present and convertible, or the unboxing throws a
		// NullPointerException.
		this.sortOrder       = cv.getAsInteger("sortOrder");
		this.stepDescription = cv.getAsString("stepDescription");
		this.stepPrompt      = cv.getAsString("stepPrompt");
		this.menuDescription = cv.getAsString("menuDescription");
		this.useOnStartUp    = cv.getAsString("useOnStartUp");
		this.profileId       = cv.getAsString("profileId");
	}
	
	public String getNativeComponent() {
		return nativeComponent;
	}
	public void setNativeComponent(String nativeComponent) {
		this.nativeComponent = nativeComponent;
	}
	public int getSortOrder() {
		return sortOrder;
	}
	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}
	public String getStepDescription() {
		return stepDescription;
	}
	public void setStepDescription(String stepDescription) {
		this.stepDescription = stepDescription;
	}
	public String getStepPrompt() {
		return stepPrompt;
	}
	public void setStepPrompt(String stepPrompt) {
		this.stepPrompt = stepPrompt;
	}
	public String getMenuDescription() {
		return menuDescription;
	}
	public void setMenuDescription(String menuDescription) {
		this.menuDescription = menuDescription;
	}
	public String getUseOnStartUp() {
		return useOnStartUp;
	}
	public void setUseOnStartUp(String useOnStartUp) {
		this.useOnStartUp = useOnStartUp;
	}
	public String getFlowId() {
		return flowId;
	}
	
	public ArrayList<FlowString> getFlowStrings() {
		return flowStrings;
	}
	public void setFlowStrings(ArrayList<FlowString> flowStrings) {
		this.flowStrings = flowStrings;
	}
	public ArrayList<FlowService> getFlowServices() {
		return flowServices;
	}
	public void setFlowServices(ArrayList<FlowService> flowServices) {
		this.flowServices = flowServices;
	}
	
	/**
	 * The keys must match the ones the ContentValues constructor reads, so that a stored row can
	 * rebuild an equal object apart from its two lists.
	 */
	public ContentValues toContentValues(){
		ContentValues cv = new ContentValues();
		cv.put("flowId", flowId);
		cv.put("nativeComponent", nativeComponent);
		cv.put("sortOrder", sortOrder);
		cv.put("stepDescription", stepDescription);
		cv.put("stepPrompt", stepPrompt);
		cv.put("menuDescription", menuDescription);
		cv.put("useOnStartUp", useOnStartUp);
		cv.put("profileId", this.profileId);
		return cv;
	}

	public String getProfileId() {
		return profileId;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}
}
