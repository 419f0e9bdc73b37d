/*
 * Builds a setupCouncilAlerts XML request from the profile's flows and posts it to the configured
 * base URL. The org code and mobile password come from app defaults, and the person, password and
 * profile IDs come from the app. Postcode, address description, UPRN and property category are
 * added only when non-empty. Each flow with a service list gets a flowDetail holding its
 * component, ID and captured key/value datasets; its component's branch fills the datasets or
 * drops the flowDetail when there is nothing to send. The background task in
 * FlowServicePushNotifications calls it.
 */
package com.pelnobex.councilm.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.councilm.object.FlowService;
import com.pelnobex.councilm.object.School;
import com.pelnobex.councilm.object.StartupFlow;

import java.util.ArrayList;
import java.util.Locale;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class FlowServiceSubmitter {
	private Context c;
	private cmApp app;
	private SharedPreferences sp;
	public FlowServiceSubmitter(Context c) {
		this.c = c;
		app = (cmApp) c.getApplicationContext();
		sp = PreferenceManager.getDefaultSharedPreferences(app);
	}
	
	/**
	 * flows may be null, in which case only the user and address fields are sent, with no
	 * flowDetails element.
	 */
	public void sendServices(ArrayList<StartupFlow>flows){
		Namespace ns = new Namespace("", "http://vendor.example/ns");
		Document document = DocumentHelper.createDocument();
		Element setupConcilAlerts = document.addElement(new QName("setupCouncilAlerts",ns));
		
		NetworkHelper.createdom4jElementWithContent(setupConcilAlerts, "orgCode", app.defaults.getProperty("orgCode"));
		NetworkHelper.createdom4jElementWithContent(setupConcilAlerts, "orgMobilePassword", app.defaults.getProperty("orgMobilePassword"));
		NetworkHelper.createdom4jElementWithContent(setupConcilAlerts, "personId",  app.personId);
		NetworkHelper.createdom4jElementWithContent(setupConcilAlerts, "password",  app.password);
		NetworkHelper.createdom4jElementWithContent(setupConcilAlerts, "profileId",  app.profileId);
		if(!app.getUserPostcode().isEmpty())
			NetworkHelper.createdom4jElementWithContent(setupConcilAlerts, "postcode",  app.getUserPostcode());
		if(!app.getUserAddress().isEmpty())
			NetworkHelper.createdom4jElementWithContent(setupConcilAlerts, "addressDescription",  app.getUserAddress());
		if(!app.getUserPropertyID().isEmpty())
			NetworkHelper.createdom4jElementWithContent(setupConcilAlerts, "uprn",  app.getUserPropertyID());
		if(!app.getUserPropertyCategory().isEmpty())
			NetworkHelper.createdom4jElementWithContent(setupConcilAlerts, "propertyCategory",  app.getUserPropertyCategory());
		

		
		
		if(flows!=null){
			Element flowDetails = setupConcilAlerts.addElement("flowDetails");
			Element flowDetail, nativeComponent, flowId, capturedFlowDatasets;		
			Element key, value, capturedFlowDataset;		
			for(StartupFlow flow : flows)
			{
				// Flows whose service list is null get no flowDetail at all.
				if(flow.getFlowServices()!=null){
					flowDetail = flowDetails.addElement("flowDetail");			
					nativeComponent = flowDetail.addElement("nativeComponent");
					nativeComponent.addText(flow.getNativeComponent());
					flowId = flowDetail.addElement("flowId");
					flowId.setText(flow.getFlowId());
					capturedFlowDatasets = flowDetail.addElement("capturedFlowDatasets");
					// we need to check whether it is the bins or schools or planning here
					boolean addedSomething = false;
					String savedPropertyId = null;
					boolean binsAdd=false;
					// A bins dataset is written only when a property ID exists, either captured on
					// the first service or stored as _propid, and the first service is on. The
					// value prefers the captured ID and falls back to the stored one: with a null
					// captured value and _propid stored, the stored ID is sent.
					if(flow.getNativeComponent().equals("BINS")){
						if(flow.getFlowServices().get(0).getCaptureValue()!=null || sp.contains("_propid")){						
							if(flow.getFlowServices().size()>0){
								if(flow.getFlowServices().get(0).isOn()){
									binsAdd=true;
								}
							}else{
								binsAdd=true;
							}						
							
							if(binsAdd){
								capturedFlowDataset = capturedFlowDatasets.addElement("capturedFlowDataset");							
								key = capturedFlowDataset.addElement("key");
								key.setText("PROPERTYID");
								savedPropertyId = flow.getFlowServices().get(0).getCaptureValue();
								if(savedPropertyId==null) {
									savedPropertyId = sp.getString("_propid", null);
								}
								value = capturedFlowDataset.addElement("value");
								value.setText(savedPropertyId);
							}else{
							// bins service has been turned off
							flowDetails.remove(flowDetail);
							}
						}else{							
							// No property ID is known, so the flow is left out.
							flowDetails.remove(flowDetail);
						}
					}else if(flow.getNativeComponent().equals("SCHOOLS")){
						// Adds one dataset per stored school, each keyed by the first service's
						// capture field upper-cased with a UK locale, so "schoolId" gives
						// "SCHOOLID". With no stored schools the flow is dropped.
						ArrayList<School> schools = app.dh.getFlowSchools();
						if(schools.size()>0){
							for(School school : schools){
								capturedFlowDataset = capturedFlowDatasets.addElement("capturedFlowDataset");							
								key = capturedFlowDataset.addElement("key");
								key.setText(flow.getFlowServices().get(0).getCaptureField().toUpperCase(Locale.UK)); // field name
								value = capturedFlowDataset.addElement("value");
								value.setText(school.getId()); // value
							}
						}else{
							flowDetails.remove(flowDetail);
						}
					}else if(flow.getNativeComponent().equals("PLANNING")){
						// Planning is sent only with a stored radius, and it also needs a property
						// ID. The radius dataset is followed by a propertyID taken from the stored
						// _propid preference; without a stored _propid the whole flowDetail is
						// removed again.
						if(!sp.contains("_planningradius")){
							flowDetails.remove(flowDetail);
						}else{
							capturedFlowDataset = capturedFlowDatasets.addElement("capturedFlowDataset");							
							key = capturedFlowDataset.addElement("key");
							key.setText("radius");
							value = capturedFlowDataset.addElement("value");
							value.setText("" + sp.getFloat("_planningradius", 0.0f));
							if (!addedSomething && sp.contains("_propid")) {
								savedPropertyId = sp.getString("_propid", null);
							}
							if(savedPropertyId != null) {
								capturedFlowDataset = capturedFlowDatasets.addElement("capturedFlowDataset");	
								key = capturedFlowDataset.addElement("key");
								key.setText("propertyID");
								value = capturedFlowDataset.addElement("value");
								value.setText(savedPropertyId);
							} else {
								flowDetails.remove(flowDetail);
							}
						}
					}else if(flow.getNativeComponent().equals("OTHERSERVICES")){									
						// Each switched-on service adds a SERVICE dataset carrying its key value;
						// when none is on, the flow is dropped.
						for(FlowService service : flow.getFlowServices()){
							if(service.isOn()){	
								
								capturedFlowDataset = capturedFlowDatasets.addElement("capturedFlowDataset");							
								key = capturedFlowDataset.addElement("key");
								key.setText("SERVICE"); // field name
								value = capturedFlowDataset.addElement("value");
								value.setText(service.getKeyValue()); // value	
								addedSomething = true;	
							}							
						}						
						if(!addedSomething){							
							flowDetails.remove(flowDetail);						
						}
					}else{
						// Every service that is on adds an ON=YES dataset, while any service that
						// is off removes the flowDetail, so a flow is kept only when none of its
						// services is off.
						for(FlowService service : flow.getFlowServices()){
							if(service.isOn()){
								capturedFlowDataset = capturedFlowDatasets.addElement("capturedFlowDataset");							
								key = capturedFlowDataset.addElement("key");
								key.setText("ON"); // field name
								value = capturedFlowDataset.addElement("value");
								value.setText("YES"); // value	
							}else{
								flowDetails.remove(flowDetail);
							}
						}	
					}
				}	
			}
			// Leaves out the flowDetails container when every flow was dropped.
			if(flowDetails.elements().size()==0){
				setupConcilAlerts.remove(flowDetails);
			}
		}
		
		// The request goes to the baseURL default plus /setupCouncilAlerts, with the built
		// document as its payload.
		ServiceConnect sc = new ServiceConnect();
		sc.app = app;
		sc.dom4jpayload = document;
		sc.url = app.defaults.getProperty("baseURL")+"/setupCouncilAlerts";
		Dbg.e("SERVICE_SUBMIT","Url called: "+ sc.url);
		sc.callService();
		Dbg.e("SERVICE_SUBMIT","Flow service called.");
		
	}
}
