/*
 * Lets the user pick miles or kilometers and saves the choice on the server before applying it
 * locally. Clicking a radio button calls sendService, which shows a progress dialog and runs
 * doUpdate on a new thread. doUpdate posts an XML updateDistanceSetting request and sends each
 * outcome back through a Handler to the UI thread. On success the unit is saved into
 * app.startupData and app.defaults and the fragment backs out. On a fault, an error status or an
 * exception, the radio group goes back to selectedId and a message is shown. A final post
 * dismisses the progress dialog in each case.
 */
package com.pelnobex.campusm.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class SettingsDistance extends Fragment {
	cmApp app;
	RadioGroup group;
	/**
	 * The radio id checked when the view was built, used to undo the selection after a failed
	 * update.
	 */
	int selectedId;
	Handler handler;
	ProgressDialog m_ProgressDialog;
	/**
	 * Set by sendService and read later on the worker thread and in the success runnable.
	 */
	String DistanceUnit;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		 View v = inflater.inflate(R.layout.fragment_settings_distance, null);
		 app = (cmApp)getActivity().getApplication(); 
		 RadioGroup group = (RadioGroup) v.findViewById(R.id.rg_distance_unit);
		 // If the stored setting contains the text "distanceUnit", which is the fallback passed
		 // here, the distanceUnit entry is read instead, with "Miles" as its fallback.
		 String distance = app.defaults.getProperty("distanceSetting","distanceUnit");
		if(distance.contains("distanceUnit")){
			distance = app.defaults.getProperty("distanceUnit","Miles");	
		}
	 
		// Only "kilometers", in any case, selects the kilometers button; every other value selects
		// miles.
		if (distance.equalsIgnoreCase("kilometers")) {
			group.check(R.id.rb_disntance_metres);
		} else {
			group.check(R.id.rb_distance_miles);
		}
		selectedId = group.getCheckedRadioButtonId();
		RadioButton RadioMiles = (RadioButton) v.findViewById(R.id.rb_distance_miles);
        // Click listeners are used rather than check-change listeners, so checking a button in
        // code sends nothing, while clicking the button that is already selected still sends a
        // request.
        RadioMiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
               sendService(R.id.rb_distance_miles);
            }
        });

		RadioButton RadioMeters  = (RadioButton) v.findViewById(R.id.rb_disntance_metres);
		RadioMeters .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
               sendService (R.id.rb_disntance_metres);
               
            }
        });
		return v;
	}
	
	public void sendService(int id){
		// Cleared first so that an unknown id leaves it null and sends nothing.
		DistanceUnit=null;
		if(id == R.id.rb_disntance_metres) {
			DistanceUnit = "Kilometers";
		}
		else if(id == R.id.rb_distance_miles) {
			DistanceUnit = "Miles";
		}
		
		if (DistanceUnit!=null){
			// Created here on the UI thread that runs the click, so the runnables doUpdate posts
			// run on that thread.
			handler  = new Handler();
			// The indeterminate dialog stays up until the last post in doUpdate dismisses it.
			m_ProgressDialog = ProgressDialog.show(getActivity(), DataHelper.getDatabaseString("Please wait..."), DataHelper.getDatabaseString("Updating..."), true);
			networkoperation = new Runnable() {
	        	public void run() {
	        		doUpdate(DistanceUnit);
	        	}
	    	};	

			Thread thread =  new Thread(networkoperation);
			thread.start();
		}
	}
	
	private Runnable networkoperation;
	
	/**
	 * Runs on the worker thread, so every view or dialog change is posted through handler.
	 */
	private void doUpdate(String option) {
		try {
	    	final String personId = app.personId;
			final String profileID = app.profileId;
			final String email = app.email;
			String password = app.password;
			
			ServiceConnect sc = new ServiceConnect();
			Document document = DocumentHelper.createDocument();
			// The request root is in the campusm namespace, with personId, password, profileId and
			// the chosen setting as children.
			Namespace ns = new Namespace("","http://campusm.gw.com/campusm");
			QName qn = new QName("updateDistanceSetting", ns);
			Element root = document.addElement(qn);
			NetworkHelper.createdom4jElementWithContent(root,"personId",app.personId);
			NetworkHelper.createdom4jElementWithContent(root,"password",app.password);
			NetworkHelper.createdom4jElementWithContent(root,"profileId",profileID);
			NetworkHelper.createdom4jElementWithContent(root,"setting", option);
			
			sc.app = app;
			sc.dom4jpayload = document;
			// For example, a baseURL ending in /services gives /services/updateDistanceSetting.
			sc.url = app.defaults.getProperty("baseURL")+"/updateDistanceSetting";
			final HashMap<String,Object> serviceResults = sc.callService();
			// A SOAP-style fault reverts the selection and shows the fault text.
			if (serviceResults.get("faultstring")!=null) {
				handler.post(new Runnable() {
					public void run() {
						((RadioGroup) getView().findViewById(R.id.rg_distance_unit)).check(selectedId);
						new AlertDialog.Builder(getActivity()).setMessage((String)serviceResults.get("faultstring"))
							.setPositiveButton(DataHelper.getDatabaseString("OK"), null)
							.show();
					}
				});
			}
			if (serviceResults.get("returnStatus") != null) {
				// A status type of "E" shows its desc. "S" applies the change. Any other type
				// shows nothing, and the request ends with only the dialog being dismissed.
				if (((HashMap<String,String>)serviceResults.get("returnStatus")).get("type").equals("E")) {
					handler.post(new Runnable() {
						public void run() {
							((RadioGroup) getView().findViewById(R.id.rg_distance_unit)).check(selectedId);
							new AlertDialog.Builder(getActivity()).setMessage(((HashMap<String,String>)serviceResults.get("returnStatus")).get("desc"))
								.setPositiveButton(DataHelper.getDatabaseString("OK"), null)
								.show();
						}
					});
				} else if (((HashMap<String,String>)serviceResults.get("returnStatus")).get("type").equals("S")) {
					handler.post(new Runnable() {
						public void run() {
							// Local settings change only after the server reports "S"; on "E" or a
							// fault the radio selection is put back to the stored unit.
							app.startupData.put("distanceSetting", DistanceUnit);
							app.defaults.put("distanceSetting", DistanceUnit);
							app.defaults.put("distanceUnit", DistanceUnit);
							// saveState persists the updated defaults and startup data.
							app.saveState();
							new AlertDialog.Builder(getActivity()).setMessage(DataHelper.getDatabaseString("Updated successfully"))
								.setPositiveButton(DataHelper.getDatabaseString("OK"), null)
								.show();
							// Posting the back press queues it after this runnable, once the
							// success dialog has been shown.
							handler.post(new Runnable(){
								public void run(){
									getActivity().onBackPressed();
								}
							});
						}
					});
				}
			}
		} catch (Exception e) {
			// This also catches a returnStatus that has no "type" entry, because calling equals on
			// the missing value throws.
			e.printStackTrace();
			handler.post(new Runnable() {
				public void run() {
					((RadioGroup) getView().findViewById(R.id.rg_distance_unit)).check(selectedId);
					new AlertDialog.Builder(getActivity()).setMessage(DataHelper.getDatabaseString("Update failed"))
						.setPositiveButton(DataHelper.getDatabaseString("OK"), null)
						.show();
				}
			});
		}
		// A Handler runs posts in order, so this runs after any result runnable queued above.
		// Nulling the field and swallowing errors keeps a second or failed dismiss from reaching
		// the user.
		handler.post(new Runnable() {
			public void run() {
				if (m_ProgressDialog != null) {
					try {
						m_ProgressDialog.dismiss();
						m_ProgressDialog = null;
					} catch (Exception e2) {
					}
				}    			
			}
		});	
	}
}
