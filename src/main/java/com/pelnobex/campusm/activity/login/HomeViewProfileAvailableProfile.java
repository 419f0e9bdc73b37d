/*
 * Shows the profiles of one profile group as tappable rows and switches the app to whichever one
 * is tapped. initView picks the group by an index from the intent, filters AUTHGROUP profiles by
 * the user's roles, and ticks the current profile. onClick either closes the screen, jumps
 * straight home for profiles already started, sends anonymous users to LoginFromAnonUser, or runs
 * doSetupAndStartup on a background thread. That thread posts the Runnable fields back to the UI
 * thread: success leads through image preseeding to FragmentHolder, and failure restores
 * prevprofile. All steps share m_ProgressDialog, and each one dismisses it and nulls it before
 * replacing it.
 */
package com.pelnobex.campusm.activity.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.ImageLoader;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * If the user is authicated, the profiles list will be shown here. The profile
 * can be changed here by selecting from a list of available profiles.
 * 
 */

public class HomeViewProfileAvailableProfile extends ActionBarActivity
		implements View.OnClickListener {

	// Dialogs
	private ProgressDialog m_ProgressDialog = null;
	/**
	 * initView fills the login fields from the intent only when an "email" extra exists, so
	 * otherwise they stay empty strings. onClick passes them to doSetupAndStartup only for
	 * AUTHGROUP groups. prevprofile holds the profile id that was active before a click, so a
	 * failed setup can restore it.
	 */
	private String email = "", firstname = "", lastname = "", password = "",prevprofile = "";

	/*
	 * layout inflater
	 */
	private LayoutInflater inflater;
	/**
	 * The group map is taken from app.profileGroups in initView. Its "type" value drives both the
	 * role filtering in initView and the choice of setup path in onClick.
	 */
	private HashMap<String, Object> profileGroup;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sub_profiles);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		inflater = (LayoutInflater) getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		// Must run after inflater is assigned, because initView inflates one row per profile.
		initView();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	// Dismisses the progress dialog if it is showing, and hides the splash
	private Runnable setupReturnRun = new Runnable() {
		// Posted after doSetup or doStartup fails. Nulling the field stops a later runnable from
		// dismissing the same dialog again, and any exception from dismiss is ignored.
		public void run() {
			if (m_ProgressDialog != null) {
				try {
					m_ProgressDialog.dismiss();
					m_ProgressDialog = null;
				} catch (Exception e) {

				}
			}

			// restore the action bar and hide the splash shown by showSplash
			getSupportActionBar().show();
			findViewById(R.id.rlSplashContainer).setVisibility(View.GONE);
		}
	};

	/**
	 * Posted after doStartup succeeds. It swaps the spinner for a non-cancelable horizontal bar
	 * starting at 0, which doPreSeed hands to app.doPreSeedImages. Preseeding runs on its own
	 * "preSeedImages" thread, so the UI thread stays free to redraw the bar.
	 */
	private Runnable setupReturnRunStartup = new Runnable() {

		public void run() {

			if (m_ProgressDialog != null) {
				try {
					m_ProgressDialog.dismiss();
					m_ProgressDialog = null;
				} catch (Exception e) {

				}
			}

			m_ProgressDialog = new ProgressDialog(
					HomeViewProfileAvailableProfile.this);
			m_ProgressDialog
					.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			m_ProgressDialog.setTitle(DataHelper
					.getDatabaseString("Please wait..."));
			m_ProgressDialog.setMessage(DataHelper
					.getDatabaseString("Configuring app..."));
			m_ProgressDialog.setCancelable(false);
			m_ProgressDialog.setProgress(0);
			m_ProgressDialog.show();

			Runnable preseedRunnable = new Runnable() {
				public void run() {
					doPreSeed();
				}
			};

			Thread preloadthread = new Thread(null, preseedRunnable,
					"preSeedImages");
			preloadthread.start();

		}
	};
	private Runnable showSplash = new Runnable() {

		// Posted from the setup thread once doSetup succeeds. It reveals the splash container,
		// whose image displaySplash already started loading in onClick.
		public void run() {

			getSupportActionBar().hide();

			RelativeLayout rlSplash = (RelativeLayout) findViewById(R.id.rlSplashContainer);
			rlSplash.setVisibility(View.VISIBLE);

		}

	};
	// Dismisses the progress dialog and opens the home page
	private Runnable setupReturnRunHomepage = new Runnable() {
		// Final step of every successful switch. It clears the app's history list, opens
		// FragmentHolder with NEW_TASK and CLEAR_TOP, then finishes this screen.
		public void run() {
			if (m_ProgressDialog != null) {
				try {
					m_ProgressDialog.dismiss();
					m_ProgressDialog = null;
				} catch (Exception e) {

				}
			}
			((cmApp) getApplication()).clearHistoryList();
			HomeViewProfileAvailableProfile.this.startActivity(

			new Intent(HomeViewProfileAvailableProfile.this,
					FragmentHolder.class)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TOP));
			HomeViewProfileAvailableProfile.this.finish();
		}
	};

	private void initView() {

		cmApp app = (cmApp) getApplication();
		// UI
		TextView label = (TextView) findViewById(R.id.availableprofile_label);

		label.setTextColor(Color.DKGRAY);
		label.setText(DataHelper.getDatabaseString("Available Profiles"));

		LinearLayout profileListButtonArea = (LinearLayout) findViewById(R.id.availableprofile_list);

		// getInt returns 0 when the key is absent, so a missing index selects the first group;
		// getExtras() itself is assumed to be non-null.
		int index = getIntent().getExtras().getInt("profileGroupIndex");
		
		// Keep the login details from the intent so we can use them later on
		if (getIntent().getExtras().containsKey("email")){
			this.email = getIntent().getExtras().getString("email");
			this.firstname = getIntent().getExtras().getString("firstname");
			this.lastname = getIntent().getExtras().getString("lastname");
			this.password = getIntent().getExtras().getString("password");
		}
		// convert profiles to list
		profileGroup = (HashMap<String, Object>) app.profileGroups.get(index);
		ArrayList<Object> profiles = (ArrayList<Object>) profileGroup
				.get("profiles");
		ArrayList<Object> allowedprofiles = new ArrayList<Object>();

		// Determine if this profile can be shown based on the matching roles
		if (((String) profileGroup.get("type")).equalsIgnoreCase("AUTHGROUP")) {
			for (int i = 0; i < profiles.size(); i++) {
				HashMap<String, Object> profile = (HashMap<String, Object>) profiles
						.get(i);
				ArrayList<String> profileRoles = new ArrayList<String>();
				if (profile.containsKey("matchingRoles")) {
					if (profile.get("matchingRoles") instanceof ArrayList) {
						profileRoles = (ArrayList<String>) profile
								.get("matchingRoles");
					} else {
						profileRoles = new ArrayList<String>();
						// If the JSON processor isn't set up to differentiate
						// between arrays and single-dimensional hashes, then
						// we account for it here
						if (profile.get("matchingRoles") instanceof HashMap) {
							// A single role object is turned into a one-element list holding its
							// roleName, so the matching loop below treats both shapes the same
							// way.
							profileRoles.add((String) ((HashMap<String, Object>) profile
									.get("matchingRoles")).get("roleName"));
						}
					}
				}

				// Determine whether we allow the user to select this profile
				// on the basis of role matching.
				if (profileRoles.size() > 0) {
					// found also breaks the outer loop, so a profile matched by several of the
					// user's roles is added only once.
					boolean found = false;
					for (int j = 0; j < app.userAppRoles.size(); j++) {
						String role = (String) app.userAppRoles.get(j);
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
		} else {
			allowedprofiles = new ArrayList<Object>(profiles);
		}

		for (int i = 0; i < allowedprofiles.size(); i++) {

			// Each entry is read as a map of strings. "description" and "profileId" must be
			// present, since a null profileId would throw at the equals below.
			HashMap<String, String> profile = (HashMap<String, String>) allowedprofiles
					.get(i);

			LinearLayout profileItem = (LinearLayout) inflater.inflate(
					R.layout.listitem_profile, null);
			TextView profileTitle = (TextView) profileItem
					.findViewById(R.id.tvTitle);
			profileTitle.setText(profile.get("description"));
			// The tag carries the whole profile map, which is how onClick learns the tapped
			// profileId.
			profileItem.setTag(profile);

			// UI - tick box
			if (profile.get("profileId").equals(app.profileId)) {
				profileTitle.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_person, 0, R.drawable.ic_accept, 0);
			}

			profileItem.setOnClickListener(this);
			profileListButtonArea.addView(profileItem);
		}
	}

	/*
	 * When user clicks a row (profiles), app will switch to the selected
	 * profile and set it up if it has not been started up before.
	 */
	@Override
	public void onClick(View v) {

		final cmApp app = (cmApp) getApplication();

		final View clickButton = v;
		@SuppressWarnings("unchecked")
		final HashMap<String, String> selectedProfile = (HashMap<String, String>) clickButton
				.getTag();
		// if current profile, just close this screen
		if (selectedProfile.get("profileId").equals(app.profileId)) {

			finish();
		}
		// if --not-- current profile, need to do sign up steps
		else {
			// The old id is saved before app.profileId is overwritten, because doSetupAndStartup
			// falls back to it on failure.
			prevprofile = app.profileId;	
			app.profileId = selectedProfile.get("profileId");
			app.startupData = app.dh.getStartupData(app.profileId);

			// profiles that have already been started up go straight to the
			// home page
			if (app.profileDoneStartup != null
					&& app.profileDoneStartup
							.containsKey(selectedProfile.get("profileId"))) {
				app.refreshState();
				app.saveState();
				runOnUiThread(setupReturnRunHomepage);
				return;
			}

			boolean isAnonProfile = false;
			// Groups of type ANON, COUNCIL or ANONREG count as anonymous profiles.
			if (((String) profileGroup.get("type")).equalsIgnoreCase("ANON")
					|| ((String) profileGroup.get("type"))
							.equalsIgnoreCase("COUNCIL")
					|| ((String) profileGroup.get("type"))
							.equalsIgnoreCase("ANONREG")) {

				isAnonProfile = true;

			}
			displaySplash();
			// Three cases follow. An anonymous user choosing an anonymous profile is recorded in
			// recents and set up with the app's stored credentials. An anonymous user choosing any
			// other profile is sent to LoginFromAnonUser, with this activity kept in app.tbd. A
			// signed-in user is recorded in recents and set up.
			if (DataHelper.isAnonEmail(app.email) && isAnonProfile) {

				RecentProfile recentProfile = new RecentProfile();
				recentProfile.setProfileID(app.profileId);
				recentProfile.setDate(System.currentTimeMillis());
				recentProfile.setDesc(app.getProfileDescriptionByProfileID(app.profileId));
				app.getRecentManager()
						.insertRecentProfile(recentProfile);
				loginAsAnonUser();

			} else if (DataHelper.isAnonEmail(app.email)) {

				// anonymous user switching to a profile that needs a login
				app.tbd.put("HomeAvaliableProfile", this);
				String selectProfileID = selectedProfile.get("profileId");
				Intent intent = new Intent(this, LoginFromAnonUser.class);
				intent.putExtra("selectProfileID", selectProfileID);
				intent.putExtra("isForSwithchingGuestProfile", true);
				startActivity(intent);

			} else {

				RecentProfile recentProfile = new RecentProfile();
				recentProfile.setProfileID(app.profileId);
				recentProfile.setDate(System.currentTimeMillis());
				recentProfile.setDesc(app.getProfileDescriptionByProfileID(app.profileId));
				app.getRecentManager()
						.insertRecentProfile(recentProfile);
				app.startupData = app.dh.getStartupData(app.profileId);
				app.addHitToInsight(cmApp.INSIGHT_HIT_SESSION,
						cmApp.INSIGHT_HIT_SESSION);
				app.switchLanguagePack();
				// Clears the feed list and its timestamp on the app object so nothing from the
				// previous profile stays there.
				app.availableFeeds = null;
				app.availableFeedsLUD = 0;

				// Set up - show the progress dialog so taps on the page
				// disabled
				m_ProgressDialog = ProgressDialog.show(this,
						DataHelper.getDatabaseString("Please wait..."),
						DataHelper.getDatabaseString("Loading ..."), true);
				// AUTHGROUP setup uses the credentials copied from the intent, which may be empty
				// strings, and passes true. Other groups use the app's stored credentials and pass
				// false.
				if (((String) profileGroup.get("type"))
						.equalsIgnoreCase("AUTHGROUP")) {

					app.hasUsedLDAPProfile = true;

					if (app.profileDoneStartup != null
							&& app.profileDoneStartup
									.containsKey(app.profileId)) {
						app.refreshState();
						app.saveState();
					}

					Runnable setupunnable = new Runnable() {
						public void run() {
							doSetupAndStartup(firstname, lastname, email,
									password, true);
						}
					};
					Thread setupthread = new Thread(null, setupunnable,
							"setupStartupBackground");
					setupthread.start();
				} else {
					Runnable setupunnable = new Runnable() {
						public void run() {
							doSetupAndStartup(app.firstName, app.surname,
									app.email, app.password, false);
						}
					};
					Thread setupthread = new Thread(null, setupunnable,
							"setupStartupBackground");
					setupthread.start();
				}
			}
		}
	}

	/**
	 * Does the setup and startup in the same method for ease of operation
	 * (callable)
	 */
	private void doSetupAndStartup(String fnFirstName, String fnLastname,
			String fnEmail, String fnPassword, boolean fnBool) {

		final cmApp app = (cmApp) getApplication();

		// doSetup is only called when the network is connected. On success, the splash is shown
		// and doStartup runs on this same background thread, and its result chooses which runnable
		// closes the dialog.
		if (NetworkHelper.isNetworkConnected(this)
				&& app.doSetup(HomeViewProfileAvailableProfile.this, fnFirstName,
						fnLastname, fnEmail, fnPassword, fnBool)) {
			runOnUiThread(showSplash);
			if (app.doStartup(HomeViewProfileAvailableProfile.this, true,
					true)) {
				runOnUiThread(setupReturnRunStartup);
			} else {
				// go back to the previous profile
				app.recentManager.deleteRecentProfileAndMenuItem(app.profileId);
				app.profileId = prevprofile;
				app.startupData = app.dh.getStartupData(app.profileId);
				app.switchLanguagePack();
				runOnUiThread(setupReturnRun);
			}
		} else {
			// The alert appears only when offline; if doSetup returned false while connected, the
			// switch is rolled back without a message.
			if (!NetworkHelper.isNetworkConnected(this)) {
				runOnUiThread(new Runnable() {
					public void run() {
						new AlertDialog.Builder(
								HomeViewProfileAvailableProfile.this)
										.setTitle(DataHelper.getDatabaseString("Not connected"))
										.setMessage(DataHelper.getDatabaseString("You must be connected to the internet to switch to a profile you haven't used before"))
										.setPositiveButton(
												DataHelper.getDatabaseString(
														"OK"), null)
										.show();
					}
				});
			}

			// go back to the previous profile
			app.recentManager.deleteRecentProfileAndMenuItem(app.profileId);
			// The rollback removes the recents entry added in onClick, then restores the previous
			// profile's id, startup data and language pack before the dialog is dismissed.
			app.profileId = prevprofile;
			app.startupData = app.dh.getStartupData(app.profileId);
			app.switchLanguagePack();
			runOnUiThread(setupReturnRun);
		}
	}

	/*
	 * Load the splash image of the current profile
	 */
	private void displaySplash() {

		cmApp app = (cmApp) getApplication();
		// The splash is looked up by app.profileId, so onClick must set the new id before calling
		// this.
		String splashURL = app.getSplashURLByProfileID(app.profileId);
		// Display the URL if there is one
		if (splashURL != null && !splashURL.equals("")) {

			final ImageLoader imageLoader = new ImageLoader(this, 320);
			final ImageView image = (ImageView) findViewById(R.id.splash);

			image.setTag(splashURL);
			imageLoader.DisplayImage(splashURL, this, image);
			image.requestLayout();
		}

	}

	/**
	 * Runs on the "preSeedImages" thread. If the tutorial page has not been shown, it blocks on
	 * the cmApp.hasShowTutorialPage monitor until notified, and it goes on to the home page even
	 * after an interrupt.
	 */
	public void doPreSeed() {

		cmApp app = (cmApp) getApplication();
		app.doPreSeedImages(this, m_ProgressDialog);

		if (!cmApp.hasShowTutorialPage) {
			synchronized (cmApp.hasShowTutorialPage) {
				try {
					if(!cmApp.hasShowTutorialPage) cmApp.hasShowTutorialPage.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		runOnUiThread(setupReturnRunHomepage);
	}

	/*
	 * up button pressed, go back
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case android.R.id.home:

			// The action-bar home button behaves exactly like the back key.
			onBackPressed();

			break;

		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Used for anonymous users choosing an anonymous profile. It shows the same blocking spinner
	 * as the signed-in path, then runs setup and startup with the app's stored credentials on a
	 * background thread.
	 */
	private void loginAsAnonUser() {

		// Set up - show the progress dialog so taps on the page
		// disabled
		m_ProgressDialog = ProgressDialog.show(this,
				DataHelper.getDatabaseString("Please wait..."),
				DataHelper.getDatabaseString("Loading ..."), true);

		final cmApp app = (cmApp) getApplication();

		Runnable setupunnable = new Runnable() {
			public void run() {

				doSetupAndStartup(app.firstName, app.surname, app.email,
						app.password, false);
			}
		};
		Thread setupthread = new Thread(null, setupunnable,
				"setupStartupBackground");
		setupthread.start();

	}

}
