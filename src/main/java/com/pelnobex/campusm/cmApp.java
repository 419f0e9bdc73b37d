/*
 * Holds the process-wide state and the campusM service calls. loadState reads the user's fields
 * from the "cmPrefs" preferences, where lists and maps are kept wrapped through DataHelper, and
 * refreshState reads the current profile's lists from DataHelper's tables. saveState writes both
 * stores back, but writes the per-profile lists only while they belong to the current profile.
 * Each service call builds an XML request with req, posts it through rawCall and reduces the reply
 * with call, which keeps the error text in lastError. onCreate loads the raw defaults, then
 * DataHelper and RecentManager, before loadState reads them, and starts Google API and beacon
 * ranging.
 */
package com.pelnobex.campusm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.profile.SetupCredentialsSSOViewController;
import com.pelnobex.campusm.activity.profile.SetupUniversityCredentials;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.filemanager.FileManager;
import com.pelnobex.campusm.filemanager.FileViewController;
import com.pelnobex.campusm.fragment.CalendarDates;
import com.pelnobex.campusm.fragment.CalendarSelect;
import com.pelnobex.campusm.fragment.Directory;
import com.pelnobex.campusm.listener.OnBeaconInRangeListener;
import com.pelnobex.campusm.object.Alert;
import com.pelnobex.campusm.object.AlertUpdateListener;
import com.pelnobex.campusm.object.DownloadingFlag;
import com.pelnobex.campusm.object.GoHomeListener;
import com.pelnobex.campusm.receiver.CalendarReminderReceiver;
import com.pelnobex.campusm.recent.RecentManager;
import com.pelnobex.campusm.service.LocationUpdateService;
import com.pelnobex.campusm.service.PocketGuideUpdateService;
import com.pelnobex.campusm.service.UploadQueueService;
import com.pelnobex.campusm.startup.Main;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.DateHelper;
import com.pelnobex.campusm.util.ImageLoader;
import com.pelnobex.campusm.util.LocationHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.SimpleCrypto;
import com.pelnobex.campusm.util.StartupHelper;
import com.pelnobex.campusm.util.Utils;
import com.pelnobex.campusm.util.BeaconHelper;
import com.pelnobex.campusm.util.cmGPSListener;
import com.pelnobex.councilm.object.LocationBeacon;
import com.pelnobex.councilm.object.CouncilAddress;
import com.pelnobex.councilm.object.FlowService;
import com.pelnobex.councilm.object.FlowString;
import com.pelnobex.councilm.object.StartupFlow;
import com.pelnobex.councilm.services.ReportItUpdateService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * The application: settings from res/raw/defaults, the user's and the app's state (kept in the
 * "cmPrefs" preferences and, per profile, in DataHelper's tables), the calls to the campusM
 * services that no screen makes itself, credentials for the university services, and the
 * background services and listeners the screens share.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class cmApp extends Application implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	// Read by Dbg on every call; false leaves all Dbg logging off.
	public static boolean DEBUG = false;

	public static final String INSIGHT_HIT_PAGE = "PAGE";
	public static final String INSIGHT_HIT_SESSION = "SESSION";
	public static final String INSIGHT_HIT_MENU = "MENU";
	public static final String INSIGHT_HIT_BANNER = "BANNER";

	// Set by doResume; doSetup's re-authorisation path and doRefreshUpdateDownloadCount act on it.
	public static Activity currentActivity;
	public static Location currentLocation;
	public static ArrayList<cmGPSListener> gpsListenerArray = new ArrayList<cmGPSListener>();
	public static long gpstimeoffset;
	public static HashMap<String, String> languagePack;
	public static HashMap<String, HashMap<String, String>> fullLanguagePack = new HashMap<String, HashMap<String, String>>();
	// Shared flags; getResources sets resourceDownloading true for the length of a resource
	// download.
	public static DownloadingFlag locDownloading = new DownloadingFlag();
	public static DownloadingFlag pgDownloading = new DownloadingFlag();
	public static DownloadingFlag resourceDownloading = new DownloadingFlag();
	/** Flag and monitor: login threads wait on the object they read until finishedTutorial. */
	public static Boolean hasShowTutorialPage = Boolean.FALSE;

	public interface NotificationActionListener { void notificationActionChanged(); }
	public interface OnAlertDialogCompleteListener { void onComplete(); }

	// Default namespace of every request root built by req.
	private static final String NS = "http://campusm.gw.com/campusm";
	// Preference file that holds the user's fields, the wrapped lists and maps, and the service
	// credentials.
	private static final String PREFS = "cmPrefs";

	public Properties defaults;
	public DataHelper dh;
	public RecentManager recentManager;

	// All but nfcUrl are written to the preferences by saveState and read back by loadState;
	// deleteAllLoginData nulls the user's identity fields.
	public String personId, password, profileId, firstName, surname, email, optOut, deviceToken, appIcon, appName,
			welcomeMessage, androidMarketplaceUrl, profilesLastUpdated, rolesLastUpdated, userType, nfcUrl;
	public HashMap<String, String> startupData;
	public ArrayList<Object> profileGroups;
	public ArrayList userAppRoles;
	// doneStartup, profileDoneStartup and serviceUsernames are never null after loadState, since
	// mapOf gives an empty map when nothing is stored.
	public HashMap<String, Object> doneStartup, profileDoneStartup, serviceUsernames, locationMaps, searchsel, aroundsel, dirPass;
	public ArrayList menu, hpNews, adverts, latestResources;
	public ArrayList<Object> currentResources, feeds, availableFeeds, webUIComponents, webUIToolbars, services, positionsFavourites, pgPass;
	public Object loccats;
	public long availableFeedsLUD, startupTime, calendarLUD;
	public HashMap<String, ArrayList<CalendarItem>> calendarItems = new HashMap<String, ArrayList<CalendarItem>>();
	public HashMap<String, Long> calendarItemsLUD = new HashMap<String, Long>();
	// The two notification switches default to true when nothing is stored.
	public boolean isBigMem, hasUsedLDAPProfile, doneUpgrade, firstRunWipeSinceUpgradeER, isAdvRotate, isNeedReloadHomePage,
			isAttendNotifcationEnable = true, isGeneralNotificationEnable = true;
	public int alertCount;
	/** Login and profile screens to finish once the home screen opens. */
	public HashMap<String, Activity> tbd = new HashMap<String, Activity>();
	public HashMap<String, String> linkItem;
	public CouncilAddress lastSelectAddress;
	public AlertUpdateListener mAlertUpdateListener;

	// Empty rather than null after loadState and after deleteAllLoginData; the getters further
	// down also turn null into "".
	private String userPostcode, userAddress, userPropertyID, userPropertyCategory;
	/** Profile whose menu, feeds, services... are the ones in memory. */
	private String stateProfileId;
	// Text of the last failed call; a successful call does not clear it.
	private String lastError;
	private AlertUpdateListener alertListListener;
	private GoHomeListener goHomeListener;
	private NotificationActionListener notificationListener;
	private String notificationAction, notificationData;
	private boolean inForeground;
	private long backgroundSince;
	private FileManager fileManager;
	private UploadQueueService uploadQueueService;
	private GoogleApiClient googleApiClient;
	// Starts at 3, meaning no Bluetooth LE, until checkBluetoothStatus runs.
	private int beaconAccessState = 3;
	private ArrayList<OnBeaconInRangeListener> beaconListeners = new ArrayList<OnBeaconInRangeListener>();
	// The "Not authorised" dialog currently on screen, kept so that a new prompt dismisses the old
	// one instead of stacking on it.
	private AlertDialog reauthDialog;
	// Created on the first doResume only, so the upload queue service is bound once per process.
	private ServiceConnection queueConnection;

	// The order matters: defaults must be loaded before DataHelper and the service calls read
	// them, and dh and recentManager must exist before loadState reads from them.
	@Override
	public void onCreate() {
		super.onCreate();
		defaults = new Properties();
		// A failed load is only printed and leaves defaults empty, so every getProperty returns
		// null and service URLs start with "null/".
		try {
			InputStream is = getResources().openRawResource(R.raw.defaults);
			defaults.load(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		dh = new DataHelper(this);
		recentManager = new RecentManager(this);
		googleApiClient = Utils.buildGoogleApiClient(this, this, this);
		googleApiClient.connect();
		loadState();
		// Ranging starts once per process, for every beacon, with or without a signed-in user.
		startBeaconMonitor();
	}

	public DataHelper getDataHelper() { return dh; }
	public RecentManager getRecentManager() { return recentManager; }

	// ---------------------------------------------------------------- state

	private SharedPreferences prefs() { return getSharedPreferences(PREFS, MODE_PRIVATE); }

	// Preferences hold strings only, so the value is wrapped in a one-entry map under its own key
	// and serialised. A null value stores an empty map, which getObject then reads back as null.
	private static void putObject(SharedPreferences.Editor e, String key, Object value) {
		HashMap<String, Object> m = new HashMap<String, Object>();
		if (value != null) m.put(key, value);
		e.putString(key, DataHelper.stringFromHashMap(m));
	}

	// A key that was never written gives null.
	private Object getObject(String key) {
		String s = prefs().getString(key, null);
		HashMap<String, Object> m = s == null ? null : DataHelper.hashMapFromString(s);
		return m == null ? null : m.get(key);
	}

	/** Saved or received lists come back as a list, a one-item map ({item:x}, {HashMap:x}), a bare item or "". */
	private static ArrayList<Object> asList(Object o) {
		// Returns the same list instance, not a copy. Examples: {item: x} gives [x]; "" and null
		// give []; a map with two entries gives a list holding that map.
		if (o instanceof ArrayList) return (ArrayList<Object>) o;
		ArrayList<Object> l = new ArrayList<Object>();
		if (o instanceof HashMap && ((HashMap) o).size() == 1) l.add(((HashMap) o).values().iterator().next());
		else if (o != null && !"".equals(o)) l.add(o);
		return l;
	}

	// Keeps "never saved" (null) apart from "saved empty" (an empty list).
	private ArrayList<Object> listOrNull(String key) {
		Object o = getObject(key);
		return o == null ? null : asList(o);
	}

	// Anything that is not a map, including a missing key, gives a fresh empty map, so callers can
	// put into the result without a null check.
	private HashMap<String, Object> mapOf(String key) {
		Object o = getObject(key);
		return o instanceof HashMap ? (HashMap<String, Object>) o : new HashMap<String, Object>();
	}

	// Numbers, maps and null all become "", so callers compare against "" rather than null.
	private static String str(Object o) { return o instanceof String ? (String) o : ""; }

	/** Each group's profiles become a list, and each profile's matchingRoles a list of names. */
	private void fixProfileGroups() {
		// The groups and profiles are rewritten in place. Each group and each profile must be a
		// HashMap, since the casts below fail otherwise.
		if (profileGroups == null) return;
		for (Object g : profileGroups) {
			ArrayList<Object> profiles = asList(((HashMap) g).get("profiles"));
			((HashMap) g).put("profiles", profiles);
			for (Object p : profiles) {
				if (((HashMap) p).containsKey("matchingRoles")) ((HashMap) p).put("matchingRoles", asList(((HashMap) p).get("matchingRoles")));
			}
		}
	}

	// Synchronized with refreshState, saveState and deleteAllLoginData, so no save can interleave
	// with a half-done load.
	public synchronized void loadState() {
		SharedPreferences p = prefs();
		personId = p.getString("personId", null);
		password = p.getString("password", null);
		profileId = p.getString("profileId", null);
		firstName = p.getString("firstName", null);
		surname = p.getString("surname", null);
		email = p.getString("email", null);
		optOut = p.getString("optOut", null);
		deviceToken = p.getString("deviceToken", null);
		appIcon = p.getString("appIcon", null);
		appName = p.getString("appName", null);
		welcomeMessage = p.getString("welcomeMessage", null);
		androidMarketplaceUrl = p.getString("androidMarketplaceUrl", null);
		profilesLastUpdated = p.getString("profilesLastUpdated", null);
		rolesLastUpdated = p.getString("rolesLastUpdated", null);
		userType = p.getString("userType", null);
		userPostcode = p.getString("userPostcode", "");
		userAddress = p.getString("userAddress", "");
		userPropertyID = p.getString("userPropertyID", "");
		userPropertyCategory = p.getString("userPropertyCategory", "");
		hasUsedLDAPProfile = p.getBoolean("hasUsedLDAPProfile", false);
		doneUpgrade = p.getBoolean("doneUpgrade", false);
		firstRunWipeSinceUpgradeER = p.getBoolean("firstRunWipeSinceUpgradeER", false);
		isAdvRotate = p.getBoolean("isAdvRotate", false);
		// the attendance notifications read this key for their sound
		isAttendNotifcationEnable = p.getBoolean("NOTIFICATION_SOUND", true);
		isGeneralNotificationEnable = p.getBoolean("isGeneralNotificationEnable", true);
		availableFeedsLUD = p.getLong("availableFeedsLUD", 0);
		calendarLUD = p.getLong("calendarLUD", 0);
		// Profile groups are normalised straight after loading, so findProfile and the credentials
		// screens see lists.
		profileGroups = listOrNull("profileGroups");
		fixProfileGroups();
		userAppRoles = listOrNull("userAppRoles");
		availableFeeds = listOrNull("availableFeeds");
		doneStartup = mapOf("doneStartup");
		profileDoneStartup = mapOf("profileDoneStartup");
		serviceUsernames = mapOf("serviceUsernames");
		// Calendar items come from the database, not the preferences; saveCalItemsState writes
		// them back.
		calendarItems = dh.getCalendarItems();
		calendarItemsLUD = dh.getCalendarLUDItems();
		// Without a profile, startupData keeps whatever it held before (null on a first launch),
		// and the per-profile lists stay unloaded.
		if (profileId != null) {
			startupData = dh.getStartupData(profileId);
			// A distance setting from the profile's start-up data overrides the one from
			// res/raw/defaults for as long as the app runs.
			if (startupData.get("distanceSetting") != null) defaults.put("distanceSetting", startupData.get("distanceSetting"));
			refreshState();
		}
		// Runs after profileGroups is loaded, because it looks up the profile's languagePackId
		// there.
		switchLanguagePack();
		alertCount = dh.getAlertCount(true);
	}

	/** Loads the current profile's menu, news, adverts, feeds, resources, services and favourites. */
	public synchronized void refreshState() {
		// Recorded first, so saveState writes these lists back only under the profile they were
		// loaded for.
		stateProfileId = profileId;
		if (profileId == null) return;
		menu = dh.getMenuItems(profileId);
		hpNews = dh.gethpNewsItems(profileId);
		adverts = dh.getAdvertItems(profileId);
		feeds = dh.getFeedsItems(profileId);
		currentResources = dh.getCurrentResources(profileId);
		latestResources = dh.getLatestResources(profileId);
		// services, webUIComponents and webUIToolbars stay null when never saved;
		// positionsFavourites goes through asList and is never null.
		services = listOrNull("services_" + profileId);
		webUIComponents = listOrNull("webUIComponents_" + profileId);
		webUIToolbars = listOrNull("webUIToolbars_" + profileId);
		positionsFavourites = asList(getObject("positionsFavourites_" + profileId));
	}

	// Synchronized with loadState and refreshState, so saved fields and lists come from one
	// consistent state.
	public synchronized void saveState() {
		SharedPreferences.Editor e = prefs().edit();
		// A null String handed to putString removes that key, so the fields nulled by
		// deleteAllLoginData disappear from the file.
		e.putString("personId", personId).putString("password", password).putString("profileId", profileId)
				.putString("firstName", firstName).putString("surname", surname).putString("email", email)
				.putString("optOut", optOut).putString("deviceToken", deviceToken).putString("appIcon", appIcon)
				.putString("appName", appName).putString("welcomeMessage", welcomeMessage)
				.putString("androidMarketplaceUrl", androidMarketplaceUrl).putString("profilesLastUpdated", profilesLastUpdated)
				.putString("rolesLastUpdated", rolesLastUpdated).putString("userType", userType)
				.putString("userPostcode", userPostcode).putString("userAddress", userAddress)
				.putString("userPropertyID", userPropertyID).putString("userPropertyCategory", userPropertyCategory)
				.putBoolean("hasUsedLDAPProfile", hasUsedLDAPProfile).putBoolean("doneUpgrade", doneUpgrade)
				.putBoolean("firstRunWipeSinceUpgradeER", firstRunWipeSinceUpgradeER).putBoolean("isAdvRotate", isAdvRotate)
				.putBoolean("NOTIFICATION_SOUND", isAttendNotifcationEnable)
				.putBoolean("isGeneralNotificationEnable", isGeneralNotificationEnable)
				.putLong("availableFeedsLUD", availableFeedsLUD).putLong("calendarLUD", calendarLUD);
		putObject(e, "profileGroups", profileGroups);
		putObject(e, "userAppRoles", userAppRoles);
		putObject(e, "availableFeeds", availableFeeds);
		putObject(e, "doneStartup", doneStartup);
		putObject(e, "profileDoneStartup", profileDoneStartup);
		putObject(e, "serviceUsernames", serviceUsernames);
		// After the user switches profile and before refreshState runs, the lists in memory belong
		// to the old profile. Writing them then would overwrite the new profile's stored lists, so
		// they are skipped.
		boolean listsAreProfiles = profileId != null && profileId.equals(stateProfileId);
		if (listsAreProfiles) {
			putObject(e, "services_" + profileId, services);
			putObject(e, "webUIComponents_" + profileId, webUIComponents);
			putObject(e, "webUIToolbars_" + profileId, webUIToolbars);
			putObject(e, "positionsFavourites_" + profileId, positionsFavourites);
		}
		// commit is synchronous, so the preferences are on disk before the slower database writes
		// start.
		e.commit();
		try {
			// startupData is tagged with the profile id, so insertStartupData stores the row under
			// that profile.
			if (profileId != null && startupData != null) {
				startupData.put("profileid", profileId);
				dh.insertStartupData(startupData);
			}
			// Each table is cleared and then refilled; a null list leaves its table empty.
			if (listsAreProfiles) {
				dh.removeMenuItems(profileId);
				if (menu != null) dh.insertMenuItems(profileId, menu);
				dh.removehpNewsItems(profileId);
				if (hpNews != null) dh.inserthpNewsItems(profileId, hpNews);
				dh.removeAdvertsItems(profileId);
				if (adverts != null) dh.insertAdvertsItems(profileId, adverts);
				dh.removeFeedsItems(profileId);
				if (feeds != null) dh.insertFeedsItems(profileId, feeds);
				dh.removeCurrentResources(profileId);
				if (currentResources != null) dh.insertCurrentResources(profileId, currentResources);
				dh.removeLatestResources(profileId);
				if (latestResources != null) dh.insertLatestResources(profileId, latestResources);
			}
		} catch (Exception ex) {
			// The preferences are already committed, so a database failure here leaves those saved
			// and the tables partly written.
			ex.printStackTrace();
		}
	}

	// Stores the map under name in the wrapped form that getObject reads back.
	public void saveHashMapState(HashMap<String, Object> map, String name, boolean encrypt) {
		SharedPreferences.Editor e = prefs().edit();
		putObject(e, name, map);
		e.commit();
	}

	public void saveArrayListState(ArrayList<Object> list, String name, boolean encrypt) {
		SharedPreferences.Editor e = prefs().edit();
		putObject(e, name, list);
		e.commit();
	}

	// Replaces every stored calendar item and per-calendar update date with the in-memory ones,
	// then stores calendarLUD.
	public synchronized void saveCalItemsState() {
		dh.removeCalendarItems();
		dh.insertCalendarItems(calendarItems);
		dh.removeCalendarItemsLUD();
		dh.insertCalendarLUDItems(calendarItemsLUD);
		prefs().edit().putLong("calendarLUD", calendarLUD).commit();
	}

	// Signs the user out locally: clears the identity, the profile lists and the per-user tables,
	// then saves the cleared state. The profile groups stay.
	public synchronized void deleteAllLoginData() {
		SharedPreferences.Editor e = prefs().edit();
		// serviceUsernames holds the "user_<id>" and "pass_<id>" key names written by
		// setCredentialsForServiceWithUserId, so this removes every stored service credential.
		if (serviceUsernames != null) for (String k : serviceUsernames.keySet()) e.remove(k);
		e.commit();
		personId = password = profileId = firstName = surname = email = optOut = userType = null;
		userPostcode = userAddress = userPropertyID = userPropertyCategory = "";
		menu = hpNews = adverts = latestResources = null;
		currentResources = feeds = availableFeeds = webUIComponents = webUIToolbars = services = positionsFavourites = null;
		availableFeedsLUD = calendarLUD = 0;
		hasUsedLDAPProfile = false;
		// With both profileId and stateProfileId null, the saveState below writes no per-profile
		// lists.
		stateProfileId = null;
		startupData = new HashMap<String, String>();
		userAppRoles = new ArrayList<Object>();
		serviceUsernames = new HashMap<String, Object>();
		doneStartup = new HashMap<String, Object>();
		profileDoneStartup = new HashMap<String, Object>();
		calendarItems = new HashMap<String, ArrayList<CalendarItem>>();
		calendarItemsLUD = new HashMap<String, Long>();
		dh.deleteAllStartupData();
		dh.removeAlerts(null);
		dh.deleteCalendarData();
		dh.deleteAttendanceData();
		dh.removeAllProfileAddress();
		recentManager.deleteAllRecentData();
		alertCount = 0;
		// Writes the nulls, which remove their keys, and the fresh empty maps.
		saveState();
	}

	// Empties the cache directory but keeps the directory itself.
	public void deleteCacheDir() {
		deleteFiles(getCacheDir());
	}

	// Children are deleted before their parent, since File.delete fails on a directory that is not
	// empty.
	private static void deleteFiles(File dir) {
		File[] files = dir.listFiles();
		// listFiles gives null when the path is not a directory or cannot be read.
		if (files == null) return;
		for (File f : files) {
			if (f.isDirectory()) deleteFiles(f);
			f.delete();
		}
	}

	// Finishes every registered login and profile screen and empties the map.
	public void clearHistoryList() {
		for (Activity a : tbd.values()) a.finish();
		tbd.clear();
	}

	// ---------------------------------------------------------------- profiles

	private HashMap<String, Object> findProfile(String pid, boolean group) {
		// Returns the first profile with a matching profileId, or the group that holds it when
		// group is true; null when nothing matches or pid is null.
		if (profileGroups != null && pid != null) {
			for (Object g : profileGroups) {
				for (Object p : asList(((HashMap) g).get("profiles"))) {
					if (p instanceof HashMap && pid.equals(((HashMap) p).get("profileId"))) return (HashMap<String, Object>) (group ? g : p);
				}
			}
		}
		return null;
	}

	public HashMap<String, Object> getProfileGroupByProfileID(String pid) { return findProfile(pid, true); }

	// "" when the profile is not found or its group has no string groupId.
	public String getGroupIdFromProfileId(String pid) {
		HashMap<String, Object> g = findProfile(pid, true);
		return g == null ? "" : str(g.get("groupId"));
	}

	// "" when the profile is missing or has no string value under key.
	private String profileField(String pid, String key) {
		HashMap<String, Object> p = findProfile(pid, false);
		return p == null ? "" : str(p.get(key));
	}

	public String getProfileDescriptionByProfileID(String pid) { return profileField(pid, "description"); }
	public String getSplashURLByProfileID(String pid) { return profileField(pid, "splashURL"); }
	public String getPGTutorialRootCodeByProfileID(String pid) { return profileField(pid, "tutorialRootCode"); }

	public void switchLanguagePack() {
		// A profile without a language pack id leaves languagePack null.
		String id = profileField(profileId, "languagePackId");
		languagePack = id.equals("") ? null : dh.getLanguageMapping(id);
	}

	public boolean hasStartupFlow() {
		// Counts the stored start-up flows of the current profile.
		return dh.getStartupFlows(profileId).size() > 0;
	}

	public void updateLocsOnProfileChange() {
		// Location data is fetched only when the profile has no maps stored yet.
		if (profileId != null && dh.getMapsCount(profileId) == 0) startLocationUpdateService();
	}

	// ---------------------------------------------------------------- services

	/** A request root <op>Request carrying orgCode and the user's personId, password and profileId. */
	private Element req(String op) {
		// Each request gets a fresh document whose root is <op>Request in the campusM namespace;
		// the four children below always come in this order.
		Element root = DocumentHelper.createDocument().addElement(new QName(op + "Request", new Namespace("", NS)));
		// Values come from the current fields, so a request built after deleteAllLoginData carries
		// null credentials.
		el(root, "orgCode", defaults.getProperty("orgCode"));
		el(root, "personId", personId);
		el(root, "password", password);
		el(root, "profileId", profileId);
		return root;
	}

	private static void el(Element parent, String name, String value) {
		NetworkHelper.createdom4jElementWithContent(parent, name, value);
	}

	/** Adds one <item> per entry of the list: a map's string values as children, or the string itself. */
	private static void addItems(Element parent, String item, List<?> list) {
		// Map values that are not strings, and list entries that are neither maps nor strings, are
		// skipped. Example: [{code: "A", n: 1}, "x"] with item "fav" gives
		// <fav><code>A</code></fav> and <fav>x</fav>.
		if (list == null) return;
		for (Object o : list) {
			if (o instanceof Map) {
				Element e = parent.addElement(item);
				for (Map.Entry en : ((Map<?, ?>) o).entrySet()) {
					if (en.getValue() instanceof String) el(e, (String) en.getKey(), (String) en.getValue());
				}
			} else if (o instanceof String) {
				el(parent, item, (String) o);
			}
		}
	}

	private HashMap<String, Object> rawCall(String service, Element root) {
		// A new ServiceConnect for each call, bound to this app, posting the request's whole
		// document.
		ServiceConnect sc = new ServiceConnect();
		sc.app = this;
		sc.dom4jpayload = root.getDocument();
		sc.url = defaults.getProperty("baseURL") + "/" + service;
		return sc.callService();
	}

	/**
	 * Posts the request to baseURL/service. Returns the <op>Response map (empty if the reply has
	 * none), the returnStatus map when it says S, or null on a fault or any other status, whose
	 * text is kept in lastError.
	 */
	private HashMap<String, Object> call(String service, Element root) {
		// Checks run in this order: returnStatus, then faultstring, then the response element.
		HashMap<String, Object> r = rawCall(service, root);
		if (r.get("returnStatus") instanceof HashMap) {
			HashMap<String, Object> st = (HashMap<String, Object>) r.get("returnStatus");
			// On success the status map itself is returned, not the response element.
			if ("S".equals(st.get("type"))) return st;
			lastError = str(st.get("desc"));
			return null;
		}
		if (r.get("faultstring") != null) {
			lastError = str(r.get("faultstring"));
			return null;
		}
		// The response name comes from the root's name. Example: "alertsRequest" is looked up as
		// "alertsResponse"; a reply without it gives an empty map, which callers treat as success.
		Object o = r.get(root.getName().replace("Request", "Response"));
		return o instanceof HashMap ? (HashMap<String, Object>) o : new HashMap<String, Object>();
	}

	// A null activity skips the dialog; the dialog is built on the UI thread, so callers on worker
	// threads can use it.
	private void showError(final Activity act, final String msg) {
		if (act == null) return;
		act.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(act).setTitle(DataHelper.getDatabaseString("Error")).setMessage(msg)
						.setPositiveButton(DataHelper.getDatabaseString("OK"), null).show();
			}
		});
	}

	/** Fetches the profile groups (with the app's name, icon and welcome text, language packs and tutorials). */
	public boolean doGetListProfiles(Activity act) {
		// Any exception, such as a bad reply shape or a sortOrder that is not a number, returns
		// false after whatever was already written.
		try {
			HashMap<String, Object> r = call("listProfiles", req("listProfiles"));
			if (r == null) return false;
			appIcon = str(r.get("appIcon"));
			appName = str(r.get("appName"));
			welcomeMessage = str(r.get("welcomeMessage"));
			// A reply without a date keeps the previous one.
			if (r.get("profilesLastUpdated") != null) profilesLastUpdated = str(r.get("profilesLastUpdated"));
			// A reply without groups replaces them with an empty list.
			profileGroups = asList(r.get("profileGroups"));
			fixProfileGroups();
			// Language packs are replaced only when the reply carries the key; otherwise the
			// stored ones stay.
			if (r.containsKey("languagePacks")) {
				fullLanguagePack.clear();
				for (Object o : asList(r.get("languagePacks"))) {
					HashMap<String, String> texts = new HashMap<String, String>();
					// Each pack maps a string's uid to its text and is filed under its languageId.
					for (Object s : asList(((HashMap) o).get("strings"))) texts.put(str(((HashMap) s).get("uid")), str(((HashMap) s).get("text")));
					fullLanguagePack.put(str(((HashMap) o).get("languageId")), texts);
				}
				// Runs after fullLanguagePack has been rebuilt.
				dh.deleteAllLanguagePack();
				dh.insertFullLanguagePack();
			}
			// Each tutorial root's stored rows are deleted once, on its first tutorial in the
			// reply. Example: roots A, A, B delete A, insert twice, delete B, insert once, so A
			// keeps both new rows.
			HashSet<String> roots = new HashSet<String>();
			for (Object o : asList(r.get("tutorials"))) {
				HashMap<String, Object> t = (HashMap<String, Object>) o;
				String root = str(t.get("rootCode"));
				if (roots.add(root)) dh.deleteTutorialDataByTutorialRootPGCode(root);
				dh.insertTutorial(str(t.get("htmlContent")), "Y".equals(t.get("isEmptyHtml")), Integer.parseInt(str(t.get("sortOrder"))), root);
			}
			// Runs after profileGroups is replaced, so the pack follows the new groups.
			switchLanguagePack();
			saveState();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// Only string values become columns. flowId, when given, links child rows to their flow.
	private static ContentValues values(HashMap<String, Object> m, String flowId) {
		ContentValues cv = new ContentValues();
		for (Map.Entry<String, Object> en : m.entrySet()) if (en.getValue() instanceof String) cv.put(en.getKey(), (String) en.getValue());
		if (flowId != null) cv.put("flowId", flowId);
		return cv;
	}

	/** Replaces the stored start-up flows (with their strings and services) by those of the start-up reply. */
	public void storeStartupFlows(Object list) {
		// Every flow is parsed before anything is deleted, so a reply that fails to parse leaves
		// the stored flows untouched.
		ArrayList<StartupFlow> flows = new ArrayList<StartupFlow>();
		for (Object o : asList(list)) {
			HashMap<String, Object> f = (HashMap<String, Object>) o;
			StartupFlow flow = new StartupFlow(values(f, null));
			ArrayList<FlowString> strings = new ArrayList<FlowString>();
			// Strings and services take the flow's own id, so a flow must be built before its
			// children.
			for (Object s : asList(f.get("flowStrings"))) strings.add(new FlowString(values((HashMap<String, Object>) s, flow.getFlowId())));
			ArrayList<FlowService> flowServices = new ArrayList<FlowService>();
			for (Object s : asList(f.get("flowServices"))) flowServices.add(new FlowService(values((HashMap<String, Object>) s, flow.getFlowId())));
			flow.setFlowStrings(strings);
			flow.setFlowServices(flowServices);
			flows.add(flow);
		}
		dh.removeStartupFlows();
		dh.insertStartupFlows(flows);
	}

	public void doGetListProfilesAndRoles(Activity act, boolean clearLastUpdatedDates) {
		// Roles are synced only when the profiles were fetched.
		if (doGetListProfiles(act)) syncRoles(act, clearLastUpdatedDates);
	}

	/** The profile the server has for this user, or null. */
	public String doGetCurrentProfile(Activity act) {
		HashMap<String, Object> r = call("currentProfile", req("currentProfile"));
		// A failed call, or a blank or non-string profileId, gives null.
		String id = r == null ? "" : str(r.get("profileId"));
		return id.equals("") ? null : id;
	}

	// Reloads the roles and saves the whole state.
	public void syncRoles(Activity act, boolean clearLastUpdatedDates) {
		updateUserAppRoles();
		saveState();
	}

	/** Reloads the user's role names from the server. */
	public void updateUserAppRoles() {
		HashMap<String, Object> r = call("userRoles", req("userRoles"));
		// The old roles stay when the call fails or the reply has no roleNames.
		if (r != null && r.containsKey("roleNames")) userAppRoles = asList(r.get("roleNames"));
	}

	// Uses the current profile and no re-authorisation.
	public boolean doSetup(Activity act, String first, String last, String mail, String pass, boolean sendRoles) {
		return doSetup(act, first, last, mail, pass, sendRoles, false, profileId);
	}

	/**
	 * Registers the user (or updates the existing person) for profile pid with these details and
	 * password; reauthorise: the start-up said "Not authorised." and is run again.
	 */
	public boolean doSetup(Activity act, String first, String last, String mail, String pass, boolean sendRoles, boolean reauthorise, String pid) {
		// Any exception returns false without touching the user's fields.
		try {
			Element root = req("setupUser");
			// req already filled these two from the fields; they are overwritten with the given
			// values, with null sent as empty text.
			root.element("password").setText(pass == null ? "" : pass);
			root.element("profileId").setText(pid == null ? "" : pid);
			el(root, "firstName", first);
			el(root, "surname", last);
			el(root, "email", mail);
			// Sent as <roleNames> with one <roleName> per stored role.
			if (sendRoles) addItems(root.addElement("roleNames"), "roleName", userAppRoles);
			el(root, "device", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
			el(root, "platform", defaults.getProperty("platform"));
			el(root, "androidPushNotificationId", deviceToken);
			HashMap<String, Object> r = call("setupUser", root);
			// A reply without a personId counts as failure too; the dialog then shows whatever
			// lastError holds from an earlier call.
			if (r == null || str(r.get("personId")).equals("")) {
				showError(act, lastError);
				return false;
			}
			// The fields change only after success. profileId itself is not set to pid here.
			personId = str(r.get("personId"));
			password = pass;
			firstName = first;
			surname = last;
			email = mail;
			if (r.get("userType") != null) userType = str(r.get("userType"));
			saveState();
			// signed in again after the start-up refused the old password: fetch what it could not
			if (reauthorise) doStartup(currentActivity, false, false);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Sets up a guest: a signed-in user keeps their account, anyone else gets an anonymous one. */
	public boolean doSetupAnonUser(Activity act) {
		// A signed-in user with an email is set up again with their own details.
		if (personId != null && !personId.equals("") && email != null) return doSetup(act, firstName, surname, email, password, false);
		// Anyone else gets a random 8-character address on the anonymous domain and a random
		// 8-character password.
		return doSetup(act, "", "", SimpleCrypto.genRandStringLength(8) + "@anonymous_campusm.com", SimpleCrypto.genRandStringLength(8), false);
	}

	public boolean doStartup(Activity act, boolean firstlogin, boolean clearLastUpdatedDates) {
		// When the profile changed since the last refreshState, the new profile's lists are loaded
		// first, so the start-up works on them and saveState may write them.
		if (profileId != null && !profileId.equals(stateProfileId)) refreshState();
		boolean ok = StartupHelper.doStartup(this, act, firstlogin, clearLastUpdatedDates);
		// a first sign-in has no maps date for the start-up to compare: fetch the profile's maps
		if (ok && firstlogin) updateLocsOnProfileChange();
		return ok;
	}

	/** Fetches the home screen's images (menu tiles, adverts) into the image cache, advancing the dialog. */
	public void doPreSeedImages(Context ctx, ProgressDialog dialog) {
		ArrayList<String> urls = new ArrayList<String>();
		// Two URLs per menu item and one per advert. Blank URLs are still counted, so the dialog
		// reaches its maximum: 3 menu items and 2 adverts give a maximum of 8.
		for (Object o : menu == null ? new ArrayList() : menu) {
			urls.add(str(((HashMap) o).get("img")));
			urls.add(str(((HashMap) o).get("gridImg")));
		}
		for (Object o : adverts == null ? new ArrayList() : adverts) urls.add(str(((HashMap) o).get("imageURL")));
		ImageLoader loader = new ImageLoader(ctx, 110);
		if (dialog != null) dialog.setMax(urls.size());
		for (int i = 0; i < urls.size(); i++) {
			// Blank URLs and images already in the cache are skipped, but each still advances the
			// progress.
			if (!urls.get(i).equals("") && !loader.isImageOnCache(urls.get(i))) loader.LoadImage(urls.get(i), 110);
			if (dialog != null) dialog.setProgress(i + 1);
		}
	}

	public void finishedTutorial() {
		// Waiting threads wait on the object they read. The old object is kept, because after the
		// field changes, notifying the new TRUE object would wake no one.
		Boolean waitedOn = hasShowTutorialPage;
		synchronized (waitedOn) {
			hasShowTutorialPage = Boolean.TRUE;
			waitedOn.notifyAll();
		}
	}

	// Returns the raw reply map with no status or fault handling.
	public static HashMap<String, Object> doGetActions(cmApp app, String locRef, boolean all) {
		Element root = app.req("positionAction");
		el(root, "locRef", locRef);
		return app.rawCall("positionAction", root);
	}

	public static void doExternalAction(Activity act, String url) {
		((cmApp) act.getApplication()).nfcUrl = url;
		// Only a FragmentHolder runs the action now; any other activity just leaves the URL in
		// nfcUrl.
		if (act instanceof FragmentHolder) ((FragmentHolder) act).performNFCAction();
	}

	public boolean getAvailableFeeds(Context ctx) {
		HashMap<String, Object> r = call("availableFeeds", req("availableFeeds"));
		if (r == null) return false;
		availableFeeds = asList(r.get("sections"));
		// Stored in seconds, not milliseconds; nothing is saved here.
		availableFeedsLUD = System.currentTimeMillis() / 1000;
		return true;
	}

	/** Sends the subscribed feeds, in their order, and keeps them. */
	public void updateFeeds() {
		// Each feed's order is its 1-based position in the list: [A, B] sends A as 1 and B as 2.
		Element root = req("updateFeeds");
		Element list = root.addElement("feeds");
		for (int i = 0; feeds != null && i < feeds.size(); i++) {
			Element f = list.addElement("feed");
			el(f, "code", str(((HashMap) feeds.get(i)).get("code")));
			el(f, "order", String.valueOf(i + 1));
		}
		// The reply is ignored, and the state is saved whether the call worked or not.
		call("updateFeeds", root);
		saveState();
	}

	public void getFavourites(Activity act) {
		HashMap<String, Object> r = call("favourites", req("favourites"));
		if (r == null) return;
		positionsFavourites = asList(r.get("favourites"));
		// Only stamped when start-up data exists; saveState then stores it with the profile.
		if (startupData != null) startupData.put("lastFavouritesUpdateDate", DateHelper.getTimeStamp(System.currentTimeMillis()));
		saveState();
	}

	public void updateFavourites(Activity act) {
		Element root = req("updateFavourites");
		// Each favourite map's string values become children of one <favourite> element.
		addItems(root.addElement("favourites"), "favourite", positionsFavourites);
		call("updateFavourites", root);
		saveState();
	}

	/** Downloads maps, categories and positions of the current profile into the database. */
	public boolean getCachedMapPositions(Context ctx) {
		// An exception returns false, possibly after the old location data has already been
		// deleted.
		try {
			HashMap<String, Object> r = call("mapPositions", req("mapPositions"));
			if (r == null) return false;
			// The profile's stored maps, categories and positions are dropped before the new ones
			// go in.
			dh.deleteLocationData(profileId);
			// Map images are cached at full size.
			ImageLoader maps = new ImageLoader(this, 0);
			for (Object o : asList(r.get("maps"))) {
				dh.insertMap((HashMap<String, String>) o, profileId);
				if (!str(((HashMap) o).get("img")).equals("")) maps.cacheFullSize(str(((HashMap) o).get("img")));
			}
			for (Object o : asList(r.get("categories"))) dh.insertCategory((HashMap<String, String>) o, profileId);
			dh.insertPositions(asList(r.get("positions")), profileId);
			// Copies the start-up's latest dates into the current ones, which is what
			// getNumberOfDownload compares.
			startupData.put("mapsLastUpdated", startupData.get("latestMapsLastUpdated"));
			startupData.put("locationsLastUpdated", startupData.get("latestLocationsLastUpdated"));
			saveState();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Downloads the current profile's pocket guide (items with their HTML, style sheets, scripts, device header and footer) into the database. */
	public boolean getCachedPocketGuide() {
		// An exception returns false, possibly after the old pocket guide was deleted and only
		// part of the new one was stored.
		try {
			HashMap<String, Object> r = call("pocketGuide", req("pocketGuide"));
			if (r == null) return false;
			dh.deletePGData(profileId);
			for (Object o : asList(r.get("items"))) {
				HashMap<String, Object> m = (HashMap<String, Object>) o;
				// A blank order is stored as 0.
				String order = str(m.get("order"));
				dh.insertPGItem(profileId, str(m.get("desc")), str(m.get("itemNo")), str(m.get("menuCode")), str(m.get("type")),
						str(m.get("stylesheet")), str(m.get("url")), str(m.get("parentItemNo")), order.equals("") ? 0 : Integer.parseInt(order),
						str(m.get("searchMenuCode")), str(m.get("excludeFromSearch")));
				if (!str(m.get("content")).equals("")) dh.insertPGContent(profileId, str(m.get("itemNo")), str(m.get("content")));
				// Each item's scripts are stored against its itemNo, one row per script.
				for (Object js : asList(m.get("scripts"))) dh.insertPGJSContent(profileId, str(m.get("itemNo")), str(js));
			}
			for (Object o : asList(r.get("stylesheets"))) dh.insertPGCSS(profileId, str(((HashMap) o).get("url")), str(((HashMap) o).get("content")));
			for (Object o : asList(r.get("scripts"))) dh.insertPGJS(profileId, str(((HashMap) o).get("url")), str(((HashMap) o).get("content")));
			for (Object o : asList(r.get("devices"))) dh.insertPGDev(profileId, str(((HashMap) o).get("deviceName")), str(((HashMap) o).get("header")), str(((HashMap) o).get("footer")));
			// Search content is built only after every item and its content is stored.
			dh.createPGSearchContent(profileId);
			startupData.put("pocketGuideLastUpdated", startupData.get("latestPocketGuideLastUpdated"));
			saveState();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Downloads the resources the start-up listed into the resource cache; they become the current ones. */
	public void getResources(Activity act) {
		// Returns before setting the flag when the start-up listed no resources.
		if (latestResources == null) return;
		resourceDownloading.setDownloading(true);
		for (Object o : latestResources) {
			String url = str(((HashMap) o).get("url"));
			try {
				// Each resource goes to the file named by getResourceCachPath, in directories
				// created as needed.
				File f = new File(getResourceCachPath(url));
				f.getParentFile().mkdirs();
				InputStream is = new URL(url).openStream();
				try {
					OutputStream os = new FileOutputStream(f);
					try {
						Utils.CopyStream(is, os);
					} catch (RuntimeException e) {
						f.delete();
						throw e;
					} finally {
						os.close();
					}
				} finally {
					is.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// A copy, so later changes to latestResources do not change currentResources.
		currentResources = new ArrayList<Object>(latestResources);
		// Marks the resources as current for getNumberOfDownload.
		if (startupData != null) startupData.put("currentResourcesLastUpdated", startupData.get("resourcesLastUpdated"));
		saveState();
		// Listed under "View Previous Updates" like the map and pocket guide updates.
		dh.insertLastDownload(profileId, new SimpleDateFormat("dd MMM yyyy HH:mm", java.util.Locale.UK).format(DateHelper.getCalFromString(startupData.get("currentResourcesLastUpdated")).getTime()),
				new SimpleDateFormat("dd MMM yyyy", java.util.Locale.UK).format(new Date()), DataHelper.getDatabaseString("Resources"));
		// Only reached when the steps above did not throw.
		resourceDownloading.setDownloading(false);
	}

	public String getResourceCachPath(String url) {
		return getCacheDir().getAbsolutePath() + "/resources/" + Math.abs(url.hashCode()) + "_" + Uri.parse(url).getLastPathSegment();
	}

	public boolean hasResourceDownloaded(String url) {
		return new File(getResourceCachPath(url)).exists();
	}

	/** Rows the Downloads screen would offer: maps, locations, pocket guide and resources newer than the stored ones. */
	public int getNumberOfDownload() {
		// Without start-up data there is nothing to compare, so the count is 0.
		if (startupData == null) return 0;
		// Pairs of current date, latest date, for maps, locations, pocket guide and resources, so
		// the count runs from 0 to 4.
		String[] keys = {"mapsLastUpdated", "latestMapsLastUpdated", "locationsLastUpdated", "latestLocationsLastUpdated",
				"pocketGuideLastUpdated", "latestPocketGuideLastUpdated", "currentResourcesLastUpdated", "resourcesLastUpdated"};
		int n = 0;
		for (int i = 0; i < keys.length; i += 2) {
			java.util.Calendar current = DateHelper.getCalFromString(startupData.get(keys[i]));
			java.util.Calendar latest = DateHelper.getCalFromString(startupData.get(keys[i + 1]));
			// A pair counts only when both dates can be read and the latest is strictly later.
			// Example: current 1 March, latest 2 March counts 1; equal dates count 0.
			if (current != null && latest != null && latest.after(current)) n++;
		}
		return n;
	}

	public void doRefreshUpdateDownloadCount() {
		final Activity act = currentActivity;
		// Only a FragmentHolder has its options menu rebuilt; for any other activity nothing
		// happens.
		if (act instanceof FragmentHolder) {
			act.runOnUiThread(new Runnable() {
				public void run() {
					((FragmentHolder) act).supportInvalidateOptionsMenu();
				}
			});
		}
	}

	public boolean saveStudentData(HashMap<String, String> data) {
		Element root = req("studentData");
		// Each entry becomes one child element named by its key.
		for (Map.Entry<String, String> en : data.entrySet()) el(root, en.getKey(), en.getValue());
		return call("studentData", root) != null;
	}

	public void addHitToInsight(String type, String name) {
		// Hits are stored locally with the profile and a timestamp, and uploadInsightRecords sends
		// them in a batch.
		dh.insertInsightRecord(profileId, type, name, DateHelper.getTimeStamp(System.currentTimeMillis()));
	}

	public void uploadInsightRecords() {
		ArrayList<Object> records = dh.getInsightRecords();
		// No request is sent when there are no records.
		if (records.isEmpty()) return;
		Element root = req("insightHits");
		addItems(root.addElement("hits"), "hit", records);
		// Records are deleted only after a successful call, so a failed upload keeps them for the
		// next try.
		if (call("insightHits", root) != null) dh.deleteAllInsight();
	}

	public void doLogout(Activity act) {
		// The request is built before deleteAllLoginData clears the credentials, so it still
		// carries the user's personId and password.
		final Element root = req("logout");
		// The server call runs on its own thread, and its result is ignored.
		new Thread(new Runnable() {
			public void run() {
				call("logout", root);
			}
		}).start();
		deleteAllLoginData();
		clearHistoryList();
		Intent i = new Intent(act, Main.class);
		// NEW_TASK with CLEAR_TASK starts Main as the only activity, removing every screen of the
		// signed-in session.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		act.startActivity(i);
		act.finish();
	}

	// ---------------------------------------------------------------- alerts

	/** Replaces the stored alerts with the server's. */
	public boolean updateAlerts() {
		// On a failed call the stored alerts stay as they are.
		HashMap<String, Object> r = call("alerts", req("alerts"));
		if (r == null) return false;
		// Every stored alert is removed first, so the table mirrors the reply.
		dh.removeAlerts(null);
		for (Object o : asList(r.get("alerts"))) {
			HashMap<String, Object> a = (HashMap<String, Object>) o;
			ContentValues cv = new ContentValues();
			cv.put("_code", str(a.get("code")));
			cv.put("_message", str(a.get("title")));
			cv.put("_note", str(a.get("message")));
			// "Y" means read and is stored as 1; any other value is stored as 0.
			cv.put("_read", "Y".equals(a.get("read")) ? 1 : 0);
			cv.put("_origdate", str(a.get("date")));
			// The date is stored both as the server's text and as milliseconds.
			cv.put("_date", DateHelper.getCalFromString(str(a.get("date"))).getTimeInMillis());
			dh.getDb().insert("userAlerts", null, cv);
		}
		// alertCount is not updated here; doRefreshUpdateAlertsCount does that.
		return true;
	}

	public void doRefreshUpdateAlertsCount() {
		// Recounts from the database, then tells both alert listeners.
		alertCount = dh.getAlertCount(true);
		if (alertListListener != null) alertListListener.onAlertUpdate();
		if (mAlertUpdateListener != null) mAlertUpdateListener.onAlertUpdate();
	}

	public ArrayList<Alert> getAlerts() { return dh.getAlerts(null); }

	// Local only: replaces the stored alerts without calling the server.
	public void setAlerts(ArrayList<Alert> alerts) {
		dh.removeAlerts(null);
		dh.insertAlerts(alerts);
	}

	// Server only: the local row is not changed here.
	public void readAlert(Alert alert) {
		Element root = req("readAlert");
		el(root, "code", alert.getCode());
		call("readAlert", root);
	}

	public void deleteAlert(Alert alert) {
		ArrayList<Alert> list = new ArrayList<Alert>();
		list.add(alert);
		deleteAlerts(list);
	}

	// All codes go in one request; local rows are not removed here.
	public void deleteAlerts(ArrayList<Alert> alerts) {
		Element root = req("deleteAlerts");
		// The alert's code is the only thing sent for each alert.
		Element codes = root.addElement("codes");
		for (Alert a : alerts) el(codes, "code", a.getCode());
		call("deleteAlerts", root);
	}

	public void setAlertUpdateListener(AlertUpdateListener l) { mAlertUpdateListener = l; }
	public void setAlertListUpdateListener(AlertUpdateListener l) { alertListListener = l; }
	public void removeAlertListListener() { alertListListener = null; }
	public void setGoHomeListener(GoHomeListener l) { goHomeListener = l; }
	public void removeGoHomeListener() { goHomeListener = null; }

	// ---------------------------------------------------------------- notifications, foreground

	public void addNotificationActionListener(NotificationActionListener l) { notificationListener = l; }
	// Lets a screen read the pending action when it comes forward, since the listener is told only
	// in the foreground.
	public String getNotificiationAction() { return notificationAction; }
	public String getNotificationData() { return notificationData; }

	public void setNotificationAction(String action) {
		notificationAction = action;
		// The action is always stored, but the listener is told only in the foreground and only
		// for a non-blank action.
		if (inForeground && notificationListener != null && action != null && !action.equals("")) notificationListener.notificationActionChanged();
	}

	public void setCurrentlyInForeground(boolean foreground) {
		inForeground = foreground;
		// Records when the app went to the background; doResume compares against it.
		if (!foreground) backgroundSince = System.currentTimeMillis();
	}

	/** The home screen is back: upload any queued check-ins; after half an hour away, go home. */
	public void doResume(Activity act) {
		// Kept as currentActivity for the code that later needs an activity.
		currentActivity = act;
		// The service is started on every resume; the bind below happens once.
		startService(new Intent(this, UploadQueueService.class));
		if (queueConnection == null) {
			queueConnection = new ServiceConnection() {
				public void onServiceConnected(ComponentName name, IBinder binder) {
					uploadQueueService = ((UploadQueueService.QueueServiceBinder) binder).getService();
				}
				public void onServiceDisconnected(ComponentName name) {
					uploadQueueService = null;
				}
			};
			bindService(new Intent(this, UploadQueueService.class), queueConnection, BIND_AUTO_CREATE);
		}
		// 30 * 60 * 1000 = 1,800,000 ms. A backgroundSince of 0 means no background time was
		// recorded, and with no go-home listener nothing happens.
		if (backgroundSince > 0 && System.currentTimeMillis() - backgroundSince > 30 * 60 * 1000 && goHomeListener != null) goHomeListener.GoHome();
		// Reset, so the next resume does not measure the same absence again.
		backgroundSince = 0;
	}

	public String getDateFormat(String key, Date date, Context ctx) {
		// The pattern comes from the defaults under key, with "dd/MM/yyyy HH:mm" when absent, in
		// the default locale.
		return new SimpleDateFormat(defaults.getProperty(key, "dd/MM/yyyy HH:mm")).format(date);
	}

	public HashMap<String, Object> isSinglePG(String mcode) {
		ArrayList<Object> items = dh.getPGItemsFromMenuCode(mcode, profileId);
		// Returns the item only when the menu code has exactly one pocket guide item; zero or
		// several give null.
		return items.size() == 1 ? (HashMap<String, Object>) items.get(0) : null;
	}

	public FileManager getFileManager() {
		// Created on first use and kept for the life of the process.
		if (fileManager == null) fileManager = new FileManager(this);
		return fileManager;
	}

	// ---------------------------------------------------------------- credentials

	/** The service-access entry ("uitem") whose services ("sitems") include sname, and that service; null if none. */
	private HashMap[] findService(String sname) {
		// Returns the first match as a pair: the access entry, then the service.
		for (Object u : services == null ? new ArrayList<Object>() : services) {
			for (Object s : asList(((HashMap) u).get("sitems"))) {
				if (s instanceof HashMap && sname.equals(((HashMap) s).get("serviceName"))) return new HashMap[] {(HashMap) u, (HashMap) s};
			}
		}
		// Also null when no services are loaded.
		return null;
	}

	/** Credentials are kept per service-access id; a service not listed is its own id. */
	private String serviceUserId(String sname) {
		HashMap[] e = findService(sname);
		// A listed entry without a string serviceAccessId gives "", so its credentials sit under
		// "user_" and "pass_".
		return e == null ? sname : str(e[0].get("serviceAccessId"));
	}

	/** The service's settings (serviceURL, ssoHost, proxy..., authUser/authPass) with the stored username and password. */
	public HashMap<String, String> getDetailsForService(String sname) {
		// Empty, without credentials, when the service is not listed, even if credentials are
		// stored for its name.
		HashMap<String, String> out = new HashMap<String, String>();
		HashMap[] e = findService(sname);
		if (e == null) return out;
		// String values of the access entry are copied first and then the service's, so the
		// service's values win on equal keys.
		for (HashMap m : e) for (Object en : m.entrySet()) if (((Map.Entry) en).getValue() instanceof String) out.put((String) ((Map.Entry) en).getKey(), (String) ((Map.Entry) en).getValue());
		// The stored username and password come last and override any same-named settings.
		HashMap<String, String> cred = getCredentialsForServiceWithUserId(serviceUserId(sname), this);
		if (cred != null) out.putAll(cred);
		return out;
	}

	public HashMap<String, String> getCredentialsForService(String sname, Context ctx) {
		return getCredentialsForServiceWithUserId(serviceUserId(sname), ctx);
	}

	// Credentials exist when the "user_" key is present; the password reads as "" when only the
	// username is stored.
	public HashMap<String, String> getCredentialsForServiceWithUserId(String id, Context ctx) {
		SharedPreferences p = prefs();
		if (id == null || !p.contains("user_" + id)) return null;
		HashMap<String, String> cred = new HashMap<String, String>();
		cred.put("username", p.getString("user_" + id, ""));
		cred.put("password", p.getString("pass_" + id, ""));
		return cred;
	}

	public void setCredentialsForServiceWithUserId(String id, String user, String pass, Context ctx) {
		// Written straight to the preferences, without going through saveState.
		prefs().edit().putString("user_" + id, user).putString("pass_" + id, pass).commit();
		if (serviceUsernames == null) serviceUsernames = new HashMap<String, Object>();
		// Only the key names matter to deleteAllLoginData; the password is stored as "" in this
		// map, so the serialised map does not repeat it.
		serviceUsernames.put("user_" + id, user);
		serviceUsernames.put("pass_" + id, "");
		saveState();
	}

	/** Asks for the username and password of sname's service, stores them, then runs done. */
	private void createPasswordPrompt(final String sname, final Activity act, final Runnable done) {
		// Without an activity no prompt is shown and done never runs.
		if (act == null) return;
		act.runOnUiThread(new Runnable() {
			public void run() {
				// The id is looked up when the dialog is built, so it follows the services loaded
				// at that moment.
				final String id = serviceUserId(sname);
				LinearLayout layout = new LinearLayout(act);
				layout.setOrientation(LinearLayout.VERTICAL);
				final EditText user = new EditText(act);
				final EditText pass = new EditText(act);
				user.setHint(DataHelper.getDatabaseString("Username"));
				pass.setHint(DataHelper.getDatabaseString("Password"));
				pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				HashMap<String, String> cred = getCredentialsForServiceWithUserId(id, act);
				// Only the username is filled in; the password is always typed again.
				if (cred != null) user.setText(cred.get("username"));
				layout.addView(user);
				layout.addView(pass);
				// The service's desc becomes the title, with "Log in" when none exists.
				String title = getDetailsForService(sname).get("desc");
				new AlertDialog.Builder(act).setTitle(title == null ? DataHelper.getDatabaseString("Log in") : title).setView(layout)
						.setPositiveButton(DataHelper.getDatabaseString("OK"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The credentials are saved before done runs; Cancel saves nothing
								// and runs nothing.
								setCredentialsForServiceWithUserId(id, user.getText().toString(), pass.getText().toString(), act);
								done.run();
							}
						}).setNegativeButton(DataHelper.getDatabaseString("Cancel"), null).show();
			}
		});
	}

	/** Calls doDialogReturn on whatever asked for the credentials: the file manager, or the visible directory or calendar page. */
	private Runnable dialogReturn(final Activity act) {
		return new Runnable() {
			public void run() {
				// An activity can be both a FileViewController and a FragmentHolder; each role
				// gets its own call.
				if (act instanceof FileViewController) ((FileViewController) act).doDialogReturn();
				if (!(act instanceof FragmentHolder)) return;
				((FragmentHolder) act).doDialogReturnForFileViewController();
				// Only visible fragments are told, so pages further back do not reload.
				List<Fragment> fragments = ((FragmentHolder) act).getSupportFragmentManager().getFragments();
				// getFragments can give null, which is treated as no fragments.
				for (Fragment f : fragments == null ? new ArrayList<Fragment>() : fragments) {
					if (f == null || !f.isVisible()) continue;
					if (f instanceof Directory) ((Directory) f).doDialogReturn();
					if (f instanceof CalendarSelect) ((CalendarSelect) f).doDialogReturn();
					if (f instanceof CalendarDates) ((CalendarDates) f).doDialogReturn();
				}
			}
		};
	}

	public void createPasswordPromptForService(String sname, Activity act) {
		createPasswordPrompt(sname, act, dialogReturn(act));
	}

	public void createPasswordPromptForCalendarView(String sname, Activity act) {
		createPasswordPrompt(sname, act, dialogReturn(act));
	}

	// The listener runs after the credentials are saved, in place of the usual dialog return.
	public void createPasswordPromptForCalendarView(String sname, Activity act, final OnAlertDialogCompleteListener listener) {
		createPasswordPrompt(sname, act, new Runnable() {
			public void run() {
				listener.onComplete();
			}
		});
	}

	public void createPasswordPromptForFileManager(String sname, Activity act) {
		createPasswordPrompt(sname, act, dialogReturn(act));
	}

	/**
	 * The start-up said "Not authorised.": university (AUTHGROUP/SSOGROUP) users sign in again on
	 * their group's credentials screen, which runs in re-authorisation mode; others are told to log
	 * in again and are logged out.
	 */
	public void createPasswordPromptForStartupNotAuthorising(final Activity act) {
		// Without an activity nothing is shown.
		if (act == null) return;
		// The group is looked up before switching to the UI thread; no group gives type "", which
		// takes the logout path.
		final HashMap<String, Object> group = getProfileGroupByProfileID(profileId);
		final String type = group == null ? "" : str(group.get("type"));
		act.runOnUiThread(new Runnable() {
			public void run() {
				if (type.equalsIgnoreCase("AUTHGROUP") || type.equalsIgnoreCase("SSOGROUP")) {
					Intent i = new Intent(act, type.equalsIgnoreCase("AUTHGROUP") ? SetupUniversityCredentials.class : SetupCredentialsSSOViewController.class);
					// Passes the group's position in profileGroups, so the credentials screen
					// knows which group to show.
					i.putExtra("profileGroupIndex", profileGroups.indexOf(group));
					// REORDER_TO_FRONT brings back a credentials screen that is already open
					// instead of stacking a new one.
					i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					act.startActivity(i);
					return;
				}
				// Any earlier "Not authorised" dialog is closed first, so only one is ever shown.
				dismissPasswordPromptForStartupNotAuthorising();
				// Not cancelable, so OK, and with it logout, is the only way out.
				reauthDialog = new AlertDialog.Builder(act).setTitle(DataHelper.getDatabaseString("Not authorised"))
						.setMessage(DataHelper.getDatabaseString("Please log in again."))
						.setCancelable(false)
						.setPositiveButton(DataHelper.getDatabaseString("OK"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Clears the not-authorising flag before logging out.
								FragmentHolder.setNotAuthorisingOnStartUp(false);
								doLogout(act);
							}
						}).show();
			}
		});
	}

	// Safe to call when no dialog exists; the reference is dropped in any case.
	public void dismissPasswordPromptForStartupNotAuthorising() {
		if (reauthDialog != null && reauthDialog.isShowing()) reauthDialog.dismiss();
		reauthDialog = null;
	}

	// ---------------------------------------------------------------- address

	public String getUserPostcode() { return userPostcode == null ? "" : userPostcode; }
	// The setters below only change memory; saveState stores the values.
	public String getUserAddress() { return userAddress == null ? "" : userAddress; }
	public String getUserPropertyID() { return userPropertyID == null ? "" : userPropertyID; }
	public String getUserPropertyCategory() { return userPropertyCategory == null ? "" : userPropertyCategory; }
	public void setUserPostCode(String s) { userPostcode = s; }
	public void setUserAddress(String s) { userAddress = s; }
	public void setUserPropertyID(String s) { userPropertyID = s; }
	public void setPropertyCategory(String s) { userPropertyCategory = s; }

	// ---------------------------------------------------------------- background services

	/** Background downloads run on Wi-Fi only. */
	public boolean shouldAutoUpdate(Activity act) {
		NetworkInfo n = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network also gives false.
		return n != null && n.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public void startLocationUpdateService() { startService(new Intent(this, LocationUpdateService.class)); }
	public void startPocketGuideUpdateService() { startService(new Intent(this, PocketGuideUpdateService.class)); }
	public void startReportItUpdateService() { startService(new Intent(this, ReportItUpdateService.class)); }

	public UploadQueueService getUploadQueueService() { return uploadQueueService; }

	/** Schedules a check-in reminder at the start of each coming event. */
	public void updateCalCheckInReminder(String key, String calType, ArrayList<CalendarItem> items) {
		// Each item with a start and an event ref gets one alarm that fires
		// CalendarReminderReceiver at the event's start.
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		for (CalendarItem item : items) {
			// Items without a start time or an event ref are skipped.
			if (item.getStart() == null || item.getEventRef() == null) continue;
			// The event ref sits in the intent's data, so every event has its own PendingIntent
			// even though all share one request code.
			Intent i = new Intent(this, CalendarReminderReceiver.class).setAction(CalendarReminderReceiver.ACTION_OK)
					.setData(Uri.parse("campusm://calendarremind?eventID=" + Uri.encode(item.getEventRef())));
			// FLAG_UPDATE_CURRENT reuses an event's existing PendingIntent, so setting it again
			// moves the alarm rather than adding one.
			PendingIntent pi = PendingIntent.getBroadcast(this, CalendarReminderReceiver.REQUEST_CODE, i, PendingIntent.FLAG_UPDATE_CURRENT);
			// Events that already started get their alarm cancelled instead.
			if (item.getStart().getTime() > System.currentTimeMillis()) am.set(AlarmManager.RTC_WAKEUP, item.getStart().getTime(), pi);
			else am.cancel(pi);
		}
	}

	// ---------------------------------------------------------------- location and beacons

	public GoogleApiClient getGoogleApiClient() { return googleApiClient; }

	// False before the client is built as well as while it is not connected.
	public boolean isGoogleApiClientConnected() { return googleApiClient != null && googleApiClient.isConnected(); }

	public void onConnected(Bundle hint) { }

	// Reconnects right away after a suspension.
	public void onConnectionSuspended(int cause) { googleApiClient.connect(); }

	public void onConnectionFailed(ConnectionResult result) { }

	/** Takes the best last known fix of the enabled providers as the current location. */
	public void updateCurrentLocation() {
		try {
			LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
			// Only enabled providers are asked, and each fix is compared with the best so far, so
			// the result is the best fix across all of them.
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && LocationHelper.isBetterLocation(l, currentLocation)) currentLocation = l;
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	/** 0: beacons can be scanned; 2: Bluetooth is off; 3: no Bluetooth LE, use GPS. */
	public int getBeaconAccessState() { return beaconAccessState; }

	public void checkBluetoothStatus() {
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			// No adapter or no Bluetooth LE gives 3; otherwise 0 when enabled and 2 when switched
			// off. Any exception also gives 3.
			if (adapter == null || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) beaconAccessState = 3;
			else beaconAccessState = adapter.isEnabled() ? 0 : 2;
		} catch (Exception e) {
			beaconAccessState = 3;
		}
	}

	// A listener added twice is kept once.
	public void addOnBeaconInRangeListener(OnBeaconInRangeListener l) {
		if (!beaconListeners.contains(l)) beaconListeners.add(l);
	}

	public void removeOnBeaconInRangeListener(OnBeaconInRangeListener l) {
		beaconListeners.remove(l);
	}

	/**
	 * The beacon monitor: each scan's beacons go to the listeners; each beacon of a stored
	 * position runs its attendance, and its web service and touchpoint at most once per their
	 * frequency (minutes).
	 */
	private void startBeaconMonitor() {
		BeaconManager manager = BeaconManager.getInstanceForApplication(this);
		// One range notifier for the whole process, registered from onCreate.
		manager.addRangeNotifier(new RangeNotifier() {
			public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
				// The list is copied, so a listener can remove itself during the callback.
				for (OnBeaconInRangeListener l : new ArrayList<OnBeaconInRangeListener>(beaconListeners)) l.onBeaconInRange(beacons, region);
				// Listeners get beacons even when signed out; stored positions act only with a
				// profile.
				if (profileId == null) return;
				for (Beacon b : beacons) {
					String uuid = b.getId1().toString(), major = b.getId2().toString(), minor = b.getId3().toString();
					// -1 means the beacon was never seen before. The last-seen lookup and record
					// use the upper-cased UUID, while getBeacons gets it as received.
					long last = dh.getLastTimeBeaconSeen(uuid.toUpperCase(java.util.Locale.UK), major, minor), now = System.currentTimeMillis();
					for (LocationBeacon lb : dh.getBeacons(profileId, uuid, major, minor)) {
						// Attendance runs on every scan in which the beacon is seen, with no
						// frequency check.
						if (lb.isAttendance()) BeaconHelper.runBackgroundAttendance(cmApp.this, lb);
						// Frequencies are in minutes: a frequency of 5 needs 300,000 ms since the
						// last sighting. The last sighting is refreshed on every scan below, so a
						// beacon that stays in range does not fire again until it has been away
						// for that long.
						if (lb.isWebservice() && (last == -1 || now - last >= lb.getWebserviceFrequency() * 60000)) BeaconHelper.handleWebservice(cmApp.this, lb);
						if (lb.isTouchpoint() && (last == -1 || now - last >= lb.getTouchpointFrequency() * 60000)) BeaconHelper.handleTouchpoint(cmApp.this, lb.getLocRef());
					}
					// Recorded after the positions are handled, so the checks above compare
					// against the previous sighting.
					dh.submitLastSeenBeacon(uuid.toUpperCase(java.util.Locale.UK), major, minor, now);
				}
			}
		});
		// A region with all three ids null matches every beacon.
		manager.startRangingBeaconsInRegion(new Region("campusm", null, null, null));
	}
}
