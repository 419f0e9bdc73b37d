/*
 * Hosts the app's screens in one activity: a home web page in one frame, the page being browsed in
 * a content frame, and a side menu under a sliding pane. navigate turns a PAGE_ constant into a
 * fragment, pushes it on the back stack and counts it in numRootFragments, and that count decides
 * whether the home or the content frame is visible. performAction dispatches parsed action
 * instances, which come from launch codes, NFC tags, QR scans and menu items, to page navigation,
 * external intents, downloads, dialogs, JavaScript callbacks and profile switches. onCreate has to
 * build the views, the fragment manager and the home fragment in that order, because the later
 * steps use fields the earlier ones set, and the back-stack listener keeps currentFragment, the
 * options menu and frame visibility in step after every push or pop.
 */
package com.pelnobex.campusm.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentManager.OnBackStackChangedListener;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SlidingPaneLayout.PanelSlideListener;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBar.Tab;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.QRButtonActioner;
import com.pelnobex.campusm.action.AlertActionProvider;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.RecentsPane;
import com.pelnobex.campusm.dialog.FeedbackDialog;
import com.pelnobex.campusm.dialog.FileBrowserDialog;
import com.pelnobex.campusm.dialog.FileImporterDialog;
import com.pelnobex.campusm.dialog.NFCQRMultipleChoiceDialog;
import com.pelnobex.campusm.dialog.ShareDialog;
import com.pelnobex.campusm.fragment.Alerts;
import com.pelnobex.campusm.fragment.AlertsDetail;
import com.pelnobex.campusm.fragment.Browser;
import com.pelnobex.campusm.fragment.CalendarDates;
import com.pelnobex.campusm.fragment.CalendarDetail;
import com.pelnobex.campusm.fragment.CalendarSelect;
import com.pelnobex.campusm.fragment.Directory;
import com.pelnobex.campusm.fragment.DirectoryDetail;
import com.pelnobex.campusm.fragment.Downloads;
import com.pelnobex.campusm.fragment.FileViewer;
import com.pelnobex.campusm.fragment.GuideList;
import com.pelnobex.campusm.fragment.GuideWeb;
import com.pelnobex.campusm.fragment.HomeWeb;
import com.pelnobex.campusm.fragment.ImageCropFragment;
import com.pelnobex.campusm.fragment.ImagePicker;
import com.pelnobex.campusm.fragment.ImagePicker.OnImagePickerTakePictureListener;
import com.pelnobex.campusm.fragment.ImagePicker.OnImagePickerUseExistingListener;
import com.pelnobex.campusm.fragment.LocationPicker;
import com.pelnobex.campusm.fragment.News;
import com.pelnobex.campusm.fragment.NewsView;
import com.pelnobex.campusm.fragment.NotificationSoundSettting;
import com.pelnobex.campusm.fragment.PostActionBrokerInterface;
import com.pelnobex.campusm.fragment.PreviousDownload;
import com.pelnobex.campusm.fragment.SSOAuthoriseWebFragment;
import com.pelnobex.campusm.fragment.Search;
import com.pelnobex.campusm.fragment.Settings;
import com.pelnobex.campusm.fragment.SettingsAttendance;
import com.pelnobex.campusm.fragment.SettingsDistance;
import com.pelnobex.campusm.fragment.SettingsNotifications;
import com.pelnobex.campusm.fragment.SettingsProfile;
import com.pelnobex.campusm.fragment.UnderMenu;
import com.pelnobex.campusm.fragment.WebApp;
import com.pelnobex.campusm.fragment.beacons.BatteryInfoFragment;
import com.pelnobex.campusm.fragment.beacons.BeaconRegisterDetailsFragment;
import com.pelnobex.campusm.fragment.beacons.BeaconRegisterFragment;
import com.pelnobex.campusm.fragment.beacons.BeaconRegisterRoomFragment;
import com.pelnobex.campusm.fragment.map.AroundHereFragment;
import com.pelnobex.campusm.fragment.map.CampusMapFragment;
import com.pelnobex.campusm.fragment.map.CatalogListFragment;
import com.pelnobex.campusm.fragment.map.GoogleMapFragment;
import com.pelnobex.campusm.fragment.map.ListMapFavFragment;
import com.pelnobex.campusm.fragment.map.PositionDetailFragment;
import com.pelnobex.campusm.fragment.map.PositionListFragment;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.object.ActionBroker.ActionInstance;
import com.pelnobex.campusm.object.ActionBroker.OnActionParsedListener;
import com.pelnobex.campusm.object.Alert;
import com.pelnobex.campusm.object.AlertUpdateListener;
import com.pelnobex.campusm.object.GoHomeListener;
import com.pelnobex.campusm.object.LaunchExternalAppHelper;
import com.pelnobex.campusm.recent.RecentManager;
import com.pelnobex.campusm.recent.RecentMenuItem;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.SwitchProfileHelper;
import com.pelnobex.councilm.dialog.NotificationPromptDialog;
import com.pelnobex.councilm.dialog.PostcodeDialog;
import com.pelnobex.councilm.dialog.PostcodeDialog.OnDialogDismissedListener;
import com.pelnobex.councilm.dialog.PostcodeDialog.OnOnePostcodeReturnListener;
import com.pelnobex.councilm.dialog.PostcodeDialog.OnPostcodeSelectedListener;
import com.pelnobex.councilm.fragment.FlowServiceDetailForSchool;
import com.pelnobex.councilm.fragment.FlowServicesDetail;
import com.pelnobex.councilm.fragment.FlowServicesList;
import com.pelnobex.councilm.fragment.FlowWrapper;
import com.pelnobex.councilm.fragment.ReportProblem;
import com.pelnobex.councilm.object.CouncilAddress;
import com.pelnobex.councilm.object.FlowService;
import com.pelnobex.councilm.object.ProfileAddress;
import com.pelnobex.councilm.object.StartupFlow;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher.ViewDelegate;

/**
 * Extends the support ActionBarActivity so support-library fragments and the compat action bar,
 * with its tabs, custom views and action providers, can be used down to older API levels.
 */
public class FragmentHolder extends ActionBarActivity{
	
	//Constants defining pages (Fragments)
	public static final int PAGE_HOME = 0;
	
	/**
	 * Each PAGE_ value is one case of navigate's switch. An action instance of type 0 carries one
	 * of these values as its action, and performAction casts it to Integer and passes it to
	 * navigate.
	 */
	public static final int PAGE_CALENDAR_SELECT = 1;
	public static final int PAGE_CALENDAR_DATES = 2;
	public static final int PAGE_CALENDAR_DETAILS = 3;
	
	public static final int PAGE_DIRECTORY = 4;
	public static final int PAGE_DIRECTORY_DETAILS = 5;
	
	public static final int PAGE_GUIDE_LIST = 6;
	public static final int PAGE_GUIDE_WEB = 7;
	
	public static final int PAGE_DOWNLOADS = 8;
	public static final int PAGE_SETTINGS = 9;
	public static final int PAGE_SETTINGS_NOTIFICATIONS = 10;
	public static final int PAGE_SETTINGS_PROFILE = 11;
	
	public static final int PAGE_NEWS = 12;
	public static final int PAGE_NEWS_VIEW = 13;
	
	public static final int PAGE_ALERTS = 14;
	public static final int PAGE_ALERTS_DETAIL = 15;
	
	public static final int PAGE_WEBAPP = 16;
	public static final int PAGE_BROWSER = 17;
	
	public static final int PAGE_SEARCH = 18;
	
	public static final int PAGE_CAMPUS_MAP = 19;
	public static final int PAGE_CAMPUS_CATALOG = 20;
	public static final int PAGE_CAMPUS_POS = 21;
	public static final int PAGE_CAMPUS_POS_DETAIL = 22;
	public static final int PAGE_CAMPUS_MAP_VIEWER = 23;
	public final static int PAGE_MAP_AROUND_HERE = 24;
	
	public static final int PAGE_FILE_VIEWER = 25;
	public static final int PAGE_FILE_IMPORTER = 26;
	public static final int PAGE_FILE_DROPPER = 27;
	public static final int PAGE_VIEW_PRE_UPDATE = 28;
	
	public static final int PAGE_REPORT_IT = 29;
	public static final int PAGE_FLOW_WRAPPER = 30;
	public static final int PAGE_FLOW_LIST = 31;
	public static final int PAGE_SSO_AUTHORISE = 32;
	public static final int PAGE_SETTINGS_DISTANCE = 33;
	public static final int PAGE_FLOW_DETAIL = 34;
	public static final int PAGE_FLOW_DETAIL_SCHOOL = 35;
	public static final int PAGE_LOCATION_PICKER = 36;
	public static final int PAGE_GOOGLE_MAP_VIEWER = 37;
	public static final int PAGE_BEACON_REGISTER = 38;
	public static final int PAGE_BEACON_REGISTER_DETAILS = 39;
	public static final int PAGE_BEACON_REGISTER_ROOM = 40;
	public static final int PAGE_SETTINGS_ATTENDANCE = 41;
	public static final int PAGE_IMAGE_CROPPER = 42;
	/**
	 * navigate shows no fragment for this value: it hands the args to performLauchOtherAppAction
	 * and returns before committing, so the back stack and numRootFragments are left as they were.
	 */
	public static final int PAGE_LAUNCH_OTHER_APP = 43;
	public static final int PAGE_BATTERY = 44;
	public static final int PAGE_SOUND_NOTIFICATION_SETTING = 45;
	
	
	/**
	 * Number of pages pushed on top of the home screen; zero means the home frame is shown.
	 * navigate adds one per committed page, onBackPressed takes one away on a real back,
	 * voidBackStack sets it to zero, and it is saved and restored across recreation.
	 */
	private int numRootFragments = 0;
	/**
	 * Visible content fragment other than HomeWeb and UnderMenu. It is recomputed on every
	 * back-stack change and drives back handling, result filtering, web view repair and the
	 * settings and file viewer refresh calls.
	 */
	private Fragment currentFragment = null;
	private FragmentManager fm = null;
	private HomeWeb homeWebFragment = null;
	/**
	 * Static, so it outlives this activity instance; while it is true, onResume and state restore
	 * show the password prompt again.
	 */
	public static boolean notAuthorisingOnStartUp = false;
	/**
	 * Keys looked up by getAuthAccess in the current profile group's authAccess map to fill the
	 * postcode dialog's service arguments.
	 */
	public static String address_label = "authEndpoint";
	public static String password_label = "authPassword";
	public static String user_label = "authUsername";
	private UnderMenu underMenu = null;
	
	//Menu orders
	private static final int SENDFEEDBACK_MENUORDER = 0;
	private static final int REPORTPROBLEM_MENUORDER = 1;
	private static final int TELLUS_MENUORDER = 2;
	
	//Layout fields
	private FrameLayout fvContent;
	private FrameLayout fvHome;
	private View rootView;
	//Sliding panel layout
	private RecentsPane spl;
	
	//Shared prefs
	private SharedPreferences sp;
	
	//Status indicators
	private boolean isFirstRun = true;
	/**
	 * True while the home frame is visible; it decides which menu items show and which title comes
	 * back when the sliding pane closes.
	 */
	private boolean isHomeScreenShowing = false;
	/**
	 * One-shot flag: when set, the next back press skips the WebApp's own back handling, pops the
	 * stack instead and clears the flag.
	 */
	private boolean ignoreWebViewBackRequest = false;
	/**
	 * Set by navigate when a WebApp is visible, so the new page is added above it rather than
	 * replacing it; the back-stack listener then calls onResume on the new current fragment.
	 */
	private boolean fragmentAddMode = false;
	
	//Action bar mode (tabs or custom view)
	private int ACTIONBAR_MODE = 0;
	
	//Action bar
	private ActionBar ab;
	
	/**
	 * Tab index that fragments keep through setSavedTabPosition. onSaveInstanceState writes it
	 * under its own key and, in tab mode, also as actionBarTabPosition, which onCreate selects
	 * again.
	 */
	private int savedTabPosition = 0;
	
	private cmApp app;
	
	/**
	 * One attacher for the whole activity; fragments register and unregister their views through
	 * the refresher methods near the end of this class.
	 */
	private PullToRefreshAttacher mPullToRefreshAttacher;
	
	private Handler handler;
	
	private NFCQRMultipleChoiceDialog nfcqrChoiceDialog;
	
	/**
	 * Called in order by onActivityResult; a listener that throws is taken out of the list and
	 * gets no further results.
	 */
	ArrayList<OnActivityResultListener> onActivityResultListeners = new ArrayList<FragmentHolder.OnActivityResultListener>();
	
	/**
	 * Cleared at the start of each doPostcodeSelected and filled by getSelectedProfile with every
	 * role that matched a profile.
	 */
	private ArrayList<Object> matchRoles;
    {matchRoles = new ArrayList<Object>();}
    /**
     * Last image picker or postcode dialog that performAction showed; onActivityResult dismisses
     * it while a WebApp is current, and doPostcodeSelected dismisses it once it has answered.
     */
    DialogFragment dialog;
	 /**
	  * Intent extra holding a location reference; onCreate appends it to the nfcqrHostDomain
	  * beacon URL and parses the result as an NFC/QR action.
	  */
	 public static final String EXTRA_LAUNCH_LOCREF = "_launchLocref";
	    public static final String EXTRA_LAUNCH_CODE = "launchCode";
	    
	    /**
	     * Keys read from the extras of a type 12 action and passed to
	     * SwitchProfileHelper.switchProfile; only the profile id is required.
	     */
	    public static final String EXTRA_PROFILE_ID = "profile_id";
	    public static final String EXTRA_PROMPT_CONFIRM = "prompt_confirm";
	    public static final String EXTRA_PROMPT_CONFIRM_MESSAGE = "prompt_confirm_message";
	    public static final String EXTRA_SHOW_ERROR_MESSAGE = "show_profile_switch_error_message";
        public static final String EXTRA_ERROR_MESSAGE = "profile_switch_error_message";	
        
        
    /**
     * Same values as the literals performAction compares a type 9 action with: 0 opens the
     * postcode dialog, 1 the image picker.
     */
    public final static int DIALOG_POSTCODE = 0;
    public final static int DIALOG_CAMERA = 1;
    /**
     * Set to the target file just before the camera intent with request code 30 starts.
     */
    public Uri  picUri;
    /**
     * Extras of the type 9 action that opened the image picker.
     */
    public Bundle imageBundle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout has to be set before any findViewById call below, or every view lookup
		// returns null.
		setContentView(R.layout.activity_fragment_holder);
		
		app = (cmApp) getApplication();
	     
		
		rootView = this.findViewById(R.id.root);
		// The drawing cache is switched on here so getRootViewBitmap can return a snapshot of the
		// whole screen.
		rootView.setDrawingCacheEnabled(true);
		
		handler = new Handler();
		
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Registered before the menu is first built, so an alert count change from any thread
		// makes the options menu rebuild.
		setupAlertListener();
		setupPullToRefresh();
		
		//Setup field references
		fvContent = (FrameLayout) findViewById(R.id.fvContent);
		fvHome = (FrameLayout) findViewById(R.id.fvHome);
		
		//Setup the sliding pane
		setupSlidingMenu();
		
		//Setup the actionbar
		ab = getSupportActionBar();
		// ab is only assigned here; later code calls getSupportActionBar directly each time.
		ab.setIcon(getResources().getDrawable(R.drawable.ic_icon));
		
		//Setup the fragment manager
		setupFragmentManager();
		
		//Check we have data to use
		if(app.startupData == null || app.startupData.isEmpty()){
			((cmApp) getApplication()).loadState();
		}
		// Runs after loadState so that profileId, defaults and startupData, which the upgrade
		// check and the cache clear read, are filled in.
		homeScreenUpdateCheck();
		// Restores the counters before the home fragment is set up, so checkHomeFragmentVisible
		// sees the real number of stacked pages.
		if(savedInstanceState !=null) {
			if(savedInstanceState.containsKey("ISFIRSTRUN")) {
				isFirstRun = savedInstanceState.getBoolean("ISFIRSTRUN");
			}
			if(savedInstanceState.containsKey("numRootFragments")) {
				numRootFragments = savedInstanceState.getInt("numRootFragments", 0);
			}

			// The tab position is only applied when the action bar is already in tab mode at this
			// point.
			if(getSupportActionBar().getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
				getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("actionBarTabPosition", 0));
			}
			savedTabPosition = savedInstanceState.getInt("savedTabPosition");
			// The old prompt is dismissed and a new one created for this new activity instance, so
			// the prompt is not left attached to the destroyed one.
			if (notAuthorisingOnStartUp) {
                ((cmApp)this.getApplication()).dismissPasswordPromptForStartupNotAuthorising();
                ((cmApp)this.getApplication()).createPasswordPromptForStartupNotAuthorising(this);
            }
		}
		
		//Setup the main home web view
		setupHomeFragment();
		
		//Show the main home fragment (home screen)
		showHomeFragment();
		
		//Setup menu fragment
		setupSideMenu();
		
		
		
		// Cleared after the first creation; onSaveInstanceState carries false into later
		// recreations.
		if(isFirstRun == true ) {
			isFirstRun = false;	
		}
		
		if(getIntent()!=null && getIntent().getExtras()!=null){
			if(getIntent().getExtras().containsKey("_switchedProfiles")) {
				
				// When the activity was started after a profile switch, startup runs again for the
				// new profile on a background thread so onCreate is not blocked.
				Thread t = new Thread(new Runnable() {
					
					@Override
					public void run() {
						app.doStartup(FragmentHolder.this, false, false);						
					}
				});
				t.start();
			}
			if(getIntent().getExtras().containsKey(EXTRA_LAUNCH_LOCREF)) {
				// Posted to the handler so it runs after onCreate returns. With host domain "h/"
				// and locref "x" the URL becomes "h/beacon?actionid=x".
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						String makeUri = app.defaults.getProperty("nfcqrHostDomain")+"beacon?actionid=" + getIntent().getStringExtra(EXTRA_LAUNCH_LOCREF);
						parseNFCQRUrl(makeUri);						
					}
				});
				
			}
		}
		
	}

    /**
     * When an upgrade needs the home page cleared: with a profile chosen the web storage is wiped
     * and the version is stored once that finishes; with no profile only the version is stored, so
     * the check does not fire again for this version.
     */
    private void homeScreenUpdateCheck() {
        if(isNeedUpdated()) {
            if(app.profileId!=null) {
                dealWithHomeScreenUpdate();
            } else {
                SharedPreferences.Editor spe = sp.edit();
                spe.putInt("_appVersion", getAppVersion());
                spe.commit();
            }
        }
    }

    /**
     * True only when the installed versionCode is above the stored one and the
     * clearHomepageOnUpgrade default is "Y". Example: stored 0, versionCode 12, flag "Y" gives
     * true; once 12 is stored it gives false until the next upgrade.
     */
    private boolean isNeedUpdated() {
        boolean result = false;
        int currentVersion = sp.getInt("_appVersion", 0);
        int appVersion = getAppVersion();
        
        if(appVersion > currentVersion && app.defaults.get("clearHomepageOnUpgrade") != null && 
                app.defaults.get("clearHomepageOnUpgrade").equals("Y")) {
            result = true;
        }
        return result;
    }

    /**
     * Returns -1 when the package lookup fails; -1 is never greater than a stored value, which
     * defaults to 0, so no clear is triggered then.
     */
    private int getAppVersion() {
        int appVersion = -1;
       
        PackageManager manager = getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(
                    getPackageName(), 0);
           
            appVersion = info.versionCode;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
       
        
        return appVersion;
    }

    /**
     * Does nothing without a network connection; the version is then not stored, so the check runs
     * again the next time the home screen is shown.
     */
    private void dealWithHomeScreenUpdate() {
        if(NetworkHelper.isNetworkConnected(this)) {
            PackageManager manager = getPackageManager();
            try {
                manager.getPackageInfo(
                        getPackageName(), 0);

                final WebView wv = (WebView)rootView.findViewById(R.id.cacheWebView);
            
                // The hidden web view is made visible while it loads the empty page and hidden
                // again when the page has finished.
                wv.setVisibility(View.VISIBLE);
                wv.getSettings().setJavaScriptEnabled(true);
                wv.getSettings().setDomStorageEnabled(true);
                wv.setWebViewClient(new WebViewClient(){

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // localStorage.clear acts on the origin of the page, which is the webHost
                        // base URL loaded below, so the home site's stored data is what gets
                        // wiped.
                        view.loadUrl("javascript:localStorage.clear();");
                        wv.setVisibility(View.GONE);
                        wv.clearHistory();
                        wv.clearCache(true);
                        wv.clearFormData();
                        SharedPreferences.Editor spe = sp.edit();
                        // The version is recorded only after the clear has run, so an interrupted
                        // load leaves the upgrade pending.
                        spe.putInt("_appVersion", getAppVersion());
                        spe.commit();
                        
                        app.isNeedReloadHomePage = true;
                        
                    }
                    
                });
                // An empty document with webHost as base URL is enough to give the page that
                // origin without fetching anything from the server.
                wv.loadDataWithBaseURL(app.startupData.get("webHost"), 
                        "<html></html>", "text/html", "utf-8", null);
                // The refresh is requested right after the load starts and does not wait for
                // onPageFinished.
                if(homeWebFragment!=null && homeWebFragment.isAdded()) {
                    homeWebFragment.refreshHomeWebView();
                }
            } catch (NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

	@SuppressLint("NewApi") @Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {		
		super.onActivityResult(requestCode, resultCode, intent);
		// While a WebApp is current, any open picker or postcode dialog is dismissed, and results
		// other than camera or gallery go to neither the listeners nor the scanner handling.
		if(currentFragment instanceof WebApp) {
		    if(dialog != null) {
		        dialog.dismiss();
		    }
		    // Only camera (30) and gallery (40) results are passed on while a web app is showing
		    if(requestCode != 30 && requestCode != 40) {
		        return;
		    }
        }
		// remove(i--) puts the index back one step after a failing listener is dropped, so the
		// listener that moves into its slot is not skipped.
		for (int i = 0; i < onActivityResultListeners.size(); i++) {
			OnActivityResultListener listener = onActivityResultListeners.get(i);
			try{
				listener.onActiviyResult(requestCode, resultCode, intent);
			} catch (Exception e){
				//Drop the failing listener
				onActivityResultListeners.remove(i--);
				e.printStackTrace();
			}
		}
		// Scanner results are recognised by the intent action, whatever the request code; the
		// SCAN_RESULT text goes through the same parsing as NFC tags.
		if(intent !=null) {
			String action = intent.getAction();

			if(action!=null) {
				if(action.equals("com.google.zxing.client.android.SCAN")) {
					String scanResult = intent.getStringExtra("SCAN_RESULT");
					Dbg.e("FRAGHOLDER", "Scanned result: " + scanResult);
					parseNFCQRUrl(scanResult);
				}
			}
		}
	}
	
	/**
	 * Turns swiping of the recents pane on or off.
	 */
	public void setRecentMenuActive(boolean state){
	    spl.setSlidingEnabled(state);
	}
	
	/**
	 * Parsing reports back through a callback: one action runs at once, several open a choice
	 * dialog that runs the picked one, and none shows the doNotRunNonAppQRMsg text from startup
	 * data.
	 */
	private void parseNFCQRUrl(String scanResult) {
		ActionBroker actBroke = new ActionBroker(this);
		actBroke.parseNFCQRAction(scanResult, new OnActionParsedListener() {
			
			@Override
			public void onParsed(ArrayList<ActionInstance> items) {
				Dbg.e("FRAGHOLDER", "NFC/QR Action");
				if(items.size()==1) {
					performAction(items.get(0));
				} else if(items.size()>1) {
					nfcqrChoiceDialog = new NFCQRMultipleChoiceDialog();
					nfcqrChoiceDialog.setItems(items);
					nfcqrChoiceDialog.setListener(new NFCQRMultipleChoiceDialog.OnActionSelectedListener() {
						
						@Override
						public void onActionSelected(ActionInstance action) {
							performAction(action);
						}
					});
					nfcqrChoiceDialog.show(getSupportFragmentManager(), "_NFCQRCHOICE");
				} else if(items.size()==0){
					new AlertDialog.Builder(FragmentHolder.this)
					.setMessage(app.startupData.get("doNotRunNonAppQRMsg"))
					.setPositiveButton("OK", null)
					.show();
					Dbg.e("FRAGHOLDER", "No items.");
				}
			}
		});
	}
	
	/**
	 * The go-home listener removed here is registered again in onResume by setupGoHomeListener.
	 */
	@Override
	public void onPause() {
		super.onPause();
		try{
		app.removeGoHomeListener();
		}catch(Exception e){
		    
		    e.printStackTrace();
		}
		// Marked as not in the foreground before the upload starts.
		app.setCurrentlyInForeground(false);
		try{
			// Insight records are uploaded on a named background thread so onPause returns at
			// once; any failure to start it is only logged.
			Runnable uploadInsightRecords = new Runnable() {
				public void run() { 
					app.uploadInsightRecords();					
				}};
				
			Thread insthread = new Thread(null,uploadInsightRecords,"uploadInsightBackground");
			insthread.start();
		}catch (Exception e){
			e.printStackTrace();
		}		
	}

	/**
	 * A listener already in the list is not added again.
	 */
	public void addOnActivityResultListener(OnActivityResultListener listener) {
		if(!onActivityResultListeners.contains(listener)) onActivityResultListeners.add(listener);
	}
	
	/**
	 * Matches by reference (==), not by equals.
	 */
	public void removeOnActivityResultListener(OnActivityResultListener listener) {
		for(int i=0;i<onActivityResultListeners.size();i++) {
			OnActivityResultListener cListener = onActivityResultListeners.get(i);
			if(cListener == listener) {
				onActivityResultListeners.remove(i);
			}
		}
	}
	
	/**
	 * Returns the view's drawing cache, which onCreate switched on for the root view.
	 */
	public Bitmap getRootViewBitmap() {
		return rootView.getDrawingCache();
	}
	
	/**
	 * The alert callback may come from any thread, so the menu rebuild is posted to the main
	 * looper, where menu changes have to happen.
	 */
	private void setupAlertListener() {
		cmApp app = ((cmApp) getApplication());
		app.setAlertUpdateListener(new AlertUpdateListener() {
			
			@Override
			public void onAlertUpdate() {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
				public void run() {
					supportInvalidateOptionsMenu();
				}});
			}
		});
	}
	
	/**
	 * A go-home request refreshes alerts in the background and then clears the back stack so the
	 * home page is shown.
	 */
	private void setupGoHomeListener() {
		cmApp app = ((cmApp) getApplication());
		app.setGoHomeListener(new GoHomeListener() {
			
			@Override
			public void GoHome() {
				try {
					new RefreshAlerts().execute();
					forceHomeScreenOnTop();
				} catch (Exception e ){
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onResume() {

		super.onResume();
		// The prompt is shown again on each resume while the static flag stays true.
		if (notAuthorisingOnStartUp) {
            app.createPasswordPromptForStartupNotAuthorising(this);
        }
        
		refreshRecentMenuItem();
		// Frame visibility is set again from numRootFragments in case the stack changed while
		// paused.
		checkHomeFragmentVisible();
		setupGoHomeListener();
		
		
		// A pending NFC URL is handled before any notification action.
		performNFCAction();
		
		// Handles a notification action that arrived while the activity was away; the listener
		// added below handles the ones that arrive while it is shown.
		if(((cmApp) getApplication()).getNotificiationAction()!=null) {
			handleNotificationAction();			
		}
		
		((cmApp) getApplication()).setCurrentlyInForeground(true);
		((cmApp)getApplication()).addNotificationActionListener(new cmApp.NotificationActionListener() {
			
			@Override
			public void notificationActionChanged() {
				handleNotificationAction();
			}
			
		});
		
		if(getIntent().getExtras()!=null) {			
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					if(getIntent().getExtras().containsKey("launchCode")){
						ActionBroker ab = new ActionBroker(FragmentHolder.this);
						String launchCode = getIntent().getExtras().getString("launchCode");
						int menuCode = ab.findMenuIndexFromMCode(launchCode);
						// An index of 0 or more means the code names a menu item, which doMenuItem
						// turns into an action.
						if(menuCode >=0){
							performAction(ab.doMenuItem(menuCode, -1));
						} else {
							int pass1 = ab.getFragmentFromMenuCode(launchCode);
							if(pass1 >=0){
								navigate(pass1,null);
							} else {
								ActionInstance ai = ab.parseUrlAction("campusm://menu?menucode="+getIntent().getExtras().getString("launchCode"), false);
								performAction(ai);
							}
						}
						
						getIntent().removeExtra("launchCode");
					}
					
				}
			});
			
			Dbg.e("FRAGHOLDER", "Intent action: " + getIntent().getAction());
			// A SHOWALERTS intent action opens the alerts list at once while a background thread
			// reloads alerts and their count.
			if(getIntent().getAction()!=null) {
				if(getIntent().getAction().equals("com.pelnobex.campusm.SHOWALERTS")) {
					Dbg.e("FRAGHOLDER", "Navigate to alerts...");
					navigate(PAGE_ALERTS, null);
					
					
					//Update alerts off the main thread
					Thread updateAlerts = new Thread (new Runnable() {
					    public void run() {
					        Dbg.e("ALERTS", "Updating alerts due to GCM request");
					        app.updateAlerts();
					        app.doRefreshUpdateAlertsCount();
					    }
					});
					updateAlerts.start();
					
				}
			}
		} else {
			Dbg.e("FRAGHOLDER", "No Intent Args (Sad trombone)");
		}
		
		((cmApp) getApplication()).doResume(FragmentHolder.this);
		
	}
	
	/**
	 * Only passes the change on to the superclass.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	}

	/**
	 * Only SHOWALERTS is acted on. The notification data is used as an alert title: a stored alert
	 * with that title opens its detail page, otherwise the list opens. The action is then set to
	 * "", which is not null, so later resumes call this again, match nothing and reset it once
	 * more.
	 */
	private void handleNotificationAction() {
		if(((cmApp) getApplication()).getNotificiationAction().equals("com.pelnobex.campusm.SHOWALERTS")) {
			Thread updateAlerts = new Thread (new Runnable() {
			    public void run() {
			        Dbg.e("ALERTS", "Updating alerts due to GCM request");
			        app.updateAlerts();
			        app.doRefreshUpdateAlertsCount();
			    }
			});
			updateAlerts.start();
			
			
			boolean foundExactItem = false;
			if(((cmApp) getApplication()).getNotificationData()!=null){
				// Alerts are looked up by title, so the notification data has to equal the stored
				// title.
				Alert getAlert = ((cmApp) getApplication()).dh.getAlertByTitle(((cmApp) getApplication()).getNotificationData());
				if(getAlert!=null){
					Bundle args = new Bundle();
					args.putSerializable("alert", getAlert);
					
					navigate(PAGE_ALERTS_DETAIL, args);
					foundExactItem = true;
					
				}
			} 
			if(foundExactItem==false){
				navigate(PAGE_ALERTS, null);
			}
			
		}
		((cmApp) getApplication()).setNotificationAction("");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		// Values are written before super so they are part of the bundle the system keeps.
		outState.putBoolean("ISFIRSTRUN", isFirstRun);
		outState.putInt("numRootFragments", numRootFragments);
		if(ACTIONBAR_MODE==ActionBar.NAVIGATION_MODE_TABS) {
			outState.putInt("actionBarTabPosition", getSavedTabPosition());
		}
		outState.putInt("savedTabPosition", getSavedTabPosition());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Setup the sliding menu (to be the across menu)
	 */
	private void setupSlidingMenu() {
		// The sliding pane is a RecentsPane; openSlidingMenu, closeSlidingMenu and onBackPressed
		// all go through this reference.
		spl = (RecentsPane) this.findViewById(R.id.slidingMenu);
		spl.setParallaxDistance(200);
		spl.setShadowDrawable(getResources().getDrawable(R.drawable.bg_drawer_shadow));
		spl.setSliderFadeColor(getResources().getColor(R.color.black_trans));
		
		spl.setPanelSlideListener(new PanelSlideListener() {

		    // Title shown before the pane opened, put back when it closes.
		    String savedTitle = "";
			
			@Override
			public void onPanelClosed(View arg0) {
				// Web views are repainted whenever the pane finishes opening or closing.
				fixSamsungIncompetence();
			}

			@Override
			public void onPanelOpened(View arg0) {
				fixSamsungIncompetence();
				
			}

			boolean isOpen = false;
			
			@Override
			public void onPanelSlide(View view, float progress) {
			    // Past 65% of the slide the pane counts as open. Example: the first event at 0.7
			    // saves "News" and shows the app name; a later event at 0.3 restores "News". The
			    // isOpen flag makes each change happen once per crossing.
			    if(progress>=0.65) {
			        if(isOpen == false) {
			            String currentTitle = "";
				        if(getSupportActionBar()!=null && getSupportActionBar().getTitle() !=null){
				             currentTitle  = getSupportActionBar().getTitle().toString();
				        }
				        
			            // The app name and an empty title are not saved, so a page title is never
			            // overwritten with the home title.
			            if(!currentTitle.equals(app.appName) && !currentTitle.equals("")) {
			                 savedTitle = getSupportActionBar().getTitle().toString();
			            }
			            
						handleSlidingMenuActionBar(true, app.appName);
			        }	        	
					isOpen = true;
			    } else {
			        if(isOpen ==true) {
			            handleSlidingMenuActionBar(false, savedTitle);
			        }
			        isOpen = false;
			    }
				
			}
		});
	}
	
	/**
	 * Refreshes the web views on API 14-15 so the sliding menu does not break their rendering.
	 */
	private void fixSamsungIncompetence() {
		// Only runs on API 14 and 15. homeWebFragment is created in onCreate before the pane can
		// send events, so it is not null here.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			homeWebFragment.correctWebViewRenderingError();
			
			if(currentFragment instanceof WebApp) {
				WebApp app = (WebApp) currentFragment;
				app.correctWebViewRenderingError();
			}
			
			if(currentFragment instanceof GuideWeb) {
				GuideWeb gui = (GuideWeb)currentFragment;
				gui.correctWebViewRenderingError();
			}
			
		}
	}
	
	private void setupFragmentManager() {
		fm = getSupportFragmentManager();
		fm.addOnBackStackChangedListener(new OnBackStackChangedListener() {
			
			@Override
			public void onBackStackChanged() {
				// currentFragment becomes the last visible fragment in the manager's list that is
				// not HomeWeb or UnderMenu. Options menus are switched off for every fragment and
				// back on only for that one.
				currentFragment = null;
				for(Fragment curFrag : fm.getFragments()) {
					if(curFrag!=null) {
						curFrag.setHasOptionsMenu(false);
						if((curFrag instanceof HomeWeb) || (curFrag instanceof UnderMenu)) {}
						else {
							if(curFrag.isVisible()) currentFragment = curFrag;
						}						
					}
					
				}
				if(currentFragment != null) {
					currentFragment.setHasOptionsMenu(true);
				}
				supportInvalidateOptionsMenu();
				// In add mode the new current fragment is resumed explicitly on each stack change.
				if(fragmentAddMode && currentFragment!=null) {	
					currentFragment.onResume();
				}
				// The frame and up button are updated from numRootFragments after each push or
				// pop.
				checkHomeFragmentVisible();
				
			}
		});
	}
	
	private void checkHomeFragmentVisible() {
		Dbg.d("HOMEWEB", "NumRootFragments: " + numRootFragments);
		// Zero stacked pages shows the home frame with no up arrow; any other count shows the
		// content frame with it.
		if(numRootFragments == 0) {
			showHomeFragment();
			setupActionBarHome(false);
		} else {
			showContentFragment();
			setupActionBarHome(true);
		}
		supportInvalidateOptionsMenu();
	}
	
	/**
	 * Turns the home-as-up arrow and home button on or off together.
	 */
	private void setupActionBarHome(boolean isActive) {
		getSupportActionBar().setDisplayHomeAsUpEnabled(isActive);
		getSupportActionBar().setHomeButtonEnabled(isActive);
	}
	
	/**
	 * Only swaps visibility; the fragments stay attached in both frames.
	 */
	private void showContentFragment() {
		fvContent.setVisibility(View.VISIBLE);
	    fvHome.setVisibility(View.GONE);
		isHomeScreenShowing = false;
		
		
	}
	
	/**
	 * Show the home fragment/website
	 */
	private void showHomeFragment() {
		isHomeScreenShowing = true;
		// The upgrade check is repeated each time the home screen comes back, so a clear that was
		// skipped offline can still happen.
		homeScreenUpdateCheck();

		fvHome.setVisibility(View.VISIBLE);
		fvContent.setVisibility(View.GONE);
		
		// The home screen always shows the app name as title.
		getSupportActionBar().setTitle( ((cmApp) getApplication()).appName );
		
		((cmApp)getApplication()).addHitToInsight(cmApp.INSIGHT_HIT_PAGE, DataHelper.getDatabaseString("Menu"));
		
	}
	
	/**
	 * The menu fragment is created once and put into the back content frame;
	 * commitAllowingStateLoss lets this run even after state has been saved.
	 */
	private void setupSideMenu() {
		if(underMenu == null) {
			underMenu = new UnderMenu();
		}
		
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.fvBackContent, underMenu);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commitAllowingStateLoss();
		
	}
	
	/**
	 * Opening keeps the current mode and tabs, since resetActionBar(true) skips clearing them, and
	 * shows the given title. Closing brings back the custom view or tab mode recorded in
	 * ACTIONBAR_MODE, and the app name when home is showing.
	 */
	private void handleSlidingMenuActionBar(boolean panelOpen, String title) {
		if(panelOpen) {
		    resetActionBar(true);
			getSupportActionBar().setTitle(title);
		} else {
		    if(ACTIONBAR_MODE == ActionBar.DISPLAY_SHOW_CUSTOM) {
		        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		    }
		    if(ACTIONBAR_MODE == ActionBar.NAVIGATION_MODE_TABS) {
                getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            }
		    if(isHomeScreenShowing) {
		        getSupportActionBar().setTitle(((cmApp) getApplication()).appName);
		    } else {
		        getSupportActionBar().setTitle(title);
		    }
		}
		supportInvalidateOptionsMenu();
	}
	
	/**
	 * The same HomeWeb instance is reused if it already exists; it replaces whatever is in the
	 * home frame.
	 */
	private void setupHomeFragment() {
		if(homeWebFragment == null) {
			homeWebFragment = new HomeWeb();
		}
		
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.fvHome, homeWebFragment);
		ft.commit();
		
		// With no stacked pages the home screen counts as showing before showHomeFragment runs.
		if(numRootFragments == 0 ) {
			isHomeScreenShowing = true;
		}
	}
	
	/**
	 * Navigate to a page within the application, on top of a sub page
	 * @param PAGE_ID
	 * @param args arguments for the fragment
	 */
	public void navigate(int PAGE_ID, Bundle args) {
		// Same as the three-argument form with no ready-made fragment.
		navigate(PAGE_ID, null, args);
	}
	
	/**
	 * Navigate to a page within the application and/or page within the application
	 * @param PAGE_ID
	 * @param fragment - fragment to show instead of the one for PAGE_ID, may be null
	 * @param args arguments for the fragment
	 */
	public void navigate(int PAGE_ID, Fragment fragment, Bundle args) {
		// The transaction is begun before the switch; when frag stays null, as for PAGE_HOME or an
		// id with no case, it is never committed and numRootFragments is not changed.
		FragmentTransaction ft = fm.beginTransaction();
		
		Fragment frag = null;
		
		// The content frame is shown first for every call, including PAGE_HOME, where
		// forceHomeScreenOnTop then empties the stack.
		showContentFragment();
		// A fragment passed in takes the place of the switch, and PAGE_ID is not looked at.
		if(fragment!=null) {
			frag = fragment;
		} else {
			switch(PAGE_ID) {
				case PAGE_HOME:
					forceHomeScreenOnTop();
					break;
				case PAGE_CALENDAR_SELECT:
					frag = new CalendarSelect();
					break;
				case PAGE_CALENDAR_DATES:
					frag = new CalendarDates();
					break;
				case PAGE_CALENDAR_DETAILS:
					frag = new CalendarDetail();
					break;
				case PAGE_DIRECTORY:
					frag = new Directory();
					break;
				case PAGE_DIRECTORY_DETAILS:
					frag = new DirectoryDetail();
					break;
				case PAGE_GUIDE_LIST:
					frag = new GuideList();
					break;
				case PAGE_GUIDE_WEB:
					frag = new GuideWeb();
					break;
				case PAGE_DOWNLOADS:
					frag = new Downloads();
					break;
				case PAGE_SETTINGS:
					frag = new Settings();
					break;
				case PAGE_SETTINGS_NOTIFICATIONS:
					frag = new SettingsNotifications();
					break;
				case PAGE_SETTINGS_PROFILE:
					frag = new SettingsProfile();
					break;
				case PAGE_NEWS:
					frag = new News();
					break;
				case PAGE_NEWS_VIEW:
					frag = new NewsView();
					break;
				case PAGE_ALERTS:
					frag = new Alerts();
					break;
				case PAGE_ALERTS_DETAIL:
					frag = new AlertsDetail();
					break;
				case PAGE_WEBAPP:
					frag = new WebApp();
					break;
				case PAGE_BROWSER:
					frag = new Browser();
					break;
				case PAGE_SEARCH:
					frag = new Search();
					break;
				case PAGE_CAMPUS_MAP:
					frag = new ListMapFavFragment();
					break;
				case PAGE_CAMPUS_CATALOG:
					frag = new CatalogListFragment();
					break;
				case PAGE_CAMPUS_POS:
					frag = new PositionListFragment();
					break;
				case PAGE_CAMPUS_POS_DETAIL:
					frag = new PositionDetailFragment();
					break;
				case PAGE_CAMPUS_MAP_VIEWER:
					frag = new CampusMapFragment();
					break;
				case PAGE_MAP_AROUND_HERE:
					frag = new AroundHereFragment();
					break;
				case PAGE_FILE_VIEWER:
					frag = new FileViewer();
					break;
				case PAGE_FILE_IMPORTER:
					frag = new FileBrowserDialog();
					break;
				case PAGE_FILE_DROPPER:
					frag = new FileImporterDialog();
					break;
				case PAGE_VIEW_PRE_UPDATE:
					frag = new PreviousDownload();
					break;
				case PAGE_REPORT_IT:
					frag = new ReportProblem();
					break;
				case PAGE_FLOW_WRAPPER:
					frag = new FlowWrapper();
					break;
				case PAGE_FLOW_LIST:
					frag = new FlowServicesList();
					break;
				case PAGE_SSO_AUTHORISE:
					frag = new SSOAuthoriseWebFragment();
					break;
				case PAGE_SETTINGS_DISTANCE:
					frag = new SettingsDistance();
					break;
				case PAGE_FLOW_DETAIL:
					frag = new FlowServicesDetail();
					break;
				case PAGE_FLOW_DETAIL_SCHOOL:
					frag = new FlowServiceDetailForSchool();
					break;
                case PAGE_LOCATION_PICKER:
                    frag = new LocationPicker();
                    break;
                case PAGE_GOOGLE_MAP_VIEWER:
					frag = new GoogleMapFragment();
					break;
				case PAGE_BEACON_REGISTER:
					frag = new BeaconRegisterFragment();
					break;
				case PAGE_BEACON_REGISTER_DETAILS:
					frag = new BeaconRegisterDetailsFragment();
					break;
				case PAGE_BEACON_REGISTER_ROOM:
					frag = new BeaconRegisterRoomFragment();
					break;
				case PAGE_SETTINGS_ATTENDANCE:
					frag = new SettingsAttendance();
					break;
				case PAGE_IMAGE_CROPPER:
				    frag=new ImageCropFragment();
				    break;
				case PAGE_LAUNCH_OTHER_APP:
					performLauchOtherAppAction(args);
					return;
				case PAGE_BATTERY:
					frag = new BatteryInfoFragment();
					break;
				case PAGE_SOUND_NOTIFICATION_SETTING:
					frag = new NotificationSoundSettting();
					break;
				default:
					break;
			}			
		}
		
		if(frag!=null) {
			if(args!=null) {
				frag.setArguments(args);
			}
			
			// Slide animations are set only for the location picker and only above API 15.
			if(frag instanceof LocationPicker && Build.VERSION.SDK_INT > 15) {
			    ft.setCustomAnimations(R.animator.slide_right, R.animator.exit_left, R.animator.slide_left, R.animator.exit_right);
			}
			
			// Add mode is on when any WebApp in the manager is visible. visibleFrag ends as the
			// last added GuideWeb or WebApp in the manager's list order.
			fragmentAddMode = false;
			Fragment visibleFrag = null;
			for(Fragment f : fm.getFragments()) {
			    if(f instanceof WebApp) {
			        if(f.isVisible()) 
			            fragmentAddMode = true;
			    }
			    
			    if(f!=null&&f.isAdded()&&f instanceof GuideWeb || f!=null &&f.isAdded()&& f instanceof WebApp){
		            visibleFrag = f; 
		        }
			    
			}
			
			// When the args carry a LocationPicker result key, the new page's target is that web
			// fragment, so its result goes back to the page that asked.
			if(args!=null&&args.containsKey(LocationPicker.TAG_EXTRA_RESULT)
	                &&args.containsKey(LocationPicker.TAG_EXTRA_RESULT)) {
	            frag.setTargetFragment(visibleFrag, 0);
	        }
					
			int rId = R.id.fvContent;
			
			// Adding keeps the WebApp and its page state underneath; replacing removes the
			// fragment already in the content frame.
			if(fragmentAddMode) {
				ft.add(rId, frag);
			}else {
				ft.replace(rId, frag);		
			}
			// Each page gets its own back-stack entry, named by the fragment's toString, so one
			// back press pops one page.
			if(fm.getFragments()!=null) ft.addToBackStack(frag.toString());
			ft.commitAllowingStateLoss();
			
			if(isHomeScreenShowing) {
				showContentFragment();
			}
			
			// currentFragment is set at once, before the asynchronous commit runs; the back-stack
			// listener then works it out again from the manager.
			currentFragment = frag;
			numRootFragments++;

		}
		
	}
	
	/**
	 * Pops each named entry and everything above it (flag 1 is POP_BACK_STACK_INCLUSIVE), then
	 * takes three off the page counter.
	 */
	public void removeFileImporterInstances() {
		getSupportFragmentManager().popBackStackImmediate("FILE_EXPORTER", 1);
		getSupportFragmentManager().popBackStackImmediate("FILE_DROPPER", 1);
		numRootFragments = numRootFragments - 3;
	}
	
	/**
	 * The stack is cleared and the counter zeroed, then the home fragment's onResume is called
	 * directly to refresh it.
	 */
	public void forceHomeScreenOnTop() {
		voidBackStack();
		homeWebFragment.onResume();
	}
	
	public void voidBackStack() {
		// popBackStack runs asynchronously, while the counter is zeroed at once, so the listener
		// that fires after the pop sees zero and shows home.
		fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		numRootFragments = 0;
	}
	
	/**
	 * Shows a custom view with a done button wired to the listener; the mode is kept so closing
	 * the sliding pane brings this view back.
	 */
	public void setDoneActionBar(OnClickListener doneAction) {
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_custom_view_done);
        getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).setOnClickListener(doneAction);
        ACTIONBAR_MODE = ActionBar.DISPLAY_SHOW_CUSTOM;
        
    }
	
	/**
	 * Same as setDoneActionBar with a cancel button as well.
	 */
	public void setDoneDiscardActionBar(OnClickListener doneAction, OnClickListener discardAction) {
	    getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	    getSupportActionBar().setCustomView(R.layout.actionbar_custom_view_done_cancel);
	    getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).setOnClickListener(doneAction);
	    getSupportActionBar().getCustomView().findViewById(R.id.actionbar_cancel).setOnClickListener(discardAction);
	    ACTIONBAR_MODE = ActionBar.DISPLAY_SHOW_CUSTOM;
	}
	
	/**
	 * Need to reset the action bar back to the default so Fragments can use their own!
	 */
	public void resetActionBar() {
		// Full reset: also removes tabs and sets the stored mode back to 0.
		resetActionBar(false);
	}
	
	public void resetActionBar(boolean keepState) {
	    getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		// Options are cleared to 0 first so custom view and other flags a fragment set are removed
		// before the standard set is applied.
		getSupportActionBar().setDisplayOptions(0);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_SHOW_TITLE);
		
		// keepState is true only while the sliding pane is open, so tabs and mode can be restored
		// when it closes.
		if(!keepState) {
			clearActionBarTabs();
			ACTIONBAR_MODE = 0;
		}
	}
	
	public void clearActionBarTabs() {
		if(getSupportActionBar().getTabCount()>0){
			getSupportActionBar().removeAllTabs();
		}	
	}
	
	/**
	 * Setup the action bar tabs
	 * @param tabValues - the titles
	 * @param tabListener
	 */
	public void setActionBarTabs(String[] tabValues, ActionBar.TabListener tabListener) {
		setActionBarTabs(tabValues, tabListener, 0);
	}
	
	/**
	 * Switches to tab mode and adds one tab per title, all with the same listener. Example:
	 * {"A","B","C"} with startPos 1 adds three tabs and selects "B". A null array switches the
	 * mode and adds none.
	 */
	public void setActionBarTabs(String[] tabValues, ActionBar.TabListener tabListener, int startPos) {
		ACTIONBAR_MODE = ActionBar.NAVIGATION_MODE_TABS;
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		if(tabValues != null) {
			for(int i=0; i < tabValues.length; i++) {
				Tab tab = getSupportActionBar().newTab().setText(tabValues[i]).setTabListener(tabListener);
				boolean selected = false;
				if(startPos == i) {
					selected = true;
				}
				getSupportActionBar().addTab(tab,i,selected);
			}
		}
	}
	
	public int getSavedTabPosition() {
		return savedTabPosition;
	}

	public void setSavedTabPosition(int savedTabPosition) {
		this.savedTabPosition = savedTabPosition;
	}
	
	public void openSlidingMenu() {
		spl.openPane();
	}
	
	public void closeSlidingMenu() {
		spl.closePane();
	}
	
	public boolean isSlidingPanelOpen(){
	    return spl.isOpen();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.generic_basic, menu);
		
		// Clears stored beacon seen times and notified event references. Returning false lets the
		// item also reach onOptionsItemSelected, which closes the sliding menu.
		menu.findItem(R.id.debug_clear_beacon).setOnMenuItemClickListener(new OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				app.dh.removeBeaconSeenTimes();
				app.dh.removeNotifiedEventRefs();
				Toast.makeText(FragmentHolder.this, "Cleared Beacon timings/Event refs", Toast.LENGTH_SHORT).show();
				return false;
			}
		});
		
		MenuItem alert = menu.findItem(R.id.action_alert);
		// Each title from the menu resource is used as a key for DataHelper.getDatabaseString.
		alert.setTitle(DataHelper.getDatabaseString(alert.getTitle().toString()));
		
		MenuItem search = menu.findItem(R.id.action_global_search);
		search.setTitle(DataHelper.getDatabaseString(search.getTitle().toString()));
		
		MenuItem alertStatic = menu.findItem(R.id.action_alert_static);
		alertStatic.setTitle(DataHelper.getDatabaseString(alertStatic.getTitle().toString()));
		
		MenuItem scan = menu.findItem(R.id.action_scan);
		scan.setTitle(DataHelper.getDatabaseString(scan.getTitle().toString()));
		
		MenuItem share = menu.findItem(R.id.action_share);
		share.setTitle(DataHelper.getDatabaseString(share.getTitle().toString()));
		
		MenuItem feedback = menu.findItem(R.id.action_feedback);
		feedback.setTitle(DataHelper.getDatabaseString(feedback.getTitle().toString()));
		
		MenuItem download = menu.findItem(R.id.action_download);
		download.setTitle(DataHelper.getDatabaseString(download.getTitle().toString()));
		
		MenuItem setting = menu.findItem(R.id.action_settings);
		setting.setTitle(DataHelper.getDatabaseString(setting.getTitle().toString()));
		
		int numDownload = ((cmApp) getApplication()).getNumberOfDownload();
		// A positive download count is appended to the title, for example "Downloads (3)".
		if(numDownload>0){
			download.setTitle(download.getTitle() + " (" + numDownload + ")");
		}
		
		//If we are on the homescreen, enable these items
		if(isHomeScreenShowing==true) {
			MenuItem alertItem = menu.findItem(R.id.action_alert); // gets alerts button
			if(app.alertCount>0) {
				alertItem.setVisible(true);
				MenuItemCompat.setShowAsAction(alertItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);	
			} else {
				alertItem.setVisible(false);
			}

			alertItem = menu.findItem(R.id.action_global_search); // gets the search button
			alertItem.setVisible(true);
			MenuItemCompat.setShowAsAction(alertItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

		} else {
			menu.findItem(R.id.action_alert).setVisible(false);
			menu.findItem(R.id.action_global_search).setVisible(false);
		}
		
		//Check to see if the app should show the QR code.
		if("N".equals(((cmApp) getApplication()).defaults.getProperty("showNFCQR"))) {
			menu.findItem(R.id.action_scan).setVisible(false);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    
		// A click on the alert item's action provider opens the alerts list; the provider may be
		// null, so it is checked first.
		AlertActionProvider alertProvider = (AlertActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.action_alert));
		
		if(alertProvider!=null) {
			alertProvider.setOnClickAction(new OnClickListener() {

                public void onClick(View v) {
                    navigate(PAGE_ALERTS, null);
                    
                }
			});
		}		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The pane closes and true is returned for every item, unknown ones included, so none of them
	 * is handled further.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    switch (item.getItemId()) {
	        // The up arrow behaves exactly like the back key.
	        case android.R.id.home:
	        	onBackPressed();
	        	break;
	    	case R.id.action_global_search:
	    		navigate(PAGE_SEARCH, null);
	    		break;
	        case R.id.action_alert_static:
				navigate(PAGE_ALERTS, null);
	        	break;
	        case R.id.action_scan:
	        	handleQRAction();
	        	break;
	        case R.id.action_share:
	        	showShareDialog();
	        	break;
	        case R.id.action_feedback:
	        	// The go-home listener is removed while feedback is being given; onResume
	        	// registers it again.
	        	app.removeGoHomeListener();
				showFeedbackOptionDialog();
	        	break;
	        case R.id.action_download:
	        	navigate(PAGE_DOWNLOADS, null);
	        	break;
	        case R.id.action_settings:
	        	navigate(PAGE_SETTINGS, null);
	        	break;
	        default:
	        	break;
	    } 	
	    
	    closeSlidingMenu();
	    return true; 
	}
	
	private void showShareDialog() {
		ShareDialog shareDialog = new ShareDialog();
		// The same theme is passed as style and as theme.
		shareDialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);
		shareDialog.show(getSupportFragmentManager(), "_SHAREDIALOG");
	}
	
	public void showFeedbackOptionDialog() {
		// Dialog index 0, 1 and 2 become feedbackType 0, 1 and 2; the third option, shown as "Tell
		// us of any ideas", gets the title "Send Suggestion".
		final CharSequence[] items = {DataHelper.getDatabaseString("Send Feedback"), DataHelper.getDatabaseString("Report a Problem"),DataHelper.getDatabaseString("Tell us of any ideas")};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(DataHelper.getDatabaseString("Select Feedback Type"));
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	FeedbackDialog fbDialog = new FeedbackDialog();
				fbDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme);
				Bundle args = new Bundle();
				if(item == 0) {
					args.putInt("feedbackType", 0);
					args.putString("feedbackTitle", "Send Feedback");
				} else if (item == 1) {
					args.putInt("feedbackType", 1);
					args.putString("feedbackTitle", "Report a Problem");
				} else if (item == 2) {
					args.putInt("feedbackType", 2);
					args.putString("feedbackTitle", "Send Suggestion");
				}
				
				// Only the three known indexes put a type in the bundle, so any other index shows
				// no dialog.
				if(args.containsKey("feedbackType")) {
					fbDialog.setArguments(args);
					
					fbDialog.show(getSupportFragmentManager(), "_FEEDBACKDIALOG");
				}
		    }
		});
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton(DataHelper.getDatabaseString("Cancel"), null);
		AlertDialog alert = builder.create();
		alert.show();		
	}
	
	public void setIgnoreWebViewBackRequest(boolean val) {
		ignoreWebViewBackRequest = val;
	}
	
	@Override
	public void onBackPressed() {
	    // An open pane takes the back press first. Otherwise a current WebApp gets it, unless the
	    // one-shot flag is set; only then is the counter lowered and the superclass pops the stack
	    // or finishes.
	    if(spl.isOpen()){
	        spl.closePane();
	    }   else {
			if(ignoreWebViewBackRequest == false && currentFragment instanceof WebApp) {
				WebApp webapp = (WebApp) currentFragment;
				webapp.onBackPressed();
			} else {
				ignoreWebViewBackRequest = false;
				numRootFragments--;
				super.onBackPressed();
			}
	    }	
	}
	
	public void refreshRecents(){
		// Does nothing before the side menu exists.
		if(underMenu!=null)
			underMenu.refreshRecents();

	}
	
	public void handleQRAction() {
		// isUserAMonkey is true while the platform's monkey test tool drives the device; the
		// scanner is then skipped.
		if(ActivityManager.isUserAMonkey() == false) {
			new QRButtonActioner(this).onClick(spl);
		} else {
			Dbg.e("FRAGHOLDER", "User is a UIMonkey, do not show the QR Code reader. This is because it can access things that normal users cannot.");
		}
	}

	public void performAction(ActionInstance instance) {
		performAction(instance, null);
	}
	
	/**
	 * A null action is ignored. Type 5 goes home; every other type is checked by its own if in
	 * turn. The fragment is used only for the postcode and profile address callbacks and is cast
	 * to PostActionBrokerInterface there.
	 */
	public void performAction(ActionInstance inAction, Fragment fragment) {
		if(inAction !=null){
			if(inAction.getType() == 5) { // show home page
				forceHomeScreenOnTop();
			} else {
				if(inAction.getType() == 1) { // external intent
					// The go-home listener is removed before leaving for another activity, and
					// errors starting it are only logged.
					app.removeGoHomeListener();
					try{
						startActivity((Intent)inAction.getAction());
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				if(inAction.getType() == 0) { // navigate to a page
					// An action with a menu code clears the stack first, so its page opens as a
					// new root above home.
					if(inAction.getMenuCode()!=null) {
						voidBackStack();
					}
					if(inAction.getAction()!=null) {
						
						//should we do a prompt for flows?
						boolean doPromptForNativeComponent = false;
						// A prompt is wanted only when the first service of the matching stored
						// flow is not on and the saved choice is not 2. Example: service off and
						// no saved choice (-1) means a prompt.
						if(inAction.getExtras() !=null && inAction.getExtras().containsKey("flowcomponent")) {
							//check subscriptions
							boolean hasSubscript = false;
							ArrayList<StartupFlow> startupFlow  = app.dh.getStartupFlows(app.profileId);
							for(StartupFlow flow : startupFlow) {
								if(flow.getNativeComponent().equalsIgnoreCase(inAction.getExtras().getString("flowcomponent"))) {
									ArrayList<FlowService> services = flow.getFlowServices();									
									if(services != null) {
									    // Only the first service's state counts as the
									    // subscription.
									    hasSubscript = services.get(0).isOn();										
									}
									break;
								}								
							}
							int comparison = sp.getInt( "promptfor_" + inAction.getExtras().getString("flowcomponent") + "_" + app.profileId, -1);
							if( hasSubscript || comparison == 2) { // 2 = never prompt
								//don't do prompt							
								doPromptForNativeComponent = false;
							} else {								
								doPromptForNativeComponent = true;
							}							
						}
						
						
						// The prompt is also skipped when "No" was chosen during this startup.
						// Example: startupTime 1000 and stored time 1000 means no prompt; after a
						// new startup at 2000 it asks again.
						boolean tryForNativeComponentPrompt = false;
						
						if(inAction.getExtras() !=null && inAction.getExtras().containsKey("flowcomponent")) {
							if(inAction.getExtras().getString("flowcomponent")!=null && !inAction.getExtras().getString("flowcomponent").equals("")) {
								tryForNativeComponentPrompt  = true;
							}
							// Reads the time stored under last_runtime_ plus the component, 0 when
							// missing.
							long previoustime = sp.getLong("last_runtime_" +inAction.getExtras().getString("flowcomponent"), 0);							
							if (previoustime >= app.startupTime) {
							    tryForNativeComponentPrompt  = false;
							}
						}
						
						if ( tryForNativeComponentPrompt && doPromptForNativeComponent) {
							showFlowComponentPrompt(inAction);		
							
						} else {
							navigate((Integer) inAction.getAction(), inAction.getExtras());
						}
						
					}
				}
				
				if(inAction.getType() == 2) { // download a file and open it
					// Type 2 downloads the URL and opens the file through NetworkHelper.
					NetworkHelper.downloadAndOpenFileWithURL((String) inAction.getAction(), this);
				}

				// Type 6 opens the URL in the Browser page, with post_params passed along when the
				// extras have them.
				if(inAction.getType() == 6) { // load url
					Bundle args = new Bundle();
					args.putString("url", (String) inAction.getAction());
					if(inAction.getExtras()!=null&&inAction.getExtras().containsKey("post_params")) {
					    args.putString("post_params", inAction.getExtras().getString("post_params"));
					}
					navigate(PAGE_BROWSER, args);
				}		
				
				if(inAction.getType() == 9) { // caller: image picker or postcode dialog
					// The action is compared with boxed Integers, so only an Integer 1 or 0
					// matches.
					if(inAction.getAction().equals(1)){
					    dialog = new ImagePicker();
					    Bundle bundle = inAction.getExtras();
					    imageBundle = bundle;
					    ((ImagePicker)dialog).setTakePictureListener(new OnImagePickerTakePictureListener() {
                            
                            @Override
                            public void onOnImagePickerReturn() {
                                Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                                Calendar cal = Calendar.getInstance();
                                cal.getTime();
                                SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
                                
                                File dir ;
                                // External storage is used while it is mounted, the app cache
                                // directory otherwise; a .nomedia file keeps the folder out of
                                // media scans.
                                if(android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
                                    dir  = new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath(), "cmCacheFileDir"); //Creates dir
                                }  else {
                                    dir = getCacheDir();
                                }
                                
                                if (!dir.exists())
                                {
                                    dir.mkdirs();
                                }
                                File nomedia = new File(dir,".nomedia");
                                if(!nomedia.exists())
    							{
									try
									{
										nomedia.createNewFile();
									}
									catch(IOException e)
									{
										e.printStackTrace();
									}
    							} 
                                // The file is named from the time of day, for example 142305.jpg,
                                // so two photos taken in the same second share a name.
                                File photo = new File(dir, sdf.format(cal.getTime())+".jpg"); 
                                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));

                                String camera = bundle.getString("_camera");
                                // The facing extra is added only when the _camera value contains
                                // "front".
                                if(camera!=null&&camera.contains("front"))
                                    cameraIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                                picUri = Uri.fromFile(photo); 
                                // 30 = camera request code
                                startActivityForResult(cameraIntent, 30);
                            }
                        });
					    
					    ((ImagePicker)dialog).setUseExistingListener(new OnImagePickerUseExistingListener() {
                            
                            @Override
                            public void onOnImagePickerReturn() {
                                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI); 
                                photoPickerIntent.setType("image/*"); 
                                // 40 = gallery request code
                                startActivityForResult(photoPickerIntent, 40); 
                            }
                        });
					    dialog.show(getSupportFragmentManager(), "_IMAGEPICKER");

					}
					else if(inAction.getAction().equals(0)){
						// Endpoint, user name and password come from the profile group's
						// authAccess map and go to the dialog as arguments; any of them may be
						// null.
						String address = getAuthAccess( address_label);
						String user = getAuthAccess(user_label);
						String pass = getAuthAccess(password_label);
						
						dialog = new PostcodeDialog();
						dialog.setTargetFragment(fragment, 0);
						dialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);
						
						Bundle args = new Bundle();
						args.putString("_serviceUrl", address);
						args.putString("_serviceuser", user);
						args.putString("_sevicepass", pass);
						
						dialog.setArguments(args);
						
						final Fragment fragmentfinal = fragment;
						// Name of the JavaScript function on the calling page; results go back as
						// javascript: URLs through loadData.
						final String callbackFunction = inAction.getExtras().getString(LocationPicker.TAG_EXTRA_PARAMS);
						
						((PostcodeDialog) dialog).setPostcodeSelectedListener(new OnPostcodeSelectedListener() {
							
							@Override
							public void onPostcodeSelected(CouncilAddress address, String postcode) {
								doPostcodeSelected(address,postcode,fragmentfinal,callbackFunction);
								
							}
						});
						((PostcodeDialog) dialog).setOneReturnListener(new OnOnePostcodeReturnListener() {
						    
                            @Override
                            public void onOnPostcodeReturn(CouncilAddress address, String postcode) {
                                doPostcodeSelected(address,postcode,fragmentfinal,callbackFunction);
                                
                            }
                        });
						
						final Fragment finalfragment = fragment;
						((PostcodeDialog) dialog).setOnDialogDismissedListener(new OnDialogDismissedListener() {
                            
                            @Override
                            public void onDialogDismissed() {
                                // Dismissing the dialog reports cancel; with callback "cb" the
                                // page gets javascript:cb("cancel").
                                String javascript = "javascript:" + callbackFunction + "(\"cancel\")";
                                ((PostActionBrokerInterface)finalfragment).loadData(javascript);
                            }
                        });
						dialog.show(getSupportFragmentManager(), "_ADDRESSDIALOG");
					}
					
				}
				
				// Type 10 sends the stored profile address to the page's JavaScript callback; with
				// no stored address nothing is sent.
				if(inAction.getType() == 10) { // profile address
					ProfileAddress profAdd = ((cmApp) getApplication()).dh.getProfileAddress(app.profileId);
			        if(profAdd!=null) {
			        	JsonObject object = new JsonObject();
			            object.addProperty("propertyID", profAdd.getPropertyid());
			            object.addProperty("postcode", profAdd.getPostcode());
			            object.addProperty("description", profAdd.getAddress());
			            
			            final String callbackfunction = inAction.getExtras().getString(LocationPicker.TAG_EXTRA_PARAMS);
			            String rolename =  null;
		                ArrayList<Object> objects ;
		                
		                // rolename is set to null just above, so this branch always builds the
		                // list from the user's app roles. Example: roles a and b give ["a","b"].
		                if(rolename == null){
		                    StringBuilder sb = new StringBuilder();
		                    objects = new ArrayList<Object>(app.userAppRoles);
		                    sb.append("[");
		                    for(int i=0;i<objects.size();i++){
		                        if(i < objects.size()-1){
		                            sb.append("\"" + objects.get(i)+"\",");
		                        }
		                        else{
		                            sb.append("\"" + objects.get(i)+"\"");
		                        }
		                    }
		                    sb.append("]");
		                    rolename = sb.toString();
		                }
		                JsonParser parser = new JsonParser();
                        object.add("roleNames", parser.parse(rolename));
			            
			            // With callback "cb" the URL is javascript:cb("success",{...}) holding the
			            // address JSON.
			            String javascript = "javascript:" + callbackfunction + "(\"success\"," + object.toString() + ")";
			            ((PostActionBrokerInterface)fragment).loadData(javascript);
			        }
				}
				
				if(inAction.getType() == 11) { // launch other app
					performLauchOtherAppAction(inAction.getExtras());
				}
				
				// Type 12 switches profile; nothing happens without extras or without a profile
				// id.
				if(inAction.getType() == 12) {
					// SWITCHPROFILE
					String profile_id = null;
					String prompt_confirm = null;
					String confirm_message = null;
					String show_profile_switch_error_message = null;
					String profile_switch_error_message = null;
					if(inAction.getExtras()!=null) {
						if(inAction.getExtras().containsKey(EXTRA_PROFILE_ID)) profile_id = inAction.getExtras().getString(EXTRA_PROFILE_ID);
						if(inAction.getExtras().containsKey(EXTRA_PROMPT_CONFIRM)) prompt_confirm = inAction.getExtras().getString(EXTRA_PROMPT_CONFIRM);
						if(inAction.getExtras().containsKey(EXTRA_PROMPT_CONFIRM_MESSAGE)) confirm_message = inAction.getExtras().getString(EXTRA_PROMPT_CONFIRM_MESSAGE);
						if(inAction.getExtras().containsKey(EXTRA_SHOW_ERROR_MESSAGE)) show_profile_switch_error_message = inAction.getExtras().getString(EXTRA_SHOW_ERROR_MESSAGE);
						if(inAction.getExtras().containsKey(EXTRA_ERROR_MESSAGE)) profile_switch_error_message = inAction.getExtras().getString(EXTRA_ERROR_MESSAGE);
						
						SwitchProfileHelper helper = new SwitchProfileHelper(this);
						if(profile_id!=null) helper.switchProfile(profile_id, prompt_confirm, confirm_message, show_profile_switch_error_message, profile_switch_error_message);
					}
					
					
				}
				
			}	
		}
	}
	
	/**
	 * The address's roleName may be a String, a list or a map, and is turned into a list of roles.
	 * Matching profiles are de-duplicated, and only exactly one match sends the callback and
	 * dismisses the dialog; none or several leave the dialog open with no callback.
	 */
	private void doPostcodeSelected(CouncilAddress address,
            String postcode,
            Fragment fragment,
            String callbackfunction) {
        
        ArrayList<String> selectedRoles = new ArrayList<String>();
        
        if(address.getRoles()!=null&&address.getRoles().containsKey("roleName")){
            
            if(address.getRoles().get("roleName") instanceof String) {
                selectedRoles.add((String) address.getRoles().get("roleName"));
            } else if(address.getRoles().get("roleName") instanceof ArrayList) {
                ArrayList<String> roleArray = (ArrayList<String>) address.getRoles().get("roleName");
                for(String tmpRole : roleArray) {
                    selectedRoles.add(tmpRole);
                }
            } else if(address.getRoles().get("roleName") instanceof HashMap) {
                HashMap tmpMap = (HashMap) address.getRoles().get("roleName");
                selectedRoles.add((String)tmpMap.get("roleName"));
            }
        }
        
        HashMap<String, Object> selectedProfile;
        ArrayList<HashMap<String, Object>> matchProfiles = new ArrayList<HashMap<String, Object>>();
        matchRoles.clear();
        for(String selectRole : selectedRoles) {
            selectedProfile = getSelectedProfile(selectRole);
            if(selectedProfile!=null){
                if(!matchProfiles.contains(selectedProfile)) {
                    matchProfiles.add(selectedProfile);
                }
            }
            
        }
        
        if(matchProfiles.size() == 1) {
        	selectedProfile = matchProfiles.get(0);
            
            if(selectedProfile!=null) {
                JsonObject object = new JsonObject();
                object.addProperty("propertyID", address.getPropertyId());
                object.addProperty("postcode", address.getPostcode());
                object.addProperty("X", address.getLatitude());
                object.addProperty("Y", address.getLongitude());
                object.addProperty("description", address.getAddress());
                
                String rolename = null;
                ArrayList<String> objects ;
                
                try   
                {    
                    // A single matching role stored as a map gives a one-element JSON array; when
                    // matchingRoles is a list the cast throws, rolename stays null and the list is
                    // used below.
                    rolename = (String) ((HashMap<String, Object>)selectedProfile.get("matchingRoles")).get("roleName");
                    rolename = "[\"" + rolename +"\"]";
                }     
                catch(Exception e)  
                { 
                    
                    
                }
                if(rolename == null) {
                    StringBuilder sb = new StringBuilder();
                    objects = (ArrayList<String>) selectedProfile.get("matchingRoles");
                    sb.append("[");
                    for(int i=0;i<objects.size();i++){
                        if(i < objects.size()-1){
                            sb.append("\"" + objects.get(i)+"\",");
                        }
                        else{
                            sb.append("\"" + objects.get(i)+"\"");
                        }
                    }
                    sb.append("]");
                    rolename = sb.toString();
                }
                
                JsonParser parser = new JsonParser();
                
                object.add("roleNames", parser.parse(rolename));
                
                
                
                // With callback "cb" the page gets javascript:cb("complete",{...}).
                String javascript = "javascript:" + callbackfunction + "(\"complete\"," + object.toString() + ")";
                ((PostActionBrokerInterface)fragment).loadData(javascript);
                dialog.dismiss();
            }
        }
    }
	
	//Gets the selected profile
    public HashMap<String, Object> getSelectedProfile(String selectedRoleName) {
        
        // The profile group's profiles entry may be a list or a single profile, which is wrapped
        // in a list. Each profile's matchingRoles may be a list, a map with roleName or a string.
        // The first profile with a role equal to the name, ignoring case, is returned and that
        // role is added to matchRoles.
        HashMap<String, Object> profileGroup = app.getProfileGroupByProfileID(app.profileId);
        ArrayList<Object> profiles = new ArrayList<Object>();
        if (profileGroup.get("profiles") instanceof ArrayList){
        	profiles = (ArrayList<Object>) profileGroup.get("profiles");
        } else {
            profiles.add(profileGroup.get("profiles"));
        }
        
        for(int i=0;i<profiles.size();i++){
        	if (profiles != null && ((HashMap<String, Object>)profiles.get(i)).containsKey("matchingRoles")){
        		ArrayList<String> matchingRoles = new ArrayList<String>();
        		if (((HashMap<String, Object>)profiles.get(i)).get("matchingRoles") instanceof ArrayList<?>){
        			matchingRoles = (ArrayList<String>) ((HashMap<String, Object>)profiles.get(i)).get("matchingRoles");
        		}
        		else if(((HashMap<String, Object>)profiles.get(i)).get("matchingRoles") instanceof HashMap<?, ?>)
        		{
        			matchingRoles.add((String) ((HashMap<String, Object>)((HashMap<String, Object>)profiles.get(i)).get("matchingRoles")).get("roleName"));
        		}
        		else if(((HashMap<String, Object>)profiles.get(i)).get("matchingRoles") instanceof String)
        		{
        			matchingRoles.add((String) ((HashMap<String, Object>)profiles.get(i)).get("matchingRoles"));	
        		}
        		
        		for(String tmpRole : matchingRoles) {
                    if(tmpRole.equalsIgnoreCase(selectedRoleName)) {
                        matchRoles.add(tmpRole);
                        return (HashMap<String, Object>) profiles.get(i);
                    }
                }
        	}
        }
        // No profile in the group has a matching role.
        return null;
        
    }
    
	
	public String getAuthAccess(String AuthKey)
    {
        String authAddress = null;
        // Returns null when the group has no authAccess map or the key is missing from it.
        HashMap<String, Object> profileGroup = app.getProfileGroupByProfileID(app.profileId);
        HashMap<String, Object> authMap = (HashMap<String, Object>) profileGroup.get("authAccess");
        
        HashMap<String, Object> profiles = (HashMap<String, Object>) profileGroup.get("authAccess");
        if(profiles!=null && profiles.containsKey(AuthKey)){
        	HashMap<String, Object> authaddress = (HashMap<String, Object>) profiles;
        	authAddress = (String) authaddress.get(AuthKey);
        }
        return authAddress;
    }
	
	/**
	 * Reads the first stored flow for the component. Yes opens the flow wrapper, No records this
	 * startup's time so the prompt is skipped until the next startup, and Never stores 2 so this
	 * profile is not asked again; No and Never then open the requested page.
	 */
	public void showFlowComponentPrompt(final ActionInstance inAction) {
		Dbg.d("Dialog", "Show Flow dialog...");
		ArrayList<StartupFlow> flows = app.dh.getStartupFlows(app.profileId, inAction.getExtras().getString("flowcomponent"));
		// With no flow stored for the component there is nothing to prompt for: the page opens.
		if(flows.isEmpty()){
			navigate((Integer) inAction.getAction(), inAction.getExtras());
			return;
		}
		StartupFlow item = (StartupFlow) flows.get(0);
		final NotificationPromptDialog dialog = new NotificationPromptDialog();
		dialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);
		
		Bundle args = new Bundle();
		args.putString("_dialogtitle", item.getMenuDescription());
		args.putString("_dialogmessage", item.getStepPrompt());
		
		dialog.setArguments(args);
		
		final Bundle extras = inAction.getExtras();
		
		// The target page id is put in the extras under action so the flow wrapper receives it
		// along with the other extras.
		extras.putInt("action", (Integer) inAction.getAction());
		
		dialog.setOnYesClickListener(new OnClickListener() {

            public void onClick(View v) {
            	navigate(PAGE_FLOW_WRAPPER, extras);
            	dialog.dismiss();
            }
        });
		
		dialog.setOnNoClickListener(new OnClickListener() {

            public void onClick(View v) {
            	SharedPreferences.Editor spe = sp.edit();
		        spe.putLong("last_runtime_" + inAction.getExtras().getString("flowcomponent"), app.startupTime);
		        spe.commit();
    			navigate((Integer) inAction.getAction(), inAction.getExtras());
            	dialog.dismiss();
            }
        });
		
		dialog.setOnNeverClickListener(new OnClickListener() {

            public void onClick(View v) {
            	// 2 is the value performAction reads as never prompt for this component and
            	// profile.
            	sp.edit().putInt("promptfor_" + inAction.getExtras().getString("flowcomponent") + "_" + app.profileId, 2).commit();
            	navigate((Integer) inAction.getAction(), inAction.getExtras());
            	dialog.dismiss();
            }
        });
		
		dialog.show(getSupportFragmentManager(), "_FLOWPROMPT");
		
	}
	
	private void refreshRecentMenuItem() {
		RecentManager rm = app.recentManager;
        ArrayList<RecentMenuItem> recentMenuItem = rm.getRecentMenuItemByProfileID(app.profileId);
        if(recentMenuItem.size()>1) {
		}
	}
	
	@SuppressLint("NewApi")
    private void setupPullToRefresh() {
	
		// One attacher is obtained for this activity and given the action bar background for its
		// header.
		mPullToRefreshAttacher = PullToRefreshAttacher.get(this);
		
		// setBackground exists only from API 16, so older versions use setBackgroundDrawable.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			mPullToRefreshAttacher.getHeaderView().findViewById(R.id.ptr_content).setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_ab_default));
		} else {
			mPullToRefreshAttacher.getHeaderView().findViewById(R.id.ptr_content).setBackground(getResources().getDrawable(R.drawable.bg_ab_default));
		}
		
	}
	
	/**
	 * Reloads alerts in the background, logging any failure, then updates the alert count and
	 * rebuilds the menu on the UI thread in onPostExecute.
	 */
	public class RefreshAlerts extends AsyncTask<Void, Void, Void> {
	    
		@Override
		protected Void doInBackground(Void... arg0) {
	        try {
	            app.updateAlerts();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        return null;
		}		
		
		@Override
		protected void onPostExecute(Void result) {
		    app.doRefreshUpdateAlertsCount();
			supportInvalidateOptionsMenu();
		}
	
		@Override
		protected void onPreExecute() {
		}
	
		@Override
		protected void onProgressUpdate(Void... values) {
		}

	}
	
	/**
	 * Runs app.updateFeeds on a new background thread and returns at once.
	 */
	public void sendFeedsBackHome() {
		Thread sendFeeds = new Thread(new Runnable() {
			
			@Override
			public void run() {
				app.updateFeeds();
			}
		});
		sendFeeds.start();
	}
	
	/**
	 * Adds a refreshable view to this activities PullToRefresh 
	 * @param view
	 * @param listener
	 */
	public void addRefreshableViewToRefresher(View view, OnRefreshListener listener) {
		// Registers a view so a pull on it calls the listener; the delegate form lets the view
		// decide when it is scrolled to the top.
		mPullToRefreshAttacher.addRefreshableView(view, listener);
	}
	
	/**
	 * Adds a refreshable view to this activities PullToRefresh 
	 * @param view
	 * @param delegate
	 * @param listener
	 */
	public void addRefreshableViewToRefresher(View view, ViewDelegate delegate, OnRefreshListener listener) {
		mPullToRefreshAttacher.addRefreshableView(view, delegate, listener);
	}
	
	public void removeRefreshableViewFromRefresher(View view) {
		mPullToRefreshAttacher.removeRefreshableView(view);
	}
	
	/**
	 * Ends the refresh indicator once a refresh is done.
	 */
	public void setPullToRefreshComplete() {
		mPullToRefreshAttacher.setRefreshComplete();
	}
	
	public void setPullToRefreshRefreshing() {
		mPullToRefreshAttacher.setRefreshing(true);
	}
	
	/**
	 * Strips all braces and double quotes, then splits on commas. Example: {"a":"b","c":"d"} gives
	 * "a:b" and "c:d"; a comma inside a value also splits it.
	 */
	public static String[] parseBaseJson(String json) {
		
		String removeDodgies = json.replace("{" , "");
		removeDodgies = removeDodgies.replace("}" , "");
		removeDodgies = removeDodgies.replace("\"" , "");
		
		String[] outVals = removeDodgies.split(",");
		
		return outVals;
	}
	

	/**
	 * Runs onResume again on the settings page when it is the current fragment, and does nothing
	 * otherwise.
	 */
	public void forceSettingFragmentFreshOnMainThread() {
		if(currentFragment instanceof Settings) {
			Settings setting = (Settings) currentFragment;
			setting.onResume();
		}
		
	}
	
	/**
	 * Both refresh calls do nothing while the home fragment is not yet created.
	 */
	public void refreshHomeViewFragment() {
		if(homeWebFragment != null){
			homeWebFragment.refreshHomeWebView();
		}
	}
	
	public void refreshHomeViewFragmentWebContent() {
		if(homeWebFragment!=null){
			homeWebFragment.refreshHomeViewFragmentWebContent();
		}
	}
	
	/**
	 * Accessors for the static prompt flag read in onCreate and onResume.
	 */
	public static boolean isNotAuthorisingOnStartUp() {
        return notAuthorisingOnStartUp;
    }

    public static void setNotAuthorisingOnStartUp(boolean notAuthorisingOnStartUp) {
        FragmentHolder.notAuthorisingOnStartUp = notAuthorisingOnStartUp;
    }

	/**
	 * Checks if there is an NFC Tag, and if so does something with it.
	 */
	public void performNFCAction() {
		// Only runs when a tag URL is waiting. The URL is parsed as an app action when it contains
		// the host domain, and otherwise opened in the browser. Handling needs showNFCQR to be
		// exactly "Y", unlike the scan menu item, which is hidden only on "N".
		if(((cmApp) getApplication()).nfcUrl != null) {
			String nfcHostDomain = ((cmApp) getApplication()).defaults.getProperty("nfcqrHostDomain");
			
			boolean hasCorrectWebHost = false;
			// An empty host domain never counts as a match.
			if(!nfcHostDomain.equals("") && ((cmApp) getApplication()).nfcUrl.contains(nfcHostDomain)) hasCorrectWebHost = true;
			
			boolean shouldHandleNFC = false;			
			if(((cmApp) getApplication()).defaults.containsKey("showNFCQR") && "Y".equals(((cmApp) getApplication()).defaults.getProperty("showNFCQR"))) shouldHandleNFC = true;
			
			cmApp app = ((cmApp) getApplication());
			boolean doNotRunNonAppQR = false;
								
			if(shouldHandleNFC) {
				if(hasCorrectWebHost) {
					parseNFCQRUrl(((cmApp) getApplication()).nfcUrl);
				} else {
					if(doNotRunNonAppQR) {
						new AlertDialog.Builder(FragmentHolder.this)
					    .setMessage(app.startupData.get("doNotRunNonAppQRMsg"))
					    .setPositiveButton("OK", null)
					    .show();					
					} else {
						// The activity finishes after handing the URL to the browser.
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(((cmApp) getApplication()).nfcUrl));
						startActivity(browserIntent);
						finish();
					}		
						
				}
			}
			
			((cmApp) getApplication()).nfcUrl = null;
		}
	}
	
	/**
	 * Performs the Launch Other App Action.
	 * @param action - bundle that contains all the items to perform the App launch.
	 */
	public void performLauchOtherAppAction(Bundle action) {
		// A failure to open android_app_url shows the store redirect dialog when prompt is missing
		// or "Y", and otherwise fails with no message.
		try{
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(action.getString("android_app_url")));
			startActivity(i);
		} catch (Exception e){
			String prompt = action.getString("prompt");
			if(prompt == null || prompt.equalsIgnoreCase("Y")){
				LaunchExternalAppHelper.showRedirectDialog(FragmentHolder.this, action.getString("app_name"), action.getString("android_store_url"));
			}
		}
	}

	/**
	 * Abstract class rather than an interface, so callers pass anonymous subclasses; the method
	 * name is kept as spelled.
	 */
	public abstract static class OnActivityResultListener {
		 public abstract void onActiviyResult(int requestCode, int resultCode ,Intent intent) ;
	}

	/**
	 * Passes a dialog return to the file viewer only when it is the current fragment.
	 */
	public void doDialogReturnForFileViewController() {
		if(currentFragment!=null&&currentFragment instanceof FileViewer) {
			((FileViewer)currentFragment).doDialogReturn();
		}
		
	}

}
