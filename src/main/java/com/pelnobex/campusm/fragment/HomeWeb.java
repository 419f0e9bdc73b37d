package com.pelnobex.campusm.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.StaffsEnterStudentDetails;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmActionBroker;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.recent.RecentMenuItem;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeWeb extends Fragment implements Observer {
	/**
	 * Default page address. setupFirstRun and refreshHomeWebView overwrite it from "webHost".
	 * Because it is static, the last value set carries over to any later instance of this
	 * fragment.
	 */
	private static String menuURL = "http://campusm.net/campusm/native";
	/**
	 * Address of the page this fragment last loaded itself. The type 7 "ready" check compares its
	 * host with menuURL before sending state.
	 */
	private String pageURL = null;
	protected static Bitmap screenShotForSharing = null;
	private WebView menuwebview;
	/**
	 * Copy of the entries in app.menu, each a HashMap with keys such as "code", "menuRefCode" and
	 * "desc". doMenuItem, findMenuIndex and findMenuIndexFromMCode take positions in this list.
	 */
	private ArrayList<Object> menuItems;
	private cmApp app;
	private ActionBroker actionBroker;
	/**
	 * Created on the UI thread in onCreateView, so Runnables posted to it from worker threads run
	 * on the main thread, where the WebView must be touched.
	 */
	private Handler handler;
	private View v;
	/**
	 * Empty until setupWebView fills it in. clearWebViewCache deletes the contents of this folder.
	 */
	private String webCache_Folder = "";

	@Override
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflating with a null parent means the container's layout parameters are not applied to
		// the root view.
		v = inflater.inflate(R.layout.fragment_home, null);

		handler = new Handler();
		app = (cmApp) getActivity().getApplication();
		actionBroker = new ActionBroker(getActivity());

		// Must come after app, actionBroker and v are set: it reads startupData, calls refreshMenu
		// (which uses actionBroker) and finds the WebView inside v.
		setupFirstRun();

		// java.util.Observable does not add the same observer twice. A view re-created on this
		// retained fragment therefore does not double the notifications.
		cmApp.pgDownloading.addObserver(this);
		cmApp.locDownloading.addObserver(this);

		// A retained instance survives configuration changes, so onDestroy (and its deleteObserver
		// calls) does not run on rotation.
		setRetainInstance(true);

		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters here so the shared download trackers stop calling update() once the fragment
		// is gone.
		cmApp.pgDownloading.deleteObserver(this);
		cmApp.locDownloading.deleteObserver(this);

		Dbg.e("HOMEWEB", "Home menu was destroyed.");
	}

	@SuppressLint("NewApi")
	public void onResume() {
		super.onResume();
		Utils.logHeap(this.getClass());
		((FragmentHolder) getActivity()).getSupportActionBar().setTitle(app.appName);

		// Pairs with stopSync in onPause. The instance exists by now because setupWebView calls
		// createInstance during onCreateView, which runs before onResume.
		CookieSyncManager.getInstance().startSync();

	}

	public void onPause() {
		super.onPause();
		CookieSyncManager.getInstance().stopSync();
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void setJavaScriptExecution(boolean state) {
		if (menuwebview != null) {
			menuwebview.getSettings().setJavaScriptEnabled(state);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void setupFirstRun() {
		// Builds the page address from "webHost" whether or not it already ends in a slash. For
		// example, "H/" and "H" both give "H/campusm/android". A missing or null value keeps the
		// current menuURL.
		if (app.startupData.containsKey("webHost")) {
			String webhost = app.startupData.get("webHost");
			if (webhost != null) {
				if (webhost.endsWith("/")) {
					menuURL = webhost + "campusm/android";
				} else {
					menuURL = webhost + "/campusm/android";
				}
			}
		}

		// Must be allocated before refreshMenu, which clears it and fills it from app.menu.
		menuItems = new ArrayList<Object>();
		refreshMenu();
		// Starts loading the page. The launch-argument handling below runs right after the load is
		// requested, without waiting for it to finish.
		setupWebView();

		// Each launch key is checked on its own, so one argument bundle can trigger several of the
		// handlers below in the order written.
		Bundle extras = getArguments();
		if ((extras != null) && (extras.containsKey("updateNotification"))) {
			boolean isUpdateNotification = extras.getBoolean("updateNotification");
			// Target 8 is the same screen the "updates" subtype opens in onClick.
			if (isUpdateNotification) {
				((FragmentHolder) getActivity()).navigate(8, null);
			}
		}

		if ((extras != null) && (extras.containsKey("alertnotification"))) {
			boolean isNotification = extras.getBoolean("alertnotification");
			if (isNotification) {
				Runnable loadDataRunnable = new Runnable() {
					public void run() {
						app.doStartup(getActivity(), false, true);
					}
				};

				// doStartup runs on a named worker thread at minimum priority, so the UI thread is
				// not blocked.
				Thread thread = new Thread(null, loadDataRunnable, "startupBackground");
				thread.setPriority(Thread.MIN_PRIORITY);
				thread.start();
			}
		}

		if (extras != null && extras.containsKey("recentMenu")) {
			RecentMenuItem recentMenu = (RecentMenuItem) extras.get("recentMenu");
			// The menu lookup is deferred by 500 ms inside redirectToRecentMenu. A recent item not
			// found in menuItems leads to no action.
			redirectToRecentMenu(recentMenu);
		}

		if (extras != null && extras.containsKey("nfcnotification")) {
			boolean isNFC = extras.getBoolean("nfcnotification");
			if (isNFC) {
				String nfcurl = extras.getString("nfcurl");
				// The NFC URL is passed on to cmApp.doExternalAction as received.
				cmApp.doExternalAction(getActivity(), nfcurl);
			}
		}

		if ((extras != null) && (extras.containsKey("action"))) {
			doAction(extras);
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {
		menuwebview = (WebView) v.findViewById(R.id.webview);

		// Apply web2BackgroundColor to homeweb webview, if available
		if ((app.startupData != null) && (app.startupData.containsKey("web2Data"))
				&& (app.startupData.get("web2Data") != null)) {

			// Each entry is split on ":", and only entries named "backgroundColor" are used,
			// taking the second segment as the colour. A bad colour name makes Color.parseColor
			// throw, and an entry with no colon fails on vals[1]. Both happen inside the try, so
			// the default background stays.
			String[] web2Data = FragmentHolder.parseBaseJson(app.startupData.get("web2Data"));

			for (int i = 0; i < web2Data.length; i++) {
				String[] vals = web2Data[i].split(":");
				if (vals[0].equals("backgroundColor")) {
					try {
						int backgroundColour = Color.parseColor(vals[1]);
						menuwebview.setBackgroundColor(backgroundColour);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		// createInstance must come before any getInstance call, including the one in onResume.
		CookieSyncManager.createInstance(getActivity());
		CookieSyncManager.getInstance().startSync();

		WebSettings webSettings = menuwebview.getSettings();		// Get Web Settings
		webSettings.setJavaScriptEnabled(true);						// Enable Javascript
		webSettings.setDomStorageEnabled(true);						// Allow Local storage in webview
		webSettings.setDatabaseEnabled(true);
		// Cached copies are used even when expired, and the network is used only when nothing is
		// cached. A fresh copy therefore needs the cache clearing done in refreshHomeWebView.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webSettings.setDatabasePath(getActivity().getFilesDir().getAbsolutePath() + getActivity().getPackageName() + "/databases/");
		
		menuwebview.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, 
					long estimatedSize,long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
			{
				// Grants 5 * 1024 * 1024 = 5,242,880 bytes for the database, whatever
				// estimatedSize asks for.
				quotaUpdater.updateQuota(5 * 1024 * 1024);
			}
		});

		// The same folder that clearWebViewCache empties when the page is refreshed.
		webCache_Folder  = getActivity().getApplicationContext().getCacheDir().getAbsolutePath() + "/webAppcache";
		
		webSettings.setAppCachePath(webCache_Folder); // Cache Directory
		webSettings.setAllowFileAccess(true);
		webSettings.setAppCacheEnabled(true);

		menuwebview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		// Set WebViewClient to handle URLs
		menuwebview.setWebViewClient(new WebViewClient() {
			// Last URL handled by shouldOverrideUrlLoading. On SDK 10 and below, a second request
			// for the same URL is skipped and this is reset to null.
			private String currentRedirectURL = null;
			
			@SuppressLint("NewApi")
			@Override
          public void onPageFinished(WebView view, String url) {
          	Dbg.d("HOMEWEB", "Finished Loading url:" + url);
          	// One-shot flag on the shared app object. It is cleared before the reload is
          	// scheduled, so each time it is set it causes exactly one reload.
          	if (app.isNeedReloadHomePage){
	          	app.isNeedReloadHomePage = false;
	          	
	          	if (menuwebview != null){
	          		// Waits 5000 ms on a worker thread, then posts the reload through handler so
	          		// that reload runs on the UI thread.
	          		new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									Thread.sleep(5000);
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								Dbg.d("HOMEWEB", "Do update HomeWeb");
								
								handler.post(new Runnable(){
									@Override
									public void run() {
										menuwebview.reload();								
									}
								});
							}
						}).start();
	          	}
          	}
       	}
			
			@Override
          public void onPageStarted(WebView view, String url, Bitmap icon) {
          	Dbg.d("HOMEWEB", "Loading URL: " +url);
          	if (url.startsWith("campusm://")) {
          		view.stopLoading();

          		Bundle menubundle = cmActionBroker.getBundleFromURL(url);
          		doAction(menubundle);
		      }

       	}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true means the URL was handled here. The only false return is for
				// "about:blank", which the WebView then loads itself. Other web URLs are loaded
				// explicitly below.
				Dbg.d("HOMEWEB", "Overriding url: " + url);

				boolean result = true;

				// On SDK above 10 every URL enters this branch. On 10 and below, repeats of one
				// URL alternate: for A, A, A the first is handled, the second only resets
				// currentRedirectURL, and the third is handled again.
				if (!url.equals(currentRedirectURL) || Build.VERSION.SDK_INT > 10) {
					// Matches the scheme anywhere in the URL, not only at its start.
					if (url.contains("campusm://")) {
						// Tries the current parser first and falls back to the legacy format only
						// when the current one returns null.
						ActionBroker.ActionInstance curAction = actionBroker.parseUrlAction(url, true);
						if (curAction == null) {
							curAction = actionBroker.parseUrlActionLegacy(url);
						}

						// Any exception from refreshing the recents list is swallowed, so it
						// cannot stop the action below from running.
						try{
							((FragmentHolder) getActivity()).refreshRecents();
						}catch(Exception e){
							
						}
						
						if (curAction != null) {
							// Type 7 with "type" = "ready" sends state to the callback named in
							// "setState", but only while pageURL is on the same host as menuURL.
							if (curAction.getType() == 7) {

								if (curAction.getExtras().getString("type").equals("ready") && NetworkHelper.isSameHost(pageURL, menuURL)) {
									String callbackMethod = curAction.getExtras().getString("setState");

									sendDataToWebview(callbackMethod);
								}
							} else if (curAction.getType() == 8) {
								// Type 8 credential requests prefer a non-empty "authID" over
								// "serviceName". When both are empty, sendCredentials receives two
								// nulls and sends nothing.
								if (curAction.getExtras().getString("type").equals("credentials")) {
									String callbackMethod = curAction.getExtras().getString("callback");
									String authID = null;
									String serviceName = null;
									if ((curAction.getExtras().getString("authID") != null) && (!"".equals(curAction.getExtras().getString("authID")))) {
										authID = curAction.getExtras().getString("authID");
									} else if ((curAction.getExtras().getString("serviceName") != null) && (!"".equals(curAction.getExtras().getString("serviceName")))) {
										serviceName = curAction.getExtras().getString("serviceName");
									}
									sendCredentials(callbackMethod, authID, serviceName);
								}
							}else {
								// All other action types are passed to the hosting activity. A
								// failure there is printed and does not escape the WebView
								// callback.
								try {
									((FragmentHolder) getActivity()).performAction(curAction);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}

					} else {
						if (url.equals("about:blank")) {
							return false;
						} else {
							// pageURL is set before loading so that a later "ready" check compares
							// against the page now being loaded.
							pageURL = url;
							menuwebview.loadUrl(url);
						}
					}

					// Remembers the handled URL for the SDK 10 and below duplicate check above.
					currentRedirectURL = url;
				} else {
					currentRedirectURL = null;
				}

				return result;
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any certificate error cancels the load.
				handler.cancel();
			}

		});

		// Initial load. menuURL has already been updated from "webHost" by setupFirstRun.
		pageURL = menuURL;
		menuwebview.loadUrl(menuURL);
	}

	/**
	 * Dispatches on the "action" value, reading parameters from "action_*" keys. An unknown or
	 * missing action does nothing.
	 */
	private void doAction(Bundle extras) {
		String action = extras.getString("action");
		String desc = extras.getString("action_desc");

		if ("openurl".equals(action)) {
			Bundle args = new Bundle();
			args.putString("url", extras.getString("action_url"));
			args.putString("title", desc);

			((FragmentHolder) getActivity()).navigate(17, args);
		} else if ("menu".equals(action)) {
			if (extras.containsKey("action_menucode")) {
				// Matches on the item's "code" field. When there is no match it gets -1, and
				// doMenuItem then does nothing.
				int menuIndex = findMenuIndexFromMCode(extras.getString("action_menucode"));

				doMenuItem(menuIndex, -1);
			}
		} else if ("pocketguide".equals(action)) {
			if (extras.containsKey("action_menucode")) {
				Bundle args = new Bundle();
				args.putString("title", desc);
				args.putString("menuCode", extras.getString("action_menucode"));

				((FragmentHolder) getActivity()).navigate(6, args);
			} else if (extras.containsKey("action_pg_code")) {
				// Only the first pocket guide item returned for the code is used.
				HashMap<String, Object> testMap = null;
				ArrayList<Object> items = app.dh.getPGItemsFromItemNo(extras.getString("action_pg_code"),
						app.profileId);
				if (items.size() > 0) {
					testMap = (HashMap<String, Object>) items.get(0);
				}
				if (testMap != null) {
					String itemHTML = app.dh.getContentForItemNo((String) testMap.get("itemNo"), app.profileId);
					// With no stored HTML, the item's URL decides the viewer by extension:
					// ".pdf"/".PDF" is downloaded and opened, ".mp3" goes to an audio app,
					// ".mp4"/".3gp" goes to a video app, and anything else opens target 17.
					if ((itemHTML == null) || (itemHTML.equals(""))) {

						String url = (String) testMap.get("url");
						if (url.endsWith(".pdf") || url.endsWith(".PDF")) { // open file from downloads
							NetworkHelper.downloadAndOpenFileWithURL(url, getActivity());
						} else {
							if (url.endsWith(".mp3")) { // open audio file in media app

								app.removeGoHomeListener();

								Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.parse(url), "audio/*");
								startActivity(intent);

							} else {
								if (url.endsWith(".mp4") || url.endsWith(".3gp")) { // open video in media app

									app.removeGoHomeListener();

									Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
									intent.setDataAndType(Uri.parse(url), "video/*");
									startActivity(intent);

								} else {
									Bundle args = new Bundle();
									args.putString("url", url);

									((FragmentHolder) getActivity()).navigate(17, args);
								}
							}
						}
					} else {
						Bundle args = new Bundle();
						args.putString("title", (String) testMap.get("desc"));
						args.putString("itemHTML", itemHTML);
						args.putString("itemCSS", (String) testMap.get("stylesheet"));
						args.putString("itemNo", (String) testMap.get("itemNo"));

						((FragmentHolder) getActivity()).navigate(7, args);
					}
				} else {
					// When no item matches the code, the code is opened as a pocket guide menu
					// instead (target 6).
					Bundle args = new Bundle();
					args.putString("title", desc);
					args.putString("menuCode", extras.getString("action_pg_code"));

					((FragmentHolder) getActivity()).navigate(6, args);
				}
			}
		} else if ("loadaek".equals(action)) {
			Bundle args = new Bundle();
			args.putString("code", extras.getString("action_toolbar"));
			args.putString("desc", desc);

			if (extras.containsKey("action_sid")) {
				args.putString("serviceAccessId", extras.getString("action_sid"));
			}
			if (extras.containsKey("action_extra_params")) {
				args.putString("extra_params", extras.getString("action_extra_params"));
			}

			((FragmentHolder) getActivity()).navigate(16, args);
		} else if ("uniloc".equals(action)) {
			// Stores the found location as app.linkItem and records a page hit. This branch does
			// not navigate.
			HashMap<String, String> item = app.dh.getLocFromPosCode(extras.getString("posCode"), app.profileId);
			if (item != null) {
				app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Locations");
				app.linkItem = item;
			}
		} else if ("message".equals(action)) {
			// Sends state only when both "action_type" and "action_setState" are present and the
			// type is "ready".
			if (extras.containsKey("action_type")) {
				if (extras.containsKey("action_setState")) {
					if ("ready".equals(extras.getString("action_type"))) {
						String callbackMethod = extras.getString("action_setState");
						sendDataToWebview(callbackMethod);
					}
				}
			}
		} else if ("alerts".equals(action)) {
			Bundle args = new Bundle();
			// "selectedAlert" is optional. Without it, the alerts screen opens with an empty
			// argument bundle.
			if (extras.containsKey("selectedAlert")) {
				args.putString("selectedAlert", extras.getString("selectedAlert"));
			}
			((FragmentHolder) getActivity()).navigate(14, args);
		}
	}

	/**
	 * Replies only when "webHost" is set and the WebView's current URL both starts with it and is
	 * on the same host. authID, when given, takes precedence over serviceName.
	 */
	private void sendCredentials(String callbackMethod, String authID, String serviceName) {
		if (app.startupData.containsKey("webHost")) {
			String webhost = app.startupData.get("webHost");
			String wvURL = menuwebview.getUrl();
			if (wvURL.startsWith(webhost) && NetworkHelper.isSameHost(wvURL, webhost)) {
				if ((authID != null) || (serviceName != null)) {
					HashMap<String, String> credObj;
					if (authID != null) {
						credObj = app.getCredentialsForServiceWithUserId(authID, null);
					} else {
						credObj = app.getCredentialsForService(serviceName, null);
					}
					try {
						JSONObject topObject = new JSONObject();
						// When no stored credentials are found, empty strings are sent, so the
						// page callback is still called.
						if (credObj != null) {
							topObject.put("username", credObj.get("username"));
							topObject.put("password", credObj.get("password"));
						} else {
							topObject.put("username", "");
							topObject.put("password", "");
						}

						// For a callback "f", the result looks like
						// javascript:f({"username":"u","password":"p"}); and runs in the page when
						// loaded. Exceptions while building it are ignored and nothing is sent.
						String jsonPayload = "javascript:" + callbackMethod + "(" + topObject.toString() + ");";
						Dbg.v("HOMEWEB - CREDENTIALS", callbackMethod);
						if (menuwebview != null) {
							menuwebview.loadUrl(jsonPayload);
						}
					} catch (Exception e) {

					}
				}
			}
		}
	}

	@SuppressLint("NewApi")
	private void sendDataToWebview(String callback) {
		refreshMenu();

		try {
			JSONObject topObject = new JSONObject();
			topObject.put("personID", app.personId);
			topObject.put("profileID", app.profileId);
			topObject.put("orgCode", app.defaults.getProperty("orgCode"));
			topObject.put("email", app.email);
			topObject.put("colours", "");

			HashMap<String, String> startup = app.startupData;
			// These defaults are shared with the profile block below. An empty profile value
			// therefore keeps whatever the global block chose, or "{}".
			String web2data = "{}";
			String tileStyle = "{}";

			// The web2Data block is added only when "web2Data" is non-null. A "tileStyle" value on
			// its own is not sent.
			if (app.startupData.get("web2Data") != null) {

				if ((app.startupData.get("web2Data") != null) && (!"".equals(app.startupData.get("web2Data")))) {
					web2data = app.startupData.get("web2Data");
				}

				if ((app.startupData.get("tileStyle") != null) && (!"".equals(app.startupData.get("tileStyle")))) {
					tileStyle = app.startupData.get("tileStyle");
				}

				Dbg.e("JSON", tileStyle);

				JSONObject web2Object = new JSONObject();
				// Both values are put in as strings, so the page receives JSON text nested inside
				// a JSON string, not parsed objects.
				web2Object.put("web2Data", web2data);
				web2Object.put("tileStyle", tileStyle);

				topObject.put("web2Data", web2Object);

			}

			if (app.startupData.get("profileWeb2Data") != null) {

				if ((app.startupData.get("profileWeb2Data") != null) && (!"".equals(app.startupData.get("profileWeb2Data")))) {
					web2data = app.startupData.get("profileWeb2Data");
				}

				if ((app.startupData.get("profileTileStyle") != null) && (!"".equals(app.startupData.get("profileTileStyle")))) {
					tileStyle = app.startupData.get("profileTileStyle");
				}

				JSONObject profileWeb2Object = new JSONObject();
				profileWeb2Object.put("web2Data", web2data);
				profileWeb2Object.put("tileStyle", tileStyle);

				topObject.put("profileWeb2Data", profileWeb2Object);

			}

			// In org.json, putting a null value removes the key, so a missing timestamp is left
			// out of the payload, not sent as null.
			topObject.put("web2DataLastUpdated", app.startupData.get("web2DataLastUpdated"));
			topObject.put("platform", app.defaults.getProperty("platform"));
			topObject.put("servicesUpd", app.startupData.get("servicesLastUpdated"));

			if (menuItems != null) {
				JSONArray menuArray = new JSONArray();
				// Each menu entry is copied with a fixed set of twelve keys. A missing value
				// becomes "".
				for (int i = 0; i < menuItems.size(); i++) {
					JSONObject mitemObj = new JSONObject();
					HashMap<String, String> mitem = (HashMap<String, String>) menuItems.get(i);

					mitemObj.put("desc", mitem.get("desc") != null ? mitem.get("desc") : "");
					mitemObj.put("code", mitem.get("code") != null ? mitem.get("code") : "");
					mitemObj.put("menuRefCode", mitem.get("menuRefCode") != null ? mitem.get("menuRefCode") : "");
					mitemObj.put("order", mitem.get("order") != null ? mitem.get("order") : "");
					mitemObj.put("img", mitem.get("img") != null ? mitem.get("img") : "");
					mitemObj.put("gridImg", mitem.get("gridImg") != null ? mitem.get("gridImg") : "");
					mitemObj.put("mapCode", mitem.get("mapCode") != null ? mitem.get("mapCode") : "");
					mitemObj.put("locationCode", mitem.get("locationCode") != null ? mitem.get("locationCode") : "");
					mitemObj.put("serviceAccessId", mitem.get("serviceAccessId") != null ? mitem.get("serviceAccessId") : "");
					mitemObj.put("aekCode", mitem.get("aekCode") != null ? mitem.get("aekCode") : "");
					mitemObj.put("web2Data", mitem.get("web2Data") != null ? mitem.get("web2Data") : "");
					mitemObj.put("tileStyle", mitem.get("tileStyle") != null ? mitem.get("tileStyle") : "");

					// A PG or LOC tile is marked "loading" while its tracker is downloading. Both
					// trackers are observed by this fragment, so when a download finishes, the
					// next send leaves the flag off.
					if ("PG".equals(mitem.get("menuRefCode"))) {
						if (cmApp.pgDownloading.isDownloading()) {
							mitemObj.put("loading", "Y");
						}
					}
					if ("LOC".equals(mitem.get("menuRefCode"))) {
						if (cmApp.locDownloading.isDownloading()) {
							mitemObj.put("loading", "Y");
						}
					}

					menuArray.put(mitemObj);
				}

				topObject.put("menu", menuArray);
			}

			if (app.hpNews != null) {
				JSONArray hpNewsArray = new JSONArray();
				for (int i = 0; i < app.hpNews.size(); i++) {
					// Each news map is copied into its own JSONObject. The adverts below are
					// copied the same way.
					JSONObject mitemObj = new JSONObject((Map) app.hpNews.get(i));
					hpNewsArray.put(mitemObj);
				}

				topObject.put("feeds", hpNewsArray);
			}

			if (app.adverts != null) {
				JSONArray advertsArray = new JSONArray();
				for (int i = 0; i < app.adverts.size(); i++) {
					JSONObject mitemObj = new JSONObject((Map) app.adverts.get(i));
					advertsArray.put(mitemObj);
				}

				topObject.put("adverts", advertsArray);
			}

			// Thirteen colour settings from startup data. Any missing key is sent as "".
			JSONObject hpColorsObject = new JSONObject();
			hpColorsObject.put("headerBackgroundStartColor", (app.startupData.get("headerBackgroundStartColor") != null ? (String) app.startupData.get("headerBackgroundStartColor") : ""));
			hpColorsObject.put("headerBackgroundMidColor", (app.startupData.get("headerBackgroundMidColor") != null ? (String) app.startupData.get("headerBackgroundMidColor") : ""));
			hpColorsObject.put("headerBackgroundEndColor", (app.startupData.get("headerBackgroundEndColor") != null ? (String) app.startupData.get("headerBackgroundEndColor") : ""));
			hpColorsObject.put("headerBackgroundDirection", (app.startupData.get("headerBackgroundDirection") != null ? (String) app.startupData.get("headerBackgroundDirection") : ""));
			hpColorsObject.put("headerBannerSepColor", (app.startupData.get("headerBannerSepColor") != null ? (String) app.startupData.get("headerBannerSepColor") : ""));
			hpColorsObject.put("menuButtonStartColor", (app.startupData.get("menuButtonStartColor") != null ? (String) app.startupData.get("menuButtonStartColor") : ""));
			hpColorsObject.put("menuButtonMidColor", (app.startupData.get("menuButtonMidColor") != null ? (String) app.startupData.get("menuButtonMidColor") : ""));
			hpColorsObject.put("menuButtonEndColor", (app.startupData.get("menuButtonEndColor") != null ? (String) app.startupData.get("menuButtonEndColor") : ""));
			hpColorsObject.put("menuButtonDirection", (app.startupData.get("menuButtonDirection") != null ? (String) app.startupData.get("menuButtonDirection") : ""));
			hpColorsObject.put("subHeaderStartColor", (app.startupData.get("subHeaderStartColor") != null ? (String) app.startupData.get("subHeaderStartColor") : ""));
			hpColorsObject.put("subHeaderMidColor", (app.startupData.get("subHeaderMidColor") != null ? (String) app.startupData.get("subHeaderMidColor") : ""));
			hpColorsObject.put("subHeaderEndColor", (app.startupData.get("subHeaderEndColor") != null ? (String) app.startupData.get("subHeaderEndColor") : ""));
			hpColorsObject.put("subHeaderDirection", (app.startupData.get("subHeaderDirection") != null ? (String) app.startupData.get("subHeaderDirection") : ""));

			topObject.put("homepageColors", hpColorsObject);

			String jsonPayload = "javascript:" + callback + "(" + topObject.toString() + ");";

			if (menuwebview != null) {
				// evaluateJavascript exists from API 19. Older devices run the same text through
				// loadUrl.
				if (android.os.Build.VERSION.SDK_INT < 19) {
					menuwebview.loadUrl(jsonPayload);
				} else {
					menuwebview.evaluateJavascript(jsonPayload, null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The spinner is hidden after the first state send, whether or not that send succeeded.
		ProgressBar pbLoading = (ProgressBar) v.findViewById(R.id.pbLoading);
		pbLoading.setVisibility(View.GONE);
	}

	private void redirectToRecentMenu(final RecentMenuItem recentMenuItem) {
		// Waits 500 ms on a worker thread, then finds and opens the item on the UI thread through
		// handler.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				handler.post(new Runnable() {
					@Override
					public void run() {
						int menuIndex = findMenuIndex(recentMenuItem);
						doMenuItem(menuIndex, -1);
					}
				});
			}
		}).start();
	}

	private int findMenuIndex(RecentMenuItem recentMenuItem) {
		for (int i = 0; i < menuItems.size(); i++) {
			HashMap<String, Object> menuItem = (HashMap<String, Object>) menuItems.get(i);
			String code = (String) menuItem.get("menuRefCode");
			String desc = (String) menuItem.get("desc");

			// An item matches only if both menuRefCode and desc are equal. The first match wins,
			// and -1 means none.
			boolean isSame = recentMenuItem.getCode().equals(code) & recentMenuItem.getDesc().equals(desc);
			if (isSame) {
				return i;
			}
		}

		return -1;
	}

	/*
	 * Find the toolbar by menuRefCode (menu identifier).
	 */
	private int findMenuIndexFromCode(String mcode) {
		// Returns the first position whose menuRefCode equals mcode, or -1. mcode must be
		// non-null, since equals is called on it.
		for (int i = 0; i < menuItems.size(); i++) {
			HashMap<String, Object> menuItem = (HashMap<String, Object>) menuItems.get(i);
			String code = (String) menuItem.get("menuRefCode");

			if (mcode.equals(code)) {
				return i;
			}
		}

		return -1;
	}

	/*
	 * Find the toolbar by code (toolbar identifier).
	 */
	private int findMenuIndexFromMCode(String mcode) {
		// Same search keyed on the "code" field. mcode must be non-null here as well.
		for (int i = 0; i < menuItems.size(); i++) {
			HashMap<String, Object> menuItem = (HashMap<String, Object>) menuItems.get(i);
			String code = (String) menuItem.get("code");

			if (mcode.equals(code)) {
				return i;
			}
		}

		return -1;
	}

	public void refreshMenu() {
		// A null app.menu leaves the previous list unchanged. Otherwise the list is replaced with
		// app.menu's entries in the same order, which doMenuItem depends on.
		if (app.menu != null) {
			menuItems.clear();

			for (int i = 0; i < app.menu.size(); i++) {
				menuItems.add(app.menu.get(i));
			}
		}

		if (actionBroker != null) {
			actionBroker.refreshMenu();
		}
	}

	public void refreshHomeViewFragmentWebContent() {
		// Can be called from any thread. It uses the same page callback name as update().
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				sendDataToWebview("CampusM.page.setState");
			}
		});
	}

	public void refreshHomeWebView() {
		Dbg.d("STARTUPHELPER", "================================RefreshHomeWebView");

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Stops the current load and clears both the WebView cache and the app cache
				// folder, so LOAD_CACHE_ELSE_NETWORK has nothing cached and fetches a fresh page.
				menuwebview.stopLoading();
				menuwebview.clearCache(true);
				menuwebview.clearHistory();
				
				clearWebViewCache();

				// Rebuilds menuURL the same way setupFirstRun does, in case "webHost" has changed.
				if (app.startupData.containsKey("webHost")) {
					String webhost = app.startupData.get("webHost");
					if (webhost != null) {
						if (webhost.endsWith("/")) {
							menuURL = webhost + "campusm/android";
						} else {
							menuURL = webhost + "/campusm/android";
						}
					}
				}

				pageURL = menuURL;
				menuwebview.loadUrl(menuURL);				
			}
		});
	}

	// private method to clear web view cache on refresh of the web page
	private void clearWebViewCache() {
		Dbg.v("STARTUPHELPER", webCache_Folder);

		File dir = new File(webCache_Folder);

		if ((dir != null) && dir.isDirectory()) {
			try {

				// Removes everything under the folder, but not the folder itself, using a stack
				// instead of recursion. For a file a and a folder s holding b: [a,s]; s will not
				// delete, so b is pushed → [a,s,b]; b is deleted → [a,s]; s now deletes → [a]; a
				// is deleted → [].
				ArrayList<File> stack = new ArrayList<File>();
				File[] children = dir.listFiles();
				for (File child : children) {
					stack.add(child);
				}

				while (stack.size() > 0) {
					File f = stack.get(stack.size() - 1);

					if (f.isDirectory()) {

						boolean empty = f.delete();
						if (!empty) {
							File[] tmp = f.listFiles();

							// Folder is not empty: push its contents onto the stack
							if (tmp.length != 0) {
								for (File t : tmp) {
									stack.add(t);
								}
							}
						} else {
							// Remove current folder from the stack since it is empty
							stack.remove(stack.size() - 1);
						}
					} else {
						// Remove current file and move to the next
						f.delete();
						stack.remove(stack.size() - 1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same walk as the instance version, for any path, and callable without a fragment.
	 */
	public static void clearWebViewCache(String path) {
		Dbg.v("STARTUPHELPER", path);

		File dir = new File(path);

		if ((dir != null) && dir.isDirectory()) {
			try {

				ArrayList<File> stack = new ArrayList<File>();
				File[] children = dir.listFiles();
				for (File child : children) {
					stack.add(child);
				}

				while (stack.size() > 0) {
					File f = stack.get(stack.size() - 1);

					if (f.isDirectory()) {

						boolean empty = f.delete();
						if (!empty) {
							File[] tmp = f.listFiles();

							// Folder is not empty: push its contents onto the stack
							if (tmp.length != 0) {
								for (File t : tmp) {
									stack.add(t);
								}
							}
						} else {
							// Remove current folder from the stack since it is empty
							stack.remove(stack.size() - 1);
						}
					} else {
						// Remove current file and move to the next
						f.delete();
						stack.remove(stack.size() - 1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * An advertIndex of 0 or more replaces menuIndex with the position in app.menu whose "code"
	 * equals the advert's "menuCode". That position is then used on menuItems, which refreshMenu
	 * keeps in the same order. If no item matches, menuIndex keeps the value passed in.
	 */
	private void doMenuItem(int menuIndex, int advertIndex) {
		String hasToolbar = "N";
		if (advertIndex >= 0) {
			String menu_code = ((HashMap<String, String>) app.adverts.get(advertIndex)).get("menuCode");
			for (int i = 0; i < app.menu.size(); i++) {
				HashMap<String, String> item = (HashMap<String, String>) app.menu.get(i);
				if (item.get("code").equals(menu_code)) {
					menuIndex = i;
					break;
				}
			}
		}

		// A negative index does nothing. Otherwise the item is recorded as a recent menu and as a
		// menu hit, then opened according to its menuRefCode.
		if (menuIndex >= 0) {
			// recentMenu Data
			HashMap<String, Object> menuItem = (HashMap<String, Object>) menuItems.get(menuIndex);

			// get data from the cell
			String code = (String) menuItem.get("menuRefCode");
			String aekCode = (String) menuItem.get("aekCode");
			String desc = (String) menuItem.get("desc");
			String mcode = (String) menuItem.get("code");
			String sid = (String) menuItem.get("serviceAccessId");
			String mapCode = (String) menuItem.get("mapCode");
			String locCode = (String) menuItem.get("locationCode");
			if (menuItem.containsKey("webUIToolbar")) {
				hasToolbar = (String) menuItem.get("webUIToolbar");
			}

			// Null fields are stored as "" in the recent entry. mcode is stored as it is.
			RecentMenuItem recentMenuItem = new RecentMenuItem();
			recentMenuItem.setCode(code == null ? "" : code);
			recentMenuItem.setAekcode(aekCode == null ? "" : aekCode);
			recentMenuItem.setSid(sid == null ? "" : sid);
			recentMenuItem.setMapcode(mapCode == null ? "" : mapCode);
			recentMenuItem.setDesc(desc == null ? "" : desc);
			recentMenuItem.setLocationCode(locCode == null ? "" : locCode);
			recentMenuItem.setDate(System.currentTimeMillis());
			HashMap<String, String> item = (HashMap<String, String>) menuItems.get(menuIndex);
			recentMenuItem.setGridImage(item.get("gridImg") == null ? "" : item.get("gridImg"));

			recentMenuItem.setProfileID(app.profileId);
			recentMenuItem.setMCode(mcode);
			app.getRecentManager().insertRecentTable(recentMenuItem, app.profileId);

			((FragmentHolder) getActivity()).refreshRecents();

			app.addHitToInsight(cmApp.INSIGHT_HIT_MENU, mcode);
			// Branch order matters. DIR, NEWS and ALERT are checked before the "AEK" test, and any
			// other code except CAL with aekCode "AEK" goes to target 16. For example, "MD" with
			// "AEK" is caught by the AEK branch.
			if (code.equals("DIR")) {
				Bundle args = new Bundle();
				args.putString("code", code);
				args.putString("desc", desc);

				((FragmentHolder) getActivity()).navigate(4, args);
			} else if (code.equals("NEWS")) {
				Bundle args = new Bundle();
				args.putString("desc", desc);

				((FragmentHolder) getActivity()).navigate(12, args);
			} else if (code.equals("ALERT")) {
				((FragmentHolder) getActivity()).navigate(14, null);
			} else if ((aekCode != null) && (aekCode.equals("AEK")) && (!code.equals("CAL"))) {
				Bundle args = new Bundle();

				args.putString("code", code);
				args.putString("desc", desc);
				args.putString("serviceAccessId", sid);
				args.putString("hasToolbar", hasToolbar);

				((FragmentHolder) getActivity()).navigate(16, args);
			} else if (code.equals("CAL")) {
				Bundle args = new Bundle();
				args.putString("code", code);
				args.putString("desc", desc);
				args.putString("hasToolbar", hasToolbar);

				((FragmentHolder) getActivity()).navigate(1, args);
			} else if (code.equals("LOC")) {
			} else if (code.equals("LOCSC")) {
				// LOCSC only removes the go-home listener. The LOC branch above does nothing.
				app.removeGoHomeListener();
			} else if (code.equals("MD")) {
				Bundle args = new Bundle();

				args.putString("code", code);
				args.putString("desc", desc);
				args.putString("serviceAccessId", sid);
				args.putString("hasToolbar", hasToolbar);

				((FragmentHolder) getActivity()).navigate(16, args);
			} else if (code.equals("LIBVG") || code.equals("LIBEX")) {
				Bundle args = new Bundle();
				args.putString("code", code);
				args.putString("desc", desc);
				args.putString("serviceAccessId", sid);
				args.putString("hasToolbar", hasToolbar);

				((FragmentHolder) getActivity()).navigate(16, args);
			} else if (code.equals("SENTRY")) {
				Intent i = new Intent(getActivity(), StaffsEnterStudentDetails.class);
				i.putExtra("code", code);
				i.putExtra("desc", desc);
				getActivity().startActivity(i);
			} else if (code.equals("MOODLE1") || code.equals("MOODLE2")) {
				Bundle args = new Bundle();
				args.putString("code", code);
				args.putString("desc", desc);
				args.putString("serviceAccessId", sid);
				args.putString("hasToolbar", hasToolbar);

				((FragmentHolder) getActivity()).navigate(16, args);
			} else if (code.equals("PG")) {
				// While the pocket guide is downloading, a PG tap does nothing.
				if (!cmApp.pgDownloading.isDownloading()) {
					// With no single item for the menu code, the list screen opens (target 6).
					// Otherwise that one item is shown directly, following the same HTML-or-URL
					// rules as doAction.
					HashMap<String, Object> testMap = app.isSinglePG(mcode);
					if (testMap == null) {
						Bundle args = new Bundle();
						args.putString("title", desc);
						args.putString("menuCode", mcode);

						((FragmentHolder) getActivity()).navigate(6, args);
					} else {
						String itemHTML = app.dh.getContentForItemNo((String) testMap.get("itemNo"), app.profileId);
						if ((itemHTML == null) || (itemHTML.equals(""))) {
							String url = (String) testMap.get("url");
							if (url.endsWith(".pdf") || url.endsWith(".PDF")) { // open file from downloads
								NetworkHelper.downloadAndOpenFileWithURL(url, getActivity());
							} else {
								if (url.endsWith(".mp3")) { // open audio file in media app
									Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
									intent.setDataAndType(Uri.parse(url), "audio/*");
									startActivity(intent);
								} else {
									if (url.endsWith(".mp4") || url.endsWith(".3gp")) { // open video in media app
										app.removeGoHomeListener();

										Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
										intent.setDataAndType(Uri.parse(url), "video/*");
										startActivity(intent);
									} else {
										Bundle args = new Bundle();
										args.putString("url", url);

										((FragmentHolder) getActivity()).navigate(17, args);
									}
								}
							}
						} else {
							Bundle args = new Bundle();
							args.putString("title", (String) testMap.get("desc"));
							args.putString("itemHTML", itemHTML);
							args.putString("itemCSS", (String) testMap.get("stylesheet"));
							args.putString("itemNo", (String) testMap.get("itemNo"));

							((FragmentHolder) getActivity()).navigate(7, args);
						}

					}
				}
			} else if (code.equals("FILEM")) {
				((FragmentHolder) getActivity()).navigate(25, null);
				// Runs after navigating to target 25.
				app.removeGoHomeListener();
			}

		}
	}

	public void doAbout() {
		// Looks for a single pocket guide item under the "aboutMenu" code. Without one, the about
		// menu list opens (target 6). With one, the item opens as content (target 7).
		HashMap<String, Object> testMap = app.isSinglePG((String) app.startupData.get("aboutMenu"));
		if (testMap == null) {
			Bundle args = new Bundle();
			args.putString("title", "About");
			args.putString("menuCode", "aboutMenu");
			args.putBoolean("isAbout", true);

			((FragmentHolder) getActivity()).navigate(6, args);
		} else {
			Bundle args = new Bundle();
			args.putString("title", "About");
			args.putString("itemURL", (String) testMap.get("url"));
			args.putString("itemHTML", app.dh.getContentForItemNo((String) testMap.get("itemNo"), app.profileId));
			args.putString("itemCSS", (String) testMap.get("stylesheet"));
			args.putBoolean("isAbout", true);

			((FragmentHolder) getActivity()).navigate(7, args);
		}
	}

	public void onClick(View v) {
		// Acts only on views whose tag is a HashMap. The "type" entry must be present, because
		// equals is called on it.
		if ((v.getTag() instanceof HashMap)) {
			HashMap<String, String> hm = (HashMap<String, String>) v.getTag();
			if ((hm.get("type").equals("hpnews")) || (hm.get("type").equals("advert"))) {
				// News banners and adverts record a banner hit. Their URL is then either
				// downloaded and opened, or shown at target 17.
				app.addHitToInsight(cmApp.INSIGHT_HIT_BANNER, hm.get("url"));
				String url = hm.get("url");

				if (NetworkHelper.isFileToDownload(url)) {
					NetworkHelper.downloadAndOpenFileWithURL(url, getActivity());
				} else {
					Bundle args = new Bundle();
					args.putString("url", url);
					((FragmentHolder) getActivity()).navigate(17, args);
				}

			} else if (hm.get("type").equals("menuitem")) {
				// "adindex" must be a decimal integer, or parseInt throws. It is an index into
				// app.adverts.
				int adindex = Integer.parseInt(hm.get("adindex"));

				doMenuItem(-1, adindex);
			} else if (hm.get("type").equals("pocketguide")) {
				if (hm.containsKey("pgCode")) {
					HashMap<String, Object> testMap = null;
					ArrayList<Object> items = app.dh.getPGItemsFromItemNo(hm.get("pgCode"), app.profileId);
					if (items.size() > 0) {
						testMap = (HashMap<String, Object>) items.get(0);
					}
					if (testMap != null) {
						Bundle args = new Bundle();
						args.putString("itemURL", (String) testMap.get("url"));
						args.putString("itemHTML",
								app.dh.getContentForItemNo((String) testMap.get("itemNo"), app.profileId));
						args.putString("itemCSS", (String) testMap.get("stylesheet"));
						args.putString("itemNo", (String) testMap.get("itemNo"));
						args.putString("title", (String) testMap.get("desc"));

						((FragmentHolder) getActivity()).navigate(7, args);
					}
				}
			} else if (hm.get("type").equals("menu")) {
				// "position" must be a decimal integer index into menuItems.
				int menuindex = Integer.parseInt(hm.get("position"));

				doMenuItem(menuindex, -1);
			} else if (hm.get("type").equals("other")) {
				if (hm.get("subtype").equals("alerts")) {
					((FragmentHolder) getActivity()).navigate(14, null);
				} else if (hm.get("subtype").equals("updates")) {
					((FragmentHolder) getActivity()).navigate(8, null);
				} else if (hm.get("subtype").equals("settings")) {
					((FragmentHolder) getActivity()).navigate(11, null);
				} else if (hm.get("subtype").equals("about")) {
					doAbout();
				}
			}
		}
	}

	public void correctWebViewRenderingError() {
		if (menuwebview != null) {
			// Moves the scroll position one pixel right and restores it 10 ms later through
			// handler, so the content is redrawn with no net movement.
			menuwebview.scrollTo(menuwebview.getScrollX() + 1, menuwebview.getScrollY());
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					menuwebview.scrollTo(menuwebview.getScrollX() - 1, menuwebview.getScrollY());
				}
			}, 10);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// Notifications can come from any thread, so the state send is moved onto the UI thread
		// before it touches the WebView.
		this.getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				sendDataToWebview("CampusM.page.setState");
			}
		});
	}

}
