/*
 * Registers a new native user. onClick checks that first name, last name, email and password are
 * filled, then runs doSetup on a background thread under a progress dialog. doSetup passes the
 * fields to cmApp.doSetup. On success it records a recent profile, opens TutorialPage and runs
 * cmApp.doStartup, whose result chooses between a plain finish (setupReturnRun) and an
 * image-preseeding phase. That phase waits for the tutorial page to signal through
 * cmApp.hasShowTutorialPage, then opens FragmentHolder. shouldBeShowingDialog survives pause and
 * saved state, so onResume shows the wait dialog again until setupReturnRun clears the flag.
 */
package com.pelnobex.campusm.startup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;

public class LoginNativeSetupUser extends ActionBarActivity implements View.OnClickListener{

    /**
     * Replaced by the horizontal dialog in setupReturnRunStartup, which is the instance doPreSeed
     * hands to cmApp.doPreSeedImages.
     */
    private ProgressDialog m_ProgressDialog = null;
    private Runnable setupRunnable;
    /**
     * Set when setup starts and when the dialog is restored, and cleared only by setupReturnRun.
     * onSaveInstanceState saves it and onCreate restores it, so a recreated activity shows the
     * wait dialog again in onResume.
     */
    boolean shouldBeShowingDialog = false;
    private Runnable showSplash = new Runnable() {
		public void run() {
		}};
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_loginsetupnativeuser);
		getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ic_icon));
		Button loginButton = (Button) findViewById(R.id.setup);
	    loginButton.setTag("SETUP");
	    loginButton.setOnClickListener(this);
	    if(savedInstanceState != null && savedInstanceState.containsKey("shouldBeShowingDialog")){
	    	shouldBeShowingDialog = savedInstanceState.getBoolean("shouldBeShowingDialog");
	    }
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// The dialog is closed while paused, but shouldBeShowingDialog is left as it is, so
		// onResume shows a fresh one if setup is still running.
		if(m_ProgressDialog != null && m_ProgressDialog.isShowing()){
			m_ProgressDialog.dismiss();
		}
	}
	
	public void onResume(){
		super.onResume();
		if(shouldBeShowingDialog){
			showWaitingDialog(getString(R.string.generic_wait), getString(R.string.generic_loading));
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		outState.putBoolean("shouldBeShowingDialog", shouldBeShowingDialog);
		super.onSaveInstanceState(outState);
	}

    @Override
    public void onClick(View v) {
      // Compares the tag by reference, which matches because both sides are the same string
      // literal and Java interns string literals.
      if (v.getTag() == "SETUP") {
    	EditText firstname = (EditText) findViewById(R.id.firstname);
    	String fn = firstname.getText().toString();
    	// Fields are checked in the order first name, last name, email, password. The first empty
    	// one gets its own message and nothing is sent.
    	if (fn == null || fn.equals("")) {
        	new AlertDialog.Builder(this)	
      	  .setMessage(DataHelper.getDatabaseString("Please provide your first name"))
    	  .setPositiveButton(DataHelper.getDatabaseString("OK"), null)
    	  .show();
    	}
    	else {
        	EditText lastname = (EditText) findViewById(R.id.lastname);
        	String ln = lastname.getText().toString();
        	if (ln == null || ln.equals("")) {
              	new AlertDialog.Builder(this)	
	      	  .setMessage(DataHelper.getDatabaseString("Please provide your second name"))
	    	  .setPositiveButton(DataHelper.getDatabaseString("OK"), null)
	    	  .show();
        	}
        	else {
            	EditText email = (EditText) findViewById(R.id.email);
            	String em = email.getText().toString();
            	if (em == null || em.equals("")) {
                  	new AlertDialog.Builder(this)	
                 	  .setMessage(DataHelper.getDatabaseString("Please provide an email address"))
                	  .setPositiveButton(DataHelper.getDatabaseString("OK"), null)
                	  .show();
            		
            	}
            	else {
                	EditText password = (EditText) findViewById(R.id.password);
                	String pw = password.getText().toString();
                	if (pw == null || pw.equals("")) {
                      	new AlertDialog.Builder(this)	
                     	  .setMessage(DataHelper.getDatabaseString("Please provide a password"))
                    	  .setPositiveButton(DataHelper.getDatabaseString("OK"), null)
                    	  .show();
                		
                	}
                	else {
                		InputMethodManager imm = (InputMethodManager)getSystemService(
                			      Context.INPUT_METHOD_SERVICE);
                		// The keyboard is hidden before the progress dialog covers the form.
                		imm.hideSoftInputFromWindow(email.getApplicationWindowToken(), 0);

	              	      if(NetworkHelper.isNetworkConnected(this)) {

	              	    	  
	              	        setupRunnable = new Runnable(){
	              	          public void run(){
	              	          	doSetup();
	              	          }
	              	        };

	              	        // Setup runs on a worker thread and reports back to the UI thread
	              	        // through setupReturnRun or setupReturnRunStartup.
	              	        Thread thread =  new Thread((ThreadGroup)null, setupRunnable, "MagentoBackground");
	              	        thread.start();
	              	        // The flag is set before the dialog is shown, so a pause that follows
	              	        // still restores the dialog on resume.
	              	        shouldBeShowingDialog = true;
	              			m_ProgressDialog = ProgressDialog.show(this, DataHelper.getDatabaseString(getString(R.string.generic_wait)),
	              	        		DataHelper.getDatabaseString(getString(R.string.generic_loading)), true);
		    	      }
		    	      else {
		            	new AlertDialog.Builder(this)	
		            	  .setMessage
		            	  (DataHelper.getDatabaseString("Couldn't connect to our servers to register you. :("))
		            	  .setPositiveButton(DataHelper.getDatabaseString("OK"), null)
		            	  .show();
		    	      }
                	}
            	}
        		
        	}
    	}
      }
		
	}

    /**
     * Used by onResume to restore the wait dialog. It sets the flag again, so the next state save
     * keeps it.
     */
    private void showWaitingDialog(String title, String message){
        shouldBeShowingDialog = true;
        m_ProgressDialog = ProgressDialog.show(this, DataHelper.getDatabaseString(title),
                DataHelper.getDatabaseString(message), true);
    }
    
    private void doSetup() {
    	cmApp app = (cmApp) getApplication();
    	
    	try {
        	// The worker thread reads the field values again rather than receiving them from
        	// onClick.
        	EditText firstname = (EditText) findViewById(R.id.firstname);
        	String fn = firstname.getText().toString();
        	EditText lastname = (EditText) findViewById(R.id.lastname);
        	String ln = lastname.getText().toString();
        	EditText email = (EditText) findViewById(R.id.email);
        	String em = email.getText().toString();
        	EditText pass = (EditText) findViewById(R.id.password);
        	String pw= pass.getText().toString();
	   		// A false result from cmApp.doSetup goes straight to setupReturnRun, which closes the
	   		// dialog and leaves the form open.
	   		if (app.doSetup(this, fn, ln, em,pw, false)) {
	   			try {
	   				runOnUiThread(showSplash);
	   			}
	   			catch (Exception e) { e.printStackTrace();}
		    	// TutorialPage is started before doStartup runs, so the tutorial can show while
		    	// startup and preseeding continue on background threads.
		    	Intent i = new Intent(this, TutorialPage.class);
                // The new profile is stored as a recent profile, stamped with the current time and
                // with its description looked up by profileId.
                RecentProfile recentProfile = new RecentProfile();
                recentProfile.setProfileID(app.profileId);
                recentProfile.setDate(System.currentTimeMillis());
                recentProfile.setDesc(app.getProfileDescriptionByProfileID(app.profileId));
                app.getRecentManager().insertRecentProfile(recentProfile);
	    		startActivity(i);
	    		// A true result from doStartup moves on to image preseeding. A false result only
	    		// closes the dialog.
	    		if (app.doStartup(this, true, true)) {
	      	   		runOnUiThread(setupReturnRunStartup);
	    		}
	    		else {
	    			runOnUiThread(setupReturnRun);
	    		}
	   		}
	   		else {
	      		runOnUiThread(setupReturnRun);
	   		}
    	} 
        catch (Exception e) {
        	// A failure here posts setupReturnRun, so the progress dialog is dismissed.
        	e.printStackTrace();
        	runOnUiThread(setupReturnRun);
    	}
    }

    
    private Runnable setupReturnRun = new Runnable() {

		@Override
		public void run() {
			// Clears shouldBeShowingDialog, so a later resume does not show the wait dialog again.
			shouldBeShowingDialog = false;
			if(m_ProgressDialog != null){
		    	try{
		    		m_ProgressDialog.dismiss();
		    		m_ProgressDialog = null;
		    	}
		    	catch (Exception e){
		    	}
			}
	    	

		}
	    	
	    };
	    
	    /**
	     * Swaps the spinner for a horizontal dialog that starts at 0 and cannot be cancelled, then
	     * runs doPreSeed on its own thread. shouldBeShowingDialog is not cleared on this path.
	     */
	    private Runnable setupReturnRunStartup = new Runnable() {
			
			public void run() {
				//make sure all the images are downloaded
				if(m_ProgressDialog != null){
			    	try {
			    		m_ProgressDialog.dismiss();
			    		m_ProgressDialog = null;
			    	}
			    	catch (Exception e){

			    	}
				}

				
				m_ProgressDialog = new ProgressDialog(LoginNativeSetupUser.this);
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
	    * Last step of the startup path: closes the preseed dialog, stores this activity in app.tbd
	    * under "SETUP", opens FragmentHolder and clears the app's history list.
	    */
	   private Runnable setupReturnRunHomepage = new Runnable() {
			
			public void run() {
				cmApp app = (cmApp) getApplication();

				if(m_ProgressDialog != null){
			    	try {
			    		m_ProgressDialog.dismiss();
			    		m_ProgressDialog = null;
			    	}
			    	catch (Exception e){

			    	}
				}
				app.tbd.put("SETUP", LoginNativeSetupUser.this);
				Intent i = new Intent(LoginNativeSetupUser.this,FragmentHolder.class);
				startActivity(i);
				app.clearHistoryList();
			}
		    	
		    };
	    
	    
	    
    /**
     * Runs on the preseed thread. doPreSeedImages receives the horizontal dialog created in
     * setupReturnRunStartup, and the thread then blocks until the tutorial page has been shown.
     */
    public void doPreSeed() {
    	cmApp app = (cmApp) getApplication();
    	
    	app.doPreSeedImages(this,m_ProgressDialog);
    	
    	// wait until the tutorial page has been shown
    	if(!cmApp.hasShowTutorialPage){
    		// Waits on the shared flag object for the tutorial page to signal. The flag is checked
    		// again while holding the lock, so a signal sent after the first check is not missed.
    		synchronized (cmApp.hasShowTutorialPage) {
    			try {
					if(!cmApp.hasShowTutorialPage){
						cmApp.hasShowTutorialPage.wait();
					}
				} catch (InterruptedException e) {
					// If the thread is interrupted, it continues and opens the homepage without
					// waiting for the tutorial signal.
					e.printStackTrace();
				}
    			
    			
    		}
    		
    		
    	}
    	
    	// Posted once preseeding has returned and the tutorial wait is over.
    	runOnUiThread(setupReturnRunHomepage);

    }
    
    /**
     * Removes the "SETUP" entry that setupReturnRunHomepage puts in app.tbd, then does the normal
     * back handling.
     */
    public void onBackPressed() {
    	cmApp app = (cmApp) this.getApplication();
    	app.tbd.remove("SETUP");
    	super.onBackPressed();
    }
	    
}
