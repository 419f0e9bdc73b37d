/*
 * Drives a login screen for an anonymous user: it checks the email and password fields, posts a
 * namespaced XML userLoginRequest on a background thread, and then reacts to a fault, an error
 * status or a userLoginResponse. On success it replaces the stored login data, resets every
 * startup timestamp to the configured default, and records the chosen profile as recent. It then
 * opens the tutorial and runs the app startup. When startup asks for setup, a second thread
 * preseeds images and waits until the tutorial has been shown before the homepage activity is
 * launched. UI work is posted back with runOnUiThread, and m_ProgressDialog is the dialog shared
 * by every step.
 */
package com.pelnobex.campusm.activity.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.startup.LoginForgottenPassword;
import com.pelnobex.campusm.startup.TutorialPage;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class LoginFromAnonUser extends ActionBarActivity implements View.OnClickListener {

	/**
	 * The tags are the same String constants that onClick compares with ==, so the reference match
	 * holds only because each button gets exactly these objects.
	 */
	private static final String LOGIN_TAG = "LOGIN";
	private static final String FORGOTTEN_TAG = "FORGOTTEN";
	private static final String NEW_USER_TAG = "SETUP";
	private Runnable loginRunnable;
	/**
	 * Set to the most recently created screen in onCreate; getInstance returns null until the
	 * first onCreate.
	 */
	private static LoginFromAnonUser instance;

    /**
     * Passed in by the caller and forwarded to registration; on a successful login it becomes
     * app.profileId.
     */
    private String selectProfileID;
	private boolean isForSwithchingGuestProfile = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

        // Both extras come from the launching Intent; a missing flag defaults to false and a
        // missing profile ID stays null.
        selectProfileID = getIntent().getStringExtra("selectProfileID");
		isForSwithchingGuestProfile = getIntent().getBooleanExtra("isForSwithchingGuestProfile",false);
		displaySplash();

		Button loginButton = (Button) findViewById(R.id.login);
		loginButton.setTag(LOGIN_TAG);
		loginButton.setOnClickListener(this);
        loginButton.setText(DataHelper.getDatabaseString("Login"));

		Button forgottenButton = (Button) findViewById(R.id.forgotten);
		forgottenButton.setTag(FORGOTTEN_TAG);
		forgottenButton.setOnClickListener(this);
        forgottenButton.setText(DataHelper.getDatabaseString("Forgotten Password"));


		Button setupbutton = (Button) findViewById(R.id.register);
		setupbutton.setTag(NEW_USER_TAG);
		setupbutton.setOnClickListener(this);
        setupbutton.setText(DataHelper.getDatabaseString("New User - Register"));

	    setTitle(DataHelper.getDatabaseString("Login"));

		// Published only after the views are wired, so getInstance callers see a fully set-up
		// screen.
		instance = this;
		
	}
	@Override
	public void onClick(View v) {
		// Each button carries one of three tags; a view with any other tag falls through and does
		// nothing.
		if (v.getTag() == LOGIN_TAG) {
           this.loginAsNewUser();
		} else if (v.getTag() == FORGOTTEN_TAG) {

            Intent i = new Intent (this, LoginForgottenPassword.class);
            startActivity(i);
		} else if (v.getTag() == NEW_USER_TAG) {
			
			// The profile ID and guest-switch flag are forwarded unchanged so registration can
			// apply the same profile choice.
			Intent i = new Intent (this, TermAndConditionUse.class);
			i.putExtra("selectProfileID",selectProfileID);
			i.putExtra("isForSwithchingGuestProfile",isForSwithchingGuestProfile);
			startActivity(i);
		}
	}

    /**
     * Validates in order (email, then password, then network) and shows only the first problem
     * found. Text is checked against "" only, so an email of a single space passes and is sent as
     * is.
     */
    public void loginAsNewUser() {

        EditText email = (EditText) findViewById(R.id.email);
        String em = email.getText().toString();
        if (em == null || em.equals("")) {
            new AlertDialog.Builder(this).setMessage(DataHelper.getDatabaseString("Please enter your email address")).setPositiveButton(DataHelper.getDatabaseString("OK"), null).show();
        } else {
            EditText password = (EditText) findViewById(R.id.password);
            String pw = password.getText().toString();
            if (pw == null || pw.equals("")) {
                new AlertDialog.Builder(this).setMessage(DataHelper.getDatabaseString("Please enter your password")).setPositiveButton(DataHelper.getDatabaseString("OK"), null).show();
            } else {
                //To hide soft keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        INPUT_METHOD_SERVICE);
                // The keyboard is hidden before the progress dialog appears so it does not stay
                // over the dialog.
                imm.hideSoftInputFromWindow(email.getApplicationWindowToken(), 0);
                if (NetworkHelper.isNetworkConnected(this)) {
                    loginRunnable = new Runnable() {
                        public void run() {
                            doLogin();
                        }
                    };
                    // The network call runs on its own thread; the progress dialog is shown right
                    // after it starts, and every exit path of doLogin posts a runnable that
                    // dismisses it.
                    Thread thread = new Thread(null, loginRunnable, "MagentoBackground");
                    thread.start();
                    // Stored in m_ProgressDialog so the return runnables can find and dismiss it
                    // from the UI thread.
                    m_ProgressDialog = ProgressDialog.show(this, DataHelper.getDatabaseString("Please wait..."), DataHelper.getDatabaseString("Loading ..."), true);
                } else {
                    new AlertDialog.Builder(this).setMessage(DataHelper.getDatabaseString("You must be connected to the internet")).setPositiveButton(DataHelper.getDatabaseString("OK"), null).show();
                }
            }
        }
    }
    /**
     * Runs off the UI thread and reads the two fields again rather than taking them as arguments.
     * The three result checks below do not return early, so a response with both a fault and a
     * status posts the dismiss runnable more than once; loginReturnRun tolerates this because it
     * nulls the dialog after dismissing.
     */
    private void doLogin() {
		cmApp app = (cmApp) this.getApplication();
		try {
			
			EditText email = (EditText) findViewById(R.id.email);
			String em = email.getText().toString();
			
			EditText pass = (EditText) findViewById(R.id.password);
			String pw = pass.getText().toString();
			
			ServiceConnect sc = new ServiceConnect();
            Document document = DocumentHelper.createDocument();
            // The request root is userLoginRequest in the campusm default namespace, with
            // emailAddress, password and orgCode children, the last read from app.defaults.
            Namespace ns = new Namespace("", "http://campusm.gw.com/campusm");
            QName qn = new QName("userLoginRequest", ns);
            Element root = document.addElement(qn);

            NetworkHelper.createdom4jElementWithContent(root,"emailAddress",em);
            NetworkHelper.createdom4jElementWithContent(root,"password",pw);
            NetworkHelper.createdom4jElementWithContent(root, "orgCode", app.defaults.getProperty("orgCode"));

			sc.app = app;
			sc.dom4jpayload = document;
			// The endpoint is the baseURL property with "/userLogin" appended; if baseURL is B the
			// request goes to B/userLogin.
			sc.url = app.defaults.getProperty("baseURL") + "/userLogin";
			final HashMap<String, Object> serviceResults = sc.callService();

			// A fault string from the service is shown as-is in an alert and then the progress
			// dialog is dismissed.
			if (serviceResults.get("faultstring") != null) {
				runOnUiThread(new Runnable() {
					public void run() {

						new AlertDialog.Builder(LoginFromAnonUser.this).setMessage((String) serviceResults.get("faultstring")).setPositiveButton(DataHelper.getDatabaseString("OK"), null).show();
					}
				});
				runOnUiThread(loginReturnRun);
			}

            // The dialog is dismissed whenever returnStatus is present, but the alert with its
            // desc text is shown only when its type is "E".
            if (serviceResults.get("returnStatus") != null) {
                if (((HashMap<String, String>) serviceResults.get("returnStatus")).get("type").equals("E")) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            new AlertDialog.Builder(LoginFromAnonUser.this).setMessage((String) ((HashMap<String, Object>) serviceResults.get("returnStatus")).get("desc")).setPositiveButton(DataHelper.getDatabaseString("OK"), null).show();
                        }
                    });
                }
				runOnUiThread(loginReturnRun);
            }
			
			if (serviceResults.get("userLoginResponse") != null) {
				HashMap<String, Object> response = (HashMap<String, Object>) serviceResults.get("userLoginResponse");
				// Earlier login data is cleared before the new person's details are written, so no
				// fields from a previous user remain.
				app.deleteAllLoginData();
				
				app.personId = (String)response.get("personId");
				app.password  = (String)pw;
				app.firstName = (String)response.get("firstname");
				app.surname = (String)response.get("surname");
				app.email = (String)em;
				app.optOut = (String)response.get("optOut");
				app.profileId = selectProfileID;
			
				
				
				// A fresh map replaces any previous startup data, and every LastUpdated key gets
				// defaultLastUpdated, which makes the following startup treat all content as
				// stale.
				app.startupData = new HashMap<String, String>();
				app.startupData.put("menuLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
				app.startupData.put("rssLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
				app.startupData.put("mapsLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
				app.startupData.put("advertsLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
				app.startupData.put("servicesLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
				app.startupData.put("coloursLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
				
				// startupData was just replaced with an empty map, so each of these three checks
				// finds no value and puts the default.
				if(app.startupData.get("spiLastUpdated")==null){
					app.startupData.put("spiLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
					
				}
				if(app.startupData.get("hmpiLastUpdated")==null){
					app.startupData.put("hmpiLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
					
				}
				if(app.startupData.get("hpiLastUpdated")==null){
					app.startupData.put("hpiLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
					
				}
				app.startupData.put("webUILastUpdated", app.defaults.getProperty("defaultLastUpdated"));
				app.startupData.put("webUIToolBarLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
				app.startupData.put("notificationLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
				app.startupData.put("v3HeaderImageLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
				app.startupData.put("v3BGroundImageLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
				app.startupData.put("v3ListImageLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
				app.startupData.put("v3GridImageLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
				app.startupData.put("v3HeaderLogoImageLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
				app.startupData.put("hpNewsLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
				app.startupData.put("pocketGuideLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
				app.startupData.put("locationsLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
				app.startupData.put("currentResourcesLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
				app.startupData.put("resourcesLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
				app.startupData.put("web2ProfileDataLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
				app.startupData.put("web2DataLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
				app.startupData.put("searchSuggestionsLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
				app.startupData.put("favouritesLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
				app.startupData.put("homepageCodeLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
				
				// The splash is shown on the UI thread while the rest of this method keeps running
				// in the background.
				runOnUiThread(showSplash);

				RecentProfile recentProfile = new RecentProfile();
				recentProfile.setProfileID(app.profileId);
				recentProfile.setDate(System.currentTimeMillis());
				// The description is looked up from the app by profile ID; the entry's date is the
				// current time in milliseconds.
				recentProfile.setDesc(app.getProfileDescriptionByProfileID(app.profileId));

				app.getRecentManager().insertRecentProfile(recentProfile);

				Intent i = new Intent (this, TutorialPage.class);
				startActivity(i);

				// doStartup's result chooses the path. true leads to the setup runnable, which
				// preseeds images and then opens the homepage. false only dismisses the progress
				// dialog.
				if (app.doStartup(this,true,true)) {
					Dbg.d("LOGIN", "LOGIN RETURNN RUN SETUP");
					runOnUiThread(loginReturnRunStartup);
				} else {
					Dbg.d("LOGIN", "Return");
					runOnUiThread(loginReturnRun);
				}

			}
		} catch (Exception mue) {
			mue.printStackTrace();
			runOnUiThread(loginReturnRun);
		}

	}

	private ProgressDialog m_ProgressDialog = null;

	/**
	 * Hides the action bar and shows the splash container over the form.
	 */
	private Runnable showSplash = new Runnable() {
		
		public void run() {
			getSupportActionBar().hide();
			((RelativeLayout) findViewById(R.id.rlSplashContainer))
					.setVisibility(View.VISIBLE);
		}
	};
	/**
	 * Dismiss errors are swallowed, and the field is nulled so a later call skips the dismiss.
	 */
	private Runnable loginReturnRun = new Runnable() {
		public void run() {
			if (m_ProgressDialog != null) {
				try {
					m_ProgressDialog.dismiss();
					m_ProgressDialog = null;
				} catch (Exception ex) {

				}
			}
		}
	};

	/**
	 * Swaps the indeterminate dialog for a non-cancelable horizontal one starting at 0. doPreSeed
	 * receives this dialog and reports progress through it, then moves image preseeding to its own
	 * thread.
	 */
	private Runnable loginReturnRunStartup = new Runnable() {
		public void run() {

			if (m_ProgressDialog != null) {
				try {
					m_ProgressDialog.dismiss();
					m_ProgressDialog = null;
				} catch (Exception ex) {

				}

			}
			m_ProgressDialog = new ProgressDialog(LoginFromAnonUser.this);
			m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			m_ProgressDialog.setTitle(DataHelper.getDatabaseString("Please wait..."));
			m_ProgressDialog.setMessage(DataHelper.getDatabaseString("Configuring app..."));
			m_ProgressDialog.setCancelable(false);
			m_ProgressDialog.setProgress(0);
			m_ProgressDialog.show();

			// Preseed images on a background thread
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

	/**
	 * Dismisses the setup dialog and registers this activity in app.tbd under the LOGIN key. It
	 * then clears the app history list and starts the homepage holder in a new task.
	 */
	private Runnable loginReturnRunHomepage = new Runnable() {
		public void run() {
			cmApp app = (cmApp)getApplication();
			try {
				m_ProgressDialog.dismiss();
				m_ProgressDialog = null;
			} catch (Exception e) {

			}
			app.tbd.put(LOGIN_TAG, LoginFromAnonUser.this);

			app.clearHistoryList();

			Intent i = new Intent(LoginFromAnonUser.this, FragmentHolder.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}
	};

	/**
	 * Runs on the preseed thread. Images are preseeded first, and only then does it wait for the
	 * tutorial, so the homepage cannot open before both are done.
	 */
	public void doPreSeed() {
		cmApp app = (cmApp)getApplication();

		app.doPreSeedImages(this, m_ProgressDialog);

		// Wait until the tutorial page has been shown before opening the homepage
		if(!cmApp.hasShowTutorialPage){

			// Blocks on the monitor of the shared tutorial flag until notified. The flag is
			// checked again inside the lock so that no wait starts if it was set in the meantime.
			// An interrupt is printed and the homepage still opens.
			synchronized (cmApp.hasShowTutorialPage) {
				try {
					if(!cmApp.hasShowTutorialPage) cmApp.hasShowTutorialPage.wait();

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		
		runOnUiThread(loginReturnRunHomepage);
	}

	private void displaySplash() {

	}

	/**
	 * Static access to the last created screen; it is null before any onCreate has run.
	 */
	public static LoginFromAnonUser getInstance() {
		return instance;
	}
}
