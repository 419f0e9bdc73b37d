package com.pelnobex.campusm.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Read helpers over the app's SQLite cache. Every method reads columns by their position in its
 * projection array, so a column added to or moved in a projection must be matched in the getString
 * indexes below it.
 */
public class DataHelper {
  private SQLiteDatabase db;

/**
 * Returns null, not an empty list, when the root code has no rows, so callers must check for null
 * before iterating. Rows come back sorted by "sortoder", which is the column name as spelled in
 * the table.
 */
public ArrayList<HashMap<String,Object>> getTutorialHTMLMappings(String pgCode) {
		ArrayList<HashMap<String,Object>> result = null;		
		Cursor cursor = db.query("tutorialtable",
		    new String[] {"htmlcontent","isemptyhtml","sortoder","tutorialrootcode"},
		    "tutorialrootcode = ?",
		    new String[] {pgCode},null,null,"sortoder");
			// The list is created only once a first row exists. That is what makes the no-match
			// result null rather than empty.
			if (cursor.moveToFirst()) {
				result = new ArrayList<HashMap<String,Object>>();
				do {
					HashMap<String,Object> row = new HashMap<String,Object>();
					String htmlContent = cursor.getString(0);
					
					row.put("htmlcontent",htmlContent);
					// This value is stored as a Long, not a String, which is why the row map is
					// typed String to Object. A SQL NULL here reads as 0.
					row.put("isemptyhtml",cursor.getLong(1));
		        result.add(row);
		      } while (cursor.moveToNext());
	    }
      // The cursor from db.query is never null on this path, since moveToFirst was already called
      // on it. The check only guards against closing it twice.
      if (cursor != null && !cursor.isClosed()) {
          cursor.close();
      }
	    return result;
}

/**
 * Returns null when no row matches itemNo and profileid. If several match, only the first one the
 * cursor yields is used.
 */
public String getContentForItemNo(String itemNo,String profileid) {
String content = null;		
Cursor cursor = db.query("pgcontent",
    new String[] {"content"},
    "itemNo = ? AND profileid = ?",
    new String[] {itemNo,profileid},null,null,null);
	if (cursor.moveToFirst()) {
    content = cursor.getString(0);
  }
  if (cursor != null && !cursor.isClosed()) {
      cursor.close();
  }
  return content;
}

/**
 * Unlike the single-value lookups, this returns an empty list, never null, when nothing matches.
 * The URLs come back in whatever order SQLite yields, since no ORDER BY is given.
 */
public ArrayList<String> getJSURLForItemNo(String itemNo,String profileid) {
	ArrayList<String> content = new ArrayList<String>();		
	Cursor cursor = db.query("pgcontentjs",
	    new String[] {"jsurl"},
	    "itemNo = ? AND profileid = ?",
	    new String[] {itemNo,profileid},null,null,null);
		if (cursor.moveToFirst()) {
		do {
			content.add(cursor.getString(0));
	   	} while (cursor.moveToNext());
		} 
    	if (cursor != null && !cursor.isClosed()) {
        	cursor.close();
    	}
	  return content;
	}
	
/**
 * Returns null when the URL is not cached for this profile. The caller has to tell that apart from
 * a stored NULL column, which also reads as null.
 */
public String getCssForURL(String cssurl,String profileid) {
String content = null;		
Cursor cursor = db.query("pgcss",
    new String[] {"csscontent"},
    "cssurl = ? AND profileid = ?",
    new String[] {cssurl,profileid},null,null,null);
	if (cursor.moveToFirst()) {
    content = cursor.getString(0);
  }
  if (cursor != null && !cursor.isClosed()) {
      cursor.close();
  }
  return content;
}

/**
 * Same contract as getCssForURL: null on a miss, and the first row only when there are duplicates.
 */
public String getJSForURL(String jsurl,String profileid) {
String content = null;		
Cursor cursor = db.query("pgjs",
    new String[] {"jscontent"},
    "jsurl = ? AND profileid = ?",
    new String[] {jsurl,profileid},null,null,null);
	if (cursor.moveToFirst()) {
    content = cursor.getString(0);
  }
  if (cursor != null && !cursor.isClosed()) {
      cursor.close();
  }
  return content;
}

/**
 * Returns null when no row matches. Otherwise the map always holds both keys, and either value may
 * be null if its column is NULL.
 */
public HashMap<String,String> getContentForDevice(String deviceName,String profileid) {
HashMap<String,String> content = null;
Cursor cursor = db.query("pgdev",
    new String[] {"header","footer"},
    "deviceName = ? AND profileid = ?",
    new String[] {deviceName,profileid},null,null,null);
	if (cursor.moveToFirst()) {
    content = new HashMap<String,String>();
    content.put("header",cursor.getString(0));
    content.put("footer",cursor.getString(1));
  }
  if (cursor != null && !cursor.isClosed()) {
      cursor.close();
  }
  return content;
}


/**
 * Items are sorted by itemorder, though that column is not returned. The "lud" column is exposed
 * under the key "lastupdated", so callers must use that key, not the column name.
 */
public ArrayList<Object> getFeedCacheItems(String feedcode) {
	    ArrayList<Object> feeditems = new ArrayList<Object>();		
    	Cursor cursor = db.query("rsscache",
    	    new String[] {"feedcode","feedurl","title","thumbnail","pubDate","category","itemurl","lud"},
    	    "feedcode = ?",
    	    new String[] {feedcode},null,null,"itemorder");
    		if (cursor.moveToFirst()) {
    			do {
        			HashMap<String,String> data = new HashMap<String,String>();
    				data.put("feedcode",cursor.getString(0));
    				data.put("feedurl",cursor.getString(1));
    				data.put("title",cursor.getString(2));
    				data.put("thumbnail",cursor.getString(3));
    				data.put("pubDate",cursor.getString(4));
            data.put("category",cursor.getString(5));
            data.put("itemurl",cursor.getString(6));
            // The key differs from the column name "lud" on purpose to match what consumers read.
            // Renaming either side breaks the lookup.
            data.put("lastupdated",cursor.getString(7));
        	  feeditems.add(data);
          } while (cursor.moveToNext());
    	  } 
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return feeditems;
}

public HashMap<String,String> getStartupData(String profileid) {
   HashMap<String,String> startupdata = new HashMap<String,String>();
   startupdata.put("profileid",profileid);
   // The map is seeded with the caller's profileid before the query. If no row matches, the caller
   // still gets a non-null map holding only that key, and every other key reads as absent.
   Cursor cursor = db.query("startupData",
         new String[] {"profileid","menuLastUpdated","hpNewsLastUpdated","advertsLastUpdated",
                  "webUILastUpdated","webHost","aboutMenu","mapsLastUpdated","latestMapsLastUpdated",
                  "locationsLastUpdated","latestLocationsLastUpdated","pocketGuideLastUpdated",
                  "latestPocketGuideLastUpdated","webUIToolBarLastUpdated","rssLastUpdated",
                  "currentResourcesLastUpdated","resourcesLastUpdated","v3BGroundImage",
                  "v3BGroundImageLastUpdated","v3GridImage","v3GridImageLastUpdated",
                  "v3ListImage","v3ListImageLastUpdated","v3HeaderImage","v3HeaderImageLastUpdated",
                  "v3HeaderLogoImage","v3HeaderLogoImageLastUpdated","servicesLastUpdated",
                  "notificationLastUpdated","coloursLastUpdated","hpiImage","hpiLastUpdated",
                  "spiImage","spiLastUpdated","hmpiImage","hmpiLastUpdated","receiveAlerts",
                  "receiveAlertsMessage","headerBackgroundStartColor","headerBackgroundMidColor",
                  "headerBackgroundEndColor","headerBackgroundDirection","headerBannerSepColor",
                  "feedIndicatorColor","tileSepColor","alertCountTextColor","menuButtonStartColor",
                  "menuButtonMidColor","menuButtonEndColor","menuButtonDirection","backImage",
                  "recentsImage","headerLogoImage","headerTextColor","menuButtonTextColor",
                  "subHeaderStartColor","subHeaderMidColor","subHeaderEndColor","subHeaderDirection",
                  "subHeaderTextColor","searchImage","adRotate","adRandom","adRssDuration",
                  "positionActionLastUpdated","web2DataLastUpdated","web2ProfileDataLastUpdated",
                  "web2Data","tileStyle","profileWeb2Data","profileTileStyle",
                  "searchSuggestionsLastUpdated","homepageCodeLastUpdated","favouritesLastUpdated",
                  "lastFavouritesUpdateDate","doNotRunNonAppQR","doNotRunNonAppQRMsg",
                  "distanceSetting","isPushTTCheckin"
                  },
         "profileid = ?",
         new String[] {profileid},null,null,null);
      // Only the first matching row is read. With no ORDER BY, which row that is, when several
      // share a profileid, is left to SQLite.
      if (cursor.moveToFirst()) {
         // This overwrites the seeded profileid with the stored value. The WHERE clause compares
         // the two with "=", so they are equal unless the column's collation is not the default.
         startupdata.put("profileid",cursor.getString(0));
         startupdata.put("menuLastUpdated",cursor.getString(1));
         startupdata.put("hpNewsLastUpdated",cursor.getString(2));
         startupdata.put("advertsLastUpdated",cursor.getString(3));
         startupdata.put("webUILastUpdated",cursor.getString(4));
         startupdata.put("webHost",cursor.getString(5));
         startupdata.put("aboutMenu",cursor.getString(6));
         startupdata.put("mapsLastUpdated",cursor.getString(7));
         startupdata.put("latestMapsLastUpdated",cursor.getString(8));
         startupdata.put("locationsLastUpdated",cursor.getString(9));
         startupdata.put("latestLocationsLastUpdated",cursor.getString(10));
         startupdata.put("pocketGuideLastUpdated",cursor.getString(11));
         startupdata.put("latestPocketGuideLastUpdated",cursor.getString(12));
         startupdata.put("webUIToolBarLastUpdated",cursor.getString(13));
         startupdata.put("rssLastUpdated",cursor.getString(14));
         startupdata.put("currentResourcesLastUpdated",cursor.getString(15));
         startupdata.put("resourcesLastUpdated",cursor.getString(16));
         startupdata.put("v3BGroundImage",cursor.getString(17));
         startupdata.put("v3BGroundImageLastUpdated",cursor.getString(18));
         startupdata.put("v3GridImage",cursor.getString(19));
         startupdata.put("v3GridImageLastUpdated",cursor.getString(20));
         startupdata.put("v3ListImage",cursor.getString(21));
         startupdata.put("v3ListImageLastUpdated",cursor.getString(22));
         startupdata.put("v3HeaderImage",cursor.getString(23));
         startupdata.put("v3HeaderImageLastUpdated",cursor.getString(24));
         startupdata.put("v3HeaderLogoImage",cursor.getString(25));
         startupdata.put("v3HeaderLogoImageLastUpdated",cursor.getString(26));
         startupdata.put("servicesLastUpdated",cursor.getString(27));
         startupdata.put("notificationLastUpdated",cursor.getString(28));
         startupdata.put("coloursLastUpdated",cursor.getString(29));
         startupdata.put("hpiImage",cursor.getString(30));
         startupdata.put("hpiLastUpdated",cursor.getString(31));
         startupdata.put("spiImage",cursor.getString(32));
         startupdata.put("spiLastUpdated",cursor.getString(33));
         startupdata.put("hmpiImage",cursor.getString(34));
         startupdata.put("hmpiLastUpdated",cursor.getString(35));
         startupdata.put("receiveAlerts",cursor.getString(36));
         startupdata.put("receiveAlertsMessage",cursor.getString(37));
         startupdata.put("headerBackgroundStartColor",cursor.getString(38));
         startupdata.put("headerBackgroundMidColor",cursor.getString(39));
         startupdata.put("headerBackgroundEndColor",cursor.getString(40));
         startupdata.put("headerBackgroundDirection",cursor.getString(41));
         startupdata.put("headerBannerSepColor",cursor.getString(42));
         startupdata.put("feedIndicatorColor",cursor.getString(43));
         startupdata.put("tileSepColor",cursor.getString(44));
         startupdata.put("alertCountTextColor",cursor.getString(45));
         startupdata.put("menuButtonStartColor",cursor.getString(46));
         startupdata.put("menuButtonMidColor",cursor.getString(47));
         startupdata.put("menuButtonEndColor",cursor.getString(48));
         startupdata.put("menuButtonDirection",cursor.getString(49));
         startupdata.put("backImage",cursor.getString(50));
         startupdata.put("recentsImage",cursor.getString(51));
         startupdata.put("headerLogoImage",cursor.getString(52));
         startupdata.put("headerTextColor",cursor.getString(53));
         startupdata.put("menuButtonTextColor",cursor.getString(54));
         startupdata.put("subHeaderStartColor",cursor.getString(55));
         startupdata.put("subHeaderMidColor",cursor.getString(56));
         startupdata.put("subHeaderEndColor",cursor.getString(57));
         startupdata.put("subHeaderDirection",cursor.getString(58));
         startupdata.put("subHeaderTextColor",cursor.getString(59));
         startupdata.put("searchImage",cursor.getString(60));
         startupdata.put("adRotate",cursor.getString(61));
         startupdata.put("adRandom",cursor.getString(62));
         startupdata.put("adRssDuration",cursor.getString(63));
         startupdata.put("positionActionLastUpdated",cursor.getString(64));
         startupdata.put("web2DataLastUpdated",cursor.getString(65));
         startupdata.put("web2ProfileDataLastUpdated",cursor.getString(66));
         startupdata.put("web2Data",cursor.getString(67));
         startupdata.put("tileStyle",cursor.getString(68));
         startupdata.put("profileWeb2Data",cursor.getString(69));
         startupdata.put("profileTileStyle",cursor.getString(70));
         startupdata.put("searchSuggestionsLastUpdated",cursor.getString(71));
         startupdata.put("homepageCodeLastUpdated",cursor.getString(72));
         startupdata.put("favouritesLastUpdated",cursor.getString(73));
         startupdata.put("lastFavouritesUpdateDate",cursor.getString(74));
         startupdata.put("doNotRunNonAppQR",cursor.getString(75));
         startupdata.put("doNotRunNonAppQRMsg",cursor.getString(76));
         startupdata.put("distanceSetting",cursor.getString(77));
         // This column is looked up by name, not by position. It is still the last entry in the
         // projection, so its index is 78, straight after distanceSetting at 77.
         startupdata.put("isPushTTCheckin",cursor.getString(cursor.getColumnIndex("isPushTTCheckin")));
      } 
      if (cursor != null && !cursor.isClosed()) {
          cursor.close();
      }
   return startupdata;
}

/**
 * Always returns a map. It is empty when no menu item has this code, so callers test isEmpty or a
 * missing key rather than null. When codes repeat, the lowest itemorder wins.
 */
public HashMap<String,String> getMenuItem(String menuCode) {
	    Cursor cursor = db.query("menuitems",
	        new String[] {"profileid","aekCode","desc","gridImg","img","locationCode","mapCode","code",
	                      "menuRefCode","itemorder","serviceAccessId","textColor",
	                      "menuType","startColor","midColor","endColor",
	                      "direction","web2Data","tileStyle","excludeFromRecents","flowComponent",
	                      "excludeFromSearch"},
	        "code = ?",
	        new String[] {menuCode},null,null,"itemorder");
	        HashMap<String,String> data = new HashMap<String,String>();
	            if (cursor.moveToFirst()) {
						     	data.put("profileid",cursor.getString(0));
						     	data.put("aekCode",cursor.getString(1));
	        				data.put("desc",cursor.getString(2));
	        				data.put("gridImg",cursor.getString(3));
	        				data.put("img",cursor.getString(4));
	        				data.put("locationCode",cursor.getString(5));
	        				data.put("mapCode",cursor.getString(6));
	        				data.put("code",cursor.getString(7));
	        				data.put("menuRefCode",cursor.getString(8));
	        				// The itemorder column is exposed under the key "order" here, as in
	        				// the other menu readers. Keep these keys in step across all of them.
	        				data.put("order",cursor.getString(9));
                    data.put("serviceAccessId",cursor.getString(10));
                    data.put("textColor",cursor.getString(11));
                    data.put("menuType",cursor.getString(12));
                    data.put("startColor",cursor.getString(13));
                    data.put("midColor",cursor.getString(14));
                    data.put("endColor",cursor.getString(15));
                    data.put("direction",cursor.getString(16));
                    data.put("web2Data",cursor.getString(17));
                    data.put("tileStyle",cursor.getString(18));
			    	    data.put("excludeFromRecents",cursor.getString(19));
			    	    data.put("flowComponent",cursor.getString(20));
                    data.put("excludeFromSearch",cursor.getString(21));
	    		  }
	    	cursor.close();
	    return data;
}

/**
 * Identical projection and key mapping to getMenuItem, but the match is on menuRefCode. A
 * reference code may be shared by many items, and only the one with the lowest itemorder is
 * returned.
 */
public HashMap<String,String> getMenuItemFromRefCode(String menuCode) {
	    Cursor cursor = db.query("menuitems",
	        new String[] {"profileid","aekCode","desc","gridImg","img","locationCode","mapCode","code",
	                      "menuRefCode","itemorder","serviceAccessId","textColor",
	                      "menuType","startColor","midColor","endColor",
	                      "direction","web2Data","tileStyle","excludeFromRecents","flowComponent",
	                      "excludeFromSearch"},
	        "menuRefCode = ?",
	        new String[] {menuCode},null,null,"itemorder");
	        HashMap<String,String> data = new HashMap<String,String>();
	            if (cursor.moveToFirst()) {
						     	data.put("profileid",cursor.getString(0));
						     	data.put("aekCode",cursor.getString(1));
	        				data.put("desc",cursor.getString(2));
	        				data.put("gridImg",cursor.getString(3));
	        				data.put("img",cursor.getString(4));
	        				data.put("locationCode",cursor.getString(5));
	        				data.put("mapCode",cursor.getString(6));
	        				data.put("code",cursor.getString(7));
	        				data.put("menuRefCode",cursor.getString(8));
	        				data.put("order",cursor.getString(9));
                    data.put("serviceAccessId",cursor.getString(10));
                    data.put("textColor",cursor.getString(11));
                    data.put("menuType",cursor.getString(12));
                    data.put("startColor",cursor.getString(13));
                    data.put("midColor",cursor.getString(14));
                    data.put("endColor",cursor.getString(15));
                    data.put("direction",cursor.getString(16));
                    data.put("web2Data",cursor.getString(17));
                    data.put("tileStyle",cursor.getString(18));
			    	    data.put("excludeFromRecents",cursor.getString(19));
			    	    data.put("flowComponent",cursor.getString(20));
                    data.put("excludeFromSearch",cursor.getString(21));
	    		  }
	    	cursor.close();
	    return data;
}

/**
 * A null profileid widens the delete to every profile's items with this menuRefCode. Returns the
 * number of rows removed, 0 when none matched.
 */
public int removeMenuItems(String keyword,String profileid) {
	  String whereClause = "menuRefCode = ?";
	  String[] whereArgs =  {keyword};
	  if (profileid != null) {
	    // The placeholder count must stay in step with whereArgs. That is why the array is
	    // rebuilt, not appended to, when the second condition is added.
	    whereClause += " and profileid = ?";
	    whereArgs = new String[] {keyword,profileid};
	  }
	  int out = db.delete("menuitems",whereClause,whereArgs);
	  return out;
}

/**
 * Takes the code of the first menu item, by itemorder, whose mapCode matches.
 */
public String getMenuCodeFromMapCode(String mapCode) {
	    Cursor cursor = db.query("menuitems",
	        new String[] {"code"},
	        "mapCode = ?",
	        new String[] {mapCode},null,null,"itemorder");
	        cursor.moveToFirst();
	    String data = cursor.getString(0);
	    cursor.close();
	    return data;
}

/**
 * Returns an empty list when the profile has no menu items. Each entry is a String-to-String map,
 * typed as Object in the list, so callers cast.
 */
public ArrayList<Object> getMenuItems(String profileid) {
	    ArrayList<Object> menuitems = new ArrayList<Object>();		
    	Cursor cursor = db.query("menuitems",
    	    new String[] {"profileid","aekCode","desc","gridImg","img","locationCode","mapCode","code",
                      "menuRefCode","itemorder","serviceAccessId","textColor",
                      "menuType","startColor","midColor","endColor","direction",
                      "web2Data","tileStyle","excludeFromRecents","flowComponent","excludeFromSearch"},
    	    "profileid = ?",
    	    new String[] {profileid},null,null,"itemorder");
    		if (cursor.moveToFirst()) {
    			do {
        			HashMap<String,String> data = new HashMap<String,String>();
    				data.put("profileid",cursor.getString(0));
    				data.put("aekCode",cursor.getString(1));
    				data.put("desc",cursor.getString(2));
    				data.put("gridImg",cursor.getString(3));
    				data.put("img",cursor.getString(4));
    				data.put("locationCode",cursor.getString(5));
    				data.put("mapCode",cursor.getString(6));
    				data.put("code",cursor.getString(7));
    				data.put("menuRefCode",cursor.getString(8));
    				data.put("order",cursor.getString(9));
            data.put("serviceAccessId",cursor.getString(10));
            data.put("textColor",cursor.getString(11));
            data.put("menuType",cursor.getString(12));
            data.put("startColor",cursor.getString(13));
            data.put("midColor",cursor.getString(14));
            data.put("endColor",cursor.getString(15));
            data.put("direction",cursor.getString(16));
            data.put("web2Data",cursor.getString(17));
            data.put("tileStyle",cursor.getString(18));
            data.put("excludeFromRecents",cursor.getString(19));
            data.put("flowComponent",cursor.getString(20));
            data.put("excludeFromSearch",cursor.getString(21));
        	  menuitems.add(data);
          } while (cursor.moveToNext());
    	  } 
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return menuitems;
}

/**
 * Despite the parameter name, this matches against the menuRefCode column, not the code column. It
 * is true if any row of the profile carries that reference code.
 */
public boolean haveMenuItemWithCode(String profileId, String code) {
    boolean out = false;
    String selection = "menuRefCode = ? AND profileid = ?";
    String[] selectionArgs = {code,profileId};
    // A null projection selects every column. Only the row count is used here.
    Cursor cursor = db.query("menuitems",
        null,
        selection,
        selectionArgs,
        null,
        null,
        null);

    if(cursor.getCount() > 0){
        out = true;
    }

    cursor.close();
    return out;
}

/**
 * The itemorder column appears under the key "sortOrder" here, not "order" as in the menu, advert
 * and feed readers.
 */
public ArrayList<Object> gethpNewsItems(String profileid) {
	    ArrayList<Object> hpNewsitems = new ArrayList<Object>();		
    	Cursor cursor = db.query("hpnewsitems",
    	    new String[] {"profileid","dateTimeUpdated","message","newsId","itemorder","rssLink"},
    	    "profileid = ?",
    	    new String[] {profileid},null,null,"itemorder");
    		if (cursor.moveToFirst()) {
    			do {
        			HashMap<String,String> data = new HashMap<String,String>();
    				data.put("profileid",cursor.getString(0));
    				data.put("dateTimeUpdated",cursor.getString(1));
    				data.put("message",cursor.getString(2));
    				data.put("newsId",cursor.getString(3));
    				data.put("sortOrder",cursor.getString(4));
    				data.put("rssLink",cursor.getString(5));
        		  hpNewsitems.add(data);
          } while (cursor.moveToNext());
    	  } 
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return hpNewsitems;
}

/**
 * Returns an empty list when the profile has no adverts. Values such as displayDuration stay
 * strings, and parsing them is left to the caller.
 */
public ArrayList<Object> getAdvertItems(String profileid) {
	    ArrayList<Object> advertsitems = new ArrayList<Object>();		
    	Cursor cursor = db.query("advertsitems",
    	    new String[] {"profileid","advertCode","description","advertURL","imageURL","pocketGuide","displayDuration","menuRefCode","menuCode","pgCode","itemorder"},
    	    "profileid = ?",
    	    new String[] {profileid},null,null,"itemorder");
    		if (cursor.moveToFirst()) {
    			do {
        			HashMap<String,String> data = new HashMap<String,String>();
    				data.put("profileid",cursor.getString(0));
    				data.put("advertCode",cursor.getString(1));
    				data.put("description",cursor.getString(2));
    				data.put("advertURL",cursor.getString(3));
    				data.put("imageURL",cursor.getString(4));
    				data.put("pocketGuide",cursor.getString(5));
    				data.put("displayDuration",cursor.getString(6));
    				data.put("menuRefCode",cursor.getString(7));
    				data.put("menuCode",cursor.getString(8));
    				data.put("pgCode",cursor.getString(9));
    				data.put("order",cursor.getString(10));
        		  advertsitems.add(data);
          } while (cursor.moveToNext());
    	  } 
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return advertsitems;
}

/**
 * Feed entries are sorted by itemorder and exposed under the key "order". Returns an empty list,
 * never null, when there are no feeds.
 */
public ArrayList<Object> getFeedsItems(String profileid) {
	    ArrayList<Object> feeditems = new ArrayList<Object>();		
    	Cursor cursor = db.query("feedsitems",
    	    new String[] {"profileid","code","desc","url","img","itemorder"},
    	    "profileid = ?",
    	    new String[] {profileid},null,null,"itemorder");
    		if (cursor.moveToFirst()) {
    			do {
        			HashMap<String,String> data = new HashMap<String,String>();
    				data.put("profileid",cursor.getString(0));
    				data.put("code",cursor.getString(1));
    				data.put("desc",cursor.getString(2));
    				data.put("url",cursor.getString(3));
    				data.put("img",cursor.getString(4));
    				data.put("order",cursor.getString(5));
        		  feeditems.add(data);
          } while (cursor.moveToNext());
    	  } 
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return feeditems;
}

}
