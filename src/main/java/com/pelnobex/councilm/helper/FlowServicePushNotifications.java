/*
 * Turns on council alert services for a profile's startup flows and pushes the changes out. The
 * constructor loads the profile's flows from app.dh and picks the current one by flow ID. tickbox
 * then decides by component type whether to reuse a stored address or radius, open a dialog, or
 * simply mark the first service on. Every path ends in sendData, which writes the changed flow to
 * the local store and starts SendFlows. SendFlows submits all of the profile's flows on a
 * background thread, then reloads the list and the current flow.
 */
package com.pelnobex.councilm.helper;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.councilm.dialog.PlanningApplicationDialog;
import com.pelnobex.councilm.dialog.PostcodeDialog;
import com.pelnobex.councilm.dialog.SchoolDialog;
import com.pelnobex.councilm.object.CouncilAddress;
import com.pelnobex.councilm.object.FlowService;
import com.pelnobex.councilm.object.School;
import com.pelnobex.councilm.object.StartupFlow;

import java.util.ArrayList;

public class FlowServicePushNotifications {
	private abstract class Item {
	    public abstract int getViewType();
	    public abstract View getView(LayoutInflater inflater, View convertView);
	}
	
	/**
	 * Runs the submission off the UI thread. onPreExecute creates the submitter on first use and
	 * reuses it for later runs, and doInBackground sends the list it gets as its first argument.
	 * onPostExecute swaps in a fresh copy of the flows from the store and re-finds the current
	 * flow by mFlowID, so currentstartupflow and currentFlowPos refer to the reloaded objects.
	 */
	private class SendFlows extends AsyncTask<ArrayList<StartupFlow>, Void, Void>{
		@Override
		protected void onPreExecute() {
			if(submitter==null){
				submitter = new FlowServiceSubmitter(activity);
			}
		}	
		@Override
		protected Void doInBackground(ArrayList<StartupFlow>... params) {
			submitter.sendServices(params[0]);			
			return null;
		}	
		@Override
		protected void onPostExecute(Void result) {			
			startupFlows.clear();
			startupFlows= app.dh.getStartupFlows(app.profileId);
			currentstartupflow = findFlow(mFlowID);			
		}
	}
	
	ArrayList<StartupFlow> startupFlows = new ArrayList<StartupFlow>();	
	SharedPreferences sp;
	SharedPreferences.Editor spEdit;
	cmApp app;	
	FragmentManager mFragMang;
	Activity activity;
	/**
	 * Holds the service URL, HTTP user name and password of the first school service, in that
	 * order, for showSchoolDialog.
	 */
	private String holdServiceStuff[] = new String[3];
	DialogCallback callback;
	/**
	 * Set as a side effect of findFlow to the index of the flow it matched.
	 */
	int currentFlowPos;	
	StartupFlow currentstartupflow;
	public String mFlowID;
	private FlowServiceSubmitter submitter;
	private final int
	TYPE_ITEM = 0,
	TYPE_HEADER = 1;
	
	
	public FlowServicePushNotifications(Activity act,FragmentManager fragMang,String flowid){
		activity = act;
		mFragMang = fragMang;
		sp = PreferenceManager.getDefaultSharedPreferences(activity);
		spEdit = sp.edit();	
		app=(cmApp)activity.getApplication();	
		startupFlows = app.dh.getStartupFlows(app.profileId);	
		currentstartupflow = findFlow(flowid);		
		mFlowID = flowid;
	}
	
	
	/**
	 * Linear search that returns the first flow whose ID equals flowid, or null when none matches.
	 * flowid must not be null because equals is called on it. When nothing matches, currentFlowPos
	 * keeps its old value.
	 */
	public StartupFlow findFlow(String flowid){
		for(int i = 0;i<startupFlows.size();i++){
			if(flowid.equals(startupFlows.get(i).getFlowId())){	
				currentFlowPos = i;
				return startupFlows.get(i);
			}
		}	
		return null;
	}
	




	/**
	 * Marks only the first service of the current flow as off and pushes the flow through sendData
	 * at its current position; other services keep their state. Needs a current flow with at least
	 * one service.
	 */
	public void switchoffservice(){	
		ArrayList<FlowService> flowserve = currentstartupflow.getFlowServices();	
		FlowService replacement = flowserve.get(0);
		replacement.setOn(false);
		flowserve.set(0, replacement);
		currentstartupflow.setFlowServices(flowserve);
		sendData(currentstartupflow,getFlowPos());
	}

	/**
	 * index must be a valid position in startupFlows. The local store is updated with just this
	 * flow before SendFlows starts, and the list given to SendFlows is read from the store after
	 * that update, so the submission includes the change.
	 */
	public void sendData(StartupFlow flow,int index){			
		ArrayList<StartupFlow> flows = new ArrayList<StartupFlow>();
		startupFlows.remove(index);
		flows.add(flow);			
		app.dh.updateStartupFlows(flows);		
		// The flow goes back into the same slot it was removed from.
		startupFlows.add(index, flow);		
		SendFlows send = new SendFlows();
		send.execute(app.dh.getStartupFlows(app.profileId));		
	}
	
	/**
	 * Saves the chosen address, postcode and property ID to shared preferences, where getAddress
	 * and the submitter read them, and captures the property ID on the service.
	 */
	private FlowService setAddress(CouncilAddress address,String postcode,FlowService service){
		spEdit.putString("_address", address.getAddress());
		spEdit.putString("_postcode", postcode);
		spEdit.putString("_propid", address.getPropertyId());
		service.setCaptureValue(address.getPropertyId());

		service.setOn(true);
		spEdit.commit();
		return service;
	}
	
	/**
	 * Reuses an address that is already known: only propID is written, as the service's captured
	 * value, and the preferences are left untouched.
	 */
	private FlowService setAddressFromSP(String address,String postcode,String propID,FlowService service){
		service.setCaptureValue(propID);
		service.setOn(true);
		return service;
	}
	
	/**
	 * Returns address, postcode and property ID in that order. App-level values are used only when
	 * all three preferences are empty; if only the postcode is stored, the result is {"",
	 * postcode, ""}.
	 */
	public String[] getAddress(){
		String addressSP[] = new String[3];
		addressSP[0]=sp.getString("_address", "");
		addressSP[1]=sp.getString("_postcode", "");
		addressSP[2]=sp.getString("_propid", "");
		// if it is empty check app values
		if(addressSP[0].isEmpty()&&addressSP[1].isEmpty()&&addressSP[2].isEmpty()){
			addressSP[0]=app.getUserAddress();
			addressSP[1]=app.getUserPostcode();
			addressSP[2]=app.getUserPropertyID();
		}
		return addressSP;
	}
	
	/**
	 * Looked up with indexOf in the current list, so the result is -1 when the current flow is not
	 * in it.
	 */
	public int getFlowPos(){
		return startupFlows.indexOf(currentstartupflow);
	}
	
	public StartupFlow getStartupFlow(){
		return currentstartupflow;
	}


	/**
	 * Called when the user enables a flow of the given type. index is the flow's position in
	 * startupFlows and is passed on to sendData. isChangeButton forces the dialog even when a
	 * stored address or radius exists.
	 */
	public void tickbox(String type, final StartupFlow flow,final int index,Boolean isChangeButton) {
		if(app==null)
			app = (cmApp)activity.getApplication();	
		if(sp==null)
			sp = PreferenceManager.getDefaultSharedPreferences(activity);	
		if(spEdit==null)
			spEdit = sp.edit();
		// The prompt flag for this type and profile becomes 1 unless it is already stored as 2; a
		// stored 0 becomes 1, and a stored 2 stays 2.
		int usePromptVal = 1;
		if(sp.contains("promptfor_"+type+"_"+app.profileId)){
			if(sp.getInt("promptfor_"+type+"_"+app.profileId,0)==2){
				usePromptVal =2;
			}
		}		
		spEdit.putInt("promptfor_"+type+"_"+app.profileId,usePromptVal).commit();		
		if(type.equals("BINS")){
			String serviceUrl = null;
			String serviceUser = null;
			String servicePass = null;
			// Connection details come from the first service; with no services the dialog receives
			// null values.
			if(flow.getFlowServices()!=null && flow.getFlowServices().size()>0){
				FlowService service = flow.getFlowServices().get(0);				
				serviceUrl = service.getServiceURL();
				serviceUser = service.getHttpUsername();
				servicePass = service.getHttpPassword();
			}
			PostcodeDialog dialog = new PostcodeDialog();
			dialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);		

			Bundle args = new Bundle();
			args.putString("_serviceUrl", serviceUrl);
			args.putString("_serviceuser", serviceUser);
			args.putString("_sevicepass", servicePass);			
			dialog.setArguments(args);
			final FlowService service = flow.getFlowServices().get(0);
			final StartupFlow finalflow = flow;	
			String[] array = getAddress();
			// A stored address is reused only when its text is non-empty and this is not a change
			// request; otherwise the user picks an address in the dialog.
			if(array[0].length()>0&&!isChangeButton){
				FlowService temp = setAddressFromSP(array[0], array[1],array[2],service);				
				// Removing index 0 and appending moves the updated service to the end of the list:
				// services [A, B] become [B, A]. With one service the order is unchanged.
				flow.getFlowServices().remove(0);
				flow.getFlowServices().add(temp);
				sendData(flow,index);
			}else{
				dialog.setPostcodeSelectedListener(new PostcodeDialog.OnPostcodeSelectedListener() {
					@Override
					public void onPostcodeSelected(CouncilAddress address, String postcode) {
						FlowService temp = setAddress(address, postcode,service);
						finalflow.getFlowServices().remove(0);					
						finalflow.getFlowServices().add(temp);
						sendData(finalflow,index);
						if (callback != null)
							callback.setPostcode();
					}
				});	
				dialog.show(mFragMang, "_ADDRESSDIALOG");
			}
		} else if (type.equals("SCHOOLS")) {
			// With no services, the connection details held from an earlier call are kept.
			if (flow.getFlowServices().size() > 0 ) {
				FlowService service = flow.getFlowServices().get(0);
				this.holdServiceStuff[0] = service.getServiceURL();
				this.holdServiceStuff[1] = service.getHttpUsername();
				this.holdServiceStuff[2] = service.getHttpPassword();
			}
			ArrayList<School> schools = app.dh.getFlowSchools();						
				// With no school stored yet the user must choose one first; otherwise the flow is
				// enabled straight away.
				if(schools.size()==0){					
					showSchoolDialog(holdServiceStuff[0], holdServiceStuff[1], holdServiceStuff[2],flow,index);	
				}else{
					modifySchoolFlow(flow,index);
				}			
		} else if (type.equals("PLANNING")) {
			float radius = sp.getFloat("_planningradius", 0);
			// A stored radius above 0 is reused without asking. 0 is also the default when none is
			// stored, so a missing radius leads to the dialog.
			if(radius>0&&!isChangeButton){	
				StartupFlow temp = setPlanningRadius(radius, flow);							
				if(temp!=null)
					sendData(temp,index);
			}else{
				PlanningApplicationDialog dialog = new PlanningApplicationDialog();
				dialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);
			
				final StartupFlow finalflow = flow;	
				dialog.setOnRadiusSelectedListener(new PlanningApplicationDialog.OnRadiusSelectedListener() {		
					@Override
					public void onRadiusSelected(double radius) {	
						StartupFlow temp = setPlanningRadius(radius, finalflow);								
						if(temp!=null)
							sendData(temp,index);
					}
				});
				dialog.show(mFragMang, "_PLANNINGDIALOG");
			}
		} else if(type.equals("OTHERSERVICES")){
			// update the flow already in the profile
			sendData(flow,index);
		} else {
			// Only a flow with exactly one service has it switched on; flows with several services
			// are sent with their states as they are.
			if(flow.getFlowServices().size()==1){
				flow.getFlowServices().get(0).setOn(true);						
			}
			sendData(flow,index);
				
		}
	}
	
	
	/**
	 * Returns null when the flow has no services.
	 */
	private StartupFlow setPlanningRadius(double radius, StartupFlow flow){		
		// The radius is saved as a float before the services check, so it is kept even when null
		// is returned. The captured value is the double as text, so 2.5 gives "2.5".
		spEdit.putFloat("_planningradius", (float)radius).commit();
		StartupFlow flowToSend=null;
		if(flow.getFlowServices().size()>0){
			FlowService service = flow.getFlowServices().get(0);
			service.setOn(true);
			service.setCaptureValue(""+radius);
			
			flow.getFlowServices().remove(0);			
			flow.getFlowServices().add(service);
			flowToSend = flow;		
		}
				
		
		return flowToSend;
	}

	private void showSchoolDialog(String serviceUrl, String username, String password,final StartupFlow flow,final int index) {
		SchoolDialog dialog = new SchoolDialog();
		dialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);

		Bundle args = new Bundle();
		args.putString("_serviceUrl", serviceUrl);
		args.putString("_serviceUser", username);
		args.putString("_servicePass", password);

		dialog.setArguments(args);

		dialog.setOnSchoolSelectedListener(new SchoolDialog.OnSchoolSelectedListener() {			
			@Override
			public void onSelected(School school) {
				// The chosen school is stored before modifySchoolFlow runs, so the submitter finds
				// it through app.dh.getFlowSchools.
				Dbg.e("SCHOOL", "Selected school: "+school.getName()+" ("+school.getId()+")");
				app.dh.insertFlowSchool(school);
				app.dh.getFlowSchools();		
				modifySchoolFlow(flow, index);
			}
		});

		dialog.show(mFragMang, "_SCHOOLDIALOG");
	}
	
	public void passInterface(DialogCallback service){		
		callback = service;		
	}
	
	/**
	 * Switches on the first service, moves it to the end of the list, sends the flow and notifies
	 * the callback. Does nothing when the flow has no services.
	 */
	public void modifySchoolFlow(StartupFlow flow,int index){		
		if(flow.getFlowServices().size()>0){	
			FlowService service = flow.getFlowServices().get(0);
			service.setOn(true);				
			flow.getFlowServices().remove(0);			
			flow.getFlowServices().add(service);
			sendData(flow,index);
			if(callback != null)
			callback.setPostcode();
		}
	}
	
	
}
