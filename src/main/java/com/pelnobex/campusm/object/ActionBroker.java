package com.pelnobex.campusm.object;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.StaffsEnterStudentDetails;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.filemanager.FileData;
import com.pelnobex.campusm.filemanager.FileManager;
import com.pelnobex.campusm.fragment.Browser;
import com.pelnobex.campusm.fragment.LocationPicker;
import com.pelnobex.campusm.recent.RecentMenuItem;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ActionBroker {

    /**
     * Read both as an "actionid=value" path segment and as a query parameter in parseNFCQRAction.
     */
    public static final String URL_NFCQR_ACTIONID="actionid";
	/**
	 * parseUrlAction only checks that a link contains this text and then removes every copy of it,
	 * while the legacy parser and doFileRequest cut its length off the front.
	 */
	private static String BASE_URL_PROTOCOL = "campusm://";
	/**
	 * Written as the regex "\\?" because String.split takes a regular expression, and a bare "?"
	 * is a dangling quantifier that would throw PatternSyntaxException.
	 */
	private static String BASE_URL_VALUE_START = "\\?";
	private static String BASE_URL_VALUE_ASSIGN = "=";
	private static String BASE_URL_DELIMITER = "&";
	/**
	 * parseUrlAction compares some option names with equals (case-sensitive) and others with
	 * equalsIgnoreCase; the legacy parser ignores case for every option it handles.
	 */
	private static String BASE_OPTION_HOME = "home";
	private static String BASE_OPTION_MENU = "menu";
	private static String BASE_OPTION_POCKETGUIDE = "pocketguide";
	private static String BASE_OPTION_AEK = "loadaek";
	private static String BASE_OPTION_TWITTER = "sendTwitter";
	private static String BASE_OPTION_FACEBOOK = "sendFacebook";
	private static String BASE_OPTION_URL = "openURL";
	private static String BASE_OPTION_POSTURL = "postURL";
	private static String BASE_OPTION_UPDATE = "update";
	private static String BASE_OPTION_UNILOC = "uniloc";
	private static String BASE_OPTION_RESOURCE = "resource";
	private static String BASE_OPTION_MESSAGE = "message";
	private static String BASE_OPTION_REQUEST = "request";
	private static String BASE_OPTION_FILESTORE = "filestore";
	private static String BASE_OPTION_ALERT = "alerts";
	private static String BASE_OPTION_LOCATIONPICKER = "locationpicker";
	private static String BASE_OPTION_ADDRESSPICKER = "addressPicker";
	private static String BASE_OPTION_IMAGEPICKER = "imagePicker";
	private static String BASE_OPTION_LAUNCH_APP="launchapp";
	private static String BASE_OPTION_CAN_LAUNCH_APP="canlaunchapp";
	private static String BASE_OPTION_STOREDADDRESS="storedAddress";
	private static String BASE_OPTION_SWITCHPROFILE = "switchprofile";
	private static String LOCATION_OPTION_CB= "cb";

	//Options for each 'url' type..
	private static String MENU_OPTION_MENUCODE  = "menucode";
	/**
	 * Differs from MENU_OPTION_MENUCODE by its underscore; the menu option in parseUrlAction
	 * accepts either key, and the pocketguide option accepts only this one.
	 */
	private static String POCKETGUIDE_OPTION_MENUCODE  = "menu_code";
	private static String POCKETGUIDE_OPTION_PGCODE  = "pg_code";
	private static String AEK_OPTION_SID	= "sid";
	private static String AEK_OPTION_TOOLBAR = "toolbar";
	private static String TWITTER_OPTION_TEXT = "tweetText";
	private static String FACEBOOK_OPTION_TEXT = "fbText";
	private static String URL_OPTION_URI = "url";
	private static String URL_OPTION_TYPE = "type";
	/**
	 * In postURL links, the pair with this key names the target URL, and every other pair is
	 * forwarded as POST parameters.
	 */
	private static String URL_OPTION_POST_URI = "_cm_url_";
	private static String UPDATE_OPTION_TYPE = "type";
	private static String UNILOC_OPTION_POSCODE = "posCode";
	private static String RESOURCE_OPTION_ID = "id";
	private static String ALERT_OPTION_SELECTEDINDEX = "selectIndex";
	private static String ALERT_OPTION_SELECTEDCODE = "selectCode";
	/**
	 * Checked against a menu item's menuRefCode in doMenuItem and against the argument in
	 * getFragmentFromMenuCode; both paths yield fragment number 38.
	 */
	public static String MENU_OPTION_ATTENDANCE = "AM";

	/**
	 * Taken from the Context's application context; it stays null when the constructor gets a null
	 * Context, and most methods below dereference it.
	 */
	private cmApp app;
	private Context context;
	
	/**
	 * Snapshot of app.menu as of the last refreshMenu call; the find methods return indexes into
	 * this list and doMenuItem reads it with the same index, so it must be refreshed whenever
	 * app.menu changes.
	 */
	private ArrayList<Object> menuItems;
	/**
	 * Kept in a field so the Yes and No listeners in doFileRequest can dismiss the dialog they
	 * belong to.
	 */
	AlertDialog confirmDialog=null;
     
	/**
	 * Key/value pairs of the most recent filestore link; doFileRequest replaces the whole map, and
	 * isFileHsDownloaded and DownloadFileTask read the current map, so it must be filled before
	 * either is used.
	 */
	HashMap<String,String> parameteritems;
	
	public ActionBroker(Context c) {
		menuItems	=	new ArrayList<Object>();
		
		context		=	c;
		// With a null Context the broker keeps an empty menu and a null app; parseUrlAction then
		// returns null at once.
		if (context != null) {
			app = (cmApp) context.getApplicationContext();
			refreshMenu();
		}
	}
	
	/**
	 * Clears and refills menuItems in app.menu order; when app.menu is null the old snapshot is
	 * kept unchanged, and any entry that is not a HashMap makes the cast throw ClassCastException.
	 */
	public void refreshMenu() {
		if (app.menu != null) {
			menuItems.clear();
			for (int i = 0; i < app.menu.size(); i++) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> item = (HashMap<String, Object>) app.menu.get(i);
				menuItems.add(item);
			}
		}
	}

	/**
	 * An entry matches only when both its menuRefCode and its desc equal the recent item's; the
	 * first match wins and -1 means none. The recent item's code and desc must be non-null, since
	 * equals is called on them.
	 */
	public int findMenuIndex(RecentMenuItem recentMenuItem) {
		for (int i = 0; i < menuItems.size(); i++) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> menuItem = (HashMap<String, Object>) menuItems.get(i);
			String code = (String) menuItem.get("menuRefCode");
			String desc = (String) menuItem.get("desc");
			boolean codeBo = recentMenuItem.getCode().equals(code);
			boolean descBo = recentMenuItem.getDesc().equals(desc);
			// The non-short-circuit & evaluates both comparisons first, which is harmless because
			// both are plain booleans.
			boolean isSame = codeBo & descBo;
			if (isSame) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Matches on the item's "code" key, the same as findMenuIndexFromMCode; the first duplicate
	 * wins and -1 means not found. The argument must be non-null because equals is called on it.
	 */
	public int findMenuIndexFromMenuCode(String menuCode) {
		for (int i = 0; i < menuItems.size(); i++) {
			@SuppressWarnings("unchecked")
			HashMap<String, String> item = (HashMap<String, String>) menuItems.get(i);
			String code = item.get("code");
			if (menuCode.equals(code)) {
				return i;
			}
		}
		return -1;
	}
	// get index by the menu reference code
	public int findMenuIndexFromCode(String mcode) {
		// Matches on "menuRefCode" instead of "code"; entries without that key never match, and a
		// null argument throws.
		for (int i = 0; i < menuItems.size(); i++) {
			@SuppressWarnings("unchecked")
			HashMap<String, String> item = (HashMap<String, String>) menuItems.get(i);
			String code = item.get("menuRefCode");
			if (mcode.equals(code)) {
				return i;
			}
		}
		return -1;
	}
	/**
	 * Used by parseUrlAction and doAction to turn a menucode query value into an index for
	 * doMenuItem.
	 */
	public int findMenuIndexFromMCode(String mcode) {
		for (int i = 0; i < menuItems.size(); i++) {
			@SuppressWarnings("unchecked")
			HashMap<String, String> item = (HashMap<String, String>) menuItems.get(i);
			String code = item.get("code");
			if (mcode.equals(code)) {
				return i;
			}
		}
		return -1;
	}
	/**Take the provided campusm url and parse it
	 *the parsed actions will be returned.
	 */

	public ActionInstance parseUrlActionLegacy(String url) {

		// A fresh ActionInstance has type 0, which is TYPE_FRAGMENT, and a null action; options
		// that set nothing return it in that state.
		ActionInstance outInstance = new ActionInstance();
		Uri uri = Uri.parse(url);

		// Home is recognised only when it is the whole link with no query, and it is returned at
		// the next check because there is no '?'.
		if (url.equalsIgnoreCase(BASE_URL_PROTOCOL + BASE_OPTION_HOME)) {
			outInstance.setType(ActionInstance.TYPE_HOME);
		}

		// Links without a query stop here, so every option below needs at least a '?' to be
		// handled.
		int queryStart = url.indexOf('?');
		if (queryStart < 0) {
			return outInstance;
		}

		String action = url.substring(BASE_URL_PROTOCOL.length(), queryStart);

		// The menucode is forwarded through doAction, which looks the index up by the item's
		// "code" key.
		if (action.equalsIgnoreCase(BASE_OPTION_MENU)) {
			Bundle curAction = new Bundle();

			if (uri.getQueryParameter(MENU_OPTION_MENUCODE) != null) {
				curAction.putString("action_menucode", uri.getQueryParameter(MENU_OPTION_MENUCODE));
			}

			curAction.putString("action", action);
			curAction.putString("action_desc", "");
			outInstance = doAction( curAction);
		} else if (action.equalsIgnoreCase(BASE_OPTION_POCKETGUIDE)) {

			Bundle curAction = new Bundle();
			curAction.putString("action", action);
			curAction.putString("action_desc", "");

			// When both keys are present, menu_code wins over pg_code.
			if (uri.getQueryParameter(POCKETGUIDE_OPTION_MENUCODE) != null) {
				curAction.putString("action_menucode", uri.getQueryParameter(POCKETGUIDE_OPTION_MENUCODE));
			} else if (uri.getQueryParameter(POCKETGUIDE_OPTION_PGCODE) != null) {
				curAction.putString("action_pg_code", uri.getQueryParameter(POCKETGUIDE_OPTION_PGCODE));
			}

			outInstance = doAction( curAction);
		} else if (action.equalsIgnoreCase(BASE_OPTION_AEK)) {
			Bundle outAct = new Bundle();

			outAct.putString("action", action);

			outAct.putString("action_desc", "");

			if (uri.getQueryParameter(AEK_OPTION_TOOLBAR) != null) {
				outAct.putString("action_toolbar", uri.getQueryParameter(AEK_OPTION_TOOLBAR));
			}

			if (uri.getQueryParameter(AEK_OPTION_SID) != null) {
				outAct.putString("action_sid", uri.getQueryParameter(AEK_OPTION_SID));
			}

			Map<String,String> map = new HashMap<String,String>();
			String[] params = url.split("[&,?]");
			for(String param : params) {
				try {
					String name = param.split("=")[0];
					String value = param.split("=")[1];
					map.put(name, value);
				} catch (Exception e) {

				}

			}

			String extraparams = "";

			// Rebuilds the leftover pairs as "k=v&k=v", leaving out toolbar, screen and sid;
			// HashMap order decides the sequence, so "x=1&y=2" may come out as "y=2&x=1".
			// it.remove() empties the map as it goes.
			Iterator it = map.entrySet().iterator();
			while (it.hasNext()) {
			    Map.Entry pairs = (Map.Entry) it.next();
			   
			    if (!AEK_OPTION_TOOLBAR.equals(pairs.getKey()) &&
			    		!"screen".equals(pairs.getKey()) &&
			    		!AEK_OPTION_SID.equals(pairs.getKey()) ) {
			    	if (!extraparams.equals("")) {
			    		extraparams += "&";
			    	}

			    	extraparams += pairs.getKey() + "=" + pairs.getValue();
			    }

			   
			    it.remove(); 
			}

			outAct.putString("action_extra_params", extraparams);
		
			outInstance = doAction( outAct);

		}
		else if (action.equalsIgnoreCase(BASE_OPTION_POSTURL)) {
			// The target URL comes from the decoded _cm_url_ parameter, and the rest of the query
			// is gathered below the same way as in the AEK branch.
			Bundle curAction = new Bundle();
			curAction.putString("action", "posturl");
			curAction.putString("action_desc", "");
			curAction.putString("action_url", uri.getQueryParameter(URL_OPTION_POST_URI));

			Map<String,String> map = new HashMap<String,String>();
			String[] params = url.split("[&,?]");
			for(String param : params) {
				try {
					String name = param.split("=")[0];
					String value = param.split("=")[1];
					map.put(name, value);
				} catch (Exception e) {

				}

			}

			String extraparams = "";

			Iterator it = map.entrySet().iterator();
			while (it.hasNext()) {
			    Map.Entry pairs = (Map.Entry) it.next();

			    if (!URL_OPTION_POST_URI.equals(pairs.getKey()) ) {
			    	if (!extraparams.equals("")) {
			    		extraparams += "&";
			    	}

			    	extraparams += pairs.getKey() + "=" + pairs.getValue();
			    }
			   
			    it.remove(); 
			}

			curAction.putString("action_post_params", extraparams);

			outInstance = doAction( curAction);
		} else if (action.equalsIgnoreCase(BASE_OPTION_URL)) {
			Bundle curAction = new Bundle();
			curAction.putString("action", "openurl");
			curAction.putString("action_desc", "");
			curAction.putString("action_url", uri.getQueryParameter(URL_OPTION_URI));

			outInstance = doAction( curAction);


		} else if (action.equalsIgnoreCase(BASE_OPTION_UNILOC)) {

			Bundle curAction = new Bundle();
			curAction.putString("action", action);
			curAction.putString("action_desc", "");

			if (uri.getQueryParameter(UNILOC_OPTION_POSCODE) != null) {
				curAction.putString(UNILOC_OPTION_POSCODE, uri.getQueryParameter(UNILOC_OPTION_POSCODE));
			}

			outInstance = doAction(curAction);


		} else if (action.equalsIgnoreCase(BASE_OPTION_RESOURCE)) {

			// Opens the cached copy from the file manager and then also starts a fresh download of
			// the same path; outInstance stays empty. getFileDataByPath must return non-null here,
			// since its result is dereferenced.
			FileData fileData = app.getFileManager().getFileDataByPath(uri.getQueryParameter(URL_OPTION_URI));
			startQuickLook(fileData.getCachePath());
			startDownloadFile(uri.getQueryParameter(URL_OPTION_URI));


		} else if (action.equalsIgnoreCase(BASE_OPTION_ALERT)) {

			Bundle curAction = new Bundle();
			curAction.putString("action", action);
			curAction.putString("action_desc", "");

			if (uri.getQueryParameter(ALERT_OPTION_SELECTEDINDEX) != null) {
				curAction.putString("selectedAlert", uri.getQueryParameter(ALERT_OPTION_SELECTEDINDEX));
			}

			outInstance = doAction( curAction);

		} else if (action.equalsIgnoreCase(BASE_OPTION_TWITTER)
				|| action.equalsIgnoreCase(BASE_OPTION_FACEBOOK)
				) {
			// Starts the system share chooser straight away with the tweetText or fbText value,
			// then returns the empty instance.
			String s = action.equalsIgnoreCase(BASE_OPTION_TWITTER) ?
					uri.getQueryParameter(TWITTER_OPTION_TEXT)
					:uri.getQueryParameter(FACEBOOK_OPTION_TEXT);


			Intent share	=	new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT,	s);
			context.startActivity(Intent.createChooser(share,"Share Image"));

		}



		return outInstance;
	}
	/**
	 * Delegates with addToRecents set to false.
	 */
	public ActionInstance parseUrlAction(String inputUrl) {
		return this.parseUrlAction(inputUrl, false); // default is false
	}

	/**Take the provided campusm url and parse it
	 *the exact same as doAction but this parses the campusm url first to create the afore mentioned bundle
	 * second param is to add to recents
	 */

	@SuppressWarnings("unchecked")
	public ActionInstance parseUrlAction(String inputUrl, boolean addToRecents) {
		// Stays null through every early return; a caller must handle null as "not handled".
		ActionInstance outAction = null;
		
		if (context == null) {
			return null;
		}
		// This local shadows the field, and both come from the same getApplicationContext call.
		cmApp app = (cmApp) context.getApplicationContext();
		
		// Only a contains check is made, so the prefix may appear anywhere; other links return
		// null.
		if (inputUrl == null || (inputUrl != null && !inputUrl.contains(BASE_URL_PROTOCOL))) {
			//not a campusm url
			return null;
		}

		String[] inputBase = inputUrl.replace(BASE_URL_PROTOCOL,"").split(BASE_URL_VALUE_START);

		if (inputBase.length <= 0) {
			return null;
		}

		outAction =	new ActionInstance();

		

		//HOME
		if (inputBase[0].equals(BASE_OPTION_HOME)) {
			outAction.setType(ActionInstance.TYPE_HOME);
		}

		
		
		
		// Every option below needs a query. The checks are separate ifs, not else-ifs, but the
		// option names differ, so only one block runs.
		if (inputBase.length > 1) {
			//MENU
			if (inputBase[0].equals(BASE_OPTION_MENU)) {
				// Only the first key in the query is inspected, and its value is menuValues[1]; a
				// query without '=' makes that access throw ArrayIndexOutOfBoundsException.
				String[] menuValues = inputBase[1].split(BASE_URL_VALUE_ASSIGN);

				if (menuValues.length > 0) {

					//CODE
					if (menuValues[0].equals(MENU_OPTION_MENUCODE)) {
						//this opens directly to the item from the menu code
						String menuCode = menuValues[1];

						// An unknown code gives -1, doMenuItem then returns null, and the caller
						// gets null instead of an empty instance.
						int menuIndex = findMenuIndexFromMCode(menuCode);


						outAction = doMenuItem(menuIndex, -1);
						if (outAction != null) {
							outAction.setMenuCode(menuCode);
						}

						// The index check matters because addToRecents reads menuItems at that
						// index.
						if (addToRecents && menuIndex != -1) {
							addToRecents(null, menuCode, menuIndex, null, null, null, null, null);
						}

					}

					//pocket guide menu code
					if (menuValues[0].equals(POCKETGUIDE_OPTION_MENUCODE)) {
						// Same handling as menucode, for links that use the pocket guide's key
						// under the menu option.
						String menuCode = menuValues[1];
						int menuIndex = findMenuIndexFromMCode(menuCode);
						outAction = doMenuItem(menuIndex, -1);
						if (outAction != null) {
							outAction.setMenuCode(menuCode);
						}
						if (addToRecents && menuIndex != -1) {
							addToRecents(null, menuCode, menuIndex, null, null, null, null, null);
						}
					}
				}

			}

			//POCKETGUIDE
			if (inputBase[0].equals(BASE_OPTION_POCKETGUIDE)) {
				// Supports two keys: menu_code opens the guide list for a menu entry, and pg_code
				// opens a single guide item or its submenu.
				String[] menuValues = inputBase[1].split(BASE_URL_VALUE_ASSIGN);

				if (menuValues.length > 0) {

					//CODE
					if (menuValues[0].equals(POCKETGUIDE_OPTION_MENUCODE)) {

						//go to pocket guide with this menucode
						String menuCode = menuValues[1];

						Bundle args	 =	new Bundle();
						args.putString("title",	"");
						args.putString("menuCode", menuCode);
						int menuIndex = findMenuIndexFromMCode(menuCode);
						// An unknown menu code returns null here, while doAction in the same case
						// still builds a fragment.
						if (menuIndex == -1) {
							return null;
						}

						if (addToRecents) {
							addToRecents(null, menuCode, menuIndex, null, null, null, null, null);
						}

						outAction.setType(ActionInstance.TYPE_FRAGMENT);
						// Fragment 6 with title and menuCode, the same pairing that doAction and
						// doMenuItem use for pocket guide lists.
						outAction.setAction(6);
						outAction.setExtras(args);

					}

					//GET PG MENU
					if (menuValues[0].equals(POCKETGUIDE_OPTION_PGCODE)) {

						//open the item directly, or show its sub menu
						String pgCode = menuValues[1];

						HashMap<String,Object> testMap = null;

						// Only the first row returned for the item number is used; when there are
						// none, outAction stays empty.
						ArrayList<Object> items = app.dh.getPGItemsFromItemNo(pgCode,app.profileId);

						if (items.size() > 0) {
							testMap = (HashMap<String,Object>)items.get(0);
						}

						if (testMap != null) {
							boolean hasGotPGData = false;


							// A "menu" item stores its children on app.pgPass and opens fragment 6
							// without a menuCode, so the fragment depends on app.pgPass being set
							// before it is shown.
							if (testMap.get("type") != null && "menu".equals(testMap.get("type"))) {
								//we have a sub menu we should just display
								Bundle extras = new Bundle();
								extras.putString("title",	(String)testMap.get("desc"));

								app.pgPass = app.dh.getPGItemsFromParentItemNo((String)testMap.get("itemNo"),app.profileId);
								outAction.setType(ActionInstance.TYPE_FRAGMENT);
								outAction.setAction(6);
								outAction.setExtras(extras);
								hasGotPGData = true;
							}


							// A non-menu item with stored HTML opens fragment 7 with that HTML and
							// the item's stylesheet; without HTML the item's url decides what to
							// do.
							if (!hasGotPGData) {
								String itemHTML = app.dh.getContentForItemNo((String)testMap.get("itemNo"),app.profileId);

								if (itemHTML != null && !itemHTML.equals("")) {

									Bundle args	 =new Bundle();
									args.putString("title",	(String)testMap.get("desc"));
									args.putString("itemHTML", itemHTML);
									args.putString("itemCSS", (String)testMap.get("stylesheet"));


									args.putString("itemNo", (String)testMap.get("itemNo"));

									outAction.setType(ActionInstance.TYPE_FRAGMENT);
									outAction.setAction(7);
									outAction.setExtras(args);



									if (addToRecents) {
										// The recents entry is found through the item's own
										// menuCode matched against the menu's "code" key and is
										// skipped when nothing matches.
										int menuIndex = findMenuIndexFromMenuCode((String)testMap.get("menuCode"));
										if (menuIndex != -1) {
											addToRecents(null, (String)testMap.get("menuCode"), menuIndex, null, null, null, null, null);
										}
									}



								} else {
									String url = (String)testMap.get("url");

									// Suffix checks are case-sensitive except for PDF: "a.pdf"
									// becomes a download, "a.mp3" an audio Intent, "a.mp4" or
									// "a.3gp" a video Intent, and anything else, including
									// "a.MP3", a browser action. A null url throws here.
									if(url.endsWith(".pdf") || url.endsWith(".PDF")) {

										outAction.setType(ActionInstance.TYPE_DOWNLOAD);
										outAction.setAction(url);

									} else if(url.endsWith(".mp3")) {
										Intent intent = new Intent(Intent.ACTION_VIEW);

										intent.setDataAndType(Uri.parse(url), "audio/*");
										outAction.setType(ActionInstance.TYPE_INTENT);
										outAction.setAction(intent);

									} else if (url.endsWith(".mp4") || url.endsWith(".3gp")) {
										Intent intent = new Intent(Intent.ACTION_VIEW);

										intent.setDataAndType(Uri.parse(url), "video/*");
										outAction.setType(ActionInstance.TYPE_INTENT);
										outAction.setAction(intent);

									} else {
										outAction.setType(ActionInstance.TYPE_BROWSER);
										outAction.setAction(url);
									}


								}

							}

						}


					}
				}



			}

			//AEK
			if (inputBase[0].equals(BASE_OPTION_AEK)) {
				// Pairs are split on '&' and then on '='; a pair without '=' throws.
				// "toolbar=T1&sid=9&term=2" gives toolbar "T1", sid "9" and extra_params "term=2",
				// keeping the original order, unlike the legacy parser.
				String[] baseValues = inputBase[1].split(BASE_URL_DELIMITER);


				String sid = null;
				String toolbarValue = null;
				String extraparams="";
				String extraDelim = "";
				for (int i = 0; i < baseValues.length; i++)
				{
					String[] menuValues = baseValues[i].split(BASE_URL_VALUE_ASSIGN);
					if (menuValues[0].equals(AEK_OPTION_SID)) {
						sid = menuValues[1];
					}
					if (menuValues[0].equals(AEK_OPTION_TOOLBAR)) {
						toolbarValue =menuValues[1];
					}
					if (!menuValues[0].equals(AEK_OPTION_SID) &&
							    !menuValues[0].equals(AEK_OPTION_TOOLBAR)) {
							extraparams += extraDelim + menuValues[0] + "=" + menuValues[1];
							extraDelim = "&";
					}

				}

				// The toolbar must match a "code" in app.webUIToolbars, or null is returned. A
				// link without a toolbar leaves toolbarValue null, which never matches, so it also
				// returns null.
				boolean validateToolbarValue = false;

				for (int i = 0; i < app.webUIToolbars.size(); i++)
				{
					HashMap<String, Object> tmpObject = (HashMap<String, Object>) app.webUIToolbars.get(i);
					if (((String) tmpObject.get("code")).equals(toolbarValue))
					{
						validateToolbarValue = true;
						break;
					}
				}

				if (!validateToolbarValue) {
					return null;
				}

				Bundle args = new Bundle();
				args.putString("code", toolbarValue);
				if (sid != null) {
					args.putString("serviceAccessId", sid);
				}


				if (!"".equals(extraparams)) {
					args.putString("extra_params", extraparams );
				}
				outAction.setType(ActionInstance.TYPE_FRAGMENT);
				outAction.setAction(16);
				outAction.setExtras(args);


			}

			//SEND TWITTER
			if (inputBase[0].equals(BASE_OPTION_TWITTER)
					|| inputBase[0].equals(BASE_OPTION_FACEBOOK)
					) {

				String[] shareValues = inputBase[1].split(BASE_URL_VALUE_ASSIGN);

				if (shareValues[0].equals(TWITTER_OPTION_TEXT)
						|| shareValues[0].equals(FACEBOOK_OPTION_TEXT)) {

					String s = shareValues[1];



				}


			}

			
			// The name is matched ignoring case, and the query is split on '&', ',' or '?'. Only
			// the five known keys are copied; the two message texts are URL-decoded and the others
			// kept raw, and the empty catch skips malformed pairs.
			if (inputBase[0].equalsIgnoreCase(BASE_OPTION_SWITCHPROFILE)) {

				Bundle args = new Bundle();

				String[] params = inputBase[1].split("[&,?]");
				for(String param : params) {
					try {
						String name = param.split("=")[0];
						String value = param.split("=")[1];
						if (name.contentEquals("profile_id"))
						{
							args.putString("profile_id", value);
						}
						else if (name.contentEquals("prompt_confirm"))
						{
							args.putString("prompt_confirm", value);
						}
						else if (name.contentEquals("prompt_confirm_message"))
						{
							value = URLDecoder.decode(value, "UTF-8");
							args.putString("prompt_confirm_message", value);
						}
						else if (name.contentEquals("show_profile_switch_error_message"))
						{
							args.putString("show_profile_switch_error_message", value);
						}
						else if (name.contentEquals("profile_switch_error_message"))
						{
							value = URLDecoder.decode(value, "UTF-8");
							args.putString("profile_switch_error_message", value);
						}

					} catch (Exception e) {

					}
				}

				// When the link does not say otherwise, an error message is shown if the switch
				// fails.
				if (!args.containsKey("show_profile_switch_error_message")) {
					args.putString("show_profile_switch_error_message", "Y");

				}

				
				outAction.setType(ActionInstance.TYPE_SWITCH_PROFILE);
				outAction.setExtras(args);


			}
			
			
			
			
			// Each value is the text after its key up to the next '&'.
			// "cb=f1&initLat=51.5&initLon=-0.1" gives cb "f1", lat 51.5 and lng -0.1. A value that
			// fails to parse leaves 0.0.
			if (inputBase[0].equalsIgnoreCase(BASE_OPTION_LOCATIONPICKER)) {

				String s = inputBase[1].contains("cb=") ? inputBase[1].split("cb=", -1)[1] : "";
				String tempstring, cb;
				cb = "";
				Double lat = 0.0;
				Double lng = 0.0;

				//code to retrieve cb value
				if (inputBase[1].contains("cb=")) {
					tempstring = inputBase[1].split("cb=")[1];
					if (tempstring.contains("&")) {
						cb = tempstring.split("&")[0];
					}
					else {
						cb = tempstring;
					}
				} 

				//code to retrieve Latitude param values
				if (inputBase[1].contains("initLat=")) {
					tempstring = inputBase[1].split("initLat=")[1];
					try {
						if (tempstring.contains("&")) {
							lat = Double.parseDouble(tempstring.split("&")[0]);
						}
						else {
							lat = Double.parseDouble(tempstring);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				//code to retrieve Longitude param values
				if (inputBase[1].contains("initLon=")) {
					tempstring = inputBase[1].split("initLon=")[1];
					try {
						if (tempstring.contains("&")) {
							lng = Double.parseDouble(tempstring.split("&")[0]);
						}
						else {
							lng = Double.parseDouble(tempstring);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				Bundle bundle = new Bundle();
				bundle.putString(LocationPicker.TAG_EXTRA_PARAMS, cb);
				// The start position is passed only when both coordinates are non-zero, so a value
				// parsed as exactly 0.0 on either axis drops both.
				if (lat != 0.0 && lng != 0.0) {
					bundle.putDouble(LocationPicker.TAG_EXTRA_LOCATION_LAT, lat);
					bundle.putDouble(LocationPicker.TAG_EXTRA_LOCATION_LNG, lng);
				}

                // Always set, whether or not a start position is given.
                bundle.putBoolean("forresult",true);
				if (inputBase[1] != null) {
					outAction.setType(ActionInstance.TYPE_FRAGMENT);
					outAction.setAction(36);
					outAction.setExtras(bundle);
				}
			}

			//image picker / camera options
			if (inputBase[0].equalsIgnoreCase(BASE_OPTION_IMAGEPICKER)) {

				String s = inputBase[1].contains("cb=") ? inputBase[1].split("cb=", -1)[1] : "";	

				Bundle bundle = new Bundle();
	            // Each '&'-separated pair is matched by substring and its key stripped with
	            // replace, then stored under an underscore-prefixed key. The thumb keys use
	            // capitals ("thumbWidth="), so the case-sensitive "width=" or "format=" tests do
	            // not also catch them.
	            String[] params = inputBase[1].split("&");
				for (String param : params) {
					if(param.contains("cb=")) {
	
						String cb = param.replace( "cb=", "");
						bundle.putString("_cb", cb);	

					}
					if(param.contains("width=")) {
	
						String width= param.replace( "width=", "");
						bundle.putString("_width", width);	
	
					}	
					if(param.contains("height=")) {
	
						String height= param.replace( "height=", "");
						bundle.putString("_height", height);	
	
					}
					if(param.contains("format=")) {
	
						String format= param.replace( "format=", "");
						bundle.putString("_format", format);	
	
					}	
					if(param.contains("quality=")) {
	
						String quality= param.replace( "quality=", "");
						bundle.putString("_quality", quality);	
	
					}		
					if(param.contains("camera=")) {
	
						String camera= param.replace( "camera=", "");
						bundle.putString("_camera", camera);	
	
					}	
					if(param.contains("save=")) {
	
						String save= param.replace( "save=", "");
						bundle.putString("_save", save);	
	
					}		
					if(param.contains("sizing=")) {
	
						String sizing= param.replace( "sizing=", "");
						bundle.putString("_sizing", sizing);	
	
					}
					if(param.contains("overlay=")) {
	
						String overlay= param.replace( "overlay=", "");
						bundle.putString("_overlay", overlay);	
	
					}		
					if(param.contains("thumbWidth=")) {
	
						String thumbWidth= param.replace( "thumbWidth=", "");
						bundle.putString("_thumb_width", thumbWidth);	
	
					}
					if(param.contains("thumbHeight")) {
	
						String thumbHeight= param.replace( "thumbHeight=", "");
						bundle.putString("_thumb_height", thumbHeight);	
	
					}
					if(param.contains("thumbFormat=")) {
	
						String thumbFormat= param.replace( "thumbFormat=", "");
						bundle.putString("_thumb_format", thumbFormat);	
	
					}
					if(param.contains("thumbQuality")) {
	
						String thumbQuality= param.replace( "thumbQuality=", "");
						bundle.putString("_thumb_quality", thumbQuality);	
	
					}
					if(param.contains("thumbSizing=")) {
	
						String thumbSizing= param.replace( "thumbSizing=", "");
						bundle.putString("_thumb_sizing", thumbSizing);	
	
					}

				}
				
				// Dialog number 1 with the collected picker settings.
				outAction.setType(ActionInstance.TYPE_DIALOG);
				outAction.setAction(1);
				outAction.setExtras(bundle);
			}
			
			// Each value is URL-decoded before it is stored. A decoding failure is caught before
			// setType runs, which leaves outAction empty.
			if (inputBase[0].equalsIgnoreCase(BASE_OPTION_LAUNCH_APP)) {

				Bundle bundle = new Bundle();
				
				try
				{
		            String[] params = inputBase[1].split("&");
		            
					for (String param : params) {
						
						if(param.contains("app_name")) {
		
							String appName= param.replace( "app_name=", "");
							bundle.putString("app_name", URLDecoder.decode(appName, "UTF-8"));	
		
						}
						
						if(param.contains("android_app_url")) {
		
							String appURL= param.replace( "android_app_url=", "");
							bundle.putString("android_app_url", URLDecoder.decode(appURL, "UTF-8"));
		
						}
						
						if(param.contains("android_store_url")) {
		
							String storeURL= param.replace( "android_store_url=", "");
							bundle.putString("android_store_url", URLDecoder.decode(storeURL, "UTF-8"));	
		
						}
						
						if(param.contains("prompt")) {
		
							String dontPrompt= param.replace( "prompt=", "");
							bundle.putString("prompt", URLDecoder.decode(dontPrompt, "UTF-8"));	
		
						}
	
					}
					
					
					
					outAction.setType(ActionInstance.TYPE_LAUNCH_APP);
					outAction.setAction(43);
					outAction.setExtras(bundle);
				}
				catch (Exception ex)
				{
					
				}
			}
			if (inputBase[0].equalsIgnoreCase(BASE_OPTION_ADDRESSPICKER)) {

				// Everything after the first "cb=" is passed raw, later parameters included; a
				// query without "cb=" makes the [1] access throw out of this method.
				String paramsToPass = inputBase[1].split("cb=")[1];

				Bundle bundle = new Bundle();

				bundle.putString(LocationPicker.TAG_EXTRA_PARAMS, paramsToPass);

				if (inputBase[1] != null) {
					outAction.setType(ActionInstance.TYPE_DIALOG);
					outAction.setAction(0);
					outAction.setExtras(bundle);
				}
			}
			
			// Same cb extraction as the address picker, but typed TYPE_WEBINJECT with no action
			// object.
			if (inputBase[0].equalsIgnoreCase(BASE_OPTION_STOREDADDRESS)) {

				String paramsToPass = inputBase[1].split("cb=")[1];

				Bundle bundle = new Bundle();

				bundle.putString(LocationPicker.TAG_EXTRA_PARAMS, paramsToPass);

				if (inputBase[1] != null) {
					outAction.setType(ActionInstance.TYPE_WEBINJECT);
					outAction.setExtras(bundle);
				}
			}

			//GENERAL POST URL
			if (inputBase[0].equals(BASE_OPTION_POSTURL)) {
				String[] urlOptions= inputBase[1].split(BASE_URL_DELIMITER);

				String url = null;
				String extraparams = "";
				String extraDelim = "";
				for (int i = 0; i < urlOptions.length; i++) {
					String[] urlValues = urlOptions[i].split(BASE_URL_VALUE_ASSIGN);

					if (urlValues[0].equals(URL_OPTION_POST_URI)) {
						url = urlValues[1];
					}
					if (!urlValues[0].equals(URL_OPTION_POST_URI)) {
						extraparams += extraDelim + urlValues[0] + "=" + urlValues[1];
						extraDelim = "&";
					}
				}

				Bundle args = new Bundle();
				if (!"".equals(extraparams)) {
					args.putString("post_params", extraparams);
				}

				if (url != null) {

					outAction.setType(ActionInstance.TYPE_BROWSER);
					outAction.setAction(url);
					outAction.setExtras(args);


				}
			}

			//GENERAL URL
			if (inputBase[0].equals(BASE_OPTION_URL)) {

				String[] urlOptions= inputBase[1].split(BASE_URL_DELIMITER);

				String url = null;
				String type = null;

				for (int i = 0; i < urlOptions.length; i++) {
					String[] urlValues = urlOptions[i].split(BASE_URL_VALUE_ASSIGN);

					if (urlValues[0].equals(URL_OPTION_URI)) {
						url = urlValues[1];
					}

					if (urlValues[0].equals(URL_OPTION_TYPE)) {
						type = urlValues[1];
					}

				}


				// With no type the link opens in the in-app browser; with type "external" (any
				// case) it becomes a VIEW Intent, and any other type leaves outAction empty.
				if (url != null && type == null) {

					outAction.setType(ActionInstance.TYPE_BROWSER);
					outAction.setAction(url);


				}
				else if (url != null && type != null) {
					if (type.equalsIgnoreCase("external")) {

						Intent intent = new Intent(Intent.ACTION_VIEW);
						// Percent-encoded URLs are decoded with Browser.decodeURL before
						// Uri.parse, and plain ones are passed on unchanged.
						if (url.contains("%")) {
							url = Browser.decodeURL(url);
						}
						intent.setData(Uri.parse(url));
						outAction.setType(ActionInstance.TYPE_INTENT);
						outAction.setAction(intent);


					}
				}
			}

			//UPDATE
			if (inputBase[0].equals(BASE_OPTION_UPDATE)) {
				String[] updateValues= inputBase[1].split(BASE_URL_VALUE_ASSIGN);

				if (updateValues[0].equals(UPDATE_OPTION_TYPE)) {
					String updateType = updateValues[1];
				}
			}

			//UNILOC
			if (inputBase[0].equals(BASE_OPTION_UNILOC)) {
				// The position code is URL-decoded and looked up for the current profile. On a
				// match the insight hit and app.linkItem are set before fragment 22 is returned; a
				// miss or an exception leaves outAction empty.
				String[] unilocValues= inputBase[1].split(BASE_URL_VALUE_ASSIGN);

				if (unilocValues[0].equals(UNILOC_OPTION_POSCODE)) {
					String unilocPoscode = unilocValues[1];

					try {
						//unencode the unilocPoscode
						unilocPoscode = URLDecoder.decode(unilocPoscode, "UTF-8");

						HashMap<String,String> item =	app.dh.getLocFromPosCode(unilocPoscode, app.profileId);

						if (item   != null)
						{

							app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Locations");
							app.linkItem	=	item;
							Bundle args	=	new Bundle();
							args.putString("mapCode",	item.get("mapCode"));
							args.putString("posCode",	item.get("posCode"));
							outAction.setType(ActionInstance.TYPE_FRAGMENT);
							outAction.setAction(22);
							outAction.setExtras(args);

						}


					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			//RESOURCE
			if (inputBase[0].equals(BASE_OPTION_RESOURCE)) {

				String[] resValues= inputBase[1].split(BASE_URL_VALUE_ASSIGN);

				if (resValues[0].equals(RESOURCE_OPTION_ID)) {

					String resId = resValues[1];
					// Double quotes are removed before the numeric test, so "\"42\"" is treated as
					// id 42.
					resId = resId.replaceAll("\"", "");
					boolean isNumeric = true;
					try {
						Integer.parseInt(resId);
					}
					catch(Exception e) {
						isNumeric = false;
					}

					if (isNumeric) {
						//load this from the array of resources..
						for (int cur = 0; cur < app.currentResources.size();cur++) {
							HashMap<String, String> curResource = (HashMap<String, String>) app.currentResources.get(cur);

							// Each matching resource is downloaded or opened at once, and
							// outAction is left empty; every entry must have an "id", since equals
							// is called on it.
							if (curResource.get("id").equals(resId)) {

								//escape any whitespace in the url
								String urlStr = curResource.get("url");
								try {
									URL url;
									url = new URL(urlStr);
									url = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef()).toURL();
									if (!app.hasResourceDownloaded(url.toString())) {

										NetworkHelper.downloadAndOpenFileWithURL(url.toString(),(Activity)context);
									} else {
										//open from quicklook
										startQuickLook(app.getResourceCachPath(url.toString()));
									}
								} catch (URISyntaxException e) {
									e.printStackTrace();
								} catch (MalformedURLException e) {
									e.printStackTrace();
								}
							}
						}
					} else {
						//resId is actually also a path...
						//let's see if it exists..
						FileManager fileManager = new FileManager(context);
						// A non-numeric id is treated as a file manager path. An existing file
						// opens directly; otherwise fragment 25 receives the path.
						FileData fileData = fileManager.getFile(resId);

						if (fileData != null) {
							//quickLook file data if exists
							startQuickLook(fileData.getCachePath());
						} else { //the file doesn't exist so pass it to the download fragment
							Bundle args = new Bundle();
							args.putString("path", resId);

							outAction.setType(ActionInstance.TYPE_FRAGMENT);
							outAction.setAction(25);
							outAction.setExtras(args);

						}

					}
				}
			}

			//ALERT
			if (inputBase[0].equals(BASE_OPTION_ALERT)) {

				// selectIndex must be an integer or Integer.parseInt throws; selectCode is passed
				// as text. This branch uses fragment 15, while the alerts paths in doAction and
				// doMenuItem use 14.
				String[] alertValues= inputBase[1].split(BASE_URL_VALUE_ASSIGN);
				Bundle args	=	new Bundle();

				if (alertValues[0].equals(ALERT_OPTION_SELECTEDINDEX)) {
					int alertIndex = Integer.parseInt(alertValues[1]);
					args.putInt("selectedAlert", alertIndex);
				}

				if (alertValues[0].equals(ALERT_OPTION_SELECTEDCODE)) {
					args.putString("selectedCode", alertValues[1]);
				}


				outAction.setType(ActionInstance.TYPE_FRAGMENT);
				outAction.setAction(15);
				outAction.setExtras(args);

			}

			//MESSAGE - for iframes
			if (inputBase[0].equals(BASE_OPTION_MESSAGE)) {

				// Every pair is copied raw into the bundle, and a key without '=' gets "": "a=1&b"
				// gives a="1" and b="".
				String[] messageValues= inputBase[1].split(BASE_URL_DELIMITER);

				Bundle outState = new Bundle();
				for (int i = 0; i < messageValues.length; i++)
				{
					String[] messageVal = messageValues[i].split(BASE_URL_VALUE_ASSIGN);

					if (messageVal.length > 0) {
						outState.putString(messageVal[0], messageVal.length > 1 ? messageVal[1] : "");
					}

				}

				outAction.setType(ActionInstance.TYPE_MESSAGE);
				outAction.setExtras(outState);


			}

			//REQUEST - for iframes
			if (inputBase[0].equals(BASE_OPTION_REQUEST)) {

				// Same copying as the message option, typed TYPE_REQUEST instead.
				String[] messageValues= inputBase[1].split(BASE_URL_DELIMITER);

				Bundle outState = new Bundle();
				for (int i = 0; i < messageValues.length; i++)
				{
					String[] messageVal = messageValues[i].split(BASE_URL_VALUE_ASSIGN);

					if (messageVal.length > 0) {
						outState.putString(messageVal[0], messageVal.length > 1 ? messageVal[1] : "");
					}

				}

				outAction.setType(ActionInstance.TYPE_REQUEST);
				outAction.setExtras(outState);


			}

			// Runs only for its side effects and parses the full link again; the returned
			// outAction stays empty.
			if (inputBase[0].equals(BASE_OPTION_FILESTORE)) {
				doFileRequest(inputUrl);
			}

		}


		return outAction;
	}

	/**
	 * Branches on the "action" string, which must be lowercase to match, and reads extras under
	 * the "action_" keys the legacy parser writes. An unknown action returns an empty instance.
	 */
	public ActionInstance doAction(Bundle extras) {

		String action = extras.getString("action");
		String desc = extras.getString("action_desc");

		ActionInstance outAction = new ActionInstance();

		if ("openurl".equals(action)) {
			outAction.setType(ActionInstance.TYPE_BROWSER);
			outAction.setAction(extras.getString("action_url"));


		}
		else if ("posturl".equals(action)) {
			outAction.setType(ActionInstance.TYPE_BROWSER);
			outAction.setAction(extras.getString("action_url"));

			Bundle args = new Bundle();
			if (extras.containsKey("action_post_params")) {
				args.putString("post_params", extras.getString("action_post_params"));
			}

			outAction.setExtras(args);

		}

		
		//opens up the Menu item...
		
		else if ("menu".equals(action)) {
			// A menu action without a menucode returns an empty instance, and an unknown code
			// returns null from doMenuItem.
			if (extras.containsKey("action_menucode")) {
	
				int menuIndex = findMenuIndexFromMCode(extras.getString("action_menucode"));
				outAction = doMenuItem(menuIndex, -1);
			}
		}
		else if ("pocketguide".equals(action)) {
			if (extras.containsKey("action_menucode")) {

				Bundle args	 =	new Bundle();
				args.putString("title",	desc);
				args.putString("menuCode", extras.getString("action_menucode"));

				outAction.setType(ActionInstance.TYPE_FRAGMENT);
				outAction.setAction(6);
				outAction.setExtras(args);
			} else if (extras.containsKey("action_pg_code")) {

				// Same item lookup as the pg_code path in parseUrlAction, but without the submenu
				// case. When no item exists it falls back to fragment 6 with the pg code used as
				// the menuCode.
				HashMap<String,Object> testMap = null;
				ArrayList<Object> items = app.dh.getPGItemsFromItemNo(extras.getString("action_pg_code"),app.profileId);

				if (items.size() > 0) {
					testMap = (HashMap<String,Object>)items.get(0);
				}

				if (testMap != null) {


					String itemHTML = app.dh.getContentForItemNo((String)testMap.get("itemNo"),app.profileId);

					if (itemHTML != null && !itemHTML.equals("")) {

						Bundle args	 =new Bundle();
						args.putString("title",	(String)testMap.get("desc"));
						args.putString("itemHTML", itemHTML);
						args.putString("itemCSS", (String)testMap.get("stylesheet"));
						args.putString("itemNo", (String)testMap.get("itemNo"));

						outAction.setType(ActionInstance.TYPE_FRAGMENT);
						outAction.setAction(7);
						outAction.setExtras(args);

					} else {
						String url = (String)testMap.get("url");

						if(url.endsWith(".pdf") || url.endsWith(".PDF")) {

							outAction.setType(ActionInstance.TYPE_DOWNLOAD);
							outAction.setAction(url);

						} else if(url.endsWith(".mp3")) {
							Intent intent = new Intent(Intent.ACTION_VIEW);

							intent.setDataAndType(Uri.parse(url), "audio/*");
							outAction.setType(ActionInstance.TYPE_INTENT);
							outAction.setAction(intent);

						} else if (url.endsWith(".mp4") || url.endsWith(".3gp")) {
							Intent intent = new Intent(Intent.ACTION_VIEW);

							intent.setDataAndType(Uri.parse(url), "video/*");
							outAction.setType(ActionInstance.TYPE_INTENT);
							outAction.setAction(intent);

						} else {
							outAction.setType(ActionInstance.TYPE_BROWSER);
							outAction.setAction(url);
						}


					}

				} else {
					//just go to the pocket guide fragment with the code
					Bundle args = new Bundle();
					args.putString("title",	desc);
					args.putString("menuCode", extras.getString("action_pg_code"));

					outAction.setType(ActionInstance.TYPE_FRAGMENT);
					outAction.setAction(6);
					outAction.setExtras(args);


				}
			}
		}
		else if ("loadaek".equals(action)) {
			Bundle args = new Bundle();

			// The toolbar code is passed on without the webUIToolbars check that parseUrlAction
			// makes.
			args.putString("code", extras.getString("action_toolbar"));
			args.putString("desc", desc);

			if (extras.containsKey("action_sid")) {
				args.putString("serviceAccessId", extras.getString("action_sid"));
			}

			if (extras.containsKey("action_extra_params")) {
				args.putString("extra_params", extras.getString("action_extra_params"));
			}

			outAction.setType(ActionInstance.TYPE_FRAGMENT);
			outAction.setAction(16);
			outAction.setExtras(args);

		}

		else if ("uniloc".equals(action)) {

			// Reads "posCode", the key the legacy parser stores under UNILOC_OPTION_POSCODE; an
			// unknown code leaves the instance empty.
			HashMap<String,String> item =	app.dh.getLocFromPosCode(extras.getString("posCode"),app.profileId);

			if (item   != null)
			{

				app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Locations");
				app.linkItem	=	item;
				Bundle args	=	new Bundle();
				args.putString("posCode",	item.get("posCode"));
				args.putString("mapCode",	item.get("mapCode"));
				outAction.setType(ActionInstance.TYPE_FRAGMENT);

				outAction.setAction(22);
				outAction.setExtras(args);

			}

		}

		else if ("message".equals(action)) {
			if (extras.containsKey("action_type")) {
				if (extras.containsKey("action_setState"))
				{
					if ("ready".equals(extras.getString("action_type"))) {

					}
				}
			}
		}
		else if ("alerts".equals(action)) {
			Bundle args = new Bundle();
			if (extras.containsKey("selectedAlert")) {
				args.putString("selectedAlert", extras.getString("selectedAlert"));
			}
			// When both keys are present, selectedIndex overwrites selectedAlert, since it is
			// written second.
			if (extras.containsKey("selectedIndex")) {
				args.putString("selectedAlert", extras.getString("selectedIndex"));
			}

			outAction.setType(ActionInstance.TYPE_FRAGMENT);
			outAction.setAction(14);
			outAction.setExtras(args);


		}

		return outAction;

	}
	
	
	
	
	/**
	 * A non-negative advertIndex first replaces menuIndex with the position in app.menu whose
	 * "code" matches the advert's menuCode. Reading menuItems at that position relies on it
	 * matching app.menu, as refreshMenu keeps it. A negative menuIndex returns null.
	 */
	public ActionInstance doMenuItem(int menuIndex, int advertIndex) {

	    	// Stays "N" unless the item carries a webUIToolbar value.
	    	String hasToolbar = "N";

		ActionInstance outInstance = new ActionInstance();

		if (advertIndex >= 0)
		{
			//we've passed an advert... so lets find it in the menu
			String menu_code = (String) ((HashMap) app.adverts.get(advertIndex)).get("menuCode");


			//get the menuIndex from the menucode
			for (int i = 0; i < app.menu.size();i++) {
				if (((String) ((HashMap) app.menu.get(i)).get("code")).equals(menu_code) ) {
					menuIndex = i;
					break;
				}

			}

		}

		if (menuIndex >= 0) {

			@SuppressWarnings("unchecked")
			HashMap<String, String> item = (HashMap<String, String>) menuItems.get(menuIndex);

			// code is menuRefCode and drives the branch below; it must be non-null, since equals
			// is called on it.
			String code = item.get("menuRefCode");
			String aekCode = item.get("aekCode");
			String desc = item.get("desc");
			String mcode = item.get("code");
			String sid = item.get("serviceAccessId");
			String mapCode = item.get("mapCode");
			String locCode = item.get("locationCode");

			if (item.containsKey("webUIToolbar")) {
				hasToolbar = item.get("webUIToolbar");
			}

			String flowComponent  = item.get("flowComponent");

			// A recents row and an insight hit are written for every valid index, before the
			// branch and without the excludeFromRecents check that addToRecents makes.
			RecentMenuItem recentItem = new RecentMenuItem();
			recentItem.setCode(code == null ? "" : code);
			recentItem.setAekcode(aekCode == null ? "" : aekCode);
			recentItem.setSid(sid == null ? "" : sid);
			recentItem.setMapcode(mapCode == null ? "" : mapCode);
			recentItem.setDesc(desc == null ? "" : desc);
			recentItem.setLocationCode(locCode == null ? "" : locCode);
			recentItem.setDate(System.currentTimeMillis());
			recentItem.setGridImage(item.get("gridImg") == null ? ""
					: item.get("gridImg"));

			recentItem.setProfileID(app.profileId);
			recentItem.setMCode(mcode);

			//Insert in to menu db
			app.getRecentManager().insertRecentTable(recentItem, app.profileId);


			//insight hits menus
			app.addHitToInsight(cmApp.INSIGHT_HIT_MENU, mcode);

			// Branch order matters: DIR, NEWS and ALERT are checked before the AEK test, and an
			// AEK item with any other code takes the AEK branch.
			if (code.equals("DIR")) {
				Bundle args = new Bundle();
				args.putString("code", code);
				args.putString("desc", desc);

				outInstance.setType(ActionInstance.TYPE_FRAGMENT);
				outInstance.setAction(4);
				outInstance.setExtras(args);


			} else if (code.equals("NEWS")) {
				Bundle args = new Bundle();

				args.putString("desc", desc);

				outInstance.setType(ActionInstance.TYPE_FRAGMENT);
				outInstance.setAction(12);
				outInstance.setExtras(args);

			} else if (code.equals("ALERT")) {


				outInstance.setType(ActionInstance.TYPE_FRAGMENT);
				outInstance.setAction(14);

			} else if (aekCode != null && aekCode.equals("AEK") && !code.equals("CAL")) {
				// Any item whose aekCode is "AEK" (case-sensitive), except CAL, opens fragment 16
				// with its service id, toolbar flag and flowComponent.
				Bundle args = new Bundle();
				args.putString("code", code);
				args.putString("desc", desc);
				args.putString("serviceAccessId", sid);
				args.putString("hasToolbar", hasToolbar);
				args.putString("flowcomponent", flowComponent);


				outInstance.setType(ActionInstance.TYPE_FRAGMENT);
				outInstance.setAction(16);
				outInstance.setExtras(args);

			} else if (code.equals("CAL")) {
				Bundle args = new Bundle();
				args.putString("code", code);
				args.putString("desc", desc);
				args.putString("hasToolbar", hasToolbar);
				outInstance.setType(ActionInstance.TYPE_FRAGMENT);
				outInstance.setAction(1);
				outInstance.setExtras(args);

			} else if (code.equals("LOC")) {

				// While location data is downloading, an empty instance (not null) is returned,
				// after the recents row was already written.
				if(cmApp.locDownloading.isDownloading()) {
					return outInstance;
				}
				Bundle args	 =	new Bundle();
				args.putString("code",	code);
				args.putString("desc",	desc);

				outInstance.setType(ActionInstance.TYPE_FRAGMENT);
				outInstance.setAction(19);
				outInstance.setExtras(args);


			} else if (code.equals("LOCSC")) {

				Bundle args	 =	new Bundle();
				// Location shortcuts pass the item's locationCode, not its menuRefCode, as "code".
				args.putString("code",	locCode);
				args.putString("desc",	desc);
				args.putString("mapcode", mapCode);

				outInstance.setType(ActionInstance.TYPE_FRAGMENT);
				outInstance.setAction(21);
				outInstance.setExtras(args);


			}

			else if (code.equals("MD")) {

				Bundle args	 =	new Bundle();
				args.putString("code",	code);
				args.putString("desc",	desc);

				args.putString("serviceAccessId", sid);
				args.putString("hasToolbar", hasToolbar);

				outInstance.setType(ActionInstance.TYPE_FRAGMENT);
				outInstance.setAction(16);
				outInstance.setExtras(args);

			} else if (code.equals("LIBVG") || code.equals("LIBEX")) {

				Bundle args = new Bundle();

				args.putString("code", code);
				args.putString("desc", desc);

				args.putString("serviceAccessId", sid);
				args.putString("hasToolbar", hasToolbar);

                outInstance.setType(ActionInstance.TYPE_FRAGMENT);
                outInstance.setAction(16);
                outInstance.setExtras(args);



			}
			
			else if (code.equals("SENTRY")) {

				String cbSentry = code;
				// An explicit Intent for StaffsEnterStudentDetails, carrying the code and
				// description.
				Intent i = new Intent(context, StaffsEnterStudentDetails.class);
				i.putExtra("code",	cbSentry);
				i.putExtra("desc",	desc);


				outInstance.setType(ActionInstance.TYPE_INTENT);
				outInstance.setAction(i);
			}

			else if (code.equals("MOODLE1") || code.equals("MOODLE2")) {

				Bundle args = new Bundle();

				args.putString("code", code);
				args.putString("desc", desc);

				args.putString("serviceAccessId", sid);
				args.putString("hasToolbar", hasToolbar);


				outInstance.setType(ActionInstance.TYPE_FRAGMENT);
				outInstance.setAction(16);
				outInstance.setExtras(args);

			} else if (code.equals("PG")) {

				//check that we are not downloading
				if(cmApp.pgDownloading.isDownloading()) {
					// While the pocket guide is downloading, an empty instance is returned.
					return outInstance;
				}



				// A null result opens the guide list (fragment 6); otherwise the single item is
				// shown the same way as a pg_code link.
				HashMap<String,Object> testMap = app.isSinglePG(mcode);

				if (testMap == null) {

					Bundle args	 =	new Bundle();
					args.putString("title",	desc);
					args.putString("menuCode", mcode);
					args.putString("flowcomponent", flowComponent);

					outInstance.setType(ActionInstance.TYPE_FRAGMENT);
					outInstance.setAction(6);
					outInstance.setExtras(args);

				} else {


					String itemHTML = app.dh.getContentForItemNo((String)testMap.get("itemNo"), app.profileId);

					if (itemHTML != null && !itemHTML.equals("")) {

						Bundle args	 =	new Bundle();
						args.putString("title",	(String)testMap.get("desc"));
						args.putString("itemHTML", itemHTML);
						args.putString("itemCSS", (String)testMap.get("stylesheet"));
						args.putString("itemNo", (String)testMap.get("itemNo"));
						args.putString("flowcomponent", flowComponent);

						outInstance.setType(ActionInstance.TYPE_FRAGMENT);
						outInstance.setAction(7);
						outInstance.setExtras(args);

					} else {
						String url = (String)testMap.get("url");

						if(url.endsWith(".pdf") || url.endsWith(".PDF")) {

							outInstance.setType(ActionInstance.TYPE_DOWNLOAD);
							outInstance.setAction(url);

						} else if(url.endsWith(".mp3")) {
							Intent intent = new Intent(Intent.ACTION_VIEW);

							intent.setDataAndType(Uri.parse(url), "audio/*");
							outInstance.setType(ActionInstance.TYPE_INTENT);
							outInstance.setAction(intent);

						} else if (url.endsWith(".mp4") || url.endsWith(".3gp")) {
							Intent intent = new Intent(Intent.ACTION_VIEW);

							intent.setDataAndType(Uri.parse(url), "video/*");
							outInstance.setType(ActionInstance.TYPE_INTENT);
							outInstance.setAction(intent);

						} else {
							outInstance.setType(ActionInstance.TYPE_BROWSER);
							outInstance.setAction(url);
						}


					}

				}

			} else if (code.equals("FILEM")) {
				outInstance.setType(ActionInstance.TYPE_FRAGMENT);
				outInstance.setAction(25);
			}
			else if (code.equals(MENU_OPTION_ATTENDANCE))
			{
				outInstance.setType(ActionInstance.TYPE_FRAGMENT);
				outInstance.setAction(38);
			}

			// Checked after the branch above on the item's "code", so a match overrides the type
			// and action chosen there and keeps any extras already set.
			if (mcode.equals("3683"))
			{
				outInstance.setType(ActionInstance.TYPE_FRAGMENT);
				outInstance.setAction(29);
			}
		} else {
			// Callers such as parseUrlAction use null to mean the index was not found.
			outInstance = null; //null just means we ignore..
		}

		return outInstance;
	}
	
	/**
	 * Only the attendance code maps to a fragment number (38); any other code returns -1.
	 */
	public int getFragmentFromMenuCode(String menuCode)
	{
		if (menuCode.equals(MENU_OPTION_ATTENDANCE))
		{
			return 38;
		}
		return -1;
	}

	/**
	 * menuIndex must be a valid index into menuItems. Callers here pass only mcode and the index,
	 * so code, aekCode, sid, mapCode and locCode are stored as "".
	 */
	private void addToRecents(String code, String mcode, int menuIndex, String aekCode, String sid, String mapCode, String locCode, String desc) {


		HashMap<String, String>itemS = (HashMap<String, String>) menuItems.get(menuIndex);
		// Items flagged excludeFromRecents = "Y" are skipped; any other value or a missing key
		// still records the item.
		if (!itemS.containsKey("excludeFromRecents") || !"Y".equals(itemS.get("excludeFromRecents"))) {

			RecentMenuItem item = new RecentMenuItem();
			item.setCode(code == null ? "" : code);
			item.setAekcode(aekCode == null ? "" : aekCode);
			item.setSid(sid == null ? "" : sid);
			item.setMapcode(mapCode == null ? "" : mapCode);
			item.setDesc(desc == null ? "" : desc);
			item.setLocationCode(locCode == null ? "" : locCode);
			item.setDate(System.currentTimeMillis());
			item.setGridImage(itemS.get("gridImg") == null ? "" : itemS.get("gridImg"));
			// The description always comes from the menu item, replacing the desc argument set
			// above.
			item.setDesc(itemS.get("desc"));
			item.setProfileID(app.profileId);
			item.setMCode(mcode);

			app.getRecentManager().insertRecentTable(item, app.profileId);
		}
		

	}
	
	/*
	 * handling files on local storage, based on the filestore url parameters
	 */
	private void doFileRequest(String url) {

        try {
		    parameteritems = new HashMap<String,String>();
            String[] pairs = url.substring(BASE_URL_PROTOCOL.length()+BASE_OPTION_FILESTORE.length() + 1).split(BASE_URL_DELIMITER);
            
            for (String pair : pairs) {
                String[] item = pair.split(BASE_URL_VALUE_ASSIGN);
                if (item.length == 2) {
                    String key = URLDecoder.decode(item[0], "UTF-8");
                    String name = URLDecoder.decode(item[1], "UTF-8");
                    
                    parameteritems.put(key, name);
                }
            }
            // A missing path throws a NullPointerException that the outer catch only logs.
            String filePath	=	parameteritems.get("path");
    		//get file extension
    		int mid = filePath.lastIndexOf('.');
    		// Takes the text after the last '.': "/docs/a.pdf" gives "pdf". A path with no '.'
    		// gives the whole path.
    		String filePathExtra = filePath.substring(mid+1,filePath.length());
            
    		parameteritems.put("extName",filePathExtra);
            
    		//if the file hasn't been downloaded yet.. then download it
    		if (!isFileHsDownloaded(filePath)) {
    	        // A file not yet known to the file manager is downloaded at once; a known one
    	        // prompts whether to download it again.
    	        startDownloadFile(parameteritems.get("url"));
    		} else {
    			//ask whether to download the file again or open the existing one
	        	String descPath = parameteritems.get("desc");
	
	        	String path = parameteritems.get("path");
	
	
	        	int mid1 = path.lastIndexOf("/");
	
	        	String[] pathTree = path.substring(1).split("/");
	
	
	        	String[] descTree;
	        	if (descPath != null) {
					// Drops the first three characters and splits on '|' or '/', then discards
					// blank parts: "xx/Docs|Term 1/a.pdf" gives [Docs, Term 1, a.pdf].
					descTree = descPath.substring(3).split("[|/|]");
				} else {
					descTree = null;
				}
	
	        	if (descTree != null) {
	        		ArrayList<String> tmp = new ArrayList<String>();
		        	for(String tmpString : descTree) {
		        		if (tmpString.trim().length() > 0) {
		        			tmp.add(tmpString.trim());
		        		}
		        	}
		        	descTree = new String[tmp.size()];
		        	tmp.toArray(descTree);
	        	}
	        	
	        	
	        	
	        	String currentFolder = "/root";
	        	String[] treeArray;
	        	// The desc names are used only when they give as many parts as the path. With path
	        	// "/d1/d2/a.pdf" and the desc above, the folder parts are Docs and Term 1, and the
	        	// final name comes from the path, giving "/root/Docs/Term 1/a.pdf".
	        	if (descTree != null && pathTree.length == descTree.length) {
	        		treeArray = descTree;
	        	} else {
	        		treeArray = pathTree;
	        	}
	        		
				// The last part is skipped because it names the file, not a folder.
				for( int i = 0; i < treeArray.length-1; i++) {
		        	String tmp = treeArray[i];
		        	String dirToCreate = currentFolder + "/" + tmp;
		        	currentFolder = dirToCreate;
				}


				String fileName = path.substring(mid1+1, path.length());
				currentFolder += "/" + fileName;


				// Declared final so the No listener can open its cache path.
				final FileData fileData = app.getFileManager().getFileDataByPath(currentFolder);


    			
    			//show alert dialog
    			
    			confirmDialog = new AlertDialog.Builder(context).setMessage(DataHelper.getDatabaseString("File has been downloaded.Do you want to download it again?"))
       		     .setTitle(DataHelper.getDatabaseString("Information"))
       		     .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
       		    	 // Yes downloads the url again, and No opens the cached copy; dismiss errors
       		    	 // are ignored.
       		    	 public void onClick(DialogInterface dialog, int which) {
							try{
								confirmDialog.dismiss();
							}catch(Exception e){
							}
       		    		 	startDownloadFile(parameteritems.get("url"));
       		    		 
       		    	 }
       		     })
       		     .setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try{
							confirmDialog.dismiss();
						}catch(Exception e){
						}

						//quickLook existing file in this case
						startQuickLook(fileData.getCachePath());
					}
				 }).show();
    			
    		}
        } catch (Exception e1) {
        	e1.printStackTrace();
        }
	    
	}	
	
	/**
	 * Builds the same /root virtual path as doFileRequest and DownloadFileTask and asks the file
	 * manager whether a file is stored there. It reads "desc" from parameteritems, so that map
	 * must hold the current request.
	 */
	public boolean isFileHsDownloaded(String path) {
		String descPath = parameteritems.get("desc");
		
		
		
		int mid = path.lastIndexOf("/");

    	String[] pathTree = path.substring(1).split("/");
    	
    	
    	String[] descTree;
    	if (descPath != null) {
			// Same desc parsing as doFileRequest; both must stay in step with the path
			// DownloadFileTask stores.
			descTree = descPath.substring(3).split("[|/|]");
		} else {
			descTree = null;
		}
    	
    	if (descTree != null) {
    		ArrayList<String> tmp = new ArrayList<String>();
        	for(String tmpString : descTree) {
        		if (tmpString.trim().length() > 0) {
        			tmp.add(tmpString.trim());
        		}
        	}
        	descTree = new String[tmp.size()];
        	tmp.toArray(descTree);
    	}
    	
    	
    	
    	String currentFolder = "/root";
    	String[] treeArray;
    	if (descTree != null && pathTree.length == descTree.length) {
    		treeArray = descTree;
    	} else {
    		treeArray = pathTree;
    	}
    		

    	for( int i = 0; i < treeArray.length-1; i++) {
        	String tmp = treeArray[i];
        	String dirToCreate = currentFolder + "/" + tmp;
        	currentFolder = dirToCreate;
    	}
    	

		String fileName = path.substring(mid+1, path.length());
		currentFolder += "/" + fileName;
    	
    	return app.getFileManager().hasFileBeenDownload(currentFolder);

	}	
	
	public void startDownloadFile(String url) {

		File cacheDir;
		// External storage is used when mounted, under "cmCacheFileDir"; otherwise the app's
		// internal cache directory is used. DownloadFileTask repeats this choice in onPreExecute.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "cmCacheFileDir");

		} else {
			cacheDir = context.getCacheDir();
		}

		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		// A new task per call; AsyncTask requires execute to run on the UI thread, which also lets
		// onPreExecute show its dialog.
		DownloadFileTask downloadTask = new DownloadFileTask();
		downloadTask.execute(url);
	}
	
    /**
     * Downloads one URL into the cache directory, registers the result with the file manager under
     * the folder tree from parameteritems, and opens it.
     */
    public class DownloadFileTask extends AsyncTask<String , Integer , Boolean> {
        ProgressDialog progressDialog;
        private FileData fileData = new FileData();
        boolean runProgressChange=false;
        /**
         * Holds the cache directory after onPreExecute; doInBackground replaces it with the full
         * file path, which onPostExecute stores as the cache path.
         */
        String  cacheFolder =null;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            File cacheDir;
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                cacheDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "cmCacheFileDir");

            } else {
                cacheDir = context.getCacheDir();
            }
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            cacheFolder =cacheDir.getAbsolutePath();
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(DataHelper.getDatabaseString("Downloading.."));
            progressDialog.show();

        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Progress values of 0 or below (an unknown length gives negative values) keep the
            // spinner.
            if(progress[0] <= 0){

            } else{
                // On the first positive value the spinner is replaced by a horizontal bar with max
                // 100; the flag makes that swap happen only once.
                if (runProgressChange == false) {
                    progressDialog.dismiss();
                    progressDialog = new ProgressDialog(context);

                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setMessage(DataHelper.getDatabaseString("Downloading.."));
                    progressDialog.setMax(100);
                    progressDialog.show();
                    runProgressChange = true;
                }
                if (runProgressChange  == true){
                    progressDialog.setProgress(progress[0]);
                }
            }
            if(progressDialog != null ){
                progressDialog.setProgress(progress[0]);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if(progressDialog != null ){
                try{
                    progressDialog.dismiss();
                }catch(Exception e){
                }
            }
            // Only a successful download is registered; on failure the dialog just closes.
            if (result == true) {
                fileData.setCachePath(cacheFolder);
                fileData.setFileIcon(parameteritems.get("extName") + ".png");
                if (parameteritems.get("modified") == null) {
                    fileData.setFileMadifyTime(System.currentTimeMillis());
                } else {
                    String modifiedTime = parameteritems.get("modified");
                    // "modified" is in seconds and is turned into milliseconds: "60" becomes
                    // 60000; a non-numeric value throws NumberFormatException.
                    fileData.setFileMadifyTime(Long.parseLong(modifiedTime) * 1000);
                }


                String path = parameteritems.get("path");
                String descPath = parameteritems.get("desc");


                int mid = path.lastIndexOf("/");

                String[] pathTree = path.substring(1).split("/");


                String[] descTree;
                if (descPath != null) {
                    descTree = descPath.substring(3).split("[|/|]");
                } else {
                    descTree = null;
                }

                if (descTree != null) {
                    ArrayList<String> tmp = new ArrayList<String>();
                    for(String tmpString : descTree) {
                        if (tmpString.trim().length() > 0) {
                            tmp.add(tmpString.trim());
                        }
                    }
                    descTree = new String[tmp.size()];
                    tmp.toArray(descTree);
                }




                String currentFolder = "/root";
                String[] treeArray;
                if (descTree != null && pathTree.length == descTree.length) {
                    treeArray = descTree;
                } else {
                    treeArray = pathTree;
                }


                // Folders are created parent first, each under the folder built in the previous
                // step.
                for( int i = 0; i < treeArray.length-1; i++) {
                    String tmp = treeArray[i];
                    String dirToCreate = currentFolder + "/" + tmp;


                    app.getFileManager().createFolder(
                            dirToCreate,
                            currentFolder,
                            true
                    );

                    currentFolder = dirToCreate;
                }


                String fileName = path.substring(mid+1, path.length());
                fileData.setFileName(fileName);
                fileData.setPath(currentFolder + "/" + fileName);

                fileData.setPermission(0);

                // Keeps the Content-Length recorded in doInBackground unless it was 0 or -1, in
                // which case the size of the written file is used.
                if(fileData.getFileSize()<=0){
                    File file =new File(fileData.getCachePath());
                    long fileSize=file.length();
                    fileData.setFileSize(fileSize);


                }
                app.getFileManager().insertFileDataToFileManager(fileData, currentFolder);
                startQuickLook(fileData.getCachePath());



            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {


                // getContentLength returns -1 when the server does not send a length; that still
                // downloads, but the progress percentages are negative.
                HttpURLConnection connection =HttpClientGenerator.getHttpURLConnection(params[0], "GET");
                float totalSize = connection.getContentLength();
                fileData.setFileSize((long) totalSize);
                float downloadedSize = 0;
                // A reported length of exactly 0 skips the transfer, and the task still returns
                // true.
                if (totalSize != 0.0f) {
                    InputStream stream = HttpClientGenerator.openConnectionCheckRedirects(connection);


                    // Reads in blocks of up to 1 MiB (1048576 bytes).
                    byte[] buf = new byte[1048576];
                    int numBytesRead;
                    BufferedOutputStream fos = null;


                    String fileExtendName = parameteritems.get("extName");
                    // Each download gets a new name: "campusm_file_" + current millis + "." + the
                    // extension from the request path.
                    cacheFolder =  cacheFolder  + "/" + "campusm_file" + "_" + System.currentTimeMillis() + "." + fileExtendName;


                    boolean completed = false;
                    try {
                    fos = new BufferedOutputStream(new FileOutputStream(new File(cacheFolder)));
                    do {
                        numBytesRead = stream.read(buf);
                        if (numBytesRead > 0) {
                            fos.write(buf, 0, numBytesRead);
                            downloadedSize += numBytesRead;
                            // Progress is a whole percentage: 512 KiB of 2 MiB gives 25.
                            int progressValue = Math.round((downloadedSize / totalSize) * 100);
                            publishProgress(progressValue);
                        }
                    } while (numBytesRead > 0);

                    fos.flush();
                    fos.close();
                    stream.close();
                    completed = true;
                    } finally {
                        if (fos != null) {
                            try { fos.close(); } catch (Exception ignored) { }
                        }
                        if (stream != null) {
                            try { stream.close(); } catch (Exception ignored) { }
                        }
                        connection.disconnect();
                        // The second close calls in this block are ignored if they fail. A
                        // transfer that did not reach the end deletes its partial file.
                        if (!completed) {
                            new File(cacheFolder).delete();
                        }
                    }

                }



            } catch (Exception e) {
                // Any exception ends with false, so onPostExecute registers and opens nothing.
                e.printStackTrace();


                if(progressDialog != null ){
                    try{
                        progressDialog.dismiss();
                    }catch(Exception e1){
                    }
                }
                return false;

            }
            return true;
        }
    }
	

	/**
	 * Opens a local file with a VIEW Intent; a missing file or no matching app is reported through
	 * displayErrorDialogWithMessage.
	 */
	private void startQuickLook(String  fileURL) {

		File file = new File(fileURL);
		if (file.exists()) {
			String fileEx;
			// The extension is the text after the last '.', lower-cased with Locale.UK before
			// lookup: "x.DOCX" looks up "docx".
			int lastPot = fileURL.lastIndexOf('.');
			fileEx = fileURL.substring(lastPot + 1, fileURL.length());
			Uri path = Uri.fromFile(file);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			
			// Extensions not in FileManager.MIME_TABELE fall back to "application/" plus the
			// extension.
			String value = FileManager.MIME_TABELE.get(fileEx.toLowerCase( Locale.UK));
			if (value != null) {
				intent.setDataAndType(path, value);
			} else {
				intent.setDataAndType(path, "application/" + fileEx.toLowerCase( Locale.UK));
			}


			
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			try {
				// The go-home listener is removed before the external viewer starts.
				app.removeGoHomeListener();
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				displayErrorDialogWithMessage(context,DataHelper.getDatabaseString("Error"),DataHelper.getDatabaseString("Can not find app to open this type of files."));
			}

		} else {
			displayErrorDialogWithMessage(context,DataHelper.getDatabaseString("Error"),DataHelper.getDatabaseString("Can not find the download file."));
		}

	}

	/**
	 * parseNFCQRAction calls onParsed synchronously, possibly with an empty list, and not at all
	 * when an in-domain link has no actionid or no matching positions.
	 */
	public abstract static class OnActionParsedListener {
		public abstract void onParsed(ArrayList<ActionInstance> actions);
	}

	public void parseNFCQRAction(String url, final OnActionParsedListener listener) {

		// The app's own NFC/QR host comes from the "nfcqrHostDomain" default.
		String domain = app.defaults.getProperty("nfcqrHostDomain");

		Uri uri = Uri.parse(url);


		if (isFromDomain(url, domain)) {

			String curDomain = url.replace(domain, "");

			List<String> paths = uri.getPathSegments();
			String actionid= null;

			// An "actionid=value" path segment is searched first, and the last such segment wins;
			// the query parameter is used only when none is found.
			for (int i = 0; i < paths.size(); i++) {
				String[] curString = paths.get(i).split("=");

				if (curString.length == 2 && curString[0].equals(URL_NFCQR_ACTIONID)) {
					actionid = curString[1];

				}
			}


			if (actionid == null) {
				try {
					actionid = uri.getQueryParameter(URL_NFCQR_ACTIONID);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}


			if (actionid != null) {
				//lookup the actionid
				ArrayList<HashMap<String,String>> positions = app.dh.getPositionActionByLocRef(app.profileId, actionid);

	    		// Each stored position's url goes through parseUrlAction without recording
	    		// recents. Links it rejects are skipped, and the rest get the position's
	    		// description.
	    		if(positions.size() > 0) {
					ArrayList<ActionInstance> items = new ArrayList<ActionInstance>();
	    			for(HashMap<String,String> item: positions) {
	    				ActionInstance in = parseUrlAction(item.get("url"));
	    				if (in == null) {
	    					continue;
	    				}
	    				in.setDescription(item.get("description"));
	    				items.add(in);
					}
				
				
					listener.onParsed(items);
		            
		            
		    	}
	    	
			}
	    	
	    	
	     } else {
			 //do not run non internal QR codes..
	    	 if (app.startupData.get("doNotRunNonAppQR").equals("Y")) {
	    		 Dbg.d("doNotRunNonAppQR", " ==  creating AlertDialog");

				 // With doNotRunNonAppQR set to "Y", outside links produce an empty list.
				 // startupData must contain that key, since equals is called on the lookup.
				 listener.onParsed(new ArrayList<ActionInstance>());
	    	 } else {
	    		 Dbg.d("doNotRunNonAppQR", " ==  url" + url);
	    		 // Otherwise the raw link becomes a single browser action.
	    		 ArrayList<ActionInstance> items = new ArrayList<ActionInstance>();

	    		 ActionInstance in = new ActionInstance();
	    		 in.setType(ActionInstance.TYPE_BROWSER);
	    		 in.setAction(url);

	    		 items.add(in);
					
	    		 listener.onParsed(items);
	    	 }
	     }
	}
	
	/**
	 * Host, port and path prefix of the link must match the configured domain, and the host is
	 * compared ignoring case.
	 */
	private static boolean isFromDomain(String url, String domain) {
		if (url == null || domain == null || domain.trim().length() == 0) {
			return false;
		}
		Uri domainUri = Uri.parse(domain.contains("://") ? domain.trim() : "http://" + domain.trim());
		Uri urlUri = Uri.parse(url.contains("://") ? url.trim() : "http://" + url.trim());
		String domainHost = domainUri.getHost();
		String urlHost = urlUri.getHost();
		if (domainHost == null || urlHost == null || !domainHost.equalsIgnoreCase(urlHost)) {
			return false;
		}
		// A port is compared only when the domain names one; with none, any port on the link
		// passes.
		if (domainUri.getPort() != -1 && domainUri.getPort() != urlUri.getPort()) {
			return false;
		}
		String domainPath = domainUri.getPath();
		if (domainPath != null && domainPath.length() > 0) {
			String urlPath = urlUri.getPath();
			return urlPath != null && urlPath.startsWith(domainPath);
		}
		return true;
	}

	public void displayErrorDialogWithMessage(Context c, String title, String message) {
	}
	/**
	 * The type decides what the action object holds: an Integer fragment or dialog number for
	 * FRAGMENT, DIALOG and LAUNCH_APP, a URL String for BROWSER and DOWNLOAD, an Intent for
	 * INTENT, and null for HOME, MESSAGE, REQUEST, WEBINJECT and SWITCH_PROFILE.
	 */
	public static class ActionInstance {
		public final static int TYPE_FRAGMENT = 0;
		public final static int TYPE_INTENT = 1;
		public final static int TYPE_DOWNLOAD = 2;
		public final static int TYPE_ACTION = 3;
		public final static int TYPE_SEND = 4;
		public final static int TYPE_HOME = 5;
		public final static int TYPE_BROWSER = 6;
		public final static int TYPE_MESSAGE = 7;
		public final static int TYPE_REQUEST = 8;
		public final static int TYPE_DIALOG = 9;
		public final static int TYPE_WEBINJECT = 10;
		public final static int TYPE_LAUNCH_APP = 11;
		public final static int TYPE_SWITCH_PROFILE = 12;
		private int type;
		/**
		 * Typed as Object so one field can carry a number, a URL or an Intent; callers cast
		 * according to getType().
		 */
		private Object action;
		private Bundle extras;
		private String menuCode;
		private String flowComponent;
		private String description;

		public ActionInstance() {};

		/**
		 * extras stays null with this constructor, as it does whenever setExtras is not called.
		 */
		public ActionInstance(int type, Object action) {
			this.type = type;
			this.action = action;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public Object getAction() {
			return action;
		}

		public void setAction(Object action) {
			this.action = action;
		}

		/**
		 * May return null, for example for browser actions from openURL links or for home actions.
		 */
		public Bundle getExtras() {
			return extras;
		}

		public void setExtras(Bundle extras) {
			this.extras = extras;
		}

		public void setMenuCode(String menuCode) {
			this.menuCode = menuCode;
		}
		public String getMenuCode() {
			return menuCode;
		}

		public String getDescription() {
			return description;
		}
		public void setDescription(String description) {
			this.description = description;
		}
		public String getFlowComponent() {
			return flowComponent;
		}

		public void setFlowComponent(String flowComponent) {
			this.flowComponent = flowComponent;
		}
	}


	
}
