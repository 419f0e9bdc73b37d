/*
 * Lists the profiles of one profile group and starts setup for the profile the user taps. The
 * group's index comes from the intent. AUTHGROUP groups show only profiles whose matching roles
 * overlap the user's app roles, and other group types show every profile. A tap sets the app's
 * profile id and startup data, then either runs setup and startup on a background thread or opens
 * LoginUserInput. Background work reports back through Runnables posted to the UI thread; these
 * swap the progress dialog, preseed images, wait for the tutorial flag and finally open
 * FragmentHolder.
 */
package com.pelnobex.campusm.activity.profile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.startup.LoginUserInput;
import com.pelnobex.campusm.startup.TutorialPage;
import com.pelnobex.campusm.util.DataHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class AvailableProfile extends ActionBarActivity implements View.OnClickListener{
	private LayoutInflater inflater;
	private ProgressDialog m_ProgressDialog = null;
	/**
	 * The credentials stay empty strings unless the intent carries an "email" extra. They are
	 * passed to app.doSetup only when the group type is AUTHGROUP.
	 */
	private String email = "";
	private String firstname = "";
	private String lastname = "";
	private String password = "";
	/**
	 * The chosen group map from app.profileGroups. It is read in initView to filter the list and
	 * again in onClick to pick the login path by its "type" value.
	 */
	private HashMap<String, Object> profileGroup;
	
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sub_profiles);
		inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
        initView();
	}
	
	private void initView() {
		cmApp app = (cmApp) getApplication();
		
		TextView label = (TextView)findViewById(R.id.availableprofile_label);
		label.setText(DataHelper.getDatabaseString("Available Profiles"));
		LinearLayout profileListButtonArea = (LinearLayout) findViewById(R.id.availableprofile_list);
		
		// Both profileGroupIndex and the optional user details are read from the intent extras, so
		// this activity must be started with extras present.
		int i_profileGroup = this.getIntent().getExtras().getInt("profileGroupIndex");
		if(this.getIntent().getExtras().containsKey("email")){
			email = this.getIntent().getExtras().getString("email");
			firstname = this.getIntent().getExtras().getString("firstname");
			lastname = this.getIntent().getExtras().getString("lastname");
			password = this.getIntent().getExtras().getString("password");
		}
        profileGroup = (HashMap<String, Object>) app.profileGroups.get(i_profileGroup);

        ArrayList<Object> profiles = (ArrayList<Object>)profileGroup.get("profiles");
        ArrayList<Object> allowedprofiles = new ArrayList<Object>();
        if (((String)profileGroup.get("type")).equalsIgnoreCase("AUTHGROUP")){
            for (int i=0;i<profiles.size();i++){
            	HashMap<String, Object> profile = (HashMap<String, Object>) profiles.get(i);
            	ArrayList<String> profileRoles = new ArrayList<String>();
                // matchingRoles may be a list of role names or a single map holding "roleName",
                // and either shape becomes a list. Any other shape leaves the list empty, so the
                // profile is shown to everyone.
                if (profile.containsKey("matchingRoles")){
              	  	if (profile.get("matchingRoles") instanceof ArrayList<?>){
                        profileRoles = (ArrayList<String>)profile.get("matchingRoles");
                    }else{
                        profileRoles = new ArrayList<String>();
                        if (profile.get("matchingRoles") instanceof HashMap<?,?>){
                            profileRoles.add((String)((HashMap<String, Object>)profile.get("matchingRoles")).get("roleName"));
                        }
                    }
                }
                // The profile is kept as soon as some user role equals one of its roles, and the
                // found flag breaks both loops so it is added at most once. For example, with
                // profile roles [staff, admin] and user roles [student, admin], it is added while
                // checking the second user role.
                if (profileRoles.size()>0){
              	  	boolean found = false;
                    for (int j=0;j<app.userAppRoles.size();j++){
                        String role = (String) app.userAppRoles.get(j);
                        for (String prole:profileRoles){
                            if (role.equals(prole)){
                            	allowedprofiles.add(profile);
                                found = true;
                                break;
                            }
                        }
                        if (found == true){
                            break;
                        }
                    }
                }else{
                	// A profile with no roles is open to all users.
                	allowedprofiles.add(profile);
                }
            }

        }else if (((String)profileGroup.get("type")).equalsIgnoreCase("ADDRESS")){
        	// Non-AUTHGROUP types keep every profile, copied into a fresh list.
        	allowedprofiles = new ArrayList<Object>(profiles);
        }else{
        	allowedprofiles = new ArrayList<Object>(profiles);
        }

        // Each row is tagged with its profile map, which onClick reads back to get "profileId".
        for (int i=0;i<allowedprofiles.size();i++){
        	HashMap<String, String> profile = (HashMap<String, String>) allowedprofiles.get(i);
        	LinearLayout profileItem = (LinearLayout) inflater.inflate(R.layout.listitem_profile, null);
        	TextView tvDesc = (TextView)profileItem.findViewById(R.id.tvTitle);
        	tvDesc.setText((String)profile.get("description"));
        	profileItem.setTag(profile);
        	profileItem.setOnClickListener(this);
        	profileListButtonArea.addView(profileItem);
        }
	}

	@Override
	public void onClick(View v){
		cmApp app = (cmApp) getApplication();
		v = (View)v;
		// Tapping a row resets the app profile, its startup data and its language pack before the
		// group type decides the next step.
		app.profileId = (String) ((HashMap<String, String>)v.getTag()).get("profileId");
		app.startupData = (HashMap)app.dh.getStartupData(app.profileId);
		app.switchLanguagePack();
		
		// AUTHGROUP uses the credentials from the intent, so setup runs with isAnon false on a
		// background thread while a spinner shows.
		if (((String)profileGroup.get("type")).equalsIgnoreCase("AUTHGROUP")){
            app.hasUsedLDAPProfile = true;
			m_ProgressDialog = m_ProgressDialog.show(this,  DataHelper.getDatabaseString("Please wait..."), DataHelper.getDatabaseString("Loading ..."),true );
			displaySplash();
			Runnable setupunnable = new Runnable(){
                public void run(){
                	doSetupAndStartup(false);
                }
            };
            Thread setupthread = new Thread(null, setupunnable, "setupStartupBackground");
            setupthread.start();			
		} else if (profileGroup.get("type") != null && (profileGroup.get("type").equals("ANON") || profileGroup.get("type").equals("COUNCIL") || profileGroup.get("type").equals("ANONREG"))){
			// For ANON, COUNCIL and ANONREG, the first profile of the group replaces the tapped
			// one, and its startup data and language pack are loaded again.
			app.profileId = (String) ((HashMap<String, String>)((ArrayList<?>) profileGroup.get("profiles")).get(0)).get("profileId");
			app.startupData = (HashMap)app.dh.getStartupData(app.profileId);
			app.switchLanguagePack();
			loginAsAnonUser();
		}else if(profileGroup.get("type").equals("ADDRESS")){
	        loginAsAnonUser();
		} else {
			
			// Other types need credentials. The activity is stored in app.tbd, and LoginUserInput
			// receives the group's index, looked up again from the list.
			app.tbd.put("AVAILABLEPROFILE", this);
			Intent i = new Intent(this, LoginUserInput.class);
	        int index = app.profileGroups.indexOf(profileGroup);
	        i.putExtra("profileGroupIndex", index);
			startActivity(i);
		}
	}
	/** Anon user does not require firstname, lastname, email and password.
	 */
	private void loginAsAnonUser(){
		// This is the same background flow as AUTHGROUP but with isAnon true, so no user details
		// are passed.
		m_ProgressDialog = m_ProgressDialog.show(this,  DataHelper.getDatabaseString("Please wait..."), DataHelper.getDatabaseString("Loading ..."),true );
		displaySplash();
		Runnable setupunnable = new Runnable(){
            public void run(){
            	doSetupAndStartup(true);
            }
        };
        Thread setupthread = new Thread(null, setupunnable, "setupStartupBackground");
        setupthread.start();
	}

	/**
	 * Posted when setup or startup fails, and it only closes the spinner. Exceptions from dismiss
	 * are ignored.
	 */
	private Runnable setupReturnRun = new Runnable(){
        public void run(){
                if (m_ProgressDialog != null){
                        try{
                            m_ProgressDialog.dismiss();
                            m_ProgressDialog = null;
                        }catch (Exception e){}
                }
        }
    };
    /**
     * Posted after a successful startup. It replaces the spinner with a non-cancelable horizontal
     * progress dialog at 0, which doPreSeed passes to app.doPreSeedImages on a new thread.
     */
    private Runnable setupReturnRunStartup = new Runnable(){
        public void run(){
                if (m_ProgressDialog != null){
                        try{
                            m_ProgressDialog.dismiss();
                            m_ProgressDialog = null;
                        }catch (Exception e){}
                }
                m_ProgressDialog = new ProgressDialog(AvailableProfile.this);
    	        m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    	        m_ProgressDialog.setTitle(DataHelper.getDatabaseString("Please wait..."));
    	        m_ProgressDialog.setMessage(DataHelper.getDatabaseString("Configuring app..."));
    	        m_ProgressDialog.setCancelable(false);
    	        m_ProgressDialog.setProgress(0);
    	        m_ProgressDialog.show();
                Runnable preseedRunnable = new Runnable(){
                    public void run(){
                            doPreSeed();
                    }
                };
                Thread preloadthread = new Thread(null, preseedRunnable, "preSeedImages");
                preloadthread.start();
            }
    };
	
    /**
     * Hides the action bar and shows the splash container. It must be posted to the UI thread
     * because doSetupAndStartup runs in the background.
     */
    private Runnable showSplash= new Runnable(){
    	public void run(){
    		    getSupportActionBar().hide();
    			(findViewById(R.id.rlSplashContainer)).setVisibility(View.VISIBLE);
    	}
    };
    
    /**
     * Runs off the UI thread, so every view change goes through runOnUiThread. On setup success it
     * starts TutorialPage, shows the splash, records the profile with the current time as a recent
     * profile, and then runs startup. A failure in either setup or startup ends in setupReturnRun.
     */
    private void doSetupAndStartup(boolean isAnon){
		boolean result;
    	cmApp app = (cmApp) getApplication();
		if (!isAnon)
			result = app.doSetup(this,firstname, lastname, email, password,true);
		else
			result = app.doSetupAnonUser(this);
		if (result){
			
			Intent i = new Intent(this, TutorialPage.class);   
	    	startActivity(i);	
			
	    	runOnUiThread(showSplash);
			
			
			RecentProfile recentProfile = new RecentProfile();
			recentProfile.setProfileID(app.profileId);
			recentProfile.setDate(System.currentTimeMillis());
			recentProfile.setDesc(app.getProfileDescriptionByProfileID(app.profileId));
			app.getRecentManager().insertRecentProfile(recentProfile);
			
			if (app.doStartup(this,true,true)){
				runOnUiThread(setupReturnRunStartup);
			}else{
				runOnUiThread(setupReturnRun);
			}
		}else{
			runOnUiThread(setupReturnRun);
		}
    }
    
    
    private void displaySplash(){
    	
    }
    
    /**
     * Called on the preseed thread, so the wait below blocks that thread and not the UI.
     */
    public void doPreSeed(){
    	cmApp app = (cmApp) getApplication();
    	app.doPreSeedImages(this,m_ProgressDialog);
    	// Waits on the shared hasShowTutorialPage object until TutorialPage notifies it, so the
    	// home page is not opened before the tutorial has been shown. The flag is checked again
    	// under the lock, so a notify sent between the check and the wait is not missed.
    	if(!cmApp.hasShowTutorialPage){
    		synchronized (cmApp.hasShowTutorialPage) {
    			try {
					if(!cmApp.hasShowTutorialPage) cmApp.hasShowTutorialPage.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
    		}
    	}
    	// The home screen opens only after preseeding and the tutorial wait have finished.
    	runOnUiThread(setupReturnRunHomepage);
    }
    
    /**
     * Closes the progress dialog, stores this activity in app.tbd, starts FragmentHolder and then
     * clears the app history list.
     */
    private Runnable setupReturnRunHomepage = new Runnable() {
		@Override
		public void run() {
			cmApp app = (cmApp)AvailableProfile.this.getApplication();
			if (m_ProgressDialog != null){
                try{
                    m_ProgressDialog.dismiss();
                    m_ProgressDialog = null;
                }catch (Exception e){}
        }
			app.tbd.put("AVAILABLEPROFILE",AvailableProfile.this);
			Intent i = new Intent(AvailableProfile.this,FragmentHolder.class);   
	    	startActivity(i);
	    	app.clearHistoryList();
		}
	}; 
    
    /**
     * Removes the "AVAILABLEPROFILE" entry so the reference stored in app.tbd does not outlive
     * this activity when the user backs out.
     */
    @Override
	public void onBackPressed() {
    	cmApp app = (cmApp) getApplication();
    	app.tbd.remove("AVAILABLEPROFILE");
		super.onBackPressed();
	}
}
