package com.pelnobex.campusm.startup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Window;
import android.webkit.WebView;

import com.google.android.gcm.GCMRegistrar;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.profile.SelectProfileGroup;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Splash activity that decides the startup path. The paths are: no external storage, a fresh or
 * wiped account (fetch the profile list), a pending upgrade (doUpgrade), and a known user
 * (startupWithProfileActions). Background threads hand back to the UI thread only through the
 * Return* runnables.
 */
public class Main extends Activity {
	private Runnable loadDataRunnable;
	private ProgressDialog m_ProgressDialog = null;

	private boolean doNFC = false;
	private String nfcurl = null;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_splash);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// check if we were called by the NFC service
			if (extras.containsKey("nfcnotification")) {
				boolean isNFC = extras.getBoolean("nfcnotification");
				if (isNFC == true) {
					this.doNFC = true;
					nfcurl = extras.getString("nfcurl");
				}
			}
		}

		// if there isn't an sd card - tell the user and give up
		if (!Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			// no disk - you will die..
			new AlertDialog.Builder(Main.this)
					.setTitle(
							DataHelper
									.getDatabaseString("SD Card Required"))
					.setMessage(
							DataHelper
									.getDatabaseString("This application requires an SD card to be present. Please try again when you have one installed in your device."))
					.setPositiveButton(DataHelper.getDatabaseString("OK"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// end life!
									finish();
								}
							}).show();
		} else {

			final cmApp app = (cmApp) getApplication();

			Utils.logHeap(this.getClass());

			if (cmApp.DEBUG) {
				// enable WebView remote debugging on API 19 and above
				if (Build.VERSION.SDK_INT >= 19) {
					WebView.setWebContentsDebuggingEnabled(true);
				}
			}

			// Get memory valus
			double maxMem = ((double) Runtime.getRuntime().maxMemory() / 1024 / 1024);
			// maxMemory is in bytes and is divided twice by 1024 to give MiB. For example, a 32
			// MiB heap gives 32.0, which counts as big. A 24 MiB heap does not.
			if (maxMem > 31) {
				app.isBigMem = true;
			}

			// retrieve the app saved state anyway.. will be reset later if
			// something has changed
			app.loadState();

			// setup gcm
			try {
				GCMRegistrar.checkDevice(this);
				GCMRegistrar.checkManifest(this);
				// Get GCM registration id
				String regId = GCMRegistrar.getRegistrationId(this);
				// Check if we have started a registration or not
				if (regId.equals("") || app.deviceToken == null
						|| app.deviceToken.equals("")) {
					// OK this device doesn't seem to be registered so call the
					// register service
					GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
				}
				// the registration id is the device token that startup and the check-ins send
				app.deviceToken = GCMRegistrar.getRegistrationId(this);

			} catch (Exception e1) {
				e1.printStackTrace();
			}

			// wipe the settings if we were told to... on first run
			if ("Y".equals(app.defaults.getProperty("wipeOnFirstRun"))
					&& !app.firstRunWipeSinceUpgradeER) {
				app.personId = null;
				app.password = null;
				app.profileId = null;
				app.firstName = null;
				app.surname = null;
				app.email = null;
				app.optOut = null;
				app.adverts = null;
				app.availableFeeds = null;
				app.availableFeedsLUD = -1;
				app.feeds = null;
				app.appIcon = null;
				app.appName = null;
				app.androidMarketplaceUrl = null;
				app.hasUsedLDAPProfile = false;
				app.profilesLastUpdated = null;
				app.doneUpgrade = false;
				app.menu = null;
				app.hpNews = null;
				app.adverts = null;
				app.currentResources = null;
				app.latestResources = null;
				app.webUIComponents = null;
				app.services = null;
				app.webUIToolbars = null;
				app.positionsFavourites = null;
				app.loccats = null;
				app.aroundsel = null;
				app.searchsel = null;
				app.locationMaps = null;
				app.setAlerts(null);
				app.profileGroups = null;
				app.doneStartup = null;
				app.profileDoneStartup = null;

				// wipe saved passwords
				if (app.serviceUsernames != null) {
					SharedPreferences sharedPref = getSharedPreferences(
							"cmPrefs", MODE_PRIVATE);
					SharedPreferences.Editor edit = sharedPref.edit();

					@SuppressWarnings("rawtypes")
					Iterator it = app.serviceUsernames.entrySet().iterator();
					while (it.hasNext()) {
						@SuppressWarnings("unchecked")
						Map.Entry<String, Object> pairs = (Map.Entry<String, Object>) it
								.next();
						edit.remove((String) pairs.getKey());
						// Removing through the iterator avoids a ConcurrentModificationException
						// while the map is being emptied.
						it.remove();
					}

					edit.commit();
				}

				app.serviceUsernames = null;
				app.firstRunWipeSinceUpgradeER = true;
				app.saveState();

				// run the GC
				System.gc();

			}

			app.startupTime = System.currentTimeMillis() / 1000L;

			// new install ?
			// initialize vars that may not have been set above

			if (app.locationMaps == null) {
				app.locationMaps = new HashMap<String, Object>();
			}
			if (app.searchsel == null) {
				app.searchsel = new HashMap<String, Object>();
			}
			if (app.aroundsel == null) {
				app.aroundsel = new HashMap<String, Object>();
			}
			if (app.availableFeeds == null) {
				app.availableFeeds = new ArrayList<Object>();
			}
			if (app.serviceUsernames == null) {
				app.serviceUsernames = new HashMap<String, Object>();
			}
			if (app.doneStartup == null) {
				app.doneStartup = new HashMap<String, Object>();
			}
			if (app.profileDoneStartup == null) {
				app.profileDoneStartup = new HashMap<String, Object>();
			}
			if (app.userAppRoles == null) {
				app.userAppRoles = new ArrayList<Object>();
			}

			// A session is recorded only when a profile is already set. A first run has none at
			// this point.
			if ((app.profileId != null) && (!"".equals(app.profileId))) {
				// if app is already registered, add a session to Insight
				app.addHitToInsight(cmApp.INSIGHT_HIT_SESSION,
						cmApp.INSIGHT_HIT_SESSION);
			}

			if (app.rolesLastUpdated == null || app.rolesLastUpdated.equals("")) {
				app.rolesLastUpdated = app.defaults
						.getProperty("defaultLastUpdated");
			}

			// An empty personId means the account was never set up or was just wiped. Only this
			// path caches the app version in the default preferences.
			if (app.personId == null || app.personId.equals("")) {
				// this is a fresh install (well not first ever install but
				// account wiped)
				// clear the cache just on the off chance..

				app.deleteCacheDir();

				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(this);
				SharedPreferences.Editor e = settings.edit();
				// getAppVersion returns -1 if the package lookup fails, and that value is stored
				// as is.
				e.putInt("_appVersion", getAppVersion());
				e.commit();

				if (NetworkHelper.isNetworkConnected(this)) {

					Runnable getRegInfo = new Runnable() {
						public void run() {

							// true means the result goes to the UI: profile selection on success,
							// or just dismissing the spinner on failure.
							getListProfileList(true);

						};
					};
					// run in a background thread
					Thread thread = new Thread(null, getRegInfo, "getRegInfo");
					thread.start();
					// and show a spinner
					m_ProgressDialog = ProgressDialog.show(Main.this,
							DataHelper.getDatabaseString("Please wait..."),
							DataHelper.getDatabaseString("Loading ..."), true);

				} else {
					// not connected and this is a first run- tough luck!
					new AlertDialog.Builder(Main.this)
							.setTitle(
									DataHelper
											.getDatabaseString("Network Connection Required"))
							.setMessage(
									DataHelper
											.getDatabaseString("You need to be connected to the internet for the first use of this application. Please try again when you are connected."))
							.setPositiveButton(
									DataHelper.getDatabaseString("OK"),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// end life!
											finish();
										}
									}).show();
				}

			} else {
				if (!app.doneUpgrade) {
					// the upgrade for this version hasn't been done yet

					// check to see if we are conencted
					if (NetworkHelper.isNetworkConnected(Main.this)) {
						// we are connected

						m_ProgressDialog = ProgressDialog.show(Main.this,
								DataHelper.getDatabaseString("Please wait..."),
								DataHelper.getDatabaseString("Loading ..."),
								true);
						// Set up and run new thread
						loadDataRunnable = new Runnable() {
							public void run() {
								doUpgrade();
							}
						};
						Thread thread = new Thread(null, loadDataRunnable,
								"upgradeBackground");
						thread.setPriority(Thread.NORM_PRIORITY);
						thread.start();
					} else {
						// no connection so we can't do an upgrade
						// Setup the alert
						new AlertDialog.Builder(Main.this)
								.setTitle(
										DataHelper
												.getDatabaseString("Network Connection Required"))
								.setMessage(
										DataHelper
												.getDatabaseString("Can't upgrade whilst not connected to the internet. Please try again when connected."))
								.setPositiveButton(
										DataHelper.getDatabaseString("OK"),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												// end it all...
												finish();
											}
										}).show();
					}
				} else {
					// we've done an upgrade (and not first install)
					if (app.profileGroups == null) {
						if (NetworkHelper.isNetworkConnected(this)) {
							// no profile groups yet so need to get this data
							Runnable getprofileData = new Runnable() {
								public void run() {
									// get the service data
									app.doGetListProfiles(null);
									// and move on
									runOnUiThread(startupWithProfileActions);

								}
							};
							// run in a background thread low prioirty
							Thread thread = new Thread(null, getprofileData,
									"getProfileData");
							// Minimum priority keeps this fetch from competing with the UI thread.
							thread.setPriority(Thread.MIN_PRIORITY);
							thread.start();
						} else {
							// not connected so carry on with the stored data
							runOnUiThread(startupWithProfileActions);
						}
					} else {
						runOnUiThread(startupWithProfileActions);
					}
				}
			}
		}
	}

	private int getAppVersion() {

		int appVersion = -1;
		PackageManager manager = getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(
					this.getPackageName(), 0);
			appVersion = info.versionCode;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		return appVersion;
	}

	// background upgrade thread -
	// - logon via user stored data user, password created direct in param
	private void doUpgrade() {

		final cmApp app = (cmApp) getApplication();

		// get the current (default) profle if there is one.. passing through
		// the creds we already have
		String userProfileId = app.doGetCurrentProfile(this);

		if (userProfileId != null) {

			// set the app profileid to this one
			app.profileId = userProfileId;

			// store the current profile in the recents table
			RecentProfile recentProfile = new RecentProfile();
			recentProfile.setProfileID(app.profileId);
			recentProfile.setDate(System.currentTimeMillis());
			recentProfile.setDesc(app
					.getProfileDescriptionByProfileID(app.profileId));
			app.getRecentManager().insertRecentProfile(recentProfile);

			// load profile startup data
			app.startupData = app.dh.getStartupData(app.profileId);

			// update the locations for the current profile
			app.updateLocsOnProfileChange();

			// get details of all profiles user can see
			getListProfileList(false);

			// switch language pack
			app.switchLanguagePack();

			// prompt the user that an upgrade is going on
			runOnUiThread(ReturnShowSplash);

			// default any missing last-updated stamps

			if (app.startupData.get("latestLocationsLastUpdated") == null
					|| app.startupData.get("latestLocationsLastUpdated").equals(
							"")) {
				app.startupData.put("latestLocationsLastUpdated",
						app.defaults.getProperty("defaultLastUpdated"));
			}

			if (app.startupData.get("latestMapsLastUpdated") == null
					|| app.startupData.get("latestMapsLastUpdated").equals("")) {
				app.startupData.put("latestMapsLastUpdated",
						app.defaults.getProperty("defaultLastUpdated"));
			}

			if (app.startupData.get("latestPocketGuideLastUpdated") == null
					|| app.startupData.get("latestPocketGuideLastUpdated")
							.equals("")) {
				app.startupData.put("latestPocketGuideLastUpdated",
						app.defaults.getProperty("defaultLastUpdated"));
			}

			// launch tutorial screen
			Intent i = new Intent(Main.this, TutorialPage.class);
			// The tutorial is started before doStartup. doPreSeed later waits for
			// hasShowTutorialPage before opening the home screen.
			startActivity(i);

			app.doStartup(Main.this, false, true);

			// prompt the user that the upgrade is ending
			runOnUiThread(ReturnShowHomeScreen);

		} else {
			// no default profile found

			// so treat the user as being not logged in

			// set the user global vars to be blank
			app.personId = null;
			app.userAppRoles = null;
			app.profileId = null;
			app.password = null;
			app.startupData = null;

			// wipe stored username & password
			SharedPreferences sharedPref = Main.this.getSharedPreferences(
					"cmPrefs", MODE_PRIVATE);
			SharedPreferences.Editor edit = sharedPref.edit();
			@SuppressWarnings("rawtypes")
			Iterator it = app.serviceUsernames.entrySet().iterator();
			while (it.hasNext()) {
				@SuppressWarnings("unchecked")
				Map.Entry<String, Object> pairs = (Map.Entry<String, Object>) it
						.next();
				// Each stored service username is kept in cmPrefs under its map key. Removing the
				// key there and from the map clears both copies together.
				edit.remove((String) pairs.getKey());
				it.remove();
			}
			edit.commit();
			// and blank out the optional logons
			app.serviceUsernames = new HashMap<String, Object>();

			// save this
			app.saveState();

			getListProfileList(true);

		}
	}

	// this runs in the background thread- do the preseed images and when they
	// are done switch to home screen
	public void doPreSeed() {

		final cmApp app = (cmApp) getApplication();

		app.doPreSeedImages(Main.this, m_ProgressDialog);

		// Blocks until the tutorial started in doUpgrade reports that it has been shown. This
		// keeps the home screen from opening on top of it.
		if (!cmApp.hasShowTutorialPage) {
			// The wait has no timeout, so this thread blocks until some other code calls notify on
			// this same object. If no notify comes, the home page is never opened from here.
			synchronized (cmApp.hasShowTutorialPage) {

				try {
					if(!cmApp.hasShowTutorialPage) cmApp.hasShowTutorialPage.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		runOnUiThread(ReturnRunHomepage);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// validates the stored credentials with the server
	private boolean validate() {
		boolean result = false;

		try {

			// build payload
			Document document = DocumentHelper.createDocument();
			Namespace ns = new Namespace("", "http://campusm.gw.com/campusm");
			QName qn = new QName("validateUserServiceRequest", ns);
			Element root = document.addElement(qn);
			cmApp app = ((cmApp) getApplication());

			NetworkHelper.createdom4jElementWithContent(root, "personId", app.personId);
			NetworkHelper.createdom4jElementWithContent(root, "password", app.password);

			
			// set up connection
			ServiceConnect sc = new ServiceConnect();
			sc.app = app;
			sc.dom4jpayload = document;
			sc.url = app.defaults.getProperty("baseURL") + "/validateUser";

			@SuppressWarnings("unchecked")
			HashMap<String, Object> serviceResults = sc.callService();

			if (serviceResults == null) {
				// something has gonn wrong
				result = false;
			} else if (serviceResults.get("returnStatus") != null) {
				// got a error status

				@SuppressWarnings("unchecked")
				final HashMap<String, Object> returnStatusTable = (HashMap<String, Object>) serviceResults
						.get("returnStatus");

				// An error status dismisses m_ProgressDialog and finishes the activity once the
				// alert is acknowledged. The dismiss assumes the dialog exists at that moment.
				if (((String) returnStatusTable.get("type"))
						.equals("E")) {
					result = false;

					runOnUiThread(new Runnable() {
						public void run() {
							m_ProgressDialog.dismiss();
							// Show the error
							AlertDialog alertDialog = new AlertDialog.Builder(
									Main.this)
									.setPositiveButton(
											getString(android.R.string.ok),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													finish();
												}
											}).create();
							alertDialog.setTitle("Error");
							alertDialog.setMessage((String) returnStatusTable
									.get("desc"));
							alertDialog.show();

						}
					});
				} else {
					result = true;
				}

			}

		} catch (final Exception e) {

			// Any exception becomes a user-facing alert showing its message. Confirming the alert
			// finishes the activity.
			runOnUiThread(new Runnable() {
				public void run() {
					m_ProgressDialog.dismiss();
					AlertDialog alertDialog = new AlertDialog.Builder(
							Main.this).setPositiveButton(
							getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									finish();
								}
							}).create();
					alertDialog.setTitle("Error");
					alertDialog.setMessage(e.getMessage());
					alertDialog.show();
				}
			});

		}

		return result;
	}

	// gets a list of profiles that the user can see
	private void getListProfileList(Boolean doReturn) {

		final cmApp app = ((cmApp) getApplication());
		if (app.doGetListProfiles(this)) {
			if (doReturn == true) {
				// need to switch to the profile selection screen...
				runOnUiThread(ReturnRunRegSwitch);
			}
		} else {
			// something has gone wrong
			if (doReturn == true) {
				runOnUiThread(ReturnRunReg);
			}
		}
	}

	/**
	 * Runs on the UI thread, either directly or after a background fetch of profile groups. It
	 * assumes profileId is already set and that getStartupData returns a map; the get calls below
	 * dereference it.
	 */
	private Runnable startupWithProfileActions = new Runnable() {
		public void run() {

			final cmApp app = (cmApp) getApplication();

			// load profile startup data
			app.startupData = app.dh.getStartupData(app.profileId);

			// switch language pack
			app.switchLanguagePack();

			if (app.personId != null && !app.personId.equals("")) {
				// user was logged on so show the spinner
				m_ProgressDialog = ProgressDialog
						.show(Main.this,
								DataHelper
										.getDatabaseString("Please wait..."),
								DataHelper.getDatabaseString("Loading ..."),
								true);
			}

			// default any missing last-updated stamps
			if (app.startupData.get("latestLocationsLastUpdated") == null
					|| app.startupData.get("latestLocationsLastUpdated").equals(
							"")) {
				app.startupData.put("latestLocationsLastUpdated",
						app.defaults.getProperty("defaultLastUpdated"));
			}

			if (app.startupData.get("latestMapsLastUpdated") == null
					|| app.startupData.get("latestMapsLastUpdated").equals("")) {
				app.startupData.put("latestMapsLastUpdated",
						app.defaults.getProperty("defaultLastUpdated"));
			}

			if (app.startupData.get("latestPocketGuideLastUpdated") == null
					|| app.startupData.get("latestPocketGuideLastUpdated")
							.equals("")) {
				app.startupData.put("latestPocketGuideLastUpdated",
						app.defaults.getProperty("defaultLastUpdated"));
			}

			// A known user goes home without the tutorial, so nothing that waits for it (a later
			// profile switch) is left waiting in this process.
			app.finishedTutorial();

			// major stuff done now show home page
			Handler handler = new Handler();
			// The home page opens after 500 ms so the spinner shown above can appear first.
			// ReturnRunHomepage dismisses it.
			handler.postDelayed(ReturnRunHomepage, 500);
		}
	};

	private Runnable ReturnShowSplash = new Runnable() {
		public void run() {

			final cmApp app = (cmApp) getApplication();
			String splashURL = app.getSplashURLByProfileID(app.profileId);

			if (splashURL != null && !splashURL.equals("")) {

			}

		}
	};

	// shows the configuring progress and preseeds images in the background
	private Runnable ReturnShowHomeScreen = new Runnable() {
		public void run() {

			if (m_ProgressDialog != null) {
				m_ProgressDialog.dismiss();
				m_ProgressDialog = null;
			}

			m_ProgressDialog = new ProgressDialog(Main.this);
			m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			m_ProgressDialog.setTitle(DataHelper.getDatabaseString("Please wait..."));
			m_ProgressDialog.setMessage(DataHelper.getDatabaseString("Configuring app..."));
			// The dialog is not cancelable, so the user cannot dismiss it before doPreSeed moves
			// on to ReturnRunHomepage.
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

	private Runnable ReturnRunReg = new Runnable() {
		public void run() {

			if (m_ProgressDialog != null) {
				m_ProgressDialog.dismiss();
				m_ProgressDialog = null;
			}

		}
	};

	// this is here to allow us to jump strait to the home screen at the end of
	// a sync stage
	private Runnable ReturnRunHomepage = new Runnable() {
		public void run() {

			if (m_ProgressDialog != null) {
				m_ProgressDialog.dismiss();
				m_ProgressDialog = null;
			}

			// preseed images done so continue
			try {
				cmApp app = (cmApp) getApplication();

				// remove any cached/old locations and alerts info
				app.dh.removeMenuItems("ALERT", null);
				app.dh.removeMenuItems("FLOC", null);

			} catch (Exception e) {
				e.printStackTrace();
			}

			Intent i = new Intent(Main.this, FragmentHolder.class);
			// The NFC request taken from the launch intent in onCreate is passed on to the home
			// screen.
			if (doNFC == true) {
				i.putExtra("nfcnotification", true);
				i.putExtra("nfcurl", nfcurl);
			}
			startActivity(i);
			Main.this.finish();

		}
	};

	private Runnable ReturnRunRegSwitch = new Runnable() {
		public void run() {

			if (m_ProgressDialog != null) {
				try {
					m_ProgressDialog.dismiss();
					m_ProgressDialog = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			final cmApp app = ((cmApp) getApplication());

			// make sure each profile group holds its profiles as an ArrayList
			for (int i = 0; i < app.profileGroups.size(); i++) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> pg = (HashMap<String, Object>) app.profileGroups
						.get(i);

				// A group with a single profile can come through as a map holding one "profile"
				// entry instead of a list. Such a value is wrapped into a one-element list. Any
				// other non-list value becomes an empty list.
				if (!(pg.get("profiles") instanceof ArrayList<?>)) {
					// its not a ArrayList, so make it one

					ArrayList<Object> tmp = new ArrayList<Object>();
					if (((Object) pg.get("profiles")) instanceof HashMap<?, ?>) {
						tmp.add(((HashMap<?, ?>) ((Object) pg.get("profiles")))
								.get("profile"));
					}
					pg.put("profiles", tmp);
				}

			}

			// Navigation to profile group selection happens only when groups are present;
			// otherwise the activity stays open.
			if (app.profileGroups != null) {

				Intent i = new Intent(Main.this, SelectProfileGroup.class);

				// just De-Registered so go to select profile selection page

				i.putExtra("frommain", 1);
				startActivity(i);
				Main.this.finish();

			}

		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Records this activity as the current one on every resume, including returns from the
		// tutorial.
		cmApp.currentActivity = Main.this;
	}

}
