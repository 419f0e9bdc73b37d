package com.pelnobex.campusm.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/*
 * Local SQLite data store: table and column name constants, the SQL insert and
 * update statements, and the shared database fields used to open and write it.
 */
public class DataHelper {

    private final static String HPNEWSITEMTABLE_NAME = "hpnewsitems";
    private final static String PGCSSTABLE_NAME = "pgcss";
    private final static String PGDEVTABLE_NAME = "pgdev";
    private final static String TUTORIALTABLE_NAME = "tutorialtable";
    private final static String ADVERTSITEMTABLE_NAME = "advertsitems";
    private final static String FEEDSITEMTABLE_NAME = "feedsitems";
    private final static String CURRENTRESOURCESTABLE_NAME = "currentresources";
    private final static String LATESTRESOURCESTABLE_NAME = "latestresources";
    private final static String LAST_UPDATE_TABLE_NAME = "predownload";
    private static final String STARTUPDATATABLE_NAME = "startupData";
    private static final String INSIGHTRECTABLE_NAME = "insightrecords";
    private static final String LANGUAGETABLE_NAME = "language";
    private static final String SCTABLE_NAME = "codes";
    private static final String CATTABLE_NAME = "categories";
    private static final String LUDTABLE_NAME = "catlud";
    private static final String POSTABLE_NAME = "positions";
    private static final String MAPTABLE_NAME = "maps";
    private static final String WCTABLE_NAME = "webCache";
    private static final String PGTABLE_NAME = "pgitems";
    private static final String PGCONTENTTABLE_NAME = "pgcontent";
    private static final String PGJSCONTENTTABLE_NAME = "pgcontentjs";
    private static final String PGSEARCHCONTENTTABLE_NAME = "pgsearchcontent";
    private static final String RSSCACHETABLE_NAME = "rsscache";
    private static final String MENUITEMTABLE_NAME = "menuitems";
    private static final String CALENDARTABLE_NAME = "calendar";
    private static final String CALENDARITEMSTABLE_NAME = "calendaritems";
    private static final String CALENDARITEMSLUDTABLE_NAME = "calendaritemslud";
    private static final String POSITIONACTIONS_TABLE_NAME = "positionAction";
    private static final String POSITIONACTION_LOCATION_TABLE_NAME = "positionActionLocation";
    private static final String WSSEARCHSUGGESTIONSTABLE_NAME = "wsSearchSuggestions";
    private static final String VALIDVALUETABLE_NAME = "validvalues";
    public static final String TABLE_PROFILE_ADDRESS = "profileAddress";
    public static final String TABLE_SUGGESTIONS = "searchSuggestions";

    /**
     * "replace into" deletes any row that clashes on a unique key or primary key and then inserts
     * the new one, so a second write for the same key overwrites the first. Which columns count as
     * the key is set by the table definition, not here.
     */
    private final static String LAST_UPDATE_INSERT = "replace into " + LAST_UPDATE_TABLE_NAME + "(profileid,lastupdate,downloaddate,desc) values (?,?,?,?)";

    /**
     * Statements that use plain "insert into" add a new row on every call. Callers must clear the
     * old rows for a profile first, or a refresh will leave duplicates. Also, a clash on a unique
     * constraint makes the insert fail rather than replace the row.
     */
    private final static String HPNEWSITEMINSERT = "insert into " + HPNEWSITEMTABLE_NAME + "(profileid, dateTimeUpdated, message, newsId, itemorder, rssLink) values (?,?,?,?,?,?)";
    private final static String PGCSSINSERT = "insert into " + PGCSSTABLE_NAME + "(profileid, cssurl, csscontent) values (?,?,?)";
    private final static String PGDEVINSERT = "insert into " + PGDEVTABLE_NAME + "(profileid, deviceName, header, footer) values (?,?,?,?)";
    /**
     * SQLiteStatement bind indexes start at 1 and follow this column list, so index 1 is
     * htmlcontent and index 4 is tutorialrootcode. Changing the order of these columns shifts the
     * meaning of every bind call written against this statement.
     */
    private final static String TUTORIALINSERT = "replace into " + TUTORIALTABLE_NAME + "(htmlcontent,isemptyhtml,sortoder,tutorialrootcode) values (?,?,?,?)";
    private final static String ADVERTSITEMINSERT = "insert into " + ADVERTSITEMTABLE_NAME + "(profileid, advertCode, description, advertURL, imageURL, pocketGuide, displayDuration, menuRefCode, menuCode, pgCode, itemorder) values (?,?,?,?,?,?,?,?,?,?,?)";
    private final static String FEEDSSITEMINSERT = "insert into " + FEEDSITEMTABLE_NAME + "(profileid, code, desc, url, img, itemorder) values (?,?,?,?,?,?)";
    private final static String INSIGHTRECINSERT = "insert into " + INSIGHTRECTABLE_NAME + "(profileid, hittype, hitdesc, datetime) values (?,?,?,?)";
    private final static String LANGUAGEINSERT = "insert into " + LANGUAGETABLE_NAME + "(languageid,uid,text) values (?,?,?)";
    private final static String CURRENTRESINSERT = "insert into " + CURRENTRESOURCESTABLE_NAME + "(profileid, desc, lastUpdated, resid, type, url) values (?,?,?,?,?,?)";
    private final static String LATESTRESINSERT = "insert into " + LATESTRESOURCESTABLE_NAME + "(profileid, desc, lastUpdated, resid, type, url) values (?,?,?,?,?,?)";
    /**
     * The number of "?" placeholders must equal the number of listed columns, here 29. The beacon
     * columns at the end match the COLUMN_BEACON_* names further down. Any column added to this
     * list needs its own "?" and its own bind index.
     */
    private final static String POSINSERT = "insert into " + POSTABLE_NAME + "(profileid, posCode, desc, note, img, imgIcon, mapCode, locCatDesc, locCode, locRef, latitude, longitude, itemorder, houseName, houseNo, flat, streetName, town, district, county, postCode, beaconUdid, beaconMajor, beaconMinor, beaconAttendance, beaconWebservice, beaconWebserviceFrequency, beaconTouchpoint, beaconTouchpointFrequency) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    private final static String CATINSERT = "insert into " + CATTABLE_NAME + "(profileid, code, desc, img, mapCode, itemorder, realTimeData) values (?,?,?,?,?,?,?)";
    /**
     * The catlud rows are replaced rather than appended. A fresh last-updated value for the same
     * key therefore supersedes the old one instead of adding a second row.
     */
    private final static String LUDINSERT = "replace into " + LUDTABLE_NAME + "(profileid, keyindex, mapCode, locCode, lastupdated) values (?,?,?,?,?)";
    private final static String MAPINSERT = "insert into " + MAPTABLE_NAME + "(profileid, code, desc, img, tlLat, tlLong, brLat, brLong, upd, itemorder,hidecampusmap) values (?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * Only a code is stored. Because the statement replaces, writing the same code twice still
     * leaves a single row, as long as code is unique in the table.
     */
    private final static String SCINSERT = "replace into " + SCTABLE_NAME + "(code) values (?)";
    /**
     * This is a web cache keyed by the table's unique columns. Each refetch of a URL replaces the
     * cached content and lastupdated together.
     */
    private final static String WCINSERT = "replace into " + WCTABLE_NAME + "(url, content, lastupdated, viewid) values (?,?,?,?)";
    private final static String PGINSERT = "insert into " + PGTABLE_NAME + "(profileid, desc, itemNo, menuCode, type, stylesheet, url, parentItemNo, itemorder, searchMenuCode, excludeFromSearch) values (?,?,?,?,?,?,?,?,?,?,?)";
    private final static String PGCONTENTINSERT = "insert into " + PGCONTENTTABLE_NAME + "(profileid, itemNo, content) values (?,?,?)";
    private final static String PGJSTABLE_NAME = "pgjs";
    private final static String PGJSINSERT = "insert into " + PGJSTABLE_NAME + "(profileid, jsurl, jscontent) values (?,?,?)";
    private final static String PGJSCONTENTINSERT = "insert into " + PGJSCONTENTTABLE_NAME + "(profileid, itemNo, jsurl) values (?,?,?)";
    private final static String RSSINSERT = "replace into " + RSSCACHETABLE_NAME + "(feedcode, feedurl, itemorder, title, thumbnail, pubDate, category, itemurl, lud) values (?,?,?,?,?,?,?,?,?)";
    /**
     * This is one wide row of startup settings per key. The column list is split across many
     * concatenated strings, so the separating commas and spaces at the joins matter: a missing
     * comma merges two column names. The "?" count in the values list must match the total column
     * count. isPushTTCheckin at the end is the same name as COLUMN_STARTUP_TIMETABLE_PUSH_ACTIVE.
     */
    private final static String STARTUPDATAINSERT = "replace into " + STARTUPDATATABLE_NAME +
            "(profileid, menuLastUpdated, hpNewsLastUpdated, advertsLastUpdated, webUILastUpdated, webHost, aboutMenu, mapsLastUpdated, latestMapsLastUpdated," +
            "locationsLastUpdated, latestLocationsLastUpdated, pocketGuideLastUpdated, latestPocketGuideLastUpdated, webUIToolBarLastUpdated, rssLastUpdated," +
            " currentResourcesLastUpdated, resourcesLastUpdated," +
            "v3BGroundImage, v3BGroundImageLastUpdated," +
            "v3GridImage, v3GridImageLastUpdated, v3ListImage, v3ListImageLastUpdated, v3HeaderImage, v3HeaderImageLastUpdated, v3HeaderLogoImage, v3HeaderLogoImageLastUpdated," +
            "servicesLastUpdated, notificationLastUpdated, coloursLastUpdated," +
            " hpiImage, hpiLastUpdated, spiImage, spiLastUpdated, hmpiImage, hmpiLastUpdated, receiveAlerts, receiveAlertsMessage," +
            " headerBackgroundStartColor, headerBackgroundMidColor, headerBackgroundEndColor, headerBackgroundDirection, headerBannerSepColor, feedIndicatorColor, tileSepColor, alertCountTextColor," +
            " menuButtonStartColor, menuButtonMidColor, menuButtonEndColor, menuButtonDirection, backImage, recentsImage, headerLogoImage, headerTextColor, menuButtonTextColor," +
            " subHeaderStartColor, subHeaderMidColor, subHeaderEndColor, subHeaderDirection, subHeaderTextColor, searchImage," +
            " adRotate, adRandom, adRssDuration, positionActionLastUpdated,web2DataLastUpdated, web2ProfileDataLastUpdated, web2Data, tileStyle, profileWeb2Data, profileTileStyle, searchSuggestionsLastUpdated," +
            "homepageCodeLastUpdated," +
            "favouritesLastUpdated,lastFavouritesUpdateDate,doNotRunNonAppQR,doNotRunNonAppQRMsg,distanceSetting,isPushTTCheckin)" +
            "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * This statement lists 22 columns with 22 placeholders. Keep the two lists the same length
     * when adding a menu field.
     */
    private final static String MENUITEMINSERT = "replace into " + MENUITEMTABLE_NAME + "(profileid, aekCode, desc, gridImg, img, locationCode, mapCode, code, menuRefCode, itemorder, serviceAccessId, textColor, menuType, startColor, midColor, endColor, direction, web2Data, tileStyle,excludeFromRecents,flowComponent,excludeFromSearch) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    private final static String CALENDARINSERT = "replace into " + CALENDARTABLE_NAME + "(orderID,desc,calType) values (?,?,?)";
    /**
     * Calendar items are replaced rather than appended. Reloading a date's items overwrites rows
     * whose unique key already exists, but rows that are absent from the new data stay in the
     * table.
     */
    private final static String CALENDARITEMSINSERT = "replace into " + CALENDARITEMSTABLE_NAME + "(refdate,itemorder,calDate,desc1,duration,durationUnit,end,legendCol,locAdd1,locAddPostCode,locCode,locWorkTel,start,teacherEmail,teacherName,eventRef,desc2,desc3,locAdd2) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * This holds one last-updated value per refdate, used alongside calendaritems.
     */
    private final static String CALENDARITEMSLUDINSERT = "replace into " + CALENDARITEMSLUDTABLE_NAME + "(refdate, lud) values (?,?)";

    private static final String POSITIONACTION_INSERT = "replace into "+POSITIONACTIONS_TABLE_NAME+"(profileid, locref, image,url,description,displayDes,displayImg,poscode) values (?,?,?,?,?,?,?,?)";
    /**
     * This is the only UPDATE statement here. Bind index 1 is the new content and index 2 is the
     * row id. If no row has that id, nothing changes and no error is raised.
     */
    private static final String PGSEARCHCONTENTUPDATE = "UPDATE " + PGSEARCHCONTENTTABLE_NAME + " set content = (?) where id = ?";
    private final static String POSITIONACION_LOCATION_INSERT = "replace into "+POSITIONACTION_LOCATION_TABLE_NAME+"(locref, desc,img) values (?,?,?)";
    /**
     * The table name is qualified with the class name, but it resolves to the same private
     * constant as the other statements.
     */
    private final static String WSSEARCHSUGGESTIONS_INSERT = "insert into "+DataHelper.WSSEARCHSUGGESTIONSTABLE_NAME+"(profileid, menucode, text) values (?,?,?)";
    private final static String VALIDVALUEINSERT = "replace into " + VALIDVALUETABLE_NAME + "(content,valuecode,valueid,valuetype) values (?,?,?,?)";
    /**
     * Unlike the other inserts, the column profileId is written in camel case here. SQLite matches
     * column names case-insensitively, so this still resolves to the same column.
     */
    private final static String SUGGESTIONINSERT = "insert into " + TABLE_SUGGESTIONS + " (searchTerm,menuCode,profileId) values (?,?,?)";
    /**
     * These public column names are meant for queries and ContentValues built outside this class.
     * Renaming one also renames the column that callers read.
     */
    public static final String COLUMN_PROFILE_ID = "profileId";
    public static final String COLUMN_PROPERTY_ID = "propertyId";
    public static final String COLUMN_USER_SERVER_EMAIL = "email";
    /**
     * Note that PROFILE_ADDRESS_INSERT writes a column named "address", and
     * COLUMN_ADDRESS_TABLE_ADDRESS also holds "address". Check which constant a query uses before
     * relying on either one.
     */
    public static final String COLUMN_ADDRESS = "_address";
    public static final String COLUMN_POSTCODE = "postCode";
    public static final String COLUMN_NO_ADDRESS = "noAddress";
    public static final String COLUMN_PROPERTYCATEGORY = "propertycategory";
    /**
     * The profile address row is replaced on each save, so one write replaces the previous address
     * for the same unique key.
     */
    private final static String PROFILE_ADDRESS_INSERT = "replace into "+TABLE_PROFILE_ADDRESS+"(profileId,propertyId,email,address,postCode,noAddress,propertycategory) values (?,?,?,?,?,?,?)";
    public static final String COLUMN_ADDRESS_TABLE_PROFILE_ID = "profileId";
    public static final String COLUMN_ADDRESS_TABLE_ADDRESS = "address";
    public static final String COLUMN_UPLOAD_QUEUE_ID = "_queueId";
    public static final String COLUMN_UPLOAD_TYPE = "_uploadType";
    public static final String COLUMN_UPLOAD_ADDED_DATE = "_addedDate";
    public static final String COLUMN_IDENTIFIER = "_identifier";

    /**
     * Each field holds a statement compiled against db. A SQLiteStatement is tied to the
     * connection it was compiled on, so these need recompiling whenever db is reopened.
     */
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
    /**
     * db is per instance, while openhelper and context below are static and shared by every
     * DataHelper. Opening a second instance therefore reuses the same helper and context.
     */
    private SQLiteDatabase db;
    private static OpenHelper openhelper;
    /**
     * A static Context outlives any single screen. Holding an Activity here would keep that
     * Activity reachable for as long as this class is loaded.
     */
    private static Context context;

    public static final String COLUMN_STEPPROMPT = "stepPrompt";
    public static final String COLUMN_STEPDESCRIPTION = "stepDescription";
    public static final String COLUMN_KEYVALUES = "keyValue";
    public static final String COLUMN_CAPTUREFIELD = "captureField";
    public static final String COLUMN_MANDATORY = "_mandatory";
    public static final String COLUMN_CAPTUREVALUE = "captureValue";
    public static final String COLUMN_DATE = "_date";
    public static final String COLUMN_NOTE = "_note";
    public static final String COLUMN_SERVICEID = "serviceId";
    public static final String COLUMN_BEACON_ATTENDANCE = "beaconAttendance";
    public static final String COLUMN_BEACON_MAJOR = "beaconMajor";
    public static final String COLUMN_BEACON_MINOR = "beaconMinor";
    public static final String COLUMN_BEACON_WEBSERVICE = "beaconWebservice";
    public static final String COLUMN_BEACON_TOUCHPOINT = "beaconTouchpoint";
    public static final String COLUMN_BEACON_WEBSERVICE_FREQUENCY = "beaconWebserviceFrequency";
    public static final String COLUMN_BEACON_TOUCHPOINT_FREQUENCY = "beaconTouchpointFrequency";
    public static final String COLUMN_BEACON_UUID = "beaconUdid";
    /**
     * This is the file name of the database inside the app's private database directory. Changing
     * it starts with an empty store, leaving the old file behind.
     */
    private static final String DATABASE_NAME = "cmdata.db";
    public static final String TABLE_ALERTS = "userAlerts";
    public static final String TABLE_ATTENDANCE_NOTIFICATION = "_attendanceNotificationRecord";
    /**
     * SQLiteOpenHelper compares this number with the version stored in the file and calls its
     * upgrade path when the stored version is lower. Raise it whenever a table or column above
     * changes, or existing installs will keep the old schema.
     */
    private static final int DATABASE_VERSION = 17;
    public static final String TABLE_UPLOAD_QUEUE = "uploadQueue";
    public static final String TABLE_UPLOAD_ATTENDANCE = "uploadAttendance";

    public static final String TABLE_STARTUPFLOWS = "startupFlows";
    public static final String TABLE_FLOWSERVICES = "flowServices";
    public static final String TABLE_FLOWSTRINGS = "flowStrings";

    public static final String COLUMN_TYPE = "_type";
    public static final String COLUMN_ENTRY = "_entry";
    public static final String COLUMN_VALUE = "_value";
    public static final String COLUMN_LINK = "_link";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_FLOWID = "flowId";
    public static final String TABLE_FLOWSCHOOL = "flowSchool";
    public static final String COLUMN_NAME = "_name";
    public static final String COLUMN_NOTIFY_TIME = "_notifyTime";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_FEEDBACK_ALERTS = "feedbackAlerts";
    /**
     * This column is written as the last field of STARTUPDATAINSERT, so the two names must stay in
     * step.
     */
    public static final String COLUMN_STARTUP_TIMETABLE_PUSH_ACTIVE = "isPushTTCheckin";
    public static final String COLUMN_AUTO_PREFERENCE = "_autoPreference";
    public static final String COLUMN_BEACON_LAST_SEEN = "_lastSeen";

    public static final String TABLE_ATTENDANCE_AUTO_CHECKIN = "attendanceAutoCheckIn";
    public static final String TABLE_BEACON_LAST_SEEN = "beaconLastSeen";
    public static final String TABLE_REPORTIT_CATEGORY = "reportItCategory";
    public static final String TABLE_REPORTIT_ENTRY = "reportItEntry";
    public static final String TABLE_REPORTIT_OPTION = "reportItOption";
    public static final String TABLE_REPORTIT_PERSONALDETAIL = "reportItPersonalDetail";

    public static final String COLUMN_CATEGORYID = "_categoryId";
    public static final String COLUMN_CODE = "_code";
    public static final String COLUMN_DEFAULTISON = "defaultIsOn";
    public static final String COLUMN_ENTRYID = "_entryId";
    public static final String COLUMN_FLOWDESCRIPTION = "flowDescription";
    public static final String COLUMN_FLOWKEY = "flowKey";
    public static final String COLUMN_HTTPPASSWORD = "httpPassword";
    public static final String COLUMN_HTTPUSERNAME = "httpUsername";
    public static final String COLUMN_ISON = "isOn";
    public static final String COLUMN_LOCATION_EVENTREF = "_eventRef";
    public static final String COLUMN_MENUDESCRIPTION = "menuDescription";
    public static final String COLUMN_MENU_CODE = "menuCode";
    public static final String COLUMN_MESSAGE = "_message";
    public static final String COLUMN_NATIVECOMPONENT = "nativeComponent";
    public static final String COLUMN_ORIGINAL_DATE = "_origdate";
    public static final String COLUMN_READ = "_read";
    public static final String COLUMN_REQUIREADDRESS = "requireAddress";
    public static final String COLUMN_REQUIREEMAIL = "requireEmail";
    public static final String COLUMN_REQUIREPOSTCODE = "requirePostcode";
    public static final String COLUMN_SERVICE_URL = "serviceUrl";
    public static final String COLUMN_SORTORDER = "sortOrder";
    public static final String COLUMN_STRINGID = "stringId";
    public static final String COLUMN_TERM = "searchTerm";
    public static final String COLUMN_USEONSTARTUP = "useOnStartUp";

    public static final String COLUMN_UPBEACON_CALENDAR_DESCRIPTION = "_calDescription";
    public static final String COLUMN_UPBEACON_CALENDAR_END = "_calEnd";
    public static final String COLUMN_UPBEACON_CALENDAR_ID = "_calendarId";
    public static final String COLUMN_UPBEACON_CALENDAR_START = "_calStart";
    public static final String COLUMN_UPBEACON_CALENDAR_TITLE = "_eventTitle";
    public static final String COLUMN_UPBEACON_CHECKDATE = "_checkDate";
    public static final String COLUMN_UPBEACON_CHECKEDIN = "_isCheckedIn";
    public static final String COLUMN_UPBEACON_CHECKMETHOD = "_checkMethod";
    public static final String COLUMN_UPBEACON_CHECKTYPE = "_checkType";
    public static final String COLUMN_UPBEACON_DEVICE_ID = "_deviceId";
    public static final String COLUMN_UPBEACON_ENDTIME = "_endTime";
    public static final String COLUMN_UPBEACON_EVENT_DESCRIPTION = "_eventDescription";
    public static final String COLUMN_UPBEACON_EVENT_END = "_eventEnd";
    public static final String COLUMN_UPBEACON_EVENT_ID = "_eventId";
    public static final String COLUMN_UPBEACON_EVENT_START = "_eventStart";
    public static final String COLUMN_UPBEACON_LATITUDE = "_locationLatitude";
    public static final String COLUMN_UPBEACON_LOCID = "_locationId";
    public static final String COLUMN_UPBEACON_LOCREF = "_locationRef";
    public static final String COLUMN_UPBEACON_LONGITUDE = "_locationLongitude";
    public static final String COLUMN_UPBEACON_ORGCODE = "_orgCode";
    public static final String COLUMN_UPBEACON_PERSON_ID = "_personId";
    public static final String COLUMN_UPBEACON_PRECISION = "_locationPrecision";
    public static final String COLUMN_UPBEACON_PROFILE_ID = "_profileId";
    public static final String COLUMN_UPBEACON_UPLOADED = "_uploadedStatus";
    public static final String COLUMN_UPBEACON_WAS_QUEUED = "_wasQueued";

}
