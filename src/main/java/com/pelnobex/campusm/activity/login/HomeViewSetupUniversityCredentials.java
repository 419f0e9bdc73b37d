/*
 * Android screen that takes a username and password for one profile group, sends them as a login
 * XML message to that group's auth endpoint on a background thread, and reads back directory
 * attributes and role names. onClick checks the input, stores the credentials in the app and
 * starts doTestLogin. doTestLogin reports failures through setupReturnRun, or hands the parsed
 * data to setupReturnRunStartup on the UI thread. That runnable filters the group's profiles by
 * role. With no match it shows an error; with one match it switches the app's profile and runs
 * doSetup, doStartup and image pre-seeding before opening FragmentHolder; with several it passes
 * the directory fields to HomeViewProfileAvailableProfile. The pressed flag and m_ProgressDialog
 * are shared by the UI thread, the worker threads and every callback, to block repeat taps and
 * track the one progress dialog on screen.
 */
package com.pelnobex.campusm.activity.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.ImageLoader;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class HomeViewSetupUniversityCredentials extends ActionBarActivity
		implements View.OnClickListener {

	/**
	 * Entry of app.profileGroups picked by the intent's index; its "authAccess", "profiles" and
	 * "type" keys drive the whole login.
	 */
	private HashMap<String,Object> profileGroup;
	/**
	 * String settings read from "authAccess": ldapServiceAccess, authEndpoint, authUsername,
	 * authPassword and authFailureMessage; an empty map makes every lookup return null instead of
	 * failing on a missing group setting.
	 */
	private HashMap<String,String> authInfo;
	/**
	 * Intent extra used only when no profile is allowed: "Y" shows errorMsg, any other non-null
	 * value shows nothing, and null falls back to authFailureMessage.
	 */
	private String showError;
	private String errorMsg;
	/**
	 * The single progress dialog; each path that ends a stage dismisses it and sets it to null, so
	 * a later stage can tell whether one is still showing.
	 */
	private ProgressDialog m_ProgressDialog = null;
	/**
	 * Set when a login starts and cleared by validation failures, setupReturnRun or
	 * setupReturnRunStartup, so taps made while a request runs are ignored.
	 */
	private boolean pressed = false;
	/**
	 * Maps each attributeDisplayName from the login response to its attributeValue, plus the
	 * "randompassword" entry added after a successful login.
	 */
	private HashMap<String,String> ldapData;
	/**
	 * Role names from the login response, filled on the worker thread before setupReturnRunStartup
	 * reads them.
	 */
	private ArrayList<String> matchingRoles;
	private Runnable setupRunnable;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		cmApp app = (cmApp) getApplication();
		// The index must point at an existing element of app.profileGroups; the same index is
		// passed on when several profiles are found.
		int index = getIntent().getExtras().getInt("profileGroupIndex");
		profileGroup = (HashMap<String,Object>) app.profileGroups.get(index);

		
		// Only a HashMap value is accepted; a missing key or any other type leaves authInfo empty.
		if(profileGroup.containsKey("authAccess") && profileGroup.get("authAccess") instanceof HashMap) {
			authInfo = (HashMap<String,String>)profileGroup.get("authAccess");
		}
		else {
			authInfo = new HashMap<String,String>();			
		}
		if(getIntent().getExtras() != null) {
			showError = getIntent().getExtras().getString("showError");
			errorMsg = getIntent().getExtras().getString("errorMsg");
		}
		
		Button continueButton = (Button) findViewById(R.id.login);
		// onClick recognises this button by this tag.
		continueButton.setTag("CONTINUE");
		continueButton.setOnClickListener(this);
		
		// Hide the basic/advanced bit from the login screen
		((LinearLayout)findViewById(R.id.llLoginExtras)).setVisibility(View.GONE);
		
		// Update the email address field to use "Username" instead
		((EditText)findViewById(R.id.email)).setHint(DataHelper.getDatabaseString("Username"));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onClick(View v) {

		cmApp app = (cmApp) getApplication();
		// pressed is set before any work, so a second tap during the request does nothing until a
		// handler clears it.
		if (v.getTag() == "CONTINUE" && !this.pressed) {
			pressed = true;

			EditText username = (EditText) findViewById(R.id.email);
			String un = username.getText().toString();
			// An empty field shows an alert and clears pressed at once, so the user can correct it
			// and tap again.
			if (un == null || un.equals("")) {
				new AlertDialog.Builder(this).setMessage(
						DataHelper.getDatabaseString("Please enter your username"))
						.setPositiveButton(DataHelper.getDatabaseString("OK"), null)
						.show();
				pressed = false;
			} else {
				EditText password = (EditText) findViewById(R.id.password);
				String pw = password.getText().toString();
				if (pw == null || pw.equals("")) {
					new AlertDialog.Builder(this).setMessage(
							DataHelper.getDatabaseString("Please enter your password"))
							.setPositiveButton(DataHelper.getDatabaseString("OK"),
									null).show();
					pressed = false;
				} else {

					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(username.getApplicationWindowToken(), 0);

					// The credentials are stored under the ldapServiceAccess key; doTestLogin
					// reads them back from the app, not from the fields.
					app.setCredentialsForServiceWithUserId(
							authInfo.get("ldapServiceAccess"), un, pw, this); // set
																				// our
																				// credentials

					if (NetworkHelper.isNetworkConnected(this)) {
						// Indeterminate dialog covering the request; setupReturnRun or a later
						// stage removes it.
						m_ProgressDialog = ProgressDialog.show(
								HomeViewSetupUniversityCredentials.this,
								DataHelper.getDatabaseString("Please wait..."),
								DataHelper.getDatabaseString("Loading ..."), true);

						setupRunnable = new Runnable() {
							public void run() {
								doTestLogin();
							}
						};
						// The network call runs off the UI thread; every UI change it makes is
						// posted back through runOnUiThread.
						Thread thread = new Thread(null, setupRunnable,
								"MagentoBackground");
						thread.start();
					} else {
						new AlertDialog.Builder(this)
								.setMessage(
										DataHelper.getDatabaseString("You must be online to register for this profile."))
								.setPositiveButton(DataHelper.getDatabaseString("OK"),
										null).show();
						pressed = false;
					}
				}
			}
		}
	}

	/**
	 * Hides the action bar and reveals the splash container; posted after doSetup succeeds, and
	 * undone in doRestOfSetup when doStartup fails.
	 */
	private Runnable showSplash = new Runnable() {
		public void run() {
			getSupportActionBar().hide();
			findViewById(R.id.rlSplashContainer).setVisibility(View.VISIBLE); // show
																				// the
																				// background
		}
	};

	/**
	 * Posts <login> with username and password in the campusm namespace, using HTTP basic auth
	 * from authInfo. The result map is checked for "faultstring", then "returnStatus" or
	 * "loginResponse", and each outcome is posted to the UI thread.
	 */
	private void doTestLogin() {
		// do a test login here
		HashMap<String,Object> serviceResults;
		cmApp app = (cmApp) getApplication();

		final HashMap<String,String> credObj = app
				.getCredentialsForServiceWithUserId(
						authInfo.get("ldapServiceAccess"), this);

		if (credObj == null) {
			runOnUiThread(new Runnable() {
				public void run() {
					new AlertDialog.Builder(
							HomeViewSetupUniversityCredentials.this)
							.setMessage(
									DataHelper
											.getDatabaseString("You must enter your details"))
							.setPositiveButton(
									DataHelper.getDatabaseString("OK"), null)
							.show();
				}
			});
			runOnUiThread(setupReturnRun);
		}

		try {
			ServiceConnect sc = new ServiceConnect();
			Document document = DocumentHelper.createDocument();
			// An empty prefix makes this the default namespace of the root element and its
			// children.
			Namespace ns = new Namespace("", "http://campusm.gw.com/campusm");
			QName qn = new QName("login", ns);
			Element root = document.addElement(qn);

			NetworkHelper.createdom4jElementWithContent(root, "username",
					credObj.get("username"));
			NetworkHelper.createdom4jElementWithContent(root, "password",
					credObj.get("password"));
			sc.app = app;
			sc.dom4jpayload = document;
			sc.url = authInfo.get("authEndpoint");
			sc.basicAuthUser = authInfo.get("authUsername");
			sc.basicAuthPassword = authInfo.get("authPassword");

			// callService returns the parsed reply as nested maps and lists keyed by element name.
			serviceResults = sc.callService();
			
			// A fault shows its text and queues setupReturnRun; the returnStatus and loginResponse
			// checks below still run on the same map.
			if (serviceResults.get("faultstring") != null) {
			// There was a fault from the Web Service.
				runOnUiThread(new Runnable() {
					public void run() {
						new AlertDialog.Builder(
								HomeViewSetupUniversityCredentials.this)
								.setMessage(
										((String) serviceResults
												.get("faultstring")))
								.setPositiveButton(
										DataHelper.getDatabaseString("OK"), null)
								.show();
					}
				});
				runOnUiThread(setupReturnRun); // so we remove the progress bar
				// and can see the error.
			}

			// A returnStatus of type "E" is an error. "Not authorised" and "password is empty" are
			// replaced by a generic wrong user/password message, and any other desc is shown as
			// sent. Any returnStatus, error or not, ends with setupReturnRun and never goes on to
			// profile selection.
			if (serviceResults.get("returnStatus") != null) {
				if (((HashMap<String,Object>) serviceResults.get("returnStatus")).get("type")
						.equals("E")) {
					if (((HashMap<String,Object>) serviceResults.get("returnStatus")).get(
							"desc").equals("Not authorised")
							|| ((HashMap<String,Object>) serviceResults.get("returnStatus"))
									.get("desc").equals("password is empty")) { // Correct
																				// the
																				// message
																				// shown
																				// if
																				// username
																				// or
																				// password
																				// are
																				// incorrect
						runOnUiThread(new Runnable() {
							public void run() {
								new AlertDialog.Builder(
										HomeViewSetupUniversityCredentials.this)
										.setTitle(
												DataHelper
														.getDatabaseString("Incorrect User / Password"))
										.setMessage(
												DataHelper
														.getDatabaseString("Please try again"))
										.setPositiveButton(
												DataHelper
														.getDatabaseString("OK"),
												null).show();
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								new AlertDialog.Builder(
										HomeViewSetupUniversityCredentials.this)
										.setMessage(
												((String) ((HashMap<String,Object>) serviceResults
														.get("returnStatus"))
														.get("desc")))
										.setPositiveButton(
												DataHelper
														.getDatabaseString("OK"),
												null).show();
							}
						});
					}
				}

				runOnUiThread(setupReturnRun); // so we remove the progress bar
												// and can see the error.
			} else if (serviceResults.get("loginResponse") != null) {

				HashMap<String,Object> response = (HashMap<String,Object>) serviceResults
						.get("loginResponse");
				ArrayList<Object> personResults;
				// One attribute arrives as a map wrapping a single "attributeitem", several as a
				// list; both become a list, and a missing value becomes an empty list.
				if (response.get("attrs") instanceof ArrayList) {
					personResults = (ArrayList<Object>) response.get("attrs");
				} else if (response.get("attrs") instanceof HashMap) {
					personResults = new ArrayList<Object>();
					personResults.add(((HashMap<String,Object>) response
							.get("attrs")).get("attributeitem"));
				} else {
					personResults = new ArrayList<Object>();
				}

				ldapData = new HashMap<String,String>();

				// Duplicate display names keep the value of the later item.
				for (int i = 0; i < personResults.size(); i++) {
					ldapData.put(
							(String) ((HashMap<String,Object>) personResults.get(i))
									.get("attributeDisplayName"),
							(String) ((HashMap<String,Object>) personResults.get(i))
									.get("attributeValue"));
				}


				// A mail attribute is required; when it is missing or empty the group's
				// authFailureMessage is shown and the login stops here.
				if (!ldapData.containsKey("mail")
						|| ldapData.get("mail").equals("")) {
					runOnUiThread(new Runnable() {
						public void run() {
							new AlertDialog.Builder(
									HomeViewSetupUniversityCredentials.this)
									.setMessage(
											(authInfo.get("authFailureMessage")))
									.setPositiveButton(
											DataHelper.getDatabaseString("OK"),
											null).show();
						}
					});
					runOnUiThread(setupReturnRun); // so we remove the progress
													// bar and can see the
													// error.
				} else {
					// Missing names become "" so doSetup and the next activity get empty strings
					// rather than null.
					if (!ldapData.containsKey("first_name")
							|| ldapData.get("first_name").equals("")) {
						ldapData.put("first_name", "");
					}

					if (!ldapData.containsKey("last_name")
							|| ldapData.get("last_name").equals("")) {
						ldapData.put("last_name", "");
					}

					// use the app's stored password for the profile setup
					ldapData.put("randompassword", app.password);

					// Same list-or-single-map handling as attrs; with no roles, no role-restricted
					// profile will match later.
					if (response.get("roleNames") instanceof ArrayList) {
						matchingRoles = (ArrayList<String>) response
								.get("roleNames");
					} else {
						matchingRoles = new ArrayList<String>();
						if (response.get("roleNames") instanceof HashMap) {
							matchingRoles
									.add((String) ((HashMap<String,Object>) response
											.get("roleNames")).get("roleName"));
						}
					}

					// Profile selection touches views and starts activities, so it runs on the UI
					// thread.
					runOnUiThread(setupReturnRunStartup); // the startup attempt
															// to get the
															// profile etc.
				}
			} else {
				// A reply with none of the expected keys just removes the dialog and allows
				// another tap.
				runOnUiThread(setupReturnRun); // so we remove the progress bar
			}

		} catch (Exception e) {
			// Parsing, cast and network exceptions all end here, resetting the screen for another
			// try.
			e.printStackTrace();
			runOnUiThread(setupReturnRun); // so we remove the progress bar
		}
	}

	/**
	 * Ends a failed or finished request: dismisses the dialog if present, ignoring errors from the
	 * dismiss, and re-enables the button.
	 */
	private Runnable setupReturnRun = new Runnable() {

		public void run() {
			if (m_ProgressDialog != null) {
				try {
					m_ProgressDialog.dismiss();
					m_ProgressDialog = null;
				} catch (Exception ignored) {
				}
			}

			pressed = false;
		}
	};

	private Runnable setupReturnRunStartup = new Runnable() {

		public void run() {

			cmApp app = (cmApp) getApplication();
			ArrayList<Object> profiles;
			// A map of profiles is turned into a list of its values; its order follows HashMap
			// iteration.
			if(profileGroup.get("profiles") instanceof ArrayList) {
				profiles = (ArrayList<Object>)profileGroup.get("profiles");
			}
			else { // its a hashmap.
				profiles = new ArrayList<Object>();
				profiles.addAll(((HashMap<String,Object>)profileGroup.get("profiles")).values());
			}

			ArrayList<Object> allowedprofiles = new ArrayList<Object>();
	
			// before any other processing is done, make sure we should still
			// have this option.
			if(((String)profileGroup.get("type")).equalsIgnoreCase("AUTHGROUP")) {
				// go through profiles and only get allowed ones.
				for(int i=0;i<profiles.size();i++) {
					HashMap<String,Object> profile = (HashMap<String,Object>)profiles.get(i);
					ArrayList<String> profileRoles = new ArrayList<String>();
					if(profile.containsKey("matchingRoles")) {
						if(profile.get("matchingRoles") instanceof ArrayList) {
							profileRoles = (ArrayList<String>)profile.get("matchingRoles");					
						}
						else {
							profileRoles  = new ArrayList<String>();
							if(profile.get("matchingRoles") instanceof HashMap) {
								profileRoles.add((String)((HashMap<String,Object>)profile.get("matchingRoles")).get("roleName"));
							}						
						}
					}
	
					if(profileRoles.size() > 0) {
	
						// if the user is part of one of these roles, add it to
						// the allowed list.
						boolean found = false;
						// The found flag stops both loops at the first shared role, so each
						// profile is added at most once.
						for(String role : matchingRoles) {
							for(String prole : profileRoles) {
								if(role.equals(prole)) {
									allowedprofiles.add(profile);
									found = true;
									break;
								}
							}
							if(found) {
								break;
							}
						}
					}
					else {
						allowedprofiles.add(profile);
					}
				}
			}
			else {
				allowedprofiles = new ArrayList<Object>(profiles);
			}

			// A copy of the user's roles is stored on the app for use elsewhere.
			app.userAppRoles = new ArrayList<String>(matchingRoles);

			pressed = false;
			// allowedprofiles is never null here, so this branch runs when no profile matched.
			if (allowedprofiles == null || allowedprofiles.size() < 1) {
				// couldn't find any profiles.
				if (m_ProgressDialog != null) {
					try {
						m_ProgressDialog.dismiss();
						m_ProgressDialog = null;
					} catch (Exception ignored) {
					}
				}
								
				if(showError != null) {
					if(showError.equalsIgnoreCase("Y")) {
						new AlertDialog.Builder(HomeViewSetupUniversityCredentials.this)
								.setMessage(errorMsg)
								.setPositiveButton(
										DataHelper.getDatabaseString("OK"),
										null).show();
					}
				}
				else {
					// no error passed in, so show the auth failure message
					new AlertDialog.Builder(HomeViewSetupUniversityCredentials.this)
							.setMessage(
									(authInfo.get("authFailureMessage")))
							.setPositiveButton(
									DataHelper.getDatabaseString("OK"),
									null).show();
				}
				
			} else if (allowedprofiles.size() == 1) {
				// Exactly one allowed profile: switch to it directly without asking the user.
				app.hasUsedLDAPProfile = true; // show we have logged in

				// Saved so onUnsuccessfulDoSetup can restore the previous profile if setup fails.
				final String prevprofile = app.profileId; // remember our
															// previous
															// profile

				
				HashMap<String,Object> profile = (HashMap<String,Object>) allowedprofiles
						.get(0);
				app.profileId = (String) profile.get("profileId");
				
				// The profile is recorded as recent before setup; a failed setup deletes this
				// entry again.
				RecentProfile recentProfile = new RecentProfile();

				recentProfile.setProfileID(app.profileId);
				recentProfile.setDate(System.currentTimeMillis());

				recentProfile
						.setDesc(app.getProfileDescriptionByProfileID(app.profileId));

				// now insert this profile as a recent profile
				app.getRecentManager().insertRecentProfile(recentProfile);

				// do a doSetup - if it works, carry on with the startup
				displaySplash();
				// Startup data and language pack are loaded for the new profileId before doSetup
				// runs.
				app.startupData = app.dh.getStartupData(app.profileId); // get
																		// the
																		// basic
																		// startup
																		// data
				app.switchLanguagePack();
				// and make sure we clear up any feed data etc.
				app.availableFeeds = null;
				// Clearing the cached feeds and their timestamp keeps the previous profile's feeds
				// from being reused.
				app.availableFeedsLUD = 0;
				if (NetworkHelper
						.isNetworkConnected(HomeViewSetupUniversityCredentials.this)) {
					final cmApp progressapp = app;
					// doSetup runs in doInBackground; onPostExecute then picks success or rollback
					// on the UI thread.
					AsyncTask<Void, Void, Void> doStartupProcess = new AsyncTask<Void, Void, Void>() {
	
						boolean doSetupResponse = false;
	
						protected Void doInBackground(Void... params) {
							// randompassword holds app.password, so doSetup registers with the
							// app's stored password rather than the one typed here.
							doSetupResponse = progressapp
									.doSetup(HomeViewSetupUniversityCredentials.this,
											ldapData.get("first_name"),
											ldapData.get("last_name"),
											ldapData.get("mail"),
											ldapData.get("randompassword"), true);
							return null;
						}
	
						protected void onPostExecute(Void result) {
	
							if (doSetupResponse) {
								onSuccessfulDoSetup(progressapp);
							} else {
								onUnsuccessfulDoSetup(progressapp, prevprofile);
							}
	
						}
					};
					doStartupProcess.execute();
				} else {
					// Offline, the switch is rolled back at once and the "Not connected" alert is
					// shown.
					onUnsuccessfulDoSetup(app, prevprofile);
				}
				
			} else {
				// Pass the ldap details on to the next activity.
				if (m_ProgressDialog != null) {
					try {
						m_ProgressDialog.dismiss();
						m_ProgressDialog = null;
					} catch (Exception ignored) {
					}
				}
	
				// start the availableprofiles behaviour.
				Intent i = new Intent(HomeViewSetupUniversityCredentials.this, HomeViewProfileAvailableProfile.class);
				// The index is looked up again from the stored group so the next screen reads the
				// same profileGroups entry.
				int index = app.profileGroups.indexOf(profileGroup);
				i.putExtra("profileGroupIndex", index); // pass through the index
													// of the profile group
	
				// add ldap fields for use in profile setup.
				i.putExtra("email", ldapData.get("mail"));
				i.putExtra("firstname", ldapData.get("first_name"));
				i.putExtra("lastname", ldapData.get("last_name"));
				i.putExtra("password", ldapData.get("randompassword"));
				startActivity(i);
	
			}

		}

		// Rollback order matters: the recent entry is deleted while profileId still names the
		// failed profile, then profileId, startup data and language pack are restored to the
		// previous profile.
		private void onUnsuccessfulDoSetup(cmApp progressapp,
				String prevprofile) {

			progressapp.recentManager
					.deleteRecentProfileAndMenuItem(progressapp.profileId); // remove
																			// the
																			// invalid
																			// profile
																			// that
																			// couldn't
																			// be
																			// started
			progressapp.profileId = prevprofile; // and make our
													// profileId
													// the
													// previous
													// one.
			progressapp.startupData = progressapp.dh
					.getStartupData(progressapp.profileId); // get
															// the
															// basic
															// startup
															// data
			progressapp.switchLanguagePack();

			// The alert only appears when offline; other doSetup failures only close the dialog.
			if (!NetworkHelper.isNetworkConnected(HomeViewSetupUniversityCredentials.this)) {
				runOnUiThread(new Runnable() {
					public void run() {
						new AlertDialog.Builder(HomeViewSetupUniversityCredentials.this)
								.setTitle(
										DataHelper
												.getDatabaseString("Not connected"))
								.setMessage(
										DataHelper
												.getDatabaseString("You must be connected to the internet to switch to a profile you haven't used before"))
								.setPositiveButton(
										DataHelper
												.getDatabaseString("OK"),
										null).show();
					}
				});
			}

			if (m_ProgressDialog != null) {
				try {
					m_ProgressDialog.dismiss();
					m_ProgressDialog = null;
				} catch (Exception ignored) {
				}
			}
		}

		// Swaps the indeterminate dialog for a non-cancelable horizontal one starting at 0, which
		// doPreSeed later hands to doPreSeedImages.
		private void onSuccessfulDoSetup(cmApp progressapp) {
			if (m_ProgressDialog != null) {
				try {
					m_ProgressDialog.dismiss();
					m_ProgressDialog = null;
				} catch (Exception ignored) {
				}
			}
			// Show splash screen
			runOnUiThread(showSplash);

			m_ProgressDialog = new ProgressDialog(
					HomeViewSetupUniversityCredentials.this);
			m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			m_ProgressDialog.setTitle(DataHelper
					.getDatabaseString("Please wait..."));
			m_ProgressDialog.setMessage(DataHelper
					.getDatabaseString("Configuring app..."));
			m_ProgressDialog.setCancelable(false);
			m_ProgressDialog.setProgress(0);
			m_ProgressDialog.show();

			// Kick off rest of setup
			doRestOfSetup(progressapp);
		}

		// doStartup blocks, so it runs on its own thread. On failure the dialog is closed and the
		// splash is hidden again, but the screen is not left.
		private void doRestOfSetup(final cmApp progressapp) {
			Thread t = new Thread(new Runnable() {
				public void run() {

					// Kick off doStartup and pre-seed images
					if (progressapp
							.doStartup(
									HomeViewSetupUniversityCredentials.this,
									true, true)) {
						doPreSeed();

					} else {
						// The null check runs on the worker thread; the dismiss itself is posted
						// to the UI thread.
						if (m_ProgressDialog != null) {
							runOnUiThread(new Runnable() {
								public void run() {
									try {
										m_ProgressDialog.dismiss();
										m_ProgressDialog = null;
									} catch (Exception ignored) {
									}
								}

							});				
						}
						// restore the action bar and hide the splash shown by showSplash
						runOnUiThread(new Runnable() {
							public void run() {
								getSupportActionBar().show();
								findViewById(R.id.rlSplashContainer).setVisibility(View.GONE);
							}
						});
					}
				}
			});
			t.start();
		}
	};

	/**
	 * Runs on doRestOfSetup's thread after doStartup succeeds, passing the current dialog to the
	 * image pre-seed, then posts the move to the home screen.
	 */
	public void doPreSeed() {
		cmApp app = (cmApp) getApplication();
		app.doPreSeedImages(this, m_ProgressDialog);

		runOnUiThread(setupReturnRunHomepage);

	}

	/**
	 * Final step of a successful switch: clears the back history, opens FragmentHolder with
	 * NEW_TASK and CLEAR_TOP, and finishes this screen so Back does not return to the login.
	 */
	private Runnable setupReturnRunHomepage = new Runnable() {
		public void run() {
			if (m_ProgressDialog != null) {
				try {
					m_ProgressDialog.dismiss();
					m_ProgressDialog = null;
				} catch (Exception ignored) {
				}
			}

			cmApp app = (cmApp) getApplication();
			app.clearHistoryList(); // Clear the back button history
			Intent i = new Intent(HomeViewSetupUniversityCredentials.this, FragmentHolder.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}

	};

	/**
	 * Loads the new profile's splash image into the splash view before showSplash makes the
	 * container visible.
	 */
	private void displaySplash() {
		cmApp app = (cmApp) getApplication();

		String splashURL = app.getSplashURLByProfileID(app.profileId);
		// A null or empty URL leaves the splash image as it is.
		if (splashURL != null && !splashURL.equals("")) {
			ImageLoader imageLoader = new ImageLoader(this, 320);
			ImageView image = (ImageView) findViewById(R.id.splash);
			image.setTag(splashURL);
			imageLoader.DisplayImage(splashURL, this, image);
			image.requestLayout();
		}
	}

}
