package com.pelnobex.campusm.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.object.AttendanceAutoCheckInPreference;
import java.util.ArrayList;

public class DataHelper {

	private static Context context;
	private SQLiteDatabase db;

	/**
	 * Returns the _lastSeen value for the beacon, or -1 when no row matches.
	 */
	public long getLastTimeBeaconSeen(String uuid, String major, String minor){
		long out = -1;

		int majInt=0;
		int minInt=0;
		// A non-numeric major or minor leaves both values at 0, or only minor at 0 if major parsed
		// first, so the lookup then matches rows stored with 0 rather than failing.
		try{
			majInt = Integer.parseInt(major);
			minInt = Integer.parseInt(minor);
		}catch(Exception ex) {
			ex.printStackTrace();
		}

		String where = "beaconUdid = ? AND beaconMajor = ? AND beaconMinor = ?";
		// Major and minor are rebuilt from the parsed ints, so "007" is queried as "7"; stored
		// values must use the same plain decimal form to match.
		String[] whereArgs = {uuid, String.valueOf(majInt), String.valueOf(minInt)};
		Cursor cur = db.query("beaconLastSeen", null, where, whereArgs, null, null, null);
		// Only the first matching row is read; if several rows match, which one is returned
		// depends on the query's unordered result.
		if(cur.getCount()>0){
			cur.moveToFirst();
			out = cur.getLong(cur.getColumnIndex("_lastSeen"));
		}
		cur.close();
		return out;
	}
	public void removeBeaconSeenTimes(){
		db.delete("beaconLastSeen", null, null);
	}

	/**
	 * Checks to see if a notification has been shown for any of the given attendance events,
	 * then removes notification records that are about a month old or older
	 * @param eventRefs event references to check for
	 * @return true if a notification has been shown already, false otherwise
	 */
	public boolean hasNotifiedForEventRefs(ArrayList<String> eventRefs){
		boolean out = false;
		String OR_CLAUSE = "";
		ArrayList<String> refArgs = new ArrayList<String>();
		// Builds "_eventRef = ? OR _eventRef = ?" with one bound argument per ref; for three refs
		// the clause has two ORs and three placeholders, so clause and args must grow together.
		for (String eventRef :eventRefs){
			if(!OR_CLAUSE.equals("")){
				OR_CLAUSE +=" OR ";
			}
			OR_CLAUSE += "_eventRef = ?";
			refArgs.add(String.valueOf(eventRef));
		}
		// With an empty list the selection is the empty string, which the query treats as no WHERE
		// clause, so any stored record makes this return true.
		Cursor cur = db.query("_attendanceNotificationRecord", null, OR_CLAUSE, refArgs.toArray(new String[0]), null, null, null);
		if(cur.getCount()>0){
			out = true;
		}
		cur.close();

		//clean up everything about a month old or older
		long tOffset =  2628000000L;
		long currTime = System.currentTimeMillis();
		Long notifiedAt = currTime-tOffset;
		String whereArgs = "_notifyTime < ?";
		String[] args = {notifiedAt.toString()};
		int cleanUp = db.delete("_attendanceNotificationRecord", whereArgs, args);
		Dbg.i("NOTIFY", "Cleaned up "+cleanUp +" notify rows.");
		return out;
	}

	/**
	 * Records that a notification has been shown for an event ref
	 * @param eventRef event reference that was notified
	 * @param timeNotified the time we notified the user on
	 * @return true if the record was inserted
	 */
	public boolean setNotifiedEventRef(String eventRef, long timeNotified){
		ContentValues cv = new ContentValues();
		cv.put("_eventRef", eventRef);
		cv.put("_notifyTime", timeNotified);

		long cur = db.insert("_attendanceNotificationRecord", null, cv);
		// insert returns -1 on failure and a row id otherwise; row ids start at 1, so a value
		// above 0 means a row was written.
		return  (cur>0);
	}

	public void removeNotifiedEventRefs(){
		db.delete("_attendanceNotificationRecord",null,null);
	}

	/**
	 * Inserts a row when the profile has none, otherwise updates the existing one; the lookup and
	 * the write are separate statements, so two concurrent callers can both take the insert
	 * branch.
	 */
	public boolean setAutoCheckInPreference(AttendanceAutoCheckInPreference pref){
		boolean execResult = false;
		AttendanceAutoCheckInPreference currPref = getAttendanceAutoCheckInPreference(pref.getProfileId());
		if(currPref==null){
			//Insert
			execResult = (db.insert("attendanceAutoCheckIn", null, pref.toContentValues())>=0);
		}else{
			//update
			String where = "profileId = ?";
			String[] whereArgs = {pref.getProfileId()};
			int updated = db.update("attendanceAutoCheckIn", pref.toContentValues(), where, whereArgs);
			// False when no row matched, e.g. if the row was deleted after the lookup above.
			execResult = updated>0;
		}
		return execResult;
	}

	/**
	 * Returns null when no row exists for the profile; if several exist only the first is read.
	 */
	public AttendanceAutoCheckInPreference getAttendanceAutoCheckInPreference(String profileId){
		AttendanceAutoCheckInPreference out = null;
		String where = "profileId = ?";
		String[] whereArgs = {profileId};
		Cursor cur = db.query("attendanceAutoCheckIn", null, where, whereArgs, null, null,null);
		if(cur.getCount()>0){
			cur.moveToFirst();
			out = new AttendanceAutoCheckInPreference(cur);
		}
		cur.close();
		return out;
	}

	public boolean removeAttendancePreferences(String profileId){
		String where = "profileId = ?";
		String[] whereArgs = {profileId};
		int changed = db.delete("attendanceAutoCheckIn", where, whereArgs);
		// True only when at least one row was removed, so calling it for a profile with no
		// preference returns false.
		return changed>0;
	}

	/**
	 * Keeps only ASCII letters and spaces: "C++ & Java!" becomes "C  Java". Null gives an empty
	 * string, never null.
	 */
	public static String sanitiseKeywords(String keywords){
		String out ="";
		if(keywords!=null){
			out = keywords.replaceAll("[^a-zA-Z ]", "");
		}
		return out;
	}


	private static class OpenHelper extends SQLiteOpenHelper {

		Context context;
		OpenHelper(Context context) {
			// The number passed here is the schema version; raising it makes SQLiteOpenHelper call
			// onUpgrade for existing databases.
			super(context, "cmdata.db", null, 17);
			this.context=context;
		}

		/**
		 * Creates the Database
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE webCache(url TEXT PRIMARY KEY, content TEXT, lastupdated TEXT, viewid TEXT)");
			db.execSQL("CREATE TABLE codes(code TEXT PRIMARY KEY)");
			db.execSQL("CREATE TABLE maps(id INTEGER PRIMARY KEY, profileid TEXT, code TEXT, desc TEXT, img TEXT, itemorder INT, brLat TEXT, brLong TEXT, tlLat TEXT, tlLong TEXT, upd TEXT, hidecampusmap TEXT)");
			db.execSQL("CREATE TABLE categories(id INTEGER PRIMARY KEY, profileid TEXT, code TEXT, mapCode TEXT, desc TEXT, img TEXT,itemorder INT,  realTimeData TEXT)");
			db.execSQL("CREATE TABLE catlud(keyindex TXT PRIMARY KEY, profileid TEXT, mapCode TEXT, locCode TEXT, lastupdated TEXT)");
			db.execSQL("CREATE TABLE positions(profileid TEXT, county TEXT, desc TEXT, district TEXT, flat TEXT, houseName TEXT, houseNo TEXT, img TEXT, latitude TEXT, locCatDesc TEXT, locCode TEXT, locRef TEXT, longitude TEXT, mapCode TEXT, note TEXT, itemorder INT, posCode TEXT, postCode TEXT, streetname TEXT, town TEXT, imgIcon TEXT, beaconUdid TEXT, beaconMajor TEXT, beaconMinor TEXT, beaconAttendance INTEGER, beaconWebservice INTEGER, beaconWebserviceFrequency TEXT, beaconTouchpoint INTEGER, beaconTouchpointFrequency TEXT)");
			db.execSQL("CREATE TABLE pgitems(id INTEGER PRIMARY KEY, profileid TEXT, desc TEXT, itemNo TEXT, menuCode TEXT, type TEXT, stylesheet TEXT, url TEXT, parentItemNo TEXT, itemorder INT, searchMenuCode TEXT, excludeFromSearch TEXT)");
			db.execSQL("CREATE TABLE pgcontent(id INTEGER PRIMARY KEY, profileid TEXT, itemNo TEXT, content TEXT)");
			db.execSQL("CREATE TABLE pgsearchcontent(id INTEGER PRIMARY KEY, profileid TEXT, itemNo TEXT, content TEXT)");
			db.execSQL("CREATE TABLE pgcss(id INTEGER PRIMARY KEY, profileid TEXT, cssurl TEXT, csscontent TEXT)");
			db.execSQL("CREATE TABLE pgdev(id INTEGER PRIMARY KEY, profileid TEXT, deviceName TEXT, header TEXT, footer TEXT)");
			db.execSQL("CREATE TABLE rsscache(feedcode TEXT, feedurl TEXT, itemorder INT, title TEXT, thumbnail TEXT, pubDate TEXT, category TEXT, itemurl TEXT, lud TEXT)");
			db.execSQL("CREATE TABLE startupData(profileid TEXT PRIMARY KEY, menuLastUpdated TEXT, hpNewsLastUpdated TEXT, advertsLastUpdated TEXT, webUILastUpdated TEXT, webHost TEXT, aboutMenu TEXT, mapsLastUpdated TEXT, latestMapsLastUpdated TEXT, locationsLastUpdated TEXT, latestLocationsLastUpdated TEXT, pocketGuideLastUpdated TEXT, latestPocketGuideLastUpdated TEXT, webUIToolBarLastUpdated TEXT, rssLastUpdated TEXT, currentResourcesLastUpdated TEXT, resourcesLastUpdated TEXT, v3BGroundImage TEXT, v3BGroundImageLastUpdated TEXT, v3GridImage TEXT, v3GridImageLastUpdated TEXT, v3ListImage TEXT, v3ListImageLastUpdated TEXT, v3HeaderImage TEXT,v3HeaderImageLastUpdated TEXT, v3HeaderLogoImage TEXT, v3HeaderLogoImageLastUpdated TEXT, servicesLastUpdated TEXT, notificationLastUpdated TEXT, coloursLastUpdated TEXT, hpiImage TEXT, hpiLastUpdated TEXT, spiImage TEXT, spiLastUpdated TEXT, hmpiImage TEXT, hmpiLastUpdated TEXT, receiveAlerts TEXT, receiveAlertsMessage TEXT, headerBackgroundStartColor TEXT, headerBackgroundMidColor TEXT, headerBackgroundEndColor TEXT, headerBackgroundDirection TEXT, headerBannerSepColor TEXT, feedIndicatorColor TEXT, tileSepColor TEXT, alertCountTextColor TEXT, menuButtonStartColor TEXT, menuButtonMidColor TEXT, menuButtonEndColor TEXT, menuButtonDirection TEXT, backImage TEXT, recentsImage TEXT, headerLogoImage TEXT, headerTextColor TEXT, menuButtonTextColor TEXT, subHeaderStartColor TEXT, subHeaderMidColor TEXT, subHeaderEndColor TEXT, subHeaderDirection TEXT, subHeaderTextColor TEXT, searchImage TEXT, adRotate TEXT, adRandom TEXT, adRssDuration TEXT, positionActionLastUpdated TEXT,web2DataLastUpdated TEXT, web2ProfileDataLastUpdated TEXT, web2Data TEXT, tileStyle TEXT, profileWeb2Data TEXT, profileTileStyle TEXT, searchSuggestionsLastUpdated TEXT, homepageCodeLastUpdated TEXT,favouritesLastUpdated TEXT,lastFavouritesUpdateDate TEXT ,doNotRunNonAppQR TEXT,doNotRunNonAppQRMsg TEXT,distanceSetting TEXT,isPushTTCheckin TEXT)");
			db.execSQL("CREATE TABLE menuitems(id INTEGER PRIMARY KEY, profileid TEXT, aekCode TEXT, desc TEXT, gridImg TEXT, img TEXT, locationCode TEXT, mapCode TEXT, code TEXT, menuRefCode TEXT, itemorder INT, serviceAccessId TEXT, textColor TEXT, menuType TEXT, startColor TEXT, midColor TEXT, endColor TEXT, direction TEXT, web2Data TEXT, tileStyle TEXT, excludeFromRecents TEXT,flowComponent TEXT NULL,excludeFromSearch TEXT)");
			db.execSQL("CREATE TABLE hpnewsitems(id INTEGER PRIMARY KEY, profileid TEXT, dateTimeUpdated TEXT, message TEXT, newsId TEXT, itemorder INT, rssLink TEXT)");
			db.execSQL("CREATE TABLE advertsitems(id INTEGER PRIMARY KEY, profileid TEXT, advertCode TEXT, description TEXT, advertURL TEXT, imageURL TEXT, pocketGuide TEXT, displayDuration TEXT, menuRefCode TEXT, menuCode TEXT, pgCode TEXT, itemorder INT)");
			db.execSQL("CREATE TABLE feedsitems(id INTEGER PRIMARY KEY, profileid TEXT, code TEXT, desc TEXT, url TEXT, img TEXT, itemorder INT)");
			db.execSQL("CREATE TABLE currentresources(id INTEGER PRIMARY KEY, profileid TEXT, desc TEXT, lastupdated TEXT, resid TEXT, type TEXT, url TEXT)");
			db.execSQL("CREATE TABLE latestresources(id INTEGER PRIMARY KEY, profileid TEXT, desc TEXT, lastupdated TEXT, resid TEXT, type TEXT, url TEXT)");
			db.execSQL("CREATE TABLE insightrecords(id INTEGER PRIMARY KEY, profileid TEXT, hittype TEXT, hitdesc TEXT, datetime TEXT)");
			db.execSQL("CREATE TABLE language(id INTEGER PRIMARY KEY, languageid TEXT, text TEXT, uid TEXT)");
			// A row with the same sortoder and tutorialrootcode replaces the earlier one instead
			// of failing.
			db.execSQL("CREATE TABLE tutorialtable(id INTEGER PRIMARY KEY, htmlcontent TEXT,isemptyhtml BOOLEAN, sortoder INTEGER, tutorialrootcode TEXT,UNIQUE(sortoder,tutorialrootcode) ON CONFLICT REPLACE)");
			db.execSQL("CREATE TABLE validvalues(id INTEGER PRIMARY KEY,content TEXT,valuecode TEXT,valueid TEXT,valuetype TEXT)");
			// desc and calType are each unique on their own, so two calendars cannot share either
			// value.
			db.execSQL("CREATE TABLE calendar(id INTEGER PRIMARY KEY,orderID TEXT,desc TEXT unique, calType TEXT unique)");
			db.execSQL("CREATE TABLE calendaritems(id INTEGER PRIMARY KEY,refdate TEXT,itemorder INT, calDate INT, desc1 TEXT, duration TEXT, durationUnit TEXT, end INT, legendCol TEXT, locAdd1 TEXT, locAddPostCode TEXT, locCode TEXT, locWorkTel TEXT, start INT, teacherEmail TEXT, teacherName TEXT, eventRef TEXT, desc2 TEXT, desc3 TEXT, locAdd2 TEXT, calendarName TEXT)");
			db.execSQL("CREATE TABLE calendaritemslud(id INTEGER PRIMARY KEY,refdate TEXT,lud INT)");
			db.execSQL("CREATE TABLE positionAction(id INTEGER PRIMARY KEY, profileid TEXT, locref TEXT,image TEXT,url TEXT, description TEXT,displayDes TEXT,displayImg TEXT,poscode TEXT)");
			db.execSQL("CREATE TABLE positionActionLocation(id INTEGER PRIMARY KEY,locref TEXT UNIQUE,desc TEXT,img TEXT)");
			db.execSQL("CREATE TABLE pgcontentjs (id INTEGER PRIMARY KEY, profileid TEXT, itemNo TEXT, jsurl TEXT)");
			db.execSQL("CREATE TABLE pgjs (id INTEGER PRIMARY KEY, profileid TEXT, jsurl TEXT, jscontent TEXT)");
			db.execSQL("CREATE TABLE wsSearchSuggestions (id INTEGER PRIMARY KEY, profileid TEXT, menucode TEXT, text TEXT)");
			db.execSQL("CREATE TABLE predownload(id INTEGER PRIMARY KEY, profileid TEXT,lastupdate TEXT,downloaddate TEXT,desc TEXT)");

			String createSearchSuggestions = "CREATE TABLE searchSuggestions (_id INTEGER PRIMARY KEY NOT NULL,searchTerm TEXT NOT NULL, menuCode TEXT NULL,profileId TEXT NOT NULL)";
			db.execSQL(createSearchSuggestions);

			String createAlerts ="CREATE TABLE userAlerts (_id INTEGER PRIMARY KEY NOT NULL, _note TEXT NULL, _message TEXT NULL, _code TEXT NULL, _read INTEGER NULL, _date INTEGER NULL, _origdate TEXT NULL)";
			db.execSQL(createAlerts);

			String createStartupFlowTable ="CREATE TABLE startupFlows (flowId TEXT PRIMARY KEY NOT NULL,nativeComponent TEXT NOT NULL,sortOrder INTEGER NOT NULL,stepDescription TEXT NULL,stepPrompt TEXT NULL,menuDescription TEXT NULL,useOnStartUp TEXT NULL,profileId TEXT NULL)";
			db.execSQL(createStartupFlowTable);
			String createFlowStringTable ="CREATE TABLE flowStrings (stringId INTEGER PRIMARY KEY NOT NULL,flowId TEXT NOT NULL,flowKey TEXT NOT NULL,flowDescription TEXT NOT NULL)";
			db.execSQL(createFlowStringTable);
			String createFlowServices = "CREATE TABLE flowServices (serviceId INTEGER PRIMARY KEY NOT NULL,flowId TEXT NOT NULL,keyValue TEXT NULL,description TEXT NULL,requireAddress INTEGER NOT NULL,requirePostcode INTEGER NOT NULL,requireEmail INTEGER NOT NULL,defaultIsOn INTEGER NOT NULL,serviceUrl TEXT NULL,httpUsername TEXT NULL,httpPassword TEXT NULL,captureField TEXT NULL,captureValue TEXT NULL,isOn INT NOT NULL)";
			db.execSQL(createFlowServices);
			String createFlowSchool = "CREATE TABLE flowSchool (_id TEXT PRIMARY KEY NOT NULL,_name TEXT NOT NULL,_address TEXT NULL)";
			db.execSQL(createFlowSchool);
			String createReportCategory="CREATE TABLE reportItCategory (_id INTEGER PRIMARY KEY NOT NULL,description TEXT NULL,sortOrder INTEGER NOT NULL,profileId TEXT NOT NULL)";
			db.execSQL(createReportCategory);
			String createReportEntry ="CREATE TABLE reportItEntry (_id INTEGER PRIMARY KEY NOT NULL,_categoryId INTEGER NOT NULL,sortOrder INTEGER NOT NULL,_type TEXT NULL,description TEXT NULL,_link TEXT NULL,feedbackAlerts INTEGER NOT NULL)";
			db.execSQL(createReportEntry);
			String createReportOption = "CREATE TABLE reportItOption (_id INTEGER PRIMARY KEY NOT NULL,_entryId INTEGER NOT NULL,sortOrder INTEGER NOT NULL,_type TEXT NULL,description TEXT NULL,_mandatory TEXT NULL,_link TEXT NULL)";
			db.execSQL(createReportOption);
			String createReportPersonal ="CREATE TABLE reportItPersonalDetail (_id INTEGER PRIMARY KEY NOT NULL,_entryId INTEGER NOT NULL,sortOrder INTEGER NOT NULL,_value TEXT NULL,_mandatory TEXT NULL,_entry TEXT NULL)";
			db.execSQL(createReportPersonal);
			String createAddressTable = "CREATE TABLE profileAddress (_id INTEGER PRIMARY KEY NOT NULL,profileId TEXT NOT NULL UNIQUE,propertyId TEXT NOT NULL,email TEXT NOT NULL,address TEXT NULL,postCode TEXT NULL,noAddress INTEGER NOT NULL, propertycategory TEXT NULL)";
			db.execSQL(createAddressTable);
			// These helpers create tables used by the methods above; a table not created here is
			// missing on a fresh install.
			createUploadTable(db);
			createUploadBeaconTable(db);
			createLastSeenBeaconTable(db);
			createAttendanceNotificationTable(db);
			createAttendanceAutoPrefTable(db);
		}

		private void createAttendanceAutoPrefTable(SQLiteDatabase db) {
			String createAttendanceAutoTable = "CREATE TABLE attendanceAutoCheckIn (_id INTEGER PRIMARY KEY NOT NULL,profileId TEXT NOT NULL,_autoPreference INTEGER NOT NULL)";
			db.execSQL(createAttendanceAutoTable);

		}

		private void createAttendanceNotificationTable(SQLiteDatabase db) {
			// SQLite ignores the (8) size; the column stores epoch milliseconds as a 64-bit
			// integer and is compared against a millisecond cutoff.
			String createAttendanceNotificationRecord = "CREATE TABLE _attendanceNotificationRecord (_id INTEGER PRIMARY KEY NOT NULL,_eventRef TEXT NOT NULL,_notifyTime INTEGER(8) NOT NULL)";
			db.execSQL(createAttendanceNotificationRecord);
		}

		/**
		 * Called every time the database is opened; creates these tables if they do not exist yet
		 */
		@Override
		public void onOpen(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS rsscache(feedcode TEXT, feedurl TEXT, itemorder INT, title TEXT, thumbnail TEXT, pubDate TEXT, category TEXT, itemurl TEXT, lud TEXT)");

			db.execSQL("CREATE TABLE IF NOT EXISTS calendar(id INTEGER PRIMARY KEY,orderID TEXT,desc TEXT unique,calType TEXT unique)");
			// This definition lacks eventRef, desc2, desc3, locAdd2 and calendarName that onCreate
			// adds, so a table first created here has fewer columns than one from onCreate.
			db.execSQL("CREATE TABLE IF NOT EXISTS calendaritems(id INTEGER PRIMARY KEY,refdate TEXT,itemorder INT, calDate INT, desc1 TEXT, duration TEXT, durationUnit TEXT, end INT, legendCol TEXT, locAdd1 TEXT, locAddPostCode TEXT, locCode TEXT, locWorkTel TEXT, start INT, teacherEmail TEXT, teacherName TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS calendaritemslud(id INTEGER PRIMARY KEY,refdate TEXT,lud INT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS positionAction(id INTEGER PRIMARY KEY, profileid TEXT, locref TEXT,image TEXT,url TEXT, description TEXT,displayDes TEXT,displayImg TEXT,poscode TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS positionActionLocation(id INTEGER PRIMARY KEY,locref TEXT UNIQUE,desc TEXT,img TEXT)");
		}
   }
}
