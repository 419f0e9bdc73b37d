/*
 * Keeps an Android app's downloaded content for each profile in one SQLite file and returns it,
 * mostly as HashMaps of column text or as model objects built from cursors. Each constructor opens
 * the file through one static OpenHelper, which creates the schema or walks older versions up to
 * 17, and then compiles reusable SQLiteStatements whose positional parameters the insert methods
 * bind in column order. Bulk loaders wrap their rows in a transaction, readers run one query and
 * copy each row by index or by name before closing the cursor, and most deletes are scoped by
 * profile id. Pocket guide search chains lookups by menu code, item number and parent item number,
 * while the attendance methods keep upload queues, beacon sightings and notification records. A
 * few static helpers translate language-pack keys, sanitise search keywords and convert maps to
 * and from XML.
 */
package com.pelnobex.campusm.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.preference.PreferenceManager;
import android.text.Html;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.calendar.CalendarRootPageData;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.Alert;
import com.pelnobex.campusm.object.AttendanceAutoCheckInPreference;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.object.queue.QueueItem;
import com.pelnobex.campusm.recent.PositionActionLocation;
import com.pelnobex.councilm.object.FlowService;
import com.pelnobex.councilm.object.FlowString;
import com.pelnobex.councilm.object.LocationBeacon;
import com.pelnobex.councilm.object.ProfileAddress;
import com.pelnobex.councilm.object.ReportItCategory;
import com.pelnobex.councilm.object.ReportItEntry;
import com.pelnobex.councilm.object.ReportItOption;
import com.pelnobex.councilm.object.ReportItPersonalDetail;
import com.pelnobex.councilm.object.School;
import com.pelnobex.councilm.object.StartupFlow;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/*
 * Local SQLite data store: table and column name constants, the SQL insert and
 * update statements, and the shared database fields used to open and write it.
 *
 * Writes app data into SQLite through prepared statements bound by 1-based position. Each key
 * array below must list its keys in the same order as the columns of the matching insert
 * statement, since key index j is bound to parameter j + 1.
 *
 * Read helpers over the app's SQLite cache. Every method reads columns by their position in its
 * projection array, so a column added to or moved in a projection must be matched in the getString
 * indexes below it.
 *
 * Wraps one SQLiteDatabase for the app's cached profile data. Most reads return rows as HashMaps
 * keyed by column name, and most deletes are scoped to a profileid. The static context is shared
 * by all instances and must be set before reorderFeeds is called.
 */
public class DataHelper {

    /**
     * Table names. The SQL strings below embed these names, but the constructor's statements and
     * nearly every query further down spell the same names as plain literals, so renaming a table
     * means editing those literals as well as the constant.
     */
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
     * predownload has no unique column besides id, so this REPLACE never meets a conflict and acts
     * as a plain insert. deleteLastUpdateTable and deleteAllStartupData are the methods here that
     * clear its rows.
     */
    private final static String LAST_UPDATE_INSERT = "replace into " + LAST_UPDATE_TABLE_NAME + "(profileid,lastupdate,downloaddate,desc) values (?,?,?,?)";

    /**
     * These statement strings record each table's bind order. The constructor compiles its own
     * literal copies of the same SQL rather than these constants, so a change to a column list has
     * to be made in both places to keep them in step.
     */
    private final static String HPNEWSITEMINSERT = "insert into " + HPNEWSITEMTABLE_NAME + "(profileid, dateTimeUpdated, message, newsId, itemorder, rssLink) values (?,?,?,?,?,?)";
    private final static String PGCSSINSERT = "insert into " + PGCSSTABLE_NAME + "(profileid, cssurl, csscontent) values (?,?,?)";
    private final static String PGDEVINSERT = "insert into " + PGDEVTABLE_NAME + "(profileid, deviceName, header, footer) values (?,?,?,?)";
    /**
     * tutorialtable is declared UNIQUE(sortoder, tutorialrootcode) ON CONFLICT REPLACE, so storing
     * a page with the same root code and sort order again replaces the earlier page instead of
     * adding a second one.
     */
    private final static String TUTORIALINSERT = "replace into " + TUTORIALTABLE_NAME + "(htmlcontent,isemptyhtml,sortoder,tutorialrootcode) values (?,?,?,?)";
    private final static String ADVERTSITEMINSERT = "insert into " + ADVERTSITEMTABLE_NAME + "(profileid, advertCode, description, advertURL, imageURL, pocketGuide, displayDuration, menuRefCode, menuCode, pgCode, itemorder) values (?,?,?,?,?,?,?,?,?,?,?)";
    private final static String FEEDSSITEMINSERT = "insert into " + FEEDSITEMTABLE_NAME + "(profileid, code, desc, url, img, itemorder) values (?,?,?,?,?,?)";
    private final static String INSIGHTRECINSERT = "insert into " + INSIGHTRECTABLE_NAME + "(profileid, hittype, hitdesc, datetime) values (?,?,?,?)";
    private final static String LANGUAGEINSERT = "insert into " + LANGUAGETABLE_NAME + "(languageid,uid,text) values (?,?,?)";
    private final static String CURRENTRESINSERT = "insert into " + CURRENTRESOURCESTABLE_NAME + "(profileid, desc, lastUpdated, resid, type, url) values (?,?,?,?,?,?)";
    private final static String LATESTRESINSERT = "insert into " + LATESTRESOURCESTABLE_NAME + "(profileid, desc, lastUpdated, resid, type, url) values (?,?,?,?,?,?)";
    /**
     * Twenty-nine columns and twenty-nine placeholders. insertPositions binds them by position
     * from 1 to 29, so a new column needs a new placeholder here and a new bind at the matching
     * index there.
     */
    private final static String POSINSERT = "insert into " + POSTABLE_NAME + "(profileid, posCode, desc, note, img, imgIcon, mapCode, locCatDesc, locCode, locRef, latitude, longitude, itemorder, houseName, houseNo, flat, streetName, town, district, county, postCode, beaconUdid, beaconMajor, beaconMinor, beaconAttendance, beaconWebservice, beaconWebserviceFrequency, beaconTouchpoint, beaconTouchpointFrequency) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    private final static String CATINSERT = "insert into " + CATTABLE_NAME + "(profileid, code, desc, img, mapCode, itemorder, realTimeData) values (?,?,?,?,?,?,?)";
    /**
     * catlud makes keyindex its primary key, so writing the same keyindex again overwrites its
     * profile, map code, category code and last-updated value in one step.
     */
    private final static String LUDINSERT = "replace into " + LUDTABLE_NAME + "(profileid, keyindex, mapCode, locCode, lastupdated) values (?,?,?,?,?)";
    private final static String MAPINSERT = "insert into " + MAPTABLE_NAME + "(profileid, code, desc, img, tlLat, tlLong, brLat, brLong, upd, itemorder,hidecampusmap) values (?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * codes has code as its primary key, so storing a code that is already present replaces that
     * row instead of adding a duplicate.
     */
    private final static String SCINSERT = "replace into " + SCTABLE_NAME + "(code) values (?)";
    /**
     * webCache is keyed on url, so each url holds a single cached page, and a new write replaces
     * content, date and view id together.
     */
    private final static String WCINSERT = "replace into " + WCTABLE_NAME + "(url, content, lastupdated, viewid) values (?,?,?,?)";
    private final static String PGINSERT = "insert into " + PGTABLE_NAME + "(profileid, desc, itemNo, menuCode, type, stylesheet, url, parentItemNo, itemorder, searchMenuCode, excludeFromSearch) values (?,?,?,?,?,?,?,?,?,?,?)";
    private final static String PGCONTENTINSERT = "insert into " + PGCONTENTTABLE_NAME + "(profileid, itemNo, content) values (?,?,?)";
    private final static String PGJSTABLE_NAME = "pgjs";
    private final static String PGJSINSERT = "insert into " + PGJSTABLE_NAME + "(profileid, jsurl, jscontent) values (?,?,?)";
    private final static String PGJSCONTENTINSERT = "insert into " + PGJSCONTENTTABLE_NAME + "(profileid, itemNo, jsurl) values (?,?,?)";
    /**
     * rsscache has no unique column, so REPLACE never finds a conflict here and each call appends
     * a row. removeFeedCode deletes a feed's rows by feedcode.
     */
    private final static String RSSINSERT = "replace into " + RSSCACHETABLE_NAME + "(feedcode, feedurl, itemorder, title, thumbnail, pubDate, category, itemurl, lud) values (?,?,?,?,?,?,?,?,?)";
    /**
     * startupData is keyed on profileid, so REPLACE swaps the whole row for that profile. The 79
     * columns listed here must stay in the same order as the key array in insertStartupData and
     * the projection indexes in getStartupData.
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
     * menuitems is keyed only on its id column, so REPLACE adds a row on every call; the
     * removeMenuItems methods are what clear earlier rows for a profile or a reference code.
     */
    private final static String MENUITEMINSERT = "replace into " + MENUITEMTABLE_NAME + "(profileid, aekCode, desc, gridImg, img, locationCode, mapCode, code, menuRefCode, itemorder, serviceAccessId, textColor, menuType, startColor, midColor, endColor, direction, web2Data, tileStyle,excludeFromRecents,flowComponent,excludeFromSearch) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * calendar declares desc and calType each unique on its own, so REPLACE removes any existing
     * row that shares either value before inserting. Two calendars with different descriptions but
     * the same calType cannot both be kept.
     */
    private final static String CALENDARINSERT = "replace into " + CALENDARTABLE_NAME + "(orderID,desc,calType) values (?,?,?)";
    /**
     * Nineteen placeholders. insertCalendarItems uses this statement only for the placeholder row
     * of a date with no items; real items go in through db.insert with ContentValues.
     */
    private final static String CALENDARITEMSINSERT = "replace into " + CALENDARITEMSTABLE_NAME + "(refdate,itemorder,calDate,desc1,duration,durationUnit,end,legendCol,locAdd1,locAddPostCode,locCode,locWorkTel,start,teacherEmail,teacherName,eventRef,desc2,desc3,locAdd2) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * calendaritemslud has no unique refdate, so each call adds a row, and getCalendarLUDItems
     * folds rows that share a refdate into one map entry.
     */
    private final static String CALENDARITEMSLUDINSERT = "replace into " + CALENDARITEMSLUDTABLE_NAME + "(refdate, lud) values (?,?)";

    /**
     * positionAction has only the id key, so REPLACE behaves as a plain insert;
     * insertPositionAction empties the table before writing each batch.
     */
    private static final String POSITIONACTION_INSERT = "replace into "+POSITIONACTIONS_TABLE_NAME+"(profileid, locref, image,url,description,displayDes,displayImg,poscode) values (?,?,?,?,?,?,?,?)";
    /**
     * Rewrites one pgsearchcontent row's text by its id. createPGSearchContent binds the stripped
     * text as parameter 1 and the row id as parameter 2.
     */
    private static final String PGSEARCHCONTENTUPDATE = "UPDATE " + PGSEARCHCONTENTTABLE_NAME + " set content = (?) where id = ?";
    /**
     * positionActionLocation declares locref UNIQUE, so REPLACE keeps one description and image
     * per location reference, the last one written.
     */
    private final static String POSITIONACION_LOCATION_INSERT = "replace into "+POSITIONACTION_LOCATION_TABLE_NAME+"(locref, desc,img) values (?,?,?)";
    private final static String WSSEARCHSUGGESTIONS_INSERT = "insert into "+DataHelper.WSSEARCHSUGGESTIONSTABLE_NAME+"(profileid, menucode, text) values (?,?,?)";
    /**
     * validvalues is keyed only on id, so REPLACE adds a row on each call; deleteValidValueTable
     * clears the whole table.
     */
    private final static String VALIDVALUEINSERT = "replace into " + VALIDVALUETABLE_NAME + "(content,valuecode,valueid,valuetype) values (?,?,?,?)";
    private final static String SUGGESTIONINSERT = "insert into " + TABLE_SUGGESTIONS + " (searchTerm,menuCode,profileId) values (?,?,?)";
    public static final String COLUMN_PROFILE_ID = "profileId";
    public static final String COLUMN_PROPERTY_ID = "propertyId";
    public static final String COLUMN_USER_SERVER_EMAIL = "email";
    /**
     * Names the flowSchool address column. The profileAddress table's address column is the
     * separate constant COLUMN_ADDRESS_TABLE_ADDRESS.
     */
    public static final String COLUMN_ADDRESS = "_address";
    public static final String COLUMN_POSTCODE = "postCode";
    public static final String COLUMN_NO_ADDRESS = "noAddress";
    public static final String COLUMN_PROPERTYCATEGORY = "propertycategory";
    /**
     * profileAddress declares profileId UNIQUE, so REPLACE overwrites the stored address for a
     * profile rather than adding a second one.
     */
    private final static String PROFILE_ADDRESS_INSERT = "replace into "+TABLE_PROFILE_ADDRESS+"(profileId,propertyId,email,address,postCode,noAddress,propertycategory) values (?,?,?,?,?,?,?)";
    public static final String COLUMN_ADDRESS_TABLE_PROFILE_ID = "profileId";
    public static final String COLUMN_ADDRESS_TABLE_ADDRESS = "address";
    /**
     * Column names of the uploadQueue table built in createUploadTable; getAttendanceUploadQueue
     * joins its _queueId to uploadAttendance._id.
     */
    public static final String COLUMN_UPLOAD_QUEUE_ID = "_queueId";
    public static final String COLUMN_UPLOAD_TYPE = "_uploadType";
    public static final String COLUMN_UPLOAD_ADDED_DATE = "_addedDate";
    public static final String COLUMN_IDENTIFIER = "_identifier";

    /**
     * Each statement field is compiled once in the constructor and rebound on every call. A
     * compiled statement keeps its bound values between executions, so a method must bind every
     * parameter it depends on each time.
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
     * The writable database obtained from the shared helper; every read and write in this class
     * goes through this one handle.
     */
    private SQLiteDatabase db;
    /**
     * Static, so the first DataHelper built in the process creates the helper and every later
     * instance reuses it, together with the context that was passed that first time.
     */
    private static OpenHelper openhelper;
    /**
     * Static and overwritten by every constructor. The timetable, feed reordering and startup-flow
     * methods read it to reach the application object and the default shared preferences.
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
     * OpenHelper passes the same file name as a literal rather than reading this constant.
     */
    private static final String DATABASE_NAME = "cmdata.db";
    public static final String TABLE_ALERTS = "userAlerts";
    /**
     * Holds the attendance event references that have already raised a notification;
     * hasNotifiedForEventRefs reads it and prunes old rows on each call.
     */
    public static final String TABLE_ATTENDANCE_NOTIFICATION = "_attendanceNotificationRecord";
    /**
     * OpenHelper passes 17 as a literal rather than this constant. onUpgrade's last cumulative
     * block covers oldVersion up to 16, so moving past 17 means changing that literal and adding a
     * step for version 17.
     */
    private static final int DATABASE_VERSION = 17;
    /**
     * uploadQueue lists pending uploads in arrival order, while uploadAttendance holds the
     * attendance check records that the queue's _queueId values point to.
     */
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
     * The last startupData column. getStartupData reads it by name, while every other column there
     * is read by position.
     */
    public static final String COLUMN_STARTUP_TIMETABLE_PUSH_ACTIVE = "isPushTTCheckin";
    public static final String COLUMN_AUTO_PREFERENCE = "_autoPreference";
    /**
     * Millisecond timestamp column of beaconLastSeen, read back by name in getLastTimeBeaconSeen.
     */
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

    /**
     * Column names of uploadAttendance as created in createUploadBeaconTable.
     */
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


	/**
	 * Opens the shared database and compiles every reusable statement. Construction does disk
	 * work, because getWritableDatabase may create or upgrade the schema before returning.
	 */
	public DataHelper(Context context) {
		// The static field is set before the helper check, so a first construction hands this same
		// context to the new helper.
		DataHelper.context = context;
		// Only the first construction builds the helper; later contexts reach the static field but
		// never the helper.
		if(DataHelper.openhelper == null){
			DataHelper.openhelper = new OpenHelper(DataHelper.context);
		}
		
		// getWritableDatabase runs OpenHelper.onCreate for a new file or onUpgrade for a file
		// below version 17, then onOpen, before the handle comes back.
		this.db = openhelper.getWritableDatabase();
		
		// Compiling checks the SQL against the live schema, so a missing table or column here
		// throws during construction. These texts must therefore match the layout that OpenHelper
		// builds and upgrades to.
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
		// Seventy-nine placeholders, one per key in insertStartupData's array and in the same
		// order.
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
	 * Exposes the shared handle for callers that run their own queries or transactions on the same
	 * connection.
	 */
	public SQLiteDatabase getDb(){
		return this.db;
	}
	
	/**
	 * Replaces any cached page for the url and returns the row id from executeInsert. bindString
	 * throws IllegalArgumentException for a null value, so all four arguments must be non-null.
	 */
	public long insertWebCache(String url, String content, String lastupdated, String viewid) {
		this.insertStmt.bindString(1, url);
		this.insertStmt.bindString(2, content);
		this.insertStmt.bindString(3, lastupdated);
		this.insertStmt.bindString(4, viewid);
		return this.insertStmt.executeInsert();
	}
	
	/**
	 * Stores a code in the codes table. Because code is the primary key, repeating a code replaces
	 * its row and aekToastCodeExists still finds exactly one.
	 */
	public long insertAEKToastCode(String code) {
		this.scinsertStmt.bindString(1, code);
		return this.scinsertStmt.executeInsert();
	}
	/**
	 * Writes one map row for the profile. The string keys read here must be present, because
	 * bindString rejects null, and order must parse as a long.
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
		// order is parsed to a long; a missing or non-numeric value throws before executeInsert,
		// so no row is written for this map.
		this.mapinsertStmt.bindLong(10, Long.parseLong(map.get("order")));
		
		// hide becomes 1 when hideCampusMap contains an upper-case Y anywhere, for example Y or
		// YES, and stays 0 when the key is absent or has no Y. getMaps hands it back as the text 0
		// or 1.
		Long hide = 0l;
		if(map.get("hideCampusMap") != null && map.get("hideCampusMap").contains("Y")){
			hide = 1l;
		}
		this.mapinsertStmt.bindLong(11, hide);

		this.mapinsertStmt.executeInsert();
	}
	/**
	 * Writes one category row. Missing keys are first set to empty strings in the caller's own
	 * map, so the caller sees its map changed after the call.
	 */
	public void insertCategory(HashMap<String, String> cat, String profileid) {
		//make sure all keys have values
		String[] keys = {"code", "desc", "img", "mapCode", "order", "realTimeData"};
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
		// Absent keys, order included, were filled with an empty string above, and Long.parseLong
		// of an empty string throws NumberFormatException, so a category still needs a numeric
		// order to be stored.
		this.catinsertStmt.bindLong(6, Long.parseLong(cat.get("order")));
		this.catinsertStmt.bindString(7, cat.get("realTimeData"));
		
		this.catinsertStmt.executeInsert();
	}
	/**
	 * The argument order differs from the column order: catCode is stored in the locCode column,
	 * which getCatsLUD later matches against its own catCode argument.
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
	 * Writes every position of a batch inside one transaction; each list entry must be a HashMap
	 * of strings or the cast throws.
	 */
	public void insertPositions(ArrayList<Object> positions, String profileid) {
		this.db.beginTransaction();
		try {
		for(int i = 0; i < positions.size(); i++) {
			// Missing keys are filled into the caller's own maps below, so the passed list is
			// changed as a side effect of storing it.
			HashMap<String, String> pos = (HashMap<String, String>)positions.get(i);
			
			//make sure all keys are in here and have values
			String[] keys = {"posCode", "desc", "note", "img", "imgIcon", "mapCode", "locCatDesc", "locCode", "locRef", "latitude", "longitude", "order",
							 "houseName", "houseNo", "flat", "streetName", "town", "district", "county", "postCode", "beaconUdid", "beaconMajor", "beaconMinor",
							 "beaconAttendance", "beaconWebservice", "beaconWebserviceFrequency", "beaconTouchpoint", "beaconTouchpointFrequency"};
			for(int j = 0; j < keys.length; j++) {
				if(pos.get(keys[j]) == null) {
					pos.put(keys[j], "");
				}
			}
			
			// profileid is the only value taken from the arguments; every other column comes from
			// the map.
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
			// "order" defaults to "", and Long.parseLong("") throws. The transaction is then ended
			// without being marked successful, so the rows inserted so far in this batch are rolled
			// back.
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
			// Beacon flags are stored as 1 only for the exact text Y; anything else, including the
			// empty default, becomes 0. beaconMajor and beaconMinor stay as text in this table.
			this.posinsertStmt.bindLong(25, pos.get("beaconAttendance").equals("Y") ? 1l : 0l);
			this.posinsertStmt.bindLong(26, pos.get("beaconWebservice").equals("Y") ? 1l : 0l);
			this.posinsertStmt.bindString(27, pos.get("beaconWebserviceFrequency"));
			this.posinsertStmt.bindLong(28, pos.get("beaconTouchpoint").equals("Y") ? 1l : 0l);
			this.posinsertStmt.bindString(29, pos.get("beaconTouchpointFrequency"));
			
			this.posinsertStmt.executeInsert();
		}
		// Reached only when every row has bound and executed; the finally block then commits,
		// whereas an exception leaves the batch rolled back.
		this.db.setTransactionSuccessful();
		} finally {
		this.db.endTransaction();
		}
	}
	/**
	 * Null text arguments become empty strings so bindString accepts them. profileid is not
	 * defaulted and must be non-null.
	 */
	public void insertPGItem(String profileid, String desc, String itemNo, String menuCode, String type, String stylesheet, String url, String parentItemNo, int order, String searchMenuCode, String excludeFromSearch){
		desc = desc == null ? "" : desc;
		itemNo = itemNo == null ? "" : itemNo;
		menuCode = menuCode == null ? "" : menuCode;
		type = type == null ? "" : type;
		stylesheet = stylesheet == null ? "" : stylesheet;
		url = url == null ? "" : url;
		parentItemNo = parentItemNo == null ? "" : parentItemNo;
		searchMenuCode = searchMenuCode == null ? "" : searchMenuCode;
		// An empty excludeFromSearch passes the search query's != 'Y' test, whereas a NULL stored
		// there would fail it and hide the item from getPocketGuideItems.
		excludeFromSearch = excludeFromSearch == null ? "" : excludeFromSearch;
		this.pginsterStmt.bindString(1, profileid);
		this.pginsterStmt.bindString(2, desc);
		this.pginsterStmt.bindString(3, itemNo);
		this.pginsterStmt.bindString(4, menuCode);
		this.pginsterStmt.bindString(5, type);
		this.pginsterStmt.bindString(6, stylesheet);
		this.pginsterStmt.bindString(7, url);
		this.pginsterStmt.bindString(8, parentItemNo);
		// order is bound as a double. itemorder has INT affinity, so SQLite stores 3.0 as the
		// integer 3 and the column still sorts numerically.
		this.pginsterStmt.bindDouble(9, (double)order);
		this.pginsterStmt.bindString(10, searchMenuCode);
		this.pginsterStmt.bindString(11, excludeFromSearch);
		this.pginsterStmt.executeInsert();
	}
	/**
	 * Stores the raw page content of an item; createPGSearchContent later copies these rows into
	 * pgsearchcontent for text search.
	 */
	public void insertPGContent(String profileid, String itemNo, String content){
		this.pgcontentinsterStmt.bindString(1, profileid);
		this.pgcontentinsterStmt.bindString(2, itemNo);
		this.pgcontentinsterStmt.bindString(3, content);
		this.pgcontentinsterStmt.executeInsert();
	}
	/**
	 * Links a pocket guide item to one script URL. getJSURLForItemNo returns every URL of an item,
	 * so several calls for one item add several links.
	 */
	public void insertPGJSContent(String profileid, String itemNo, String jsurl){
		this.pgjscontentinstertStmt.bindString(1, profileid);
		this.pgjscontentinstertStmt.bindString(2, itemNo);
		this.pgjscontentinstertStmt.bindString(3, jsurl);
		this.pgjscontentinstertStmt.executeInsert();
	}
	/**
	 * Stores stylesheet text under its URL for a profile; getCssForURL reads it back by the same
	 * two values.
	 */
	public void insertPGCSS(String profileid, String cssurl, String csscontent){
		this.pgcssinsterStmt.bindString(1, profileid);
		this.pgcssinsterStmt.bindString(2, cssurl);
		this.pgcssinsterStmt.bindString(3, csscontent);
		this.pgcssinsterStmt.executeInsert();
	}
	/**
	 * Script text defaults to an empty string; the URL and profile id must be non-null for
	 * bindString.
	 */
	public void insertPGJS(String profileid, String jsurl, String jscontent){
		jscontent = jscontent == null ? "" : jscontent;
		this.pgjsinstertStmt.bindString(1, profileid);
		this.pgjsinstertStmt.bindString(2, jsurl);
		this.pgjsinstertStmt.bindString(3, jscontent);
		this.pgjsinstertStmt.executeInsert();
	}
	/**
	 * Stores the header and footer for a device name, saving a missing header or footer as empty
	 * text; deviceName must be non-null.
	 */
	public void insertPGDev(String profileid, String deviceName, String header, String footer){
		header = header == null ? "" : header;
		footer = footer == null ? "" : footer;
		this.pgdevinsterStmt.bindString(1, profileid);
		this.pgdevinsterStmt.bindString(2, deviceName);
		this.pgdevinsterStmt.bindString(3, header);
		this.pgdevinsterStmt.bindString(4, footer);
		this.pgdevinsterStmt.executeInsert();
	}
	/**
	 * Builds the searchable copy of a profile's page content: copies the pgcontent rows, then
	 * strips markup from each copy in batched transactions.
	 */
	public void createPGSearchContent(String profileid){
		// A null or empty profile id returns at once and copies nothing.
		if(profileid == null || profileid.length() == 0) return;
		String query = "insert into pgsearchcontent "
				+ "(profileid, itemNo, content) "
				+ "select profileid, itemNo, content "
					+ "from pgcontent "
						+ "where profileid = ?";
		// Copies every pgcontent row of the profile, so calling this twice without deletePGData in
		// between leaves two copies of each page.
		this.db.execSQL(query, new Object[] { profileid });
		
		//remove tags in content
		int id = 0;
		String content = "null";
		int counter = 0;
		// The copy above runs outside this transaction; only the per-row updates below are
		// batched.
		this.db.beginTransaction();
		// Reads every search row of the profile in id order, including rows copied by earlier
		// calls.
		Cursor cursor = this.db.query("pgsearchcontent", new String [] {"id", "content"}, "profileid = ?", new String[] { profileid }, null, null, "id");
		try {
			if (cursor.moveToFirst()) {
				do {
					id = cursor.getInt(0);
					
					//strip html tags
					content = Html.fromHtml(cursor.getString(1)).toString();
					
					// Removes the app's link scheme prefix from the text; replaceAll treats its
					// first argument as a regex, and this pattern has no special characters.
					content = content.replaceAll("campusm://", "");
					
					// The text is bound first and the row id second, matching SET content = (?)
					// WHERE id = ?.
					this.pgsearchcontentupdateStmt.bindString(1, content);
					this.pgsearchcontentupdateStmt.bindLong(2, id);
					this.pgsearchcontentupdateStmt.execute();
					
					// commit in batches of 25 updates
					if (counter % 25 == 0) {
						// counter starts at 0, so the first update is committed on its own and
						// after that every 25th one: rows 1, 26, 51 and so on each end a batch.
						this.db.setTransactionSuccessful();
						this.db.endTransaction();
						this.db.beginTransaction();						
					}
					
					counter++;
				}while (cursor.moveToNext());
		  }
		
		} catch (Exception e) {
			
		}
		
		// An exception in the loop is caught without action, so the cursor is closed here and the
		// open transaction is still committed with the rows updated so far.
		if (cursor != null && !cursor.isClosed())
		{
			cursor.close();
		}
		
		// Commits the last partial batch; when the final row itself ended a batch, this ends an
		// empty transaction.
		this.db.setTransactionSuccessful();
		this.db.endTransaction();
	}
	
	/**
	 * Adds one cached feed item. All the string arguments must be non-null for bindString.
	 */
	public void insertRssItem(String feedcode, String feedurl, Integer order, String title, String thumnail, String pubDate, String category, String itemUrl, String lud){
		this.rssinsertStmt.bindString(1, feedcode);
		this.rssinsertStmt.bindString(2, feedurl);
		// order is bound as a double, which the INT column stores as an integer; a null Integer
		// throws on intValue.
		this.rssinsertStmt.bindDouble(3, order.intValue());
		this.rssinsertStmt.bindString(4, title);
		this.rssinsertStmt.bindString(5, thumnail);
		this.rssinsertStmt.bindString(6, pubDate);
		this.rssinsertStmt.bindString(7, category);
		this.rssinsertStmt.bindString(8, itemUrl);
		this.rssinsertStmt.bindString(9, lud);
		this.rssinsertStmt.executeInsert();
	}

	/**
	 * Writes the whole startup row for one profile from a map of strings; a null map does nothing.
	 */
	public void insertStartupData(HashMap<String,String> startupdata) {
		
		if(startupdata != null){
			// Key j is bound to parameter j + 1, matching STARTUPDATAINSERT's column list;
			// profileid comes first and is the row key.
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
			
			for (int j = 0; j < keys.length; j++) {			
				// A missing key binds NULL, and because REPLACE rewrites the whole row, a map that
				// lacks a key clears that column's stored value.
				if(startupdata.get(keys[j]) == null){
					startupdatainsertStmt.bindNull((j + 1));
				}
				else{
					startupdatainsertStmt.bindString((j + 1), startupdata.get(keys[j]));
				}
			}
				
			// profileid is the primary key, so this replaces the profile's earlier row as one
			// unit.
			startupdatainsertStmt.executeInsert();
		}
	   
	}
	
	/**
	 * Writes a profile's menu items in one transaction, binding each map's keys by position.
	 */
	public void insertMenuItems(String profileid, ArrayList<Object> menuitems) {
		// One transaction for the whole list keeps the inserts from committing one by one.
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
				// order is always parsed to a long, so each item must carry a numeric order; other
				// missing keys bind NULL.
				if (keys[j].equals("order")) {
					menuiteminsertStmt.bindLong((j + 1), Long.parseLong(mitem.get(keys[j])));
				}
				else if(keys[j].equals("profileid")){
					// profileid in the key list is only a slot; its value always comes from the
					// argument, never the map.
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
	 * Replaces the position actions wholesale: both tables are emptied for every profile, then the
	 * given list is written for one profile.
	 */
	public void insertPositionAction(String profileid, ArrayList<HashMap<String,Object>> positionActions) {
		// These deletes are unconditional and run before the transaction starts, so an empty list
		// leaves both tables empty.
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
		    
		    // locRef is read once and becomes the key of the location row written below; it must
		    // be non-null because bindString rejects null.
		    String locRef = (String)mitem.get("locRef");
		    
		    for (int j = 0; j < keys.length; j++) {
		    	if(keys[j].equals("profileid")){
		    		positionActionInsertStmt.bindString((j + 1), profileid);
		    	}
		    	else{
		    		// Values are cast to String, so every listed map entry must be a String or
		    		// null, and null binds as empty text. The map key positionCode fills the
		    		// poscode column.
		    		positionActionInsertStmt.bindString((j + 1), (mitem.get(keys[j]) == null) ? "" : (String)mitem.get(keys[j]));
		    	}
		    }
		    
		    @SuppressWarnings("unchecked")
		    HashMap<String, String> position = (HashMap<String, String>)mitem.get("position");
		    
		    // With a position map the location row takes its desc and img, each empty when
		    // missing.
		    if(position != null){
		    	positionActionLocationInsertStmt.bindString(1, locRef);
		    	positionActionLocationInsertStmt.bindString(2, (position.get("desc") == null) ? "" : position.get("desc"));
		    	positionActionLocationInsertStmt.bindString(3, (position.get("img") == null) ? "" : position.get("img"));
		    	positionActionLocationInsertStmt.executeInsert();
		    }
		    else{
		    	// Without a position map, the locRef itself becomes the description and the image
		    	// stays empty, so getPositionActionLocationByLocRef still finds a row whose desc
		    	// is the locRef.
		    	positionActionLocationInsertStmt.bindString(1, locRef);
		    	positionActionLocationInsertStmt.bindString(2, locRef);
		    	positionActionLocationInsertStmt.bindString(3, "");
		    	positionActionLocationInsertStmt.executeInsert();
		    }
		    
		    // The location row is written before its action row; both sit in the same transaction.
		    positionActionInsertStmt.executeInsert();
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Writes a profile's news items in one transaction. The map key sortOrder fills the itemorder
	 * column and must parse as a long.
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
	 * Writes a profile's adverts in one transaction; order must parse as a long, and other missing
	 * keys bind NULL.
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
	
	/**
	 * Writes a profile's feed list in one transaction; reorderFeeds calls it after deleting the
	 * profile's old rows.
	 */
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
			    	// A missing or empty order falls back to the item's list index, so an
			    	// unnumbered list of three feeds stores 0, 1 and 2.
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
	 * Writes current resources in one transaction. The map key id fills the resid column, and
	 * getCurrentResources returns resid under the key id again.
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
	
	/**
	 * Same layout and key mapping as insertCurrentResources, but into latestresources.
	 */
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
	 * Synchronized on this instance, so two threads sharing one DataHelper cannot interleave binds
	 * on this statement. Returns the new row id, which is the id column deleteInsightWithId takes,
	 * or -1 when any argument is null and nothing is written.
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
	 * Stores one translated string. language has no unique key, so the same uid can be stored
	 * twice for a pack, and getLanguageMapping keeps whichever it reads last.
	 */
	public void insertLanguage(String languageID,String uid,String text) {
		languageinsertStmt.bindString(1, languageID);
		languageinsertStmt.bindString(2, uid);
		languageinsertStmt.bindString(3, text);
		languageinsertStmt.executeInsert();
	}
	
	/**
	 * Writes every pack in cmApp.fullLanguagePack in one transaction. It adds rows without
	 * clearing old ones; deleteAllLanguagePack empties the table.
	 */
	public void insertFullLanguagePack() {
		db.beginTransaction();
		
		// Outer keys are pack ids and inner maps run from uid to text.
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
	 * Stores calendar items grouped by reference date in one transaction. It only adds rows;
	 * removeCalendarItems or deleteCalendarItemData clear earlier ones.
	 */
	public void insertCalendarItems(HashMap<String,ArrayList<CalendarItem>> calendaritems) {
		db.beginTransaction();
		
		// HashMap iteration order is unspecified, so dates are written in no fixed order;
		// itemorder, not insert order, keeps each date's items in sequence.
		Iterator<Map.Entry<String,ArrayList<CalendarItem>>> it = calendaritems.entrySet().iterator();
		while (it.hasNext()) {
		    Map.Entry<String,ArrayList<CalendarItem>> kvpairs = it.next();
		    String refdate = kvpairs.getKey();
		    ArrayList<CalendarItem> items = kvpairs.getValue();

		    // Each item of a date gets that date and its list position as itemorder, so three
		    // items on one date get 0, 1 and 2.
		    if (items.size() > 0) {
		    	int calorder = 0;
		        for (CalendarItem ci : items) {
		        	// These setters change the caller's CalendarItem objects before they are
		        	// written.
		        	ci.setRefDate(refdate);
		        	ci.setItemOrder(calorder);
		        	// db.insert returns -1 rather than throwing on an SQL error, so a row that
		        	// fails is skipped and the batch goes on.
		        	db.insert("calendaritems", null, ci.toContentValues());
		        	
		        	calorder++;
		        }
		    }
		    else {
		    	// placeholder row marking a date with no items
		    	calendaritemsinsertStmt.bindString(1, refdate);
		    	// Only refdate, itemorder and calDate are bound here; itemorder 0 and calDate -1
		    	// mark a date that has no items.
		    	calendaritemsinsertStmt.bindLong(2, 0);
		    	calendaritemsinsertStmt.bindLong(3, -1);
				calendaritemsinsertStmt.executeInsert();
		    }
		}
		
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Returns every calendar item whose time window covers the current moment after padding, as
	 * maps from column name to text.
	 */
	public ArrayList<HashMap<String, String>> getActiveTimetableItems(){
		ArrayList<HashMap<String, String>> out = new ArrayList<HashMap<String, String>>();
		long currentTime = System.currentTimeMillis();
		long startPadding = 0L;
		long endPadding = 0L;
		
		cmApp app = ((cmApp)context.getApplicationContext());
		
		// Padding is read from the app defaults only when attendanceStartPadding exists. If a
		// value fails to parse, the trace is printed and values parsed before it are kept: a bad
		// end padding leaves the start padding set and the end padding 0.
		if(app.defaults.containsKey("attendanceStartPadding")){
			try {
				startPadding = Long.parseLong(app.defaults.getProperty("attendanceStartPadding"));
				endPadding = Long.parseLong(app.defaults.getProperty("attendanceEndPadding"));
			} catch (Exception e) {e.printStackTrace();}
		}
		
		// start and end have INT affinity, so SQLite converts the string arguments to numbers and
		// compares numerically rather than as text.
		String selection = "start <= ? AND end >= ?";
		// For example, with the clock at 1,000,000 ms and a start padding of 600,000 ms, an item
		// starting at 1,500,000 already counts as active.
		String[] selectionArgs = {String.valueOf(currentTime + startPadding), String.valueOf(currentTime + endPadding)};
		
		// A null projection returns every column, and the loop copies each one under its own name.
		Cursor cursor = db.query("calendaritems", null, selection, selectionArgs, null, null, null);
		
		if(cursor.getCount() > 0){
			cursor.moveToFirst();
			
			while(!cursor.isAfterLast()){	
				HashMap<String, String> item = new HashMap<String, String>();
				String[] columnNames = cursor.getColumnNames();
				
				for (String column : columnNames){
					// getString returns numeric columns as their text, so start and end come back
					// as digit strings.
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
	 * Returns the item with the given id as a column-to-text map, or null when no row matches.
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
	 * Returns items that start no later than startDate and end no earlier than endDate, that is,
	 * items that cover the whole range.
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
	 * Finds calendar items held at the location a beacon belongs to, joining calendaritems.locCode
	 * to positions.locRef and matching the beacon's uuid, major and minor for the profile.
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
		// Only the uuid is upper-cased here; major and minor are compared exactly as given against
		// the text columns of positions.
		String[] selectionArgs = new String[]{profileId, uuid.toUpperCase(Locale.UK), major, minor};
		
		// When currentlyActive is true, the padded time test of getActiveTimetableItems is added
		// and the argument list grows from four to six.
		if(currentlyActive){
			selection = "AND c.start <= ? AND c.end >= ? ";
			selectionArgs = new String[]{profileId, uuid.toUpperCase(Locale.UK), major, minor, 
					String.valueOf(currentTime + startPadding), String.valueOf(currentTime + endPadding)};
		}
		
		// The optional clause is spliced in before ORDER BY, so its leading AND and trailing space
		// keep the SQL well formed in both cases.
		String sql = "SELECT c.* FROM calendaritems AS c " +
				"JOIN positions AS l ON c.locCode = l.locRef " + 
				"WHERE l.profileid = ? AND l.beaconUdid = ? " +
				"AND l.beaconMajor = ? AND l.beaconMinor = ? " +
				selection +
				"ORDER BY c.start ASC";
		// rawQuery binds the array by position, so it must list profile, uuid, major and minor,
		// then the two times.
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
	 * Adds one refdate and last-update time row per map entry in one transaction.
	 */
	public void insertCalendarLUDItems(HashMap<String, Long> calendarluditems) {
		db.beginTransaction();
		
		Iterator<Map.Entry<String,Long>> it = calendarluditems.entrySet().iterator();
		// Stored times for the same refdate are not removed first, so repeated calls leave several
		// rows per date.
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
	 * Synchronized along with deleteTutorialDataByTutorialRootPGCode, so an insert and a delete on
	 * one instance do not interleave. isEmptyhtml is stored as 1 or 0.
	 */
	public synchronized void insertTutorial(String htmlcontent,boolean isEmptyhtml,int sortOrder,String tutorialRootPGCode){
		tutorialinsertStmt.bindString(1, htmlcontent);
		tutorialinsertStmt.bindLong(2, isEmptyhtml ? 1 : 0);
		tutorialinsertStmt.bindLong(3, sortOrder);
		tutorialinsertStmt.bindString(4, tutorialRootPGCode);
		tutorialinsertStmt.executeInsert();
	}
	
	/**
	 * Removes every page of one tutorial, binding the root code as an argument.
	 */
	public synchronized void deleteTutorialDataByTutorialRootPGCode(String tutorialRootPGCode){
		db.execSQL("DELETE FROM tutorialtable WHERE tutorialrootcode=?", new Object[]{tutorialRootPGCode});
	}
	
	/**
	 * Adds one valid-value row; all four strings must be non-null for bindString.
	 */
	public void insertValidValue(String content,String valueCode,String valueId,String valueType){
		validvaluesinsertStmt.bindString(1, content);
		validvaluesinsertStmt.bindString(2, valueCode);
		validvaluesinsertStmt.bindString(3, valueId);
		validvaluesinsertStmt.bindString(4, valueType);
		validvaluesinsertStmt.executeInsert();
	}
	
	/**
	 * Because desc and calType are each unique, this can remove an existing calendar that shares
	 * either value before the new one goes in.
	 */
	public void insertCalendarValue(String order,String desc,String calType){
		calendarinsertStmt.bindString(1, order);
		calendarinsertStmt.bindString(2, desc);
		calendarinsertStmt.bindString(3, calType);
		calendarinsertStmt.executeInsert();
	}
	
	/**
	 * Adds every suggestion for one menu code in one transaction; duplicate texts are kept as
	 * separate rows.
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

	/**
	 * Replaces the profile's stored address. Profile id, property id, address, postcode and
	 * property category must be non-null for bindString.
	 */
	public void insertProfileAddress(ProfileAddress p){
		profileAddressInsertStmt.bindString(1, p.getProfileid());
		profileAddressInsertStmt.bindString(2, p.getPropertyid());
		// The email column is NOT NULL, so a missing email is stored as empty text.
		profileAddressInsertStmt.bindString(3, (p.getUser_server_email() == null) ? "":p.getUser_server_email());
		profileAddressInsertStmt.bindString(4, p.getAddress());
		profileAddressInsertStmt.bindString(5, p.getPostcode());			
		profileAddressInsertStmt.bindLong(6, p.isNotRealAddress()?1:0);
		profileAddressInsertStmt.bindString(7, p.getPropertyCategory());
		Long row = profileAddressInsertStmt.executeInsert();
		// Passes the returned row id and the profile id to Dbg.i.
		Dbg.i("DATAHELPER", "row inserted into "+row+"with profileID "+p.getProfileid());
	}

	/**
	 * Returns the profile's stored address, or null when none exists.
	 */
	public ProfileAddress getProfileAddress(String profileId){
		ProfileAddress result = null;

		Cursor cursor = db.query("profileAddress", new String[] { 
				"profileId",
				"propertyId",
				"email",
				"address",
				"postCode",
				"noAddress",
				"propertycategory"},

				"profileId=?", new String[]{profileId}, null, null, null, null);

		// profileId is unique, so at most one row comes back; the loop would keep the last if
		// there were more.
		if (cursor.moveToFirst()) { 
			while (!cursor.isAfterLast()) { 
				String propertyid = cursor.getString(1);
				String user_server_email = cursor.getString(2);
				String address = cursor.getString(3);
				String postcode = cursor.getString(4);
				// noAddress is stored as 1 or 0, and any non-zero value reads as true.
				boolean noAddress = cursor.getLong(5)==0?false:true;
				String propertyCategory = cursor.getString(6);
				result = new ProfileAddress(profileId, propertyid, user_server_email, address, postcode,noAddress,propertyCategory);
				cursor.moveToNext(); 
			} 
		}
		if(cursor!=null&&!cursor.isClosed()){
			cursor.close();
		}
		return result;
	}
	/**
	 * removes the stored addresses of the given profile id
	 * @param Profileid the profile id of the addresses to remove
	 */
	public void removeProfileAddress(String Profileid){
		db.delete("profileAddress", "profileId=?", new String[] { Profileid });
	}
	/**
	 * Deletes the stored address of every profile.
	 */
	public void removeAllProfileAddress(){
		db.delete("profileAddress", null, null);
	}
	
	/**
	 * Adds one download record; with no unique key beyond id, repeated calls accumulate rows.
	 */
	public void insertLastDownload(String profileid, String lastupdate, String currentTime,String desc){
		lastUpdateInsertStmt.bindString(1, profileid);
		lastUpdateInsertStmt.bindString(2, lastupdate);		
		lastUpdateInsertStmt.bindString(3, currentTime);				
		lastUpdateInsertStmt.bindString(4, desc);
		lastUpdateInsertStmt.executeInsert();
	}
	
	/**
	 * Rebuilds the date-to-items map from calendaritems. Rows come sorted by refdate then
	 * itemorder, and a new list starts each time refdate changes.
	 */
	public HashMap<String, ArrayList<CalendarItem>> getCalendarItems(){
		HashMap<String,ArrayList<CalendarItem>> result = new HashMap<String,ArrayList<CalendarItem>>();
		String compDate ="";
		ArrayList<CalendarItem> al = new ArrayList<CalendarItem>();
		// The sort is what lets one pass group rows; unsorted, a date could be split and its later
		// group would overwrite the earlier one in the map.
		Cursor cursor = db.query("calendaritems", null, null, null, null, null, "refdate, itemorder");
		if (cursor.moveToFirst()) { 
			while (!cursor.isAfterLast()) { 			
				CalendarItem cal = new CalendarItem(cursor);
				// A null refDate leaves compDate unchanged, so such a row joins whichever group is
				// current.
				if(cal.getRefDate()!=null&&!cal.getRefDate().equals(compDate)){
					// compDate is empty only before the first date, which keeps an empty first
					// group out of the map.
					if(!compDate.equals("")){
					result.put(compDate, al);
					al = new ArrayList<CalendarItem>();
					}					
					compDate = cal.getRefDate();
				}
				// Rows with a null calDate are not listed, though their date still starts a group,
				// so a date can end up mapped to an empty list.
				if(cal.getCalDate()!=null){
					al.add(cal);
				}
				cursor.moveToNext();
			}
			// The last group is added only if it holds items, whereas earlier groups are added
			// whenever the date changes.
			if(al.size()>0){
				result.put(compDate, al);
			}
		}
		if(cursor!=null&&!cursor.isClosed()){
			cursor.close();
		}
		return result;
	}
	
	/**
	 * Looks up one item by its numeric id; null when absent.
	 */
	public CalendarItem getCalendarItem(int id){
		
		CalendarItem out = null;
		String selection = "id = ?";
		String[] selectionArgs = {String.valueOf(id)};
		
		Cursor cursor = db.query("calendaritems", null, selection, selectionArgs, null, null, null);		 
		
		if(cursor.getCount()>0){
			cursor.moveToFirst();
			out = new CalendarItem(cursor);
		}
		cursor.close();
		
		return out;

	}
	
	/**
	 * Returns the first item whose eventRef matches, or null. The query has no ORDER BY, so when
	 * several rows share an eventRef the one returned is not fixed.
	 */
	public CalendarItem getCalendarItemFromEventRef(String eventRef){

		CalendarItem out = null;
		String selection = "eventRef = ?";
		String[] selectionArgs = {eventRef};
		
		Cursor cursor = db.query("calendaritems", null, selection, selectionArgs, null, null, null);		 
		
		if(cursor.getCount()>0){
			cursor.moveToFirst();
			out = new CalendarItem(cursor);
		}
		cursor.close();
		return out;
	}
	
	/**
	 * Returns a profile's position actions for a position code as maps keyed by column name;
	 * displayDes and displayImg are not read.
	 */
	public ArrayList<HashMap<String,String>> getPositionActionByPoscode(String profileid, String poscode){
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		
		Cursor cursor = db.query("positionAction", 
				new String[]{
					"profileid",
					"locref",
					"image",
					"url",
					"description",
					"poscode"
				},
				"profileid=? AND poscode=?", 
				new String[] {profileid, poscode}, null, null, null);
		
		if (cursor.moveToFirst()) { 
			do { 
				HashMap<String,String> data = new HashMap<String, String>();
				data.put("profileid", cursor.getString(0));
				data.put("locref", cursor.getString(1));
				data.put("image", cursor.getString(2));
				data.put("url", cursor.getString(3));
				data.put("description", cursor.getString(4));
				data.put("poscode", cursor.getString(5));
				result.add(data);
			}while(cursor.moveToNext());  
		}
		if(cursor!=null&&!cursor.isClosed()){
			cursor.close();
		}
		
		return result;
	}
	
/**
 * Same as getPositionActionByPoscode but filtered on locref.
 */
public ArrayList<HashMap<String,String>> getPositionActionByLocRef(String profileid, String locRef){
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		
		Cursor cursor = db.query("positionAction", 
				new String[]{
					"profileid",
					"locref",
					"image",
					"url",
					"description",
					"poscode"
				},
				"profileid=? AND locref=?", 
				new String[] {profileid, locRef}, null, null, null);
		
		if (cursor.moveToFirst()) { 
			do { 
				HashMap<String,String> data = new HashMap<String, String>();
				data.put("profileid", cursor.getString(0));
				data.put("locref", cursor.getString(1));
				data.put("image", cursor.getString(2));
				data.put("url", cursor.getString(3));
				data.put("description", cursor.getString(4));
				data.put("poscode", cursor.getString(5));
				result.add(data);
			}while(cursor.moveToNext());  
		}
		if(cursor!=null&&!cursor.isClosed()){
			cursor.close();
		}
		
		return result;
	}
	
	/**
	 * Returns the location row for a locref, or null. locref is unique, so the loop sees at most
	 * one row.
	 */
	public PositionActionLocation getPositionActionLocationByLocRef(String locRef) {
		PositionActionLocation result = null;
		
		Cursor cursor = db.query("positionActionLocation", 
				new String[]{
					"locref",
					"desc",
					"img"
				},
				"locref=?", 
				new String[] {locRef}, null, null, null);
		
		if (cursor.moveToFirst()) { 
			do { 
				result = new PositionActionLocation();
				result.setLocRef(cursor.getString(0));
				result.setDesc(cursor.getString(1));
				result.setImg(cursor.getString(2));
			}while(cursor.moveToNext());  
		}
		if(cursor!=null&&!cursor.isClosed()){
			cursor.close();
		}
		
		return result;
	}
	
	/**
	 * Maps each refdate to its stored time; when a refdate appears in several rows, whichever the
	 * cursor returns last wins.
	 */
	public HashMap<String, Long> getCalendarLUDItems() {
		HashMap<String, Long> result = new HashMap<>();
		
		Cursor cursor = db.query("calendaritemslud", 
				new String[]{"refdate","lud"},
				null, null, null, null, null);
		
		if (cursor.moveToFirst()) { 
			do { 
				result.put(cursor.getString(0), cursor.getLong(1));
			}while(cursor.moveToNext());  
		}
		if(cursor!=null&&!cursor.isClosed()){
			cursor.close();
		}
		
		return result;
	}
	
	/**
	 * Returns one value type's rows ordered by valueid. valueid is text, so the order is by
	 * characters: 10 sorts before 9.
	 */
	public ArrayList<HashMap<String,String>> getValidValueByType(String valueType){
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		
		Cursor cursor = db.query("validvalues", 
				new String[]{
					"content",
					"valuecode",
					"valueid",
					"valuetype"
				},
				"valuetype = ?",
				new String[] {valueType}, null, null, "valueid");
		
		if (cursor.moveToFirst()) { 
			do { 
				HashMap<String,String> data = new HashMap<String, String>();
				data.put("content", cursor.getString(0));
				data.put("valuecode", cursor.getString(1));
				data.put("valueid", cursor.getString(2));
				data.put("valuetype", cursor.getString(3));
				result.add(data);
			}while(cursor.moveToNext());  
		}
		if(cursor!=null&&!cursor.isClosed()){
			cursor.close();
		}
		
		return result;
	}
	
	/**
	 * Returns the cached page for a url, or an empty map when none is stored; the url, content,
	 * lastupdated and viewid keys appear only on a hit.
	 */
	public HashMap<String,String> getWebCache(String inURL){
		HashMap<String,String> data = new HashMap<String, String>();

		// Define a projection that specifies which columns from the database
		// you will actually use after this query.
		String[] cols = {
				"content",
				"lastupdated",
				"viewid"};

		// Which row to read, based on the URL
		String sel = "url = ?";
		String[] args = {inURL};

		Cursor cursor = db.query( 
				"webCache",   // The table to query
				cols,             			// The columns to return
				sel,             			// The columns for the WHERE clause
				args,            			// The values for the WHERE clause
				null,                     	// don't group the rows
				null,                     	// don't filter by row groups
				null                 		// The sort order
				);

		// url is the primary key, so the loop runs at most once.
		if(cursor.getCount()>0){
			cursor.moveToFirst();
			while (!cursor.isAfterLast()){
				data.put("url", inURL);
				data.put("content", cursor.getString(0));
				data.put("lastupdated", cursor.getString(1));
				data.put("viewid", cursor.getString(2));
				cursor.moveToNext();
			}
		}

		if(cursor!=null&&!cursor.isClosed()){
			cursor.close();
		}

		return data;
	}
	
	// MAPS
	public int getMapsCount(String profileid) {
		// Counts a profile's map rows.
		int retVal = 0;
		
		Cursor cursor = db.query( 
			"maps",   // The table to query
			new String[] { "id" },                  // The columns to return
			"profileid = ?",                 // The columns for the WHERE clause
			new String[] { profileid },            // The values for the WHERE clause
			null,                     // don't group the rows
			null,                     // don't filter by row groups
			null                 // The sort order
		);
		
		// getCount runs the query and counts its rows; only the id column is fetched for it.
		retVal = cursor.getCount();
		
		// close the cursor as we're done with it
		if(cursor!=null&&!cursor.isClosed()){
			cursor.close();
		}

		return retVal;
	}
	
	/**
	 * Get the maps from the database as an ArrayList of HashMaps<String, String>, based on their profile id.
	 * @param profileid the profile id off the account being used to retrieve the data.
	 * @return an ArrayList filled with the maps in HashMaps.
	 */
	public ArrayList<Object> getMaps(String profileid) {
		// A null map code means every map of the profile.
		return getMaps(profileid, null);
	}
	
	/**
	 * Get the maps from the database as an ArrayList of HashMaps<String, String>.
	 * 
	 * @param profileid  the profile id off the account being used to retrieve the data.
	 * @param mapCode an optional map code used to just return a single map's data.
	 * @return an ArrayList filled with the maps in HashMaps.
	 */
	public ArrayList<Object> getMaps(String profileid, String mapCode) {
		// Returns map rows sorted by itemorder; a non-null mapCode narrows the result to that
		// map's rows.
		ArrayList<Object> maps = new ArrayList<Object>();

		// Define a projection that specifies which columns from the database
		// you will actually use after this query.
		String[] cols = {
				"code",
				"desc",
				"img",
				"tlLat",
				"tlLong",
				"brLat",
				"brLong",
				"upd",
				"itemorder",
				"hidecampusmap"
		};

		// Which rows to read, based on the profile id
		String sel = "profileid = ?";
		String[] args = {profileid};

		// mapCode comes with its own placeholder, so the argument array is rebuilt with two
		// entries in the same order.
		if(mapCode != null) {
			sel += " AND code = ?";
			args = new String[]{profileid, mapCode};
		}

		Cursor cursor = db.query( 
			"maps",   // The table to query
			cols,             // The columns to return
			sel,              // The columns for the WHERE clause
			args,            // The values for the WHERE clause
			null,                     // don't group the rows
			null,                     // don't filter by row groups
			"itemorder" );              // The sort order

		if (cursor.moveToFirst()) {
			do { 
				HashMap<String,String> data = new HashMap<String, String>();
				data.put("code", cursor.getString(0));
				data.put("desc", cursor.getString(1));
				data.put("img", cursor.getString(2));
				data.put("tlLat", cursor.getString(3));
				data.put("tlLong", cursor.getString(4));
				data.put("brLat", cursor.getString(5));
				data.put("brLong", cursor.getString(6));
				data.put("upd", cursor.getString(7));
				data.put("order", cursor.getString(8));
				// getLong returns 0 for a NULL column, so a row stored before the hidecampusmap
				// column existed reads as 0.
				data.put("hidecampusmap", cursor.getLong(9)+"");
				maps.add(data);
			} while(cursor.moveToNext());  
		}

		if(cursor!=null&&!cursor.isClosed()){
			cursor.close();
		}

		return maps;
	}
	
	// CATEGORIES
	/**
	 * Get the categories from the database as an ArrayList of HashMaps<String, String>, based
	 * on map code and profile id.
	 * @param mapCode the map code of the data to return.
	 * @param profileid the profile id for whos categories are to be returned.
	 * @return an ArrayList<Object> filled with categories
	 */
	public ArrayList<Object> getCats(String mapCode, String profileid) {
		// Returns the categories of one map for a profile, ordered by itemorder; itemorder comes
		// back under the key order, the same key insertCategory reads.
		ArrayList<Object> cats = new ArrayList<Object>();
		
		// Define a projection that specifies which columns from the database
		// you will actually use after this query.
		String[] cols = {
				"code",
				"desc",
				"img",
				"mapCode",
				"itemorder",
				"realTimeData"
		};
		
		// Which rows to read, based on map code and profile id
		String selection = "mapCode = ? AND profileid = ?";
		String[] selection_args = {mapCode, profileid};
		
		Cursor cursor = db.query( 
			"categories",   // The table to query
			cols,                    // The columns to return
			selection,                     // The columns for the WHERE clause
			selection_args,                  // The values for the WHERE clause
			null,                     // don't group the rows
			null,                     // don't filter by row groups
			"itemorder" // sort cats by itemorder
		);
		
		if (cursor.moveToFirst()) {
			do { 
				HashMap<String,String> data = new HashMap<String, String>();
				data.put("code", cursor.getString(0));
				data.put("desc", cursor.getString(1));
				data.put("img", cursor.getString(2));
				data.put("mapCode", cursor.getString(3));
				data.put("order", cursor.getString(4));
				data.put("realTimeData", cursor.getString(5));
				cats.add(data);
			} while(cursor.moveToNext());  
		}

		if(cursor!=null&&!cursor.isClosed()){
			cursor.close();
		}
		
		return cats;
	}
	
	/**
	 * Get all the categories for a profile. 
	 * @param profileid the profile id for which the categories are to be returned.
	 * @return an ArrayList<Object> filled with categories.
	 */
	public ArrayList<Object> getAllCats(String profileid){
		// Same columns, keys and order as getCats, without the map filter.
		ArrayList<Object> cats = new ArrayList<Object>();
		
		// Define a projection that specifies which columns from the database
		// you will actually use after this query.
		String[] cols = {
				"code",
				"desc",
				"img",
				"mapCode",
				"itemorder",
				"realTimeData"
		};
		
		// Which rows to read, based on the profile id
		String selection = "profileid = ?";
		String[] selection_args = {profileid};
		
		Cursor cursor = db.query( 
			"categories",   // The table to query
			cols,                    // The columns to return
			selection,                     // The columns for the WHERE clause
			selection_args,                  // The values for the WHERE clause
			null,                     // don't group the rows
			null,                     // don't filter by row groups
			"itemorder" // sort cats by itemorder
		);
	
		if (cursor.moveToFirst()) {
			do { 
				HashMap<String,String> data = new HashMap<String, String>();
				data.put("code", cursor.getString(0));
				data.put("desc", cursor.getString(1));
				data.put("img", cursor.getString(2));
				data.put("mapCode", cursor.getString(3));
				data.put("order", cursor.getString(4));
				data.put("realTimeData", cursor.getString(5));
				cats.add(data);
			} while(cursor.moveToNext());  
		}

		if(cursor!=null&&!cursor.isClosed()){
			cursor.close();
		}
		return cats;
	}
	
	/**
	 * Get the real time data flag for a given category.
	 * @param mapCode the maps code of the map that the category exists on.
	 * @param profileid the profile id of the account to be used.
	 * @param locCode the locations code of the category to be returned.
	 * @return the stored real time flag, or N if the category isn't found.
	 */
	public String getCatRT(String mapCode, String profileid, String locCode) {
		
		// column selection
		String [] columns_select = {"realTimeData"};

		// A category is matched by its map, its own code and the profile.
		String sel = "mapCode = ? AND code = ? AND profileid = ?";
		String[] args = {mapCode, locCode, profileid};

		Cursor cursor = db.query( 
			"categories",   // The table to query
			columns_select,                    // The columns to return
			sel,             // The columns for the WHERE clause
			args,            // The values for the WHERE clause
		    null,                     // don't group the rows
		    null,                     // don't filter by row groups
		    null                 // The sort order
		    );
	
		// N is returned when no category matches; a matched row with a NULL realTimeData returns
		// null instead.
		String realtime = "N";
		
		if (cursor.moveToFirst()) { // only get the first line
			realtime = cursor.getString(0);
		}

		if(cursor!=null&&!cursor.isClosed()){
			cursor.close();
		}

		return realtime;
	}
	
	public String getCatsLUD(String mapCode, String catCode, String profileid){
		
		String[] cols = {
			"lastupdated"
		};

		// catlud keeps the category code in its locCode column, so catCode is matched against that
		// column.
		String sel = "mapCode = ? and locCode = ? and profileid = ?";
		String[] args = {mapCode, catCode, profileid};

		Cursor cursor = db.query( 
			"catlud",   // The table to query
			cols,                    // The columns to return
			sel,             // The columns for the WHERE clause
			args,            // The values for the WHERE clause
		    null,                     // don't group the rows
		    null,                     // don't filter by row groups
		    null                 // The sort order
		    );

		// null means no last-update date has been recorded for this category.
		String lud = null;
	
		if (cursor.moveToFirst()) { // only get the first line
			lud = cursor.getString(0);
		}

		if(cursor!=null&&!cursor.isClosed()){
			cursor.close();
		}

		return lud;
	}
	
	// LOCATIONS
	
		public void updateNotesOnLocs(ArrayList<Object> locs, String profileid){

			// Updates the notes of many locations in one transaction.
			db.beginTransaction();

			for (Object o : locs) {

				@SuppressWarnings("unchecked")
				HashMap<String, Object> tmp = (HashMap<String, Object>)o;

				ContentValues updateTable = new ContentValues();
				// A missing note puts NULL into ContentValues, which clears the stored note.
				updateTable.put("note", (String) tmp.get("note"));

				// Entries without a locRef are skipped, since the update finds rows by locRef
				// within the profile; every position sharing that locRef gets the note.
				if(tmp.get("locRef") != null && ((String) tmp.get("locRef")).length() > 0){
					db.update("positions", updateTable, "profileid = ? and locRef=?", new String[]{profileid,(String) tmp.get("locRef")});
				}
			}

			db.setTransactionSuccessful();
			db.endTransaction();
		}

		/**
		 * Get the locations for a location category from the database as an ArrayList of HashMaps<String, String>.
		 * @param mapCode the map code to return the data for.
		 * @param catCode the category code to return the data for.
		 * @param profileid the profile id of the account for which the data is to be returned.
		 * @return an ArrayList<Object> filled with HashMaps<String, String>
		 */
		public ArrayList<Object> getLocs(String mapCode, String catCode, String profileid) {
			// A null keyword means no description filter.
			return getLocs(mapCode, catCode, profileid, null);
		}
		
		/**
		 * Get the locations for a location category, using an optional keyword to only get location's that
		 * contain the keyword in their description.
		 * @param mapCode the map code to return the data for.
		 * @param catCode the category code to return the data for.
		 * @param profileid the profile id of the account for which the data is to be returned.
		 * @param keyword an optional keyword to search for.
		 * @return an ArrayList filled with HashMaps<String, String>
		 */
		public ArrayList<Object> getLocs(String mapCode, String catCode, String profileid, String keyword) {
			// Returns one category's locations sorted by itemorder; the beacon columns are not
			// read.
			ArrayList<Object> locs = new ArrayList<Object>();

			// Define a projection that specifies which columns from the database
			// you will actually use after this query.
			String[] cols = {
				"posCode",
				"desc",
				"note",
				"img",
				"mapCode",
				"locCatDesc",
				"locCode",
				"locRef",
				"latitude",
				"longitude",
				"itemorder",
				"houseName",
				"houseNo",
				"flat",
				"streetName",
				"town",
				"district",
				"county",
				"postCode",
				"imgIcon"
			};

			// Which rows to read, based on map code, category code and profile id
			String sel = "mapCode = ? and locCode = ? and profileid = ?";
			String[] args = {mapCode, catCode, profileid};
			
			// The keyword is wrapped in % signs for a substring match; a % or _ inside the keyword
			// also acts as a LIKE wildcard.
			if(keyword != null){
				sel += " and desc LIKE ?";
				args = new String[] {mapCode, catCode, profileid, "%"+keyword+"%"};
			}

			Cursor c = db.query(
				"positions",   // The table to query
				cols,             // The columns to return
				sel,              // The columns for the WHERE clause
				args,            // The values for the WHERE clause
				null,                     // don't group the rows
				null,                     // don't filter by row groups
				"itemorder");              // The sort order

			if (c.moveToFirst()) {
				do { 
					HashMap<String,String> data = new HashMap<String, String>();
					data.put("posCode", c.getString(0));
					data.put("desc", c.getString(1));
					data.put("note", c.getString(2));
					data.put("img", c.getString(3));
					data.put("mapCode", c.getString(4));
					data.put("locCatDesc", c.getString(5));
					data.put("locCode", c.getString(6));
					data.put("locRef", c.getString(7));
					data.put("latitude", c.getString(8));
					data.put("longitude", c.getString(9));
					data.put("itemorder", c.getString(10));
					data.put("houseName", c.getString(11));
					data.put("houseNo", c.getString(12));
					data.put("flat", c.getString(13));
					data.put("streetName", c.getString(14));
					data.put("town", c.getString(15));
					data.put("district", c.getString(16));
					data.put("county", c.getString(17));
					data.put("postCode", c.getString(18));
					data.put("imgIcon", c.getString(19));
					locs.add(data);
				} while (c.moveToNext());
			}

			if(c!=null&&!c.isClosed()){
				c.close();
			}

			return locs;
		}
		
		/**
		 * Search the locations table in the database using the given keyword across all maps
		 * of the given profile.
		 * @param keyword the keyword to search for in the database.
		 * @param profileid the profile id for the data to be searched. This is fully mandatory.
		 * @return an ArrayList of maps keyed as they appear in the locations table.
		 */
		public ArrayList<Object> searchPositionByProfileId(String keyword, String profileid){
			// A null map code searches every map of the profile.
			return searchPositionByProfileId(keyword, profileid, null);
		}

		/**
		 * Search the locations table using a keyword, a profile id and an optional map code.
		 * @param keyword the word to search for in the locations table.
		 * @param profileid the profile id for which the search is to be completed - this is mandatory.
		 * @param mapCode the optional map code to indicate we're to search a particular map only. 
		 * 		  If this is null or empty all maps of the profile are searched for the keyword.
		 * @return an ArrayList filled with HashMaps<String, String> of all the locations that match the search keyword.
		 */
		public ArrayList<Object> searchPositionByProfileId(String keyword, String profileid, String mapCode){
			// Matches the keyword against description, category description and note.
			ArrayList<Object> locs = new ArrayList<Object>();
			
			// Define a projection that specifies which columns from the database
			// you will actually use after this query.
			String[] cols = {
				"posCode",
				"desc",
				"note",
				"img",
				"mapCode",
				"locCatDesc",
				"locCode",
				"locRef",
				"latitude",
				"longitude",
				"itemorder",
				"houseName",
				"houseNo",
				"flat",
				"streetName",
				"town",
				"district",
				"county",
				"postCode",
				"imgIcon"
			};
			
			// search conditional
			String searchConditional = "profileid = ?";
			
			
			String groupBy = null;
			
			String mapOrderby = "itemorder";

			// Three patterns follow profileid, one for each LIKE test added below.
			String[] args = {profileid, "%"+keyword+"%", "%"+keyword+"%", "%"+keyword+"%"};
			
			// check if we have a mapcode or not
			if(mapCode != null) {
				// A non-empty mapCode adds a filter and shifts the patterns one place right. An
				// empty one adds no filter but still sorts by category first, so null gives
				// itemorder order while empty or M1 give locCatDesc then itemorder.
				if (!mapCode.equals("")) {
					searchConditional += " AND mapCode = ?";
					args = new String[] {profileid, mapCode,"%"+keyword+"%", "%"+keyword+"%", "%"+keyword+"%"};
				}
				
				// put sort order as locCatDesc and then item order
				mapOrderby = "locCatDesc, " + mapOrderby;
			}
			
			// finish off the search conditional using the columns to search as well
			searchConditional += " AND ((desc like ?) OR (locCatDesc like ?) OR (note like ?))";

			// perform our query of the database using the args defined above
			Cursor c = db.query(
				"positions",   // The table to query
				cols,             // The columns to return
				searchConditional,              // The columns for the WHERE clause
				args,            // The values for the WHERE clause
				groupBy,                     // don't group the rows
				null,                     // don't filter by row groups
				mapOrderby);              // The sort order

			// SQLite's LIKE ignores case for ASCII letters, so these matches are case-insensitive
			// for those.
			if (c.moveToFirst()) {
				do { 
					HashMap<String,String> data = new HashMap<String, String>();
					data.put("posCode", c.getString(0));
					data.put("desc", c.getString(1));
					data.put("note", c.getString(2));
					data.put("img", c.getString(3));
					data.put("mapCode", c.getString(4));
					data.put("locCatDesc", c.getString(5));
					data.put("locCode", c.getString(6));
					data.put("locRef", c.getString(7));
					data.put("latitude", c.getString(8));
					data.put("longitude", c.getString(9));
					data.put("itemorder", c.getString(10));
					data.put("houseName", c.getString(11));
					data.put("houseNo", c.getString(12));
					data.put("flat", c.getString(13));
					data.put("streetName", c.getString(14));
					data.put("town", c.getString(15));
					data.put("district", c.getString(16));
					data.put("county", c.getString(17));
					data.put("postCode", c.getString(18));
					data.put("imgIcon", c.getString(19));
					locs.add(data);
				} while (c.moveToNext());
			}

			if(c!=null&&!c.isClosed()){
				c.close();
			}
			
			return locs;
		}

/*****LOCATIONS******/
  
  public HashMap<String,String> getLocFromPosCode(String posCode,String profileid){
    
    // Looks a location up by position code first, then by location reference, within the profile.
    HashMap<String,String> out = null;
    // A null code returns null without querying.
    if(posCode != null){
    // Only the first matching row is read.
    Cursor c = db.query("positions", new String[]{"posCode", "desc", "note", "img", "mapCode", "locCatDesc", "locCode", "locRef",
        "latitude", "longitude", "itemorder", "houseName", "houseNo", "flat", "streetName", "town",
        "district", "county", "postCode", "imgIcon"}, "posCode = ? and profileid = ?", new String[]{posCode,profileid}, null, null, null);
    if (c.moveToFirst()) {
      out = new HashMap<String,String>();
      out.put("posCode", c.getString(0));
      out.put("desc", c.getString(1));
      out.put("note", c.getString(2));
      out.put("img", c.getString(3));
      out.put("mapCode", c.getString(4));
      out.put("locCatDesc", c.getString(5));
      out.put("locCode", c.getString(6));
      out.put("locRef", c.getString(7));
      out.put("latitude", c.getString(8));
      out.put("longitude", c.getString(9));
      out.put("itemorder", c.getString(10)); 
      out.put("houseName", c.getString(11)); 
      out.put("houseNo", c.getString(12)); 
      out.put("flat", c.getString(13)); 
      out.put("streetName", c.getString(14)); 
      out.put("town", c.getString(15)); 
      out.put("district", c.getString(16)); 
      out.put("county", c.getString(17)); 
      out.put("postCode", c.getString(18)); 
      out.put("imgIcon", c.getString(19)); 
     }
    // ensure cursor is closed
    if(c != null){
      if(!c.isClosed()){
        c.close();
      }
    }
    
    // check by locRef in place of posCode
    if(out == null){
      // The fallback projection lists 19 columns without imgIcon, so a result found by locRef
      // carries no imgIcon key.
      c = db.query("positions", new String[]{"posCode", "desc", "note", "img", "mapCode", "locCatDesc", "locCode", "locRef",
          "latitude", "longitude", "itemorder", "houseName", "houseNo", "flat", "streetName", "town",
          "district", "county", "postCode"}, "locRef = ? and profileid = ?", new String[]{posCode,profileid}, null, null, null);
      if (c.moveToFirst()) {
        out = new HashMap<String,String>();
        out.put("posCode", c.getString(0));
        out.put("desc", c.getString(1));
        out.put("note", c.getString(2));
        out.put("img", c.getString(3));
        out.put("mapCode", c.getString(4));
        out.put("locCatDesc", c.getString(5));
        out.put("locCode", c.getString(6));
        out.put("locRef", c.getString(7));
        out.put("latitude", c.getString(8));
        out.put("longitude", c.getString(9));
        out.put("itemorder", c.getString(10)); 
        out.put("houseName", c.getString(11)); 
        out.put("houseNo", c.getString(12)); 
        out.put("flat", c.getString(13)); 
        out.put("streetName", c.getString(14)); 
        out.put("town", c.getString(15)); 
        out.put("district", c.getString(16)); 
        out.put("county", c.getString(17)); 
        out.put("postCode", c.getString(18));
      }
  
      // ensure cursor is closed
      if(c != null){
        if(!c.isClosed()){
          c.close();
        }
      }
    }
    }
    return out;
  }
  
  /**
   * Same two-step lookup restricted to one map; mapCode must be non-null, since selection
   * arguments are bound as strings.
   */
  public HashMap<String,String> getLocFromPosCode(String posCode,String profileid, String mapCode){
    
    HashMap<String,String> out = null;
    if(posCode != null){
    Cursor c = db.query("positions", new String[]{"posCode", "desc", "note", "img", "mapCode", "locCatDesc", "locCode", "locRef",
        "latitude", "longitude", "itemorder", "houseName", "houseNo", "flat", "streetName", "town",
        "district", "county", "postCode", "imgIcon"}, "posCode = ? and profileid = ? and mapCode = ?", new String[]{posCode,profileid,mapCode}, null, null, null);
    if (c.moveToFirst()) {
      out = new HashMap<String,String>();
      out.put("posCode", c.getString(0));
      out.put("desc", c.getString(1));
      out.put("note", c.getString(2));
      out.put("img", c.getString(3));
      out.put("mapCode", c.getString(4));
      out.put("locCatDesc", c.getString(5));
      out.put("locCode", c.getString(6));
      out.put("locRef", c.getString(7));
      out.put("latitude", c.getString(8));
      out.put("longitude", c.getString(9));
      out.put("itemorder", c.getString(10)); 
      out.put("houseName", c.getString(11)); 
      out.put("houseNo", c.getString(12)); 
      out.put("flat", c.getString(13)); 
      out.put("streetName", c.getString(14)); 
      out.put("town", c.getString(15)); 
      out.put("district", c.getString(16)); 
      out.put("county", c.getString(17)); 
      out.put("postCode", c.getString(18)); 
      out.put("imgIcon", c.getString(19)); 
     }
    // ensure cursor is closed
    if(c != null){
      if(!c.isClosed()){
        c.close();
      }
    }
    
    // check by locRef in place of posCode
    if(out == null){
      c = db.query("positions", new String[]{"posCode", "desc", "note", "img", "mapCode", "locCatDesc", "locCode", "locRef",
          "latitude", "longitude", "itemorder", "houseName", "houseNo", "flat", "streetName", "town",
          "district", "county", "postCode"}, "locRef = ? and profileid = ? and mapCode = ?", new String[]{posCode,profileid,mapCode}, null, null, null);
      if (c.moveToFirst()) {
        out = new HashMap<String,String>();
        out.put("posCode", c.getString(0));
        out.put("desc", c.getString(1));
        out.put("note", c.getString(2));
        out.put("img", c.getString(3));
        out.put("mapCode", c.getString(4));
        out.put("locCatDesc", c.getString(5));
        out.put("locCode", c.getString(6));
        out.put("locRef", c.getString(7));
        out.put("latitude", c.getString(8));
        out.put("longitude", c.getString(9));
        out.put("itemorder", c.getString(10)); 
        out.put("houseName", c.getString(11)); 
        out.put("houseNo", c.getString(12)); 
        out.put("flat", c.getString(13)); 
        out.put("streetName", c.getString(14)); 
        out.put("town", c.getString(15)); 
        out.put("district", c.getString(16)); 
        out.put("county", c.getString(17)); 
        out.put("postCode", c.getString(18));
      }
  
      // ensure cursor is closed
      if(c != null){
        if(!c.isClosed()){
          c.close();
        }
      }
    }
    }
    return out;
  }
  
  /**
   * Searches the locations of a map category for a term
   * @return a list of location maps
   */
  public ArrayList<Object> getLocsSearch(String mapCode, String catCode, String searchTerm,String profileid){
    // Searches one category's locations for the term in description, note or category description,
    // ordered by itemorder.
    ArrayList<Object> out = new ArrayList<Object>();
    Cursor c = db.query("positions", new String[]{"posCode", "desc", "note", "img", "mapCode", "locCatDesc", "locCode", "locRef", "latitude",
        "longitude", "itemorder", "houseName", "houseNo", "flat", "streetName", "town", "district", "county",
        "postCode", "imgIcon"}, 
        "profileid = ? and mapCode = ? and locCode = ? and (desc like ? or note like ? or locCatDesc like ?) ", 
        new String[]{profileid, mapCode,catCode,"%"+searchTerm+"%","%"+searchTerm+"%","%"+searchTerm+"%"}, null, null, "itemorder");
    if (c.moveToFirst()) {
      do {
        HashMap<String,String> item = new HashMap<String,String>();
        item.put("posCode", c.getString(0));
        item.put("desc", c.getString(1));
        item.put("note", c.getString(2));
        item.put("img", c.getString(3));
        item.put("mapCode", c.getString(4));
        item.put("locCatDesc", c.getString(5));
        item.put("locCode", c.getString(6));
        item.put("locRef", c.getString(7));
        item.put("latitude", c.getString(8));
        item.put("longitude", c.getString(9));
        item.put("itemorder", c.getString(10)); 
        item.put("houseName", c.getString(11)); 
        item.put("houseNo", c.getString(12)); 
        item.put("flat", c.getString(13)); 
        item.put("streetName", c.getString(14)); 
        item.put("town", c.getString(15)); 
        item.put("district", c.getString(16)); 
        item.put("county", c.getString(17)); 
        item.put("postCode", c.getString(18)); 
        item.put("imgIcon", c.getString(19)); 
        out.add(item);
      } while (c.moveToNext());
    }
    
    // ensure cursor is closed
    if(c != null){
      if(!c.isClosed()){
        c.close();
      }
    }
    
    return out;
  }
  
  /****POCKETGUIDE****/
  /**
   * The number of pocket guide items of a profile
   * @return the count
   */
  public int getPGItemsCount(String profileid){
    // Counts a profile's pocket guide items.
    Cursor c = db.query("pgitems", new String[]{"id"}, "profileid = ?", new String[]{profileid}, null, null, null);
    int out = c.getCount();
    
    // ensure cursor is closed
    if(c != null){
      if(!c.isClosed()){
        c.close();
      }
    }
    
    return out;
  }
  
  public ArrayList<Object> getPGItemsFromMenuCode(String menuCode, String profileid){
    // A null keyword means every item of the menu.
    return getPGItemsFromMenuCode(menuCode,profileid,null);
  }
  
  public ArrayList<Object> getPGItemsFromMenuCode(String menuCode, String profileid, String keyword){
    // The keyword is not sanitised here; getRecursivePocketGuideSearchByMenuItem passes one it has
    // already sanitised.
    String sql_where_kw = "";
	String[] sql_where_args;
    if(keyword!=null){
      sql_where_kw = " AND desc LIKE ?";
      sql_where_args = new String[]{menuCode,profileid,"%"+keyword+"%"};
    }else{
     sql_where_args = new String[]{menuCode,profileid};
    }
	String sql_where  = "menuCode = ? AND profileid = ?" + sql_where_kw;
    ArrayList<Object> out = new ArrayList<Object>();
    // Rows are ordered by itemorder; searchMenuCode and excludeFromSearch are not read.
    Cursor c = db.query("pgitems", new String[]{"desc", "itemNo", "menuCode", "type", "stylesheet", "url", "parentItemNo"}, sql_where, sql_where_args, null, null, "itemorder");
    if (c.moveToFirst()) {
      do {
        HashMap<String,String> item = new HashMap<String,String>();
        item.put("desc", c.getString(0));
        item.put("itemNo", c.getString(1));
        item.put("menuCode", c.getString(2));
        item.put("type", c.getString(3));
        item.put("stylesheet", c.getString(4));
        item.put("url", c.getString(5));
        item.put("parentItemNo", c.getString(6));
        out.add(item);
      } while (c.moveToNext());
    }
    
    // ensure cursor is closed
    if(c != null){
      if(!c.isClosed()){
        c.close();
      }
    }
    
    return out;
  }
  
  public ArrayList<Object> getPocketGuideItems1(String profileid, String keyword, String menuCode){
      // Searches a profile's item descriptions, optionally within one menu code, ordered by menu
      // code and parent item.
      String where_menuCode = "";
      String[] sql_args;
      String sql_where;
      String[] sql_colsDesc = {"desc", "itemNo", "menuCode", "type", "stylesheet", "url", "parentItemNo"};
      // parentItemNo is text, so ascending order is by characters rather than by number.
      String orderby = "menuCode ASC, parentItemNo ASC";
      if(menuCode != null){
          where_menuCode = " AND menuCode = ?";
          sql_args = new String[]{profileid,"%"+keyword+"%",menuCode};
      }
      else{
          sql_args = new String[]{profileid,"%"+keyword+"%"};
      }
      // Arguments follow the placeholders: profile, pattern, then the optional menu code; the
      // keyword goes into the pattern as given.
      sql_where = "profileid = ? AND desc LIKE ?" + where_menuCode;
      ArrayList<Object> outItems = new ArrayList<Object>();
      Cursor getItems = db.query("pgitems", sql_colsDesc, sql_where, sql_args, null, null, orderby);
      if (getItems.getCount() > 0) {
          getItems.moveToFirst();
          while(!getItems.isAfterLast()) {
              HashMap<String,String> data = new HashMap<String,String>();
              data.put(sql_colsDesc[0], getItems.getString(0));
              data.put(sql_colsDesc[1], getItems.getString(1));
              data.put(sql_colsDesc[2], getItems.getString(2));
              data.put(sql_colsDesc[3], getItems.getString(3));
              data.put(sql_colsDesc[4], getItems.getString(4));
              data.put(sql_colsDesc[5], getItems.getString(5));
              data.put(sql_colsDesc[6], getItems.getString(6));
              outItems.add(data);
              getItems.moveToNext();
          }
      }
      
      if (getItems  != null) {
          if (!getItems.isClosed()) {
              getItems.close();
          }
      }
      return outItems;
  }
  
  public HashMap<String, String> getItemByItemNo(String profileid, String itemid){
      // Returns one item's description, codes and parent, or null.
      HashMap<String, String> out = null;
      // A null or empty item number skips the query.
      if(itemid != null && !itemid.equals("")){
          // Reads the first row returned for the item number.
          String getItemQuery = "SELECT desc, itemNo, menuCode, type, parentItemNo, searchMenuCode FROM pgitems WHERE itemNo = ?";
          Cursor getItem = db.rawQuery(getItemQuery, new String[]{itemid});
          if (getItem.getCount() != 0) {
              getItem.moveToFirst();
              out = new HashMap<String, String>();
              out.put("desc", getItem.getString(0));
              out.put("itemNo", getItem.getString(1));
              out.put("menuCode", getItem.getString(2));
              out.put("type", getItem.getString(3));
              out.put("parentItemNo", getItem.getString(4));
              out.put("searchMenuCode", getItem.getString(5));
              if (getItem  != null) {
                  if (!getItem.isClosed()) {
                      getItem.close();
                  }
              }
          }
      }
      return out;
  }
  
  /**
   * Walks up the parent chain until an item with a non-empty menuCode (or searchMenuCode) is
   * found. A null or empty parentId, or one with no stored item, ends the walk and yields null.
   */
  public String getMenuCodeFromParentId(String parentId, String profileId){
      String out = null;
      if(parentId != null && !parentId.equals("")){
          HashMap<String, String> item = getItemByItemNo(profileId, parentId);
          if(item == null){
              return null;
          }
          String menuCode = item.get("menuCode");
          // menuCode takes precedence; searchMenuCode is the fallback when menuCode is null or
          // empty.
          if (menuCode == null || menuCode.equals("")) {
              menuCode = item.get("searchMenuCode");
          }
          if(menuCode != null && !menuCode.equals("")){
              out = menuCode;
          }
          else{
              // Recurses on the parent's own parent. Called with B, whose codes are empty and
              // whose parent A has menuCode M, it looks up B, then A, and returns M.
              out = getMenuCodeFromParentId(item.get("parentItemNo"),profileId);
          }
      }
      return out;
  }
  
  public ArrayList<Object> getPocketGuideItems(String profileid, String keyword, String menuCode){
      // Searches item titles and stripped page text for a keyword, returning one map per joined
      // row.
      ArrayList<Object> items;
      String sql;
      String sql_menuCode = "";
      String sql_menuCode_left = "";
      // Only letters and spaces survive, so the pattern never carries a % or _ from the user.
      String keyword_sanitised = sanitiseKeywords(keyword);
      String keyword_pattern = "%" + keyword_sanitised + "%";
      ArrayList<String> sql_args = new ArrayList<String>();
      // With a menu code, both branches also require searchMenuCode to match, and a third branch
      // accepts content matches whose menuCode equals it.
      if(menuCode != null) {
          sql_menuCode = "AND pg.searchMenuCode = ? ";
          sql_menuCode_left = "OR c.content LIKE(?) AND pg.profileid = ?"
                  + " AND pg.excludeFromSearch != 'Y' AND pg.menuCode = ? ";
      }
      // AND binds tighter than OR, so the WHERE reads as title match for the profile, OR content
      // match for the profile, OR, with a menu code, a content match under menuCode; each branch
      // requires excludeFromSearch to differ from Y, and a NULL there fails that test.
      sql = "SELECT pg.desc, pg.itemNo, pg.menuCode, pg.type, pg.stylesheet, pg.url, pg.parentItemNo, pg.searchMenuCode, c.content " + 
              "FROM pgitems AS pg LEFT OUTER JOIN pgsearchcontent AS c ON c.itemNo = pg.itemNo " + 
              "WHERE pg.desc LIKE(?) AND pg.excludeFromSearch != 'Y' AND pg.profileid = ? " + sql_menuCode +
                      "OR c.content LIKE(?) AND pg.profileid = ? AND pg.excludeFromSearch != 'Y' " + sql_menuCode + sql_menuCode_left +
              "ORDER BY pg.parentItemNo DESC, pg.desc ASC";
      // Arguments follow the placeholders: four without a menu code, eight with one.
      sql_args.add(keyword_pattern);
      sql_args.add(profileid);
      if(menuCode != null) {
          sql_args.add(menuCode);
      }
      sql_args.add(keyword_pattern);
      sql_args.add(profileid);
      if(menuCode != null) {
          sql_args.add(menuCode);
          sql_args.add(keyword_pattern);
          sql_args.add(profileid);
          sql_args.add(menuCode);
      }
      
      // An item with several matching search-content rows comes back once per such row.
      Cursor getItems = db.rawQuery(sql, sql_args.toArray(new String[sql_args.size()]));        
      items = new ArrayList<Object>();
      
      // On an empty result moveToFirst leaves the cursor after the last row, so the loop does not
      // run.
      getItems.moveToFirst();
      while(!getItems.isAfterLast()) {
          HashMap<String,String> data = new HashMap<String,String>();
          data.put("desc", getItems.getString(0));
          data.put("itemNo", getItems.getString(1));
          data.put("menuCode", getItems.getString(2));
          data.put("type", getItems.getString(3));
          data.put("stylesheet", getItems.getString(4));
          data.put("url", getItems.getString(5));
          data.put("parentItemNo", getItems.getString(6));
          data.put("searchMenuCode", getItems.getString(7));
          items.add(data);
          getItems.moveToNext();
      }
      getItems.close();
      
      return items;
  }
  
  /**
   * Each item in the menu that matches the keyword is followed in the list by the matches found
   * beneath it. tempItems holds one item's matches at a time.
   */
  public ArrayList<Object> getRecursivePocketGuideSearchByMenuItem(String menuCode, String profileid, String keyword){
      ArrayList<Object> items, tempItems, curItems;
      // The sanitised keyword is passed down and sanitised again there, which leaves it unchanged.
      String keyword_sanitised = sanitiseKeywords(keyword);
      items = new ArrayList<Object>();
      tempItems = new ArrayList<Object>();
      // Only items directly under the menu code whose titles match the keyword are walked.
      curItems = getPGItemsFromMenuCode(menuCode, profileid, keyword_sanitised);
      for(Object obj : curItems){
          // Add and get any sub-items
          HashMap<String, String> h = (HashMap<String, String>)obj;
          // getRecursivePocketGuideSearchByItemNo returns the item's direct children that match,
          // not the item itself.
          tempItems.addAll(getRecursivePocketGuideSearchByItemNo(h.get("itemNo"), profileid, keyword_sanitised));
          // The item is added before its matches, and tempItems is then cleared for the next item.
          items.add(obj);
          items.addAll(tempItems);
          tempItems.clear();
      }
      return items;
  }
  
  public ArrayList<Object> getPGItemsFromProfileID(String profileid){
    // Returns every pocket guide item of a profile by itemorder.
    ArrayList<Object> out = new ArrayList<Object>();
    Cursor c = db.query("pgitems", new String[]{"desc", "itemNo", "menuCode", "type", "stylesheet", "url", "parentItemNo"}, "profileid = ?", new String[]{profileid}, null, null, "itemorder");
    if (c.moveToFirst()) {
      do {
        HashMap<String,String> item = new HashMap<String,String>();
        item.put("desc", c.getString(0));
        item.put("itemNo", c.getString(1));
        item.put("menuCode", c.getString(2));
        item.put("type", c.getString(3));
        item.put("stylesheet", c.getString(4));
        item.put("url", c.getString(5));
        item.put("parentItemNo", c.getString(6));
        out.add(item);
      } while (c.moveToNext());
    }
    
    // ensure cursor is closed
    if(c != null){
      if(!c.isClosed()){
        c.close();
      }
    }
    
    return out;
  }
  
    public ArrayList<Object> getPGItemsFromParentItemNo(String parentItemNo, String profileid) {
        // A null keyword, which sanitiseKeywords turns into an empty string.
        return getPGItemsFromParentItemNo(parentItemNo, profileid, null);
    }
    
    public ArrayList<Object> getPGItemsFromParentItemNo(String parentItemNo, String profileid, String keyword) {
        // sanitiseKeywords never returns null, so the desc filter is always added; with no keyword
        // the pattern is %%, which matches any non-null description.
        String keyword_sanitised = sanitiseKeywords(keyword);
        String sql_where = "parentItemNo = ? AND profileid = ?";
        String[] sql_where_args = new String[]{parentItemNo, profileid};
        if(keyword_sanitised != null){
            sql_where += " AND desc LIKE ?";
            sql_where_args = new String[]{parentItemNo, profileid, "%"+keyword_sanitised+"%"};
        }
        
        ArrayList<Object> out = new ArrayList<Object>();
        Cursor c = db.query("pgitems", new String[]{"desc", "itemNo", "menuCode", "type", "stylesheet", "url", "parentItemNo"}, sql_where, sql_where_args, null, null, "itemorder");
        if (c.moveToFirst()) {
            do {
                HashMap<String,String> item = new HashMap<String,String>();
                item.put("desc", c.getString(0));
                item.put("itemNo", c.getString(1));
                item.put("menuCode", c.getString(2));
                item.put("type", c.getString(3));
                item.put("stylesheet", c.getString(4));
                item.put("url", c.getString(5));
                item.put("parentItemNo", c.getString(6));
                out.add(item);
            } while (c.moveToNext());
        }
        
        // ensure cursor is closed
        if(c != null){
            if(!c.isClosed()){
                c.close();
            }
        }
        
        return out;
  }
  
  public ArrayList<Object> getRecursivePocketGuideSearchByParentItemNo(String itemNo, String profileid, String keyword){
      ArrayList<Object> items, curItems;
      items = new ArrayList<Object>();
      // Copies the direct children of an item that match the keyword; it does not descend further.
      curItems = getPGItemsFromParentItemNo(itemNo, profileid, sanitiseKeywords(keyword));
      for(Object obj : curItems){
          items.add(obj);
      }
      return items;
  }
  
  public ArrayList<Object> getPGItemsFromItemNo(String itemNo, String profileid){
    // A null keyword, which sanitiseKeywords turns into an empty string.
    return getPGItemsFromItemNo(itemNo, profileid, null);
  }
  
  public ArrayList<Object> getPGItemsFromItemNo(String itemNo, String profileid, String keyword){
      String keyword_sanitised = sanitiseKeywords(keyword);
      String sql_where = "itemNo = ? AND profileid = ?";
      String[] sql_where_args;
      // As in getPGItemsFromParentItemNo this test always passes, so an item whose own description
      // lacks the keyword is not returned.
      if(keyword_sanitised != null){
          sql_where += " AND desc LIKE ?";
          sql_where_args = new String[]{itemNo, profileid, "%"+keyword_sanitised+"%"};
      }
      else{
          sql_where_args = new String[]{itemNo, profileid};
      }
      ArrayList<Object> out = new ArrayList<Object>();
      Cursor c = db.query("pgitems", new String[]{"desc", "itemNo", "menuCode", "type", "stylesheet", "url", "parentItemNo"}, sql_where, sql_where_args, null, null, "itemorder");
      if (c.moveToFirst()) {
          do {
              HashMap<String,String> item = new HashMap<String,String>();
              item.put("desc", c.getString(0));
              item.put("itemNo", c.getString(1));
              item.put("menuCode", c.getString(2));
              item.put("type", c.getString(3));
              item.put("stylesheet", c.getString(4));
              item.put("url", c.getString(5));
              item.put("parentItemNo", c.getString(6));
              out.add(item);
          } while (c.moveToNext());
      }
      
      // ensure cursor is closed
      if(c != null){
          if(!c.isClosed()){
              c.close();
          }
      }
      
      return out;
    }
  
    public ArrayList<Object> getRecursivePocketGuideSearchByItemNo(String itemNo, String profileid, String keyword){
        ArrayList<Object> items, tempItems, curItems;
        items = new ArrayList<Object>();
        String keyword_sanitised = sanitiseKeywords(keyword);
        tempItems = new ArrayList<Object>();
        // Finds the item rows for itemNo whose titles match the keyword.
        curItems = getPGItemsFromItemNo(itemNo, profileid, keyword_sanitised);
        for(Object obj : curItems){
            // Add and get any sub-items
            HashMap<String, String> h = (HashMap<String, String>)obj;
            // Collects the matching children of each of those rows, so if the item's own title
            // fails the keyword its children are not searched.
            tempItems.addAll(getRecursivePocketGuideSearchByParentItemNo(h.get("itemNo"), profileid, keyword_sanitised));
        }
        // Only the children are returned; the item itself is left out.
        items.addAll(tempItems);
        return items;
    }
  
  /**
   * @return HashMap<String,String> uid mapped to text
   */
  public HashMap<String,String> getLanguageMapping(String languagePackID){
    // Returns a pack's uid-to-text map, empty when the pack has no rows.
    HashMap<String,String> out = new HashMap<String,String>();
    Cursor c = db.query("language", new String[]{"uid","text"}, "languageid = ?",new String[]{languagePackID}, null, null, null);
    if (c.moveToFirst()) {
      do {
        // A repeated uid overwrites its earlier entry.
        out.put(c.getString(0), c.getString(1));
      } while (c.moveToNext());
    }
      
    // ensure cursor is closed
    if(c != null){
      if(!c.isClosed()){
        c.close();
      }
    }
    
    return out;
  }

/**
 * Returns a tutorial's pages ordered by sortoder, or null, not an empty list, when the tutorial
 * has none.
 */
public ArrayList<HashMap<String,Object>> getTutorialHTMLMappings(String pgCode) {
		ArrayList<HashMap<String,Object>> result = null;		
		Cursor cursor = db.query("tutorialtable",
		    new String[] {"htmlcontent","isemptyhtml","sortoder","tutorialrootcode"},
		    "tutorialrootcode = ?",
		    new String[] {pgCode},null,null,"sortoder");
			if (cursor.moveToFirst()) {
				result = new ArrayList<HashMap<String,Object>>();
				do {
					HashMap<String,Object> row = new HashMap<String,Object>();
					String htmlContent = cursor.getString(0);
					
					row.put("htmlcontent",htmlContent);
					// isemptyhtml is returned as a Long, 1 or 0, not as a boolean.
					row.put("isemptyhtml",cursor.getLong(1));
		        result.add(row);
		      } while (cursor.moveToNext());
	    }
      if (cursor != null && !cursor.isClosed()) {
          cursor.close();
      }
	    return result;
}

/**
 * Returns a page's stored content for a profile, or null when none; the first row wins if there
 * are several.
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
 * Returns every script URL linked to an item, or an empty list.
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
 * Returns stylesheet text by URL and profile, or null.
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
 * Returns script text by URL and profile, or null.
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
 * Returns the header and footer stored for a device name, or null when the device has none.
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
 * Returns a feed's cached items by itemorder; the lud column comes back under the key lastupdated,
 * and itemorder itself is not included.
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
            data.put("lastupdated",cursor.getString(7));
        	  feeditems.add(data);
          } while (cursor.moveToNext());
    	  } 
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return feeditems;
}

/**
 * Returns the startup row of a profile as a map keyed by column name.
 */
public HashMap<String,String> getStartupData(String profileid) {
   HashMap<String,String> startupdata = new HashMap<String,String>();
   // profileid is put first, so with no stored row the map holds only that key and every other key
   // is absent.
   startupdata.put("profileid",profileid);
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
      // Indexes 0 to 77 follow the projection order above; inserting a column into the projection
      // means shifting every later index.
      if (cursor.moveToFirst()) {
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
         // The last column is read by name, so its position in the projection does not matter.
         startupdata.put("isPushTTCheckin",cursor.getString(cursor.getColumnIndex("isPushTTCheckin")));
      } 
      if (cursor != null && !cursor.isClosed()) {
          cursor.close();
      }
   return startupdata;
}

/**
 * Returns the first menu item with the given code by itemorder, regardless of profile, or an empty
 * map when none matches.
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
	        				// itemorder is returned under the key order, the same key
	        				// insertMenuItems reads.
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
 * Same as getMenuItem but matched on menuRefCode.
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
 * Deletes menu items by reference code, within one profile when profileid is given and for every
 * profile when it is null; returns the number of rows removed.
 */
public int removeMenuItems(String keyword,String profileid) {
	  String whereClause = "menuRefCode = ?";
	  String[] whereArgs =  {keyword};
	  if (profileid != null) {
	    whereClause += " and profileid = ?";
	    whereArgs = new String[] {keyword,profileid};
	  }
	  int out = db.delete("menuitems",whereClause,whereArgs);
	  return out;
}

/**
 * Takes the code of the first menu item, by itemorder, whose mapCode matches, or null when none
 * does.
 */
public String getMenuCodeFromMapCode(String mapCode) {
	    Cursor cursor = db.query("menuitems",
	        new String[] {"code"},
	        "mapCode = ?",
	        new String[] {mapCode},null,null,"itemorder");
	    String data = null;
	    if (cursor.moveToFirst()) {
	        data = cursor.getString(0);
	    }
	    cursor.close();
	    return data;
}

/**
 * Returns a profile's menu items by itemorder, with itemorder under the key order.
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
 * True when the profile has a menu item whose menuRefCode equals code; the item's code column is
 * not checked.
 */
public boolean haveMenuItemWithCode(String profileId, String code) {
    boolean out = false;
    String selection = "menuRefCode = ? AND profileid = ?";
    String[] selectionArgs = {code,profileId};
    Cursor cursor = db.query("menuitems",
        null,
        selection,
        selectionArgs,
        null,
        null,
        null);

    // Every column is fetched only so the rows can be counted.
    if(cursor.getCount() > 0){
        out = true;
    }

    cursor.close();
    return out;
}

/**
 * Returns a profile's news items by itemorder.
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
    				// itemorder comes back under sortOrder, the key inserthpNewsItems reads.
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
 * Returns a profile's adverts by itemorder, with itemorder under the key order that
 * insertAdvertsItems reads.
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
 * Returns a profile's feeds by itemorder; itemorder comes back under order, so these maps can be
 * passed straight back to insertFeedsItems.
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

    /**
     * Renumbers the feed list held on the application object and rewrites the profile's feedsitems
     * rows from it, so the list's current order becomes the stored order.
     */
    public void reorderFeeds(String code, int position, String profileid) {
        HashMap<String, String> temp;
        // The static context must already be set, which any earlier construction does, and its
        // application object must be a cmApp or the cast throws.
        ArrayList<Object> getFeeds = ((cmApp) context.getApplicationContext()).feeds, newFeeds = new ArrayList<Object>();
        for (int newpos = 0; newpos < getFeeds.size(); newpos++) {
            temp = (HashMap<String, String>) getFeeds.get(newpos);
            // Orders are 1-based: the third feed in the list gets order 3. The maps in the
            // application's list are changed in place.
            temp.put("order", "" + (newpos + 1));
            Dbg.e("NEWSLIST", (newpos + 1) + ": " + temp.get("desc") + ", " + temp.get("order"));
            newFeeds.add(temp);
        }
        // The delete and the insert run separately; only the insert runs inside a transaction.
        removeAllFeeds(profileid);
        insertFeedsItems(profileid, newFeeds);
    }

    public void removeAllFeeds(String profileid) {

        db.delete("feedsitems", "profileid = ?", new String[] {profileid});

    }

    /**
     * resid comes back under the key id, mirroring insertCurrentResources.
     */
    public ArrayList<Object> getCurrentResources(String profileid) {
        ArrayList<Object> resources = new ArrayList<Object>();
        Cursor cursor = db.query("currentresources", new String[] {"profileid", "desc", "lastUpdated", "resid", "type",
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

    /**
     * Same as getCurrentResources but reads latestresources.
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

    /**
     * Returns every profile's insight records ordered by profileid; the id column is not included.
     */
    public ArrayList<Object> getInsightRecords() {
        ArrayList<Object> insightrecs = new ArrayList<Object>();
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
     * Returns the calendar list rows in the table's natural order; orderID is read but not sorted
     * on.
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
     * True when the code has been stored by insertAEKToastCode.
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
     * Builds one text line per suggestion, with profileid, menucode and text separated by commas
     * and ended by a newline, ordered by profile then menu code; an empty table gives an empty
     * string.
     */
    public String getAllWSSuggestions() {
        String Suggestion = "";
        Cursor cursor =
                db.query("wsSearchSuggestions", new String[] {"profileid", "menucode", "text"}, null, null, null, null,
                        "profileid, menucode");
        if (cursor.moveToFirst()) {
            do {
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
     * Returns up to limit suggestions containing the term, sorted alphabetically, optionally
     * restricted to one menu code.
     */
    public ArrayList<String> getSearchSuggestions(String term, String profileId, String menuCode, int limit) {

        ArrayList<String> out = new ArrayList<String>();
        // The term keeps only letters and spaces: c++ 101 becomes c followed by a space. A null
        // term becomes empty, and the pattern %% matches every non-null text.
        String s = sanitiseKeywords(term);
        String menuCodeWhere = "";
        String likePattern = "%" + s + "%";
        String[] selectionArgs = new String[] {likePattern};
        if (menuCode != null && !menuCode.equals("")) {
            menuCodeWhere = " AND menuCode = ?";
            selectionArgs = new String[] {likePattern, menuCode};
        }
        // limit is an int concatenated into the SQL, so it cannot carry text; in SQLite a negative
        // limit means no limit.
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
     * Returns a profile's download records in table order.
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
     * Removes a profile's maps, categories, category dates and positions; position actions are
     * kept.
     */
    public void deleteLocationData(String profileid) {
        db.delete("maps", "profileid = ?", new String[] {profileid});
        db.delete("categories", "profileid = ?", new String[] {profileid});
        db.delete("catlud", "profileid = ?", new String[] {profileid});
        db.delete("positions", "profileid = ?", new String[] {profileid});
    }

    /**
     * Removes the positions of one category on one map.
     */
    public void deleteMapCatLoc(String profileid, String mapcode, String loccode) {
        db.delete("positions", "profileid = ? AND mapCode = ? AND locCode = ?", new String[] {profileid, mapcode,
                loccode});
    }

    /**
     * Removes the profile's rows from every pocket guide table, including the search copy built by
     * createPGSearchContent.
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

    /**
     * Removes a profile's download records.
     */
    public void deleteLastUpdateTable(String profileid) {
        db.delete("predownload", "profileid = ?", new String[] {profileid});
    }

    /**
     * Removes the cached pages tied to a view id.
     */
    public void removeViewId(String viewid) {
        db.delete("webCache", "viewid = ?", new String[] {String.valueOf(viewid)});
    }

    /**
     * Empties the downloaded-content tables for every profile in one transaction. userAlerts,
     * language, webCache, codes, calendar, validvalues, rsscache, tutorialtable, insightrecords,
     * positionActionLocation, the flow, ReportIt, address, search history and attendance tables
     * are not touched.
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

        db.delete("predownload", null, null);

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Clears the attendance uploads, the upload queue, beacon sightings, notification records and
     * auto check-in preferences, outside any transaction.
     */
    public void deleteAttendanceData() {
        db.delete("uploadAttendance", null, null);
        db.delete("uploadQueue", null, null);
        db.delete("beaconLastSeen", null, null);
        db.delete("_attendanceNotificationRecord", null, null);
        db.delete("attendanceAutoCheckIn", null, null);
    }

    /**
     * Clears the calendar list as well as its items and update dates; deleteCalendarItemData keeps
     * the list.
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

    /**
     * Deletes all of a profile's menu items.
     */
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

    /**
     * Clears the items of every date; update dates stay unless removeCalendarItemsLUD is also
     * called.
     */
    public void removeCalendarItems() {
        db.delete("calendaritems", null, null);
    }

    public void removeCalendarItemsLUD() {
        db.delete("calendaritemslud", null, null);
    }

    /**
     * inid is the id returned by insertInsightRecord.
     */
    public void deleteInsightWithId(long inid) {
        db.delete("insightrecords", "id = ?", new String[] {"" + inid});
    }

    public void deleteAllInsight() {
        db.delete("insightrecords", null, null);
    }

    /**
     * Clears cached pages and stored codes together.
     */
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
     * Rewrites a profile's last-updated stamps in startupData to a fixed early timestamp. With
     * clearLastUpdatedDates set, the map, location, pocket guide and resource stamps are also
     * rewritten, moved back one hour when stored.
     */
    public void resetLUDForProfile(String profileId, boolean clearLastUpdatedDates) {
        // Read first so the four optional stamps can be shifted from their stored values.
        HashMap<String, String> currentData = getStartupData(profileId);
        ContentValues args = new ContentValues();
        // Each of these columns is reset to the same early constant on every call.
        args.put("menuLastUpdated", "2000-01-01T00:00:00+00:00");
        args.put("rssLastUpdated", "2000-01-01T00:00:00+00:00");
        args.put("advertsLastUpdated", "2000-01-01T00:00:00+00:00");
        args.put("servicesLastUpdated", "2000-01-01T00:00:00+00:00");
        args.put("coloursLastUpdated", "2000-01-01T00:00:00+00:00");
        args.put("webUILastUpdated", "2000-01-01T00:00:00+00:00");
        // SQLite matches column names without regard to case, so this key updates
        // webUIToolBarLastUpdated.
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
        if (clearLastUpdatedDates) {
            // getStartupData puts every column key whenever a row exists, so this test tells a
            // stored row from a missing one, not a set value from a null.
            if (currentData.containsKey("mapsLastUpdated")) {
                Calendar mapsCal = DateHelper.getCalFromString(currentData.get("mapsLastUpdated"));
                // One hour earlier than the stored stamp: a stamp at 10:00 becomes 09:00 before
                // DateHelper turns it back into text.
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
        // Updates an existing row only; a profile with no startup row is left as it is.
        db.update("startupData", args, "profileid = ?", new String[] {profileId});

    }

    /**
     * Returns up to limit of the profile's past search terms, newest first by _id, optionally for
     * one menu code.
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
        // DISTINCT covers term, menu code and profile together, so without a menu code filter the
        // same term can appear once per menu code.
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
     * Deletes the exact term for the profile and menu code; true when a row was removed.
     */
    public boolean removeSearchTermIfExists(String term, String profileId, String menuCode) {
        String whereClause = "searchTerm = ? AND profileId = ? AND menuCode = ?";
        String[] whereArgs = {term, profileId, menuCode};
        int result = db.delete("searchSuggestions", whereClause, whereArgs);
        return result > 0;
    }

    /**
     * Records a search term as the newest history entry.
     */
    public void insertSearchHistory(String term, String profileId, String menuCode) {

        // Null or empty terms are not stored.
        if (term == null || term.equals(""))
            return;
        // An empty menu code is stored as NULL, which the nullable menuCode column allows.
        if (menuCode != null) {
            if (menuCode.equals("")) {
                menuCode = null;
            }
        }

        // Removing the old copy first gives a repeated term a new, higher _id, which puts it at
        // the top of getSearchHistory.
        removeSearchTermIfExists(term, profileId, menuCode);
        ContentValues inVals = new ContentValues();
        inVals.put("searchTerm", term);
        inVals.put("menuCode", menuCode);
        inVals.put("profileId", profileId);

        // db.insert returns -1 rather than throwing when a NOT NULL column such as profileId is
        // missing.
        db.insert("searchSuggestions", null, inVals);
    }

    public ArrayList<StartupFlow> getStartupFlows(String profileId) {
        return getStartupFlows(profileId, null);
    }

    /**
     * Returns a profile's flows by sortOrder, or every flow when profileId is null, each with its
     * strings and services.
     */
    public ArrayList<StartupFlow> getStartupFlowsWithId(String profileId) {

        ArrayList<StartupFlow> out = new ArrayList<StartupFlow>();
        String selection = null;
        String[] selectionArgs = null;
        if (profileId != null) {
            selection = "profileId = ?";
            selectionArgs = new String[] {profileId};
        }
        // A null projection returns the table's own column order, which the index reads below rely
        // on. A file upgraded from before profileId existed gained it by ALTER at the end, so it
        // sits at index 7 in both layouts.
        Cursor getSF = db.query("startupFlows", null, selection, selectionArgs, null, null, "sortOrder ASC");
        if (getSF.getCount() > 0) {
            getSF.moveToFirst();
            while (!getSF.isAfterLast()) {
                ContentValues values = new ContentValues();
                values.put("flowId", getSF.getString(0));
                values.put("nativeComponent", getSF.getString(1));
                // sortOrder is read with getInt so it goes into the ContentValues as an integer.
                values.put("sortOrder", getSF.getInt(2));
                values.put("stepDescription", getSF.getString(3));
                values.put("stepPrompt", getSF.getString(4));
                values.put("menuDescription", getSF.getString(5));
                values.put("useOnStartUp", getSF.getString(6));
                values.put("profileId", getSF.getString(7));

                StartupFlow newFlow = new StartupFlow(values);
                // Each flow loads its strings and services with two more queries.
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
     * Filters by profile and component when both are given and by profile alone when only it is;
     * when profileId is null every flow is returned, even if a component is given.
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
     * Adds alerts in one transaction; a null list does nothing.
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
        // Collects the strings and services of every flow while the flows are inserted.
        ArrayList<FlowString> strings = new ArrayList<FlowString>();
        ArrayList<FlowService> services = new ArrayList<FlowService>();
        db.beginTransaction();
        for (StartupFlow f : flows) {
            // startupFlows is keyed on flowId, and db.insert returns -1 on a conflict instead of
            // throwing, so a flow whose id is already stored is skipped, not updated.
            db.insert("startupFlows", null, f.toContentValues());
            strings.addAll(f.getFlowStrings());
            services.addAll(f.getFlowServices());
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        // Strings and services are written in their own transactions after the flows commit, so a
        // failure there leaves the flows stored.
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
        // Updates flows matched by flowId; a flow with no stored row changes nothing and is not
        // inserted.
        db.beginTransaction();
        for (StartupFlow f : flows) {
            db.update("startupFlows", f.toContentValues(), "flowId = ?", new String[] {f.getFlowId()});
        }
        db.setTransactionSuccessful();
        db.endTransaction();

        // Services are updated per flow, each list in its own transaction; flow strings are not
        // updated.
        for (StartupFlow f : flows) {
            if (f.getFlowServices() != null) {
                updateFlowServices(f.getFlowServices());
            }
        }
        return true;
    }

	/*
	 * Clears all shared preferences whose key contains 'promptfor_' and
	 * empties the startup flow, flow service, flow string and flow school tables.
	 */
	public boolean removeStartupFlows(){
		// Preference keys containing promptfor_ anywhere are removed through one editor, committed
		// before the tables are cleared.
		SharedPreferences.Editor spe=PreferenceManager.getDefaultSharedPreferences(context).edit();

		Map <String, ?> keys = PreferenceManager.getDefaultSharedPreferences(context).getAll();
		for(Map.Entry<String,?> entry : keys.entrySet()) {   
			if(entry.getKey().contains("promptfor_")){
				spe.remove(entry.getKey()); 		
			}
		}

		spe.commit();

		// The four flow tables are emptied together in one transaction; the method returns true
		// whenever it completes.
		db.beginTransaction();
		db.delete("startupFlows", null, null);
		db.delete("flowServices", null, null);
		db.delete("flowStrings", null, null);
		db.delete("flowSchool", null, null);
		db.setTransactionSuccessful();
		db.endTransaction(); 

		return true;
	}

	/**
	 * Updates each service by serviceId in one transaction; services with no stored row are not
	 * inserted.
	 */
	public boolean updateFlowServices(ArrayList<FlowService> services){
		db.beginTransaction();

		for(FlowService service : services){
			// serviceId is turned into text for the argument, and the INTEGER column compares it
			// numerically.
			db.update("flowServices", service.toContentValues(), "serviceId = ?", new String []{service.getServiceId()+""});
		}
		db.setTransactionSuccessful();
		db.endTransaction();

		return true;
	}


	/**
	 * Updates alerts matched by _code in one transaction; unknown codes change nothing and a null
	 * list does nothing.
	 */
	public void updateAlerts(ArrayList<Alert> alerts){
		if(alerts!=null){
			db.beginTransaction();

			for(Alert alert: alerts){
				String whereClause = "_code = ?";
				String[] whereValues = new String[]{alert.getCode()};
				db.update("userAlerts", alert.toContentValues(), whereClause, whereValues);
			}

			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	/**
	 * Deletes the listed alerts by _code in one transaction, or every alert when the list is null.
	 */
	public void removeAlerts(ArrayList<Alert> alerts){

		if(alerts!=null){
			db.beginTransaction();

			for(Alert alert: alerts){
				String whereClause = "_code= ?";
				String[] whereValues = new String[]{alert.getCode()};
				db.delete("userAlerts", whereClause, whereValues);
			}

			db.setTransactionSuccessful();
			db.endTransaction();
		}else{
			db.delete("userAlerts", null, null);
		}		
	}

	/**
	 * Returns the alerts with the given code, or every alert when code is null, in table order.
	 */
	public ArrayList<Alert> getAlerts(String code){
		ArrayList<Alert> out = new ArrayList<Alert>();
		String selection = null;
		String[] selectionArgs = null;
		if(code != null){
			selection = "_code = ?";
			selectionArgs = new String[]{code};
		}

		Cursor getAlerts =db.query("userAlerts", null, selection, selectionArgs, null,null, null);
		if(getAlerts.getCount() > 0){
			getAlerts.moveToFirst();

			while (!getAlerts.isAfterLast()) {
				out.add(new Alert(getAlerts));
				getAlerts.moveToNext();
			}
		}
		getAlerts.close();

		return out;

	}

	/**
	 * The first alert with the code, or null when the code is null or unknown.
	 */
	public Alert getAlert(String code){
		Alert out = null;
		if(code != null){
			ArrayList<Alert> alerts = getAlerts(code);
			if(alerts.size() > 0){
				out = alerts.get(0);
			}
		}
		return out;
	}

	/**
	 * Returns the most recent alert, by _date, whose message equals the title.
	 */
	public Alert getAlertByTitle(String title){
		Alert out = null;
		if(title != null){
			String selection = "_message = ?";
			String[] selectionArgs = new String[]{title};
			String orderBy = "_date DESC";
			Cursor getAlert = db.query("userAlerts", null, selection, selectionArgs, null,null, orderBy);
			if(getAlert.getCount() > 0){
				getAlert.moveToFirst();

				// The loop keeps the first row and stops at the second, so only the newest is
				// read.
				while (!getAlert.isAfterLast()) {
					if(out == null){
						out = new Alert(getAlert);
					}
					else{
						break;
					}
					getAlert.moveToNext();
				}
			}
			getAlert.close();
		}
		return out;

	}	

	/**
	 * Counts every alert, or only those whose _read is 0; the string 0 is compared numerically
	 * against the INTEGER column.
	 */
	public int getAlertCount(boolean onlyUnread){
		String selection = null;
		String[] selectionArgs = null;
		if(onlyUnread){
			selection = "_read = ?";
			selectionArgs = new String[]{"0"};
		}

		Cursor getAlerts =db.query("userAlerts", null, selection, selectionArgs, null,null, null);
		return getAlerts.getCount();

	}

	/**Returns the language pack string for the given key, or the key itself if there is none.
	 */
	public static String getDatabaseString(String key){
		// Falls back to the key itself, so an untranslated key comes back as its own text.
		String out = key;
		
		if(cmApp.languagePack!=null){
			// Locks on the shared pack map while reading it.
			synchronized(cmApp.languagePack){
				String temp = cmApp.languagePack.get(key);
				if(temp!=null){
					out = temp;
				}
			}
		}

		return out;
	}

	/**
	 * True when the address contains the anonymous-account domain anywhere; null gives false.
	 */
	public static boolean isAnonEmail(String email){
		if(email!=null){
			return email.contains("@anonymous_campusm.com");
		}else {
			return false;
		}
	}

	/**
	 * Parses XML text into a map through NetworkHelper; returns null when the text cannot be
	 * parsed.
	 */
	public static HashMap<String,Object> hashMapFromString(String content){
		SAXReader reader;
		Document parsedDoc;
		HashMap<String,Object> outHashMap=null;

		try {
			reader = new SAXReader();
			// Adjacent text nodes are merged, so a value split across text pieces reads as one
			// string.
			reader.setMergeAdjacentText(true);
			parsedDoc = reader.read(new StringReader(content));
			// The map is created before the walk, so a failure during the walk returns a partly
			// filled map rather than null.
			outHashMap = new HashMap<String, Object>();
			NetworkHelper.dom4jExploreSerialisedXML(parsedDoc.getRootElement(),outHashMap,false);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return outHashMap;
	}

	/**
	 * Serialises a map under a DOCROOT element through NetworkHelper; returns an empty string if
	 * that fails.
	 */
	public static String stringFromHashMap(HashMap<String, Object> hmap){
		String returnString = "";
		try{
			Document document = DocumentHelper.createDocument();
			Element root = document.addElement("DOCROOT");
			NetworkHelper.serialiseD4HashMap(hmap,root);

			returnString=document.asXML();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return returnString;
	}

	/**
	 * Returns a flow's strings ordered by stringId, reading the four columns by position.
	 */
	public ArrayList<FlowString> getFlowStrings(String flowId){
		ArrayList<FlowString> out = new ArrayList<FlowString>();

		String whereClause = "flowId = ?";
		String[] whereValues = new String[]{flowId};
		String sort = "stringId ASC";					

		Cursor getFS = this.db.query("flowStrings", null, whereClause, whereValues,null, null, sort);
		if(getFS.getCount() > 0){
			getFS.moveToFirst();
			while(!getFS.isAfterLast()){
				ContentValues values  = new ContentValues();

				values.put("stringId", getFS.getInt(0));
				values.put("flowId", getFS.getString(1));
				values.put("flowKey", getFS.getString(2));
				values.put("flowDescription", getFS.getString(3));

				out.add(new FlowString(values));
				getFS.moveToNext();
			}
		}

		getFS.close();

		return out;
	}

	/**
	 * Adds strings in one transaction; a string whose stringId is already stored is skipped by
	 * db.insert. Returns true whenever it completes.
	 */
	public boolean insertFlowStrings(ArrayList<FlowString> strings){

		db.beginTransaction();

		for(FlowString string : strings){
			this.db.insert("flowStrings", null, string.toContentValues());
		}

		db.setTransactionSuccessful();
		db.endTransaction();

		return true;

	}

	/**
	 * Returns a flow's services ordered by serviceId.
	 */
	public ArrayList<FlowService> getFlowServices(String flowId){
		ArrayList<FlowService> out = new ArrayList<FlowService>();

		String whereClause = "flowId = ?";
		String[] whereValues = new String[]{flowId};
		String sort = "serviceId ASC";					

		Cursor getFS = this.db.query("flowServices", null, whereClause, whereValues,null, null, sort);
		if(getFS.getCount() > 0){
			getFS.moveToFirst();
			while(!getFS.isAfterLast()){
				ContentValues values  = new ContentValues();

				// Columns are read by position 0 to 13. Any change to the flowServices column
				// order must be mirrored here.
				values.put("serviceId", getFS.getInt(0));
				values.put("flowId", getFS.getString(1));
				values.put("keyValues", getFS.getString(2));
				values.put("description", getFS.getString(3));
				values.put("requireAddress", getFS.getInt(4));
				values.put("requirePostcode", getFS.getInt(5));
				values.put("requireEmail", getFS.getInt(6));
				values.put("defaultIsOn", getFS.getInt(7));
				values.put("serviceUrl", getFS.getString(8));
				values.put("httpUsername", getFS.getString(9));
				values.put("httpPassword", getFS.getString(10));
				values.put("captureField", getFS.getString(11));
				values.put("captureValue", getFS.getString(12));
				values.put("isOn", getFS.getInt(13));
				out.add(new FlowService(values));
				getFS.moveToNext();
			}
		}

		getFS.close();

		return out;
	}

	/**
	 * Adds services in one transaction; a duplicate serviceId is skipped by db.insert. Returns
	 * true whenever it completes.
	 */
	public boolean insertFlowServices(ArrayList<FlowService> services){
		boolean out = true;
		
		db.beginTransaction();

		for(FlowService service : services){
			this.db.insert("flowServices", null, service.toContentValues());
		}

		db.setTransactionSuccessful();
		db.endTransaction();

		return out;

	}	

	/**
	 * Returns every stored school in table order.
	 */
	public ArrayList<School> getFlowSchools(){
		ArrayList<School> out = new ArrayList<School>();
		
		Cursor cursor = this.db.query("flowSchool", null, null, null, null, null, null);
		if(cursor.getCount() > 0){
			cursor.moveToFirst();

			while(!cursor.isAfterLast()){
				out.add(new School(cursor));
				cursor.moveToNext();
			}
		}

		cursor.close();
		
		return out;
	}

	/**
	 * Adds a school; flowSchool is keyed on a text _id, so a duplicate id makes db.insert return
	 * -1 and nothing is stored.
	 */
	public void insertFlowSchool(School school){
		this.db.insert("flowSchool", null, school.toContentValues());
	}

	public void removeFlowSchool(School school){
		// The id is matched as text, like the flowSchool key.
		this.db.delete("flowSchool", "_id = ?", new String[]{school.getId()});
	}

	public void removeAllFlowSchools(){
		this.db.delete("flowSchool", null, null);
	}


	/**
	 * Inserts the given ReportIt categories with their entries, options and personal details.
	 */
	public void insertReportCategories(ArrayList<ReportItCategory> categories){
		// Writes categories, their entries and each entry's options and personal details in one
		// transaction, linking children to the ids SQLite assigns their parents.
		if(categories != null){
			db.beginTransaction();
			for(ReportItCategory category : categories){
				// db.insert returns the new rowid, which for an INTEGER PRIMARY KEY is the _id: a
				// category stored as 5 gives its entries _categoryId 5. A failed insert returns
				// -1, which then becomes the children's parent id.
				long categoryId = db.insert("reportItCategory", null, category.toContentValues());
				for(ReportItEntry entry :  category.getEntries()){
					// The new ids are written into the caller's objects before those are stored.
					entry.setCategoryId((int) categoryId);
					long entryId = db.insert("reportItEntry", null, entry.toContentValues());
					for(ReportItOption option : entry.getOptions()){
						option.setEntryId((int) entryId);
						db.insert("reportItOption", null, option.toContentValues());
					}
					for(ReportItPersonalDetail personalDetail : entry.getPersonalDetails()){
						personalDetail.setEntryId((int) entryId);
						db.insert("reportItPersonalDetail", null, personalDetail.toContentValues());
					}
				}
			}

			db.setTransactionSuccessful();
			db.endTransaction();
		}

	}

	/**
	 * Returns a profile's categories by sortOrder, each with its entries, options and personal
	 * details loaded by further queries; an id of 0 or more narrows the result to that category.
	 */
	public ArrayList<ReportItCategory> getReportCategories(int id,String profileId){
		ArrayList<ReportItCategory> out = new ArrayList<ReportItCategory>();

		String whereClause = "profileId = ?";
		String[] whereValues = new String[]{profileId};
		// A negative id, as passed by the one-argument overload, means all of the profile's
		// categories.
		if(id >= 0){
			whereClause += " AND _id = ?";
			whereValues = new String[]{profileId, id + ""};
		}

		String orderBy = "sortOrder ASC";

		Cursor getCategories = db.query("reportItCategory", null, whereClause, whereValues, null, null, orderBy);
		if(getCategories.getColumnCount() > 0){
			getCategories.moveToFirst();

			while(!getCategories.isAfterLast()){
				ReportItCategory newCat= new ReportItCategory(getCategories);
				// One query per category for entries, then two per entry for options and personal
				// details.
				newCat.setEntries(getReportEntries(newCat.getDbId()));
				out.add(newCat);	
				getCategories.moveToNext();
			}
		}


		return out;
	}

	/**
	 * -1 selects every category of the profile.
	 */
	public ArrayList<ReportItCategory> getReportCategories(String profileId){
		return getReportCategories(-1,profileId);
	}

	/**
	 * Returns a category's entries by sortOrder, each with its options and personal details.
	 */
	public ArrayList<ReportItEntry> getReportEntries(int categoryId){
		ArrayList<ReportItEntry> out = new ArrayList<ReportItEntry>();	

		String whereClause = "_categoryId = ?";
		String[] whereValues = new String[]{categoryId + ""};
		String orderBy = "sortOrder ASC";

		Cursor getEntries = db.query("reportItEntry", null, whereClause, whereValues, null, null, orderBy);
		if(getEntries.getColumnCount() > 0){
			getEntries.moveToFirst();

			while(!getEntries.isAfterLast()){
				ReportItEntry newEntry = new ReportItEntry(getEntries);
				newEntry.setOptions(getReportOptions(newEntry.getDbId()));
				newEntry.setPersonalDetails(getReportPersonalDetails(newEntry.getDbId()));
				out.add(newEntry);
				getEntries.moveToNext();
			}
		}

		return out;
	}


	/**
	 * Returns one entry by _id without its options or personal details, or null.
	 */
	public ReportItEntry getReportItEntry(int id){
		ReportItEntry out = null;

		String whereClause = "_id = ?";
		String[] whereValues = new String[]{id + ""};

		Cursor getEntry= db.query("reportItEntry", null, whereClause, whereValues, null, null, null);		
		if(getEntry.getCount() > 0){
			getEntry.moveToFirst();
			out = new ReportItEntry(getEntry);
		}

		return out;
	}

	/**
	 * Returns an entry's options by sortOrder.
	 */
	public ArrayList<ReportItOption> getReportOptions(int entryId){
		ArrayList<ReportItOption> out = new ArrayList<ReportItOption>();

		String whereClause = "_entryId = ?";
		String[] whereValues = new String[]{entryId + ""};
		String orderBy = "sortOrder ASC";				

		Cursor getOption = db.query("reportItOption", null, whereClause, whereValues, null, null, orderBy);
		if(getOption.getColumnCount() > 0){
			getOption.moveToFirst();
			while(!getOption.isAfterLast()){
				out.add(new ReportItOption(getOption));
				getOption.moveToNext();
			}
		}
		return out;
	}

	/**
	 * Returns an entry's personal details by sortOrder.
	 */
	public ArrayList<ReportItPersonalDetail> getReportPersonalDetails(int entryId){
		ArrayList<ReportItPersonalDetail> out = new ArrayList<ReportItPersonalDetail>();

		String whereClause="_entryId = ?";
		String[] whereValues = new String[]{entryId + ""};
		String orderBy = "sortOrder ASC";

		Cursor getPersonal = db.query("reportItPersonalDetail", null, whereClause, whereValues, null, null, orderBy);
		if(getPersonal.getColumnCount() >= 0){
			getPersonal.moveToFirst();
			while(!getPersonal.isAfterLast()){
				out.add(new ReportItPersonalDetail(getPersonal));
				getPersonal.moveToNext();
			}
		}

		return out;

	}

	/**
	 * Empties all four ReportIt tables for every profile.
	 */
	public void clearAllReportItCategories(){
		db.delete("reportItCategory", null, null);
		db.delete("reportItEntry", null,null);
		db.delete("reportItOption", null, null);
		db.delete("reportItPersonalDetail", null,null);
	}

	/**
	 * Returns the profile's locations tagged with this beacon, as LocationBeacon objects built
	 * from full rows.
	 */
	public ArrayList<LocationBeacon> getBeacons(String profileId, String uuid, String major, String minor){
		ArrayList<LocationBeacon> out = new ArrayList<LocationBeacon>();

		String selection = "beaconUdid = ? AND beaconMajor = ? AND beaconMinor = ? AND profileid = ?";
		// All three beacon values are upper-cased with the UK locale, and the stored text columns
		// are compared exactly, so stored values must be upper case to match.
		String[] selectionArgs = new String[]{uuid.toUpperCase(Locale.UK),major.toUpperCase(Locale.UK),minor.toUpperCase(Locale.UK),profileId};
		Cursor getLocations = db.query("positions", null, selection, selectionArgs, null, null, null);

		if(getLocations.getCount() > 0){
			getLocations.moveToFirst();
			while(!getLocations.isAfterLast()){
				LocationBeacon beacon = new LocationBeacon(getLocations);
				out.add(beacon);
				getLocations.moveToNext();
			}
		}

		getLocations.close();

		return out;
	}

	/**
	 * Returns the first location with this locRef as a column-to-text map, or an empty map.
	 */
	public HashMap<String,Object> getLocationFromLocRef(String profileId,String locRef){
		HashMap<String,Object> out = new HashMap<String,Object>();

		String selection = "profileid = ? AND locRef = ?";
		String[] selectionArgs = new String[]{profileId,locRef};

		Cursor location = db.query("positions", null, selection, selectionArgs, null, null, null);
		if(location.getCount() > 0){
			location.moveToFirst();
			String[] columnNames = location.getColumnNames();
			for(String column : columnNames){
				out.put(column, location.getString(location.getColumnIndex(column)));
			}
		}

		location.close();

		return out;

	}	

	/**
	 * Like getBeacons but returns raw maps of every column.
	 */
	public ArrayList<HashMap<String,Object>> getLocationWithBeacon(String profileId, String uuid, String major, String minor){
		ArrayList<HashMap<String,Object>> out = new ArrayList<HashMap<String,Object>>();

		String selection = "profileid = ? AND " + 
				"beaconUdid = ? AND " + 
				"beaconMajor = ? AND " + 
				"beaconMinor = ?";
		String[] selectionArgs = new String[]{profileId, 
				uuid.toUpperCase(Locale.UK), 
				major.toUpperCase(Locale.UK), 
				minor.toUpperCase(Locale.UK)};

		Cursor getLocs = db.query("positions", null, selection, selectionArgs, null, null, null);

		if(getLocs.getCount() > 0){
			getLocs.moveToFirst();
			while(!getLocs.isAfterLast()){

				HashMap<String,Object> newItem = new HashMap<String,Object>();

				for(String column : getLocs.getColumnNames()){
					// getString is tried first and getLong only if it throws; when both throw, the
					// trace is printed and the column is left out.
					try{
						newItem.put(column, getLocs.getString(getLocs.getColumnIndex(column)));
					}catch(Exception e){
						try{
							newItem.put(column,getLocs.getLong(getLocs.getColumnIndex(column)));
						}catch(Exception f){
							f.printStackTrace();
						}
					}
				}
				out.add(newItem);
				getLocs.moveToNext();
			}
		}

		return out;
	}	

	/**
	 * A negative id means a new item and the result is the new row id. Otherwise the row is
	 * updated and the result is the number of rows changed, 1 or 0, not an id.
	 */
	public long insertQueueItem(QueueItem item){
		return (item.getId() < 0) ? db.insert("uploadQueue", null, item.toContentValues()) : db.update("uploadQueue", item.toContentValues(), "_id = ?", new String[]{item.getId() + ""});
	}

	/**
	 * An item with a negative id was never stored, so false is returned without a query.
	 */
	public boolean removeQueueItem(QueueItem item){
		boolean out = false;

		if(item.getId() >= 0){
			int affectedRows = db.delete("uploadQueue","_id = ?", new String[]{item.getId() + ""});
			out = affectedRows > 0;
		}

		return out;
	}

	/**
	 * Returns queued items oldest first by _addedDate.
	 */
	public ArrayList<QueueItem> getQueueItems(){
		ArrayList<QueueItem> out = new ArrayList<QueueItem>();

		Cursor cursor = db.query("uploadQueue", null, null, null, null, null, "_addedDate ASC");
		if(cursor.getCount() > 0){
			cursor.moveToFirst();

			while(!cursor.isAfterLast()){
				out.add(new QueueItem(cursor));
				cursor.moveToNext();
			}
		}

		cursor.close();
		return out;
	}


	/**
	 * Insert or update by id, with the same two meanings of the return value as insertQueueItem.
	 */
	public long insertAttendanceQueueItem(AttendanceQueueItem item){
		return (item.getId() < 0) ? db.insert("uploadAttendance", null, item.toContentValues()) : db.update("uploadAttendance", item.toContentValues(), "_id = ?", new String[]{item.getId() + ""});
	}

	/**
	 * An item with a negative id was never stored, so false is returned without a query.
	 */
	public boolean removeAttendanceQueueItem(AttendanceQueueItem item){
		boolean out = false;

		if(item.getId() >= 0){
			int affectedRows = db.delete("uploadAttendance","_id = ?", new String[]{item.getId() + ""});
			out = affectedRows > 0;

		}
		return out;

	}

	/**
	 * Returns one attendance record by _id, or null.
	 */
	public AttendanceQueueItem getAttendanceQueueItem(int id){
		AttendanceQueueItem item = null;

		String selection = "_id = ?";
		String[] selectionArgs = new String[]{id + ""};
		Cursor cursor = db.query("uploadAttendance", null, selection, selectionArgs, null, null, null);

		if(cursor.getCount() > 0){
			cursor.moveToFirst();
			item = new AttendanceQueueItem(cursor);
		}

		cursor.close();
		return item;
	}

	/**
	 * Returns a record of the profile that is checked in and whose _endTime is still ahead, or
	 * null; if several qualify, the first returned is used.
	 */
	public AttendanceQueueItem getCurrentlyCheckedInQueueItem(String profileId){
		AttendanceQueueItem out = null;


		// _isCheckedIn and _endTime are INTEGER columns, so the string arguments 1 and the current
		// millisecond time are compared as numbers.
		String selection = "_profileId =? AND _isCheckedIn = ? AND " + 
				"_endTime > ?";
		String[] selectionArgs = new String[]{profileId,1 + "", System.currentTimeMillis() + ""};

		Cursor cursor = db.query("uploadAttendance", null, selection, selectionArgs, null, null, null);

		if(cursor.getCount() > 0){
			cursor.moveToFirst();
			out = new AttendanceQueueItem(cursor);
		}

		cursor.close();
		return out;
	}

	/**
	 * With filterUploaded true only records whose _uploadedStatus is 0 are returned; otherwise
	 * every record.
	 */
	public ArrayList<AttendanceQueueItem> getAttendanceQueueItems(boolean filterUploaded){
		ArrayList<AttendanceQueueItem> out = new ArrayList<AttendanceQueueItem>();
		String selection = null;
		String[] selectionArgs = null;

		if(filterUploaded){
			selection = "_uploadedStatus = ?";
			selectionArgs = new String[]{0 + ""};
		}

		Cursor cursor = db.query("uploadAttendance", null, selection, selectionArgs, null, null, null);
		if(cursor.getCount() > 0){
			cursor.moveToFirst();

			while(!cursor.isAfterLast()){
				out.add(new AttendanceQueueItem(cursor));
				cursor.moveToNext();
			}
		}

		cursor.close();
		return out;
	}

	/**
	 * Returns attendance records not yet uploaded that have an entry in uploadQueue, joining the
	 * queue's _queueId to the record's _id.
	 */
	public ArrayList<AttendanceQueueItem> getAttendanceUploadQueue(){
		ArrayList<AttendanceQueueItem> out = new ArrayList<AttendanceQueueItem>();

		String joinSql = "SELECT q.* FROM uploadAttendance as q " + "JOIN uploadQueue AS i ON i._queueId = q._id" + 
				" WHERE q._uploadedStatus = 0 ";

		Cursor cursor = db.rawQuery(joinSql, null);
		if(cursor.getCount() > 0){
			cursor.moveToFirst();

			while(!cursor.isAfterLast()){
				out.add(new AttendanceQueueItem(cursor));
				cursor.moveToNext();
			}
		}

		cursor.close();
		return out;

	}
	
	/**
	 * Keeps one last-seen time per beacon: any stored row is deleted, then a new one inserted;
	 * true when the insert succeeds.
	 */
	public boolean submitLastSeenBeacon(String uuid,String major, String minor,long timeSeen){
		// -1 means no time is stored for this beacon.
		long checkValue = getLastTimeBeaconSeen(uuid, major, minor);
		if(checkValue!=-1){
			//We have the details saved. Remove them so they can be replaced
			String whereString="beaconUdid = ? AND "+
					"beaconMajor = ? AND "+
					"beaconMinor = ?"; 
			// major and minor are passed as given; against the INTEGER columns SQLite converts 007
			// to 7, so they match the parsed values stored below.
			String[] whereArgs = new String[]{
					uuid,
					String.valueOf(major),
					String.valueOf(minor)
			};					
			db.delete("beaconLastSeen", whereString, whereArgs);
		}

		//Time to put in the new value
		int majorInt=0,minorInt=0;
		// If major fails to parse, minor is never parsed and both are stored as 0; if only minor
		// fails, major keeps its parsed value.
		try{
			majorInt = Integer.parseInt(major);
			minorInt = Integer.parseInt(minor);
		}catch(Exception e){
			e.printStackTrace();
		}

		ContentValues insertVals = new ContentValues();
		insertVals.put("beaconUdid", uuid);
		insertVals.put("beaconMajor", majorInt);
		insertVals.put("beaconMinor", minorInt);
		insertVals.put("_lastSeen", timeSeen);

		return (db.insert("beaconLastSeen", null, insertVals) != -1);
	}

	/**
	 * Returns the stored millisecond time for the beacon, or -1.
	 */
	public long getLastTimeBeaconSeen(String uuid, String major, String minor){
		long out = -1;

		int majInt=0;
		int minInt=0;
		try{
			majInt = Integer.parseInt(major);
			minInt = Integer.parseInt(minor);
		}catch(Exception ex) {
			ex.printStackTrace();
		}

		String where = "beaconUdid = ? AND beaconMajor = ? AND beaconMinor = ?";
		// The numbers are turned back to text from their parsed values, so 007 is looked up as 7,
		// and an unparsable value as 0.
		String[] whereArgs = {uuid, String.valueOf(majInt), String.valueOf(minInt)};
		Cursor cur = db.query("beaconLastSeen", null, where, whereArgs, null, null, null);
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
		// True when any of the references already has a notification record. Each call also
		// deletes records older than the age limit.
		boolean out = false;
		String OR_CLAUSE = "";
		ArrayList<String> refArgs = new ArrayList<String>();
		// Builds one test per reference joined by OR: two references give _eventRef = ? OR
		// _eventRef = ?.
		for (String eventRef :eventRefs){
			if(!OR_CLAUSE.equals("")){
				OR_CLAUSE +=" OR ";
			}
			OR_CLAUSE += "_eventRef = ?";
			refArgs.add(String.valueOf(eventRef));
		}
		// With an empty list the selection is empty, so the query has no WHERE and any stored
		// record makes the result true.
		Cursor cur = db.query("_attendanceNotificationRecord", null, OR_CLAUSE, refArgs.toArray(new String[0]), null, null, null);
		if(cur.getCount()>0){
			out = true;
		}
		cur.close();

		//clean up everything about a month old or older
		long tOffset =  2628000000L;
		long currTime = System.currentTimeMillis();
		// 2,628,000,000 ms is 730 hours, about 30.4 days; records whose _notifyTime is earlier
		// than now minus that are deleted.
		Long notifiedAt = currTime-tOffset;
		String whereArgs = "_notifyTime < ?";
		String[] args = {notifiedAt.toString()};
		int cleanUp = db.delete("_attendanceNotificationRecord", whereArgs, args);
		// The number of rows removed is passed to Dbg.i.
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
		// Adds one notification record, which hasNotifiedForEventRefs later reads and prunes.
		ContentValues cv = new ContentValues();
		cv.put("_eventRef", eventRef);
		cv.put("_notifyTime", timeNotified);

		long cur = db.insert("_attendanceNotificationRecord", null, cv);
		// db.insert returns -1 on failure and a positive row id on success.
		return  (cur>0);
	}

	public void removeNotifiedEventRefs(){
		db.delete("_attendanceNotificationRecord",null,null);
	}

	public boolean setAutoCheckInPreference(AttendanceAutoCheckInPreference pref){
		boolean execResult = false;
		// Reads the stored preference first to choose between insert and update, so each profile
		// keeps a single row.
		AttendanceAutoCheckInPreference currPref = getAttendanceAutoCheckInPreference(pref.getProfileId());
		if(currPref==null){
			//Insert
			execResult = (db.insert("attendanceAutoCheckIn", null, pref.toContentValues())>=0);
		}else{
			//update
			String where = "profileId = ?";
			String[] whereArgs = {pref.getProfileId()};
			int updated = db.update("attendanceAutoCheckIn", pref.toContentValues(), where, whereArgs);
			execResult = updated>0;
		}
		return execResult;
	}

	/**
	 * Returns the profile's auto check-in preference, or null.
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

	/**
	 * Deletes the profile's preference; true when a row was removed.
	 */
	public boolean removeAttendancePreferences(String profileId){
		String where = "profileId = ?";
		String[] whereArgs = {profileId};
		int changed = db.delete("attendanceAutoCheckIn", where, whereArgs);
		return changed>0;
	}

	public static String sanitiseKeywords(String keywords){
		// A null input gives an empty string, never null.
		String out ="";
		if(keywords!=null){
			// Removes every character outside A to Z, a to z and space, so digits, accents and
			// punctuation go too: Room 12-B becomes Room B.
			out = keywords.replaceAll("[^a-zA-Z ]", "");
		}
		return out;
	}

	// Nested SQLite helper that creates the upload and last-seen beacon tables and provides
	// column-lookup utilities for the database.
	/**
	 * Holds the database upgrade path. onUpgrade keeps every older on-disk schema moving toward the
	 * current one.
	 *
	 * Its own context field hides the outer static one. Code inside this class reads the inner
	 * field.
	 *
	 * Owns the table layouts. Column lookups let older tables be checked for missing columns.
	 */
	private static class OpenHelper extends SQLiteOpenHelper {

		/**
		 * Set from the constructor argument; onUpgrade reads it to open the default shared
		 * preferences.
		 */
		Context context;
		OpenHelper(Context context) {
			// Name and version are literals equal to DATABASE_NAME and DATABASE_VERSION.
			super(context, "cmdata.db", null, 17);
			this.context=context;
		}

		/**
		 * Creates the Database
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only for a new file and builds every table at the current layout, so a fresh
			// install never runs onUpgrade.
			db.execSQL("CREATE TABLE webCache(url TEXT PRIMARY KEY, content TEXT, lastupdated TEXT, viewid TEXT)");
			db.execSQL("CREATE TABLE codes(code TEXT PRIMARY KEY)");
			db.execSQL("CREATE TABLE maps(id INTEGER PRIMARY KEY, profileid TEXT, code TEXT, desc TEXT, img TEXT, itemorder INT, brLat TEXT, brLong TEXT, tlLat TEXT, tlLong TEXT, upd TEXT, hidecampusmap TEXT)");
			db.execSQL("CREATE TABLE categories(id INTEGER PRIMARY KEY, profileid TEXT, code TEXT, mapCode TEXT, desc TEXT, img TEXT,itemorder INT,  realTimeData TEXT)");
			db.execSQL("CREATE TABLE catlud(keyindex TXT PRIMARY KEY, profileid TEXT, mapCode TEXT, locCode TEXT, lastupdated TEXT)");
			// positions has no primary key. Its streetname column matches the streetName in the
			// insert because SQLite ignores case in column names.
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
			// The table-level conflict clause makes even a plain INSERT replace a page with the
			// same sort order and root code.
			db.execSQL("CREATE TABLE tutorialtable(id INTEGER PRIMARY KEY, htmlcontent TEXT,isemptyhtml BOOLEAN, sortoder INTEGER, tutorialrootcode TEXT,UNIQUE(sortoder,tutorialrootcode) ON CONFLICT REPLACE)");
			db.execSQL("CREATE TABLE validvalues(id INTEGER PRIMARY KEY,content TEXT,valuecode TEXT,valueid TEXT,valuetype TEXT)");
			// desc and calType are each unique on their own.
			db.execSQL("CREATE TABLE calendar(id INTEGER PRIMARY KEY,orderID TEXT,desc TEXT unique, calType TEXT unique)");
			// calDate, start and end are INT, so the time comparisons in the timetable queries are
			// numeric; id is the key that getCalendarItem and getTimetableItem look up.
			db.execSQL("CREATE TABLE calendaritems(id INTEGER PRIMARY KEY,refdate TEXT,itemorder INT, calDate INT, desc1 TEXT, duration TEXT, durationUnit TEXT, end INT, legendCol TEXT, locAdd1 TEXT, locAddPostCode TEXT, locCode TEXT, locWorkTel TEXT, start INT, teacherEmail TEXT, teacherName TEXT, eventRef TEXT, desc2 TEXT, desc3 TEXT, locAdd2 TEXT, calendarName TEXT)");
			db.execSQL("CREATE TABLE calendaritemslud(id INTEGER PRIMARY KEY,refdate TEXT,lud INT)");
			db.execSQL("CREATE TABLE positionAction(id INTEGER PRIMARY KEY, profileid TEXT, locref TEXT,image TEXT,url TEXT, description TEXT,displayDes TEXT,displayImg TEXT,poscode TEXT)");
			db.execSQL("CREATE TABLE positionActionLocation(id INTEGER PRIMARY KEY,locref TEXT UNIQUE,desc TEXT,img TEXT)");
			db.execSQL("CREATE TABLE pgcontentjs (id INTEGER PRIMARY KEY, profileid TEXT, itemNo TEXT, jsurl TEXT)");
			db.execSQL("CREATE TABLE pgjs (id INTEGER PRIMARY KEY, profileid TEXT, jsurl TEXT, jscontent TEXT)");
			db.execSQL("CREATE TABLE wsSearchSuggestions (id INTEGER PRIMARY KEY, profileid TEXT, menucode TEXT, text TEXT)");
			db.execSQL("CREATE TABLE predownload(id INTEGER PRIMARY KEY, profileid TEXT,lastupdate TEXT,downloaddate TEXT,desc TEXT)");

			// Only searchTerm and profileId are required; menuCode may be NULL.
			String createSearchSuggestions = "CREATE TABLE searchSuggestions (_id INTEGER PRIMARY KEY NOT NULL,searchTerm TEXT NOT NULL, menuCode TEXT NULL,profileId TEXT NOT NULL)";
			db.execSQL(createSearchSuggestions);

			String createAlerts ="CREATE TABLE userAlerts (_id INTEGER PRIMARY KEY NOT NULL, _note TEXT NULL, _message TEXT NULL, _code TEXT NULL, _read INTEGER NULL, _date INTEGER NULL, _origdate TEXT NULL)";
			db.execSQL(createAlerts);

			String createStartupFlowTable ="CREATE TABLE startupFlows (flowId TEXT PRIMARY KEY NOT NULL,nativeComponent TEXT NOT NULL,sortOrder INTEGER NOT NULL,stepDescription TEXT NULL,stepPrompt TEXT NULL,menuDescription TEXT NULL,useOnStartUp TEXT NULL,profileId TEXT NULL)";
			db.execSQL(createStartupFlowTable);
			String createFlowStringTable ="CREATE TABLE flowStrings (stringId INTEGER PRIMARY KEY NOT NULL,flowId TEXT NOT NULL,flowKey TEXT NOT NULL,flowDescription TEXT NOT NULL)";
			db.execSQL(createFlowStringTable);
			// Column order here is the order getFlowServices reads by position.
			String createFlowServices = "CREATE TABLE flowServices (serviceId INTEGER PRIMARY KEY NOT NULL,flowId TEXT NOT NULL,keyValue TEXT NULL,description TEXT NULL,requireAddress INTEGER NOT NULL,requirePostcode INTEGER NOT NULL,requireEmail INTEGER NOT NULL,defaultIsOn INTEGER NOT NULL,serviceUrl TEXT NULL,httpUsername TEXT NULL,httpPassword TEXT NULL,captureField TEXT NULL,captureValue TEXT NULL,isOn INT NOT NULL)";
			db.execSQL(createFlowServices);
			// flowSchool's key is text, so school ids are compared as strings.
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
			// profileId is UNIQUE, which makes PROFILE_ADDRESS_INSERT overwrite a profile's
			// earlier address.
			String createAddressTable = "CREATE TABLE profileAddress (_id INTEGER PRIMARY KEY NOT NULL,profileId TEXT NOT NULL UNIQUE,propertyId TEXT NOT NULL,email TEXT NOT NULL,address TEXT NULL,postCode TEXT NULL,noAddress INTEGER NOT NULL, propertycategory TEXT NULL)";
			db.execSQL(createAddressTable);
			// The attendance and upload tables come from the same helpers that onUpgrade calls, so
			// both paths build the same layouts.
			createUploadTable(db);
			createUploadBeaconTable(db);
			createLastSeenBeaconTable(db);
			createAttendanceNotificationTable(db);
			createAttendanceAutoPrefTable(db);
		}

		private void createAttendanceAutoPrefTable(SQLiteDatabase db) {
			// The single row per profile is kept by setAutoCheckInPreference, not by a constraint
			// here.
			String createAttendanceAutoTable = "CREATE TABLE attendanceAutoCheckIn (_id INTEGER PRIMARY KEY NOT NULL,profileId TEXT NOT NULL,_autoPreference INTEGER NOT NULL)";
			db.execSQL(createAttendanceAutoTable);

		}

		private void createAttendanceNotificationTable(SQLiteDatabase db) {
			// SQLite accepts INTEGER(8) but ignores the size; the column holds millisecond times
			// as 64-bit integers.
			String createAttendanceNotificationRecord = "CREATE TABLE _attendanceNotificationRecord (_id INTEGER PRIMARY KEY NOT NULL,_eventRef TEXT NOT NULL,_notifyTime INTEGER(8) NOT NULL)";
			db.execSQL(createAttendanceNotificationRecord);
		}

		/**
		 * Called every time the database is opened; creates these tables if they do not exist yet
		 */
		@Override
		public void onOpen(SQLiteDatabase db) {
			// Runs on every open after any create or upgrade. IF NOT EXISTS means existing tables
			// keep their columns and only absent ones are made.
			db.execSQL("CREATE TABLE IF NOT EXISTS rsscache(feedcode TEXT, feedurl TEXT, itemorder INT, title TEXT, thumbnail TEXT, pubDate TEXT, category TEXT, itemurl TEXT, lud TEXT)");

			db.execSQL("CREATE TABLE IF NOT EXISTS calendar(id INTEGER PRIMARY KEY,orderID TEXT,desc TEXT unique,calType TEXT unique)");
			// This layout has fewer columns than onCreate's calendaritems and is used only when
			// the table is absent.
			db.execSQL("CREATE TABLE IF NOT EXISTS calendaritems(id INTEGER PRIMARY KEY,refdate TEXT,itemorder INT, calDate INT, desc1 TEXT, duration TEXT, durationUnit TEXT, end INT, legendCol TEXT, locAdd1 TEXT, locAddPostCode TEXT, locCode TEXT, locWorkTel TEXT, start INT, teacherEmail TEXT, teacherName TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS calendaritemslud(id INTEGER PRIMARY KEY,refdate TEXT,lud INT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS positionAction(id INTEGER PRIMARY KEY, profileid TEXT, locref TEXT,image TEXT,url TEXT, description TEXT,displayDes TEXT,displayImg TEXT,poscode TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS positionActionLocation(id INTEGER PRIMARY KEY,locref TEXT UNIQUE,desc TEXT,img TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Runs once when an existing file's version is below 17, inside the transaction
            // SQLiteOpenHelper opens for it, so an exception that escapes rolls the whole upgrade
            // back.
            Dbg.e("DB","Upgrade! Old version: " + oldVersion + ", New version: " + newVersion);

            // The branches for versions 1 to 4 are exclusive, so exactly one of them runs. The
            // "oldVersion <= n" blocks below are cumulative and all run for any lower version
            // from 2 on. A version 1 database is rebuilt from the create script, which already
            // holds every later change, so it returns before them.
            if(oldVersion == 1){
				// Drops the old tables so onCreate can rebuild them; their data is lost.
				db.execSQL("DROP TABLE IF EXISTS webCache");
				db.execSQL("DROP TABLE IF EXISTS codes");
				db.execSQL("DROP TABLE IF EXISTS maps");
				db.execSQL("DROP TABLE IF EXISTS categories");
				db.execSQL("DROP TABLE IF EXISTS catlud");
				db.execSQL("DROP TABLE IF EXISTS positions");
				
				db.execSQL("DROP TABLE IF EXISTS pgitems");
				db.execSQL("DROP TABLE IF EXISTS pgcontent");
				db.execSQL("DROP TABLE IF EXISTS pgcss");
				db.execSQL("DROP TABLE IF EXISTS pgdev");
				db.execSQL("DROP TABLE IF EXISTS rsscache");

				db.execSQL("DROP TABLE IF EXISTS startupData");
				db.execSQL("DROP TABLE IF EXISTS menuitems");
				db.execSQL("DROP TABLE IF EXISTS hpnewsitems");
				db.execSQL("DROP TABLE IF EXISTS advertsitems");
				db.execSQL("DROP TABLE IF EXISTS feedsitems");
				db.execSQL("DROP TABLE IF EXISTS currentresources");
				db.execSQL("DROP TABLE IF EXISTS latestresources");
				db.execSQL("DROP TABLE IF EXISTS language");
				db.execSQL("DROP TABLE IF EXISTS tutorialtable");
				db.execSQL("DROP TABLE IF EXISTS validvalues");
                db.execSQL("DROP TABLE IF EXISTS calendar");
                db.execSQL("DROP TABLE IF EXISTS positionAction");
                db.execSQL("DROP TABLE IF EXISTS searchSuggestions");
				
				// onCreate builds the current layout, so the return skips the cumulative steps
				// below.
				onCreate(db);
				return;
			}else if(oldVersion == 2){
				// Version 2 gains the colour, image and advert columns on startupData.
				db.execSQL("ALTER TABLE startupData ADD COLUMN headerBackgroundStartColor TEXT");
				db.execSQL("ALTER TABLE startupData ADD COLUMN headerBackgroundMidColor TEXT");
				db.execSQL("ALTER TABLE startupData ADD COLUMN headerBackgroundEndColor TEXT");
				db.execSQL("ALTER TABLE startupData ADD COLUMN headerBackgroundDirection TEXT");
				db.execSQL("ALTER TABLE startupData ADD COLUMN headerBannerSepColor TEXT");
				db.execSQL("ALTER TABLE startupData ADD COLUMN feedIndicatorColor TEXT");
				db.execSQL("ALTER TABLE startupData ADD COLUMN tileSepColor TEXT");
				db.execSQL("ALTER TABLE startupData ADD COLUMN alertCountTextColor TEXT");
				db.execSQL("ALTER TABLE startupData ADD COLUMN menuButtonStartColor TEXT");
				db.execSQL("ALTER TABLE startupData ADD COLUMN menuButtonMidColor TEXT");
				db.execSQL("ALTER TABLE startupData ADD COLUMN menuButtonEndColor TEXT");
				db.execSQL("ALTER TABLE startupData ADD COLUMN menuButtonDirection TEXT");
				db.execSQL("ALTER TABLE startupData ADD COLUMN backImage TEXT");
				db.execSQL("ALTER TABLE startupData ADD COLUMN recentsImage TEXT");
				db.execSQL("ALTER TABLE startupData ADD COLUMN headerLogoImage TEXT");
				db.execSQL("ALTER TABLE startupData ADD COLUMN headerTextColor TEXT");
				db.execSQL("ALTER TABLE startupData ADD COLUMN menuButtonTextColor TEXT");
				db.execSQL("ALTER TABLE startupData ADD COLUMN subHeaderStartColor TEXT");
				db.execSQL("ALTER TABLE startupData ADD COLUMN subHeaderMidColor TEXT");
				db.execSQL("ALTER TABLE startupData ADD COLUMN subHeaderEndColor TEXT");
				db.execSQL("ALTER TABLE startupData ADD COLUMN subHeaderDirection TEXT");
				db.execSQL("ALTER TABLE startupData ADD COLUMN subHeaderTextColor TEXT");
				db.execSQL("ALTER TABLE startupData ADD COLUMN searchImage TEXT");
				
				db.execSQL("ALTER TABLE startupData ADD COLUMN adRotate TEXT");
				db.execSQL("ALTER TABLE startupData ADD COLUMN adRandom TEXT");
				db.execSQL("ALTER TABLE startupData ADD COLUMN adRssDuration TEXT");
				
				db.execSQL("ALTER TABLE positions ADD COLUMN imgIcon TEXT");
				db.execSQL("ALTER TABLE categories ADD COLUMN realTimeData TEXT");
				// positions is dropped and rebuilt, discarding stored locations, and the map,
				// category and category-date rows are cleared with it.
				db.execSQL("DROP TABLE IF EXISTS positions");
				db.execSQL("CREATE TABLE positions(profileid TEXT, county TEXT, desc TEXT, district TEXT, flat TEXT, houseName TEXT, houseNo TEXT, img TEXT, latitude TEXT, locCatDesc TEXT, locCode TEXT, locRef TEXT, longitude TEXT, mapCode TEXT, note TEXT, itemorder INT, posCode TEXT, postCode TEXT, streetname TEXT, town TEXT, imgIcon TEXT)");
				
				db.delete("maps", null, null);
				db.delete("categories", null, null);
				db.delete("catlud", null, null);
				
				
				// menuitems is rebuilt without the later columns, which the ALTERs further down
				// add, and menuLastUpdated is reset to the early stamp.
				db.execSQL("DROP TABLE IF EXISTS menuitems");
				db.execSQL("CREATE TABLE menuitems(id INTEGER PRIMARY KEY, profileid TEXT, aekCode TEXT, desc TEXT, gridImg TEXT, img TEXT, locationCode TEXT, mapCode TEXT, code TEXT, menuRefCode TEXT, itemorder INT, serviceAccessId TEXT, textColor TEXT, menuType TEXT, startColor TEXT, midColor TEXT, endColor TEXT, direction TEXT)");
				db.execSQL("UPDATE startupData SET menuLastUpdated='2000-01-01T00:00:00+00:00'");
				
				
				db.execSQL("ALTER TABLE startupData ADD COLUMN positionActionLastUpdated TEXT");
				db.execSQL("UPDATE startupData SET positionActionLastUpdated='2000-01-01T00:00:00+00:00'");
				
				
				db.execSQL("ALTER TABLE startupData ADD COLUMN web2DataLastUpdated TEXT");
				db.execSQL("ALTER TABLE startupData ADD COLUMN web2ProfileDataLastUpdated TEXT");
				
				db.execSQL("ALTER TABLE startupData ADD COLUMN web2Data TEXT");
				db.execSQL("ALTER TABLE startupData ADD COLUMN tileStyle TEXT");
				db.execSQL("ALTER TABLE startupData ADD COLUMN profileWeb2Data TEXT");
				db.execSQL("ALTER TABLE startupData ADD COLUMN profileTileStyle TEXT");
				
				
				db.execSQL("ALTER TABLE startupData ADD COLUMN searchSuggestionsLastUpdated TEXT");
				db.execSQL("ALTER TABLE startupData ADD COLUMN homepageCodeLastUpdated TEXT");
				
				db.execSQL("UPDATE startupData SET web2DataLastUpdated='2000-01-01T00:00:00+00:00'");
				db.execSQL("UPDATE startupData SET web2ProfileDataLastUpdated='2000-01-01T00:00:00+00:00'");
				db.execSQL("UPDATE startupData SET searchSuggestionsLastUpdated='2000-01-01T00:00:00+00:00'");
				db.execSQL("UPDATE startupData SET homepageCodeLastUpdated='2000-01-01T00:00:00+00:00'");
				db.execSQL("UPDATE startupData SET menuLastUpdated='2000-01-01T00:00:00+00:00'");
				
				
				db.execSQL("ALTER TABLE menuitems ADD COLUMN web2Data TEXT");
				db.execSQL("ALTER TABLE menuitems ADD COLUMN tileStyle TEXT");
				db.execSQL("ALTER TABLE menuitems ADD COLUMN excludeFromRecents TEXT");
				
				
				db.execSQL("ALTER TABLE pgitems ADD COLUMN searchMenuCode TEXT");
				db.execSQL("ALTER TABLE pgitems ADD COLUMN excludeFromSearch TEXT");
				
				// Tables introduced by later versions are created here without IF NOT EXISTS,
				// since a version 2 file has none of them.
				db.execSQL("CREATE TABLE searchSuggestions (_id INTEGER PRIMARY KEY NOT NULL,searchTerm TEXT NOT NULL, menuCode TEXT NULL,profileId TEXT NOT NULL)");
				
				db.execSQL("CREATE TABLE pgcontentjs (id INTEGER PRIMARY KEY, profileid TEXT, itemNo TEXT, jsurl TEXT)");
				db.execSQL("CREATE TABLE pgjs (id INTEGER PRIMARY KEY, profileid TEXT, jsurl TEXT, jscontent TEXT)");
				db.execSQL("CREATE TABLE pgsearchcontent(id INTEGER PRIMARY KEY, profileid TEXT, itemNo TEXT, content TEXT)");
				
				db.execSQL("CREATE TABLE wsSearchSuggestions (id INTEGER PRIMARY KEY, profileid TEXT, menucode TEXT, text TEXT)");
				

				db.execSQL("CREATE TABLE predownload(id INTEGER PRIMARY KEY, profileid TEXT,lastupdate TEXT,downloaddate TEXT,desc TEXT)");
				
			} else if (oldVersion == 3) {
				
				db.execSQL("ALTER TABLE startupData ADD COLUMN positionActionLastUpdated TEXT");
				db.execSQL("UPDATE startupData SET positionActionLastUpdated='2000-01-01T00:00:00+00:00'");
				
				
				// Errors in these two statements are caught and printed, so the rest of the
				// version 3 step still runs.
				try{
					db.execSQL("CREATE TABLE IF NOT EXISTS positionAction(id INTEGER PRIMARY KEY, profileid TEXT, locref TEXT,image TEXT,url TEXT, description TEXT,displayDes TEXT,displayImg TEXT,poscode TEXT)");
					db.execSQL("ALTER TABLE positionAction ADD COLUMN displayDes TEXT,displayImg TEXT,poscode TEXT");
				}catch (Exception e){
					e.printStackTrace();
				}
				
				db.execSQL("ALTER TABLE startupData ADD COLUMN web2DataLastUpdated TEXT");
				db.execSQL("ALTER TABLE startupData ADD COLUMN web2ProfileDataLastUpdated TEXT");
				
				db.execSQL("ALTER TABLE startupData ADD COLUMN web2Data TEXT");
				db.execSQL("ALTER TABLE startupData ADD COLUMN tileStyle TEXT");
				db.execSQL("ALTER TABLE startupData ADD COLUMN profileWeb2Data TEXT");
				db.execSQL("ALTER TABLE startupData ADD COLUMN profileTileStyle TEXT");
				
				db.execSQL("ALTER TABLE startupData ADD COLUMN searchSuggestionsLastUpdated TEXT");
				db.execSQL("ALTER TABLE startupData ADD COLUMN homepageCodeLastUpdated TEXT");
				
				db.execSQL("UPDATE startupData SET web2DataLastUpdated='2000-01-01T00:00:00+00:00'");
				db.execSQL("UPDATE startupData SET web2ProfileDataLastUpdated='2000-01-01T00:00:00+00:00'");
				db.execSQL("UPDATE startupData SET searchSuggestionsLastUpdated='2000-01-01T00:00:00+00:00'");
				db.execSQL("UPDATE startupData SET menuLastUpdated='2000-01-01T00:00:00+00:00'");
				db.execSQL("UPDATE startupData SET homepageCodeLastUpdated='2000-01-01T00:00:00+00:00'");
				
				
				db.execSQL("ALTER TABLE menuitems ADD COLUMN web2Data TEXT");
				db.execSQL("ALTER TABLE menuitems ADD COLUMN tileStyle TEXT");
				db.execSQL("ALTER TABLE menuitems ADD COLUMN excludeFromRecents TEXT");
				
				
				db.execSQL("ALTER TABLE pgitems ADD COLUMN searchMenuCode TEXT");
				db.execSQL("ALTER TABLE pgitems ADD COLUMN excludeFromSearch TEXT");
				
				db.execSQL("CREATE TABLE searchSuggestions (_id INTEGER PRIMARY KEY NOT NULL,searchTerm TEXT NOT NULL, menuCode TEXT NULL,profileId TEXT NOT NULL)");
				
				db.execSQL("CREATE TABLE pgcontentjs (id INTEGER PRIMARY KEY, profileid TEXT, itemNo TEXT, jsurl TEXT)");
				db.execSQL("CREATE TABLE pgjs (id INTEGER PRIMARY KEY, profileid TEXT, jsurl TEXT, jscontent TEXT)");
				db.execSQL("CREATE TABLE pgsearchcontent(id INTEGER PRIMARY KEY, profileid TEXT, itemNo TEXT, content TEXT)");
				
				db.execSQL("CREATE TABLE wsSearchSuggestions (id INTEGER PRIMARY KEY, profileid TEXT, menucode TEXT, text TEXT)");
				

				db.execSQL("CREATE TABLE predownload(id INTEGER PRIMARY KEY, profileid TEXT,lastupdate TEXT,downloaddate TEXT,desc TEXT)");
				
			} else if (oldVersion == 4) {
				
				db.execSQL("ALTER TABLE startupData ADD COLUMN web2DataLastUpdated TEXT");
				db.execSQL("ALTER TABLE startupData ADD COLUMN web2ProfileDataLastUpdated TEXT");
				
				db.execSQL("ALTER TABLE startupData ADD COLUMN web2Data TEXT");
				db.execSQL("ALTER TABLE startupData ADD COLUMN tileStyle TEXT");
				db.execSQL("ALTER TABLE startupData ADD COLUMN profileWeb2Data TEXT");
				db.execSQL("ALTER TABLE startupData ADD COLUMN profileTileStyle TEXT");
				
				db.execSQL("ALTER TABLE startupData ADD COLUMN searchSuggestionsLastUpdated TEXT");
				db.execSQL("ALTER TABLE startupData ADD COLUMN homepageCodeLastUpdated TEXT");
				
				db.execSQL("UPDATE startupData SET web2DataLastUpdated='2000-01-01T00:00:00+00:00'");
				db.execSQL("UPDATE startupData SET web2ProfileDataLastUpdated='2000-01-01T00:00:00+00:00'");
				db.execSQL("UPDATE startupData SET searchSuggestionsLastUpdated='2000-01-01T00:00:00+00:00'");
				db.execSQL("UPDATE startupData SET menuLastUpdated='2000-01-01T00:00:00+00:00'");
				db.execSQL("UPDATE startupData SET homepageCodeLastUpdated='2000-01-01T00:00:00+00:00'");
				
				
				db.execSQL("ALTER TABLE menuitems ADD COLUMN web2Data TEXT");
				db.execSQL("ALTER TABLE menuitems ADD COLUMN tileStyle TEXT");
				db.execSQL("ALTER TABLE menuitems ADD COLUMN excludeFromRecents TEXT");
				
				
				db.execSQL("ALTER TABLE pgitems ADD COLUMN searchMenuCode TEXT");
				db.execSQL("ALTER TABLE pgitems ADD COLUMN excludeFromSearch TEXT");
				
				db.execSQL("CREATE TABLE searchSuggestions (_id INTEGER PRIMARY KEY NOT NULL,searchTerm TEXT NOT NULL, menuCode TEXT NULL,profileId TEXT NOT NULL)");
				
				db.execSQL("CREATE TABLE pgcontentjs (id INTEGER PRIMARY KEY, profileid TEXT, itemNo TEXT, jsurl TEXT)");
				db.execSQL("CREATE TABLE pgjs (id INTEGER PRIMARY KEY, profileid TEXT, jsurl TEXT, jscontent TEXT)");
				db.execSQL("CREATE TABLE pgsearchcontent(id INTEGER PRIMARY KEY, profileid TEXT, itemNo TEXT, content TEXT)");
				
				db.execSQL("CREATE TABLE wsSearchSuggestions (id INTEGER PRIMARY KEY, profileid TEXT, menucode TEXT, text TEXT)");
				

				db.execSQL("CREATE TABLE predownload(id INTEGER PRIMARY KEY, profileid TEXT,lastupdate TEXT,downloaddate TEXT,desc TEXT)");
				
			}


            // From here on the blocks are cumulative: a version 2 file runs each of them after its
            // own branch.
            if(oldVersion <= 5) {
                try {
                    db.execSQL("CREATE TABLE IF NOT EXISTS predownload(id INTEGER PRIMARY KEY, profileid TEXT,lastupdate TEXT,downloaddate TEXT,desc TEXT)");
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            if(oldVersion <= 6) {
                try {
                    String createAlerts = "CREATE TABLE IF NOT EXISTS userAlerts (_id INTEGER PRIMARY KEY NOT NULL, _note TEXT NULL, _message TEXT NULL, _code TEXT NULL, _read INTEGER NULL, _date INTEGER NULL, _origdate TEXT NULL)";
                    db.execSQL(createAlerts);

                    SharedPreferences.Editor spe;
                    // Uses the helper's own context; the flag is written to the default
                    // preferences and committed at once.
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    spe = sp.edit();
                    spe.putBoolean("forceAlertsUpgrade", true);
                    spe.commit();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            if(oldVersion <= 7) {
                try {
                    // For a file whose userAlerts was just created with this column, the ALTER
                    // fails and the catch logs it.
                    db.execSQL("ALTER TABLE userAlerts ADD COLUMN _origdate TEXT NULL");
                } catch(Exception e){
                    Dbg.i("DB","Alerts table already has the Original Date column.");
                }
            }
            if(oldVersion <= 8) {
                try {
                    // Versions 2 to 4 already added this column in their branch, so for them the
                    // ALTER fails and the catch logs it.
                    db.execSQL("ALTER TABLE startupData ADD COLUMN homepageCodeLastUpdated TEXT");
                    db.execSQL("UPDATE startupData SET homepageCodeLastUpdated='2000-01-01T00:00:00+00:00'");
                } catch(Exception e) {
                    Dbg.i("DB","StartupData table already has the homepageCodeLastUpdated column.");
                }
            }
            if(oldVersion <= 10){
                // Add the flow and ReportIt tables
                try{
                    // This create lacks profileId, which the oldVersion <= 13 step adds later in
                    // the same upgrade.
                    String createStartupFlowTable = "CREATE TABLE IF NOT EXISTS startupFlows (" +
                                                    "flowId TEXT PRIMARY KEY NOT NULL," +
                                                    "nativeComponent TEXT NOT NULL," +
                                                    "sortOrder INTEGER NOT NULL," +
                                                    "stepDescription TEXT NULL," +
                                                    "stepPrompt TEXT NULL," +
                                                    "menuDescription TEXT NULL," +
                                                    "useOnStartUp TEXT NULL)";
                    db.execSQL(createStartupFlowTable);
                    String createFlowStringTable = "CREATE TABLE IF NOT EXISTS flowStrings (" +
                                                    "stringId INTEGER PRIMARY KEY NOT NULL," +
                                                    "flowId TEXT NOT NULL," +
                                                    "flowKey TEXT NOT NULL," +
                                                    "flowDescription TEXT NOT NULL)";
                    db.execSQL(createFlowStringTable);
                    String createFlowServices = "CREATE TABLE IF NOT EXISTS flowServices (" +
                                                "serviceId INTEGER PRIMARY KEY NOT NULL," +
                                                "flowId TEXT NOT NULL," +
                                                "keyValue TEXT NULL," +
                                                "description TEXT NULL," +
                                                "requireAddress INTEGER NOT NULL," +
                                                "requirePostcode INTEGER NOT NULL," +
                                                "requireEmail INTEGER NOT NULL," +
                                                "defaultIsOn INTEGER NOT NULL," +
                                                "serviceUrl TEXT NULL," +
                                                "httpUsername TEXT NULL," +
                                                "httpPassword TEXT NULL," +
                                                "captureField TEXT NULL," +
                                                "captureValue TEXT NULL," +
                                                "isOn INT NOT NULL)";
                    db.execSQL(createFlowServices);
                    String createFlowSchool = "CREATE TABLE IF NOT EXISTS flowSchool (" +
                                            "_id TEXT PRIMARY KEY NOT NULL," +
                                            "_name TEXT NOT NULL," +
                                            "_address TEXT NULL)";
                    db.execSQL(createFlowSchool);
                    db.execSQL("CREATE TABLE IF NOT EXISTS reportItCategory (_id INTEGER PRIMARY KEY NOT NULL,description TEXT NULL,sortOrder INTEGER NOT NULL,profileId TEXT NOT NULL)");
                    db.execSQL("CREATE TABLE IF NOT EXISTS reportItEntry(_id INTEGER PRIMARY KEY NOT NULL,_categoryId INTEGER NOT NULL,sortOrder INTEGER NOT NULL,_type TEXT NULL,description TEXT NULL,_link TEXT NULL,feedbackAlerts INTEGER NOT NULL)");
                    db.execSQL(" CREATE TABLE IF NOT EXISTS reportItOption (_id INTEGER PRIMARY KEY NOT NULL,_entryId INTEGER NOT NULL,sortOrder INTEGER NOT NULL,_type TEXT NULL,description TEXT NULL,_mandatory TEXT NULL,_link TEXT NULL)");
                    db.execSQL(" CREATE TABLE IF NOT EXISTS reportItPersonalDetail (_id INTEGER PRIMARY KEY NOT NULL,_entryId INTEGER NOT NULL,sortOrder INTEGER NOT NULL,_value TEXT NULL,_mandatory TEXT NULL,_entry TEXT NULL)");
                    // positionAction's columns are read from the file itself, so the three ALTERs
                    // run only when displayDes is absent.
                    String[] currentColumns = checkColumn(db, "positionAction");
                    // checkIfColumnExists matches by substring, so any column whose name contains
                    // displayDes also counts as present.
                    if(!checkIfColumnExists(currentColumns, "displayDes")){
                        db.execSQL("ALTER TABLE positionAction ADD COLUMN displayDes TEXT");
                        db.execSQL("ALTER TABLE positionAction ADD COLUMN displayImg TEXT");
                        db.execSQL("ALTER TABLE positionAction ADD COLUMN poscode TEXT");
                    }

                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            if(oldVersion <= 10) {
                // Each of the four columns is added only if the table lacks it.
                String[] currentColumns = checkColumn(db, "startupData");

                if(!checkIfColumnExists(currentColumns, "favouritesLastUpdated")){
                    db.execSQL("ALTER TABLE startupData ADD COLUMN favouritesLastUpdated TEXT");
                }

                if(!checkIfColumnExists(currentColumns, "lastFavouritesUpdateDate")){
                    db.execSQL("ALTER TABLE startupData ADD COLUMN lastFavouritesUpdateDate TEXT");
                }
                if(!checkIfColumnExists(currentColumns, "doNotRunNonAppQR")){
                    db.execSQL("ALTER TABLE startupData ADD COLUMN doNotRunNonAppQR TEXT");
                }
                if(!checkIfColumnExists(currentColumns, "doNotRunNonAppQRMsg")){
                    db.execSQL("ALTER TABLE startupData ADD COLUMN doNotRunNonAppQRMsg TEXT");
                }
            }
            //Add column to menuitems table
            if(oldVersion <= 10) {
                // flowComponent is added only when menuitems lacks it.
                String[] currentColumns = checkColumn(db, "menuitems");
                if(!checkIfColumnExists(currentColumns, "flowComponent")){
                    db.execSQL("ALTER TABLE menuitems ADD COLUMN flowComponent TEXT NULL");
                }
            }
            // From here on most blocks have no guard. Each ALTER assumes its column does not exist
            // yet, which holds for every version that reaches them.
            if(oldVersion <= 11){
                //add column for distance setting
                String addColumn1 = "ALTER TABLE startupData ADD COLUMN distanceSetting TEXT";
                // The column lands at the end of the table; the startup insert and read name their
                // columns, so the table's order need not match theirs.
                db.execSQL(addColumn1);
            }
            if(oldVersion <= 12){
                // menuLastUpdated goes back to the early stamp for every profile in the same step
                // that adds the column.
                String addColumn1 = "ALTER TABLE menuitems ADD COLUMN excludeFromSearch TEXT";
                db.execSQL(addColumn1);
                db.execSQL("UPDATE startupData SET menuLastUpdated='2000-01-01T00:00:00+00:00'");
            }
            if(oldVersion <= 13){
                //Add column to flows table
                String addColumn = "ALTER TABLE startupFlows ADD COLUMN profileId TEXT";
                // Adds profileId at the end of startupFlows, which is index 7 in the
                // getStartupFlows reads.
                db.execSQL(addColumn);
            }
            if(oldVersion <= 14) {
                // IF NOT EXISTS lets a file that already has the table pass through.
                String createAddressTable = "CREATE TABLE IF NOT EXISTS profileAddress (_id INTEGER PRIMARY KEY NOT NULL,profileId TEXT NOT NULL UNIQUE,propertyId TEXT NOT NULL,email TEXT NOT NULL,address TEXT NULL,postCode TEXT NULL,noAddress INTEGER NOT NULL, propertycategory TEXT NULL)";
                db.execSQL(createAddressTable);
            }
            if(oldVersion <= 15) {
                // hidecampusmap is added as text; existing rows hold NULL, which getMaps reads as
                // 0.
                String updateMaps = "ALTER TABLE maps ADD COLUMN hidecampusmap TEXT";
                db.execSQL(updateMaps);
            }
            if(oldVersion <= 16) {
                // 16 has beacons
                String updateLocations1 = "ALTER TABLE positions ADD COLUMN beaconUdid TEXT NULL";
                String updateLocations2 = "ALTER TABLE positions ADD COLUMN beaconMajor TEXT NULL";
                String updateLocations3 = "ALTER TABLE positions ADD COLUMN beaconMinor TEXT NULL";
                String updateLocations4 = "ALTER TABLE positions ADD COLUMN beaconAttendance INTEGER NULL";
                String updateLocations5 = "ALTER TABLE positions ADD COLUMN beaconWebservice INTEGER NULL";
                String updateLocations6 = "ALTER TABLE positions ADD COLUMN beaconWebserviceFrequency TEXT NULL";
                String updateLocations7 = "ALTER TABLE positions ADD COLUMN beaconTouchpoint INTEGER NULL";
                String updateLocations8 = "ALTER TABLE positions ADD COLUMN beaconTouchpointFrequency TEXT NULL";
                // One try block covers all eight ALTERs, so the first that fails skips the rest.
                try {
                    db.execSQL(updateLocations1);
                    db.execSQL(updateLocations2);
                    db.execSQL(updateLocations3);
                    db.execSQL(updateLocations4);
                    db.execSQL(updateLocations5);
                    db.execSQL(updateLocations6);
                    db.execSQL(updateLocations7);
                    db.execSQL(updateLocations8);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // alter existing calendaritems table
                String updateCalendarItems1 = "ALTER TABLE calendaritems ADD COLUMN desc2 TEXT NULL";
                String updateCalendarItems2 = "ALTER TABLE calendaritems ADD COLUMN desc3 TEXT NULL";
                String updateCalendarItems3 = "ALTER TABLE calendaritems ADD COLUMN locAdd2 TEXT NULL";
                try {
                    db.execSQL(updateCalendarItems1);
                    db.execSQL(updateCalendarItems2);
                    db.execSQL(updateCalendarItems3);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // eventRef is added in its own try, so its failure is logged as a warning
                    // without stopping later steps.
                    db.execSQL("ALTER TABLE calendaritems ADD COLUMN eventRef TEXT");
                } catch (Exception e) {
                    Dbg.w("DB", "did not add eventRef to calendaritems table.");
                }
                try {
                    db.execSQL("ALTER TABLE calendaritems ADD COLUMN calendarName TEXT NULL");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // These creates have no IF NOT EXISTS, so they throw, and roll the upgrade back,
                // if the tables are already present.
                createUploadTable(db);
                createUploadBeaconTable(db);
                createLastSeenBeaconTable(db);
                createAttendanceNotificationTable(db);

                createAttendanceAutoPrefTable(db);

                // add startupData column
                try {
                    // isPushTTCheckin becomes the last startupData column, read by name in
                    // getStartupData.
                    db.execSQL("ALTER TABLE startupData ADD COLUMN isPushTTCheckin TEXT");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Force the locations to be downloaded again
                db.execSQL("UPDATE startupData SET locationsLastUpdated = '2000-01-01T00:00:00+00:00'");
            }

        }

        private void createUploadTable(SQLiteDatabase db) {
            // uploadQueue records the type of a pending upload, the id of its record and when it
            // was added.
            String createQueueTable =
                    "CREATE TABLE uploadQueue (_id INTEGER PRIMARY KEY NOT NULL," +
                            "_uploadType INTEGER NOT NULL," +
                            "_queueId INTEGER NOT NULL," +
                            "_addedDate INTEGER(8) NOT NULL" +
                            ")";
            db.execSQL(createQueueTable);
        }

        private void createUploadBeaconTable(SQLiteDatabase db) {
            // Columns marked NOT NULL have no default, so an insert whose values omit one fails
            // and db.insert returns -1.
            String createBeaconQueueTable =
                    "CREATE TABLE uploadAttendance (_id INTEGER PRIMARY KEY NOT NULL," +
                            "_profileId TEXT NOT NULL," +
                            "_personId TEXT NOT NULL," +
                            "_orgCode TEXT NOT NULL," +
                            "_checkType INTEGER NOT NULL," +
                            "_checkDate INTEGER(8) NOT NULL," +
                            "_checkMethod INTEGER NOT NULL," +
                            "_locationId INTEGER NULL," +
                            "_locationRef TEXT NOT NULL," +
                            "_deviceId TEXT NOT NULL," +
                            "_locationLatitude REAL NULL," +
                            "_locationLongitude REAL NULL," +
                            "_locationPrecision INTEGER NULL," +
                            "_eventId TEXT NOT NULL," +
                            "_eventStart INTEGER(8) NULL," +
                            "_eventEnd INTEGER(8) NULL," +
                            "_eventDescription TEXT NULL," +
                            "_uploadedStatus INTEGER(1) NOT NULL," +
                            "_isCheckedIn INTEGER(1) NOT NULL," +
                            "_endTime INTEGER(8) NOT NULL," +
                            "_eventTitle TEXT NULL," +
                            "_calDescription TEXT NULL," +
                            "_calStart INTEGER(8) NULL," +
                            "_calEnd INTEGER(8) NULL," +
                            "_wasQueued INTEGER(1) NULL" +
                            ")";
            db.execSQL(createBeaconQueueTable);
        }


        private void createLastSeenBeaconTable(SQLiteDatabase db) {
            // beaconMajor and beaconMinor are INTEGER here, unlike the text columns in positions,
            // which is why submitLastSeenBeacon parses them.
            String createLastSeenBeaconTable =
                    "CREATE TABLE beaconLastSeen (_id INTEGER PRIMARY KEY NOT NULL," +
                            "beaconUdid TEXT NOT NULL," +
                            "beaconMajor INTEGER NOT NULL," +
                            "beaconMinor INTEGER NOT NULL," +
                            "_lastSeen INTEGER(8) NOT NULL" +
                            ")";
            db.execSQL(createLastSeenBeaconTable);
        }


        /*
        * to check if a column exists in the current table
        * */

        public Boolean checkIfColumnExists(String[] currentColumns, String column) {
            // Returns true on the first column name that contains the text: checking
            // doNotRunNonAppQR against a table holding only doNotRunNonAppQRMsg returns true.
            Boolean doesContain = false;
            int noOfColumns = currentColumns.length;
            for (int i = 0; i < noOfColumns; i++) {
                if (currentColumns[i].contains(column)) {
                    doesContain = true;
                    break;
                }
            }
            return doesContain;
        }

        /*
        * to check which columns exist in the table at the moment
        * */

        public String[] checkColumn(SQLiteDatabase db, String table) {
            List<String> array = new ArrayList<String>();

            String query = "PRAGMA table_info(" + table + ")";
            Cursor c = db.rawQuery(query, null);

            if (c.moveToFirst()) {
                do {
                    // Each table_info row holds the column name at index 1.
                    array.add(c.getString(1));
                } while (c.moveToNext());
            }

            String[] columnsInDB = new String[array.size()];
            array.toArray(columnsInDB);
            c.close();
            if (columnsInDB != null) {
            } else {
                columnsInDB = null;
            }

            return columnsInDB;
        }
   }
}
