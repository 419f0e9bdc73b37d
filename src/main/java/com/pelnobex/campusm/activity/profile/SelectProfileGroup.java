/*
 * First profile screen: shows the app's icon, name and welcome message, then one row for each
 * entry in cmApp.profileGroups, and routes a tapped group by its type and profile count. AUTHGROUP
 * and SSOGROUP go to the terms page, ADDRESS goes to GetLocalInformation, groups with several
 * profiles go to AvailableProfile, and single-profile groups go either to LoginUserInput or
 * straight into anonymous setup. Anonymous setup runs on background threads that post Runnables
 * back to the UI thread, passing one shared progress dialog from stage to stage until
 * FragmentHolder opens. Every route except anonymous setup stores this activity in app.tbd under
 * "SELPROFILE".
 */
package com.pelnobex.campusm.activity.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.startup.LoginUserInput;
import com.pelnobex.campusm.startup.TutorialPage;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectProfileGroup extends ActionBarActivity implements View.OnClickListener{
	private LayoutInflater li;
	private ImageLoader imageLoader = new ImageLoader(SelectProfileGroup.this, 50);
	private ProgressDialog m_ProgressDialog=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//initView
		this.setContentView(R.layout.activity_profile_select);
		this.getSupportActionBar().setIcon(this.getResources().getDrawable(R.drawable.ic_icon));
		li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initView();
	}
	
	/**
	 * Every group must hold a String "type" and a "profiles" list here, since both are cast and
	 * dereferenced without checks. Rows keep the list order, and each row's tag is its group map,
	 * which onClick reads back.
	 */
	private void initView(){
		cmApp app=(cmApp)this.getApplication();
		ImageView universityIcon=(ImageView)this.findViewById(R.id.universityicon);
		universityIcon.setTag(app.appIcon);
		imageLoader.DisplayImage(app.appIcon,this, universityIcon);
		
		TextView universityName=(TextView)this.findViewById(R.id.universityname);
		universityName.setText(app.appName);
		
		TextView welcomeMessage=(TextView)this.findViewById(R.id.welcomemessage);
		welcomeMessage.setText(app.welcomeMessage);
		
		LinearLayout profileListButtonArea=(LinearLayout)this.findViewById(R.id.profilelist);
		
		for(int i=0;i<app.profileGroups.size();i++){
			HashMap<String, Object> profileGroup=(HashMap<String, Object>)app.profileGroups.get(i);
			View item =  li.inflate(R.layout.listitem_profile, null);
			TextView title=(TextView)item.findViewById(R.id.tvTitle);
			int leftDrawable;
			// More than one profile gives ic_group, otherwise ic_person, and a type of AUTHGROUP
			// or SSOGROUP overrides either with ic_lock. For example, an ANON group with 3
			// profiles shows ic_group, and an SSOGROUP with 1 profile shows ic_lock.
			if(((ArrayList<HashMap<String, Object>>)profileGroup.get("profiles")).size()>1){
				//Use the group icon
				leftDrawable=R.drawable.ic_group;
			}else{
				leftDrawable=R.drawable.ic_person;
			}
			if(((String)profileGroup.get("type")).equalsIgnoreCase("AUTHGROUP") || ((String)profileGroup.get("type")).equalsIgnoreCase("SSOGROUP")){
				leftDrawable=R.drawable.ic_lock;
				title.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, 0, 0, 0);
			}else{
				title.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, 0, 0, 0);
			}
			title.setText((String)profileGroup.get("description"));
			item.setTag(profileGroup);
			item.setOnClickListener(this);
			profileListButtonArea.addView(item);
		}
	}
	
	@Override
	public void onClick(View v) {
		cmApp app=(cmApp)this.getApplication();
		HashMap<String,Object> selectGroup=(HashMap<String,Object>)v.getTag();
		if(((String)selectGroup.get("type")).equalsIgnoreCase("AUTHGROUP") || ((String)selectGroup.get("type")).equalsIgnoreCase("SSOGROUP")){
				app.tbd.put("SELPROFILE",this);
				ArrayList<Object> profiles;
				// "profiles" may be a list or a single profile map. A single map is wrapped so the
				// first profile's ID can be taken either way, and the language pack is switched to
				// that profile before the terms page opens.
				if(selectGroup.get("profiles") instanceof ArrayList<?>){
					profiles=(ArrayList<Object>)selectGroup.get("profiles");
				}else{
					profiles=new ArrayList<Object>();
					profiles.add(selectGroup.get("profiles"));
				}			
				String profileid=(String)((HashMap<String,Object>) profiles.get(0)).get("profileId");

				app.profileId=profileid;
				app.switchLanguagePack();
				
				Intent i = new Intent(this,LoginTermsOfUseForProfile.class);
				// indexOf returns the first group equal to this map by HashMap content equality.
				// The intent carries this position rather than the map itself.
				int index=app.profileGroups.indexOf(selectGroup);
				i.putExtra("profileGroupIndex", index);
				i.putExtra("profileGroupType", (String)selectGroup.get("type"));
				startActivity(i);
		}else{
			if(selectGroup.get("type")!=null && ((String) selectGroup.get("type")).equalsIgnoreCase("ADDRESS"))
			{
				app.tbd.put("SELPROFILE",this);
				int index=app.profileGroups.indexOf(selectGroup);
  				Intent intent = new Intent(SelectProfileGroup.this, GetLocalInformation.class);
				if(selectGroup.containsKey("subtype")){
	  				String subType = (String)selectGroup.get("subtype");
					intent.putExtra("subtype", subType);
				}
				intent.putExtra("profileGroupIndex", index);
				startActivity(intent);
			}
			else if(((ArrayList<Object>)selectGroup.get("profiles")).size()==1)
			{
				// Types are matched case-sensitively here. ANON, COUNCIL and ANONREG skip login:
				// the profile ID and its startup data are stored and setup starts at once. Any
				// other single-profile type goes to LoginUserInput with the same profile already
				// selected.
				if(selectGroup.get("type")!=null && ( selectGroup.get("type").equals("ANON") || selectGroup.get("type").equals("COUNCIL") || selectGroup.get("type").equals("ANONREG"))){
					//the anonomouse, skip the login steps
					app.profileId=(String) ((HashMap<String,Object>)((ArrayList<Object>)((HashMap<String,Object>)selectGroup).get("profiles")).get(0)).get("profileId");
					app.startupData=app.dh.getStartupData(app.profileId);
					app.switchLanguagePack();
					loginAsAnonUser();
				}else{
					app.profileId=(String) ((HashMap<String,Object>)((ArrayList<Object>)((HashMap<String,Object>)selectGroup).get("profiles")).get(0)).get("profileId");
					app.startupData=app.dh.getStartupData(app.profileId);
					app.switchLanguagePack();
					app.tbd.put("SELPROFILE",this);
					Intent i = new Intent(this, LoginUserInput.class);
					startActivity(i);
				}
			}else{
				app.tbd.put("SELPROFILE",this);
				Intent i = new Intent(this, AvailableProfile.class);
				int index=app.profileGroups.indexOf(selectGroup);
				i.putExtra("profileGroupIndex", index);
				startActivity(i);
			}
		}
		
	}
	/**
	 * Shows an indeterminate dialog on the UI thread and moves the blocking setup and startup onto
	 * a background thread.
	 */
	private void loginAsAnonUser() {
		m_ProgressDialog=ProgressDialog.show(this, DataHelper.getDatabaseString("Please wait..."),DataHelper.getDatabaseString("Loading ..."), true);
		displaySplash();
		Runnable setupunnable = new Runnable() {
			public void run() {
				doSetupAndStartup();
			}
		};
		Thread setupthread = new Thread(null, setupunnable, "setupStartupBackground");
		setupthread.start();
	}
	/**
	 * Runs on the background thread. On setup success it opens TutorialPage, shows the splash
	 * through the UI thread, and records a recent profile stamped with the current time before the
	 * blocking doStartup call. A setup or startup failure only dismisses the dialog, leaving this
	 * screen visible.
	 */
	private void doSetupAndStartup() {
		cmApp app=(cmApp)this.getApplication();
		if (app.doSetupAnonUser(this)) {
			// Show the Tutorial Page
			Intent i = new Intent(SelectProfileGroup.this,TutorialPage.class);
			startActivity(i);
			// Show the splash screen
			runOnUiThread(showSplash);
			
			RecentProfile recentProfile = new RecentProfile();
			recentProfile.setProfileID(app.profileId);
			recentProfile.setDate(System.currentTimeMillis());
			recentProfile.setDesc(app.getProfileDescriptionByProfileID(app.profileId));
			app.getRecentManager().insertRecentProfile(recentProfile);
	
			if (app.doStartup(this,true,true))
			{
				runOnUiThread(setupReturnRunStartup);
			}
			else
			{
				runOnUiThread(setupReturnRun);
			}
		} else {
			runOnUiThread(setupReturnRun);
		}
	}
	
	
    private Runnable setupReturnRun = new Runnable() {
        public void run() {
    		if (m_ProgressDialog != null) {
    			try { 
    				m_ProgressDialog.dismiss();
    				m_ProgressDialog = null;
    			}catch (Exception e){
    			}
    		}		      
        }
      };

      /**
       * Swaps the loading dialog for a non-cancelable horizontal dialog at 0 and starts the
       * pre-seed thread, which passes the dialog to doPreSeedImages.
       */
      private Runnable setupReturnRunStartup = new Runnable() {
          public void run() {
      		if (m_ProgressDialog != null) {
      			try { 
      				m_ProgressDialog.dismiss();
      				m_ProgressDialog = null;
      			}catch (Exception e){
      			}
      		}
      		//config the app
      		m_ProgressDialog=new ProgressDialog(SelectProfileGroup.this);
      		m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      		m_ProgressDialog.setTitle(DataHelper.getDatabaseString("Please wait..."));
      		m_ProgressDialog.setMessage(DataHelper.getDatabaseString("Configuring app..."));
      		m_ProgressDialog.setCancelable(false);
      		m_ProgressDialog.setProgress(0);
      		m_ProgressDialog.show();
      		
			Runnable preseedRunnable = new Runnable() {
				public void run() {
					doPreSeed();
				}
			};
			
			Thread preloadthread = new Thread(null, preseedRunnable, "preSeedImages");
			preloadthread.start();      		 
          }
        };
        
    private void displaySplash(){
    	
    }
	
	/**
	 * Hides the action bar and shows the splash container; it is posted to the UI thread because
	 * it changes views.
	 */
	private Runnable showSplash = new Runnable() {
        public void run() {
        	//Hide the title bar
        	getSupportActionBar().hide();
        	
        	RelativeLayout rlSplash = (RelativeLayout) findViewById(R.id.rlSplashContainer);
        	
        	rlSplash.setVisibility(RelativeLayout.VISIBLE);
        }
	};

	/**
	 * Final stage on the UI thread: dismisses the dialog, stores this activity in app.tbd under
	 * "AVAILABLEPROFILE", opens FragmentHolder, then clears the app's history list.
	 */
	private Runnable setupReturnRunHomepage = new Runnable() {
        public void run() {	
          	
        	cmApp app = ((cmApp)SelectProfileGroup.this.getApplication());
			if (m_ProgressDialog != null) {
				try { 
					m_ProgressDialog.dismiss();
					m_ProgressDialog = null;
				}catch (Exception e){
				}
			}
			app.tbd.put("AVAILABLEPROFILE",SelectProfileGroup.this);
			Intent i = new Intent(SelectProfileGroup.this, FragmentHolder.class);
			SelectProfileGroup.this.startActivity(i);
			app.clearHistoryList();
		}
	};
	
    /**
     * Runs on the pre-seed thread. After doPreSeedImages, if cmApp.hasShowTutorialPage is false,
     * it waits on that object's monitor until notified, re-checking the flag under the lock. An
     * interrupt is only logged, and the homepage still opens.
     */
    public void doPreSeed(){
    	cmApp app=((cmApp)this.getApplication());
		app.doPreSeedImages(this, m_ProgressDialog);
		
		if(!cmApp.hasShowTutorialPage){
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
