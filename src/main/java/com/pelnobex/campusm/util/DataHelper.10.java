package com.pelnobex.campusm.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.pelnobex.campusm.Dbg;

/**
 * Holds the database upgrade path. onUpgrade keeps every older on-disk schema moving toward the
 * current one.
 */
public class DataHelper {
	private static Context context;
	/**
	 * Its own context field hides the outer static one. Code inside this class reads the inner
	 * field.
	 */
	private static class OpenHelper extends SQLiteOpenHelper {

		Context context;

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Logged at error level so the version jump is easy to find in the log. Nothing stops
            // on this line.
            Dbg.e("DB","Upgrade! Old version: " + oldVersion + ", New version: " + newVersion);

            // The branches for versions 1 to 4 are exclusive, so exactly one of them runs. The
            // "oldVersion <= n" blocks below are cumulative and all run for any lower version,
            // including after a version 1 rebuild. Those blocks therefore meet the freshly created
            // schema and must tolerate tables or columns that already exist.
            if(oldVersion == 1){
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
				
				// Rebuilds every table from the current create script. All cached rows from
				// version 1 are lost.
				onCreate(db);
			}else if(oldVersion == 2){
				// These ALTERs have no guard. If a column already exists, execSQL throws out of
				// onUpgrade. SQLiteOpenHelper then rolls back the upgrade transaction and leaves
				// the stored version unchanged, so the upgrade is retried on the next open.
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
				
				// This adds imgIcon to the old table, but positions is dropped on the next
				// statement. The recreated table already declares imgIcon, and no old position
				// rows survive.
				db.execSQL("ALTER TABLE positions ADD COLUMN imgIcon TEXT");
				db.execSQL("ALTER TABLE categories ADD COLUMN realTimeData TEXT");
				db.execSQL("DROP TABLE IF EXISTS positions");
				db.execSQL("CREATE TABLE positions(profileid TEXT, county TEXT, desc TEXT, district TEXT, flat TEXT, houseName TEXT, houseNo TEXT, img TEXT, latitude TEXT, locCatDesc TEXT, locCode TEXT, locRef TEXT, longitude TEXT, mapCode TEXT, note TEXT, itemorder INT, posCode TEXT, postCode TEXT, streetname TEXT, town TEXT, imgIcon TEXT)");
				
				// The rows are cleared but the table definitions are kept.
				db.delete("maps", null, null);
				db.delete("categories", null, null);
				db.delete("catlud", null, null);
				
				
				// Dropped and recreated with the full column list, which discards all menu rows.
				// Resetting menuLastUpdated to the fixed early timestamp marks the menu data as
				// old.
				db.execSQL("DROP TABLE IF EXISTS menuitems");
				db.execSQL("CREATE TABLE menuitems(id INTEGER PRIMARY KEY, profileid TEXT, aekCode TEXT, desc TEXT, gridImg TEXT, img TEXT, locationCode TEXT, mapCode TEXT, code TEXT, menuRefCode TEXT, itemorder INT, serviceAccessId TEXT, textColor TEXT, menuType TEXT, startColor TEXT, midColor TEXT, endColor TEXT, direction TEXT)");
				// Every "LastUpdated" value in this method is set to the same fixed early
				// timestamp. This marks the matching data as older than anything stored since.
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
				
				// Plain CREATE without IF NOT EXISTS. It throws if the table is already there, so
				// this branch assumes a genuine version 2 schema.
				db.execSQL("CREATE TABLE searchSuggestions (_id INTEGER PRIMARY KEY NOT NULL,searchTerm TEXT NOT NULL, menuCode TEXT NULL,profileId TEXT NOT NULL)");
				
				db.execSQL("CREATE TABLE pgcontentjs (id INTEGER PRIMARY KEY, profileid TEXT, itemNo TEXT, jsurl TEXT)");
				db.execSQL("CREATE TABLE pgjs (id INTEGER PRIMARY KEY, profileid TEXT, jsurl TEXT, jscontent TEXT)");
				db.execSQL("CREATE TABLE pgsearchcontent(id INTEGER PRIMARY KEY, profileid TEXT, itemNo TEXT, content TEXT)");
				
				db.execSQL("CREATE TABLE wsSearchSuggestions (id INTEGER PRIMARY KEY, profileid TEXT, menucode TEXT, text TEXT)");
				

				db.execSQL("CREATE TABLE predownload(id INTEGER PRIMARY KEY, profileid TEXT,lastupdate TEXT,downloaddate TEXT,desc TEXT)");
				
			} else if (oldVersion == 3) {
				
				// The version 3 branch repeats the version 2 steps except those a version 3 schema
				// already has. Each branch must list everything its version lacks, because the
				// exclusive branches do not chain.
				db.execSQL("ALTER TABLE startupData ADD COLUMN positionActionLastUpdated TEXT");
				db.execSQL("UPDATE startupData SET positionActionLastUpdated='2000-01-01T00:00:00+00:00'");
				
				
				// Guarded because positionAction may already exist on a version 3 database. The
				// following multi-column ALTER is also allowed to fail without aborting the
				// upgrade.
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
				
				// A version 4 database already has positionActionLastUpdated and positionAction,
				// so only the later additions are applied.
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


            // Versions 2 to 4 already created predownload above. IF NOT EXISTS makes this a no-op
            // for them and covers version 5.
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
                    // Needs a non-null context at upgrade time. The preference tells later code to
                    // redo the alerts import, and commit writes it synchronously before the
                    // upgrade continues.
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    spe = sp.edit();
                    spe.putBoolean("forceAlertsUpgrade", true);
                    spe.commit();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            // The CREATE in the previous block already declares _origdate. For databases that came
            // through that block, this ALTER fails and the failure is only logged.
            if(oldVersion <= 7) {
                try {
                    db.execSQL("ALTER TABLE userAlerts ADD COLUMN _origdate TEXT NULL");
                } catch(Exception e){
                    Dbg.i("DB","Alerts table already has the Original Date column.");
                }
            }
            // Versions 2 to 4 already added this column above. The catch turns that case into a
            // log line instead of an aborted upgrade. If the ALTER fails, the UPDATE is skipped
            // too.
            if(oldVersion <= 8) {
                try {
                    db.execSQL("ALTER TABLE startupData ADD COLUMN homepageCodeLastUpdated TEXT");
                    db.execSQL("UPDATE startupData SET homepageCodeLastUpdated='2000-01-01T00:00:00+00:00'");
                } catch(Exception e) {
                    Dbg.i("DB","StartupData table already has the homepageCodeLastUpdated column.");
                }
            }
            // Three separate "<= 10" blocks follow. Only this first one swallows exceptions. A
            // failure in either of the other two aborts the whole upgrade.
            if(oldVersion <= 10){
                // Add the flow and ReportIt tables
                try{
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
                    // Reads the live column list so the ALTER runs only when displayDes is
                    // missing. This matters because positionAction can come from several earlier
                    // paths.
                    String[] currentColumns = checkColumn(db, "positionAction");
                    if(!checkIfColumnExists(currentColumns, "displayDes")){
                        db.execSQL("ALTER TABLE positionAction ADD COLUMN displayDes TEXT,displayImg TEXT,poscode TEXT");
                    }

                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            // Each column is checked against the list read once before any ALTER. That works
            // because the four column names are distinct.
            if(oldVersion <= 10) {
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
                String[] currentColumns = checkColumn(db, "menuitems");
                if(!checkIfColumnExists(currentColumns, "flowComponent")){
                    db.execSQL("ALTER TABLE menuitems ADD COLUMN flowComponent TEXT NULL");
                }
            }
            // From here on most blocks have no guard. Each ALTER assumes its column does not exist
            // yet, which holds only if onCreate does not already define it. Otherwise an upgrade
            // from version 1 throws here.
            if(oldVersion <= 11){
                //add column for distance setting
                String addColumn1 = "ALTER TABLE startupData ADD COLUMN distanceSetting TEXT";
                db.execSQL(addColumn1);
            }
            // Clearing menuLastUpdated marks menus as old, so the new excludeFromSearch column
            // gets filled from fresh data.
            if(oldVersion <= 12){
                String addColumn1 = "ALTER TABLE menuitems ADD COLUMN excludeFromSearch TEXT";
                db.execSQL(addColumn1);
                db.execSQL("UPDATE startupData SET menuLastUpdated='2000-01-01T00:00:00+00:00'");
            }
            if(oldVersion <= 13){
                //Add column to flows table
                String addColumn = "ALTER TABLE startupFlows ADD COLUMN profileId TEXT";
                db.execSQL(addColumn);
            }
            // UNIQUE on profileId allows at most one address row per profile.
            if(oldVersion <= 14) {
                String createAddressTable = "CREATE TABLE IF NOT EXISTS profileAddress (_id INTEGER PRIMARY KEY NOT NULL,profileId TEXT NOT NULL UNIQUE,propertyId TEXT NOT NULL,email TEXT NOT NULL,address TEXT NULL,postCode TEXT NULL,noAddress INTEGER NOT NULL, propertycategory TEXT NULL)";
                db.execSQL(createAddressTable);
            }
            if(oldVersion <= 15) {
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
                // One try wraps all eight ALTERs. If one fails, for example because the column
                // exists, the rest of this group are skipped and the upgrade goes on.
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
                // Same pattern as above: the first failing ALTER skips the rest of these three
                // calendaritems columns.
                try {
                    db.execSQL(updateCalendarItems1);
                    db.execSQL(updateCalendarItems2);
                    db.execSQL(updateCalendarItems3);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Each of these columns has its own try, so one already existing does not stop the
                // other from being added.
                try {
                    db.execSQL("ALTER TABLE calendaritems ADD COLUMN eventRef TEXT");
                } catch (Exception e) {
                    Dbg.w("DB", "did not add eventRef to calendaritems table.");
                }
                try {
                    db.execSQL("ALTER TABLE calendaritems ADD COLUMN calendarName TEXT NULL");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // These helpers run after the columns above. Their ordering against each other
                // only matters if one depends on a table made by another.
                createUploadTable(db);
                createUploadBeaconTable(db);
                createLastSeenBeaconTable(db);
                createAttendanceNotificationTable(db);

                createAttendanceAutoPrefTable(db);

                // add startupData column
                try {
                    db.execSQL("ALTER TABLE startupData ADD COLUMN isPushTTCheckin TEXT");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Force the locations to be downloaded again
                db.execSQL("UPDATE startupData SET locationsLastUpdated = '2000-01-01T00:00:00+00:00'");
            }

        }
	}
}
