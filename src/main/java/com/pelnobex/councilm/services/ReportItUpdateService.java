/*
 * Runs as a short-lived service that refreshes the stored report categories once when it is
 * created. onCreate stores the application object and starts a background task. That task builds
 * an XML request from settings and user fields on the application, posts it to the reportit
 * endpoint, converts the nested reply maps into categories, entries and options, and hands them to
 * app.dh. The service then stops itself on the main thread when the task ends.
 */
package com.pelnobex.councilm.services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.councilm.object.ReportItCategory;
import com.pelnobex.councilm.object.ReportItEntry;
import com.pelnobex.councilm.object.ReportItOption;

import java.util.ArrayList;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class ReportItUpdateService extends Service {

	private cmApp app;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// app must be assigned before the task starts, because getReportItOptions reads
		// credentials and app.dh from it on the worker thread.
		app = (cmApp)this.getApplication();
		
		// The network call and parsing run in doInBackground, off the main thread. onPostExecute
		// then calls stopSelf whether or not anything was stored.
		AsyncTask<Void, Void, Void> getReportOptions = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				ReportItUpdateService.this.getReportItOptions();
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				ReportItUpdateService.this.stopSelf();
			}
		};
		getReportOptions.execute();
	}

	@Override
	public void onDestroy() { super.onDestroy(); }

	
	/**
	 * Builds the request root in the given namespace, then adds five children in a fixed order:
	 * orgCode, orgMobilePassword, personId, password and profileId. Their text comes from the
	 * defaults properties and from fields on app.
	 */
	private void getReportItOptions(){
    	Document document = DocumentHelper.createDocument();
        
        Namespace ns_cam = new Namespace("","http://campusm.gw.com/campusm");
               
        /* CONSTRUCT THE REQUEST DOCUMENT */
        QName qnReportItOptionsRequest      = new QName("reportItOptionsRequest",ns_cam);
        Element reportIt = document.addElement(qnReportItOptionsRequest);
        
        QName qnOrgCode = new QName("orgCode");
        Element orgCode = reportIt.addElement(qnOrgCode);
        orgCode.setText(app.defaults.getProperty("orgCode"));
        
        QName qnOrgPassword = new QName("orgMobilePassword");
        Element orgPassword = reportIt.addElement(qnOrgPassword);
        orgPassword.setText(app.defaults.getProperty("orgMobilePassword"));
        
        QName qnPersonId = new QName("personId");
        Element orgPersonId = reportIt.addElement(qnPersonId);
        orgPersonId.setText(app.personId);
        
        QName qnPassword = new QName("password");
        Element password = reportIt.addElement(qnPassword);
        password.setText(app.password);
        
        QName qnProfileId = new QName("profileId");
        Element profileId = reportIt.addElement(qnProfileId);
        profileId.setText(app.profileId);
        
        ServiceConnect sc   = new ServiceConnect();
        sc.app              = app;
        sc.dom4jpayload     = document;
        String reportItUrl;
        // The endpoint is the baseURL property with "/reportit" appended, so a base of X gives
        // X/reportit.
        String urlValue     = reportItUrl = app.defaults.getProperty("baseURL") + "/reportit"; 
        sc.url              = reportItUrl;
        sc.url              = urlValue;
        
        // callService returns the parsed reply as nested HashMaps. A null reply skips every step
        // below, so the stored categories stay as they were.
        HashMap<String,Object> result = sc.callService();
        
        ArrayList<ReportItCategory> reportCategories = new ArrayList<ReportItCategory>();
        if(result != null) {
			// The clear happens only after the categories are parsed. Any non-null reply lacking
			// reportItCategories leaves the store untouched.
			if(result.containsKey("reportItOptionsResponse")){
				HashMap<String,Object> reportItOptionsResponse = (HashMap<String,Object>)result.get("reportItOptionsResponse");
				if(reportItOptionsResponse.containsKey("reportItCategories")){
					// a single category arrives as a map rather than a list
					ArrayList<Object> categories = new ArrayList<Object>();
					// If reportItCategories is neither a list nor a map, categories stays empty.
					// The clear-and-insert below then still runs, leaving the store with no
					// categories.
					if(reportItOptionsResponse.get("reportItCategories") instanceof ArrayList<?>){
						categories = (ArrayList<Object>)reportItOptionsResponse.get("reportItCategories");
					}else if(reportItOptionsResponse.get("reportItCategories") instanceof HashMap<?,?>){
						// The map form wraps its one category under the inner key
						// "reportItCategory", so only that value is added.
						categories.add(((HashMap<?,?>)reportItOptionsResponse.get("reportItCategories")).get("reportItCategory"));
					}
					for(Object category:categories){
						HashMap<String,Object> categoryInstance = (HashMap<String,Object>)category;
						ReportItCategory reportCategory = new ReportItCategory();
						reportCategory.setDescription((String)categoryInstance.get("description"));
						// Every category needs a numeric sort_order string. This parseInt is not
						// guarded, so a missing or non-numeric value throws out of the method
						// before anything is stored.
						reportCategory.setSortOrder(Integer.parseInt((String)categoryInstance.get("sort_order")));
						reportCategory.setProfileId(app.profileId);
						
						// a single entry arrives as a map rather than a list
						ArrayList<Object> reportItEntries = new ArrayList<Object>();
						// A category without reportItEntries keeps the empty list and is still
						// stored, with no entries.
						if(categoryInstance.get("reportItEntries") instanceof ArrayList<?>){
							reportItEntries = (ArrayList<Object>)categoryInstance.get("reportItEntries");
						}else if(categoryInstance.get("reportItEntries") instanceof HashMap<?,?>){
							reportItEntries = new ArrayList<Object>();
							reportItEntries.add(((HashMap<?,?>)categoryInstance.get("reportItEntries")).get("reportItEntry"));
						}
						for(Object entry:reportItEntries){
							HashMap<String,Object> entryInstance = (HashMap<String,Object>)entry;
							
							// A null entry, such as a map form that lacks "reportItEntry", is
							// skipped.
							if(entryInstance!=null){
								ReportItEntry reportEntry = new ReportItEntry();
								if(entryInstance.containsKey("feedback_alerts")){
									boolean feedback = false;
									// Only the exact value "Y" sets feedback alerts. If the key is
									// absent, the setter is not called at all.
									if(entryInstance.get("feedback_alerts").equals("Y")){
										feedback	= true;
									}
									reportEntry.setFeedbackAlerts(feedback);
								}
								if(entryInstance.containsKey("sort_order"))
									reportEntry.setSortOrder(Integer.parseInt((String)entryInstance.get("sort_order")));
								if(entryInstance.containsKey("type"))
									reportEntry.setType((String)entryInstance.get("type"));
								if(entryInstance.containsKey("description"))
									reportEntry.setDescription((String)entryInstance.get("description"));
								if(entryInstance.containsKey("link")){
									String link = (String)entryInstance.get("link");
									// An empty link string is treated as no link, so setLink is
									// never called with "".
									if(!link.equals(""))
										reportEntry.setLink(link);
								}
								if(entryInstance.containsKey("reportItEntryOptions")){

									ArrayList<Object> entryOptions = null;
									if(entryInstance.get("reportItEntryOptions") instanceof ArrayList<?>){
										entryOptions = (ArrayList<Object>)entryInstance.get("reportItEntryOptions");
									}else{
										entryOptions = new ArrayList<Object>();
										entryOptions.add(((HashMap<?,?>)entryInstance.get("reportItEntryOptions")).get("reportItEntryOption"));
									}
									
									for(Object opt:entryOptions){
										HashMap<String,Object> entryOption = (HashMap<String,Object>)opt;
										ReportItOption option = new ReportItOption();
										
										if(entryOption!=null){
											try {
												// Unlike a category's, an option's sort order is
												// guarded. A bad or missing value is only printed,
												// and the option keeps whatever sort order it
												// started with.
												option.setSortOrder(Integer.parseInt((String)entryOption.get("sort_order")));
											} catch (Exception e) {
												e.printStackTrace();
											}
											String type = (String)entryOption.get("type");
											// A missing type becomes "", and a missing description
											// also stays "", so options never carry null for
											// either field.
											if(type==null) 
												type = "";
											option.setType(type);
											String description = "";
											if(entryOption.containsKey("description"))
												description = (String)entryOption.get("description");
											option.setDescription(description);
											boolean mandatory = false;
											if(entryOption.containsKey("mandatory")){
												if(entryOption.get("mandatory").equals("Y"))
													mandatory = true;
											}
											
											option.setMandatory(mandatory);
											// an ADDRESS option's link is its address search service
											if(entryOption.containsKey("link"))
												option.setLink((String)entryOption.get("link"));
											reportEntry.addOption(option);
										}
									}			
								}									
							
								reportCategory.addEntry(reportEntry);
							}
						}
						
						reportCategories.add(reportCategory);
					}
					
					app.dh.clearAllReportItCategories();
					app.dh.insertReportCategories(reportCategories);	
				}
			}
        }
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind creates a new binder whose getService returns that binder itself, not the
		// service instance.
		return new ReportItUpdateBinder();
	}
	
	public class ReportItUpdateBinder extends Binder{
		
		public ReportItUpdateBinder getService(){
			return this;
		}
	}
}
