/*
 * Lets the user pick one profile from a profile group, limited to the profile IDs passed in the
 * launching intent, and then sets the app up as an anonymous user for it. A click stores the
 * profile in the cmApp application object and starts a background thread. Setup, an optional flow
 * submission, startup and image pre-seeding then run off the UI thread, and each stage posts
 * Runnables back with runOnUiThread. The single m_ProgressDialog field is shared across these
 * stages: each stage dismisses the previous dialog before showing the next, and the final stage
 * opens FragmentHolder.
 */
package com.pelnobex.campusm.activity.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.startup.TutorialPage;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.councilm.helper.FlowServiceSubmitter;
import com.pelnobex.councilm.object.StartupFlow;

import java.util.ArrayList;
import java.util.HashMap;

public class ListAnonymouseProfiles extends ActionBarActivity implements View.OnClickListener {
	private ProgressDialog m_ProgressDialog=null;
	public static final String CURRENT_SELECT_PROFILE_GROUP="profileGroupID";
	public static final String PROFILE_ID_LIST_KEY="profileIDList";
	FlowServiceSubmitter submitter;
	private int currentSelectProfileGroup;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_anonymouse_profiles);
		// The launching intent must carry extras with a String[] under PROFILE_ID_LIST_KEY,
		// because initView iterates this array directly.
		String[] profileIDList=this.getIntent().getExtras().getStringArray(PROFILE_ID_LIST_KEY);
		currentSelectProfileGroup=this.getIntent().getExtras().getInt(CURRENT_SELECT_PROFILE_GROUP);
		submitter = new FlowServiceSubmitter(this);
		initView(profileIDList);
	}
	
	/**
	 * Builds one row for each profile of the selected group whose profileId is in profileIDList,
	 * keeping the group's order. For example, IDs ["b"] against group profiles a, b, c give a
	 * single row for b. A repeated ID still gives only one row, because the loop walks the group
	 * and not the ID list.
	 */
	private void initView(String[] profileIDList){
		ArrayList<String> profileIDArray=new ArrayList<String>();
		for(String tmp:profileIDList){
			profileIDArray.add(tmp);
		}
		cmApp app=(cmApp)this.getApplication();
		LinearLayout profileListButtonArea=(LinearLayout)this.findViewById(R.id.profilelist);
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		HashMap<String, Object> profileGroup=(HashMap<String, Object>)app.profileGroups.get(currentSelectProfileGroup);
		ArrayList<HashMap<String, Object>> profiles=(ArrayList<HashMap<String, Object>>)profileGroup.get("profiles");
		for (HashMap<String, Object> profile : profiles) { 
			String profileID=(String)profile.get("profileId");
			if(profileIDArray.contains(profileID)){
				View item =  inflater.inflate(R.layout.listitem_profile, null);
				TextView title=(TextView)item.findViewById(R.id.tvTitle);
				title.setText((String)profile.get("description"));
				// The profile map set as the tag just below replaces this group tag before the row
				// is added, so onClick reads "profileId" from the profile map.
				item.setTag(profileGroup);
				item.setOnClickListener(this);
				((View) item).setTag(profile);
				profileListButtonArea.addView(item);
			}
		}
	}
	
	/**
	 * Runs on the UI thread. It records the chosen profile and its startup data in cmApp and saves
	 * state before any setup work. It then shows an indeterminate dialog and hands
	 * setMatchingProfile to a background thread, so the blocking setup calls stay off the UI
	 * thread.
	 */
	@Override
	public void onClick(View v) {
		cmApp app=(cmApp)this.getApplication();
		app.profileId=(String)((HashMap<String,Object>) v.getTag()).get("profileId");
		app.startupData=app.dh.getStartupData(app.profileId);
		app.saveState();
		
		m_ProgressDialog=ProgressDialog.show(this, DataHelper.getDatabaseString("Please wait..."),DataHelper.getDatabaseString("Loading ..."), true);

		Runnable setupunnable = new Runnable() {
			public void run() {
				setMatchingProfile();
			}
		};
		Thread setupthread = new Thread(null, setupunnable, "setupStartupBackground");
		setupthread.start();
	}

	
	/**
	 * Runs on the background thread. If doSetupAnonUser fails, only the dialog is dismissed and
	 * the list stays on screen. If it succeeds and the postcode is non-empty, SendFlows is created
	 * and executed on the UI thread and resumes with continueLogin afterwards. If the postcode is
	 * empty, continueLogin runs directly on this thread.
	 */
	public void setMatchingProfile(){
		cmApp app=(cmApp)ListAnonymouseProfiles.this.getApplication();
		if(app.doSetupAnonUser(this)){
			
			if(!"".equals(app.getUserPostcode()))
			{
				runOnUiThread(new Runnable() {
					public void run() {
						SendFlows send=new SendFlows();
						// The array wraps one empty StartupFlow list because the task takes a
						// generic varargs parameter; doInBackground receives this list as
						// params[0].
						send.execute(new ArrayList[]{new ArrayList<StartupFlow>()});
					}
				});
			}else{
				continueLogin();
			}
		}else
		{
			runOnUiThread(setupReturnRun);
		}
	}
	
	/**
	 * Called from a background thread. Opens TutorialPage in a new task above a cleared stack and
	 * shows the splash through the UI thread. It then records this profile with the current time
	 * as a recent profile before the blocking doStartup call, whose result picks which UI-thread
	 * Runnable follows.
	 */
	public void continueLogin(){
		cmApp app=(cmApp)ListAnonymouseProfiles.this.getApplication();
		Intent i = new Intent(ListAnonymouseProfiles.this,TutorialPage.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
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
       * Replaces the loading dialog with a non-cancelable horizontal dialog starting at 0. It then
       * starts the pre-seed thread, which passes this dialog from the shared field to
       * doPreSeedImages.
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
      		m_ProgressDialog=new ProgressDialog(ListAnonymouseProfiles.this);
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
        
        private Runnable showSplash = new Runnable() {
            public void run() {
            	//Hide the title bar
            	getSupportActionBar().hide();
            	
            	RelativeLayout rlSplash = (RelativeLayout) findViewById(R.id.rlSplashContainer);
            	
            	rlSplash.setVisibility(RelativeLayout.VISIBLE);
            }
          };
          
          
          private Runnable setupReturnRunHomepage = new Runnable() {
            public void run() {	
              	
            	cmApp app = ((cmApp)ListAnonymouseProfiles.this.getApplication());
				if (m_ProgressDialog != null) {
					try { 
						m_ProgressDialog.dismiss();
						m_ProgressDialog = null;
					}catch (Exception e){
					}
				}
				app.tbd.put("AVAILABLEPROFILE",ListAnonymouseProfiles.this);
				Intent i = new Intent(ListAnonymouseProfiles.this, FragmentHolder.class);
				ListAnonymouseProfiles.this.startActivity(i);
				app.clearHistoryList();
				
			}
          };
        
		/**
		 * onPostExecute runs on the UI thread, so it starts a new thread for continueLogin, whose
		 * doStartup call blocks.
		 */
		private class SendFlows extends AsyncTask<ArrayList<StartupFlow>, Void, Void> {
			@Override
			protected Void doInBackground(ArrayList<StartupFlow>... params)
			{
				submitter.sendServices(params[0]);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result)
			{
				Runnable continuerunnable = new Runnable() {
					public void run() {
						continueLogin();
					}
				};
				Thread setupthread = new Thread(null, continuerunnable, "continueSetupStartupBackground");
				setupthread.start();
			}
		}
        
	    /**
	     * Runs on the pre-seed thread. After doPreSeedImages returns, if the flag is still false
	     * it waits on the cmApp.hasShowTutorialPage object's monitor until notified, re-checking
	     * the flag under the lock. An interrupt is only logged, and the homepage opens anyway.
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
