package com.pelnobex.campusm.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.Html;
import java.util.ArrayList;
import java.util.HashMap;

public class DataHelper {
	private SQLiteDatabase db;
	private SQLiteStatement insertStmt;
	private SQLiteStatement scinsertStmt;
	private SQLiteStatement mapinsertStmt;
	private SQLiteStatement catinsertStmt;
	private SQLiteStatement ludinsertStmt;
	private SQLiteStatement posinsertStmt;
	
	private SQLiteStatement pginsterStmt;
	private SQLiteStatement pgcontentinsterStmt;
	private SQLiteStatement pgsearchcontentupdateStmt;
	private SQLiteStatement pgjscontentinstertStmt;
	private SQLiteStatement pgcssinsterStmt;
	private SQLiteStatement pgdevinsterStmt;
	private SQLiteStatement pgjsinstertStmt;
	private SQLiteStatement rssinsertStmt;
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
	private SQLiteStatement lastUpdateInsertStmt;
	
	private SQLiteStatement profileAddressInsertStmt;
	
	private static Context context;
	private static OpenHelper openhelper;
	
	public DataHelper(Context context) {
		DataHelper.context = context;
		// The OpenHelper is static and shared, so every DataHelper uses the same database helper.
		// Only the context field is replaced on each construction.
		if(DataHelper.openhelper == null){
			DataHelper.openhelper = new OpenHelper(DataHelper.context);
		}
		
		// All statements below are compiled once against this database and reused for every call.
		// Each insert method rebinds every parameter before it runs.
		this.db = openhelper.getWritableDatabase();
		
		// "replace into" deletes any row that clashes on a unique key and inserts the new one.
		// Repeated calls with the same key overwrite the row instead of failing. The plain
		// "insert" statements below do not do this.
		this.insertStmt = this.db.compileStatement("replace into webCache(url, content, lastupdated, viewid) values (?,?,?,?)");
		this.scinsertStmt = this.db.compileStatement("replace into codes(code) values (?)");
		
		this.mapinsertStmt = this.db.compileStatement("insert into maps(profileid, code, desc, img, tlLat, tlLong, brLat, brLong, upd, itemorder,hidecampusmap) values (?,?,?,?,?,?,?,?,?,?,?)");
		this.catinsertStmt = this.db.compileStatement("insert into categories(profileid, code, desc, img, mapCode, itemorder, realTimeData) values (?,?,?,?,?,?,?)");
		this.ludinsertStmt = this.db.compileStatement("replace into catlud(profileid, keyindex, mapCode, locCode, lastupdated) values (?,?,?,?,?)");
		this.posinsertStmt = this.db.compileStatement("insert into positions(profileid, posCode, desc, note, img, imgIcon, mapCode, locCatDesc, locCode, locRef, latitude, longitude, itemorder, houseName, houseNo, flat, streetName, town, district, county, postCode, beaconUdid, beaconMajor, beaconMinor, beaconAttendance, beaconWebservice, beaconWebserviceFrequency, beaconTouchpoint, beaconTouchpointFrequency) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		this.pginsterStmt = this.db.compileStatement("insert into pgitems(profileid, desc, itemNo, menuCode, type, stylesheet, url, parentItemNo, itemorder, searchMenuCode, excludeFromSearch) values (?,?,?,?,?,?,?,?,?,?,?)");
		this.pgcontentinsterStmt = this.db.compileStatement("insert into pgcontent(profileid, itemNo, content) values (?,?,?)");
		this.pgsearchcontentupdateStmt = this.db.compileStatement("UPDATE pgsearchcontent set content = (?) where id = ?");
		this.pgjscontentinstertStmt = this.db.compileStatement("insert into pgcontentjs(profileid, itemNo, jsurl) values (?,?,?)");
		this.pgcssinsterStmt = this.db.compileStatement("insert into pgcss(profileid, cssurl, csscontent) values (?,?,?)");
		this.pgdevinsterStmt = this.db.compileStatement("insert into pgdev(profileid, deviceName, header, footer) values (?,?,?,?)");
		this.pgjsinstertStmt = this.db.compileStatement("insert into pgjs(profileid, jsurl, jscontent) values (?,?,?)");
		this.rssinsertStmt = this.db.compileStatement("replace into rsscache(feedcode, feedurl, itemorder, title, thumbnail, pubDate, category, itemurl, lud) values (?,?,?,?,?,?,?,?,?)");
		this.startupdatainsertStmt = this.db.compileStatement("replace into startupData(profileid, menuLastUpdated, hpNewsLastUpdated, advertsLastUpdated, webUILastUpdated, webHost, aboutMenu, mapsLastUpdated, latestMapsLastUpdated,locationsLastUpdated, latestLocationsLastUpdated, pocketGuideLastUpdated, latestPocketGuideLastUpdated, webUIToolBarLastUpdated, rssLastUpdated, currentResourcesLastUpdated, resourcesLastUpdated,v3BGroundImage, v3BGroundImageLastUpdated,v3GridImage, v3GridImageLastUpdated, v3ListImage, v3ListImageLastUpdated, v3HeaderImage, v3HeaderImageLastUpdated, v3HeaderLogoImage, v3HeaderLogoImageLastUpdated,servicesLastUpdated, notificationLastUpdated, coloursLastUpdated, hpiImage, hpiLastUpdated, spiImage, spiLastUpdated, hmpiImage, hmpiLastUpdated, receiveAlerts, receiveAlertsMessage, headerBackgroundStartColor, headerBackgroundMidColor, headerBackgroundEndColor, headerBackgroundDirection, headerBannerSepColor, feedIndicatorColor, tileSepColor, alertCountTextColor, menuButtonStartColor, menuButtonMidColor, menuButtonEndColor, menuButtonDirection, backImage, recentsImage, headerLogoImage, headerTextColor, menuButtonTextColor, subHeaderStartColor, subHeaderMidColor, subHeaderEndColor, subHeaderDirection, subHeaderTextColor, searchImage, adRotate, adRandom, adRssDuration, positionActionLastUpdated,web2DataLastUpdated, web2ProfileDataLastUpdated, web2Data, tileStyle, profileWeb2Data, profileTileStyle, searchSuggestionsLastUpdated,homepageCodeLastUpdated,favouritesLastUpdated,lastFavouritesUpdateDate,doNotRunNonAppQR,doNotRunNonAppQRMsg,distanceSetting,isPushTTCheckin)values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		this.menuiteminsertStmt = this.db.compileStatement("replace into menuitems(profileid, aekCode, desc, gridImg, img, locationCode, mapCode, code, menuRefCode, itemorder, serviceAccessId, textColor, menuType, startColor, midColor, endColor, direction, web2Data, tileStyle,excludeFromRecents,flowComponent,excludeFromSearch) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		this.hpnewsiteminsertStmt = this.db.compileStatement("insert into hpnewsitems(profileid, dateTimeUpdated, message, newsId, itemorder, rssLink) values (?,?,?,?,?,?)");
		this.advertsiteminsertStmt = this.db.compileStatement("insert into advertsitems(profileid, advertCode, description, advertURL, imageURL, pocketGuide, displayDuration, menuRefCode, menuCode, pgCode, itemorder) values (?,?,?,?,?,?,?,?,?,?,?)");
		this.feedsiteminsertStmt = this.db.compileStatement("insert into feedsitems(profileid, code, desc, url, img, itemorder) values (?,?,?,?,?,?)");
		this.currentresoucesinsertStmt = this.db.compileStatement("insert into currentresources(profileid, desc, lastUpdated, resid, type, url) values (?,?,?,?,?,?)");
		this.latestresoucesinsertStmt = this.db.compileStatement("insert into latestresources(profileid, desc, lastUpdated, resid, type, url) values (?,?,?,?,?,?)");
		this.insightrecordinsertStmt = this.db.compileStatement("insert into insightrecords(profileid, hittype, hitdesc, datetime) values (?,?,?,?)");
	    this.languageinsertStmt = this.db.compileStatement("insert into language(languageid,uid,text) values (?,?,?)");
	    this.tutorialinsertStmt = this.db.compileStatement("replace into tutorialtable(htmlcontent,isemptyhtml,sortoder,tutorialrootcode) values (?,?,?,?)");
	    this.validvaluesinsertStmt = this.db.compileStatement("replace into validvalues(content,valuecode,valueid,valuetype) values (?,?,?,?)");
	    this.calendarinsertStmt = this.db.compileStatement("replace into calendar(orderID,desc,calType) values (?,?,?)");
	    this.calendaritemsinsertStmt = this.db.compileStatement("replace into calendaritems(refdate,itemorder,calDate,desc1,duration,durationUnit,end,legendCol,locAdd1,locAddPostCode,locCode,locWorkTel,start,teacherEmail,teacherName,eventRef,desc2,desc3,locAdd2) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
	    this.calendaritemsludinsertStmt =  this.db.compileStatement("replace into calendaritemslud(refdate, lud) values (?,?)");
	    this.positionActionInsertStmt = this.db.compileStatement("replace into positionAction(profileid, locref, image,url,description,displayDes,displayImg,poscode) values (?,?,?,?,?,?,?,?)");
	    this.positionActionLocationInsertStmt = this.db.compileStatement("replace into positionActionLocation(locref, desc,img) values (?,?,?)");
		this.wsSearchSuggestionInsertStmt = this.db.compileStatement("insert into wsSearchSuggestions(profileid, menucode, text) values (?,?,?)");
		this.lastUpdateInsertStmt = this.db.compileStatement("replace into predownload(profileid,lastupdate,downloaddate,desc) values (?,?,?,?)");
		this.profileAddressInsertStmt = this.db.compileStatement("replace into profileAddress(profileId,propertyId,email,address,postCode,noAddress,propertycategory) values (?,?,?,?,?,?,?)");
		
	}
	
	/**
	 * Exposes the shared writable database, so callers can run their own queries or transactions
	 * on it.
	 */
	public SQLiteDatabase getDb(){
		return this.db;
	}
	
	/**
	 * Returns the row id from executeInsert. A matching unique key replaces the old cache entry.
	 * All four arguments must be non-null.
	 */
	public long insertWebCache(String url, String content, String lastupdated, String viewid) {
		this.insertStmt.bindString(1, url);
		this.insertStmt.bindString(2, content);
		this.insertStmt.bindString(3, lastupdated);
		this.insertStmt.bindString(4, viewid);
		return this.insertStmt.executeInsert();
	}
	
	/**
	 * Returns the row id; a duplicate code replaces the existing row.
	 */
	public long insertAEKToastCode(String code) {
		this.scinsertStmt.bindString(1, code);
		return this.scinsertStmt.executeInsert();
	}
	/**
	 * Inserts one map row for the profile using the shared statement. This method opens no
	 * transaction of its own.
	 */
	public void insertMap(HashMap<String, String> map, String profileid) {
		this.mapinsertStmt.bindString(1, profileid);
		this.mapinsertStmt.bindString(2, map.get("code"));
		this.mapinsertStmt.bindString(3, map.get("desc"));
		this.mapinsertStmt.bindString(4, map.get("img"));
		this.mapinsertStmt.bindString(5, map.get("tlLat"));
		this.mapinsertStmt.bindString(6, map.get("tlLong"));
		this.mapinsertStmt.bindString(7, map.get("brLat"));
		this.mapinsertStmt.bindString(8, map.get("brLong"));
		this.mapinsertStmt.bindString(9, map.get("upd"));
		// The map must contain a numeric "order"; a missing or non-numeric value throws before
		// anything is inserted.
		this.mapinsertStmt.bindLong(10, Long.parseLong(map.get("order")));
		
		Long hide = 0l;
		// Any value containing "Y" counts as true, for example "Y" or "YES". Null or anything else
		// stores 0.
		if(map.get("hideCampusMap") != null && map.get("hideCampusMap").contains("Y")){
			hide = 1l;
		}
		this.mapinsertStmt.bindLong(11, hide);

		this.mapinsertStmt.executeInsert();
	}
	/**
	 * Inserts one location category. Missing keys are stored as "".
	 */
	public void insertCategory(HashMap<String, String> cat, String profileid) {
		//make sure all keys have values
		String[] keys = {"code", "desc", "img", "mapCode", "order", "realTimeData"};
		// bindString throws on null, so missing keys get "" here. This writes into the caller's
		// map. An empty "order" still makes Long.parseLong throw NumberFormatException.
		for(int j = 0; j < keys.length; j++) {
			if(cat.get(keys[j]) == null) {
				cat.put(keys[j], "");
			}
		}
		
		this.catinsertStmt.bindString(1, profileid);
		this.catinsertStmt.bindString(2, cat.get("code"));
		this.catinsertStmt.bindString(3, cat.get("desc"));
		this.catinsertStmt.bindString(4, cat.get("img"));
		this.catinsertStmt.bindString(5, cat.get("mapCode"));
		this.catinsertStmt.bindLong(6, Long.parseLong(cat.get("order")));
		this.catinsertStmt.bindString(7, cat.get("realTimeData"));
		
		this.catinsertStmt.executeInsert();
	}
	/**
	 * Writes the last-updated value for one map/category key, replacing any clashing row.
	 */
	public void insertLocLud(String keyindex, String mapCode, String catCode, String lastupdated, String profileid) {
		this.ludinsertStmt.bindString(1, profileid);
		this.ludinsertStmt.bindString(2, keyindex);
		this.ludinsertStmt.bindString(3, mapCode);
		this.ludinsertStmt.bindString(4, catCode);
		this.ludinsertStmt.bindString(5, lastupdated);
		this.ludinsertStmt.executeInsert();
	}
	/**
	 * Every element must be a HashMap<String,String>; any other type fails the cast with
	 * ClassCastException.
	 */
	public void insertPositions(ArrayList<Object> positions, String profileid) {
		// All positions are inserted in one transaction, so a large list costs one commit instead
		// of one per row.
		this.db.beginTransaction();
		for(int i = 0; i < positions.size(); i++) {
			HashMap<String, String> pos = (HashMap<String, String>)positions.get(i);
			
			//make sure all keys are in here and have values
			String[] keys = {"posCode", "desc", "note", "img", "imgIcon", "mapCode", "locCatDesc", "locCode", "locRef", "latitude", "longitude", "order",
							 "houseName", "houseNo", "flat", "streetName", "town", "district", "county", "postCode", "beaconUdid", "beaconMajor", "beaconMinor",
							 "beaconAttendance", "beaconWebservice", "beaconWebserviceFrequency", "beaconTouchpoint", "beaconTouchpointFrequency"};
			// The keys are filled into each caller's map, so the maps passed in are changed by
			// this call.
			for(int j = 0; j < keys.length; j++) {
				if(pos.get(keys[j]) == null) {
					pos.put(keys[j], "");
				}
			}
			
			this.posinsertStmt.bindString(1, profileid);
			this.posinsertStmt.bindString(2, pos.get("posCode"));
			this.posinsertStmt.bindString(3, pos.get("desc"));
			this.posinsertStmt.bindString(4, pos.get("note"));
			this.posinsertStmt.bindString(5, pos.get("img"));
			this.posinsertStmt.bindString(6, pos.get("imgIcon"));
			this.posinsertStmt.bindString(7, pos.get("mapCode"));
			this.posinsertStmt.bindString(8, pos.get("locCatDesc"));
			this.posinsertStmt.bindString(9, pos.get("locCode"));
			this.posinsertStmt.bindString(10, pos.get("locRef"));
			this.posinsertStmt.bindString(11, pos.get("latitude"));
			this.posinsertStmt.bindString(12, pos.get("longitude"));
			// "order" defaults to "", and Long.parseLong("") throws. Because the transaction is
			// never marked successful in that case, the rows inserted so far in this batch are not
			// committed.
			this.posinsertStmt.bindLong(13, Long.parseLong(pos.get("order")));
			//address stuff
			this.posinsertStmt.bindString(14, pos.get("houseName"));
			this.posinsertStmt.bindString(15, pos.get("houseNo"));
			this.posinsertStmt.bindString(16, pos.get("flat"));
			this.posinsertStmt.bindString(17, pos.get("streetName"));
			this.posinsertStmt.bindString(18, pos.get("town"));
			this.posinsertStmt.bindString(19, pos.get("district"));
			this.posinsertStmt.bindString(20, pos.get("county"));
			this.posinsertStmt.bindString(21, pos.get("postCode"));
			//beacon stuff
			this.posinsertStmt.bindString(22, pos.get("beaconUdid"));
			this.posinsertStmt.bindString(23, pos.get("beaconMajor"));
			this.posinsertStmt.bindString(24, pos.get("beaconMinor"));
			// After the default fill above these values are never null. Only an exact "Y" stores
			// 1; "y", "" or "Yes" store 0.
			this.posinsertStmt.bindLong(25, pos.get("beaconAttendance").equals("Y") ? 1l : 0l);
			this.posinsertStmt.bindLong(26, pos.get("beaconWebservice").equals("Y") ? 1l : 0l);
			this.posinsertStmt.bindString(27, pos.get("beaconWebserviceFrequency"));
			this.posinsertStmt.bindLong(28, pos.get("beaconTouchpoint").equals("Y") ? 1l : 0l);
			this.posinsertStmt.bindString(29, pos.get("beaconTouchpointFrequency"));
			
			this.posinsertStmt.executeInsert();
		}
		this.db.setTransactionSuccessful();
		this.db.endTransaction();
	}
	public void insertPGItem(String profileid, String desc, String itemNo, String menuCode, String type, String stylesheet, String url, String parentItemNo, int order, String searchMenuCode, String excludeFromSearch){
		// Null arguments become "" because bindString rejects null. profileid is not defaulted, so
		// it must be non-null.
		desc = desc == null ? "" : desc;
		itemNo = itemNo == null ? "" : itemNo;
		menuCode = menuCode == null ? "" : menuCode;
		type = type == null ? "" : type;
		stylesheet = stylesheet == null ? "" : stylesheet;
		url = url == null ? "" : url;
		parentItemNo = parentItemNo == null ? "" : parentItemNo;
		searchMenuCode = searchMenuCode == null ? "" : searchMenuCode;
		excludeFromSearch = excludeFromSearch == null ? "" : excludeFromSearch;
		this.pginsterStmt.bindString(1, profileid);
		this.pginsterStmt.bindString(2, desc);
		this.pginsterStmt.bindString(3, itemNo);
		this.pginsterStmt.bindString(4, menuCode);
		this.pginsterStmt.bindString(5, type);
		this.pginsterStmt.bindString(6, stylesheet);
		this.pginsterStmt.bindString(7, url);
		this.pginsterStmt.bindString(8, parentItemNo);
		// order is stored through bindDouble, for example 3 is bound as 3.0.
		this.pginsterStmt.bindDouble(9, (double)order);
		this.pginsterStmt.bindString(10, searchMenuCode);
		this.pginsterStmt.bindString(11, excludeFromSearch);
		this.pginsterStmt.executeInsert();
	}
	/**
	 * All three arguments must be non-null. Rows are only ever added here, so calling this again
	 * for the same item duplicates it.
	 */
	public void insertPGContent(String profileid, String itemNo, String content){
		this.pgcontentinsterStmt.bindString(1, profileid);
		this.pgcontentinsterStmt.bindString(2, itemNo);
		this.pgcontentinsterStmt.bindString(3, content);
		this.pgcontentinsterStmt.executeInsert();
	}
	public void insertPGJSContent(String profileid, String itemNo, String jsurl){
		this.pgjscontentinstertStmt.bindString(1, profileid);
		this.pgjscontentinstertStmt.bindString(2, itemNo);
		this.pgjscontentinstertStmt.bindString(3, jsurl);
		this.pgjscontentinstertStmt.executeInsert();
	}
	public void insertPGCSS(String profileid, String cssurl, String csscontent){
		this.pgcssinsterStmt.bindString(1, profileid);
		this.pgcssinsterStmt.bindString(2, cssurl);
		this.pgcssinsterStmt.bindString(3, csscontent);
		this.pgcssinsterStmt.executeInsert();
	}
	public void insertPGJS(String profileid, String jsurl, String jscontent){
		// Only jscontent is defaulted here; profileid and jsurl must be non-null.
		jscontent = jscontent == null ? "" : jscontent;
		this.pgjsinstertStmt.bindString(1, profileid);
		this.pgjsinstertStmt.bindString(2, jsurl);
		this.pgjsinstertStmt.bindString(3, jscontent);
		this.pgjsinstertStmt.executeInsert();
	}
	public void insertPGDev(String profileid, String deviceName, String header, String footer){
		// header and footer may be null and are stored as ""; profileid and deviceName must be
		// non-null.
		header = header == null ? "" : header;
		footer = footer == null ? "" : footer;
		this.pgdevinsterStmt.bindString(1, profileid);
		this.pgdevinsterStmt.bindString(2, deviceName);
		this.pgdevinsterStmt.bindString(3, header);
		this.pgdevinsterStmt.bindString(4, footer);
		this.pgdevinsterStmt.executeInsert();
	}
	public void createPGSearchContent(String profileid){
		// A null or empty profile id does nothing, so nothing is copied or stripped.
		if(profileid == null || profileid.length() == 0) return;
		String query = "insert into pgsearchcontent "
				+ "(profileid, itemNo, content) "
				+ "select profileid, itemNo, content "
					+ "from pgcontent "
						+ "where profileid = ?";
		// This copies every pgcontent row for the profile into pgsearchcontent. Calling it twice
		// for the same profile copies the rows twice, because nothing here clears earlier rows.
		this.db.execSQL(query, new Object[] { profileid });
		
		//remove tags in content
		int id = 0;
		String content = "null";
		int counter = 0;
		// The transaction starts after the copy above, so that copy is committed on its own. Only
		// the tag-stripping updates are grouped in the batched transactions that follow.
		this.db.beginTransaction();
		Cursor cursor = this.db.query("pgsearchcontent", new String [] {"id", "content"}, "profileid = ?", new String[] { profileid }, null, null, "id");
		// Any exception ends the loop quietly. The cursor is still closed and the open transaction
		// is still committed below, so rows updated before the failure stay changed.
		try {
			if (cursor.moveToFirst()) {
				do {
					id = cursor.getInt(0);
					
					//strip html tags
					content = Html.fromHtml(cursor.getString(1)).toString();
					
					content = content.replaceAll("campusm://", "");
					
					this.pgsearchcontentupdateStmt.bindString(1, content);
					this.pgsearchcontentupdateStmt.bindLong(2, id);
					this.pgsearchcontentupdateStmt.execute();
					
					// commit in batches of 25 updates
					if (counter % 25 == 0) {
						this.db.setTransactionSuccessful();
						this.db.endTransaction();
						this.db.beginTransaction();						
					}
					
					counter++;
				}while (cursor.moveToNext());
		  }
		
		} catch (Exception e) {
			
		}
		
		// The cursor is closed before the last commit, so no cursor stays open across the end of
		// the transaction.
		if (cursor != null && !cursor.isClosed())
		{
			cursor.close();
		}
		
		// This closes whichever transaction was reopened last in the loop, or the first one if the
		// cursor had no rows. It is marked successful even after an exception.
		this.db.setTransactionSuccessful();
		this.db.endTransaction();
	}
	
	/**
	 * Every String argument must be non-null, because bindString rejects null.
	 */
	public void insertRssItem(String feedcode, String feedurl, Integer order, String title, String thumnail, String pubDate, String category, String itemUrl, String lud){
		this.rssinsertStmt.bindString(1, feedcode);
		this.rssinsertStmt.bindString(2, feedurl);
		// The Integer is unboxed, so a null order throws NullPointerException, and the int is then
		// widened to a double for binding.
		this.rssinsertStmt.bindDouble(3, order.intValue());
		this.rssinsertStmt.bindString(4, title);
		this.rssinsertStmt.bindString(5, thumnail);
		this.rssinsertStmt.bindString(6, pubDate);
		this.rssinsertStmt.bindString(7, category);
		this.rssinsertStmt.bindString(8, itemUrl);
		this.rssinsertStmt.bindString(9, lud);
		this.rssinsertStmt.executeInsert();
	}
}
