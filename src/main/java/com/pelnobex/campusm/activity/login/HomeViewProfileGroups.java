/*
 * Shows the app's profile groups as a tappable list and switches the app to the profile the user
 * picks. initView builds one row per entry of app.profileGroups, tags the row with its group map
 * and picks the row's icons from the group type, whether startup was already done for the group,
 * role matching and whether app.profileId belongs to the group. onClick reads that tag and either
 * finishes (the profile is already in use), calls doStartupActions directly, or opens another
 * screen (credentials, profile chooser, local information, anon login). doStartupActions swaps
 * app.profileId and either jumps straight to the home page or runs setup and startup on a
 * background thread. That thread posts the Runnable fields back to the UI thread; they share
 * m_ProgressDialog and isChangingProfile and end by restarting FragmentHolder.
 */
package com.pelnobex.campusm.activity.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.profile.GetLocalInformation;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeViewProfileGroups extends ActionBarActivity implements View.OnClickListener {

	// CONSTANTS
	private static final String SSO_AUTH_GROUP_TYPE = "SSOGROUP";
	/**
	 * The group "type" value is compared case-insensitively against these constants in onClick;
	 * initView checks the same types with literal strings.
	 */
	private static final String AUTH_GROUP_TYPE = "AUTHGROUP";
	private static final String ADDRESS_GROUP_TYPE = "ADDRESS";
	
	
	/**
	 * Set in onCreate before initView, which uses it to inflate one row per profile group.
	 */
	private LayoutInflater li;
	/**
	 * One shared handle: doStartupActions and showWaitingDialog assign it, the return runnables
	 * dismiss it and set it to null, and doPreSeed passes it to app.doPreSeedImages.
	 */
	private ProgressDialog m_ProgressDialog = null; // To preseed the images

	/**
	 * Profile id that was active before doStartupActions overwrote app.profileId, kept so
	 * doSetupAndStartup can put it back when setup fails.
	 */
	String prevprofile = "";

	/**
	 * Set to true on the setup thread right after a successful doStartup; setupReturnRunHomepage
	 * reads it to decide whether to add the "_switchedProfiles" extra.
	 */
	boolean hasRunStartup = false;
	
	/**
	 * True from displaySplash until setupReturnRun clears it; it is saved in onSaveInstanceState
	 * so that a recreated activity reopens the waiting dialog.
	 */
	private boolean isChangingProfile = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// call super
		super.onCreate(savedInstanceState);
		
		// show content view
		this.setContentView(R.layout.activity_profile_select);
		
		// set the title in the action bar
		this.getSupportActionBar().setTitle("Select Profile");
		
		// enable the back indicator icon
		this.getSupportActionBar().setHomeButtonEnabled(true);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// get the layout inflater
		li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		// hide the welcome message in slide
        ((TextView)this.findViewById(R.id.welcomemessage)).setVisibility(View.GONE);
		
        // restore instance state
        if(savedInstanceState!= null) {
			// Falls back to false when the bundle has no such key.
			this.isChangingProfile = savedInstanceState.getBoolean("isChangingProfile", false);	
		}

		// restore the waiting state if a profile change was in progress
        if (isChangingProfile) {
			// After recreation during a switch, a new dialog is opened so the pending return
			// runnables have one to dismiss; displaySplash sets the flag again and logs a page
			// hit.
			showWaitingDialog();
			displaySplash();
		}

		((cmApp)(this.getApplication())).addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Change Profile");

		// Runs after the state is restored; the rows are appended to the layout that was just set,
		// so each creation builds the list once.
		initView();
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// call parent
		super.onSaveInstanceState(outState);
		
		// save state information
		outState.putBoolean("isChangingProfile", this.isChangingProfile);
	}

	/**
	 * Only delegates to the parent; the profile list is not rebuilt here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	}

	/**
	 * Builds the rows. Auth and SSO groups get a lock icon, which becomes lock plus tick only when
	 * startup was done for the group and exactly one role-allowed profile remains and it is the
	 * current one. Other groups get a person icon (tick if current) or a generic group icon.
	 */
	private void initView() {

		cmApp app = (cmApp) getApplication();

		// set the title of the page
		((TextView)this.findViewById(R.id.universityname)).setText("Available Profiles");
		
		LinearLayout profileListButtonArea = ((LinearLayout) findViewById(R.id.profilelist));
		HashMap<String, Object> profileGroup;
		View profileItem;
		
		// Rows follow the order of app.profileGroups; onClick later turns the clicked group back
		// into a position with indexOf.
		for (int i = 0; i < app.profileGroups.size(); i++) {
			profileGroup = (HashMap<String, Object>) app.profileGroups.get(i);

			ArrayList<Object> profiles;
			// "profiles" can arrive either as a list or as a map; for a map its values are copied
			// into a new list, in the HashMap's own iteration order.
			if (profileGroup.get("profiles") instanceof HashMap) {
				// Sometimes its been stored as an array, other times it hasnt
				profiles = new ArrayList<Object>();
				profiles.addAll(((HashMap) profileGroup.get("profiles"))
						.values());
			} else {
				profiles = (ArrayList<Object>) profileGroup.get("profiles");
			}
			

			// inflate the list item for profile
			profileItem = li.inflate(R.layout.listitem_profile, null);
			
			// get the title
			TextView profileTitle = (TextView) profileItem.findViewById(R.id.tvTitle);
			profileTitle.setText((String)profileGroup.get("description"));
			
			
			// display the right "images" for the display
			
			if (((String) profileGroup.get("type"))
					.equalsIgnoreCase("AUTHGROUP")
					|| ((String) profileGroup.get("type"))
							.equalsIgnoreCase("SSOGROUP")) { 
				// app.doneStartup is keyed by the group's "groupId"; a group missing from it
				// always gets the plain lock.
				if (app.doneStartup.containsKey(profileGroup.get("groupId"))) {
					// this authgroup has been set up already
					ArrayList<Object> allowedprofiles;
					allowedprofiles = new ArrayList<Object>();
					// Role filter: a profile with no roles is always allowed, and one with roles
					// is allowed when any entry of app.userAppRoles equals one of them. For
					// example, roles [staff] with user roles [student, staff] keeps the profile,
					// while user roles [student] drops it.
					for (int j = 0; j < profiles.size(); j++) {
						HashMap<String, Object> profile = (HashMap<String, Object>) profiles
								.get(j);
						// Should we show it
						ArrayList<String> profileRoles = new ArrayList<String>();


						// "matchingRoles" is either a list of role names or a single map whose
						// "roleName" is used; any other type leaves the list empty, which makes
						// the profile allowed.
						if (profile.containsKey("matchingRoles")) {
							if (profile.get("matchingRoles") instanceof ArrayList) {
								profileRoles = (ArrayList<String>) profile
										.get("matchingRoles");
							} else {
								profileRoles = new ArrayList<String>();
								if (profile.get("matchingRoles") instanceof HashMap) {
									((ArrayList) profileRoles).add(((HashMap) profile
											.get("matchingRoles"))
											.get("roleName"));
								}
							}
						}

						

						if (profileRoles.size() > 0) {
							// need to check if its one of our roles
							boolean found = false;
							for (int k = 0; k < app.userAppRoles.size(); k++) {
								String role = (String) app.userAppRoles.get(k);
								for (String prole : profileRoles) {
									if (role.equals(prole)) {
										allowedprofiles.add(profile);
										found = true;
										// The found flag stops both loops, so a profile is added
										// at most once even when several roles match.
										break;
									}
								}
								if (found) {
									break;
								}
							}
						} else {
							allowedprofiles.add(profile);
						}
					}
					// A tick needs exactly one allowed profile whose id equals app.profileId; zero
					// or several allowed profiles always show only the lock.
					if (allowedprofiles.size() == 1) {
						if (((String) ((HashMap<String, Object>) allowedprofiles
								.get(0)).get("profileId"))
								.equals(app.profileId)) {
								// This is the current profile - add a display tick 
								profileTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock, 0, R.drawable.ic_accept, 0);
						}else{
							// show a technical access / locked icon as this is not the current profile
							profileTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock, 0, 0, 0);
						}
					} else {
						// show a technical access / locked icon as this is not the current profile
						profileTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock, 0, 0, 0);
					}
				}else{
					// show a technical access / locked icon as this is not the current profile
					profileTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock, 0, 0, 0);
				}
			} else {
				// A single profile shows a person icon, ticked if current. A missing "profileId"
				// or a bad cast throws here and is only printed, leaving the title with no icon.
				if (profiles.size() == 1) {
					// only one profile to choose from - ensure its not the current one
					try {
						if (((String) ((HashMap<String, Object>) profiles
								.get(0)).get("profileId"))
								.equals(app.profileId)) {
							// This is the current profile - add a display tick 
							profileTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_person, 0, R.drawable.ic_accept, 0);
						}else{
							profileTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_person, 0, 0, 0);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// ADDRESS counts as anon here for the tick check, while onClick handles
					// ADDRESS groups separately through handelAddressProfile.
					boolean isAnonProfile = ((String) profileGroup.get("type"))
							.equalsIgnoreCase("ANON")
							|| ((String) profileGroup.get("type"))
									.equalsIgnoreCase("COUNCIL")
							|| ((String) profileGroup.get("type"))
									.equalsIgnoreCase("ANONREG")
							|| ((String) profileGroup.get("type"))
									.equalsIgnoreCase("ADDRESS");
					boolean isAddress = ((String) profileGroup.get("type"))
							.equalsIgnoreCase(ADDRESS_GROUP_TYPE);
					// Only the group's first profile is compared with app.profileId for this tick.
					if (((String) ((HashMap<String, Object>) profiles.get(0))
							.get("profileId")).equals(app.profileId)
							&& isAnonProfile) {
						// alreadary signed in as an Anon User - ensure we have a tick
						profileTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_person, 0, R.drawable.ic_accept, 0);
					} else {
						// For address groups, any profile in the group matching app.profileId
						// earns the tick, not just the first one.
						if (isAddress) {
							// lets find out if we are using a profile from this group already...
							 boolean isInProfileGroup = false;
							 for(int index =0; index < profiles.size();index++ ){
								 HashMap<String, String> profile = (HashMap<String, String>) profiles.get(index);
								 if(profile.get("profileId").equals(app.profileId)){
									 isInProfileGroup = true;
									 break;
								 }
							 };
							 if(isInProfileGroup){
								// we should show a tick as its already in use
								 profileTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_person, 0, R.drawable.ic_accept, 0);
							 }else{
							 	// show the normal person icon as its is not an allowed profile
								 profileTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_person, 0, 0, 0);
							 }
							
						} else {
							// its a group generic group icon
							profileTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_group, 0, 0, 0);
						}
						
					}
				}
			}
			
			// attach the details and the handler to the button
			profileItem.setOnClickListener(this);
			// The tag carries the whole group map to onClick, which reads "type", "profiles" and
			// "groupId" from it again.
			profileItem.setTag(profileGroup);
			
			// attach the button to the list of buttons
			profileListButtonArea.addView(profileItem);
			
		} 
		
	}

	// Used when setup or startup ends without switching to the home page
	private Runnable setupReturnRun = new Runnable() {
		// Posted on the UI thread when setup or startup fails; it closes the dialog and clears
		// isChangingProfile, leaving the user on this list.
		public void run() {
			// Dismiss the please wait if needed
			if (m_ProgressDialog != null) {
				// Errors from dismiss, for example when the window is already gone, are swallowed
				// so the flag is still reset.
				try {
					m_ProgressDialog.dismiss();
					m_ProgressDialog = null;
				} catch (Exception e) {
				}
			}

			// restore the action bar and hide the splash shown by showSplash
			getSupportActionBar().show();
			findViewById(R.id.rlSplashContainer).setVisibility(View.GONE);

			// the profile change is over
			isChangingProfile = false;
			Dbg.e("PROFILE", "isChangingProfile: " + isChangingProfile);
		}
	};

	// For "StartApp" for the first time the profile has been used
	private Runnable setupReturnRunStartup = new Runnable() {
		// Posted after doStartup succeeds for a profile not started before. It swaps the dialog
		// for a fresh one and then starts image pre-seeding on another thread; that thread ends by
		// posting setupReturnRunHomepage.
		public void run() {
			try {
				// Dismiss the please wait if needed
				if (m_ProgressDialog != null) {
					try {
						m_ProgressDialog.dismiss();
						m_ProgressDialog = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// We still haven't updated it yet - do that next
				isChangingProfile = true;
				Dbg.e("PROFILE", "isChangingProfile: " + isChangingProfile);

				// show waiting page as we download the images
				showWaitingDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}

			Runnable preseedRunnable = new Runnable() {
				public void run() {
					doPreSeed();
				}
			};

			// Pre-seeding runs off the UI thread because doPreSeed can block while it waits on
			// cmApp.hasShowTutorialPage.
			Thread preloadthread = new Thread(null, preseedRunnable,
					"preSeedImages");
			preloadthread.start();
		}
	};

	// Used to show the splash page; posted to the UI thread from the setup thread
	private Runnable showSplash = new Runnable() {
		// Posted once doSetup succeeds: hides the action bar and reveals the splash container from
		// the layout.
		public void run() {
			ActionBar ab = getSupportActionBar();
			ab.hide();
			RelativeLayout rlSplash = (RelativeLayout) findViewById(R.id.rlSplashContainer);
			rlSplash.setVisibility(View.VISIBLE);
		}
	};

	// For "HomeGeneral" for all others that have been used before
	private Runnable setupReturnRunHomepage = new Runnable() {
		// Final step of every successful switch: close the dialog, clear the history, and restart
		// FragmentHolder in a new task with everything above it cleared.
		public void run() {

			// Dismiss the please wait if needed
			if (m_ProgressDialog != null) {
				try {
					m_ProgressDialog.dismiss();
					m_ProgressDialog = null;
				} catch (Exception e) {
				}
			}
			
			// clear the history
			cmApp app = (cmApp) getApplication();
			app.clearHistoryList();

			// reload the application home page & close the current layout
			Intent i = new Intent(HomeViewProfileGroups.this, FragmentHolder.class);
			
			// If the profile had already done startup, hasRunStartup is still false and the extra
			// is set; after a fresh startup in this instance it is left out.
			if (!hasRunStartup) {
				i.putExtra("_switchedProfiles", true);
			}
			
			// kill any existing application stacks
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			// load!!!
			startActivity(i);
			// This activity is finished so the back button does not return to the profile list.
			finish();
		}
	};

	/**
	 * Must run on the UI thread because it creates a ProgressDialog. sendRoles is passed to
	 * app.doSetup and, when true, forces setup even for a profile whose startup is already done.
	 */
	private void doStartupActions(final String selectedProfileId, final boolean sendRoles) {
		
		// setup
		final cmApp app = (cmApp) getApplication();
		// The old id is captured before it is overwritten; doSetupAndStartup restores it if setup
		// fails.
		prevprofile = app.profileId;
		app.profileId = selectedProfileId;

		// add this to the list of recently used profiles
		RecentProfile recentProfile = new RecentProfile();
		recentProfile.setProfileID(app.profileId);
		recentProfile.setDate(System.currentTimeMillis());
		recentProfile.setDesc(app.getProfileDescriptionByProfileID(app.profileId));
		// The recent entry is stored before setup is known to succeed; the failure branch of
		// doSetupAndStartup deletes it again.
		app.getRecentManager().insertRecentProfile(recentProfile);
		
		// reset the configuration for the main menu
		app.startupData = app.dh.getStartupData(app.profileId);
		app.switchLanguagePack();
		
		// reset the available feeds - since they are now different
		app.availableFeeds = null;
		// Feeds are set to null with a zero timestamp so they are loaded again for the new
		// profile.
		app.availableFeedsLUD = 0;
		
		// show the splash
		displaySplash();

		// report the usage
		app.addHitToInsight(cmApp.INSIGHT_HIT_SESSION, cmApp.INSIGHT_HIT_SESSION);
		
		// This dialog stays up until one of the return runnables dismisses it.
		m_ProgressDialog = ProgressDialog.show(HomeViewProfileGroups.this,
				DataHelper.getDatabaseString("Please wait..."),
				DataHelper.getDatabaseString("Loading..."), true);

		// For a profile that already did startup, the app state is refreshed and saved before the
		// switch completes.
		if (  ( (app.profileDoneStartup != null) && (app.profileDoneStartup.containsKey(app.profileId))) ) {
			app.refreshState(); // we set the state here
			// save the state here
			app.saveState();
		}
		
		// Fast path: startup was already done and no roles need sending, so the home page is
		// opened at once. Otherwise setup runs on a background thread.
		if (((app.profileDoneStartup != null) && (app.profileDoneStartup
				.containsKey(app.profileId)))
				&& (sendRoles == false)) {
			// we have already done startup so we can just switch profiles and load the homescreen
			HomeViewProfileGroups.this.runOnUiThread(setupReturnRunHomepage); // we set the state here	
		} else {
			// we haven't done Startup for this AuthGroups profile yet
			// or
			// we need to ensure roles are set for this profile
			
			Runnable setupunnable = new Runnable() {
				public void run() {
					// The credentials are read from app when the thread runs, not when the
					// runnable is created.
					doSetupAndStartup(app.firstName, app.surname, app.email,
							app.password, sendRoles);
				}
			};

			// Setup and startup need the network, so they run off the UI thread and report back
			// only through runOnUiThread.
			Thread setupthread = new Thread(null, setupunnable,
					"setupStartupBackground");
			setupthread.start();
		}
	}

	/**
	 * Runs on the setup thread. The order is doSetup, then the splash, then doStartup; each result
	 * picks which runnable is posted to the UI thread.
	 */
	private void doSetupAndStartup(String fnFirstName, String fnLastname,
			String fnEmail, String fnPassword, boolean fnBool) {

		cmApp app = (cmApp) getApplication();
		
		// show the spash window
		displaySplash();
		
		// With no connection, the && short-circuits and doSetup is never called.
		if (NetworkHelper.isNetworkConnected(this)
				&& app.doSetup(this, fnFirstName, fnLastname, fnEmail,
						fnPassword, fnBool)) {
			HomeViewProfileGroups.this.runOnUiThread(showSplash);
			if (app.doStartup(this, true, true)) {
				HomeViewProfileGroups.this.runOnUiThread(setupReturnRunStartup);
				
				// Set after the post; setupReturnRunHomepage reads it only after pre-seeding has
				// finished.
				hasRunStartup = true;
			} else {
				// go back to the previous profile
				app.recentManager.deleteRecentProfileAndMenuItem(app.profileId);
				app.profileId = prevprofile;
				app.startupData = app.dh.getStartupData(app.profileId);
				app.switchLanguagePack();
				HomeViewProfileGroups.this.runOnUiThread(setupReturnRun); // Something must have gone wrong
			}
		} else {
			// we need to remove the "bad" profile id  and reset the app
			// stats 
			app.recentManager.deleteRecentProfileAndMenuItem(app.profileId);
			app.profileId = prevprofile;
			
			app.startupData = app.dh.getStartupData(app.profileId);
			app.switchLanguagePack();
			
			// we could not connect - this could be because no internet or because the server is down
			if (!NetworkHelper.isNetworkConnected(this)) {
				
				HomeViewProfileGroups.this.runOnUiThread(new Runnable() {
	                
	                
	                  public void run() {
	                	  new AlertDialog.Builder(HomeViewProfileGroups.this)
				         .setTitle(DataHelper.getDatabaseString("Not connected"))
				        .setMessage(
				           DataHelper.getDatabaseString("You must be connected to the internet to switch to a profile you haven't used before")
				        )
				        .setPositiveButton(DataHelper.getDatabaseString("OK"), null).show();
	                  
	                  }
	          });
				
			}

			// Posted on every failure path, after the optional alert, so the dialog closes and
			// isChangingProfile is cleared.
			HomeViewProfileGroups.this.runOnUiThread(setupReturnRun); 
		}
	}

	/**
	 * Replaces the reference in m_ProgressDialog; setupReturnRunStartup dismisses the earlier
	 * dialog before calling this.
	 */
	private void showWaitingDialog() {
		// Show a waiting dialog
		m_ProgressDialog = ProgressDialog.show(HomeViewProfileGroups.this,
				DataHelper.getDatabaseString("Please wait..."),
				DataHelper.getDatabaseString("Loading ..."), true);
	}


	/**
	 * Dispatches on the tapped group's type. ADDRESS groups go to handelAddressProfile. AUTHGROUP
	 * and SSOGROUP use the same role filter as initView. Every other type follows the single- or
	 * multi-profile rules below.
	 */
	@Override
	public void onClick(View v) {
		// lets get the details of this profile group
		cmApp app = (cmApp) this.getApplication();
		HashMap<String, Object> profileGroup;
		
		// get the profile group from the tag
		View clickButton = v;
		profileGroup = (HashMap<String,Object>) clickButton.getTag();
		
		ArrayList<Object> profiles = new ArrayList<Object>();
		if (profileGroup.get("profiles") instanceof ArrayList) {
			profiles = (ArrayList<Object>) profileGroup.get("profiles");
		} else {
			profiles.addAll(((HashMap) profileGroup.get("profiles")).values());
		}
		
		
		boolean isAddress = ((String) profileGroup.get("type"))
				.equalsIgnoreCase(ADDRESS_GROUP_TYPE);
		if (isAddress) {
			handelAddressProfile(profileGroup);
		} else {
			if (((String) profileGroup.get("type"))
					.equalsIgnoreCase(AUTH_GROUP_TYPE)
					|| ((String) profileGroup.get("type"))
							.equalsIgnoreCase(SSO_AUTH_GROUP_TYPE)) { // we have an auth group profile or a sso group profile
				boolean isSSO = ((String) profileGroup.get("type"))
						.equalsIgnoreCase(SSO_AUTH_GROUP_TYPE);
				// Same filter as in initView: profiles with no roles, or with a role found in
				// app.userAppRoles, are kept.
				if (app.doneStartup.containsKey(profileGroup.get("groupId"))) {
					
					// this authgroup has been set up already
					ArrayList<Object> allowedprofiles;
					allowedprofiles = new ArrayList<Object>();
					for (int j = 0; j < profiles.size(); j++) {
						HashMap<String, Object> profile = (HashMap<String, Object>) profiles.get(j);
						// Should we show it
						ArrayList<String> profileRoles = new ArrayList<String>();

						if (profile.containsKey("matchingRoles")) {
							if (profile.get("matchingRoles") instanceof ArrayList) {
								profileRoles = (ArrayList<String>) profile.get("matchingRoles");
							} else {
								profileRoles = new ArrayList<String>();
								if (profile.get("matchingRoles") instanceof HashMap) {
									((ArrayList) profileRoles).add(((HashMap) profile.get("matchingRoles")).get("roleName"));
								}
							}
						}
						if (profileRoles.size() > 0) {
							// need to check if its one of our roles
							boolean found = false;
							for (int k = 0; k < app.userAppRoles.size(); k++) {
								String role = (String) app.userAppRoles.get(k);
								for (String prole : profileRoles) {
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
						} else {
							allowedprofiles.add(profile);
						}
					}
					// Exactly one allowed profile: if it is current, the screen just closes.
					// Otherwise startup runs with the id of the allowed entry.
					if (allowedprofiles.size() == 1) {
						if (((String) ((HashMap<String, Object>) allowedprofiles.get(0)).get("profileId")).equals(app.profileId)) {

							// This is the current profile - ok not a big deal - just continue
							app.hasUsedLDAPProfile = !isAddress;
							// isAddress is false on this path, so hasUsedLDAPProfile becomes true.
							finish();
							
						} else {
							// its another profile - lets Startup with this
							
							if (profileGroup.get("profiles") instanceof ArrayList) {
								doStartupActions( (String) ((HashMap<String, Object>) allowedprofiles.get(0)).get("profileId"), false);	
							}else if(profileGroup.get("profiles") instanceof HashMap){
								HashMap<String,?> map = (HashMap) profileGroup.get("profiles") ;
								// In the map form, only a profile stored under the key "HashMap"
								// is used; any other map leaves the tap with no effect.
								if(map.containsKey("HashMap")){
									HashMap<String,?> map1 = (HashMap<String, ?>) map.get("HashMap");
									doStartupActions((String) map1.get("profileId"), false);
								}
							}
						}
					}else if (allowedprofiles.size() > 1) {
						// more  than one - aks them to choose
						app.tbd.put("HomeViewProfile", HomeViewProfileGroups.this);
						Intent i = new Intent(HomeViewProfileGroups.this, HomeViewProfileAvailableProfile.class);
						// indexOf compares maps with equals, so the first group with equal
						// contents supplies the index that the next screen reads back.
						int index = app.profileGroups.indexOf(profileGroup);
						i.putExtra("profileGroupIndex", index); 
						i.putExtra("email", app.email);
						i.putExtra("firstname", app.firstName);
						i.putExtra("lastname", app.surname);
						i.putExtra("password", app.password);
						startActivity(i);
					}
				} else {
					// we haven't done Startup for this group yet - put them into the HomeViewSetupUniversityCredentials to setup authgroup
					app.tbd.put("HomeViewProfile", HomeViewProfileGroups.this);
					// Startup has not been done for this group yet, so credentials are collected
					// first, on the SSO screen or the username/password screen depending on the
					// type.
					if (isSSO) {
						Intent i = new Intent(HomeViewProfileGroups.this,
								HomeViewSSOSetupUniversityCredentials.class);
						int index = app.profileGroups.indexOf(profileGroup);
						i.putExtra("profileGroupIndex", index); 
						startActivity(i);
					} else {
						Intent i = new Intent(HomeViewProfileGroups.this,
								HomeViewSetupUniversityCredentials.class);
						int index = app.profileGroups.indexOf(profileGroup);
						i.putExtra("profileGroupIndex", index); 
						startActivity(i);
					}
				}
			} else {
				// We have an anon or other profile
				// Multiple ways in here depending on what the user currently is logged in as,
				// An anon user can only log in as their anon profiles
				// A council user can only log in as the council type ones
				boolean isAnonProfile;
				// Single-profile groups. A user on an anon email can switch only to ANON, COUNCIL
				// or ANONREG groups directly; choosing any other group sends them to
				// LoginFromAnonUser.
				if (profiles.size() == 1) {
					
					isAnonProfile = ((String) profileGroup.get("type"))
							.equalsIgnoreCase("ANON")
							|| ((String) profileGroup.get("type"))
									.equalsIgnoreCase("COUNCIL")
							|| ((String) profileGroup.get("type"))
									.equalsIgnoreCase("ANONREG");

					ArrayList<Object> profilesH = new ArrayList<Object>();
					if (profileGroup.get("profiles") instanceof ArrayList) {
						profilesH = (ArrayList<Object>) profileGroup.get("profiles");
					} else {
						profilesH.addAll(((HashMap) profileGroup.get("profiles")).values());
					}

					HashMap<String, Object> curProfile = (HashMap<String, Object>) profilesH.get(0);
					String profileId = null;
					// The id is read either straight from the profile or from a map nested under
					// "profile"; if neither exists it stays null.
					if (curProfile.containsKey("profileId")) {
						profileId = (String) curProfile.get("profileId");
					}else if(curProfile.containsKey("profile")){
						// the profile may be nested under a "profile" key
						HashMap<String,String> nestedProfile = (HashMap<String, String>) curProfile.get("profile");
						profileId = nestedProfile.get("profileId");
					}
					
					if (profileId != null && profileId.equals(app.profileId)) {
						// we are already using this profile, just finish
						finish();
					} else {
						// we are using another profile, lets get rid of this and display the new profile
						boolean isAnonEmail = DataHelper.isAnonEmail(app.email);
						if (isAnonEmail && isAnonProfile) {
							// we are an anon email and we can change to an anon profile - lets do that
							loginAsAnonUser(profileId);
							
						} else if (isAnonEmail) { // i.e. we are an anonuser and not allowing for anything else apart from the one above
							// we have requested a backstage profile
							// save the anonprofile and finish()
							app.tbd.put("HomeAvaliableProfile", HomeViewProfileGroups.this);
							Intent i = new Intent(HomeViewProfileGroups.this, LoginFromAnonUser.class);
							i.putExtra("selectProfileID", profileId);
							i.putExtra("isForSwithchingGuestProfile", true);
							startActivity(i);
						} else { // none anon users
							
							Dbg.e("PROFILE", "curProfile size: " + curProfile.size());
							
							// For non-anon users the id is read again, and an id nested under
							// "HashMap" overrides the direct one; a null id makes the tap do
							// nothing.
							if (curProfile.containsKey("profileId")) {
								profileId = (String) curProfile.get("profileId");
							}
							
							// the profile id may be nested under a "HashMap" key
							if(curProfile.containsKey("HashMap")){
								HashMap<String,String> getProfileId = (HashMap<String, String>) curProfile.get("HashMap");
								if(getProfileId.containsKey("profileId")){
									profileId = getProfileId.get("profileId");
								}
							}
							
							
							if (profileId != null) {
								doStartupActions(profileId, false);
							}

						}	
					}
				}else{
					// More than 1 profile in here
					ArrayList<Object> profilesH;
					if (profileGroup.get("profiles") instanceof HashMap) {
						// Sometimes its been stored as an array, other times it hasnt
						profilesH = new ArrayList<Object>();
						profilesH.addAll(((HashMap) profileGroup.get("profiles")).values());
					} else {
						profilesH = (ArrayList<Object>) profileGroup.get("profiles");
					}

					if (profilesH.size() == 1) {
						HashMap<String, Object> curProfile = (HashMap<String, Object>) profilesH.get(0);
						
						String profileId = null;
						if (curProfile.containsKey("profileId")) {
							profileId = (String) curProfile.get("profileId");
						}
						if (profileId != null) {
							if (profileId.equals(app.profileId)) {
								// we are already using this profile, just finish
								finish();
								return;
							} 
						}
						
						isAnonProfile = ((String) profileGroup.get("type"))
								.equalsIgnoreCase("ANON")
								|| ((String) profileGroup.get("type"))
										.equalsIgnoreCase("COUNCIL")
								|| ((String) profileGroup.get("type"))
										.equalsIgnoreCase("ANONREG");
						boolean isAnonEmail = DataHelper.isAnonEmail(app.email);
						if (isAnonEmail && isAnonProfile) {
							// we are an anonuser and we are switching to another anon profile
							loginAsAnonUser(profileId);
							
							return;
						} else if (!isAnonEmail && isAnonProfile) {
							doStartupActions(profileId, false);
							return;
						}
					}
					
					// otherwise open the page to choose a profile from this group
					
					app.tbd.put("HomeViewProfile", HomeViewProfileGroups.this);
					// Groups with several profiles open the chooser, which gets the group's index
					// and the user's details to continue the login.
					Intent i = new Intent(HomeViewProfileGroups.this,
							HomeViewProfileAvailableProfile.class);
					int index = app.profileGroups.indexOf(profileGroup);
					i.putExtra("profileGroupIndex", index); // the users choice
					                                        // now what profile
					                                        // from this

					i.putExtra("email", app.email);
					i.putExtra("firstname", app.firstName);
					i.putExtra("lastname", app.surname);
					i.putExtra("password", app.password);
					startActivity(i); // we have to go to this page in order to
										// login via our choice

				}
				
				
			}
		}
	}
	
	

	/**
	 * Sets the flag and logs a page hit only; the splash views themselves are shown by showSplash.
	 */
	private void displaySplash() {
		// mark the profile change as in progress
		this.isChangingProfile = true;
		
		// report the usage
		((cmApp)(this.getApplication())).addHitToInsight(cmApp.INSIGHT_HIT_PAGE, DataHelper.getDatabaseString("Change Profile"));
		
	}

	/**
	 * Runs on the preSeedImages thread. After pre-seeding, it blocks on the monitor of
	 * cmApp.hasShowTutorialPage until another thread notifies it, then posts the home page
	 * runnable. An exception skips that post.
	 */
	public void doPreSeed() {
		try {
			cmApp app = (cmApp) getApplication();
			app.doPreSeedImages(this, m_ProgressDialog);

			// wait until the tutorial page has been shown
			synchronized (cmApp.hasShowTutorialPage) {
				// The wait happens only when the flag is false at the moment of the check; the
				// code that sets it and notifies is outside this class.
				if (!cmApp.hasShowTutorialPage) {
					try {
						cmApp.hasShowTutorialPage.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			// run setupReturnRunHomepage
			HomeViewProfileGroups.this.runOnUiThread(setupReturnRunHomepage);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow behaves like the back button, leaving this screen without switching
		// profile.
		case android.R.id.home:
			// go back to the main menu
			this.onBackPressed();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	
	/**
	 * Anon switches go through the same startup path, with sendRoles false.
	 */
	private void loginAsAnonUser(final String selectedProfileID){
		doStartupActions(selectedProfileID, false);
	}

	/**
	 * Address groups filter profiles by whether startup was done for each profile id
	 * (app.profileDoneStartup) rather than by user roles.
	 */
	private void handelAddressProfile(
			HashMap<String, Object> profileGroup) {
		
		cmApp app = (cmApp) getApplication();
		
		ArrayList<Object> profiles;
		profiles = new ArrayList<Object>();
		
			if (profileGroup.get("profiles") instanceof ArrayList) {
				profiles = (ArrayList<Object>) profileGroup.get("profiles");
			} else {
				profiles.addAll(((HashMap) profileGroup.get("profiles")).values());
			}
			// An address group with no recorded startup is sent to GetLocalInformation to be set
			// up first.
			if (app.doneStartup.containsKey(profileGroup.get("groupId"))) {
				ArrayList<Object> allowedprofiles;
				allowedprofiles = new ArrayList<Object>();
				for (int j = 0; j < profiles.size(); j++) {
					HashMap<String, Object> profile = (HashMap<String, Object>) profiles
							.get(j);
				if(app.profileDoneStartup.containsKey((String) profile.get("profileId"))){
					allowedprofiles.add(profile);
				}			
				}
			
	   // One started profile: if it is current, the screen closes; otherwise its roles become
	   // app.userAppRoles before startup runs. Zero started profiles leave the tap with no effect.
	   if(allowedprofiles.size() == 1){
		   
                 if (((String) ((HashMap<String, Object>) allowedprofiles.get(0)).get("profileId")).equals(app.profileId)) { 
                	 // This is the current profile - ok not a big deal - just continue
						app.hasUsedLDAPProfile = true;
						this.finish();
   	}else{
   		// its another profile - lets Startup with this
   		String profileID = (String) ((HashMap<String, Object>) allowedprofiles.get(0)).get("profileId"); 
   		// set the roles from the address profile
   		ArrayList<Object> matchingRoles = new ArrayList<Object>();
   		// "matchingRoles" may be a list, a map whose "roleName" is used, or a plain string. For
   		// example, "staff" gives ["staff"], and a missing value gives an empty list.
   		if(((HashMap<String,Object>) allowedprofiles.get(0)).get("matchingRoles") instanceof ArrayList){
   			matchingRoles = (ArrayList<Object>) ((HashMap<String,Object>) allowedprofiles.get(0)).get("matchingRoles");
   		}else if(((HashMap<String,Object>) allowedprofiles.get(0)).get("matchingRoles") instanceof HashMap){
   			matchingRoles.add((String) ((HashMap) ((HashMap<String, Object>) allowedprofiles.get(0)).get("matchingRoles")).get("roleName"));
   		}else if(((HashMap<String, Object>) allowedprofiles.get(0)).get("matchingRoles") instanceof String){
   			matchingRoles.add((String)((HashMap<String, Object>) allowedprofiles.get(0)).get("matchingRoles"));
   		}
   		// Replaces the user's roles before doStartupActions, so the role filter in initView and
   		// onClick uses these roles afterwards.
   		app.userAppRoles = matchingRoles;
   	doStartupActions(profileID, false);
   	}
   }else if (allowedprofiles.size() > 1) {
					// more  than one - aks them to choose
					app.tbd.put("HomeViewProfile", HomeViewProfileGroups.this);
					Intent i = new Intent(HomeViewProfileGroups.this, HomeViewProfileAvailableProfile.class);
					int index = app.profileGroups.indexOf(profileGroup);
					i.putExtra("profileGroupIndex", index); 
					i.putExtra("email", app.email);
					i.putExtra("firstname", app.firstName);
					i.putExtra("lastname", app.surname);
					i.putExtra("password", app.password);
					startActivity(i);
				}
			} else {
				// we haven't done Startup for this group yet - put them into GetLocalInformation to set it up
				app.tbd.put("SELPROFILE", HomeViewProfileGroups.this);

				int index = app.profileGroups.indexOf(profileGroup);

				Intent intent = new Intent(HomeViewProfileGroups.this, GetLocalInformation.class);
				if(profileGroup.containsKey("subtype")){
					String subType = (String) profileGroup.get("subtype");
					intent.putExtra("subtype", subType);
				}
				
				intent.putExtra("profileGroupIndex", index);
				startActivity(intent);
				
			}	
			
	}
	
}
