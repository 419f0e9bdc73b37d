/*
 * Registers an anonymous user by sending the form's name, email and new password to the server's
 * updatePerson service. onClick validates the form and starts doUpdate on a worker thread behind a
 * progress dialog. doUpdate then reports each outcome back through runOnUiThread. On success it
 * stores the details in the shared cmApp object and either confirms and closes, or starts the
 * guest-profile switch chain. That chain runs doStartupActions, then doSetupAndStartup on a worker
 * thread, then setupReturnRunStartup, then doPreSeed on another thread, and ends in
 * setupReturnRunHomepage; every step of it shares m_ProgressDialog.
 */
package com.pelnobex.campusm.activity.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.ImageLoader;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class RegisterAnonUser extends ActionBarActivity implements View.OnClickListener {

	
	/**
	 * Profile chosen before this screen, read from the intent; on a successful update it becomes
	 * app.profileId.
	 */
	private String selectProfileID;
	/**
	 * m_ProgressDialog belongs to the startup chain and is replaced or dismissed by its runnables,
	 * while update_ProgressDialog covers only the updatePerson request.
	 */
	private ProgressDialog m_ProgressDialog = null;
	private ProgressDialog update_ProgressDialog = null;
		
	/**
	 * Chooses what success does: false shows a confirmation dialog and closes, true runs
	 * doStartupActions for the selected profile.
	 */
	private boolean isForSwithchingGuestProfile = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_anon_user);
		

		// Defaults to false when the caller did not put the extra.
		isForSwithchingGuestProfile = this.getIntent().getBooleanExtra("isForSwithchingGuestProfile", false);
		
		selectProfileID = this.getIntent().getStringExtra(
				"selectProfileID");

		
		Button register = (Button) findViewById(R.id.register);
		register.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		final EditText firstname = (EditText) findViewById(R.id.firstname);
		final String fn = firstname.getText().toString();
		final EditText surname = (EditText) findViewById(R.id.lastname);
	    final String sn = surname.getText().toString();
		final EditText email = (EditText) findViewById(R.id.email);
		final String em = email.getText().toString();
		final EditText newpassword = (EditText) findViewById(R.id.newpassword);
		final String npw = newpassword.getText().toString();
		
		
		
		// All four fields must be non-empty before a request is sent; otherwise a single dialog
		// asks for every box.
		if(!fn.equals("") && !sn.equals("") && !em.equals("") && !npw.equals("")){
			if(NetworkHelper.isNetworkConnected(this)) {
				//do the server update by running background thread.
				//show please wait dialog
				
				Runnable updateRunnable = new Runnable(){
					@Override
					public void run(){
						doUpdate();
					}    		
				};
				// The worker starts before the dialog is assigned, but its final dismiss runs via
				// runOnUiThread and so queues behind this onClick, by which time
				// update_ProgressDialog is set.
				Thread thread =  new Thread(null,updateRunnable,"updateBackground");
				thread.start();
				update_ProgressDialog = ProgressDialog.show(this, DataHelper.getDatabaseString("Please wait..."),
						DataHelper.getDatabaseString("Registering..."), true);
			}else{
				new AlertDialog.Builder(this)
	            .setTitle(DataHelper.getDatabaseString("Not Connected"))
	            .setMessage(DataHelper.getDatabaseString("You must be online to update your profile."))	          
	            .setPositiveButton(DataHelper.getDatabaseString("OK"), null)
	            .show();
			}
		}else{
			//show missing values dialog.
			new AlertDialog.Builder(this)
	   .setMessage(DataHelper.getDatabaseString("Please enter a value in every box."))	          
	   .setPositiveButton(DataHelper.getDatabaseString("OK"), null)
	   .show();		}
		
		
	}
	
	/**
	 * Runs on the worker thread, so every dialog and view change below is posted with
	 * runOnUiThread.
	 */
	private void doUpdate(){
		
		final cmApp app = (cmApp)getApplication();
		
		// submit update service
		try{
		
		    final EditText firstname = (EditText) findViewById(R.id.firstname);
		    final String fn = firstname.getText().toString();
			final EditText surname = (EditText) findViewById(R.id.lastname);
		    final String sn = surname.getText().toString();
			final EditText email = (EditText) findViewById(R.id.email);
			final String em = email.getText().toString();
			final EditText newpassword = (EditText) findViewById(R.id.newpassword);
			final String npw = newpassword.getText().toString();
	
	
			ServiceConnect sc = new ServiceConnect();
			// Builds an updatePerson root element in the service namespace with no prefix; child
			// elements are added by NetworkHelper.
			final Document document = DocumentHelper.createDocument();
			Namespace ns = new Namespace("", "http://services.example/campusm");
			QName qn = new QName("updatePerson", ns);
			Element root = document.addElement(qn);
			

					
			// The person is identified by the id and current password already held in cmApp, so
			// those must be set before registering.
			NetworkHelper.createdom4jElementWithContent(root, "personId",app.personId);	
			NetworkHelper.createdom4jElementWithContent(root, "currentPassword",app.password);	
			
			// Only non-empty fields are sent, matching the per-field updates applied to cmApp on
			// success.
			if(!npw.equals("")){
			 NetworkHelper.createdom4jElementWithContent(root, "newPassword",npw);
			}
			if(!em.equals("")){
		     NetworkHelper.createdom4jElementWithContent(root, "emailAddress",em);
			}
			if(!fn.equals("")){
		     NetworkHelper.createdom4jElementWithContent(root, "firstName",fn);
			}
			if(!sn.equals("")){
		     NetworkHelper.createdom4jElementWithContent(root, "surname",sn);
			}
	
			sc.app = app;
			sc.dom4jpayload = document;
			sc.url = app.defaults.getProperty("baseURL") + "/updatePerson";
			// The two checks below are independent, so a response carrying both a faultstring and
			// a returnStatus produces two dialogs.
			final HashMap<String,Object> serviceResults = sc.callService();
			if (serviceResults.get("faultstring")!=null){
				
                runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						new AlertDialog.Builder(RegisterAnonUser.this)
		                .setMessage((String)serviceResults.get("faultstring"))
		                .setPositiveButton(DataHelper.getDatabaseString("OK"), null)
		                .show();
						
					}
				});
				
			}
			
			// A returnStatus type other than "E" or "S" shows nothing; only the progress dialog is
			// dismissed.
			if (serviceResults.get("returnStatus")!=null){
				// This assumes that any returnStatus map carries a "type" key. If it is missing,
				// the NullPointerException lands in the catch below, which shows a general error dialog.
				if((((HashMap<String,Object>)serviceResults.get("returnStatus")).get("type").equals("E"))){

					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							new AlertDialog.Builder(RegisterAnonUser.this)
			                .setMessage((String)((HashMap<String,Object>)serviceResults.get("returnStatus")).get("desc"))
			                .setPositiveButton(DataHelper.getDatabaseString("OK"), null)
			                .show();
							
						}
					});
				}else if((((HashMap<String,Object>)serviceResults.get("returnStatus")).get("type").equals("S"))){

					
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							//success, update the app with the new details.
							
							if(!npw.equals("")){
								app.password = npw;
								newpassword.setText("");
								
							}
							
							if(!em.equals("")){
								app.email = em;
								email.setText("");
								email.setHint(app.email);
								
							}
							
							if(!fn.equals("")){
								app.firstName = fn;
								firstname.setText("");
								firstname.setHint(app.firstName);
								
							}
							if(!sn.equals("")){
								app.surname = sn;
								surname.setText("");
								surname.setHint(app.surname);
								
							}
							// The selected profile is set before saveState, so the saved state
							// includes it.
							app.profileId = selectProfileID;
							app.saveState();
							
							//confirm registration, or run startup logic when switching guest profile
							if (!isForSwithchingGuestProfile) {
								new AlertDialog.Builder(RegisterAnonUser.this)
								.setMessage(DataHelper.getDatabaseString("Register successfully"))
								.setPositiveButton(DataHelper.getDatabaseString("OK"),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// RESULT_OK goes to the caller, and the login screen
												// is closed as well when its instance still exists.
												RegisterAnonUser.this.setResult(RESULT_OK);
												RegisterAnonUser.this.finish();

												if (LoginFromAnonUser.getInstance() != null) {
													LoginFromAnonUser.getInstance().finish();
												}

											}
										}).show();
							} else {
								// doStartupActions logic
								doStartupActions(selectProfileID, true);
							}
						}
					});
				}
				
			}
		}catch (Exception e){
			// Any exception while building, sending or reading the request ends here with a
			// generic failure dialog.
			e.printStackTrace();
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					new AlertDialog.Builder(RegisterAnonUser.this)
	                .setMessage(DataHelper.getDatabaseString("Registration failed. Please try again."))
	                .setPositiveButton(DataHelper.getDatabaseString("OK"), null)
	                .show();
				}
			});
		}
		
		// Reached after both success and a caught exception, so the registration dialog is
		// dismissed either way.
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				if (update_ProgressDialog!=null){
					try{
					   //attempt to dismiss the progress dialog if it exists
					   update_ProgressDialog.dismiss();
					   update_ProgressDialog = null;
					}catch(Exception e){}
					
				}
			}
			
		});

	}
	
	/**
	 * Posted when setup or startup fails; it only closes the dialog and leaves the user on this
	 * screen.
	 */
	private Runnable setupReturnRun = new Runnable(){

		@Override
		public void run() {
			if (m_ProgressDialog!=null){
				try{
				   //attempt to dismiss the progress dialog if it exists
				   m_ProgressDialog.dismiss();
				   m_ProgressDialog = null;
				}catch(Exception e){}
				
			}

	}};
	
/**
 * Replaces the current dialog with a non-cancelable horizontal one starting at 0, then preseeds
 * images on a new thread, which receives this dialog via doPreSeed.
 */
private Runnable setupReturnRunStartup = new Runnable(){
		
		@Override
		public void run(){							
			
			if (m_ProgressDialog!=null){
				try{
				   m_ProgressDialog.dismiss();
				}catch(Exception e){}
			}
			m_ProgressDialog = new ProgressDialog(RegisterAnonUser.this);			
			m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			m_ProgressDialog.setTitle(DataHelper.getDatabaseString("Please wait..."));			
		    m_ProgressDialog.setMessage(DataHelper.getDatabaseString("Configuring app..."));			 
			m_ProgressDialog.setCancelable(false);
			m_ProgressDialog.setProgress(0);
			m_ProgressDialog.show();
			
			Runnable preseedRunnable = new Runnable(){
				@Override
				public void run(){
					doPreSeed();
				}    		
			};
			
			Thread preloadthread = new Thread(null,preseedRunnable,"preSeedImages");
			preloadthread.start();			
			
		}
		
	};
	
/**
 * Runs on the UI thread and switches cmApp to the profile, recording it in the recent list with
 * the current time and its description.
 */
private void doStartupActions(String selectProfileID, final boolean isNeedRefreshProfile){

	//populate the app and shared prefs to reflect the profile choice
	
	final cmApp app = (cmApp)getApplication();
	app.profileId = selectProfileID;			
	
	RecentProfile recentProfile = new RecentProfile();
	recentProfile.setProfileID(app.profileId);
	recentProfile.setDate(System.currentTimeMillis());
	recentProfile.setDesc(app.getProfileDescriptionByProfileID(app.profileId));
		
	
	app.getRecentManager().insertRecentProfile(recentProfile);
	
	//show splash
	displaySplash();	
    
    // load in the startup meta-data
	//grab from db
	app.startupData = app.dh.getStartupData(app.profileId);
	//switch cmApp string table reference for when settings fragment launches
	app.switchLanguagePack();
	//clear the feeds array
	app.availableFeeds = null;
	app.availableFeedsLUD = 0;
	
	//create a session in the insights service
	app.addHitToInsight(cmApp.INSIGHT_HIT_SESSION,cmApp.INSIGHT_HIT_SESSION);
		
	// This "Loading ..." dialog is replaced when setupReturnRunStartup assigns m_ProgressDialog,
	// which dismisses that earlier dialog first.
	m_ProgressDialog = ProgressDialog.show(RegisterAnonUser.this, DataHelper.getDatabaseString("Please wait..."),
			DataHelper.getDatabaseString("Loading ..."), true);
	//get the users setup and notifications ready
	if (app.profileDoneStartup!=null){
		// A profile that has finished startup before is refreshed and saved before choosing the
		// next step.
		if(app.profileDoneStartup.containsKey(app.profileId)){
			app.refreshState();
		    app.saveState();		
		}
	}
	if (app.profileDoneStartup!=null){

		// Goes straight to the homepage only for a profile that already did startup when no
		// refresh is requested; every other case runs setup on a worker thread.
		if(app.profileDoneStartup.containsKey(app.profileId) && !isNeedRefreshProfile){
			runOnUiThread(setupReturnRunHomepage);
		}else{
			Runnable setupunnable = new Runnable(){
				@Override
				public void run(){				
					doSetupAndStartup(app.firstName,app.surname,app.email,app.password,isNeedRefreshProfile);	
				}			
			};			
			Thread setupthread = new Thread(null,setupunnable,"setupStartupBackground");
			setupthread.start();
		}
				
	}else{
		Runnable setupunnable = new Runnable(){
			@Override
			public void run(){				
				doSetupAndStartup(app.firstName,app.surname,app.email,app.password,isNeedRefreshProfile);	
			}			
		};			
		Thread setupthread = new Thread(null,setupunnable,"setupStartupBackground");
		setupthread.start();
	}

}


/**
 * Runs on a worker thread; the connectivity check comes first, so doSetup is not attempted while
 * offline.
 */
private void doSetupAndStartup(String fnFirstName, String fnLastname, String fnEmail, String fnPassword, boolean fnBool){
	cmApp app = (cmApp)getApplication();			
	if(NetworkHelper.isNetworkConnected(this)
	        && app.doSetup(this,fnFirstName,fnLastname,fnEmail,fnPassword,fnBool)){			    	
			// The splash is shown before doStartup, which may take time, and the outcome picks
			// between preseeding and just closing the dialog.
			runOnUiThread(showSplash);						
			if (app.doStartup(this,true, true)){
				runOnUiThread(setupReturnRunStartup);
			}else{
				//failed to get startup meta-data even though we have setup meta data
				runOnUiThread(setupReturnRun);
			}


	}else{
	    	//not connected or problem with setup
	    	
	    	//just swap to the profile that just exists
	    	app.startupData = app.dh.getStartupData(app.profileId);
			// Reached when offline or when doSetup returns false; the local startup data is
			// reloaded so the app keeps the profile it already has.
			app.switchLanguagePack();
	    	
	    	// The connection dialog appears only when offline; a setup failure while online just
	    	// closes the progress dialog.
	    	if(!NetworkHelper.isNetworkConnected(this)){
	    		//showdialog about needing to be connected 
	    		runOnUiThread(new Runnable(){
	    			  
	    			@Override
	                public void run(){
	    				new AlertDialog.Builder(RegisterAnonUser.this)
			            .setTitle(DataHelper.getDatabaseString("Not connected"))
			            .setMessage(DataHelper.getDatabaseString("You must be connected to the internet to switch to a profile you haven't used before"))	          
			            .setPositiveButton(DataHelper.getDatabaseString("OK"), null)
			            .show();
	    			}
	    		});
	    	}
	    	
	    	// Closes the progress dialog without moving on, leaving the user on this activity.
	    	runOnUiThread(setupReturnRun);
	}
	
}

/**
 * Final step of the chain, run on the UI thread: closes the dialog, registers this activity under
 * "AVAILABLEPROFILE", clears history and opens FragmentHolder in a new task.
 */
private Runnable setupReturnRunHomepage = new Runnable(){

	@Override
	public void run() {
		cmApp app = (cmApp)getApplication();
		
		if (m_ProgressDialog!=null){
			try{
			   //attempt to dismiss the progress dialog if it exists
			   m_ProgressDialog.dismiss();
			   m_ProgressDialog = null;
			}catch(Exception e){}
			
		}

		app.tbd.put("AVAILABLEPROFILE", RegisterAnonUser.this);
		
		app.clearHistoryList();

		Intent i = new Intent(RegisterAnonUser.this, FragmentHolder.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivity(i);

}};


/**
 * Hides the action bar and shows the splash container that displaySplash filled.
 */
private Runnable showSplash = new Runnable(){

	@Override
	public void run() {
		//hide the actionbar
		getSupportActionBar().hide();
		RelativeLayout rlSplashContainer = (RelativeLayout)findViewById(R.id.rlSplashContainer);
		rlSplashContainer.setVisibility(View.VISIBLE);
	}};
	
/**
 * Loads the profile's splash image only when its URL is non-null and non-empty; the view is tagged
 * with the URL before loading.
 */
private void displaySplash(){
		
	    cmApp app = (cmApp)getApplication();
		String splashURL = app.getSplashURLByProfileID(app.profileId);
			
		if(splashURL!=null && !splashURL.equals("")){
			ImageLoader imageLoader = new ImageLoader(this,320);
			ImageView image = (ImageView)findViewById(R.id.splash);
			image.setTag(splashURL); 			
			imageLoader.DisplayImage(splashURL, this, image);
			image.requestLayout();
		}
	}
	

/**
 * Runs on the preseed worker thread; it blocks after preseeding until cmApp.hasShowTutorialPage is
 * true, then hands off to setupReturnRunHomepage.
 */
public void doPreSeed(){
	cmApp app = (cmApp)getApplication();			
    //preseed required images
	app.doPreSeedImages(this, m_ProgressDialog);

	//wait until the tutorial page has been shown
	if (!cmApp.hasShowTutorialPage){
		
		// The flag is checked again under the lock, so a notify that arrives before wait() is
		// not missed. The wait has no timeout.
		synchronized(cmApp.hasShowTutorialPage){
			try {
				if(!cmApp.hasShowTutorialPage) cmApp.hasShowTutorialPage.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
	}
	runOnUiThread(setupReturnRunHomepage);

}
}
