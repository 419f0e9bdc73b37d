/*
 * Signs a user in for a profile group, then sets the app up for the profile their roles allow.
 * onCreate posts to the group's auth endpoint on a worker thread. callURL shows HTML replies in a
 * JavaScript-enabled WebView and parses XML replies into ldapData and matchingRoles. onClick is a
 * second route: it stores typed credentials and sends a login document through ServiceConnect in
 * doTestLogin. Both routes end in loginReturnRunStartup, which fails, sets up the single matching
 * profile via doSetupAndStartup and doPreSeed, or opens a picker. m_ProgressDialog is shared by
 * the runnables that the worker threads post to the UI thread.
 */
package com.pelnobex.campusm.activity.profile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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

public class SetupCredentialsSSOViewController extends ActionBarActivity
{
	/**
	 * Shared by onClick, the return runnables, doPreSeed and loginReturnRunStartup; each one that
	 * dismisses it also sets it to null, so the next dismisser skips it.
	 */
	private ProgressDialog m_ProgressDialog = null;
	/**
	 * Assigned in onClick and run on its own thread; it calls doTestLogin and then re-enables the
	 * tapped view.
	 */
	private Runnable setupRunnable;
	/**
	 * Made visible in onCreate and hidden when a WebView page finishes or when callURL shows an
	 * error alert.
	 */
	private ProgressBar spinner = null;
	private WebView webView;
	/**
	 * Entry of cmApp.profileGroups chosen by the "profileGroupIndex" extra; its "authAccess",
	 * "profiles" and "type" keys drive the whole flow.
	 */
	private HashMap<String, Object> profileGroup;
	/**
	 * Settings looked up by key: authEndpoint, authFailureMessage, ldapServiceAccess, authUsername
	 * and authPassword; when the group has no map here it is empty and every lookup gives null.
	 */
	private HashMap<String, String> authInfo;
	/**
	 * Attribute display name to value pairs taken from the login reply, plus a generated
	 * "randompassword"; a non-empty "mail" entry is what marks a login as successful.
	 */
	private HashMap<String, String> ldapData;
	/**
	 * Role names returned for the user, matched against each profile's roles in
	 * loginReturnRunStartup and copied to the app there.
	 */
	private ArrayList<String> matchingRoles;
	
	/** Called when the activity is first created. */
	@Override

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_credentials_sso_view);
		
		// Creates the CookieSyncManager instance up front; callURL and onPageFinished later use
		// CookieSyncManager.getInstance(), which needs it to exist.
		CookieSyncManager.createInstance(this).sync();
		
		webView = (WebView) this.findViewById(R.id.webView);
		// onClick runs the login only for a view carrying this exact tag.
		findViewById(R.id.login).setTag("CONTINUE");

		cmApp app = (cmApp)getApplication();
		Bundle extras = getIntent().getExtras();
		int index = extras.getInt("profileGroupIndex");
		// getInt returns 0 when the extra is absent, so the first group would be used in that
		// case.
		profileGroup = (HashMap<String, Object>)app.profileGroups.get(index);
		
		// set defaults if missing
		if(profileGroup.containsKey("authAccess") && (profileGroup.get("authAccess") instanceof HashMap)){
			// The instanceof check keeps a non-map "authAccess" value from being cast; such a
			// value falls back to an empty map.
			authInfo = (HashMap<String, String>)profileGroup.get("authAccess");
		}
		else{
			authInfo = new HashMap<String, String>();
		}
		
		// Set up data holder
		ldapData = new HashMap<String, String>();
		matchingRoles =  new ArrayList<String>();
		
		// Configure the web view
		setupWebView();

		// Display the progress bar
		spinner= (ProgressBar) findViewById(R.id.progress);
		// Stays visible until the first page loads in the WebView or an error alert appears.
		spinner.setVisibility(View.VISIBLE);
		
		// Send initial request to IDP (to get session info)
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Network I/O must not run on the UI thread, so the first request goes to a worker
				// thread; callURL posts all its UI changes back with runOnUiThread.
				callURL(authInfo.get("authEndpoint"));
			}
		}).start();

	}
	
	/**
	 * Private method to setup WebView and configure WebViewClient
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView(){
		
		// Set cookie persistent
		CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(this);
        cookieSyncManager.sync();
        CookieManager cookieManager = CookieManager.getInstance();
		// Logs only whether a cookie is stored for the endpoint, not the cookie's value.
		Dbg.d("SSO", "Cookie present:===>" + (cookieManager.getCookie(authInfo.get("authEndpoint")) != null));
		
		// Create web client and override
		webView.setWebViewClient(new WebViewClient(){
			
			// Override URL loading so that the auth endpoint is called directly
			@SuppressLint("NewApi")
			@Override
			public boolean shouldOverrideUrlLoading(WebView  view, final String url)
			{
				// Both branches return true, so the WebView never follows a link by itself: the
				// endpoint URL is fetched by callURL so its XML reply can be read, and any other
				// URL is loaded explicitly into this view.
				boolean override = false;
				Dbg.d("SSO", "Start loading:" + url);
				
				// If the new URL is the auth endpoint, call it directly instead of loading it in the web view.
				if(authInfo.get("authEndpoint").equals(url)){
					override = true;
					Dbg.d("SSO", "Same URL");
					// callURL does network I/O, so even a redirect caught in the WebView callback
					// is handed to a new thread.
					new Thread(new Runnable() {
			
						@Override
						public void run() {
							callURL(url);
										
						}
					}).start();
				}
				else{
					view.loadUrl(url);
					override = true;
				}
				return override;
	         }

	        @Override
	        public void onPageStarted(WebView view, String url, Bitmap favicon) {
	        }
	        
	        @Override
	        public void onPageFinished(WebView view, String url) {
				Dbg.d("SSO", "Finished loading:  " + url);

				// hide the spinner and sync the cookie
				spinner.setVisibility(View.GONE);
				// Flushes cookies set by the sign-in pages, so callURL's next request to the
				// endpoint can send them.
				CookieSyncManager.getInstance().sync();
	        }

			
	    });
		 // Sign-in pages shown here may need scripts to submit their forms.
		 webView.getSettings().setJavaScriptEnabled(true); // enable javascript
	}

	
	/** 
	 * Method to call the requested URL or handle XML response
	 * @param url URL to call.
	 */
	private void callURL(final String url){
		
		// Runs on a worker thread; any exception on the way, including an XML parse failure, ends
		// in the "Unable to connect" alert.
		try{
			
			// Create connection and configure
			HttpURLConnection postConnect = HttpClientGenerator.getHttpURLConnection(url, "POST");
			
			// This will fetch the latest cookie (if available) for this url.
			CookieManager cookieManager = CookieManager.getInstance();
			// The cookie sent is always the one stored for the auth endpoint, whatever url is;
			// this carries the session from the WebView sign-in into this request.
			if(cookieManager.getCookie(authInfo.get("authEndpoint")) != null) {
				postConnect.setRequestProperty("Cookie", cookieManager.getCookie(authInfo.get("authEndpoint")));
			}
			
			// Read response from connection
			InputStream is;
			// If the connection reports an error stream, the error body is read instead, so an
			// error page is still routed by its content below.
			if(postConnect.getErrorStream() == null){
				is = HttpClientGenerator.openConnectionCheckRedirects(postConnect);
			}
			else{
				is = postConnect.getErrorStream();
			}
			String rawData = NetworkHelper.convertStreamToString(is);
			
			// If the data contains <'html', this is most likely a login form so need to redirect ourselves.
			if(rawData.indexOf("<html") != -1){
				runOnUiThread(new Runnable() {            	     
				     public void run() {
						 webView.loadUrl(url);			
				     }
				});
			}
			
			// If the data contains <'?xml', then this is most likely an XML response so we just need to parse.
			else if(rawData.indexOf("<?xml") != -1){
				
				//Take away view now it is no longer needed
				runOnUiThread(new Runnable() {           	
				     // The WebView is hidden once an XML reply arrives, since no more pages are
				     // expected.
				     public void run() {
						 webView.setVisibility(View.INVISIBLE);
				     }
				});
				
				Dbg.d("SSO","XML :" + rawData);
				CookieSyncManager.getInstance().sync();

				SAXReader reader = new SAXReader();
				reader.setMergeAdjacentText(true);
				// Every external entity resolves to an empty input, so DTD or entity references in
				// the reply are never fetched.
				reader.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				// The string is encoded back to UTF-8 bytes so SAXReader can read it as a stream.
				InputStream in = new ByteArrayInputStream(rawData.getBytes(Charset.forName("UTF-8")));
				Document parsedDoc = reader.read(in);

				HashMap<String, Object> serviceResults = ServiceConnect.parsedom4jXMLDoc(parsedDoc);
				
				// Unwraps one level at a time and only when present, so a full
				// Envelope/Body/loginResponse reply and a bare one end at the same map;
				// {Envelope:{Body:{loginResponse:{attrs:…}}}} becomes {attrs:…}.
				if(serviceResults.containsKey("Envelope")){
					serviceResults = (HashMap<String,Object>)serviceResults.get("Envelope");
				}
				if(serviceResults.containsKey("Body")){
					serviceResults = (HashMap<String,Object>)serviceResults.get("Body");
				}
				if(serviceResults.containsKey("loginResponse")){
					serviceResults = (HashMap<String,Object>)serviceResults.get("loginResponse");
				}
				
				// Get the attributes from the LDAP
				if(serviceResults.containsKey("attrs")){
					ArrayList<Object> personresults = new ArrayList<Object>();
					// attrs is a list of items or a map with one "attributeitem"; both become a
					// list of maps with attributeDisplayName and attributeValue, so
					// attrs={attributeitem:{attributeDisplayName:"mail", attributeValue:"a@b"}}
					// puts mail→"a@b" in ldapData.
					if(serviceResults.get("attrs") instanceof ArrayList){
						personresults = (ArrayList<Object>)serviceResults.get("attrs");
					}
					else if(serviceResults.get("attrs") instanceof HashMap){
						HashMap<String,Object> tmp = (HashMap<String,Object>)serviceResults.get("attrs");
						personresults = new ArrayList<Object>();
						personresults.add(tmp.get("attributeitem"));
					}
							
					for(int i=0;i<personresults.size();i++){
						HashMap<String,Object> tmp = (HashMap<String,Object>)personresults.get(i);
						ldapData.put((String)tmp.get("attributeDisplayName"), (String)tmp.get("attributeValue"));
					}
		
					// Eight-character random string passed to doSetup or the picker as the account
					// password.
					ldapData.put("randompassword",SimpleCrypto.genRandStringLength(8));		
					
					// This will get the roles that are valid for this user
					if(serviceResults.get("roleNames") instanceof ArrayList){				
						matchingRoles = (ArrayList<String>)serviceResults.get("roleNames");
					}else if (serviceResults.get("roleNames") instanceof HashMap){
						matchingRoles.add((String)((HashMap<String,String>)serviceResults.get("roleNames")).get("roleName")); 
					}
				}
				
				// run the successful return only when the reply gave a mail value, otherwise show the auth failure
				if(ldapData.get("mail") != null && !ldapData.get("mail").equals("")){
					// Continues on the UI thread, where the profile choice and dialogs are
					// handled.
					this.runOnUiThread(loginReturnRunStartup);
				}
				else{
					runOnUiThread(new Runnable() {
					     public void run() {
					    	 spinner.setVisibility(View.GONE);
					    	 new AlertDialog.Builder(SetupCredentialsSSOViewController.this)
					    	 	.setMessage(authInfo.get("authFailureMessage"))
					    	 	.setPositiveButton(DataHelper.getDatabaseString("OK"), null).show();
					     }
					});
				}
			}
			
		}catch(Exception e){
			e.printStackTrace();
			// The spinner is hidden here as well, so a failed request does not leave it spinning
			// behind the alert.
			runOnUiThread(new Runnable() {
			     public void run() {
			    	 spinner.setVisibility(View.GONE);
			    	 new AlertDialog.Builder(SetupCredentialsSSOViewController.this)
			    	 	.setMessage(DataHelper.getDatabaseString("Unable to connect, please try again"))
			    	 	.setPositiveButton(DataHelper.getDatabaseString("OK"), null).show();
			     }
			});
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	/**
	 * Disables the view first so a second tap cannot start another login; every early return, and
	 * the worker runnable when it ends, re-enables it.
	 */
	public void onClick(final View v){

		v.setClickable(false);
		
		cmApp app = (cmApp) getApplication();
		
			
		// A reference comparison; it matches because onCreate set the same string literal, and
		// Java interns identical literals.
		if (v.getTag() == "CONTINUE"){
			
			// Get the username
			EditText username = (EditText)findViewById(R.id.email);	
			String un = username.getText().toString();
			
			// An empty field shows an alert and returns without storing anything.
			if (un == null || un.equals("")){
				AlertDialog alert = new AlertDialog.Builder(this)
					.setMessage(DataHelper.getDatabaseString("Please enter your username"))
					.setPositiveButton(DataHelper.getDatabaseString("OK"), null).show();
				//set clickable back to true after dialog dismissed
				v.setClickable(true);
				return;
			}

			// get the password
			EditText password = (EditText)findViewById(R.id.password);	
			String pw = password.getText().toString();
			
			if (pw == null || pw.equals("")){
				AlertDialog alert = new AlertDialog.Builder(this)
					.setMessage(DataHelper.getDatabaseString("Please enter your password"))
					.setPositiveButton(DataHelper.getDatabaseString("OK"), null).show();
				//set clickable back to true after dialog dismissed
				v.setClickable(true);
				return;
			}
			
			// Hides the keyboard so the progress dialog and later alerts are not covered.
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(username.getApplicationWindowToken(), 0);

			// Stores the credentials with the app under the group's ldapServiceAccess key before
			// the network check; doTestLogin reads them back from there, not from the fields.
			app.setCredentialsForServiceWithUserId(authInfo.get("ldapServiceAccess"), un, pw, this);
			
			// Offline, no request is sent and only an alert is shown; the credentials stay stored.
			if(NetworkHelper.isNetworkConnected(this)){
				m_ProgressDialog = ProgressDialog.show(this, DataHelper.getDatabaseString("Please wait..."), DataHelper.getDatabaseString("Loading ..."), true);			
				
				setupRunnable = new Runnable(){
					
					public void run(){
						doTestLogin();
						//set clickable back to true when action is done
						v.setClickable(true);
					}
				};
				// Login runs off the UI thread; doTestLogin posts every dialog and dismissal back
				// with runOnUiThread.
				Thread thread =  new Thread(null, setupRunnable, "MagentoBackground");
				thread.start();
			}
			else{
				new AlertDialog.Builder(this)
					.setMessage(DataHelper.getDatabaseString("You must be online to register for this application."))
					.setPositiveButton(DataHelper.getDatabaseString("OK"), null).show();
				//set clickable back to true after dialog dismissed
				v.setClickable(true);
			}			
		}
	}


	/**
	 * Runs on the login thread started by onClick. It sends a "login" element with username and
	 * password children to the auth endpoint through ServiceConnect, with the group's basic-auth
	 * user and password, and reads the reply. The outcome is either loginReturnRunStartup or
	 * setupReturnRun dismissing the progress dialog.
	 */
	private void doTestLogin() 
	{
		final cmApp app = (cmApp) getApplication();
		
		// if we do not have a username / password, prompt user 
		HashMap<String,String> credObj = app.getCredentialsForServiceWithUserId(authInfo.get("ldapServiceAccess"), this);
		// No stored credentials: an alert is shown and the progress dialog is dismissed.
		if(credObj == null){
			runOnUiThread(new Runnable() {            	     
			     public void run() {
			    	 new AlertDialog.Builder(SetupCredentialsSSOViewController.this)
			    	 	.setMessage(DataHelper.getDatabaseString("You must enter your details"))
			    	 	.setPositiveButton(DataHelper.getDatabaseString("OK"), null).show();
			     }
			});
			runOnUiThread(setupReturnRun);
		}
		
		try{

			ServiceConnect sc = new ServiceConnect();			
			Document document = DocumentHelper.createDocument();

			// get details from wrapper
			Namespace ns = new Namespace("", "http://gateway.example/ns");
			QName qn = new QName("login", ns);
			Element root = document.addElement(qn);
			
			NetworkHelper.createdom4jElementWithContent(root, "username", credObj.get("username"));
			NetworkHelper.createdom4jElementWithContent(root, "password", credObj.get("password"));

			sc.app=app;
			sc.dom4jpayload=document;
			sc.url=authInfo.get("authEndpoint");
			sc.basicAuthUser = authInfo.get("authUsername");
			sc.basicAuthPassword = authInfo.get("authPassword");

			// callService returns the parsed reply as nested maps keyed by element name.
			final HashMap<String,Object> serviceResults = sc.callService();

			// if fault string present
			if(serviceResults.get("faultstring")!=null){
				runOnUiThread(new Runnable() {            	     
				     public void run() {
				    	 new AlertDialog.Builder(SetupCredentialsSSOViewController.this)
				    	 	.setMessage((String)serviceResults.get("faultstring"))
				    	 	.setPositiveButton(DataHelper.getDatabaseString("OK"), null).show();
				     }
				});
				runOnUiThread(setupReturnRun);
			}

			// if return status present
			if(serviceResults.get("returnStatus")!=null){
				
				if(((HashMap<String,Object>)serviceResults.get("returnStatus")).get("type").equals("E")){
					if(((HashMap<String,Object>)serviceResults.get("returnStatus")).get("desc").equals("Not authorised") || ((HashMap<String,Object>)serviceResults.get("returnStatus")).get("desc").equals("password is empty")){
						runOnUiThread(new Runnable() {            	     
						     public void run() {
						    	 	new AlertDialog.Builder(SetupCredentialsSSOViewController.this)
					    	 		.setTitle(DataHelper.getDatabaseString("Incorrect User / Password"))
					    	 		.setMessage(DataHelper.getDatabaseString("Please try again"))
					    	 		.setPositiveButton(DataHelper.getDatabaseString("OK"), null).show();
						     }
						});
					}
					else{
						runOnUiThread(new Runnable() {            	     
						     public void run() {
						    	 new AlertDialog.Builder(SetupCredentialsSSOViewController.this)
						    	 	.setMessage((String)((HashMap<String,Object>)serviceResults.get("returnStatus")).get("desc"))
						    	 	.setPositiveButton(DataHelper.getDatabaseString("OK"), null).show();
						     }
						});					
					}
				}
				runOnUiThread(setupReturnRun);

			// else if we processed ok continue..
			}else if(serviceResults.get("loginResponse")!=null){

				HashMap<String,Object> response = (HashMap<String,Object>)serviceResults.get("loginResponse");
				final ArrayList<Object> personResults;
				
				// Get the attributes from the LDAP
				if(response.get("attrs") instanceof ArrayList){
					personResults = (ArrayList<Object>)response.get("attrs");
				}
				else if(response.get("attrs") instanceof HashMap){
					personResults = new ArrayList<Object>();
					personResults.add(((HashMap<String,Object>)response.get("attrs")).get("attributeitem"));			
				}
				else{
					personResults = new ArrayList<Object>();
				}				

				
				// A fresh map is used so attributes from an earlier attempt do not carry over; the
				// raw HashMap cast lets the Object values be stored.
				ldapData = new HashMap<String, String>();
				for(int i=0;i<personResults.size();i++){
					((HashMap)ldapData).put(
							((HashMap<String,Object>)personResults.get(i)).get("attributeDisplayName"),
							((HashMap<String,Object>)personResults.get(i)).get("attributeValue")
					);
				}

				// test for mail attribute, return error if not present
				if(ldapData.containsKey("mail") && !ldapData.get("mail").equals("")){

					// Missing or blank names become empty strings, so doSetup and the picker
					// extras get non-null values.
					if(!ldapData.containsKey("first_name") || ldapData.get("first_name").equals("")){
						ldapData.put("first_name", "");
					}
					if(!ldapData.containsKey("last_name") || ldapData.get("last_name").equals("")){
						ldapData.put("last_name", "");
					}

					ldapData.put("randompassword",SimpleCrypto.genRandStringLength(8));
	
					// This will get the roles that are valid for this user					
					if(response.get("roleNames") instanceof ArrayList){				
						matchingRoles = (ArrayList<String>)response.get("roleNames");
					}else{
						matchingRoles = new ArrayList<String>();
						if(response.get("roleNames") instanceof HashMap){				
							((ArrayList)matchingRoles).add(((HashMap<String,Object>)response.get("roleNames")).get("roleName"));
						}
					}
					
					// run the successful return
					runOnUiThread(loginReturnRunStartup);

				}else{
					runOnUiThread(new Runnable() {            	     
					     public void run() {
					    	 new AlertDialog.Builder(SetupCredentialsSSOViewController.this)
					    	 	.setMessage((String)authInfo.get("authFailureMessage"))
					    	 	.setPositiveButton(DataHelper.getDatabaseString("OK"), null)
					    	 	.show();
					     }
					});

					runOnUiThread(setupReturnRun);
				}
						
			// catch everything else..
			}else{
				runOnUiThread(setupReturnRun);
			}

		}catch(Exception e){
			e.printStackTrace();
			runOnUiThread(new Runnable() {
			     public void run() {
			    	 new AlertDialog.Builder(SetupCredentialsSSOViewController.this)
			    	 	.setMessage(DataHelper.getDatabaseString("Unable to connect, please try again"))
			    	 	.setPositiveButton(DataHelper.getDatabaseString("OK"), null).show();
			     }
			});
			runOnUiThread(setupReturnRun);
		}
	}

	/**
	 * Runs on the preSeedImages thread: preloads images with the shared progress dialog, then
	 * blocks until cmApp.hasShowTutorialPage is true before moving to the home page.
	 */
	public void doPreSeed(){
		cmApp app = (cmApp) getApplication();
		app.doPreSeedImages(this, m_ProgressDialog);
		
		// wait() releases the lock and returns only after notify on this same object or an
		// interrupt; after an interrupt the home page still opens.
		synchronized(cmApp.hasShowTutorialPage){
			if(!cmApp.hasShowTutorialPage){
				try {
					cmApp.hasShowTutorialPage.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		// The navigation is posted to the UI thread because this method runs on a worker thread.
		runOnUiThread(setupReturnRunHomepage);
	}

	/**
	 * Runs on the setupStartupBackground thread for the single-profile case. It records the
	 * profile as recent and runs doSetup with the LDAP names, mail and random password. On success
	 * it opens TutorialPage, shows the splash and runs doStartup. Startup success goes to
	 * setupReturnRunStartup; any failure only dismisses the dialog.
	 */
	private void doSetupAndStartup() 
	{
		final cmApp app = (cmApp) getApplication();

		RecentProfile recentProfile = new RecentProfile();
		recentProfile.setProfileID(app.profileId);
		recentProfile.setDate(System.currentTimeMillis());
		recentProfile.setDesc(app.getProfileDescriptionByProfileID(app.profileId));
		app.getRecentManager().insertRecentProfile(recentProfile);
		
		// Once we get the setup line it is time to display and start to be used			
		if(app.doSetup(this,ldapData.get("first_name"),ldapData.get("last_name"),ldapData.get("mail"),ldapData.get("randompassword"),true)){

			// TutorialPage opens before doStartup runs; doPreSeed later waits on the tutorial flag
			// before opening the home page.
			Intent i = new Intent(SetupCredentialsSSOViewController.this,TutorialPage.class);
			this.startActivity(i);

			this.runOnUiThread(showSplash);

			if(app.doStartup(SetupCredentialsSSOViewController.this, true, true)){
				runOnUiThread(setupReturnRunStartup);
			}else{
				runOnUiThread(setupReturnRun);
			}	
			
		}else{
			runOnUiThread(setupReturnRun);
		}

	}

	/**
	 * Reveals the splash layout and hides the action bar; it touches views, so doSetupAndStartup
	 * posts it with runOnUiThread.
	 */
	private Runnable showSplash = new Runnable(){
		public void run(){
			RelativeLayout splashContainer = (RelativeLayout)findViewById(R.id.rlSplashContainer);
			splashContainer.setVisibility(View.VISIBLE);
			getSupportActionBar().hide();
		}
	};

	private void displaySplash() 
	{


	}


	// message handlers

	// this is used to handle the runnable being returned from the main call being made
	private Runnable setupReturnRun = new Runnable(){
		// Dismisses and clears the shared progress dialog; any exception from dismiss is ignored.
		public void run(){

			if(m_ProgressDialog != null){
				try {
					m_ProgressDialog.dismiss();
					m_ProgressDialog = null;
				} catch (Exception e) {}
			}
		}
	};
	
	private Runnable loginReturnRunStartup = new Runnable () {
		// Runs on the UI thread after a login with a mail value. For an AUTHGROUP group, a profile
		// with no roles is always allowed, and one with roles is allowed if any of its role names
		// equals a returned role. Any other type allows every profile. No allowed profile shows
		// the failure message, one continues into setup, and more open AvailableProfile.
		public void run () {
			cmApp app = (cmApp)getApplication();

			ArrayList<Object> profiles =  (ArrayList<Object>)profileGroup.get("profiles");
			ArrayList<Object> allowedprofiles = new ArrayList<Object>();

			if(((String)profileGroup.get("type")).equalsIgnoreCase("AUTHGROUP")){
				
				for (int i = 0; i < profiles.size(); i++) {
					HashMap<String, Object> profile = (HashMap<String, Object>) profiles.get(i);
					ArrayList<String> profileRoles = new ArrayList<String>();			

					// Get matching roles from profile
					if (profile.containsKey("matchingRoles")) {
						if (profile.get("matchingRoles") instanceof ArrayList) {
							profileRoles = (ArrayList<String>) profile
									.get("matchingRoles");
						} else {
							profileRoles = new ArrayList<String>();
							if (profile.get("matchingRoles") instanceof HashMap) {
								((ArrayList) profileRoles)
										.add(((HashMap<String, Object>) profile
												.get("matchingRoles"))
												.get("roleName"));
							}
						}
					}

					// If there are roles in the profile, check for match
					if (profileRoles.size() > 0) {
						boolean found = false;

						// Compare roles against returned auth roles
						for (String role : matchingRoles) {
							for (String prole : profileRoles) {
								if (role.equals(prole)) {
									allowedprofiles.add(profile);
									found = true;
									break;
								}
							}

							// break out when role has been found.
							if (found) {
								break;
							}
						}
					} else {
						
						// If there are no roles in the profile, add it anyway.
						allowedprofiles.add(profile);
					}				
				}
			}
			else{				
				// Copied so the allowed list is a separate list from the group's own "profiles"
				// list.
				allowedprofiles = new ArrayList<Object>(profiles);
			}
			
			// save auth roles list in app
			app.userAppRoles = new ArrayList<String>(matchingRoles);

			// check if roles are valid for only one profile
			if(allowedprofiles == null || allowedprofiles.size() < 1){
				
				// No profile matched: the progress dialog is closed before the group's failure
				// message appears.
				if(m_ProgressDialog != null){
					try {
						m_ProgressDialog.dismiss();
						m_ProgressDialog = null;
					} catch (Exception e) {}			
				}
				AlertDialog alert = new AlertDialog.Builder(SetupCredentialsSSOViewController.this)
					.setMessage((String)authInfo.get("authFailureMessage"))
					.setPositiveButton(DataHelper.getDatabaseString("OK"), null).show();
			}
			else if(allowedprofiles.size() == 1){

				HashMap<String,Object> profile = (HashMap<String,Object>)allowedprofiles.get(0);
				// The single allowed profile becomes the app's current profile before it is
				// recorded as recent.
				app.profileId = (String)profile.get("profileId");
				
				RecentProfile recentProfile = new RecentProfile();
				recentProfile.setProfileID(app.profileId);
				recentProfile.setDate(System.currentTimeMillis());
				recentProfile.setDesc(app.getProfileDescriptionByProfileID(app.profileId));
				app.getRecentManager().insertRecentProfile(recentProfile);
				
				// Resets profile-dependent app state: language pack switched, cached feeds cleared
				// with a last-update of 0, and startup data loaded for the new profileId.
				app.hasUsedLDAPProfile=true;	
				app.switchLanguagePack();				
				app.availableFeeds = null;
				app.availableFeedsLUD = 0;
				app.startupData = app.dh.getStartupData(app.profileId);
				
				displaySplash();

				// now run setup and startup in the background
				Runnable setupunnable =  new Runnable(){
					public void run(){
						doSetupAndStartup();
					}
				};				
				// doSetupAndStartup runs off the UI thread and posts its own UI steps back; the
				// progress dialog stays up meanwhile.
				Thread thread =  new Thread(null, setupunnable, "setupStartupBackground");
				thread.start();
			}
			else{
				// display profile picker
				app.tbd.put("UNIAUTHSETUP", SetupCredentialsSSOViewController.this);
									
				// Dismiss progress dialog
				if(m_ProgressDialog != null){
					try {
						m_ProgressDialog.dismiss();
						m_ProgressDialog = null;
					} catch (Exception e) {}			
				}
	
				Intent i = new Intent(SetupCredentialsSSOViewController.this,AvailableProfile.class);
				
				// The picker gets the group's position, recomputed with indexOf, plus the user's
				// mail, names and generated password from ldapData.
				int index = app.profileGroups.indexOf(profileGroup);
				
				i.putExtra("profileGroupIndex", index);
				i.putExtra("email", (String)ldapData.get("mail"));
				i.putExtra("firstname", (String)ldapData.get("first_name"));
				i.putExtra("lastname", (String)ldapData.get("last_name"));
				i.putExtra("password", (String)ldapData.get("randompassword"));
		
				SetupCredentialsSSOViewController.this.startActivity(i);

			}
		}
	};
	
	
	// this is used to handle the runnable being returned from the main call being made
	private Runnable setupReturnRunStartup = new Runnable(){
		// Replaces any open dialog with a horizontal, non-cancelable dialog starting at 0.
		// doPreSeed passes it to doPreSeedImages on its own preSeedImages thread.
		public void run(){

			if(m_ProgressDialog != null){
				try {
					m_ProgressDialog.dismiss();
					m_ProgressDialog = null;
				} catch (Exception e) {}			
			}

			m_ProgressDialog = new ProgressDialog(SetupCredentialsSSOViewController.this);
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
			Thread preloadthread = new Thread(null,preseedRunnable, "preSeedImages");
			preloadthread.start();

		}
	};

	// this is used to handle the runnable being returned from the main call being made
	private Runnable setupReturnRunHomepage = new Runnable(){
		// The last step of setup: closes the dialog, registers this activity under "UNIAUTHSETUP",
		// opens FragmentHolder and clears the app's history list.
		public void run(){
			cmApp app = (cmApp)getApplication();


			if(m_ProgressDialog != null){
				try {
					m_ProgressDialog.dismiss();
					m_ProgressDialog = null;
				} catch (Exception e) {}			
			}
			app.tbd.put("UNIAUTHSETUP", SetupCredentialsSSOViewController.this);

			Intent i = new Intent(SetupCredentialsSSOViewController.this, FragmentHolder.class);
			SetupCredentialsSSOViewController.this.startActivity(i);
			app.clearHistoryList();
		}
	};

	@Override
    public void onBackPressed() {
        // Drops this activity's "UNIAUTHSETUP" entry before the default back handling, so app.tbd
        // no longer refers to it after the user leaves.
        cmApp app = (cmApp)getApplication();
        app.tbd.remove("UNIAUTHSETUP");
        super.onBackPressed();
    }
}
