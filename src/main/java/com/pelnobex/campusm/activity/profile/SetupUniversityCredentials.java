/*
 * Collects a username and password for a profile group's directory service, stores them through
 * the application object and, on Continue, posts them as a login XML payload to the group's auth
 * endpoint on a background thread. Attributes and role names from the reply are kept in fields,
 * then loginReturnRunStartup on the UI thread filters the group's profiles by role and either
 * reports failure, sets up the single allowed profile or hands off to AvailableProfile. Setup
 * continues on further threads: doSetupAndStartup opens TutorialPage and runs startup, then
 * doPreSeed waits for the tutorial flag before opening FragmentHolder. Every Runnable shares
 * m_ProgressDialog, dismissing it and setting it to null. When FragmentHolder reports it is not
 * authorising on startup, the screen instead re-checks a stored user: the username is locked, a
 * logout menu is offered and back is ignored.
 */
package com.pelnobex.campusm.activity.profile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.startup.TutorialPage;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.SimpleCrypto;

import java.util.ArrayList;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class SetupUniversityCredentials extends ActionBarActivity implements View.OnClickListener { 
	/**
	 * Entry of app.profileGroups picked by the index in the intent; its "profiles", "type" and
	 * "authAccess" keys drive the whole flow.
	 */
	private HashMap<String,Object> profileGroup;
	/**
	 * String settings from the group's "authAccess" map: service key, endpoint, basic-auth user
	 * and password, failure message. It is an empty map when that key is absent or not a map, so
	 * every lookup then yields null.
	 */
	private HashMap<String,String> authInfo;
	
	/**
	 * Attributes from the login reply keyed by display name, plus a generated "randompassword";
	 * filled by doTestLogin before loginReturnRunStartup runs and read later by doSetupAndStartup
	 * and the AvailableProfile intent.
	 */
	private HashMap<String, String> ldapData;
	/**
	 * Role names from the login reply; set before loginReturnRunStartup is posted, which copies it
	 * and matches it against each profile's roles.
	 */
	private ArrayList<String> matchingRoles;
	/**
	 * Set only on the re-check path in onCreate and passed to doSetup on that same path; otherwise
	 * it stays null.
	 */
	private String ldapProfileID;
	
	private Runnable setupRunnable;
	/**
	 * Shared by all the completion Runnables; each one dismisses it and sets it to null, so a
	 * later one sees null and skips the dismiss.
	 */
	private ProgressDialog m_ProgressDialog = null;
	
	
	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_login);
	    cmApp app = (cmApp) this.getApplication();
	    
	    Bundle incomingExtras = this.getIntent().getExtras();
	    // Bundle.getInt returns 0 when the key is missing, which selects the first group.
	    int index = incomingExtras.getInt("profileGroupIndex");
	    
	    profileGroup = (HashMap<String,Object>) app.profileGroups.get(index);
	    
	    if (profileGroup.containsKey("authAccess") && (profileGroup.get("authAccess") instanceof HashMap)) {
	    	authInfo = (HashMap<String,String>) profileGroup.get("authAccess");
	    } else {
	    	authInfo = new HashMap<String,String>();
	    }
	    
	    
	    Button continueButton = (Button)findViewById(R.id.login);
	    // The tag is what onClick compares to recognise this button.
	    continueButton.setTag("CONTINUE");
	    continueButton.setOnClickListener(this);
	    
	    
	    ImageView ivBranding = (ImageView)this.findViewById(R.id.ivBranding); 
	    ivBranding.setVisibility(View.GONE); 	
	    
	    LinearLayout llLoginExtras = (LinearLayout)this.findViewById(R.id.llLoginExtras);
		 llLoginExtras.setVisibility(View.GONE);
		 
		((EditText)findViewById(R.id.email)).setHint(DataHelper.getDatabaseString("Username"));
		
		// Re-check path: the stored username is shown and cannot be edited, so only the password
		// is entered again.
		if (FragmentHolder.isNotAuthorisingOnStartUp())
		{
			EditText userEmail = (EditText)this.findViewById(R.id.email);
			
			HashMap<String,String> credObj = app.getCredentialsForServiceWithUserId(authInfo.get("ldapServiceAccess"), this);
			
			userEmail.setText(credObj.get("username"));
    		userEmail.setEnabled(false);
    		
    		ArrayList<Object> profiles=null;
    		
    		// "profiles" may be a map or a list; for a map its values are copied out, and get(0)
    		// below then takes the first value in HashMap iteration order.
    		if (this.profileGroup.get("profiles") instanceof HashMap) {
    			profiles = new ArrayList<Object>();
    			profiles.addAll(((HashMap<String,Object>)this.profileGroup.get("profiles")).values());
    		} else if (this.profileGroup.get("profiles") instanceof ArrayList) {
    			profiles = (ArrayList<Object>)this.profileGroup.get("profiles");
    		}
    		// When "profiles" is neither type, ldapProfileID stays null.
    		if (profiles != null) {
    			ldapProfileID = (String)((HashMap<String,Object>)(profiles.get(0))).get("profileId");
    		}
		}
	    
	}
	 
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig); 
    }
    
    public void onClick(final View v) {
    	// The button is disabled at once so repeated taps cannot start a second login; every
    	// branch below enables it again, the validation branches at once and the network branch
    	// after doTestLogin returns.
    	v.setClickable(false);
    	cmApp app = (cmApp) this.getApplication();
    	if (v.getTag()=="CONTINUE") {
    		
    		
    		final EditText username = (EditText)findViewById(R.id.email);
			String un = username.getText().toString();
			
			// Username is checked before password, so with both empty only the username dialog
			// appears.
			if (un!=null && !un.equals("") ) {				
				final EditText password = (EditText)findViewById(R.id.password);;
				String pw = password.getText().toString();
				if (pw!=null  && !pw.equals("") ) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(username.getApplicationWindowToken(), 0);
					
			    	// Credentials are saved before the network check, so they persist even
			    	// offline, and doTestLogin reads them back from the app rather than taking
			    	// arguments.
			    	app.setCredentialsForServiceWithUserId(authInfo.get("ldapServiceAccess"), un, pw, this);
			    	if (NetworkHelper.isNetworkConnected(this)) {
						m_ProgressDialog = ProgressDialog.show(SetupUniversityCredentials.this, 
								DataHelper.getDatabaseString("Please wait..."),
								DataHelper.getDatabaseString("Loading ..."), true);
				        // The login runs off the UI thread; re-enabling the button is posted back
				        // with runOnUiThread because views may only be changed on the UI thread.
				        setupRunnable=new Runnable(){
							public void run() {
								doTestLogin();
								SetupUniversityCredentials.this.runOnUiThread(new Runnable() {
									public void run() {
										v.setClickable(true);
									}
								});
                			}
				        };
						
	    	        	Thread thread =  new Thread(null, setupRunnable, "MagentoBackground");
					    thread.start();		        
					} else {
						new AlertDialog.Builder(this).setMessage(DataHelper.getDatabaseString("You must be online to register for this application."))
		       		    	.setPositiveButton(DataHelper.getDatabaseString("OK"), null).show();
						v.setClickable(true);
					}	
				} else {
					new AlertDialog.Builder(this).setMessage(DataHelper.getDatabaseString("Please enter your password"))
		    		    	.setPositiveButton(DataHelper.getDatabaseString("OK"), null).show();
					v.setClickable(true);
				}			
			} else {
				new AlertDialog.Builder(this).setMessage(DataHelper.getDatabaseString("Please enter your username"))
	    		    	.setPositiveButton(DataHelper.getDatabaseString("OK"), null).show();
				v.setClickable(true);
			}
    	}
    }
    
    /**
     * Runs on the background thread started by onClick. Builds the login document, calls
     * ServiceConnect and reads the result map; every dialog is posted to the UI thread, failures
     * end with setupReturnRun, and success posts loginReturnRunStartup while leaving the progress
     * dialog open.
     */
    private void doTestLogin() {
    	cmApp app = (cmApp) this.getApplication();
    	
    	HashMap<String,String> credObj = app.getCredentialsForServiceWithUserId(authInfo.get("ldapServiceAccess"), this);
    	
    	// With no stored credentials the user is told and the progress dialog is dismissed.
    	if (credObj == null) {
    		SetupUniversityCredentials.this.runOnUiThread(new Runnable() {
	    		public void run() {
					new AlertDialog.Builder(SetupUniversityCredentials.this).setMessage(DataHelper.getDatabaseString("You must enter your details"))
			    		.setPositiveButton(DataHelper.getDatabaseString("OK"), null).show();
				}
			});
    		SetupUniversityCredentials.this.runOnUiThread(setupReturnRun);
    	}
    	
	    try {
	    	ServiceConnect sc = new ServiceConnect();

			// Payload is a root "login" element in the service namespace with "username" and
			// "password" children.
			Document document = DocumentHelper.createDocument();
			Namespace ns = new Namespace("","http://service.example/ns");
			QName qn = new QName("login",ns);
			Element root = document.addElement(qn);
										
			NetworkHelper.createdom4jElementWithContent(root, "username",credObj.get("username"));
			NetworkHelper.createdom4jElementWithContent(root, "password",credObj.get("password"));
			
						
			// ServiceConnect is configured through public fields before callService; endpoint and
			// basic-auth values all come from authInfo.
			sc.app=app;
			sc.dom4jpayload=document;
			sc.url=authInfo.get("authEndpoint");
			sc.basicAuthUser=authInfo.get("authUsername");
			sc.basicAuthPassword=authInfo.get("authPassword");
			final HashMap<String,Object> serviceResults = sc.callService(); 
			
			// A SOAP-style fault is shown with its own text and the progress dialog is dismissed.
			if (serviceResults.get("faultstring")!=null) {
				SetupUniversityCredentials.this.runOnUiThread(new Runnable() {
		    		public void run() {
						new AlertDialog.Builder(SetupUniversityCredentials.this).setMessage((String)serviceResults.get("faultstring"))
				    		.setPositiveButton(DataHelper.getDatabaseString("OK"), null).show();
					}
				});
				SetupUniversityCredentials.this.runOnUiThread(setupReturnRun);
			}
		
			// Any returnStatus ends the attempt: type "E" with "Not authorised" or "password is
			// empty" gives the generic incorrect-login dialog, any other "E" shows its desc
			// verbatim, and a non-error status only dismisses. loginResponse is read only when
			// returnStatus is absent.
			if (serviceResults.get("returnStatus")!=null) {
				if (((HashMap<String,String>)serviceResults.get("returnStatus")).get("type").equals("E")) {
					if ((((HashMap<String,String>)serviceResults.get("returnStatus")).get("desc").equals("Not authorised"))
							||(((HashMap<String,String>)serviceResults.get("returnStatus")).get("desc").equals("password is empty"))
							) {
						SetupUniversityCredentials.this.runOnUiThread(new Runnable() {
				    		public void run() {
								new AlertDialog.Builder(SetupUniversityCredentials.this).setTitle(DataHelper.getDatabaseString("Incorrect User / Password"))
								.setMessage(DataHelper.getDatabaseString("Please try again"))
					    		.setPositiveButton(DataHelper.getDatabaseString("OK"), null).show();
							}
						});
					} else {
						SetupUniversityCredentials.this.runOnUiThread(new Runnable() {
				    		public void run() {
								new AlertDialog.Builder(SetupUniversityCredentials.this).setMessage((String)((HashMap<String,String>)serviceResults.get("returnStatus")).get("desc"))
						    		.setPositiveButton(DataHelper.getDatabaseString("OK"), null).show();
							}
						});
					}
				}
				SetupUniversityCredentials.this.runOnUiThread(setupReturnRun);
			} else {
				if (serviceResults.get("loginResponse")!=null) {
					HashMap<String,Object> response = (HashMap<String,Object>)serviceResults.get("loginResponse");
					
					ArrayList<Object> personResults;
					// "attrs" may be a list, a single map wrapping one "attributeitem", or
					// missing; e.g. one attribute arriving as {attributeitem: {...}} becomes a
					// one-element list, and missing gives an empty list.
					if (response.get("attrs") instanceof ArrayList) {
						personResults = (ArrayList<Object>)response.get("attrs");
						
					} else if (response.get("attrs") instanceof HashMap) {
						personResults = new ArrayList<Object>();
						personResults.add(((HashMap<String,Object>)response.get("attrs")).get("attributeitem"));
					} else {
						personResults = new ArrayList<Object>();
					}
						
					ldapData = new HashMap<String,String>();
					
					// Each item maps attributeDisplayName to attributeValue; a repeated display
					// name overwrites the earlier value.
					for (int i=0;i<personResults.size();i++) {
						ldapData.put((String)((HashMap<String,String>)personResults.get(i)).get("attributeDisplayName"),
								(String)((HashMap<String,String>)personResults.get(i)).get("attributeValue"));
					}
					
					// A non-empty "mail" is required; without it authFailureMessage is shown.
					// Missing or empty names are stored as "" so doSetup and the intent extras get
					// empty strings.
					if (ldapData.containsKey("mail")&&!ldapData.get("mail").equals("")) {
						if (!ldapData.containsKey("first_name") || ldapData.get("first_name").equals("")) {
							ldapData.put("first_name", "");
						} 
						if (!ldapData.containsKey("last_name") || ldapData.get("last_name").equals("")) {
							ldapData.put("last_name", "");
						}
						// Eight-character random password for the account that doSetup creates; it
						// is also passed to AvailableProfile.
						ldapData.put("randompassword", SimpleCrypto.genRandStringLength(8));
						
						
						
						// Same list, single map or missing handling as "attrs"; a missing
						// "roleNames" gives an empty role list.
						if (response.get("roleNames") instanceof ArrayList) {
							matchingRoles = (ArrayList<String>)response.get("roleNames");
						} else {
							matchingRoles = new ArrayList<String>();
							if (response.get("roleNames") instanceof HashMap) {
								matchingRoles.add((String)((HashMap<String,String>)response.get("roleNames")).get("roleName"));
							}
						}
						
						SetupUniversityCredentials.this.runOnUiThread(loginReturnRunStartup);
					} else {
						SetupUniversityCredentials.this.runOnUiThread(new Runnable() {
				    		public void run() {
								new AlertDialog.Builder(SetupUniversityCredentials.this).setMessage(authInfo.get("authFailureMessage"))
						    		.setPositiveButton(DataHelper.getDatabaseString("OK"), null).show();
							}
						});
						SetupUniversityCredentials.this.runOnUiThread(setupReturnRun);
					}
				} else {
					// No returnStatus and no loginResponse: the dialog is dismissed without a
					// message.
					SetupUniversityCredentials.this.runOnUiThread(setupReturnRun);
				}
			}
		} catch(Exception e) {
		      e.printStackTrace();
		      SetupUniversityCredentials.this.runOnUiThread(setupReturnRun);
		}
    }
    
    /**
     * Common end of failed or finished attempts: dismisses and clears the progress dialog,
     * ignoring any exception thrown by dismiss.
     */
    private Runnable setupReturnRun = new Runnable() {

		public void run() {
			if(m_ProgressDialog != null){
                try{
                    m_ProgressDialog.dismiss();
                    m_ProgressDialog = null;
                }catch(Exception e){
                	
                }
            }
	 	}
	};
	
	/**
	 * Runs on the UI thread after a login with mail; decides which profiles the user may use and
	 * takes one of four outcomes: none, one on the re-check path, one on the normal path, or
	 * several.
	 */
	private Runnable loginReturnRunStartup = new Runnable() {
		public void run() {

			cmApp app = (cmApp) SetupUniversityCredentials.this.getApplication();
			
			ArrayList<Object> profiles = (ArrayList<Object>)SetupUniversityCredentials.this.profileGroup.get("profiles");
			ArrayList<Object> allowedprofiles = new ArrayList<Object>();
			
			
			// For "AUTHGROUP" a profile is allowed when its roles share at least one with the
			// user's, and profiles with no roles are open to all; e.g. user roles [staff, student]
			// admit a profile listing [student] but not one listing [alumni]. Other group types
			// allow every profile.
			if (((String) profileGroup.get("type")).equalsIgnoreCase("AUTHGROUP") ) {

				for (int i=0;i<profiles.size();i++) {
					HashMap<String,Object> profile = (HashMap<String,Object>)profiles.get(i);
					ArrayList<String> profileRoles = new ArrayList<String>();;
					if (profile.containsKey("matchingRoles")) {
						if (profile.get("matchingRoles") instanceof ArrayList) {
							profileRoles = (ArrayList<String>)profile.get("matchingRoles");
						} else {
							profileRoles = new ArrayList<String>();
							if (profile.get("matchingRoles") instanceof HashMap) {
								profileRoles.add((String)((HashMap<String,String>)profile.get("matchingRoles")).get("roleName"));
							}
						}
					}
					if (profileRoles.size()>0) {
						boolean found = false;
						
						// The inner break leaves the profile-role loop and the found flag then
						// leaves the user-role loop, so each profile is added once at most.
						for (String role:matchingRoles) {
							for (String prole:profileRoles) {
								if (role.equals(prole)) {
									allowedprofiles.add(profile);
									found = true;
									break;
								}
							}
							if (found) {
								break;
							}
						}
					} else {		//All profiles where matching roles has no values are allowable
						allowedprofiles.add(profile);
					}
				}
			} else {
				allowedprofiles = new ArrayList<Object>(profiles);
			}
			
			// A copy of the user's roles is stored on the app.
			app.userAppRoles = new ArrayList<String>(matchingRoles);
			
			// No allowed profile: the dialog is dismissed and the group's failure message shown,
			// with no further navigation.
			if (allowedprofiles==null || allowedprofiles.size()<1) {
				if(m_ProgressDialog != null){
	                try{
	                    m_ProgressDialog.dismiss();
	                    m_ProgressDialog = null;
	                }catch(Exception e){
	                	
	                }
	            }
				new AlertDialog.Builder(SetupUniversityCredentials.this).setMessage(authInfo.get("authFailureMessage"))
	    		    	.setPositiveButton(DataHelper.getDatabaseString("OK"), null).show();
				
			} else if (allowedprofiles.size()==1 && FragmentHolder.isNotAuthorisingOnStartUp() ) {
				//We aren't authorising on startup, so don't need to recheck the profile, just resetup the app
				Runnable setupunnable = new Runnable(){
					public void run() {
						SetupUniversityCredentials.this.doSetupAndStartup();
					}
				};
				// On the re-check path setup starts directly with the already chosen profile; the
				// progress dialog stays open until doSetupAndStartup finishes.
				Thread setupThread =  new Thread(null, setupunnable, "setupStartupBackground");
				setupThread.start();
			} else if (allowedprofiles.size()==1 ) {
				// Single profile on the normal path: it becomes the app's profile and is recorded
				// as recent before setup starts.
				HashMap<String,Object> profile = (HashMap<String,Object>)allowedprofiles.get(0);
				
				app.profileId = (String)profile.get("profileId");
				
				RecentProfile recentProfile = new RecentProfile();
				recentProfile.setProfileID(app.profileId);
				recentProfile.setDate(System.currentTimeMillis());
				recentProfile.setDesc(app.getProfileDescriptionByProfileID(app.profileId));
				app.getRecentManager().insertRecentProfile(recentProfile);
				
				app.hasUsedLDAPProfile = true;
				
				app.switchLanguagePack();
				// Cached feeds and their last-update value are reset so the new profile's feeds
				// are loaded afresh.
				app.availableFeeds = null;
				app.availableFeedsLUD = 0l;
				//Throw up the splash screen and get the profile.
				app.startupData = app.dh.getStartupData(app.profileId);
				
				SetupUniversityCredentials.this.displaySplash();
				Runnable setupunnable = new Runnable(){
					public void run() {
						SetupUniversityCredentials.this.doSetupAndStartup();
					}
				};
				Thread setupThread =  new Thread(null, setupunnable, "setupStartupBackground");
				setupThread.start();
			} else {
				// Several profiles: this activity is registered in app.tbd under "UNIAUTHSETUP"
				// and AvailableProfile is opened so the user picks one, with the directory details
				// passed as extras.
				app.tbd.put("UNIAUTHSETUP",SetupUniversityCredentials.this);
				if(m_ProgressDialog != null){
		            try{
		                m_ProgressDialog.dismiss();
		                m_ProgressDialog = null;
		            }catch(Exception e){
		            	
		            }
		        }
				Intent i = new Intent(SetupUniversityCredentials.this, AvailableProfile.class);
				
				// indexOf compares by equals and returns -1 when the group is no longer in the
				// list.
				int index = app.profileGroups.indexOf(SetupUniversityCredentials.this.profileGroup);
				
				i.putExtra("profileGroupIndex", index);
				
				
				i.putExtra("email",ldapData.get("mail"));
				i.putExtra("firstname",ldapData.get("first_name"));
				i.putExtra("lastname",ldapData.get("last_name"));
				i.putExtra("password",ldapData.get("randompassword"));
				
				startActivity(i);
			}
	 	}
	};
	
	    	
	/**
	 * Posted after doStartup succeeds: swaps the spinner for a horizontal, non-cancelable bar
	 * starting at 0 and starts doPreSeed on its own thread with that dialog.
	 */
	private Runnable setupReturnRunStartup = new Runnable() {
		public void run() {
			if(m_ProgressDialog != null){
                try{
                    m_ProgressDialog.dismiss();
                    m_ProgressDialog = null;
                }catch(Exception e){
                	
                }
            }
			m_ProgressDialog = new ProgressDialog(SetupUniversityCredentials.this);
			m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			m_ProgressDialog.setTitle(DataHelper.getDatabaseString("Please wait..."));
			m_ProgressDialog.setMessage(DataHelper.getDatabaseString("Configuring app..."));
			m_ProgressDialog.setCancelable(false);
			m_ProgressDialog.setProgress(0);
			m_ProgressDialog.show();
			
			Runnable preseedRunnable = new Runnable(){
				public void run() {
					doPreSeed();
				}
			};

			Thread preloadthread =  new Thread(null, preseedRunnable, "preSeedImages");
			preloadthread.start();
	 	}
	};
	
	/**
	 * Reveals the splash container and hides the action bar; posted to the UI thread from
	 * doSetupAndStartup.
	 */
	private Runnable showSplash = new Runnable() {
		public void run() {
			RelativeLayout splash = (RelativeLayout)SetupUniversityCredentials.this.findViewById(R.id.rlSplashContainer);
			splash.setVisibility(View.VISIBLE);
			SetupUniversityCredentials.this.getSupportActionBar().hide();		
		}
	};
	 

	/**
	 * Runs on the preSeedImages thread and blocks it, first while images are preseeded and then
	 * until the tutorial flag is set.
	 */
	public void doPreSeed() {
		cmApp app = (cmApp) SetupUniversityCredentials.this.getApplication();
		// The progress dialog is passed in so the preseed can report progress on it.
		app.doPreSeedImages(SetupUniversityCredentials.this, m_ProgressDialog);
		
		//Wait until the tutorial page has been shown before opening the homepage.
		if (!cmApp.hasShowTutorialPage) {
			// The thread waits on the flag object itself, so whatever sets the flag must notify on
			// this same object or this thread never wakes. The flag is checked again under the
			// lock, so a notify that comes before wait() is not missed.
			synchronized(cmApp.hasShowTutorialPage) {
				
				try {
					if(!cmApp.hasShowTutorialPage) cmApp.hasShowTutorialPage.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// Only after the tutorial wait is the homepage opened, on the UI thread.
		SetupUniversityCredentials.this.runOnUiThread(setupReturnRunHomepage);
	}
	
	/**
	 * Final step of a successful setup: dismisses the dialog, registers this activity under
	 * "UNIAUTHSETUP", opens FragmentHolder and clears the app's history list.
	 */
	private Runnable setupReturnRunHomepage = new Runnable() {
		public void run() {
			cmApp app = (cmApp) SetupUniversityCredentials.this.getApplication();
			if(m_ProgressDialog != null){
                try{
                    m_ProgressDialog.dismiss();
                    m_ProgressDialog = null;
                }catch(Exception e){
                	
                }
            }
			app.tbd.put("UNIAUTHSETUP",SetupUniversityCredentials.this);
			Intent i = new Intent(SetupUniversityCredentials.this, FragmentHolder.class);
			startActivity(i);
			app.clearHistoryList();
	 	}
	};
	
	/**
	 * Runs on a setupStartupBackground thread. On the re-check path a successful doSetup finishes
	 * this activity and returns early; otherwise setup is followed by tutorial, startup and
	 * preseed, and any failure only dismisses the dialog.
	 */
	private void doSetupAndStartup() {
		cmApp app = (cmApp) SetupUniversityCredentials.this.getApplication();
		boolean successSetup =false;
		
		if (FragmentHolder.isNotAuthorisingOnStartUp())
		{
			successSetup = app.doSetup(SetupUniversityCredentials.this ,ldapData.get("first_name"),ldapData.get("last_name"),ldapData.get("mail"), ldapData.get("randompassword"), true, true, ldapProfileID);

			if (successSetup)
			{
				// The flag is cleared before finish, so back and the options menu behave normally
				// afterwards.
				FragmentHolder.setNotAuthorisingOnStartUp(false);
				app.tbd.remove("UNIAUTHSETUP");
				SetupUniversityCredentials.this.runOnUiThread(new Runnable() {
					public void run() {
						setupReturnRun.run();
						finish();
					}
				});
				return;
			}
		}
		else
		{
			// The normal path records the profile as recent again before running doSetup.
			RecentProfile recentProfile = new RecentProfile();
			recentProfile.setProfileID(app.profileId);
			recentProfile.setDate(System.currentTimeMillis());
			recentProfile.setDesc(app.getProfileDescriptionByProfileID(app.profileId));
			app.getRecentManager().insertRecentProfile(recentProfile);
			
			successSetup = app.doSetup(SetupUniversityCredentials.this ,ldapData.get("first_name"),ldapData.get("last_name"),ldapData.get("mail"), ldapData.get("randompassword"), true);
		}
		if (successSetup) {
	      	// The tutorial is opened before doStartup, so it shows while startup runs; doPreSeed
	      	// later waits for its flag.
	      	Intent i = new Intent(SetupUniversityCredentials.this, TutorialPage.class);
	      	startActivity(i);
	      	SetupUniversityCredentials.this.runOnUiThread(showSplash);    			
	      	// A successful startup leads to setupReturnRunStartup, then doPreSeed, then the
	      	// homepage; a failed one only dismisses the dialog.
	      	if (app.doStartup(SetupUniversityCredentials.this, true, true)) {
	      		SetupUniversityCredentials.this.runOnUiThread(setupReturnRunStartup);	
	      	} else {
	      		SetupUniversityCredentials.this.runOnUiThread(setupReturnRun);	
	      	}
      	} else {
      		SetupUniversityCredentials.this.runOnUiThread(setupReturnRun);
      	}
		
	}

	private void displaySplash() {
		
	}
	
	/**
	 * On the re-check path back is ignored; otherwise the "UNIAUTHSETUP" entry is removed before
	 * the normal back handling.
	 */
	@Override
	public void onBackPressed() {
		if (!FragmentHolder.isNotAuthorisingOnStartUp()) {
			cmApp app = (cmApp) this.getApplication();
			app.tbd.remove("UNIAUTHSETUP");	
			super.onBackPressed();
		}
		
	}
	
	/**
	 * The logout menu is offered only on the re-check path.
	 */
	@Override
	    public boolean onCreateOptionsMenu(Menu menu) {
		
			if (FragmentHolder.isNotAuthorisingOnStartUp())
			{
		        // Inflate the menu; this adds items to the action bar if it is present.
				getMenuInflater().inflate(R.menu.settings_basic, menu);
				menu.findItem(R.id.action_logout).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						startSignOut();
						// Returning false lets the menu item's default handling continue.
						return false;
					}
				});
			}
			
			return super.onCreateOptionsMenu(menu);
	    }
	
	/**
	 * Refuses to log out while either downloader is running. On confirmation a blank page is
	 * loaded into the logout WebView, and when it finishes its localStorage is cleared, the
	 * history list cleared and the app logged out.
	 */
	private void startSignOut()
	{

		if (!cmApp.pgDownloading.isDownloading() && !cmApp.locDownloading.isDownloading()  ){
			new AlertDialog.Builder(this).setTitle(DataHelper.getDatabaseString("Are you sure?")).setMessage(DataHelper.getDatabaseString("Are you sure you want to logout of the application?"))
			.setPositiveButton(DataHelper.getDatabaseString(getString(android.R.string.yes)), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int item) {
					final cmApp app = (cmApp) SetupUniversityCredentials.this.getApplication();
					WebView wv =(WebView)findViewById(R.id.logoutwebview);
					wv.setVisibility(View.VISIBLE);
					wv.getSettings().setJavaScriptEnabled(true);
					wv.getSettings().setDomStorageEnabled(true);
					wv.setWebViewClient(new WebViewClient() {
						public void onPageFinished(WebView view, String url) {
							// This script works because JavaScript and DOM storage were enabled on
							// the WebView before the page was loaded.
							view.loadUrl("javascript:localStorage.clear();");
							app.clearHistoryList();
							app.doLogout(SetupUniversityCredentials.this);							
						}
					});
					// The base URL is the app's webHost, so the localStorage cleared belongs to
					// that origin.
					wv.loadDataWithBaseURL(app.startupData.get("webHost"),"<html></html>","text/html", "utf-8",null);
				}

			})
			.setNegativeButton(DataHelper.getDatabaseString(getString(android.R.string.no)), null).show();
		} else {
			new AlertDialog.Builder(this).setTitle(DataHelper.getDatabaseString("Logout")).setMessage(DataHelper.getDatabaseString("You cannot logout at this time as the app is still loading data. Please wait a short period and try again."))
			.setPositiveButton(DataHelper.getDatabaseString(getString(android.R.string.ok)), null).show();
		}
	}
}
