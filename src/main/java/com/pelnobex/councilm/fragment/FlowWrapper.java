/*
 * Shows one startup flow, picked by the "flowcomponent" argument, inside a child StartupFlowItem
 * and acts on the user's yes or no. onCreateView loads the first stored flow for that component
 * and profile, and setContainedFragment passes its texts and button listeners to the child. No
 * switches services off and clears related preferences. Yes opens a postcode, school or planning
 * dialog, or switches the service on directly. Completing goes through finishThis, which saves the
 * flow to app.dh, sets wasDismissed and, when sending, submits the profile's flows in the
 * background before moving on. wasDismissed is kept in instance state, so a recreated fragment
 * backs out on resume instead of showing the flow again.
 */
package com.pelnobex.councilm.fragment;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.councilm.dialog.EmailInputDialog;
import com.pelnobex.councilm.dialog.PlanningApplicationDialog;
import com.pelnobex.councilm.dialog.PostcodeDialog;
import com.pelnobex.councilm.dialog.SchoolDialog;
import com.pelnobex.councilm.helper.FlowServiceSubmitter;
import com.pelnobex.councilm.object.CouncilAddress;
import com.pelnobex.councilm.object.FlowService;
import com.pelnobex.councilm.object.School;
import com.pelnobex.councilm.object.StartupFlow;

import java.util.ArrayList;

/**
 * This a Fragment which wraps around our StartupFlowItem fragment.
 * @see StartupFlowItem
 */
public class FlowWrapper extends Fragment {
	
	private View v;
	private SharedPreferences sp;
	private SharedPreferences.Editor spe;
	private FlowServiceSubmitter submitter;
	private cmApp app;
	/**
	 * The child fragment. Its service list is the working copy that finishThis copies into
	 * currentFlow.
	 */
	private StartupFlowItem item = null;
	private String flowComponent = null;
	private StartupFlow currentFlow = null;
	private Handler handler;
	/**
	 * Set by finishThis; it makes onResume leave the screen.
	 */
	private boolean wasDismissed = false;
	private String[] holdServiceStuff = new String[3]; 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		v  = inflater.inflate(R.layout.fragment_flow_wrapper, null);
		submitter = new FlowServiceSubmitter(getActivity());
		app = (cmApp)getActivity().getApplication();
		sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		spe = sp.edit();
		handler = new Handler();
		if(savedInstanceState != null){
			// Restores the flag saved by onSaveInstanceState.
			wasDismissed = savedInstanceState.getBoolean("wasDismissed", false);
		}
		if(getArguments() != null){
			flowComponent = getArguments().getString("flowcomponent");
		} else {
			// Without arguments there is no component to show, so the screen is left.
			getActivity().onBackPressed();
		}
		
		// Takes the first matching flow; with none stored, the null check below goes back.
		ArrayList<StartupFlow> flows = app.dh.getStartupFlows(app.profileId, flowComponent);
		currentFlow = flows.isEmpty() ? null : flows.get(0);
		if(currentFlow != null){
			setContainedFragment();
		} else {
			getActivity().onBackPressed();
		}
		
		return v;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that a fragment recreated after it finished backs out instead of showing the
		// flow again.
		outState.putBoolean("wasDismissed", wasDismissed);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Recreates the handler if onResume ever runs with it unset.
		if(handler == null){
			handler = new Handler();
		}
		if(wasDismissed){
			// The back press is posted, so it runs after onResume returns rather than inside the
			// lifecycle callback.
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					getActivity().onBackPressed();
				}
			});
		}
	}
	
	/**
	 * Sets an instance of our StartupFlowItem and attaches necessary arguments
	 */
	private void setContainedFragment(){
		item = new StartupFlowItem();
		item.setNativeComponent(flowComponent);
		Bundle arg = new Bundle();
		
		arg.putString("step", currentFlow.getStepDescription());
		arg.putString("desc", currentFlow.getStepPrompt());
		arg.putString("menuTitle", currentFlow.getMenuDescription());
		arg.putString("nativeComponent", flowComponent);
		arg.putString("flowId", currentFlow.getFlowId());
		
		// Only SCHOOLS relabels the two buttons and preloads the stored schools into the child.
		if(flowComponent.equals("SCHOOLS")){
			arg.putString("textNext", DataHelper.getDatabaseString("Add School"));
			arg.putString("textPrev", DataHelper.getDatabaseString("OK"));
			
			ArrayList<School> items = app.dh.getFlowSchools();
			item.setItems(items);
		}
		
		item.setOnYesClickedListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onYesClicked();
			}
		});
		item.setOnNoClickedListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onNoClicked();
			}
		});
		item.setArguments(arg);
		// The child fragment manager ties the child's lifetime to this wrapper.
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.fvRoot, item);
		ft.commit();
	}
	
	/**
	 * Method executed when the negative button in StartupFlowItem has been clicked
	 * @see StartupFlowItem
	 */
	private void onNoClicked() {
		// The key is "promptfor_<component>_<profileId>", for example "promptfor_BINS_7". No
		// removes it unless its value is 2, and yes keeps a stored 2 too, so a 2 survives both
		// answers.
		String type = item.getNativeComponent();
		if(sp.contains("promptfor_" + type + "_" + app.profileId)){
			if(sp.getInt("promptfor_" + type + "_" + app.profileId, 0) != 2){
				spe.remove("promptfor_" + type + "_" + app.profileId).commit();
			} 
		}
		
		// BINS forgets the stored address and postcode and switches its first service off. All
		// these edits are written by the single commit below.
		if(type.equals("BINS")){
			spe.remove("_address");
			spe.remove("_postcode");
			item.getServices().get(0).setOn(false);
			spe.commit();
		} else if(type.equals("SCHOOLS")){
			// For SCHOOLS, answering no keeps the service on when schools were chosen; only an
			// empty list clears the stored schools.
			if(item.getItems().size() == 0){
				app.dh.removeAllFlowSchools();
				item.getServices().get(0).setOn(false);
			} else {
				item.getServices().get(0).setOn(true);
			}
		} else if(type.equals("PLANNING")){
			spe.remove("_planningradius").commit();
			item.getServices().get(0).setOn(false);
		} else if(type.equals("OTHERSERVICES")){
			// Every OTHERSERVICES service is switched off.
			for(int i=0; i<item.getServices().size(); i++){
				item.getServices().get(i).setOn(false);
			}
		} else {
			// With one service left, that service is switched off if it is not null; an empty list
			// has nothing to switch off.
			if(item.getServices().size() > 1){
				for(int x = 0 ; x < item.getServices().size() ; x++){
					item.getServices().get(x).setOn(false);
				}
			}
			else if(item.getServices().size() > 0 && item.getServices().get(0) != null){
				item.getServices().get(0).setOn(false);
			}
		}
		// The off state is saved and submitted like a yes answer.
		finishThis(true);
	}

	/**
	 * Method executed when the positive button in StartupFlowItem has been clicked.
	 * Takes care of routing the user based on which flow they have clicked yes on.
	 * Most components trigger dialogs and so additional callbacks from them are used to track state.
	 * @see StartupFlowItem
	 */
	public void onYesClicked() {
		String type = item.getNativeComponent();
		currentFlow.setFlowServices(item.getServices());
		// The stored value becomes 1, unless it is already 2, which is kept.
		int usePromptVal = 1;
		if(sp.contains("promptfor_" + type + "_" + app.profileId)){

			if(sp.getInt("promptfor_" + type + "_" + app.profileId, 0) == 2 ){
				usePromptVal = 2;
			} 
		}
		spe.putInt("promptfor_" + type + "_" + app.profileId, usePromptVal).commit();
		
		if(type.equals("BINS")){
			String url = null, user = null, pass = null;
			// The first service's URL and credentials go to the dialog; they stay null when there
			// is no service.
			if(item.getServices() != null && item.getServices().size() > 0){
				FlowService service = item.getServices().get(0);
				url = service.getServiceURL();
				user = service.getHttpUsername();
				pass = service.getHttpPassword();
			}
			
			//check whether we have address already
			if(!app.getUserPropertyID().isEmpty() && !app.getUserPostcode().isEmpty() && !app.getUserAddress().isEmpty()){
				CouncilAddress add = new CouncilAddress(app.getUserPropertyID(), app.getUserAddress(), null, app.getUserPostcode(), 0, 0, 0, null);
				setAddress(add, app.getUserPostcode());
				finishThis(true);
			} else{
			
			PostcodeDialog pcd = new PostcodeDialog();
			pcd.setStyle(R.style.DialogTheme, R.style.DialogTheme);
			Bundle args = new Bundle();
			args.putString("_serviceUrl", url);
			args.putString("_serviceuser", user);
			args.putString("_sevicepass", pass);
			pcd.setArguments(args);
			// Picking an address stores it and finishes the flow.
			pcd.setPostcodeSelectedListener(new PostcodeDialog.OnPostcodeSelectedListener() {
				
				@Override
				public void onPostcodeSelected(CouncilAddress address,
						String postcode) {
					setAddress(address, postcode);
					finishThis(true);
				}
			});
						
			pcd.show(getChildFragmentManager(), "_ADDRESSDIALOG");
		} 
		}else if(type.equals("SCHOOLS")){
			
			// With no services, the array keeps what an earlier click stored, or nulls on the
			// first click.
			if(item.getServices().size() > 0){
				FlowService service = item.getServices().get(0);
				holdServiceStuff[0] = service.getServiceURL();
				holdServiceStuff[1] = service.getHttpUsername();
				holdServiceStuff[2] = service.getHttpPassword();
			}
			
			showSchoolDialog(holdServiceStuff[0], holdServiceStuff[1], holdServiceStuff[2]);
		} else if(type.equals("PLANNING")){
			PlanningApplicationDialog pad = new PlanningApplicationDialog();
			pad.setStyle(R.style.DialogTheme, R.style.DialogTheme);
			pad.setOnRadiusSelectedListener(new PlanningApplicationDialog.OnRadiusSelectedListener() {
				
				@Override
				public void onRadiusSelected(double radius) {
					setPlanningRadius(radius);
					finishThis(true);
				}
			});
			pad.show(getChildFragmentManager(), "_PLANNINGDIALOG");
		} else if(type.equals("OTHERSERVICES")){
			// OTHERSERVICES saves the services exactly as the child left them.
			currentFlow.setFlowServices(item.getServices());
			finishThis(true);
		}
		else {
			// A single service is switched on; with several, the child's choices stand.
			if(item.getServices().size() == 1){
				item.getServices().get(0).setOn(true);
			}
			finishThis(true);
		}
	}
	
	/**
	 * Stops this Fragment, saving the current StartupFlow to the local DB.
	 * @param sendFlows
	 * If set to true, all startup flows are submitted before navigating away.
	 */
	public void finishThis(boolean sendFlows){
		// Set before anything else, so returning to this fragment later backs out.
		wasDismissed = true;
		ArrayList<StartupFlow> list = new ArrayList<StartupFlow>();
		// Copied again so that changes made by dialog callbacks, such as setAddress or
		// setPlanningRadius, are saved.
		currentFlow.setFlowServices(item.getServices());
		list.add(currentFlow);
		// Only the current flow is written; the send below reads all of the profile's flows back.
		app.dh.updateStartupFlows(list);
		if(sendFlows){
			SendFlows sf = new SendFlows();
			sf.execute(app.dh.getStartupFlows(app.profileId));
		} else {
			// Same routing as SendFlows.onPostExecute; getArguments must be non-null here.
			if(getArguments().containsKey("action")){
				((FragmentHolder)getActivity()).navigate(getArguments().getInt("action"), getArguments());
			} else {
				getActivity().onBackPressed();
			}
		}
	}
	
	private void setAddress(CouncilAddress address, String postcode){
		spe.putString("_address", address.getAddress());
		spe.putString("_postcode", postcode);
		spe.putString("_propid", address.getPropertyId());
		// When the flow has a service, the first one is switched on and stores the property id as
		// its captured value.
		if(item.getServices().size() > 0){
			// The service carries the property id as the value it sends.
			item.getServices().get(0).setOn(true);
			item.getServices().get(0).setCaptureValue(address.getPropertyId());
		}
		spe.commit();
	}
	
	private void setEmailAddress(String email){
		// Only stores the email; service states are left unchanged.
		spe.putString("_emailaddress", email).commit();
		spe.commit();
	}
	
	private void setPlanningRadius(double radius){
		// The radius is stored as a float preference and as text on the first service, so 0.5
		// becomes "0.5". The flow must have at least one service.
		spe.putFloat("_planningradius", (float)radius).commit();
		item.getServices().get(0).setOn(true);
		item.getServices().get(0).setCaptureValue(radius + "");
	}

	/**
	 * Stores the entered email but does not finish the flow.
	 */
	public void showEmailInputDialog(){
		EmailInputDialog eid = new EmailInputDialog();
		eid.setStyle(R.style.DialogTheme, R.style.DialogTheme);
		eid.setOnEmailInputListener(new EmailInputDialog.OnEmailInputListener() {
			
			@Override
			public void onEmailInput(String email) {
				setEmailAddress(email);
			}
		});
		eid.show(getChildFragmentManager(), "_EMAILADDRESSDIALOG");
	}
	
	/**
	 * Displays the school dialog, which handles setting of the school flow
	 * @param url  Service url
	 * @param user Service username
	 * @param pass Service password
	 */
	private void showSchoolDialog(String url, String user, String pass){
		SchoolDialog d = new SchoolDialog();
		d.setStyle(R.style.DialogTheme, R.style.DialogTheme);
		
		Bundle args = new Bundle();
		args.putString("_serviceUrl", url);
		args.putString("_serviceUser", user);
		args.putString("_servicePass", pass);
		d.setArguments(args);
		d.setOnSchoolSelectedListener(new SchoolDialog.OnSchoolSelectedListener() {
			
			@Override
			public void onSelected(School school) {
				// The school is stored, then the whole list is reloaded so the child shows it. The
				// flow is not finished here; the no button keeps the service on once schools
				// exist, and that closes the screen.
				Dbg.e("SCHOOL", "Selected school: " + school.getName() + " ("+school.getId()+")");
				app.dh.insertFlowSchool(school);
				
				ArrayList<School> items = app.dh.getFlowSchools();
				item.setItems(items);
				
				item.getServices().get(0).setOn(true);
				
			}
		});
		d.show(getChildFragmentManager(), "_SCHOOLDIALOG");
	}
	
	/**
	 * Submits the given flows in the background, then routes onward.
	 */
	private class SendFlows extends AsyncTask<ArrayList<StartupFlow>, Void, Void>{
		
		@Override
		protected Void doInBackground(ArrayList<StartupFlow>... params) {
			// Runs on a worker thread, so the submitter may block on network work.
			submitter.sendServices(params[0]);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Forwards to the "action" destination with this fragment's own arguments when one was
			// given; otherwise it goes back. getArguments must be non-null here. A fragment that was
			// detached meanwhile (the screen left or turned) has nowhere to go.
			if(!isAdded()){
				return;
			}
			if(getArguments().containsKey("action")){
				((FragmentHolder)getActivity()).navigate(getArguments().getInt("action"), getArguments());
			} else {
				getActivity().onBackPressed();
			}
		}
	}

	
}
