package com.pelnobex.campusm.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.calendar.CalendarRootPageData;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.Alert;
import com.pelnobex.councilm.object.FlowService;
import com.pelnobex.councilm.object.FlowString;
import com.pelnobex.councilm.object.StartupFlow;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Wraps one SQLiteDatabase for the app's cached profile data. Most reads return rows as HashMaps
 * keyed by column name, and most deletes are scoped to a profileid. The static context is shared
 * by all instances and must be set before reorderFeeds is called.
 */
public class DataHelper {

    private static Context context;
    private SQLiteDatabase db;

    /**
     * Renumbers the in-memory feed list 1..n by its current list order and rewrites the stored
     * rows for the profile. The code and position arguments are not read here, so the caller must
     * already have moved the entry within cmApp.feeds. An empty list still deletes every stored
     * feed for the profile.
     */
    public void reorderFeeds(String code, int position, String profileid) {
        HashMap<String, String> temp;
        ArrayList<Object> getFeeds = ((cmApp) context.getApplicationContext()).feeds, newFeeds = new ArrayList<Object>();
        for (int newpos = 0; newpos < getFeeds.size(); newpos++) {
            // Each entry is mutated in place, so the "order" values in cmApp.feeds change as well
            // as the stored rows. For example, a three-item list gets orders "1", "2" and "3".
            temp = (HashMap<String, String>) getFeeds.get(newpos);
            temp.put("order", "" + (newpos + 1));
            Dbg.e("NEWSLIST", (newpos + 1) + ": " + temp.get("desc") + ", " + temp.get("order"));
            newFeeds.add(temp);
        }
        // The delete runs before the insert and outside any transaction here, so a failed insert
        // leaves the profile with no feed rows.
        removeAllFeeds(profileid);
        insertFeedsItems(profileid, newFeeds);
    }

    public void removeAllFeeds(String profileid) {

        // With a null profileid, the bound "=" comparison matches no rows, so nothing is deleted.
        db.delete("feedsitems", "profileid = ?", new String[] {profileid});

    }

    public ArrayList<Object> getCurrentResources(String profileid) {
        ArrayList<Object> resources = new ArrayList<Object>();
        // The resid column is returned under the key "id", so callers look it up as "id" rather
        // than "resid".
        Cursor cursor = db.query("currentresources", new String[] {"profileid", "desc", "lastUpdated", "resid", "type",
                "url",}, "profileid = ?", new String[] {profileid}, null, null, null);
        // The cursor is closed only after the loop. An exception thrown while reading a row leaves
        // it open.
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("profileid", cursor.getString(0));
                data.put("desc", cursor.getString(1));
                data.put("lastUpdated", cursor.getString(2));
                data.put("id", cursor.getString(3));
                data.put("type", cursor.getString(4));
                data.put("url", cursor.getString(5));
                resources.add(data);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return resources;
    }

    /**
     * Same row shape as getCurrentResources, but read from latestresources, with resid again
     * mapped to "id".
     */
    public ArrayList<Object> getLatestResources(String profileid) {
        ArrayList<Object> resources = new ArrayList<Object>();
        Cursor cursor = db.query("latestresources", new String[] {"profileid", "desc", "lastUpdated", "resid", "type",
                "url",}, "profileid = ?", new String[] {profileid}, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("profileid", cursor.getString(0));
                data.put("desc", cursor.getString(1));
                data.put("lastUpdated", cursor.getString(2));
                data.put("id", cursor.getString(3));
                data.put("type", cursor.getString(4));
                data.put("url", cursor.getString(5));
                resources.add(data);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return resources;
    }

    public ArrayList<Object> getInsightRecords() {
        ArrayList<Object> insightrecs = new ArrayList<Object>();
        // Reads all profiles at once, ordered by profileid, so records for each profile come out
        // together.
        Cursor cursor = db.query("insightrecords", new String[] {"profileid", "hittype", "hitdesc", "datetime"}, null,
                null, null, null, "profileid");
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("profileid", cursor.getString(0));
                data.put("hittype", cursor.getString(1));
                data.put("hitdesc", cursor.getString(2));
                data.put("datetime", cursor.getString(3));
                insightrecs.add(data);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return insightrecs;
    }


    /**
     * No ORDER BY is given, so rows come back in storage order. orderID is copied as a string and
     * not sorted on.
     */
    public ArrayList<CalendarRootPageData> getCalendarRootData() {
        ArrayList<CalendarRootPageData> result = new ArrayList<CalendarRootPageData>();
        Cursor cursor =
                db.query("calendar", new String[] {"orderID", "desc", "calType"}, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                CalendarRootPageData tmp = new CalendarRootPageData();
                tmp.setOrder(cursor.getString(0));
                tmp.setDesc(cursor.getString(1));
                tmp.setCalType(cursor.getString(2));
                result.add(tmp);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return result;
    }


    /**
     * Only checks for presence: a matching code anywhere in the codes table returns true.
     */
    public boolean aekToastCodeExists(String code) {
        Cursor cursor = db.query("codes", new String[] {"code"}, "code = ?", new String[] {code}, null, null, null);
        boolean exist = false;
        if (cursor.moveToFirst()) {
            exist = true;
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return exist;
    }

    /**
     * Builds one text blob with one line per row, "profileid,menucode,text", each ending in a
     * newline. An empty table gives "". Commas inside values are not escaped, so a text containing
     * a comma cannot be split back into the same fields.
     */
    public String getAllWSSuggestions() {
        String Suggestion = "";
        Cursor cursor =
                db.query("wsSearchSuggestions", new String[] {"profileid", "menucode", "text"}, null, null, null, null,
                        "profileid, menucode");
        if (cursor.moveToFirst()) {
            do {
                // Repeated String concatenation copies the whole result for every field, so the
                // cost grows with the square of the row count.
                Suggestion = Suggestion + cursor.getString(0) + ",";
                Suggestion = Suggestion + cursor.getString(1) + ",";
                Suggestion = Suggestion + cursor.getString(2) + "\n";
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return Suggestion;
    }

    /**
     * Returns up to limit suggestion texts that contain the sanitised term, in alphabetical order.
     * A blank or null menuCode searches across all menus.
     */
    public ArrayList<String> getSearchSuggestions(String term, String profileId, String menuCode, int limit) {

        ArrayList<String> out = new ArrayList<String>();
        String s = sanitiseKeywords(term);
        String menuCodeWhere = "";
        // The term is wrapped as %term%, so it matches anywhere in the text. LIKE wildcards left
        // in s after sanitiseKeywords still act as wildcards.
        String likePattern = "%" + s + "%";
        String[] selectionArgs = new String[] {likePattern};
        if (menuCode != null && !menuCode.equals("")) {
            menuCodeWhere = " AND menuCode = ?";
            // The argument order must follow the placeholders: the pattern first, then menuCode.
            selectionArgs = new String[] {likePattern, menuCode};
        }
        // limit is an int, so concatenating it into the SQL cannot inject text. A negative limit
        // means no limit in SQLite.
        String sql =
                "SELECT text FROM wsSearchSuggestions WHERE text LIKE ? " + menuCodeWhere
                        + " ORDER BY text ASC LIMIT " + limit;
        Cursor getSuggestions = db.rawQuery(sql, selectionArgs);
        if (getSuggestions.getCount() > 0) {
            getSuggestions.moveToFirst();
            while (!getSuggestions.isAfterLast()) {
                out.add(getSuggestions.getString(0));
                getSuggestions.moveToNext();
            }
        }
        getSuggestions.close();
        return out;
    }

    /**
     * Returns one map per predownload row for the profile. An unknown profile gives an empty list.
     */
    public ArrayList<HashMap<String, String>> getLastUpdateTable(String profileid) {
        ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
        Cursor cursor =
                db.query("predownload", new String[] {"profileid", "lastupdate", "downloaddate", "desc"},
                        "profileid = ?", new String[] {profileid}, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> tmp = new HashMap<String, String>();
                tmp.put("profileid", cursor.getString(0));
                tmp.put("lastupdate", cursor.getString(1));
                tmp.put("downloaddate", cursor.getString(2));
                tmp.put("desc", cursor.getString(3));
                result.add(tmp);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }


    /**
     * Clears every location-related table for one profile. The four deletes are separate
     * statements, so a failure partway leaves some tables cleared.
     */
    public void deleteLocationData(String profileid) {
        db.delete("maps", "profileid = ?", new String[] {profileid});
        db.delete("categories", "profileid = ?", new String[] {profileid});
        db.delete("catlud", "profileid = ?", new String[] {profileid});
        db.delete("positions", "profileid = ?", new String[] {profileid});
    }

    /**
     * Deletes positions only where all three keys match. A null argument matches no rows.
     */
    public void deleteMapCatLoc(String profileid, String mapcode, String loccode) {
        db.delete("positions", "profileid = ? AND mapCode = ? AND locCode = ?", new String[] {profileid, mapcode,
                loccode});
    }

    /**
     * The pocket guide data spans seven tables. All of them must be cleared together, or stale
     * pieces remain for the profile.
     */
    public void deletePGData(String profileid) {
        db.delete("pgitems", "profileid = ?", new String[] {profileid});
        db.delete("pgcontent", "profileid = ?", new String[] {profileid});
        db.delete("pgsearchcontent", "profileid = ?", new String[] {profileid});
        db.delete("pgcontentjs", "profileid = ?", new String[] {profileid});
        db.delete("pgjs", "profileid = ?", new String[] {profileid});
        db.delete("pgcss", "profileid = ?", new String[] {profileid});
        db.delete("pgdev", "profileid = ?", new String[] {profileid});
    }

    public void deleteWSSearchSuggestions(String profileid) {
        db.delete("wsSearchSuggestions", "profileid = ?", new String[] {profileid});
    }

    public void deleteLastUpdateTable(String profileid) {
        db.delete("predownload", "profileid = ?", new String[] {profileid});
    }

    public void removeViewId(String viewid) {
        db.delete("webCache", "viewid = ?", new String[] {String.valueOf(viewid)});
    }

    /**
     * Wipes cached startup data for every profile in one transaction, so readers see either all of
     * it or none of it. On an exception, endTransaction is never reached and the transaction stays
     * open.
     */
    public void deleteAllStartupData() {
        db.beginTransaction();

        db.delete("startupData", null, null);
        db.delete("menuitems", null, null);
        db.delete("hpnewsitems", null, null);
        db.delete("advertsitems", null, null);
        db.delete("feedsitems", null, null);
        db.delete("currentresources", null, null);
        db.delete("latestresources", null, null);
        db.delete("wsSearchSuggestions", null, null);
        db.delete("predownload", null, null);

        db.delete("maps", null, null);
        db.delete("categories", null, null);
        db.delete("catlud", null, null);
        db.delete("positions", null, null);

        db.delete("calendaritems", null, null);
        db.delete("calendaritemslud", null, null);

        db.delete("pgitems", null, null);
        db.delete("pgcontent", null, null);
        db.delete("pgsearchcontent", null, null);
        db.delete("pgcontentjs", null, null);
        db.delete("pgjs", null, null);
        db.delete("pgcss", null, null);
        db.delete("pgdev", null, null);
        db.delete("positionAction", null, null);

        // predownload is deleted a second time. The repeat is harmless because the table is
        // already empty by then.
        db.delete("predownload", null, null);

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Deletes without a transaction or profile filter. Pending upload queues are lost along with
     * the rest.
     */
    public void deleteAttendanceData() {
        db.delete("uploadAttendance", null, null);
        db.delete("uploadQueue", null, null);
        db.delete("beaconLastSeen", null, null);
        db.delete("_attendanceNotificationRecord", null, null);
        db.delete("attendanceAutoCheckIn", null, null);
    }

    /**
     * Also drops the calendar root list read by getCalendarRootData. deleteCalendarItemData keeps
     * that list.
     */
    public void deleteCalendarData() {

        db.delete("calendar", null, null);
        db.delete("calendaritems", null, null);
        db.delete("calendaritemslud", null, null);

    }

    public void deleteCalendarItemData() {

        db.delete("calendaritems", null, null);
        db.delete("calendaritemslud", null, null);

    }

    public void removeMenuItems(String profileid) {
        db.delete("menuitems", "profileid = ?", new String[] {String.valueOf(profileid)});
    }

    public void removehpNewsItems(String profileid) {
        db.delete("hpnewsitems", "profileid = ?", new String[] {String.valueOf(profileid)});
    }

    public void removeAdvertsItems(String profileid) {
        db.delete("advertsitems", "profileid = ?", new String[] {String.valueOf(profileid)});
    }

    public void removeFeedsItems(String profileid) {
        db.delete("feedsitems", "profileid = ?", new String[] {String.valueOf(profileid)});
    }

    public void removeCurrentResources(String profileid) {
        db.delete("currentresources", "profileid = ?", new String[] {String.valueOf(profileid)});
    }

    public void removeLatestResources(String profileid) {
        db.delete("latestresources", "profileid = ?", new String[] {String.valueOf(profileid)});
    }

    public void removeCalendarItems() {
        db.delete("calendaritems", null, null);
    }

    public void removeCalendarItemsLUD() {
        db.delete("calendaritemslud", null, null);
    }

    /**
     * The id is bound as text, so the comparison relies on SQLite's column affinity to match a
     * numeric id.
     */
    public void deleteInsightWithId(long inid) {
        db.delete("insightrecords", "id = ?", new String[] {"" + inid});
    }

    public void deleteAllInsight() {
        db.delete("insightrecords", null, null);
    }

    public void deleteAllAEK() {
        db.delete("webCache", null, null);
        db.delete("codes", null, null);
    }

    public void deleteAllLanguagePack() {
        db.delete("language", null, null);
    }

    public void deleteValidValueTable() {
        db.delete("validvalues", null, null);
    }

    public void removeFeedCode(String feedcode) {
        db.delete("rsscache", "feedcode = ?", new String[] {String.valueOf(feedcode)});
    }

    /**
     * Sets each listed LastUpdated column in the profile's startupData row to 2000-01-01, so every
     * section looks outdated and is fetched again.
     */
    public void resetLUDForProfile(String profileId, boolean clearLastUpdatedDates) {
        // This is read before the update so that existing maps, locations, pocket guide and
        // resources dates can be moved back rather than reset. A profile without a row gives an
        // update that changes nothing.
        HashMap<String, String> currentData = getStartupData(profileId);
        ContentValues args = new ContentValues();
        args.put("menuLastUpdated", "2000-01-01T00:00:00+00:00");
        args.put("rssLastUpdated", "2000-01-01T00:00:00+00:00");
        args.put("advertsLastUpdated", "2000-01-01T00:00:00+00:00");
        args.put("servicesLastUpdated", "2000-01-01T00:00:00+00:00");
        args.put("coloursLastUpdated", "2000-01-01T00:00:00+00:00");
        args.put("webUILastUpdated", "2000-01-01T00:00:00+00:00");
        args.put("webUIToolbarLastUpdated", "2000-01-01T00:00:00+00:00");
        args.put("spiLastUpdated", "2000-01-01T00:00:00+00:00");
        args.put("hpiLastUpdated", "2000-01-01T00:00:00+00:00");
        args.put("hmpiLastUpdated", "2000-01-01T00:00:00+00:00");
        args.put("v3HeaderImageLastUpdated", "2000-01-01T00:00:00+00:00");
        args.put("v3BGroundImageLastUpdated", "2000-01-01T00:00:00+00:00");
        args.put("v3ListImageLastUpdated", "2000-01-01T00:00:00+00:00");
        args.put("v3GridImageLastUpdated", "2000-01-01T00:00:00+00:00");
        args.put("v3HeaderLogoImageLastUpdated", "2000-01-01T00:00:00+00:00");
        args.put("hpNewsLastUpdated", "2000-01-01T00:00:00+00:00");
        args.put("notificationLastUpdated", "2000-01-01T00:00:00+00:00");
        args.put("web2DataLastUpdated", "2000-01-01T00:00:00+00:00");
        args.put("web2ProfileDataLastUpdated", "2000-01-01T00:00:00+00:00");
        args.put("searchSuggestionsLastUpdated", "2000-01-01T00:00:00+00:00");
        args.put("favouritesLastUpdated", "2000-01-01T00:00:00+00:00");
        args.put("homepageCodeLastUpdated", "2000-01-01T00:00:00+00:00");
        // When this flag is set, these four dates are moved back by one hour instead of to 2000.
        // For example, 10:00 becomes 09:00, which keeps them just older than the stored value
        // without forcing a full reload. When the flag is false, these four columns are left
        // unchanged.
        if (clearLastUpdatedDates) {
            if (currentData.containsKey("mapsLastUpdated")) {
                Calendar mapsCal = DateHelper.getCalFromString(currentData.get("mapsLastUpdated"));
                // Calendar.HOUR with a negative amount rolls back across midnight and day
                // boundaries as needed.
                mapsCal.add(Calendar.HOUR, -1);
                args.put("mapsLastUpdated", DateHelper.getTimeStamp(mapsCal));
            } else {
                args.put("mapsLastUpdated", "2000-01-01T00:00:00+00:00");
            }

            if (currentData.containsKey("locationsLastUpdated")) {
                Calendar locsDate = DateHelper.getCalFromString(currentData.get("locationsLastUpdated"));
                locsDate.add(Calendar.HOUR, -1);
                args.put("locationsLastUpdated", DateHelper.getTimeStamp(locsDate));
            } else {
                args.put("locationsLastUpdated", "2000-01-01T00:00:00+00:00");
            }

            if (currentData.containsKey("pocketGuideLastUpdated")) {
                Calendar pgDate = DateHelper.getCalFromString(currentData.get("pocketGuideLastUpdated"));
                pgDate.add(Calendar.HOUR, -1);
                args.put("pocketGuideLastUpdated", DateHelper.getTimeStamp(pgDate));
            } else {
                args.put("pocketGuideLastUpdated", "2000-01-01T00:00:00+00:00");
            }

            if (currentData.containsKey("resourcesLastUpdated")) {
                Calendar resDate = DateHelper.getCalFromString(currentData.get("resourcesLastUpdated"));
                resDate.add(Calendar.HOUR, -1);
                args.put("resourcesLastUpdated", DateHelper.getTimeStamp(resDate));
            } else {
                args.put("resourcesLastUpdated", "2000-01-01T00:00:00+00:00");
            }

        }
        db.update("startupData", args, "profileid = ?", new String[] {profileId});

    }

    /**
     * Returns the most recent search terms first, since they are ordered by _id descending, capped
     * at limit. DISTINCT applies to all three columns, so the same term repeated with the same
     * menu and profile appears once.
     */
    public ArrayList<String> getSearchHistory(String menuCode, String profileId, int limit) {

        ArrayList<String> out = new ArrayList<String>();
        String[] columns = {"searchTerm", "menuCode", "profileId"};
        String selection = "profileId = ?";
        String[] selectionArgs = {profileId};
        if (menuCode != null && !menuCode.equals("")) {

            selection = selection + " AND menuCode = ?";
            selectionArgs = new String[] {profileId, menuCode};
        }
        Cursor getSuggestions =
                db.query(true, "searchSuggestions", // 1. table
                        columns, // 2. column names
                        selection, // 3. selections
                        selectionArgs, // 4. selection args
                        null, // 5. group by
                        null, // 6. having
                        "_id DESC", // 7. order by
                        "" + limit); // 8. limit

        if (getSuggestions.getCount() > 0) {
            getSuggestions.moveToFirst();
            while (!getSuggestions.isAfterLast()) {
                out.add(getSuggestions.getString(0));
                getSuggestions.moveToNext();
            }
        }
        getSuggestions.close();
        return out;


    }

    /**
     * Matching uses "=", so a null menuCode never matches. Terms stored with a null menuCode are
     * therefore never removed here.
     */
    public boolean removeSearchTermIfExists(String term, String profileId, String menuCode) {
        String whereClause = "searchTerm = ? AND profileId = ? AND menuCode = ?";
        String[] whereArgs = {term, profileId, menuCode};
        int result = db.delete("searchSuggestions", whereClause, whereArgs);
        return result > 0;
    }

    /**
     * Empty or null terms are ignored. An empty menuCode is stored as null, so history queries
     * without a menu filter still see it.
     */
    public void insertSearchHistory(String term, String profileId, String menuCode) {

        if (term == null || term.equals(""))
            return;
        if (menuCode != null) {
            if (menuCode.equals("")) {
                menuCode = null;
            }
        }

        // The old copy is removed before inserting so that the term gets a new, higher _id and
        // moves to the top of the history. This relies on the removal matching. With a null
        // menuCode it does not, and duplicates accumulate.
        removeSearchTermIfExists(term, profileId, menuCode);
        ContentValues inVals = new ContentValues();
        inVals.put("searchTerm", term);
        inVals.put("menuCode", menuCode);
        inVals.put("profileId", profileId);

        db.insert("searchSuggestions", null, inVals);
    }

    public ArrayList<StartupFlow> getStartupFlows(String profileId) {
        return getStartupFlows(profileId, null);
    }

    /**
     * Same as getStartupFlows with only a profile filter. A null profileId returns flows for all
     * profiles.
     */
    public ArrayList<StartupFlow> getStartupFlowsWithId(String profileId) {

        ArrayList<StartupFlow> out = new ArrayList<StartupFlow>();
        String selection = null;
        String[] selectionArgs = null;
        if (profileId != null) {
            selection = "profileId = ?";
            selectionArgs = new String[] {profileId};
        }
        Cursor getSF = db.query("startupFlows", null, selection, selectionArgs, null, null, "sortOrder ASC");
        if (getSF.getCount() > 0) {
            getSF.moveToFirst();
            while (!getSF.isAfterLast()) {
                ContentValues values = new ContentValues();
                // The columns are read by position, not by name. This relies on the startupFlows
                // column order being flowId, nativeComponent, sortOrder, stepDescription,
                // stepPrompt, menuDescription, useOnStartUp, profileId.
                values.put("flowId", getSF.getString(0));
                values.put("nativeComponent", getSF.getString(1));
                values.put("sortOrder", getSF.getInt(2));
                values.put("stepDescription", getSF.getString(3));
                values.put("stepPrompt", getSF.getString(4));
                values.put("menuDescription", getSF.getString(5));
                values.put("useOnStartUp", getSF.getString(6));
                values.put("profileId", getSF.getString(7));

                StartupFlow newFlow = new StartupFlow(values);
                // Each flow issues two more queries, so loading n flows costs 2n+1 queries.
                newFlow.setFlowStrings(getFlowStrings(newFlow.getFlowId()));
                newFlow.setFlowServices(getFlowServices(newFlow.getFlowId()));

                out.add(newFlow);
                getSF.moveToNext();
            }
        }
        getSF.close();
        return out;
    }

    /**
     * nativeComponent is applied only when profileId is also given. With a null profileId, every
     * flow in the table is returned.
     */
    public ArrayList<StartupFlow> getStartupFlows(String profileId, String nativeComponent) {
        ArrayList<StartupFlow> out = new ArrayList<StartupFlow>();
        String selection = null;
        String[] selectionArgs = null;
        if (nativeComponent != null && profileId != null) {
            selection = "profileId = ? AND nativeComponent = ?";
            selectionArgs = new String[] {profileId, nativeComponent};
        }
        else if (profileId != null) {
            selection = "profileId = ?";
            selectionArgs = new String[] {profileId};
        }
        Cursor getSF = db.query("startupFlows", null, selection, selectionArgs, null, null, "sortOrder ASC");
        if (getSF.getCount() > 0) {
            getSF.moveToFirst();
            while (!getSF.isAfterLast()) {
                ContentValues values = new ContentValues();
                values.put("flowId", getSF.getString(0));
                values.put("nativeComponent", getSF.getString(1));
                values.put("sortOrder", getSF.getInt(2));
                values.put("stepDescription", getSF.getString(3));
                values.put("stepPrompt", getSF.getString(4));
                values.put("menuDescription", getSF.getString(5));
                values.put("useOnStartUp", getSF.getString(6));
                values.put("profileId", getSF.getString(7));

                StartupFlow newFlow = new StartupFlow(values);
                newFlow.setFlowStrings(getFlowStrings(newFlow.getFlowId()));
                newFlow.setFlowServices(getFlowServices(newFlow.getFlowId()));

                out.add(newFlow);
                getSF.moveToNext();
            }
        }
        getSF.close();
        return out;
    }

    /**
     * Inserts all alerts in one transaction, which also avoids a per-row commit. A null list does
     * nothing.
     */
    public void insertAlerts(ArrayList<Alert> alerts) {
        if (alerts != null) {
            db.beginTransaction();
            for (Alert a : alerts) {
                db.insert("userAlerts", null, a.toContentValues());
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Inserts the provided StartupFlows into the database in one transaction, then
     * inserts their flow strings and flow services.
     *
     * @param flows
     *            The list of StartupFlow objects to insert
     *
     * @return always true
     */
    public boolean insertStartupFlows(ArrayList<StartupFlow> flows) {
        ArrayList<FlowString> strings = new ArrayList<FlowString>();
        ArrayList<FlowService> services = new ArrayList<FlowService>();
        db.beginTransaction();
        for (StartupFlow f : flows) {
            db.insert("startupFlows", null, f.toContentValues());
            strings.addAll(f.getFlowStrings());
            services.addAll(f.getFlowServices());
        }
        // The flow strings and services are inserted after this commit, so a failure in those
        // inserts leaves the flows stored without their children.
        db.setTransactionSuccessful();
        db.endTransaction();
        insertFlowStrings(strings);
        insertFlowServices(services);
        return true;
    }

    /**
     * Updates the provided StartupFlows in the database in one transaction, then
     * updates the flow services of each flow that has them.
     *
     * @param flows
     *            The list of StartupFlow objects to update
     *
     * @return always true
     */
    public boolean updateStartupFlows(ArrayList<StartupFlow> flows) {
        db.beginTransaction();
        for (StartupFlow f : flows) {
            db.update("startupFlows", f.toContentValues(), "flowId = ?", new String[] {f.getFlowId()});
        }
        db.setTransactionSuccessful();
        // Each flow's services are updated only when its list is non-null. Flow strings are not
        // updated here.
        db.endTransaction();

        for (StartupFlow f : flows) {
            if (f.getFlowServices() != null) {
                updateFlowServices(f.getFlowServices());
            }
        }
        return true;
    }

}
