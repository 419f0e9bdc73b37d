/*
 * Runs the login screen. It checks the email and password fields, then runs PerformLogin, which
 * calls doLogin on a worker thread. doLogin sends a userLoginRequest XML document through
 * ServiceConnect and branches on the result map. A transport fault opens CriticalError. A status
 * of type "E" shows the server message and resets the screen. A login response stores the user on
 * cmApp, records a recent profile, opens TutorialPage and runs app.doStartup. After a successful
 * startup, a second thread pre-seeds images, waits for the tutorial flag, then opens
 * FragmentHolder. Worker code posts every UI change through handler. RetainFocusService is bound
 * for the screen's lifetime and kept alive while a login is running.
 */
package com.pelnobex.campusm.startup;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelnobex.campusm.activity.CriticalError;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.service.RetainFocusService;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class LoginUserInput extends ActionBarActivity implements View.OnClickListener {
	private Handler handler;
	/**
	 * Assigned only in onServiceConnected, so it is null until the bind completes;
	 * serviceConnected tells whether it is usable.
	 */
	RetainFocusService focusService;
	private ProgressDialog m_ProgressDialog = null;
	/**
	 * Saved in onSaveInstanceState and read back in onCreate, so a screen recreated mid-login
	 * shows the splash and loading dialog again.
	 */
	private boolean isRunningLoginProcess = false;
	private boolean serviceConnected = false;
	/**
	 * onStop unbinds the service only while this is true; PerformLogin clears it so the binding
	 * survives the screen going to the background during login. onDestroy unbinds whatever its
	 * value.
	 */
	private boolean allowDestroyService = false;
	/**
	 * Captured in onPreExecute before the orientation is locked, and given back to
	 * setRequestedOrientation by loginFailedRun.
	 */
	private int requestedOrientationBeforeLogin = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		handler = new Handler();
		getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ic_icon));
		getSupportActionBar().setTitle("Login");        
		// onClick tells the buttons apart by comparing these tag literals with ==. That works
		// because equal string literals are the same interned object, so the tags must stay
		// literal constants.
		Button b = (Button) findViewById(R.id.login);
		b.setTag("LOGIN");
		b.setOnClickListener(this);
		b.setText(DataHelper.getDatabaseString("Login"));
		b = (Button) findViewById(R.id.forgotten);
		b.setTag("FORGOTTEN");
		b.setOnClickListener(this);
		b.setText(DataHelper.getDatabaseString("Forgotten Password"));
		b = (Button) findViewById(R.id.register);
		b.setTag("SETUP");
		b.setOnClickListener(this);
		b.setText(DataHelper.getDatabaseString("Register"));
		if(savedInstanceState != null) {
			isRunningLoginProcess = savedInstanceState.getBoolean("isRunningLoginProcess", false);	
		}
		// Runs only when a restored state shows a login in progress. The splash is posted rather
		// than shown directly, and a fresh indeterminate dialog replaces the one lost with the old
		// instance.
		if(isRunningLoginProcess) {
			handler.post(showSplash);
			showLoadingDialog();
		}

	}
	@Override
	public void onStart() {
		super.onStart();

		// The bind completes asynchronously through mConnection, so serviceConnected is still
		// false right after this call.
		try {
			Intent intent = new Intent(this, RetainFocusService.class);
			bindService(intent, mConnection,BIND_AUTO_CREATE);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	@Override
	public void onStop() {
		super.onStop();
		if (serviceConnected && allowDestroyService)  {
			unbindService(mConnection);
			serviceConnected = false;			
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the dialog window from outliving the destroyed activity.
		if(m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
			m_ProgressDialog.dismiss();
		}
		if (serviceConnected)  {
			unbindService(mConnection);
			serviceConnected = false;			
		}
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("isRunningLoginProcess", isRunningLoginProcess);
		super.onSaveInstanceState(outState);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	@Override
	protected void onResume() {
		super.onResume();

			// Move focus away from the email field so the keyboard is not shown
			EditText emailtextview = (EditText)findViewById(R.id.email);
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.linearLayout_focus);
			
			emailtextview.clearFocus();
			linearLayout.requestFocus();
		
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		cmApp app = (cmApp)getApplication();
		// Each empty field gets its own alert, and the email field is checked first. No request is
		// sent unless both fields are filled and a network connection is reported.
		if (v.getTag() == "LOGIN") {

			EditText emailtext = (EditText)findViewById(R.id.email);
			String em = emailtext.getText().toString();
			if (em != null && !em.equals("")) {
				EditText passwordtext = (EditText)findViewById(R.id.password);
				String pw = passwordtext.getText().toString();
				if (pw != null && !pw.equals("")) {
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(emailtext.getApplicationWindowToken(), 0);               
					if (NetworkHelper.isNetworkConnected(this) == true) {
						// Asks the service to stay alive for the login; loginFailedRun and
						// loginReturnRunHomepage call letDie to release it.
						if (serviceConnected) {
							focusService.keepAlive();
						}
						PerformLogin login = new PerformLogin();
						// From Honeycomb on, execute() runs tasks one at a time, so the thread
						// pool lets this login run even if another AsyncTask is busy.
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
							login.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
						else
							login.execute(new Void[0]);
					} else {
						new AlertDialog.Builder(this)
						.setMessage(DataHelper.getDatabaseString("You must be connected to the internet"))
						.setPositiveButton(DataHelper.getDatabaseString("OK"), null)
						.show();
					}
				} else {
					new AlertDialog.Builder(this)
					.setMessage(DataHelper.getDatabaseString("Please enter your password"))
					.setPositiveButton(DataHelper.getDatabaseString("OK"), null)
					.show();
				}
			} else {
				new AlertDialog.Builder(this)
				.setMessage(DataHelper.getDatabaseString("Please enter your email address"))
				.setPositiveButton(DataHelper.getDatabaseString("OK"), null)
				.show();
			}
		} else if (v.getTag() == "SETUP") {
			// Registers this activity under "LOGIN" in app.tbd before registration starts;
			// onBackPressed removes that entry again.
			app.tbd.put("LOGIN",this);
			Intent i = new Intent(this, LoginTermsOfUse.class);
			this.startActivity(i);
		} else if (v.getTag() == "FORGOTTEN") {
			Intent i = new Intent(this, LoginForgottenPassword.class);
			this.startActivity(i);
		}
	}

	/**
	 * Shows the splash overlay and hides the action bar. It is posted after a restore and after a
	 * successful login response.
	 */
	private Runnable showSplash = new Runnable() {
		@Override
		public void run() {
			RelativeLayout rlSplashContainer = (RelativeLayout)findViewById(R.id.rlSplashContainer);
			rlSplashContainer.setVisibility(View.VISIBLE);
			getSupportActionBar().hide();
		}
	};
	
	/**
	 * Only closes the current dialog. The failure path posts loginFailedRun separately to undo the
	 * rest of the login state.
	 */
	private Runnable loginReturnRun = new Runnable() {
		public void run() {
			if (m_ProgressDialog!=null) { 
				try {
					m_ProgressDialog.dismiss();
					m_ProgressDialog = null;
				} catch (Exception ex) {
					//Ignore
				}
			} 
		}
	};

	/**
	 * Reverses what onPreExecute and showSplash set up: it clears the login flag, allows
	 * unbinding, releases the service, restores the saved orientation and brings back the form and
	 * action bar.
	 */
	private Runnable loginFailedRun = new Runnable() {
		public void run() {
			isRunningLoginProcess = false;
			allowDestroyService = true;
			if (serviceConnected) {
				focusService.letDie();
			}
			setRequestedOrientation(requestedOrientationBeforeLogin);
			RelativeLayout rlSplashContainer = (RelativeLayout)findViewById(R.id.rlSplashContainer);
			rlSplashContainer.setVisibility(View.GONE);
			getSupportActionBar().show();
		}
	};

	/**
	 * Replaces the indeterminate loading dialog with a horizontal one at 0. doPreSeed hands that
	 * dialog to app.doPreSeedImages, presumably so it can report progress. doPreSeed runs on its
	 * own thread because it may block waiting for the tutorial flag.
	 */
	private Runnable loginReturnRunStartup = new Runnable() {
		public void run() {
			if (m_ProgressDialog!=null) { 
				try {
					m_ProgressDialog.dismiss();
					m_ProgressDialog = null;
				} catch (Exception ex) {
					//Ignore
				}
			}

			m_ProgressDialog = new ProgressDialog(LoginUserInput.this);
			m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			m_ProgressDialog.setTitle(DataHelper.getDatabaseString("Please wait..."));
			m_ProgressDialog.setMessage(DataHelper.getDatabaseString("Configuring app..."));
			m_ProgressDialog.setCancelable(false);
			m_ProgressDialog.setProgress(0);
			m_ProgressDialog.show();

			Runnable preseedRunnable = new Runnable() {
				@Override
				public void run() {
					doPreSeed();
				}
			};
			Thread preloadthread = new Thread(null, preseedRunnable, "preSeedImages");
			preloadthread.start();				
		}
	};
	
	
	/**
	 * Last step of a successful login, posted by doPreSeed. Unlike loginFailedRun, it calls
	 * focusService without checking serviceConnected. It re-registers this activity in app.tbd,
	 * opens FragmentHolder and clears the app's history list.
	 */
	private Runnable loginReturnRunHomepage = new Runnable() {
		public void run() {
			// The login process is finished; the focus service may now stop
			isRunningLoginProcess = false;
			focusService.letDie();
			allowDestroyService = true;
			cmApp app = (cmApp)getApplication();
			try {
				m_ProgressDialog.dismiss();
				m_ProgressDialog = null;
			} catch (Exception ex) {
			} 
			app.tbd.put("LOGIN",LoginUserInput.this);
			Intent i = new Intent(LoginUserInput.this, FragmentHolder.class);
			LoginUserInput.this.startActivity(i);
			app.clearHistoryList();
		}
	};

	private void showLoadingDialog() {
		// The final true makes the dialog indeterminate. The field keeps the reference so the
		// return runnables and doLogin can dismiss it.
		m_ProgressDialog = ProgressDialog.show(LoginUserInput.this, DataHelper.getDatabaseString("Please wait..."), DataHelper.getDatabaseString("Loading ..."), true);
	}

	public class PerformLogin extends AsyncTask<Void, Void, Void> 
	{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Locks the screen to its current orientation, so rotation cannot recreate the
			// activity during login. A landscape configuration maps to
			// SCREEN_ORIENTATION_LANDSCAPE; anything else maps to portrait.
			int requestedorient = getRequestedOrientation();
			requestedOrientationBeforeLogin = requestedorient;
			setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
					? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			// Allow the service to be flagged and need to keep it alive
			isRunningLoginProcess = true;
			allowDestroyService = false;
			showLoadingDialog();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Runs on a worker thread. Everything doLogin does to the UI goes through
			// handler.post, except the dismiss in the fault branch.
			doLogin();
			return null;
		}								
	}
	
	private void doLogin() {
		cmApp app = (cmApp)getApplication();
		try {
			EditText emailtext = (EditText)findViewById(R.id.email);
			String em = emailtext.getText().toString();   
			EditText passwordtext = (EditText)findViewById(R.id.password);
			String pw = passwordtext.getText().toString();
			final ServiceConnect sc = new ServiceConnect();
			// Builds a root userLoginRequest in the campusm namespace with emailAddress, password
			// and orgCode children, then posts it to baseURL + "/userLogin".
			Document d = DocumentHelper.createDocument();
			Namespace ns = new Namespace("","http://campusm.gw.com/campusm");
			QName qn = new QName("userLoginRequest",ns);
			Element root = d.addElement(qn);
			NetworkHelper.createdom4jElementWithContent(root, "emailAddress", em);
			NetworkHelper.createdom4jElementWithContent(root, "password", pw);
			NetworkHelper.createdom4jElementWithContent(root, "orgCode", app.defaults.getProperty("orgCode"));
			sc.app = app;
			sc.dom4jpayload = d;
			sc.url = app.defaults.getProperty("baseURL") + "/userLogin";
			final HashMap<String,Object> serviceResults = sc.callService();
			// The result map is checked for faultstring first. If there is none, returnStatus and
			// userLoginResponse are tested independently, so one reply could trigger both
			// branches.
			if (serviceResults.get("faultstring") != null ) {
				m_ProgressDialog.dismiss();
				Intent startError = new Intent(this, CriticalError.class);
				startError.putExtra("errorTitle", "Connection Error");
				// The error screen gets an Intent back to Main as its retry action, and this
				// activity finishes.
				Intent retryIntent = new Intent(this, Main.class);
				startError.putExtra("errorAction", retryIntent);
				startActivity(startError);
				finish();    
			} else {
				if (serviceResults.get("returnStatus") != null) {
					// The handler runs posts in order on the main thread, so the server's desc
					// alert appears first, then loginFailedRun resets the screen, then
					// loginReturnRun closes the dialog. loginReturnRun is posted for any
					// returnStatus, not only type "E".
					if (((HashMap<String,Object>)serviceResults.get("returnStatus")).get("type").equals("E")) {
						handler.post(new Runnable() {
							public void run() {
								new AlertDialog.Builder(LoginUserInput.this)
								.setMessage(((HashMap<String,String>)serviceResults.get("returnStatus")).get("desc"))
								.setPositiveButton(DataHelper.getDatabaseString("OK"),null)
								.show();
							}
						});                   
						handler.post(loginFailedRun);
					}
					handler.post(loginReturnRun);
				}
				if (serviceResults.get("userLoginResponse") != null) {
					HashMap<String,Object> response = (HashMap<String, Object>) serviceResults.get("userLoginResponse");
					app.personId = (String) response.get("personId");
					app.password = pw;
					app.firstName = (String)response.get("firstname");
					app.surname = (String)response.get("surname");
					app.email = em;
					app.optOut = (String)response.get("optOut");

					// Sets each listed key to defaultLastUpdated. The spi, hmpi and hpi keys are
					// different: they keep any stored value and get the default only when absent.
					app.startupData.put("menuLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
					app.startupData.put("rssLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
					app.startupData.put("mapsLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
					app.startupData.put("advertsLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
					app.startupData.put("servicesLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
					app.startupData.put("coloursLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
					if (app.startupData.get("spiLastUpdated") == null) {
						app.startupData.put("spiLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
					}
					if (app.startupData.get("hmpiLastUpdated") == null) {
						app.startupData.put("hmpiLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
					}
					if (app.startupData.get("hpiLastUpdated") == null) {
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

					handler.post(showSplash);
					//insert into recent database
					RecentProfile recentProfile = new RecentProfile();
					// Records the current app.profileId, with the time now and its description, in
					// the recent-profiles store.
					recentProfile.setProfileID(app.profileId);
					recentProfile.setDate(System.currentTimeMillis());
					recentProfile.setDesc(app.getProfileDescriptionByProfileID(app.profileId));
					app.getRecentManager().insertRecentProfile(recentProfile);

					// TutorialPage opens before doStartup runs. doPreSeed later blocks until
					// cmApp.hasShowTutorialPage is true.
					Intent i = new Intent(LoginUserInput.this, TutorialPage.class);
					LoginUserInput.this.startActivity(i);
					// True goes on to pre-seeding via loginReturnRunStartup. False closes the
					// dialog and resets the screen, just as the catch block does.
					if (app.doStartup(LoginUserInput.this,true,true)) {
						handler.post(loginReturnRunStartup);
					} else {
						handler.post(loginReturnRun);
						handler.post(loginFailedRun);
					}
				}                
			}			
		} catch (final Exception e) {
			e.printStackTrace();
			handler.post(loginReturnRun);
			handler.post(loginFailedRun);
		}

	}

	/**
	 * Runs on the preSeedImages thread started by loginReturnRunStartup, so its blocking wait
	 * never holds up the main thread.
	 */
	public void doPreSeed() {
		cmApp app = (cmApp)getApplication();

		//preSeedImages must be called to download images for the elements present on home page
		app.doPreSeedImages(LoginUserInput.this,m_ProgressDialog);

		//make sure tutorial page has show
		if (!cmApp.hasShowTutorialPage) {
			// Locks on the flag object itself and re-checks it while holding the lock, so a change
			// made before the wait starts is not missed. wait() returns only when another thread
			// calls notify on that same object. If interrupted, the exception is printed and the
			// homepage step still runs.
			synchronized(cmApp.hasShowTutorialPage) {
				try {
					if(!cmApp.hasShowTutorialPage) cmApp.hasShowTutorialPage.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		handler.post(loginReturnRunHomepage);
	}

		@Override
		public void onBackPressed() {
			// Drops the "LOGIN" entry that the Register button or the homepage step put in
			// app.tbd.
			cmApp app = (cmApp)getApplication();
			app.tbd.remove("LOGIN");
			super.onBackPressed();
		}		

        /** Defines callbacks for service binding, passed to bindService() */
		private ServiceConnection mConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder service) {
				// The cast holds only for binders returned by RetainFocusService; mConnection is
				// passed only to the bind in onStart.
				RetainFocusService.FocusBinder binder = (RetainFocusService.FocusBinder)service;
				focusService = binder.getService();
				serviceConnected = true;
			}
			public void onServiceDisconnected(ComponentName arg0) {
				// Only clears the flag; focusService keeps its old reference, but every guarded
				// call checks serviceConnected first.
				serviceConnected = false;
			}
		};

}
