/*
 * Runs a single sign-on enrolment screen. It posts to the profile group's auth endpoint and shows
 * any HTML reply in a WebView so the user can sign in there; once the endpoint answers with XML,
 * it reads the user's attributes and roles. A manual path through onClick and doTestLogin sends a
 * username and password as a namespaced login request and fills the same ldapData and
 * matchingRoles. loginReturnRunStartup then picks the allowed profiles by role and either opens a
 * profile picker or runs setup and startup on background threads. UI-thread runnables manage the
 * shared progress dialog, the splash and the action bar, and finally open the home screen.
 */
package com.pelnobex.campusm.activity.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.profile.AvailableProfile;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.object.HttpClientGenerator;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.startup.TutorialPage;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.SimpleCrypto;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class HomeViewSSOSetupUniversityCredentials extends ActionBarActivity{

	//Loading
	private ProgressDialog m_ProgressDialog;

	private Runnable setupRunnable;

	/**
	 * Shown while the first SSO page loads; it is hidden by onPageFinished or by showAuthFailure.
	 */
	private ProgressBar spinner = null;
	private WebView webView;

	/**
	 * Entry of app.profileGroups chosen by the "profileGroupIndex" extra; its "profiles" and
	 * "type" entries drive the profile filtering in loginReturnRunStartup.
	 */
	private HashMap<String, Object> profileGroup;
	/**
	 * Holds the endpoint, basic-auth details, failure message and credential service key; it is
	 * empty when the group has no "authAccess" map.
	 */
	private HashMap<String, String> authInfo;
	/**
	 * User attributes keyed by display name (for example "mail", "first_name", "last_name"), plus
	 * a generated "randompassword" that is used as the account password during setup.
	 */
	private HashMap<String, String> ldapData;
	/**
	 * Role names returned by the login service, matched against each profile's own role list.
	 */
	private ArrayList<String> matchingRoles;

	/**
	 * Reveals the splash container and hides the action bar while setup runs; setupReturnRun
	 * undoes both.
	 */
	private Runnable showSplash = new Runnable(){
		public void run(){
			((RelativeLayout)findViewById(R.id.rlSplashContainer)).setVisibility(View.VISIBLE);
			//hide action bar until setup complete
			getSupportActionBar().hide();
		}
	};

	/**Called when the activity is first created. */


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.setup_credentials_sso_view);
		// Creates the cookie sync manager before the WebView and CookieManager are used, so that
		// cookies from the sign-in pages can be synced and later read by callURL.
		CookieSyncManager.createInstance(this).sync();

		webView = (WebView)findViewById(R.id.webView);
		// The onClick branch only runs for a view carrying this tag, which is set here once.
		findViewById(R.id.login).setTag("CONTINUE");
		//get the profile group from the index in the bundle
		cmApp app  = (cmApp) this.getApplication();


		// getExtras() must return a bundle here; the index is only valid while app.profileGroups
		// keeps the same order.
		int index = getIntent().getExtras().getInt("profileGroupIndex");
		profileGroup = (HashMap<String, Object>)app.profileGroups.get(index);
		// A non-map "authAccess" value is treated like a missing one, which leaves authInfo empty.
		if(profileGroup.containsKey("authAccess") && profileGroup.get("authAccess") instanceof HashMap){
			authInfo = (HashMap<String,String>)profileGroup.get("authAccess");
		}  else {
			authInfo = new HashMap<String,String>();
		}

		ldapData = new HashMap<String,String>();
		matchingRoles = new ArrayList<String>();

		// The WebView client has to be in place before callURL can send an HTML reply to the
		// WebView.
		setupWebView();

		spinner = (ProgressBar) findViewById(R.id.progress);
		spinner.setVisibility(android.view.View.VISIBLE);

		// The first request is a network call, so it runs off the UI thread; callURL posts its UI
		// work back through runOnUiThread.
		new Thread(new Runnable() {
			public void run() {
				callURL(authInfo.get("authEndpoint"));
			}
		}).start();


	}

	private void setupWebView() {
		CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(this);
		cookieSyncManager.sync();
		final CookieManager cookieManager = CookieManager.getInstance();

		// Logs only whether a cookie already exists for the endpoint, not the cookie's value.
		Dbg.d("SSO", "Cookie:===>"+(cookieManager.getCookie(authInfo.get("authEndpoint")) != null));

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {

				Dbg.d("SSO", "Start loading:"+url);
				// When the sign-in flow redirects back to the auth endpoint, the endpoint is
				// queried again directly so its XML reply can be parsed. Returning false still
				// lets the WebView load that URL itself.
				if(authInfo.get("authEndpoint").equals(url)){
					Dbg.d("SSO", "Same URL");
					new Thread(new Runnable() {
						public void run() {
							callURL(url);
						}
					}).start();

				} else {
					// Any other URL is loaded explicitly, and returning true tells the WebView not
					// to load it a second time.
					view.loadUrl(url);
					//already loaded here, so stop the WebView loading it again
					return true;
				}
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{

			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				Dbg.d("SSO", "Finished loading:  " + url);
				spinner.setVisibility(android.view.View.GONE);
				// Syncing after each page makes the session cookies set during sign-in available
				// to CookieManager.getCookie in callURL.
				CookieSyncManager.getInstance().sync();
			}

		});
		webView.getSettings().setJavaScriptEnabled(true);
	}

	/**
	 * POSTs to the given URL and branches on the reply. HTML goes back into the WebView for the
	 * user to continue signing in. XML is parsed for attributes and roles, and then either startup
	 * runs or a failure dialog appears. A reply that is neither leaves the screen as it is. Any
	 * exception ends in the generic "Unable to connect" dialog.
	 */
	private void callURL(final String url) {
		try {
			HttpURLConnection postConnect = HttpClientGenerator.getHttpURLConnection(url, "POST");


			final CookieManager cookieManager = CookieManager.getInstance();
			// Forwards the WebView's cookies for the endpoint so the server sees the session the
			// user set up in the WebView.
			if (cookieManager.getCookie(authInfo.get("authEndpoint")) != null){
				postConnect.setRequestProperty("Cookie", cookieManager.getCookie(authInfo.get("authEndpoint")));
			}

			InputStream is;

			// Before the request has been sent, getErrorStream normally returns null, so the usual
			// path opens the connection through the redirect-following helper.
			if(postConnect.getErrorStream() == null){
				is = HttpClientGenerator.openConnectionCheckRedirects(postConnect);
			} else {
				is = postConnect.getErrorStream();
			}


			String rawData = NetworkHelper.convertStreamToString(is);

			// HTML is checked first, so a reply containing both markers is treated as a page to
			// display.
			if (rawData.indexOf("<html") != -1) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webView.loadUrl(url);
					}
				});

			} else if (rawData.indexOf("<?xml") != -1) {

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Hides the WebView once an XML reply arrives, so the page the user signed
						// in on is no longer shown.
						webView.setVisibility(View.INVISIBLE);
					}
				});

				Dbg.d("SSO", "XML :" + rawData);
				CookieSyncManager.getInstance().sync();


				SAXReader reader = new SAXReader();
				reader.setMergeAdjacentText(true);
				// Every external entity resolves to empty input, so a DOCTYPE or entity reference
				// in the reply is never fetched while parsing.
				reader.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});



				// Parses the string again as UTF-8 bytes, because convertStreamToString already
				// consumed the original stream.
				InputStream in = new ByteArrayInputStream(rawData.getBytes(Charset.forName("UTF-8")));
				org.dom4j.Document parsedDoc = reader.read(in);
				HashMap<String, Object> serviceResults = ServiceConnect.parsedom4jXMLDoc(parsedDoc);

				// Each wrapper level is unwrapped only if present, so a reply with or without
				// Envelope, Body or loginResponse reaches the same attribute map.
				if(serviceResults.containsKey("Envelope")){
					serviceResults = (HashMap<String, Object>) serviceResults.get("Envelope");
				} 
				if (serviceResults.containsKey("Body")) {
					serviceResults = (HashMap<String, Object>) serviceResults.get("Body");
				}

				if (serviceResults.containsKey("loginResponse")) {
					serviceResults = (HashMap<String, Object>) serviceResults.get("loginResponse");
				}

				if (serviceResults.containsKey("attrs")) {
					ArrayList<Object> personresults = new ArrayList<Object>();
					// attrs comes either as a list of attribute maps or as a single map wrapping
					// one "attributeitem". Example: {attributeitem:{attributeDisplayName:"mail",
					// attributeValue:"a@b"}} becomes a one-item list that puts mail → a@b.
					if (serviceResults.get("attrs") instanceof ArrayList) {
						personresults = (ArrayList<Object>) serviceResults.get("attrs");
					} else {
						if (serviceResults.get("attrs") instanceof HashMap) {
							HashMap<String, Object> tmp = (HashMap<String, Object>) serviceResults.get("attrs");
							personresults = new ArrayList<Object>();
							personresults.add(tmp.get("attributeitem"));
						}
					}
					HashMap<String, Object> tmp;
					for (int i = 0; i < personresults.size(); i++) {
						tmp = (HashMap<String, Object>) personresults.get(i);
						ldapData.put( (String) tmp.get("attributeDisplayName"), (String) tmp.get("attributeValue"));
					}
					// Eight random characters from SimpleCrypto that later become the account
					// password passed to doSetup or to AvailableProfile.
					ldapData.put("randompassword", SimpleCrypto.genRandStringLength(8));
					if ( serviceResults.get("roleNames") instanceof ArrayList) {
						matchingRoles = (ArrayList<String>) serviceResults.get("roleNames");
					} else if (serviceResults.get("roleNames") instanceof HashMap) {
						matchingRoles.add((String)((HashMap<String, Object>)serviceResults.get("roleNames")).get("roleName"));
					}
				} 

				// An address in "mail" is the only success test; without one, the group's
				// configured failure message is shown.
				if (ldapData.get("mail") != null && !ldapData.get("mail").equals("")) {
					runOnUiThread(loginReturnRunStartup);
				} else {
					showAuthFailure(authInfo.get("authFailureMessage"));
				}

			}
		}  catch (Exception ex) {
			ex.printStackTrace();
			showAuthFailure(DataHelper.getDatabaseString("Unable to connect, please try again"));
		}

	}

	/**
	 * Callable from any thread: it posts to the UI thread, hides the spinner and shows the message
	 * in an OK dialog.
	 */
	private void showAuthFailure(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				spinner.setVisibility(View.GONE);
				new AlertDialog.Builder(HomeViewSSOSetupUniversityCredentials.this)
				.setMessage(message)
				.setPositiveButton(DataHelper.getDatabaseString("OK"),null)
				.show();
			}
		});
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}



	//listen for click on setup button
	public void onClick(final View v){
		// Disabled first so a second tap can't start another login. Each validation branch, or the
		// background runnable after doTestLogin, makes it clickable again.
		v.setClickable(false);
		cmApp app = (cmApp)getApplication(); 
		if(v.getTag()=="CONTINUE"){

			EditText username = (EditText)findViewById(R.id.email);
			String un = username.getText().toString();
			if(un!=null && !un.equals("")){
				EditText password = (EditText)findViewById(R.id.password);
				String pw = password.getText().toString();
				if(pw!=null && !pw.equals("")){
					//hide keyboard
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(username.getApplicationWindowToken(), 0);

					// Stores the entered credentials under the group's "ldapServiceAccess" key;
					// doTestLogin reads them back through the same key.
					app.setCredentialsForServiceWithUserId(authInfo.get("ldapServiceAccess") , un, pw, this);
					//if online
					if(NetworkHelper.isNetworkConnected(this)){
						m_ProgressDialog = ProgressDialog.show(HomeViewSSOSetupUniversityCredentials.this, DataHelper.getDatabaseString("Please wait..."), DataHelper.getDatabaseString("Loading ..."), true);
						setupRunnable = new Runnable(){
							public void run() {
								// test credentials
								doTestLogin();
								v.setClickable(true);
							}
						};
						// doTestLogin makes a blocking service call, so it runs on a named
						// background thread while the indeterminate progress dialog is shown.
						Thread thread =  new Thread(null, setupRunnable, "MagentoBackground");
						thread.start();

					} else {
						new AlertDialog.Builder(this)
						.setMessage(DataHelper.getDatabaseString("You must be online to register for this application."))
						.setPositiveButton(DataHelper.getDatabaseString("OK"),null)
						.show();
						v.setClickable(true);
					}
				} else {
					new AlertDialog.Builder(this)
					.setMessage(DataHelper.getDatabaseString("Please enter your password"))
					.setPositiveButton(DataHelper.getDatabaseString("OK"),null)
					.show();
					v.setClickable(true);
				}
			} else {
				new AlertDialog.Builder(this)
				.setMessage(DataHelper.getDatabaseString("Please enter your username"))
				.setPositiveButton(DataHelper.getDatabaseString("OK"),null)
				.show();
				v.setClickable(true);
			}

		}
	}


	//run on background thread an send test login
	private void doTestLogin() {

		cmApp app  = (cmApp) this.getApplication();

		// get the credentials
		final HashMap<String, String> credObj = app.getCredentialsForServiceWithUserId(authInfo.get("ldapServiceAccess"), this);
		// A missing credential record shows a prompt and restores the screen through
		// setupReturnRun.
		if(credObj==null){
			runOnUiThread(new Runnable(){
				public void run() {
					new AlertDialog.Builder(HomeViewSSOSetupUniversityCredentials.this)
					.setMessage(DataHelper.getDatabaseString("You must enter your details"))
					.setPositiveButton(DataHelper.getDatabaseString("OK"),null)
					.show();
				}
			});
			runOnUiThread(setupReturnRun);
		}

		try { 


			ServiceConnect sc = new ServiceConnect();
			Document document = DocumentHelper.createDocument();
			// Builds a <login> root in the service namespace with username and password children,
			// then sends it through ServiceConnect using basic auth from authInfo.
			Namespace ns = new Namespace("","http://campusm.gw.com/campusm");
			QName qn = new QName("login",ns);
			Element root = document.addElement(qn);
			NetworkHelper.createdom4jElementWithContent(root,"username",credObj.get("username"));
			NetworkHelper.createdom4jElementWithContent(root,"password",credObj.get("password"));

			sc.app = app;
			sc.dom4jpayload = document;
			sc.url = authInfo.get("authEndpoint");
			sc.basicAuthUser = authInfo.get("authUsername");
			sc.basicAuthPassword = authInfo.get("authPassword");


			final HashMap<String, Object> serviceResults = sc.callService();


			if(serviceResults.get("faultstring")!=null){
				runOnUiThread(new Runnable(){
					public void run() {
						new AlertDialog.Builder(HomeViewSSOSetupUniversityCredentials.this)
						.setMessage((String)serviceResults.get("faultstring"))
						.setPositiveButton(DataHelper.getDatabaseString("OK"),null)
						.show();
					}
				});
				runOnUiThread(setupReturnRun);
			}
			// A returnStatus of type "E" whose description is "Not authorised" or "password is
			// empty" gets the incorrect-credentials dialog, and any other description is shown as
			// it is. In every returnStatus case setupReturnRun then restores the screen.
			if(serviceResults.get("returnStatus")!=null){
				if(((HashMap<String,String>)serviceResults.get("returnStatus")).get("type").equals("E")){
					if(((HashMap<String,String>)serviceResults.get("returnStatus")).get("desc").equals("Not authorised") || ((HashMap<String,String>)serviceResults.get("returnStatus")).get("desc").equals("password is empty")) {
						runOnUiThread(new Runnable(){
							public void run() {	 		
								new AlertDialog.Builder(HomeViewSSOSetupUniversityCredentials.this)
								.setTitle(DataHelper.getDatabaseString("Incorrect User / Password"))
								.setMessage(DataHelper.getDatabaseString("Please try again"))
								.setPositiveButton(DataHelper.getDatabaseString("OK"),null)
								.show();
							}
						});
					} else {
						runOnUiThread(new Runnable(){
							public void run() {
								new AlertDialog.Builder(HomeViewSSOSetupUniversityCredentials.this)
								.setMessage((String)((HashMap<String,String>)serviceResults.get("returnStatus")).get("desc"))
								.setPositiveButton(DataHelper.getDatabaseString("OK"),null)
								.show();
							}
						});
					}
				}
				runOnUiThread(setupReturnRun);
			} else if (serviceResults.get("loginResponse")!=null) {

				HashMap<String, Object> response = (HashMap<String, Object>)serviceResults.get("loginResponse");


				ArrayList<Object> personResults;

				// Same two shapes as in callURL: a list of attribute maps, or one map wrapping
				// "attributeitem"; any other value gives an empty list and so fails the mail check
				// below.
				if ( response.get("attrs") instanceof ArrayList) {

					personResults = (ArrayList<Object>)response.get("attrs");

				} else if (response.get("attrs") instanceof HashMap) {
					personResults = new ArrayList<Object>();
					personResults.add((((HashMap<String, Object>)response.get("attrs")).get("attributeitem")));
				} else {
					personResults = new ArrayList<Object>();
				}   

				// Replaced rather than merged, so attributes from an earlier SSO attempt don't
				// carry over into this login.
				ldapData = new HashMap<String,String>();
				for(int i=0; i< personResults.size();i++) {
					//its a hashmap
					((HashMap)ldapData).put(((HashMap)personResults.get(i)).get("attributeDisplayName"), ((HashMap)personResults.get(i)).get("attributeValue"));
				}
				if(ldapData.containsKey("mail") && !ldapData.get("mail").equals("")) {
					//success

					if(!ldapData.containsKey("first_name") || ldapData.get("first_name").equals("")) {
						ldapData.put("first_name", "");
					}
					if(!ldapData.containsKey("last_name") || ldapData.get("last_name").equals("")) {
						ldapData.put("last_name", "");
					}
					ldapData.put("randompassword", SimpleCrypto.genRandStringLength(8));
					if ( response.get("roleNames") instanceof ArrayList) {
						matchingRoles = (ArrayList<String>) response.get("roleNames");
					} else {
						matchingRoles = new ArrayList<String>();
						if(response.get("roleNames") instanceof HashMap) {
							((ArrayList)matchingRoles).add(((HashMap)response.get("roleNames")).get("roleName"));
						}
					}
					runOnUiThread(loginReturnRunStartup);


				} else {
					runOnUiThread(new Runnable(){
						public void run() {
							new AlertDialog.Builder(HomeViewSSOSetupUniversityCredentials.this)
							.setMessage(authInfo.get("authFailureMessage"))
							.setPositiveButton(DataHelper.getDatabaseString("OK"),null)
							.show();
						}
					});
					runOnUiThread(setupReturnRun);
				}   
			}  else {
				runOnUiThread(setupReturnRun);
			}
		} catch (Exception e) {
			runOnUiThread(setupReturnRun);
			showAuthFailure(authInfo.get("authFailureMessage"));
			e.printStackTrace();    
		}
	}


	//close the loading dialog and the splash
	private Runnable setupReturnRun = new Runnable(){
		public void run() {
			if(m_ProgressDialog!=null){
				try{
					m_ProgressDialog.dismiss();
					m_ProgressDialog=null;
				} catch (Exception ex1){
				}
			} 
			//restore the action bar and hide the splash shown by showSplash
			getSupportActionBar().show();
			findViewById(R.id.rlSplashContainer).setVisibility(View.GONE);
		}
	};



	/**
	 * Runs on the UI thread after attributes are known. For an "AUTHGROUP" group, a profile is
	 * kept if it lists no roles or shares at least one role with matchingRoles; other group types
	 * keep every profile. Example: user roles [staff]; profile A [student] is dropped, B [staff,
	 * admin] is kept and C (no roles) is kept, so the picker opens with two profiles. Exactly one
	 * kept profile starts setup directly, and none shows the failure message.
	 */
	private Runnable loginReturnRunStartup = new Runnable() {
		@Override
		public void run() {

			cmApp app = (cmApp)getApplication();

			//check profile does not have required role, IF SO ARE THERE MORE ?
			ArrayList<Object> profiles = (ArrayList<Object>)profileGroup.get("profiles");

			ArrayList<Object> allowedprofiles = new ArrayList<Object>();
			//find profile to connect against
			if(((String)profileGroup.get("type")).equalsIgnoreCase("AUTHGROUP")) {
				HashMap<String, Object> profile;
				for(int i=0;i < profiles.size();i++) {
					profile = (HashMap<String, Object>) profiles.get(i);
					ArrayList<String> profileRoles = new ArrayList<String>();
					if(profile.containsKey("matchingRoles")) {
						if(profile.get("matchingRoles") instanceof ArrayList) {
							profileRoles = (ArrayList<String>) profile.get("matchingRoles");
						} else {
							profileRoles = new ArrayList<String>();
							if ( profile.get("matchingRoles") instanceof HashMap) {
								profileRoles.add(((HashMap<String,String>) profile.get("matchingRoles")).get("roleName"));
							}
						}
					}   
					if(profileRoles.size() > 0) {
						// ok has roles, does it contain role from matchingRoles
						boolean found = false;
						for(String role: matchingRoles) {
							for(String prole: profileRoles) {
								if ( role.equals(prole)) {
									// The inner break together with the found flag adds each
									// profile at most once, even if several roles match.
									allowedprofiles.add(profile);
									found=true;
									break;
								}
							}
							if ( found ) 
								break;
						}
					} else {
						allowedprofiles.add(profile);
					}
				}
			} else {
				allowedprofiles = new ArrayList<Object>(profiles);
			}
			// Copies the roles into the app, whichever branch follows.
			app.userAppRoles = new ArrayList<String>(matchingRoles);
			if(allowedprofiles != null  && allowedprofiles.size()>=1){
				//got a match!!

				if(allowedprofiles.size() == 1) {
					HashMap<String,Object> profile= (HashMap<String,Object>)allowedprofiles.get(0);
					app.profileId = (String)profile.get("profileId");
					
					RecentProfile recentProfile = new RecentProfile();
					recentProfile.setProfileID(app.profileId);
					recentProfile.setDate(System.currentTimeMillis());
					recentProfile.setDesc(app.getProfileDescriptionByProfileID(app.profileId));
					app.getRecentManager().insertRecentProfile(recentProfile);
					app.hasUsedLDAPProfile=true;
					app.switchLanguagePack();
					// Clears cached feed data so startup fetches feeds for the newly chosen
					// profile.
					app.availableFeeds=null;
					app.availableFeedsLUD = 0;
					app.startupData = app.dh.getStartupData(app.profileId);
					displaySplash();
					Runnable setupunnable = new Runnable()
					{
						public void run()
						{
							doSetupAndStartup();
						}	           
					};
					// doSetupAndStartup makes blocking calls, so it runs on its own background
					// thread.
					new Thread(null, setupunnable, "setupStartupBackground").start();
				} else {

					// Registers this activity with the app under "UNIAUTHSETUP" before another
					// screen is opened; onBackPressed removes it again.
					app.tbd.put("UNIAUTHSETUP", HomeViewSSOSetupUniversityCredentials.this);
					//close the loading dialog
					if(m_ProgressDialog!=null){
						try{
							m_ProgressDialog.dismiss();
							m_ProgressDialog=null;
						} catch (Exception ex1){
						}
					}
					Intent i = new Intent(HomeViewSSOSetupUniversityCredentials.this, AvailableProfile.class);
					// The picker gets the group as an index into app.profileGroups, plus the
					// user's details and the generated password for its own setup.
					int index = app.profileGroups.indexOf(profileGroup);
					i.putExtra("profileGroupIndex", index);
					i.putExtra("email", (String)ldapData.get("mail"));
					i.putExtra("firstname", (String)ldapData.get("first_name"));
					i.putExtra("lastname", (String)ldapData.get("last_name"));
					i.putExtra("password", (String)ldapData.get("randompassword"));
					startActivity(i);
				}

			} else {
				if(m_ProgressDialog!=null){
					try{
						m_ProgressDialog.dismiss();
						m_ProgressDialog=null;
					} catch (Exception ex1){
					}
				}
				new AlertDialog.Builder(HomeViewSSOSetupUniversityCredentials.this)
				.setMessage(authInfo.get("authFailureMessage"))
				.setPositiveButton(DataHelper.getDatabaseString("OK"),null)
				.show();
			}
		}
	};


	/**
	 * Runs after a successful startup. It swaps the loading dialog for a non-cancelable horizontal
	 * progress dialog, then preseeds images on a background thread while the tutorial page is
	 * visible.
	 */
	private Runnable setupReturnRunStartup = new Runnable(){
		public void run() {
			if(m_ProgressDialog!=null){
				try{
					m_ProgressDialog.dismiss();
					m_ProgressDialog=null;
				} catch (Exception ex1){
				}
			} 
			//load and seed images whislt tutorial is visible
			m_ProgressDialog = new ProgressDialog(HomeViewSSOSetupUniversityCredentials.this);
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
			Thread preloadthread = new Thread(null, preseedRunnable, "preSeedImages");
			preloadthread.start();	
		}
	};

	/**
	 * Runs on a background thread: it preseeds images while reporting to the shared progress
	 * dialog, then blocks until cmApp.hasShowTutorialPage is true. The check is repeated inside
	 * the synchronized block, so wait() is only entered while the flag is still false. It then
	 * waits until another thread calls notify on that same object, and finally posts
	 * setupReturnRunHomepage.
	 */
	public void doPreSeed(){
		cmApp app = (cmApp)this.getApplication(); 
		app.doPreSeedImages(this,m_ProgressDialog);
		if(!cmApp.hasShowTutorialPage) {
			synchronized(cmApp.hasShowTutorialPage) {
				try
				{
					if(!cmApp.hasShowTutorialPage) cmApp.hasShowTutorialPage.wait();	// Forces this thread to
					// sleep until object is
					// notified.
				}
				catch ( InterruptedException e )
				{
					e.printStackTrace();
				}
			}
		}
		runOnUiThread(setupReturnRunHomepage);		
	}

	/**
	 * Final step: dismisses the dialog, registers this activity under "UNIAUTHSETUP", opens
	 * FragmentHolder and clears the app's history list.
	 */
	private Runnable setupReturnRunHomepage = new Runnable(){
		public void run() {
			cmApp app  = (cmApp) HomeViewSSOSetupUniversityCredentials.this.getApplication();
			//close the loading dialog
			if(m_ProgressDialog!=null){
				try{
					m_ProgressDialog.dismiss();
					m_ProgressDialog=null;
				} catch (Exception ex1){
				}
			}

			//close this view and start home screen activity
			//move to homescreen
			app.tbd.put("UNIAUTHSETUP", HomeViewSSOSetupUniversityCredentials.this);
			Intent i = new Intent(HomeViewSSOSetupUniversityCredentials.this, FragmentHolder.class);
			startActivity(i);
			app.clearHistoryList();

		}	
	};

	/**
	 * Runs on a background thread. doSetup registers the user with the SSO name, mail and
	 * generated password. If that succeeds, the tutorial opens, the splash is shown and doStartup
	 * runs. A successful startup continues to setupReturnRunStartup, and a failure at either step
	 * goes to setupReturnRun.
	 */
	private void doSetupAndStartup() {
		cmApp app  = (cmApp) this.getApplication();

		RecentProfile recentProfile = new RecentProfile();
		recentProfile.setProfileID(app.profileId);
		recentProfile.setDate(System.currentTimeMillis());
		recentProfile.setDesc(app.getProfileDescriptionByProfileID(app.profileId));
		app.getRecentManager().insertRecentProfile(recentProfile);
		
		boolean result = app.doSetup(this, ldapData.get("first_name"), ldapData.get("last_name"), ldapData.get("mail"), ldapData.get("randompassword"), true);
		if(result){
			//Success
			Intent i = new Intent(HomeViewSSOSetupUniversityCredentials.this, TutorialPage.class);
			startActivity(i);
			runOnUiThread(showSplash);
			result = app.doStartup(this, true,true);
			if(result){
				runOnUiThread(setupReturnRunStartup);
			} else {
				runOnUiThread(setupReturnRun);
			}
		} else {
			runOnUiThread(setupReturnRun);
		} 

	}

	/**
	 * Has an empty body; the splash is shown later by showSplash from doSetupAndStartup.
	 */
	private void displaySplash() {

	}

	@Override
	public void onBackPressed() {
		cmApp app  = (cmApp) this.getApplication();
		// Removes this activity from app.tbd so leaving with back doesn't leave the entry behind.
		app.tbd.remove("UNIAUTHSETUP");
		super.onBackPressed();
	}

}
