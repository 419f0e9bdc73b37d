/*
 * Builds an XML startupRequest that carries the org code, profile, credentials, device details and
 * one last-updated stamp per content area, and posts it to the "/startup" path under the base URL
 * through ServiceConnect. It then merges the personDetails part of the reply into the shared cmApp
 * state. Each section of the reply is optional. A present section replaces an app list, stores a
 * new stamp in startupData, or is compared with the stored stamp to decide whether to start a
 * background update or thread. When the reply has been applied, startup is marked done for the
 * profile and its group and the state is saved.
 */
package com.pelnobex.campusm.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.fragment.HomeWeb;
import com.pelnobex.councilm.object.ProfileAddress;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Has no fields; every value it reads or writes lives on the cmApp passed in, mostly in
 * app.startupData, which the next startup request reads back.
 */
public class StartupHelper {

	/**
	 * Returns true when the reply was applied, and also when callService gives null results.
	 * Returns false when the reply has any returnStatus, lacks startupResponse or personDetails,
	 * or throws. firstlogin lets the maps, locations, pocket guide and resources checks run even
	 * when shouldAutoUpdate is false, and it alone allows startupFlows to be stored.
	 * clearLastUpdatedDates is only passed on to the profile and role sync calls. The network call
	 * runs on the calling thread.
	 */
	public static boolean doStartup(final cmApp app, Activity activity, boolean firstlogin, boolean clearLastUpdatedDates){
		Dbg.d("SETUP", "Performing StartUp...");

		try {

			// A final copy of the parameter, so the anonymous Runnables below can capture it.
			final Activity act = activity;

			Dbg.d("SETUP", "Service Connecting...");
			ServiceConnect sc = new ServiceConnect();

			// The root element is startupRequest in the campusm namespace with an empty prefix;
			// every field below is added as a child of it.
			org.dom4j.Document document = DocumentHelper.createDocument();
			org.dom4j.Namespace ns = new Namespace("", "http://campusm.gw.com/campusm");
			QName qn = new QName("startupRequest", ns);
			Element root = document.addElement(qn);

			// orgCode and platform come from app.defaults, while profileId and the credentials
			// come from fields on app.
			NetworkHelper.createdom4jElementWithContent(root,"orgCode",app.defaults.getProperty("orgCode"));
			NetworkHelper.createdom4jElementWithContent(root,"profileId",app.profileId);

			// Each stamp is read from startupData, where later parts of this method store the
			// values the server returned under these same keys (for example the reply's menuUpd is
			// saved as menuLastUpdated). The next request therefore echoes the last stamps
			// received.
			NetworkHelper.createdom4jElementWithContent(root,"menuLastUpdated",(String)app.startupData.get("menuLastUpdated"));
			NetworkHelper.createdom4jElementWithContent(root,"rssLastUpdated",(String)app.startupData.get("rssLastUpdated"));
			NetworkHelper.createdom4jElementWithContent(root,"mapsLastUpdated",(String)app.startupData.get("mapsLastUpdated"));
			NetworkHelper.createdom4jElementWithContent(root,"advertsLastUpdated",(String)app.startupData.get("advertsLastUpdated"));
			NetworkHelper.createdom4jElementWithContent(root,"notificationLastUpdated",(String)app.startupData.get("notificationLastUpdated"));
			NetworkHelper.createdom4jElementWithContent(root,"coloursLastUpdated",(String)app.startupData.get("coloursLastUpdated"));
			NetworkHelper.createdom4jElementWithContent(root,"servicesLastUpdated",(String)app.startupData.get("servicesLastUpdated"));

			NetworkHelper.createdom4jElementWithContent(root,"spiLastUpdated",(String)app.startupData.get("spiLastUpdated"));
			NetworkHelper.createdom4jElementWithContent(root,"hpiLastUpdated",(String)app.startupData.get("hpiLastUpdated"));
			NetworkHelper.createdom4jElementWithContent(root,"hmpiLastUpdated",(String)app.startupData.get("hmpiLastUpdated"));

			NetworkHelper.createdom4jElementWithContent(root,"webUILastUpdated",(String)app.startupData.get("webUILastUpdated"));
			NetworkHelper.createdom4jElementWithContent(root,"webUIToolBarLastUpdated",(String)app.startupData.get("webUIToolBarLastUpdated"));

			NetworkHelper.createdom4jElementWithContent(root,"v3HeaderImageLastUpdated",(String)app.startupData.get("v3HeaderImageLastUpdated"));
			NetworkHelper.createdom4jElementWithContent(root,"v3BGroundImageLastUpdated",(String)app.startupData.get("v3BGroundImageLastUpdated"));
			NetworkHelper.createdom4jElementWithContent(root,"v3ListImageLastUpdated",(String)app.startupData.get("v3ListImageLastUpdated"));
			NetworkHelper.createdom4jElementWithContent(root,"v3GridImageLastUpdated",(String)app.startupData.get("v3GridImageLastUpdated"));
			NetworkHelper.createdom4jElementWithContent(root,"v3HeaderLogoImageLastUpdated",(String)app.startupData.get("v3HeaderLogoImageLastUpdated"));

			NetworkHelper.createdom4jElementWithContent(root,"hpNewsLastUpdated",(String)app.startupData.get("hpNewsLastUpdated"));
			NetworkHelper.createdom4jElementWithContent(root,"resourcesLastUpdated",(String)app.startupData.get("resourcesLastUpdated"));
			NetworkHelper.createdom4jElementWithContent(root,"web2ProfileDataLastUpdated",(String)app.startupData.get("web2ProfileDataLastUpdated"));
			NetworkHelper.createdom4jElementWithContent(root,"web2DataLastUpdated",(String)app.startupData.get("web2DataLastUpdated"));
			// Unlike the other stamps, this one is the rolesLastUpdated field on app; it is set
			// from the reply's roleLastUpdated further down.
			NetworkHelper.createdom4jElementWithContent(root,"roleLastUpdated",(String)app.rolesLastUpdated);
			// Passes the previously retrieved search suggestions last updated date
			NetworkHelper.createdom4jElementWithContent(root,"searchSuggestionsLastUpdated",(String)app.startupData.get("searchSuggestionsLastUpdated"));

			NetworkHelper.createdom4jElementWithContent(root,"personId",(String)app.personId);
			NetworkHelper.createdom4jElementWithContent(root,"password",(String)app.password);

			// Starts from the configured device name and replaces it with manufacturer plus model;
			// if reading Build throws, the configured name is kept.
			String deviceName = app.defaults.getProperty("device");
			try {
				deviceName = android.os.Build.MANUFACTURER+" "+android.os.Build.MODEL;
			} catch(Exception e) {
				e.printStackTrace();
			}
			NetworkHelper.createdom4jElementWithContent(root,"device",deviceName);
			NetworkHelper.createdom4jElementWithContent(root,"platform",app.defaults.getProperty("platform"));
			// The push id element is added only for a non-null, non-empty token; otherwise no
			// element is sent and the reason is logged.
			if( app.deviceToken != null && !app.deviceToken.equals("")){
				NetworkHelper.createdom4jElementWithContent(root,"androidPushNotificationId",app.deviceToken);
			} else {
				String reason="Unknown.";
				if ( app.deviceToken == null ){
					reason="Token is NULL.";
				} else if (app.deviceToken.equals("")) {
					reason="Token is blank.";
				}
				Dbg.i("GCM","Did not create token, reason: "+reason);
			}

			// ServiceConnect is configured through public fields, and all three must be set before
			// callService is called.
			sc.app = app;
			sc.dom4jpayload = document;
			sc.url = app.defaults.getProperty("baseURL") + "/startup";

			// Blocking call; the results are nested maps and lists keyed by element name, which is
			// why every section below is cast and type-checked.
			final HashMap<String,Object> serviceResults = sc.callService();

			// Null results count as success here even though nothing in app has changed.
			if (serviceResults==null) return true;

			if (serviceResults.get("faultstring")!=null) {
			}


			// Any returnStatus ends the method with false. Type "E" with the exact text "Not
			// authorised." sets the FragmentHolder flag and shows a password prompt. Any other "E"
			// shows the description in a dialog, and other types return false with no UI.
			if (serviceResults.get("returnStatus")!=null) {
				if (((HashMap<String,String>)serviceResults.get("returnStatus")).get("type").equals("E")) {
					if (((HashMap<String,String>)serviceResults.get("returnStatus")).get("desc").equals("Not authorised.")) {
						FragmentHolder.setNotAuthorisingOnStartUp(true);
						app.createPasswordPromptForStartupNotAuthorising(activity);
					} else {
						// The dialog is built inside runOnUiThread because Android dialogs must be
						// shown from the UI thread; any failure while showing it is only printed.
						act.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									AlertDialog.Builder alert = new AlertDialog.Builder(act);
									alert.setMessage("FAULT : " + ((HashMap<String,String>)serviceResults.get("returnStatus")).get("desc"));
									alert.setPositiveButton("Ok", null);
									alert.show();
								} catch(Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
				}
				return false;
			}
			// Both startupResponse and its personDetails must be present; otherwise the code skips
			// to the final return false and leaves app unchanged.
			if ((serviceResults.get("startupResponse") != null) && (((HashMap<String,Object>)serviceResults.get("startupResponse")).get("personDetails")!=null)) {
				HashMap<String,Object>response = (HashMap<String,Object>) ((HashMap<String,Object>)serviceResults.get("startupResponse")).get("personDetails");
				// A single menu item arrives as a map that wraps it under "mitem", and several
				// arrive as a list. This one-or-many pattern is repeated for news, adverts,
				// resources and the other sections below.
				if (response.get("menu")!=null) {
					// clear() keeps the same list instance instead of replacing it, and the menu
					// is rebuilt from scratch only when the reply includes a menu.
					if (app.menu==null) {
						app.menu = new ArrayList<HashMap<String,Object>>();
					} else {
						app.menu.clear();
					}
					if (response.get("menu") instanceof HashMap) {
						app.menu.add((HashMap<String,Object>) ((HashMap)response.get("menu")).get("mitem"));
					} else if (response.get("menu") instanceof ArrayList) {
						for (int i=0;i<((ArrayList)response.get("menu")).size();i++) {
							app.menu.add((HashMap<String,Object>) ((ArrayList)response.get("menu")).get(i));
						}
					}
					boolean flfound = false;
					int flAtLoc	 =0;
					boolean sdfound = false;
					int sdAtLoc	 =0;
					// ALERT items are removed in place, and i-- makes the loop recheck the index
					// that now holds the next item. For FLOC only the index of the last match is
					// kept, counted after earlier ALERT removals; for example [A, FLOC, B] gives
					// flAtLoc 1.
					for (int i=0;i<app.menu.size();i++) {
						try {
							if ((((HashMap)app.menu.get(i)).get("menuRefCode")).equals("ALERT")) {
								app.menu.remove(i);
								i--;
							}
							if ((((HashMap)app.menu.get(i)).get("menuRefCode")).equals("FLOC")) {
								flfound = true;
								flAtLoc = i;
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
					// Removal happens after the loop so the scan indices stay valid, and only one
					// FLOC entry is removed.
					if ( flfound ){
						app.menu.remove(flAtLoc);
					}
					// loop and remove search data
					for (int i=0;i<app.menu.size();i++) {
						if ((((HashMap)app.menu.get(i)).get("menuRefCode")).equals("SDATA")) {
							sdfound = true;
							sdAtLoc = i;
						}
					}
					if ( sdfound ){
						app.menu.remove(sdAtLoc);
					}
					// The saved home screenshot for this profile is deleted whenever a new menu
					// arrives.
					ImageLoader imageLoad = new ImageLoader(app, 110);
					imageLoad.deleteHomeScreenShot(app.profileId);
					if (response.get("menuUpd")!=null) app.startupData.put("menuLastUpdated",(String)response.get("menuUpd"));
				} else {
					// When no menu is sent, the current menu is kept and only made non-null.
					if (app.menu==null) app.menu = new ArrayList<HashMap<String,Object>>();
				}
				// The setting is written both to defaults and to startupData.
				if (response.get("distanceSetting")!=null) {
					app.defaults.put("distanceSetting",response.get("distanceSetting"));
					app.startupData.put("distanceSetting",(String)response.get("distanceSetting"));
				}
				if (response.get("homePageNews")!=null) {
					if (app.hpNews==null) {
						app.hpNews = new ArrayList<HashMap<String,Object>>();
					} else {
						app.hpNews.clear();
					}
					if (response.get("homePageNews") instanceof HashMap) {
						app.hpNews.add((HashMap<String,Object>) ((HashMap)response.get("homePageNews")).get("homePageNewsItem"));
					} else if (response.get("homePageNews") instanceof ArrayList) {
						for (int i=0;i<((ArrayList)response.get("homePageNews")).size();i++) {
							app.hpNews.add((HashMap<String,Object>) ((ArrayList)response.get("homePageNews")).get(i));
						}
					}
					// The reply's hpNewsUpd becomes the hpNewsLastUpdated stamp that is sent on
					// the next request.
					if (response.get("hpNewsUpd")!=null) app.startupData.put("hpNewsLastUpdated",(String)response.get("hpNewsUpd"));
				} else {
					if (app.hpNews==null) app.hpNews = new ArrayList<HashMap<String,Object>>();
				}
				if (response.get("adverts")!=null) {
					if (app.adverts==null) {
						app.adverts = new ArrayList<HashMap<String,Object>>();
					} else {
						app.adverts.clear();
					}
					if (response.get("adverts") instanceof HashMap) {
						app.adverts.add((HashMap<String,Object>) ((HashMap)response.get("adverts")).get("advert"));
					} else if (response.get("adverts") instanceof ArrayList) {
						for (int i=0;i<((ArrayList)response.get("adverts")).size();i++) {
							app.adverts.add((HashMap<String,Object>) ((ArrayList)response.get("adverts")).get(i));
						}
					}
					if (response.get("advertsUpd")!=null) app.startupData.put("advertsLastUpdated",(String)response.get("advertsUpd"));
					// isAdvRotate is recomputed only when adverts are sent: true if adRotate is
					// present, otherwise false. Without adverts in the reply the flag keeps its
					// old value.
					if (response.get("adRotate")!=null) {
						app.startupData.put("adRotate",(String)response.get("adRotate"));
						app.isAdvRotate=true;
					}
					else
						app.isAdvRotate=false;
					// adRandom and adRssDuration are stored only when present; when they are
					// absent, the values from an earlier reply stay in startupData.
					if (response.get("adRandom")!=null)	 app.startupData.put("adRandom",(String)response.get("adRandom"));
					if (response.get("adRssDuration")!=null) app.startupData.put("adRssDuration",(String)response.get("adRssDuration"));
				} else {
					// As with menu and news, missing adverts keep the current list and only make
					// sure it exists.
					if (app.adverts==null) {
						app.adverts = new ArrayList<HashMap<String,Object>>();
					}
				}

				// Unlike menu, this field is replaced outright. A list reply is stored as is, a
				// single map becomes a one-item list of its webUIComponent, and any other type
				// gives an empty list.
				if (response.get("webUIComponents")!=null) {
					if (response.get("webUIComponents") instanceof HashMap) {
						ArrayList<Object>tmpComp = new ArrayList<Object>();
						tmpComp.add(((HashMap<String,Object>)response.get("webUIComponents")).get("webUIComponent"));
						app.webUIComponents = tmpComp;
					} else if (response.get("webUIComponents") instanceof ArrayList) {
						app.webUIComponents = (ArrayList<Object>) response.get("webUIComponents");
					} else {
						app.webUIComponents = new ArrayList<Object>();
					}
					// A new webUI stamp also runs app.dh.deleteAllAEK.
					if (response.get("webUILastUpdated")!=null)  {
						app.startupData.put("webUILastUpdated",(String)response.get("webUILastUpdated"));
						app.dh.deleteAllAEK();
					}
				}
				// The last-character check strips exactly one trailing slash, so "host/" becomes
				// "host" and "host//" becomes "host/". An empty value is stored unchanged.
				if (response.get("webHost")!=null) {
					String wh = (String)response.get("webHost");
					// Strip off any trailing slash
					if (wh.length()>0 && wh.indexOf("/", wh.length()-1)==(wh.length()-1)) {
						wh = wh.substring(0, wh.length()-1);
					}
					app.startupData.put("webHost",wh);
					// Also keep the web host in the shared preferences
					SharedPreferences prefs = app.getSharedPreferences("cmPrefs",0);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("webHost", wh);
					editor.commit();
				}
				if (response.get("aboutMenuCode")!=null) {
					app.startupData.put("aboutMenu",(String)response.get("aboutMenuCode"));
				}
				// A single entry arrives as a map holding suggestionsMenuCode, while a list is
				// used as sent; any other type yields an empty list, and then nothing is deleted
				// or inserted.
				if(response.get("searchSuggestions")!=null){
					ArrayList<Object>searchsuggestions ;
					if(response.get("searchSuggestions") instanceof HashMap){
						searchsuggestions = new ArrayList<Object>();
						((ArrayList)searchsuggestions).add(((HashMap)response.get("searchSuggestions")).get("suggestionsMenuCode"));
					}else if(response.get("searchSuggestions") instanceof ArrayList){
						searchsuggestions = (ArrayList<Object>)response.get("searchSuggestions");
					}else{
						searchsuggestions = new ArrayList<Object>();
					}
					if(searchsuggestions.size()>0){
						// only clear out the cache if there is more than one search suggestions item or a single item
						// held in a HashMap; a single item that is not a HashMap leaves the cache untouched
						if(searchsuggestions.size()>1 || searchsuggestions.get(0) instanceof HashMap){
							app.dh.deleteWSSearchSuggestions(app.profileId);
						}
						// Only map entries are processed. A missing or empty menuCode stores the
						// suggestions under the empty code "".
						for(int i=0; i<searchsuggestions.size(); i++ ){
							if(searchsuggestions.get(i) instanceof HashMap){
								String mcode ="";
								HashMap<String,Object> msug = (HashMap<String,Object>)searchsuggestions.get(i);
								if(msug.containsKey("menuCode") && !"".equals(msug.get("menuCode"))){
									mcode= (String)msug.get("menuCode");
								}
								ArrayList<String> suggestions;
								// A "suggestions" map wraps one "suggestion", and a list is used
								// directly. Any other type leaves the empty list, so nothing is
								// inserted for that menu code.
								if(msug.containsKey("suggestions")){
									suggestions = new ArrayList<String>();
									if(msug.get("suggestions") instanceof HashMap){
										((ArrayList)suggestions).add(((HashMap)msug.get("suggestions")).get("suggestion"));
									}else if(msug.get("suggestions") instanceof ArrayList){
										suggestions = (ArrayList<String>)msug.get("suggestions");
									}
									if(suggestions.size()>0){
										app.dh.insertWSSearchSuggestions(app.profileId, mcode, suggestions);
									}
								}
							}
						}
					}
				}
				if (response.get("webUIToolbarLastUpdated")!=null) app.startupData.put("webUIToolBarLastUpdated",(String)response.get("webUIToolbarLastUpdated"));
				// The server stamp is kept as latestMapsLastUpdated and compared with
				// mapsLastUpdated. The location update service starts only when both stamps parse
				// and the server's is strictly later. mapsLastUpdated itself is not changed here.
				if (response.get("mapsUpd")!=null) {
					app.startupData.put("latestMapsLastUpdated",(String)response.get("mapsUpd"));
					if (app.shouldAutoUpdate(act) || firstlogin) {
						if (app.startupData.get("latestMapsLastUpdated") != null && app.startupData.get("mapsLastUpdated") != null) {
							Calendar calLast = DateHelper.getCalFromString((String) app.startupData.get("mapsLastUpdated"));
							Calendar calLatest = DateHelper.getCalFromString((String) app.startupData.get("latestMapsLastUpdated"));
							if (calLast != null && calLatest != null) {
								if (calLatest.getTimeInMillis() > calLast.getTimeInMillis()) {
									//And the last time we updated was < latest time
									app.startLocationUpdateService();
								}
							}
						}
					}

				}
				// Same check as for maps, using locationsLastUpdated; it starts the same location
				// update service, so one startup can request it from both blocks.
				if (response.get("locationsLastUpdated")!=null) {
					app.startupData.put("latestLocationsLastUpdated",(String)response.get("locationsLastUpdated"));
					if (app.shouldAutoUpdate(act) || firstlogin) {
						if (app.startupData.get("latestLocationsLastUpdated") != null && app.startupData.get("locationsLastUpdated") != null ) {
							Calendar calLast = DateHelper.getCalFromString((String) app.startupData.get("locationsLastUpdated"));
							Calendar calLatest = DateHelper.getCalFromString((String) app.startupData.get("latestLocationsLastUpdated"));
							if (calLast != null && calLatest != null) {
								if (calLatest.getTimeInMillis() > calLast.getTimeInMillis()) {
									//And the last time we updated was < latest time
									app.startLocationUpdateService();
								}
							}
						}
					}
				}
				// The profile's start-up flows, stored at sign-in (the user's answers are kept after)
				if (firstlogin && response.get("startupFlows")!=null) app.storeStartupFlows(response.get("startupFlows"));
				// Update the ReportIt data
				if (app.shouldAutoUpdate(act)) {
					app.startReportItUpdateService();
				}
				// The pocket guide update starts only when the stored stamp is strictly older than
				// the server's. syncPocketGuide "Y" skips the auto-update and firstlogin
				// condition; any other value or no value requires one of them.
				if (response.get("pocketGuideLastUpdated")!=null) {
					// Get the last update date from the server
					String serverPgLastUpdated = (String)response.get("pocketGuideLastUpdated");
					app.startupData.put("latestPocketGuideLastUpdated",serverPgLastUpdated);
					// The server asks for the pocket guide to be synced regardless of the auto update setting
					if (response.get("syncPocketGuide")!=null && "Y".equals((String)response.get("syncPocketGuide"))) {
						if (app.startupData.get("latestPocketGuideLastUpdated") != null && app.startupData.get("pocketGuideLastUpdated") != null) {
							Calendar calLast = DateHelper.getCalFromString((String) app.startupData.get("pocketGuideLastUpdated"));
							Calendar calLatest = DateHelper.getCalFromString((String) app.startupData.get("latestPocketGuideLastUpdated"));
							if (calLast != null && calLatest != null) {
								if (calLatest.getTimeInMillis() > calLast.getTimeInMillis()) {
									//And the last time we updated was < latest time
									app.startPocketGuideUpdateService();
								}
							}
						}
					} else {
						if (app.shouldAutoUpdate(act) || firstlogin) {
							if (app.startupData.get("latestPocketGuideLastUpdated") != null && app.startupData.get("pocketGuideLastUpdated") != null) {
								Calendar calLast = DateHelper.getCalFromString((String) app.startupData.get("pocketGuideLastUpdated"));
								Calendar calLatest = DateHelper.getCalFromString((String) app.startupData.get("latestPocketGuideLastUpdated"));
								if (calLast != null && calLatest != null) {
									if (calLatest.getTimeInMillis() > calLast.getTimeInMillis()) {
										//And the last time we updated was < latest time
										app.startPocketGuideUpdateService();
									}
								}

							}
						}
					}
				}
				// Replaced with the same one-or-many normalisation as webUIComponents, reading the
				// single item under "toolBar".
				if (response.get("webUIToolBar")!=null) {
					if (response.get("webUIToolBar") instanceof HashMap) {
						ArrayList<Object>tmpComp = new ArrayList<Object>();
						tmpComp.add(((HashMap<String,Object>)response.get("webUIToolBar")).get("toolBar"));
						app.webUIToolbars = tmpComp;
					} else if (response.get("webUIToolBar") instanceof ArrayList) {
						app.webUIToolbars = (ArrayList<Object>) response.get("webUIToolBar");
					} else {
						app.webUIToolbars = new ArrayList<Object>();
					}
					if (response.get("webUIToolbarLastUpdated")!=null) app.startupData.put("webUIToolBarLastUpdated",(String)response.get("webUIToolbarLastUpdated"));
				}
				if (response.get("feeds")!=null) {
					if (response.get("feeds") instanceof HashMap) {
						ArrayList<Object>tmpFeeds = new ArrayList<Object>();
						tmpFeeds.add(((HashMap<String,Object>)response.get("feeds")).get("feed"));
						app.feeds = tmpFeeds;
					} else if (response.get("feeds") instanceof ArrayList) {
						app.feeds = (ArrayList<Object>) response.get("feeds");
					} else {
						app.feeds = new ArrayList<Object>();
					}
					if (response.get("feedsUpd")!=null) app.startupData.put("rssLastUpdated",(String)response.get("feedsUpd"));
				}
				// The list is stored in latestResources; currentResources, checked near the end,
				// is not changed here.
				if (response.get("resources")!=null) {
					if (app.latestResources==null) {
						app.latestResources = new ArrayList<HashMap<String,Object>>();
					} else {
						app.latestResources.clear();
					}
					if (response.get("resources") instanceof HashMap) {
						app.latestResources.add((HashMap<String,Object>) ((HashMap)response.get("resources")).get("resource"));
					} else if (response.get("resources") instanceof ArrayList) {
						for (int i=0;i<((ArrayList)response.get("resources")).size();i++) {
							app.latestResources.add((HashMap<String,Object>) ((ArrayList)response.get("resources")).get(i));
						}
					}
					// The new stamp is stored before the comparison, so the check compares it with
					// currentResourcesLastUpdated and not with the previous stamp.
					if (response.get("resourcesLastUpd")!=null) {
						app.startupData.put("resourcesLastUpdated",(String)response.get("resourcesLastUpd"));
						if(app.shouldAutoUpdate(act) || firstlogin){
							// The fetch needs both dates to parse, and only runs when
							// the server date stored just above is later than
							// currentResourcesLastUpdated.
							if (app.startupData.get("currentResourcesLastUpdated")!=null && app.startupData.get("resourcesLastUpdated")!=null) {
								Calendar calLast = DateHelper.getCalFromString((String)app.startupData.get("currentResourcesLastUpdated"));
								Calendar calLatest = DateHelper.getCalFromString((String)app.startupData.get("resourcesLastUpdated"));
								if (calLast!=null && calLatest!=null) {
									if (calLatest.getTimeInMillis()>calLast.getTimeInMillis()) {
										// Runs synchronously on the calling thread, unlike the
										// background resources fetch near the end of this method.
										app.getResources(act);
									}
								}
							}
						}
					}
				}
				// startupData.get is read elsewhere as a String, so the raw HashMap casts let the
				// nested web2Data and tileStyle objects be stored anyway. The stamp is saved even
				// if web2Data is not a map.
				if (response.get("web2DataLastUpdated")!=null) {
					if (response.get("web2Data") instanceof HashMap) {
						if (((HashMap)response.get("web2Data")).get("web2Data")!=null) {
							((HashMap)app.startupData).put("web2Data",((HashMap)response.get("web2Data")).get("web2Data"));
						}
						if (((HashMap)response.get("web2Data")).get("tileStyle")!=null) {
							((HashMap)app.startupData).put("tileStyle",((HashMap)response.get("web2Data")).get("tileStyle"));
						}
					}
					app.startupData.put("web2DataLastUpdated",(String)response.get("web2DataLastUpdated"));
				}
				// Profile-level data is stored under profileWeb2Data and profileTileStyle so it
				// does not overwrite the org-level keys above. When the value is not a map, it is
				// stored as a String.
				if (response.get("web2ProfileDataLastUpdated")!=null) {
					if (response.get("profileWeb2Data") instanceof HashMap) {
						if (((HashMap)response.get("profileWeb2Data")).get("web2Data")!=null) {
							((HashMap)app.startupData).put("profileWeb2Data",((HashMap)response.get("profileWeb2Data")).get("web2Data"));
						}
						if (((HashMap)response.get("profileWeb2Data")).get("tileStyle")!=null) {
							((HashMap)app.startupData).put("profileTileStyle",((HashMap)response.get("profileWeb2Data")).get("tileStyle"));
						}
					} else {
						app.startupData.put("profileWeb2Data",(String)response.get("profileWeb2Data"));
					}
					app.startupData.put("web2ProfileDataLastUpdated",(String)response.get("web2ProfileDataLastUpdated"));
				}
				// Handle the v3Images node if it exists
				if(response.get("v3Images")!=null){
					HashMap<String,Object> v3Images= (HashMap<String,Object>) response.get("v3Images");
					if(v3Images.get("v3Bground")!=null){
						app.startupData.put("v3BGroundImage",(String)v3Images.get("v3Bground"));
						if(response.get("v3BGroundImageUpd")!=null){
							app.startupData.put("v3BGroundImageLastUpdated", (String) response.get("v3BGroundImageUpd"));
						}
					}
					if(v3Images.get("v3Grid")!=null){
						app.startupData.put("v3GridImage",(String)v3Images.get("v3Grid"));
						if(response.get("v3GridImageUpd")!=null){
							app.startupData.put("v3GridImageLastUpdated", (String) response.get("v3GridImageUpd"));
						}
					}
					if(v3Images.get("v3List")!=null){
						app.startupData.put("v3ListImage",(String)v3Images.get("v3List"));
						if(response.get("v3ListImageUpd")!=null){
							app.startupData.put("v3ListImageLastUpdated", (String) response.get("v3ListImageUpd"));
						}
					}
					if(v3Images.get("v3Header")!=null){
						app.startupData.put("v3HeaderImage",(String)v3Images.get("v3Header"));
						if(response.get("v3HeaderImageUpd")!=null){
							app.startupData.put("v3HeaderImageLastUpdated", (String) response.get("v3HeaderImageUpd"));
						}
					}
					if(v3Images.get("v3HeaderLogo")!=null){
						app.startupData.put("v3HeaderLogoImage",(String)v3Images.get("v3HeaderLogo"));
						if(response.get("v3HeaderLogoImageUpd")!=null){
							app.startupData.put("v3HeaderLogoImageLastUpdated", (String) response.get("v3HeaderLogoImageUpd"));
						}
					}
				}
				// Only the list form rewrites the table, deleting every row before the inserts. A
				// single value that arrives as a map leaves the table unchanged.
				if(response.get("validValues") != null){
					if(response.get("validValues") instanceof ArrayList){
						app.dh.deleteValidValueTable();
						ArrayList<Object> validValueList =(ArrayList<Object>)response.get("validValues");
						for(int i=0;i<validValueList.size();i++){
							HashMap<String,String>valueValue = (HashMap<String,String>) validValueList.get(i);
							app.dh.insertValidValue(valueValue.get("content"), valueValue.get("valueCode"), valueValue.get("valueId"), valueValue.get("valueType"));
						}
					}
				}
				// Services are normalised from "uitem" like the other sections. Then each
				// service's sitems is normalised too: a map wrapping one "sitem" is replaced,
				// inside that service's own map, by a one-item list.
				if (response.get("services")!=null) {

					if (response.get("services") instanceof HashMap) {
						ArrayList<Object>tmpSrvc = new ArrayList<Object>();
						tmpSrvc.add(((HashMap<String,Object>)response.get("services")).get("uitem"));
						app.services = tmpSrvc;
					} else if (response.get("services") instanceof ArrayList) {
						app.services = (ArrayList<Object>) response.get("services");
					} else {
						app.services = new ArrayList<Object>();
					}

					for (int c=0;c<app.services.size();c++) {
						if ((((HashMap)app.services.get(c)).get("sitems") instanceof HashMap)) {
							ArrayList<Object> tmpSrvc = new ArrayList<Object>();
							tmpSrvc.add((((HashMap<String,Object>)((HashMap<String,Object>)app.services.get(c)).get("sitems"))).get("sitem"));
							HashMap<String,Object> tmpHM = (HashMap) app.services.get(c);
							tmpHM.put("sitems",tmpSrvc);
						}

					}
					if (response.get("servicesUpd")!=null) app.startupData.put("servicesLastUpdated",(String)response.get("servicesUpd"));
				}

				// The stamp is saved only when updateAlerts() returns true; otherwise the old
				// stamp stays and is sent again on the next startup. The count refresh and
				// listener follow the stored stamp.
				if (response.get("notificationUpd")!=null && app.updateAlerts()) {
					app.startupData.put("notificationLastUpdated",(String)response.get("notificationUpd"));
					app.doRefreshUpdateAlertsCount();
					if (app.mAlertUpdateListener!=null)	app.mAlertUpdateListener.onAlertUpdate();
				}

				if ((response.get("receiveAlerts")!=null)) {
					app.startupData.put("receiveAlerts",(String)response.get("receiveAlerts"));
				}
				if ((response.get("receiveAlertMsg")!=null)) {
					app.startupData.put("receiveAlertsMessage",(String)response.get("receiveAlertMsg"));
				}
				// Set when the profile reload also loads roles, so the separate role sync below is
				// skipped.
				boolean rolesDone = false;
				if (response.get("profilesLastUpdated")!=null) {
					final String plud = (String)response.get("profilesLastUpdated");
					// With no stored profiles stamp, the server value is simply recorded and no
					// profile reload runs. Otherwise both stamps are parsed and the reload runs
					// only when the server's is later.
					if (app.profilesLastUpdated!=null && !app.profilesLastUpdated.equals("")) {
						final Calendar prolast = DateHelper.getCalFromString(app.profilesLastUpdated);
						Calendar prolatest = DateHelper.getCalFromString(plud);
						if (prolatest.getTimeInMillis()>prolast.getTimeInMillis()) {
							Runnable loadProfilesRunnable ;
							// When roleLastUpdated is also in the reply, profiles and roles are
							// loaded together and clearLastUpdatedDates is passed on; otherwise
							// only profiles are loaded.
							if ((response.get("roleLastUpdated")!=null)) {
								loadProfilesRunnable = new Runnable(){
									@Override
									public void run() {
										app.doGetListProfilesAndRoles(act,clearLastUpdatedDates);
									}
								};
								rolesDone = true;
							}else{
								loadProfilesRunnable = new Runnable(){
									@Override
									public void run() {
										app.doGetListProfiles(act);
									}
								};
							}
							// The new stamp is recorded before the background load starts, so a
							// later startup will not start the same reload again.
							app.profilesLastUpdated = plud;
							new Thread(null,loadProfilesRunnable,"getProfiles").start();
						}
					} else {
						app.profilesLastUpdated = plud;
					}
				}
				// The runnable fetches actions through doGetActions; a single action is wrapped
				// under "paitem". The stamp is written under the singular key
				// positionActionLastUpdated, and only after insertPositionAction returns, so a
				// failed fetch leaves the old stamp and the next startup tries again.
				if(response.get("positionActionsLastUpdated")!=null){
					final String positionActionLastUpdate = (String)response.get("positionActionsLastUpdated");
					Runnable getPosActionRunnable = new Runnable(){
						@Override
						public void run() {
							ArrayList <HashMap<String, Object>> postionActionList = new ArrayList<HashMap<String,Object>>();

							HashMap<String,Object> serviceResults = cmApp.doGetActions(app,"",true);
							HashMap<String,Object>response = (HashMap<String,Object>) serviceResults.get("positionActionResponse");
							if(response.get("positionActions")!=null){
								if( response.get("positionActions") instanceof ArrayList){
									postionActionList = (ArrayList <HashMap<String, Object>>)  response.get("positionActions");
									postionActionList = postionActionList;
								} else if (response.get("positionActions") instanceof HashMap){
									HashMap<String, Object>positionAction = (HashMap<String,Object>) ((HashMap)response.get("positionActions")).get("paitem");
									postionActionList.add(positionAction);
								}
								app.dh.insertPositionAction(app.profileId, postionActionList);
								app.startupData.put("positionActionLastUpdated",positionActionLastUpdate);
							}
						}
					};
					// The fetch thread starts when no stamp is stored, when the stored one is
					// empty, or when the server's stamp is later.
					if(app.startupData.containsKey("positionActionLastUpdated") && app.startupData.get("positionActionLastUpdated")!=null  &&  !"".equals(app.startupData.get("positionActionLastUpdated"))){
						Calendar poslast = DateHelper.getCalFromString(app.startupData.get("positionActionLastUpdated"));
						Calendar poslatest = DateHelper.getCalFromString(positionActionLastUpdate);
						if (poslatest.getTimeInMillis()> poslast.getTimeInMillis()) {
							new Thread(getPosActionRunnable).start();
						}
					} else {
						new Thread(getPosActionRunnable).start();
					}
				}
				if ((response.get("roleLastUpdated")!=null)) {
					app.rolesLastUpdated = (String)response.get("roleLastUpdated");
					if ( !rolesDone ){
						Runnable syncRolesRunnable = new Runnable(){
							@Override
							public void run() {
								app.syncRoles(act,clearLastUpdatedDates);
							}
						};
						new Thread(null,syncRolesRunnable,"getProfiles").start();
					}
				}
				// Every colour and image key is copied under the same name, except alertTextColor,
				// which is stored as alertCountTextColor. Absent keys keep their earlier values.
				if (response.get("homepageColors")!=null){
					HashMap<String, Object>homepageColors = (HashMap) response.get("homepageColors");
					if(homepageColors.get("headerBackgroundStartColor")!=null){
						app.startupData.put("headerBackgroundStartColor", (String)homepageColors.get("headerBackgroundStartColor"));
					}
					if(homepageColors.get("headerBackgroundMidColor")!=null){
						app.startupData.put("headerBackgroundMidColor", (String)homepageColors.get("headerBackgroundMidColor"));
					}
					if(homepageColors.get("headerBackgroundEndColor")!=null){
						app.startupData.put("headerBackgroundEndColor", (String)homepageColors.get("headerBackgroundEndColor"));
					}
					if(homepageColors.get("headerBackgroundDirection")!=null){
						app.startupData.put("headerBackgroundDirection",(String)homepageColors.get("headerBackgroundDirection"));
					}
					if(homepageColors.get("headerBannerSepColor")!=null){
						app.startupData.put("headerBannerSepColor", (String)homepageColors.get("headerBannerSepColor"));
					}
					if(homepageColors.get("feedIndicatorColor")!=null){
						app.startupData.put("feedIndicatorColor", (String)homepageColors.get("feedIndicatorColor"));
					}
					if(homepageColors.get("tileSepColor")!=null){
						app.startupData.put("tileSepColor", (String)homepageColors.get("tileSepColor"));
					}
					if(homepageColors.get("alertTextColor")!=null){
						app.startupData.put("alertCountTextColor", (String)homepageColors.get("alertTextColor"));
					}
					if(homepageColors.get("menuButtonStartColor")!=null){
						app.startupData.put("menuButtonStartColor", (String)homepageColors.get("menuButtonStartColor"));
					}
					if(homepageColors.get("menuButtonMidColor")!=null){
						app.startupData.put("menuButtonMidColor", (String)homepageColors.get("menuButtonMidColor"));
					}
					if(homepageColors.get("menuButtonEndColor")!=null){
						app.startupData.put("menuButtonEndColor", (String)homepageColors.get("menuButtonEndColor"));
					}
					if(homepageColors.get("menuButtonDirection")!=null){
						app.startupData.put("menuButtonDirection", (String)homepageColors.get("menuButtonDirection"));
					}
					if(homepageColors.get("backImage")!=null){
						app.startupData.put("backImage", (String)homepageColors.get("backImage"));
					}
					if(homepageColors.get("recentsImage")!=null){
						app.startupData.put("recentsImage", (String)homepageColors.get("recentsImage"));
					}
					if(homepageColors.get("headerLogoImage")!=null){
						app.startupData.put("headerLogoImage", (String)homepageColors.get("headerLogoImage"));
					}
					if(homepageColors.get("headerTextColor")!=null){
						app.startupData.put("headerTextColor", (String)homepageColors.get("headerTextColor"));
					}
					if(homepageColors.get("menuButtonTextColor")!=null){
						app.startupData.put("menuButtonTextColor", (String)homepageColors.get("menuButtonTextColor"));
					}
					if(homepageColors.get("subHeaderStartColor")!=null){
						app.startupData.put("subHeaderStartColor", (String)homepageColors.get("subHeaderStartColor"));
					}
					if(homepageColors.get("subHeaderMidColor")!=null){
						app.startupData.put("subHeaderMidColor", (String)homepageColors.get("subHeaderMidColor"));
					}
					if(homepageColors.get("subHeaderEndColor")!=null){
						app.startupData.put("subHeaderEndColor", (String)homepageColors.get("subHeaderEndColor"));
					}
					if(homepageColors.get("subHeaderDirection")!=null){
						app.startupData.put("subHeaderDirection", (String)homepageColors.get("subHeaderDirection"));
					}
					if(homepageColors.get("subHeaderTextColor")!=null){
						app.startupData.put("subHeaderTextColor", (String)homepageColors.get("subHeaderTextColor"));
					}
					if(homepageColors.get("searchImage")!=null){
						app.startupData.put("searchImage", (String)homepageColors.get("searchImage"));
					}
				}
				// On the first stamp, the value is only stored. Later, a strictly newer stamp
				// clears the web view cache under cacheDir/webAppcache, refreshes the home
				// fragment when the activity is a FragmentHolder, and then stores the stamp.
				if(response.get("homepageCodeLastUpdated")!=null) {
					String homeCodeLastUpdate = (String) response.get("homepageCodeLastUpdated");

					if(app.startupData.get("homepageCodeLastUpdated")!=null) {
						String currentHomeCodeLastUpdate = app.startupData.get("homepageCodeLastUpdated");
						// Check if the homeCodeLastUpdate is after the currentHomeCodeLastUpdate
						// If it is then update the homepage
						Calendar homeCodeLastUpdateCalendar = DateHelper.getCalFromString(homeCodeLastUpdate);
						Calendar currentHomeCodeLastUpdateCalendar = DateHelper.getCalFromString(currentHomeCodeLastUpdate);
						if(currentHomeCodeLastUpdateCalendar.before(homeCodeLastUpdateCalendar)) {
							HomeWeb.clearWebViewCache(app.getApplicationContext().getCacheDir().getAbsolutePath() +"/webAppcache");
							if(activity instanceof FragmentHolder){
								FragmentHolder fragment = (FragmentHolder) activity;
								fragment.refreshHomeViewFragment();
							}
							app.startupData.put("homepageCodeLastUpdated", homeCodeLastUpdate);
						}

					}else{
						app.startupData.put("homepageCodeLastUpdated", homeCodeLastUpdate);
					}
				}

				// Only the newer stamp is kept here. The fetch decision is made later in
				// loadFavouritesRunnable, which compares it with lastFavouritesUpdateDate, a key
				// this method never writes.
				if(response.get("favouritesLastUpdated")!=null) {
					String favouritesLastUpdated = (String) response.get("favouritesLastUpdated");
					Dbg.d("Fav","=====StartUp Respone :"+favouritesLastUpdated);
					if(app.startupData.get("favouritesLastUpdated")!=null) {
						Calendar currentLastFavouritesUpdateDate = DateHelper.getCalFromString(app.startupData.get("favouritesLastUpdated"));
						Calendar favouriteLastUpdate = DateHelper.getCalFromString(favouritesLastUpdated);
						// Check if the favouritesLastUpdated is after the currentLastFavouritesUpdateDate
						// If it is then store the newer date
						if(currentLastFavouritesUpdateDate.before(favouriteLastUpdate)) {

								app.startupData.put("favouritesLastUpdated", favouritesLastUpdated);

						}

					}else{
						app.startupData.put("favouritesLastUpdated", favouritesLastUpdated);
					}
				}


                // With no flag in the reply, the defaults "N" and "" are written. When the flag is
                // present but the message is missing, the message stored is null.
                if(response.get("doNotRunNonAppQR")!=null){
                    String doNotRunNonAppQR = (String) response.get("doNotRunNonAppQR");
                    String doNotRunNonAppQRMsg = (String) response.get("doNotRunNonAppQRMsg");
                    app.startupData.put("doNotRunNonAppQR", doNotRunNonAppQR);
                    app.startupData.put("doNotRunNonAppQRMsg", doNotRunNonAppQRMsg);
                } else {
                    app.startupData.put("doNotRunNonAppQR", "N");
                    app.startupData.put("doNotRunNonAppQRMsg", "");
                }

                // A missing or empty user type falls back to "G".
                if (app.userType==null || app.userType.equals("")){
                    app.userType="G";
                }

                if((response.get("isPushTTCheckin"))!=null) {
                    app.startupData.put("isPushTTCheckin",(String) response.get("isPushTTCheckin"));
                }

				// Done markers are set per group (derived from the profile id) and per profile,
				// and the state is saved after all the synchronous startupData updates above.
				app.doneStartup.put(app.getGroupIdFromProfileId(app.profileId),"Y");
				app.profileDoneStartup.put(app.profileId,"Y");
				app.doneUpgrade = true;

				app.saveState();

				// Refresh PocketGuide
				if (app.dh.getPGItemsCount(app.profileId) <= 0) {
					app.startPocketGuideUpdateService();
				}

				app.doRefreshUpdateDownloadCount();
				app.doRefreshUpdateAlertsCount();
				
				// Favourites are fetched when either stamp is missing, or when
				// lastFavouritesUpdateDate is before favouritesLastUpdated. If both stamps exist
				// but one fails to parse, nothing is fetched.
				Runnable loadFavouritesRunnable = new Runnable() {
					@Override
					public void run() {
						String lastFavouritesUpdateString = (String) app.startupData.get("lastFavouritesUpdateDate");
						String favouritesLastUpdatedString = (String) app.startupData.get("favouritesLastUpdated");

						Dbg.d("Fav", "Last:" + lastFavouritesUpdateString + "==================FavLastUpdate:" + favouritesLastUpdatedString);
						if (lastFavouritesUpdateString != null && favouritesLastUpdatedString != null) {
							Calendar lastFavouritesUpdate = DateHelper.getCalFromString(lastFavouritesUpdateString);
							Calendar favouritesLastUpdated = DateHelper.getCalFromString(favouritesLastUpdatedString);
							// Check if the favouritesLastUpdated is after the lastFavouritesUpdate
							// If it is then update the favourites
							if (lastFavouritesUpdate != null && favouritesLastUpdated != null) {
								if (lastFavouritesUpdate.before(favouritesLastUpdated)) {
										app.getFavourites(act);
								}
							}

						}else{
							app.getFavourites(act);
						}
					}
				};

				new Thread(null,loadFavouritesRunnable,"getFavouritesBackground").start();
				
				
				//If our current resources are empty then get them
				if(app.currentResources==null || app.currentResources.size()==0){
					Runnable getResourcesRunnable = new Runnable(){
						@Override
						public void run() {
							app.getResources(act);
						}
					};
					new Thread(null,getResourcesRunnable,"getResourcesBackground").start();
				}

				if(activity instanceof FragmentHolder){
					FragmentHolder fragment = (FragmentHolder) activity;
					fragment.refreshHomeViewFragmentWebContent();
				}

				// When the database has no address for this profile, it is built from the app's
				// user getters and inserted, and the _address, _propid and _postcode preference
				// keys are removed. commit runs even when there was nothing to remove.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
				SharedPreferences.Editor editor = prefs.edit();
				// Store the address in the database if it is not there yet
				if(app.profileId!=null && app.dh.getProfileAddress(app.profileId)==null){
					app.dh.insertProfileAddress(new ProfileAddress(app.profileId,app.getUserPropertyID(),app.email,app.getUserAddress(), app.getUserPostcode(),false, app.getUserPropertyCategory()));
					editor.remove("_address");
					editor.remove("_propid");
					editor.remove("_postcode");
				}
				editor.commit();

				return true;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
