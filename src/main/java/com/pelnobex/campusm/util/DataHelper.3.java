package com.pelnobex.campusm.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Writes app data into SQLite through prepared statements bound by 1-based position. Each key
 * array below must list its keys in the same order as the columns of the matching insert
 * statement, since key index j is bound to parameter j + 1.
 */
public class DataHelper{
	
	private static Context context;
	private SQLiteDatabase db;
	
	private SQLiteStatement startupdatainsertStmt;
	private SQLiteStatement menuiteminsertStmt;
	private SQLiteStatement hpnewsiteminsertStmt;
	private SQLiteStatement advertsiteminsertStmt;
	private SQLiteStatement feedsiteminsertStmt;
	
	private SQLiteStatement currentresoucesinsertStmt;
	private SQLiteStatement latestresoucesinsertStmt;
	private SQLiteStatement insightrecordinsertStmt;
	
	private SQLiteStatement languageinsertStmt;
	
	private SQLiteStatement tutorialinsertStmt;
	private SQLiteStatement validvaluesinsertStmt;
	private SQLiteStatement calendarinsertStmt;
	
	private SQLiteStatement calendaritemsinsertStmt;
	private SQLiteStatement calendaritemsludinsertStmt;
		
	private SQLiteStatement positionActionInsertStmt;
	private SQLiteStatement positionActionLocationInsertStmt;
	
	private SQLiteStatement wsSearchSuggestionInsertStmt;
		
	/**
	 * Stores one row of startup settings. A null map writes nothing. Any listed key missing from
	 * the map is stored as NULL, so a partial map still inserts a full row.
	 */
	public void insertStartupData(HashMap<String,String> startupdata) {
		
		if(startupdata != null){
			String[] keys = new String[]{
					"profileid",
					"menuLastUpdated",
					"hpNewsLastUpdated",
					"advertsLastUpdated",
					"webUILastUpdated",
					"webHost",
					"aboutMenu",
					"mapsLastUpdated",
					"latestMapsLastUpdated",
					"locationsLastUpdated",
					"latestLocationsLastUpdated",
					"pocketGuideLastUpdated",
					"latestPocketGuideLastUpdated",
					"webUIToolBarLastUpdated",
					"rssLastUpdated",
					"currentResourcesLastUpdated",
					"resourcesLastUpdated",
					"v3BGroundImage",
					"v3BGroundImageLastUpdated",
					"v3GridImage",
					"v3GridImageLastUpdated",
					"v3ListImage",
					"v3ListImageLastUpdated",
					"v3HeaderImage",
					"v3HeaderImageLastUpdated",
					"v3HeaderLogoImage",
					"v3HeaderLogoImageLastUpdated",
					"servicesLastUpdated",
					"notificationLastUpdated",
					"coloursLastUpdated",
					"hpiImage",
					"hpiLastUpdated",
					"spiImage",
					"spiLastUpdated",
					"hmpiImage",
					"hmpiLastUpdated",
					"receiveAlerts",
					"receiveAlertsMessage",
					"headerBackgroundStartColor",
					"headerBackgroundMidColor",
					"headerBackgroundEndColor",
					"headerBackgroundDirection",
					"headerBannerSepColor",
					"feedIndicatorColor",
					"tileSepColor",
					"alertCountTextColor",
					"menuButtonStartColor",
					"menuButtonMidColor",
					"menuButtonEndColor",
					"menuButtonDirection",
					"backImage",
					"recentsImage",
					"headerLogoImage",
					"headerTextColor",
					"menuButtonTextColor",
					"subHeaderStartColor",
					"subHeaderMidColor",
					"subHeaderEndColor",
					"subHeaderDirection",
					"subHeaderTextColor",
					"searchImage",
					"adRotate",
					"adRandom",
					"adRssDuration",
					"positionActionLastUpdated",
					"web2DataLastUpdated",
					"web2ProfileDataLastUpdated",
					"web2Data",
					"tileStyle",
					"profileWeb2Data",
					"profileTileStyle",
					"searchSuggestionsLastUpdated",
					"homepageCodeLastUpdated",
					"favouritesLastUpdated",
					"lastFavouritesUpdateDate",
					"doNotRunNonAppQR",
					"doNotRunNonAppQRMsg",
					"distanceSetting",
					"isPushTTCheckin"
			};
			
			// Parameter j + 1 takes keys[j]. For example, "profileid" goes to parameter 1 and
			// "isPushTTCheckin" to parameter 80, so adding or reordering a key also changes the
			// statement's columns.
			for (int j = 0; j < keys.length; j++) {			
				if(startupdata.get(keys[j]) == null){
					startupdatainsertStmt.bindNull((j + 1));
				}
				else{
					startupdatainsertStmt.bindString((j + 1), startupdata.get(keys[j]));
				}
			}
				
			startupdatainsertStmt.executeInsert();
		}
	   
	}
	
	/**
	 * Inserts every menu item for one profile in a single transaction, so the rows are committed
	 * together only once setTransactionSuccessful has run. Each list element must be a
	 * HashMap<String,String>, or the cast fails.
	 */
	public void insertMenuItems(String profileid, ArrayList<Object> menuitems) {
		db.beginTransaction();
		for (int i = 0; i < menuitems.size(); i++) {
		    @SuppressWarnings("unchecked")
			HashMap<String,String> mitem = (HashMap<String,String>) menuitems.get(i);
		    String[] keys = new String[]{
				"profileid", 
				"aekCode",
				"desc",
				"gridImg",
				"img",
				"locationCode",
				"mapCode",
				"code",                    
				"menuRefCode",
				"order",
				"serviceAccessId",
				"textColor",
				"menuType",
				"startColor",
				"midColor",
				"endColor",
				"direction",
				"web2Data",
				"tileStyle",
				"excludeFromRecents",
				"flowComponent",
				"excludeFromSearch"
		    };
		    
		    for (int j = 0; j < keys.length; j++) {
				// "order" is the only numeric column. It must be present and parse as a long, or
				// Long.parseLong throws and the remaining items are not inserted.
				if (keys[j].equals("order")) {
					menuiteminsertStmt.bindLong((j + 1), Long.parseLong(mitem.get(keys[j])));
				}
				else if(keys[j].equals("profileid")){
					menuiteminsertStmt.bindString((j + 1), profileid);
				}
				else{
					if(mitem.get(keys[j]) == null){
						menuiteminsertStmt.bindNull((j + 1));
					}
					else{
						menuiteminsertStmt.bindString((j + 1), mitem.get(keys[j]));
					}
				}
			}
			menuiteminsertStmt.executeInsert();
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Replaces all position actions. Both tables are emptied before the transaction starts, so the
	 * deletes are not undone if an insert later fails.
	 */
	public void insertPositionAction(String profileid, ArrayList<HashMap<String,Object>> positionActions) {
		db.delete("positionAction", null, null);
		db.delete("positionActionLocation", null, null);
		
		db.beginTransaction();
		for (int i = 0; i < positionActions.size(); i++) {
		    HashMap<String,Object> mitem = positionActions.get(i);
		    String[] keys = new String[]{
		    	"profileid",
		    	"locRef",
		    	"image",
		    	"url",
		    	"description",
		    	"displayDes",
		    	"displayImg",
		    	"positionCode"
		    };
		    
		    String locRef = (String)mitem.get("locRef");
		    
		    for (int j = 0; j < keys.length; j++) {
		    	if(keys[j].equals("profileid")){
		    		positionActionInsertStmt.bindString((j + 1), profileid);
		    	}
		    	else{
		    		// Missing values are stored as empty strings rather than NULL here, unlike the
		    		// other insert methods.
		    		positionActionInsertStmt.bindString((j + 1), (mitem.get(keys[j]) == null) ? "" : (String)mitem.get(keys[j]));
		    	}
		    }
		    
		    @SuppressWarnings("unchecked")
		    HashMap<String, String> position = (HashMap<String, String>)mitem.get("position");
		    
		    // Each action gets exactly one location row keyed by locRef. Without a "position" map,
		    // locRef doubles as the description and the image is empty.
		    if(position != null){
		    	positionActionLocationInsertStmt.bindString(1, locRef);
		    	positionActionLocationInsertStmt.bindString(2, (position.get("desc") == null) ? "" : position.get("desc"));
		    	positionActionLocationInsertStmt.bindString(3, (position.get("img") == null) ? "" : position.get("img"));
		    	positionActionLocationInsertStmt.executeInsert();
		    }
		    else{
		    	positionActionLocationInsertStmt.bindString(1, locRef);
		    	positionActionLocationInsertStmt.bindString(2, locRef);
		    	positionActionLocationInsertStmt.bindString(3, "");
		    	positionActionLocationInsertStmt.executeInsert();
		    }
		    
		    // The location row is inserted before the action row, each through its own statement.
		    positionActionInsertStmt.executeInsert();
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Same pattern as insertMenuItems. "sortOrder" must be a numeric string, and every other
	 * missing field becomes NULL.
	 */
	public void inserthpNewsItems(String profileid, ArrayList<Object> hpNewsitems) {
		db.beginTransaction();
		for (int i = 0; i < hpNewsitems.size(); i++) {
		    @SuppressWarnings("unchecked")
			HashMap<String,String> mitem = (HashMap<String,String>) hpNewsitems.get(i);
		    String[] keys = new String[]{
		    	"profileid",
		    	"dateTimeUpdated",                   
				"message",
				"newsId",
				"sortOrder",
				"rssLink"
		    };
		    
		    for (int j = 0; j < keys.length; j++) {
			    if(keys[j].equals("sortOrder")){
			    	hpnewsiteminsertStmt.bindLong((j + 1), Long.parseLong(mitem.get(keys[j])));
			    }
			    else if(keys[j].equals("profileid")){
			    	hpnewsiteminsertStmt.bindString((j + 1), profileid);
			    }
			    else{
			    	if(mitem.get(keys[j]) == null){
			    		hpnewsiteminsertStmt.bindNull((j + 1));
			    	}
			    	else{
			    		hpnewsiteminsertStmt.bindString((j + 1), mitem.get(keys[j]));
			    	}
			    }
			}
			hpnewsiteminsertStmt.executeInsert();
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Same pattern as insertMenuItems. "order" must be a numeric string.
	 */
	public void insertAdvertsItems(String profileid, ArrayList<Object> advertsitems) {
		db.beginTransaction();
		for (int i = 0; i < advertsitems.size(); i++) {
		    @SuppressWarnings("unchecked")
			HashMap<String,String> mitem = (HashMap<String,String>) advertsitems.get(i);
		    String[] keys = new String[]{
		    	"profileid",
		    	"advertCode",
		    	"description",
		    	"advertURL",
		    	"imageURL",
		    	"pocketGuide",
		    	"displayDuration",
		    	"menuRefCode",
		    	"menuCode",
		    	"pgCode",
		    	"order"
		    };
		    
		    for (int j = 0; j < keys.length; j++) {
			    if(keys[j].equals("order")){
			    	advertsiteminsertStmt.bindLong((j + 1), Long.parseLong(mitem.get(keys[j])));
			    }
			    else if(keys[j].equals("profileid")){
			    	advertsiteminsertStmt.bindString((j + 1), profileid);
			    }
			    else{
			    	if(mitem.get(keys[j]) == null){
			    		advertsiteminsertStmt.bindNull((j + 1));
			    	}
			    	else{
			    		advertsiteminsertStmt.bindString((j + 1), mitem.get(keys[j]));
			    	}
			    }
			}
			advertsiteminsertStmt.executeInsert();
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	public void insertFeedsItems(String profileid, ArrayList<Object> feedsitems) {
		db.beginTransaction();
		for (int i = 0; i < feedsitems.size(); i++) {
		    @SuppressWarnings("unchecked")
			HashMap<String,String> mitem = (HashMap<String,String>) feedsitems.get(i);
		    String[] keys = new String[]{
		    	"profileid",
		    	"code",
		    	"desc",
		    	"url",
		    	"img",
		    	"order"
		    };
		    
		    for (int j = 0; j < keys.length; j++) {
			    if(keys[j].equals("order")){
			    	// A missing or empty "order" falls back to the item's list index. For example,
			    	// the third feed gets order 2, so feeds without an order keep the order of the
			    	// list.
			    	if(mitem.get(keys[j]) != null && !mitem.get(keys[j]).equals("")){
			    		feedsiteminsertStmt.bindLong((j + 1), Long.parseLong(mitem.get(keys[j])));
			    	}
			    	else{
			    		feedsiteminsertStmt.bindLong((j + 1), i);
			    	}
			    }
			    else if(keys[j].equals("profileid")){
			    	feedsiteminsertStmt.bindString((j + 1), profileid);
			    }
			    else{
			    	if(mitem.get(keys[j]) == null){
			    		feedsiteminsertStmt.bindNull((j + 1));
			    	}
			    	else{
			    		feedsiteminsertStmt.bindString((j + 1), mitem.get(keys[j]));
			    	}
			    }
			}
			feedsiteminsertStmt.executeInsert();
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Current and latest resources share one key layout but write through separate statements.
	 */
	public void insertCurrentResources(String profileid, ArrayList<Object> resources) {
		db.beginTransaction();
		for (int i = 0; i < resources.size(); i++) {
		    @SuppressWarnings("unchecked")
			HashMap<String,String> mitem = (HashMap<String,String>) resources.get(i);
		    String[] keys = new String[]{
		    	"profileid",
		    	"desc",
		    	"lastUpdated",
		    	"id",
		    	"type",
		    	"url"
		    };
		    for (int j = 0; j < keys.length; j++) {
			    if(keys[j].equals("profileid")){
			    	currentresoucesinsertStmt.bindString((j + 1), profileid);
			    }
			    else{
			    	if(mitem.get(keys[j]) == null){
			    		currentresoucesinsertStmt.bindNull((j + 1));
			    	}
			    	else{
			    		currentresoucesinsertStmt.bindString((j + 1), mitem.get(keys[j]));
			    	}
			    }
			}
		    currentresoucesinsertStmt.executeInsert();
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	public void insertLatestResources(String profileid, ArrayList<Object> resources) {
		db.beginTransaction();
		for (int i = 0; i < resources.size(); i++) {
		    @SuppressWarnings("unchecked")
			HashMap<String,String> mitem = (HashMap<String,String>) resources.get(i);
		    String[] keys = new String[]{
		    	"profileid",
		    	"desc",
		    	"lastUpdated",
		    	"id",
		    	"type",
		    	"url"
		    };
		    for (int j = 0; j < keys.length; j++) {
			    if(keys[j].equals("profileid")){
			    	latestresoucesinsertStmt.bindString((j + 1), profileid);
			    }
			    else{
			    	if(mitem.get(keys[j]) == null){
			    		latestresoucesinsertStmt.bindNull((j + 1));
			    	}
			    	else{
			    		latestresoucesinsertStmt.bindString((j + 1), mitem.get(keys[j]));
			    	}
			    }
			}
			latestresoucesinsertStmt.executeInsert();
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Returns the new row id from executeInsert, or -1 without inserting when any argument is
	 * null. It is synchronized because all callers share one bound statement.
	 */
	public synchronized long insertInsightRecord(String profileid,String hittype,String hitdesc,String datetime){
		
		long ret = -1;
		
		if(profileid != null && hittype != null && hitdesc != null && datetime != null){
			
			insightrecordinsertStmt.bindString(1, profileid);
			insightrecordinsertStmt.bindString(2, hittype);
			insightrecordinsertStmt.bindString(3, hitdesc);
			insightrecordinsertStmt.bindString(4, datetime);
			ret = insightrecordinsertStmt.executeInsert();
			
		}
		
		return ret;
		
	}
	
	/**
	 * Binds one translated string. This is not wrapped in a transaction, so each call commits on
	 * its own.
	 */
	public void insertLanguage(String languageID,String uid,String text) {
		languageinsertStmt.bindString(1, languageID);
		languageinsertStmt.bindString(2, uid);
		languageinsertStmt.bindString(3, text);
		languageinsertStmt.executeInsert();
	}
	
	/**
	 * Writes every entry of cmApp.fullLanguagePack in one transaction, with the outer key as the
	 * language id and the inner key as the uid.
	 */
	public void insertFullLanguagePack() {
		db.beginTransaction();
		
		for (Map.Entry<String,HashMap<String,String>> fullentry : cmApp.fullLanguagePack.entrySet()) {
			String id = fullentry.getKey();
			HashMap<String,String> mapitems = fullentry.getValue();
			
			for (Map.Entry<String,String> entry : mapitems.entrySet()) {
				String uid = entry.getKey();
				String text = entry.getValue();
				
				languageinsertStmt.bindString(1, id);
				languageinsertStmt.bindString(2, uid);
				languageinsertStmt.bindString(3, text);
				languageinsertStmt.executeInsert();
			}
		}
		
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Each map key is a reference date. Items are numbered from 0 in list order within each date,
	 * and that numbering restarts for every date.
	 */
	public void insertCalendarItems(HashMap<String,ArrayList<CalendarItem>> calendaritems) {
		db.beginTransaction();
		
		Iterator<Map.Entry<String,ArrayList<CalendarItem>>> it = calendaritems.entrySet().iterator();
		while (it.hasNext()) {
		    Map.Entry<String,ArrayList<CalendarItem>> kvpairs = it.next();
		    String refdate = kvpairs.getKey();
		    ArrayList<CalendarItem> items = kvpairs.getValue();

		    // A date with no items still gets a row, which lets a later read tell "fetched, empty"
		    // apart from "not fetched".
		    if (items.size() > 0) {
		    	int calorder = 0;
		        for (CalendarItem ci : items) {
		        	ci.setRefDate(refdate);
		        	ci.setItemOrder(calorder);
		        	db.insert("calendaritems", null, ci.toContentValues());
		        	
		        	calorder++;
		        }
		    }
		    else {
		    	// placeholder row marking a date with no items
		    	calendaritemsinsertStmt.bindString(1, refdate);
		    	// Item order 0 and -1 in the third column mark the placeholder row.
		    	calendaritemsinsertStmt.bindLong(2, 0);
		    	calendaritemsinsertStmt.bindLong(3, -1);
				calendaritemsinsertStmt.executeInsert();
		    }
		}
		
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Returns the calendar rows active now, each column read as a string. The paddings shift "now"
	 * separately for the start and end tests. For example, with a start padding of 600000, an item
	 * starting up to ten minutes ahead already counts as active.
	 */
	public ArrayList<HashMap<String, String>> getActiveTimetableItems(){
		ArrayList<HashMap<String, String>> out = new ArrayList<HashMap<String, String>>();
		long currentTime = System.currentTimeMillis();
		long startPadding = 0L;
		long endPadding = 0L;
		
		cmApp app = ((cmApp)context.getApplicationContext());
		
		// Both paddings are read only when the start padding is configured. If parsing the end
		// value fails, the start padding keeps its parsed value and the end padding stays 0.
		if(app.defaults.containsKey("attendanceStartPadding")){
			try {
				startPadding = Long.parseLong(app.defaults.getProperty("attendanceStartPadding"));
				endPadding = Long.parseLong(app.defaults.getProperty("attendanceEndPadding"));
			} catch (Exception e) {e.printStackTrace();}
		}
		
		// Times are bound as strings. The comparison therefore relies on the stored start and end
		// values and these arguments comparing as numbers.
		String selection = "start <= ? AND end >= ?";
		String[] selectionArgs = {String.valueOf(currentTime + startPadding), String.valueOf(currentTime + endPadding)};
		
		Cursor cursor = db.query("calendaritems", null, selection, selectionArgs, null, null, null);
		
		if(cursor.getCount() > 0){
			cursor.moveToFirst();
			
			while(!cursor.isAfterLast()){	
				HashMap<String, String> item = new HashMap<String, String>();
				String[] columnNames = cursor.getColumnNames();
				
				for (String column : columnNames){
					item.put(column, cursor.getString(cursor.getColumnIndex(column)));
				}
				
				out.add(item);
				cursor.moveToNext();
			}
		}
		
		cursor.close();
		
		return out;
	}
	
	/**
	 * Returns the first row whose id matches, or null when none does.
	 */
	public HashMap<String, String> getTimetableItem(String id){
		HashMap<String, String> out = null;
		
		String selection = "id = ?";
		String[] selectionArgs = {id};
		
		Cursor cursor = db.query("calendaritems", null, selection, selectionArgs, null, null, null);
		
		if(cursor.getCount() > 0){
			cursor.moveToFirst();
			
			out = new HashMap<String, String>();
			String[] columnNames = cursor.getColumnNames();
			
			for (String column : columnNames){
				out.put(column, cursor.getString(cursor.getColumnIndex(column)));
			}
		}
		
		cursor.close();
		
		return out;
	}
	
	/**
	 * Matches only items that begin at or before startDate and end at or after endDate, that is,
	 * items covering the whole range. profileId is not used in the filter.
	 */
	public ArrayList<HashMap<String, String>> getTimetableData(String profileId, long startDate, long endDate){
		ArrayList<HashMap<String, String>> out = new ArrayList<HashMap<String, String>>();
	
		String selection = "start <= ? AND end >= ?";
		String[] selectionArgs = {startDate+"", endDate+""};
	
		Cursor cursor = db.query("calendaritems", null, selection, selectionArgs, null, null, null);
	
		if(cursor.getCount() > 0){
			cursor.moveToFirst();
			
			while(!cursor.isAfterLast()){	
				HashMap<String, String> newItem = new HashMap<String, String>();
				String[] columnNames = cursor.getColumnNames();
				
				for (String column : columnNames){
					newItem.put(column, cursor.getString(cursor.getColumnIndex(column)));
				}
				
				out.add(newItem);
				cursor.moveToNext();
			}
		}
	
		cursor.close();
		
		return out;
	}
	
	/**
	 * Finds calendar items whose location code matches a position carrying the given beacon
	 * identifiers, ordered by start time.
	 */
	public ArrayList<HashMap<String, String>> getTimetableDataForBeacon(
			String profileId, String uuid, String major, String minor, boolean currentlyActive){
		
		ArrayList<HashMap<String, String>> out = new ArrayList<HashMap<String, String>>();
		long currentTime = System.currentTimeMillis();
		long startPadding = 0L;
		long endPadding = 0L;
		
		cmApp app = ((cmApp)context.getApplicationContext());
		
		if(app.defaults.containsKey("attendanceStartPadding")){
			try {
				startPadding = Long.parseLong(app.defaults.getProperty("attendanceStartPadding"));
				endPadding = Long.parseLong(app.defaults.getProperty("attendanceEndPadding"));
			} catch (Exception e) {e.printStackTrace();}
		}
		
		String selection = "";
		// The uuid is upper-cased with a fixed locale so the result does not depend on the device
		// language. Stored beaconUdid values must therefore be upper case to match.
		String[] selectionArgs = new String[]{profileId, uuid.toUpperCase(Locale.UK), major, minor};
		
		// The time filter adds two placeholders after the four beacon ones, so the argument array
		// is rebuilt in that same order.
		if(currentlyActive){
			selection = "AND c.start <= ? AND c.end >= ? ";
			selectionArgs = new String[]{profileId, uuid.toUpperCase(Locale.UK), major, minor, 
					String.valueOf(currentTime + startPadding), String.valueOf(currentTime + endPadding)};
		}
		
		// The optional fragment ends with a space so that it joins cleanly with ORDER BY.
		String sql = "SELECT c.* FROM calendaritems AS c " +
				"JOIN positions AS l ON c.locCode = l.locRef " + 
				"WHERE l.profileid = ? AND l.beaconUdid = ? " +
				"AND l.beaconMajor = ? AND l.beaconMinor = ? " +
				selection +
				"ORDER BY c.start ASC";
		Cursor cursor = db.rawQuery(sql, selectionArgs);
	
		if(cursor.getCount() > 0){
			cursor.moveToFirst();
			
			while(!cursor.isAfterLast()){	
				HashMap<String, String> item = new HashMap<String, String>();
				String[] columnNames = cursor.getColumnNames();
				
				for (String column : columnNames){
					item.put(column, cursor.getString(cursor.getColumnIndex(column)));
				}
				
				out.add(item);
				cursor.moveToNext();
			}
		}
	
		cursor.close();
		
		return out;
		
	}
	
	/**
	 * Stores a last-updated value per reference date. A null Long in the map fails on unboxing in
	 * bindLong.
	 */
	public void insertCalendarLUDItems(HashMap<String, Long> calendarluditems) {
		db.beginTransaction();
		
		Iterator<Map.Entry<String,Long>> it = calendarluditems.entrySet().iterator();
		while (it.hasNext()) {
		    Map.Entry<String,Long> kvpairs = it.next();
		    String refdate = kvpairs.getKey();
		    Long lud = kvpairs.getValue();

		    calendaritemsludinsertStmt.bindString(1, refdate);
			calendaritemsludinsertStmt.bindLong(2, lud);
			calendaritemsludinsertStmt.executeInsert();
		}
		
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * isEmptyhtml is stored as 1 or 0. This method is synchronized with the delete below and with
	 * insertInsightRecord on the same monitor.
	 */
	public synchronized void insertTutorial(String htmlcontent,boolean isEmptyhtml,int sortOrder,String tutorialRootPGCode){
		tutorialinsertStmt.bindString(1, htmlcontent);
		tutorialinsertStmt.bindLong(2, isEmptyhtml ? 1 : 0);
		tutorialinsertStmt.bindLong(3, sortOrder);
		tutorialinsertStmt.bindString(4, tutorialRootPGCode);
		tutorialinsertStmt.executeInsert();
	}
	
	public synchronized void deleteTutorialDataByTutorialRootPGCode(String tutorialRootPGCode){
		db.execSQL("DELETE FROM tutorialtable WHERE tutorialrootcode=?", new Object[]{tutorialRootPGCode});
	}
	
	public void insertValidValue(String content,String valueCode,String valueId,String valueType){
		validvaluesinsertStmt.bindString(1, content);
		validvaluesinsertStmt.bindString(2, valueCode);
		validvaluesinsertStmt.bindString(3, valueId);
		validvaluesinsertStmt.bindString(4, valueType);
		validvaluesinsertStmt.executeInsert();
	}
	
	/**
	 * The order is bound as text, not as a number.
	 */
	public void insertCalendarValue(String order,String desc,String calType){
		calendarinsertStmt.bindString(1, order);
		calendarinsertStmt.bindString(2, desc);
		calendarinsertStmt.bindString(3, calType);
		calendarinsertStmt.executeInsert();
	}
	
	/**
	 * Inserts all suggestions for one menu code in a single transaction. An empty list commits
	 * nothing.
	 */
	public void insertWSSearchSuggestions(String profileid, String menuCode, ArrayList<String> suggestions){
		db.beginTransaction();
		
		for(String suggestionText : suggestions){
			wsSearchSuggestionInsertStmt.bindString(1, profileid);
			wsSearchSuggestionInsertStmt.bindString(2, menuCode);
			wsSearchSuggestionInsertStmt.bindString(3, suggestionText);
			wsSearchSuggestionInsertStmt.executeInsert();
		}
		
		db.setTransactionSuccessful();
		db.endTransaction();
	}
}
