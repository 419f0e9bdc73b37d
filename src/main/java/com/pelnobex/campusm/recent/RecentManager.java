/*
 * Keeps a local SQLite store of recently used profiles, menu items and touch points, with every
 * menu item and touch point row tied to a profile ID. The constructor opens a writable database
 * through the nested helper, which creates the three tables on first use and drops and recreates
 * them when the version changes. Writes go through compiled REPLACE statements, so a row that
 * clashes with a unique key is swapped out rather than rejected. Reads return lists ordered by
 * create_date, oldest first. Every query and delete runs on the db field set in the constructor,
 * and each read closes its cursor before returning.
 */
package com.pelnobex.campusm.recent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

public class RecentManager
{

  /**
   * Static, so each new RecentManager replaces the helper held for all instances, while db stays
   * per instance.
   */
  private static OpenHelper openHelper;
  private SQLiteDatabase    db;
  /**
   * Raising this makes onUpgrade drop all three tables, so stored recent data does not survive an
   * upgrade.
   */
  private static final int    DATABASE_VERSION= 2;
  private static final String RECENT_MENU_ITEM_TABLE = "RecentMenuItem";
  private static final String RECENT_PROFILE_TABLE = "RecentProfile";
  private static final String RECENT_TOUCHPOINT_TABLE = "RecentTouchPoint";
  private static final String DATABASE_NAME = "recentData.sqlite";

  public RecentManager(Context context)
  {
    openHelper= new OpenHelper(context);
    // Opening here runs onCreate or onUpgrade on first access, so every method below can assume
    // the tables exist.
    db = openHelper.getWritableDatabase();
  }

  private static class OpenHelper extends SQLiteOpenHelper
  {
    OpenHelper(Context context)
    {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
      // UNIQUE('profileID','mcode') ON CONFLICT REPLACE keeps one row per menu code per profile; a
      // second insert for the same pair deletes the older row and the new one gets a new ID.
      db.execSQL("CREATE TABLE " + RECENT_MENU_ITEM_TABLE + "('ID' INTEGER PRIMARY KEY "
          + " AUTOINCREMENT  NOT NULL , " + "'code' TEXT, " + "'aekcode' TEXT, "
          + "'sid' TEXT, " + "'mapcode' TEXT, " + "'locationcode' TEXT, " + "'create_date' REAL," 
          + "'desc' TEXT," + "'gridImage' TEXT," + "'profileID' TEXT, " + "'mcode' TEXT," + "UNIQUE('profileID','mcode') ON CONFLICT REPLACE)");
      // profileID is the primary key here, so a REPLACE for an existing profile overwrites its
      // create_date and desc.
      db.execSQL("CREATE TABLE " + RECENT_PROFILE_TABLE + "('profileID' TEXT PRIMARY KEY  "
              + "NOT NULL , " + "'create_date' REAL, "+"'desc' TEXT)");
      // This unique pair has no conflict clause, so a plain INSERT of a duplicate would fail; the
      // REPLACE INTO used by the writers resolves it by swapping the row.
      db.execSQL("CREATE TABLE "+RECENT_TOUCHPOINT_TABLE+"('ID' INTEGER PRIMARY KEY " + " AUTOINCREMENT  " + 
                  "NOT NULL, " + "'profileID' TEXT NOT NULL, " + "'locRef' TEXT," + "'create_date' " + 
                  "REAL, " + "UNIQUE('profileID', 'locRef'))");
    }

    @Override
    public void onOpen(SQLiteDatabase db){

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)  {

      // Drops before recreating, discarding all rows whatever the old version was.
      db.execSQL("DROP TABLE IF EXISTS " + RECENT_MENU_ITEM_TABLE);
      db.execSQL("DROP TABLE IF EXISTS " + RECENT_PROFILE_TABLE);
      db.execSQL("DROP TABLE IF EXISTS "+RECENT_TOUCHPOINT_TABLE);
      onCreate(db);

    }
  }

  public ArrayList<RecentProfile> getAllRecentProfiles() {
    ArrayList<RecentProfile> result = new ArrayList<RecentProfile>();
    // Ordered by create_date ascending, so the least recently stamped profile comes first;
    // replaceRecentProfileDate moves a profile to the end.
    Cursor cursor = db.query(RECENT_PROFILE_TABLE, new String[] { "profileID",
        "create_date", "desc" }, null, null, null, null,
        "create_date");

    // moveToFirst is false on an empty table, which leaves the list empty.
    if(cursor.moveToFirst()) {

           do {
             RecentProfile tmp = new RecentProfile();
             tmp.setProfileID(cursor.getString(0));
             // The REAL create_date column is read back through getLong, matching the bindLong
             // used when writing.
             tmp.setDate(cursor.getLong(1));
             tmp.setDesc(cursor.getString(2));
              result.add(tmp);
           } while(cursor.moveToNext());

         }

   if (cursor != null && !cursor.isClosed()) {
        cursor.close();
    }
    return result;
  }

  public ArrayList<RecentMenuItem> getRecentMenuItemByProfileID(String profileID) {
    ArrayList<RecentMenuItem> result = new ArrayList<RecentMenuItem>();
    // The projection puts gridImage before desc, the reverse of the table order, so index 7 is
    // gridImage and 8 is desc below; index 0, the ID, is not copied into the item.
    Cursor menuItemCursor = db.query(RECENT_MENU_ITEM_TABLE, new String[] {"ID", "code",
        "aekcode", "sid", "mapcode","locationcode", "create_date", "gridImage", "desc", "profileID", "mcode" }, "profileID=?",
        new String[] { profileID }, null, null, "create_date");

    if(menuItemCursor.moveToFirst()) {

        do {
          RecentMenuItem tmpMenuItem = new RecentMenuItem();
          tmpMenuItem.setCode(menuItemCursor.getString(1));
          tmpMenuItem.setAekcode(menuItemCursor.getString(2));
          tmpMenuItem.setSid(menuItemCursor.getString(3));
          tmpMenuItem.setMapcode(menuItemCursor.getString(4));
          tmpMenuItem.setLocationCode(menuItemCursor.getString(5));
          tmpMenuItem.setDate(menuItemCursor.getLong(6));
          tmpMenuItem.setGridImage(menuItemCursor.getString(7));
          tmpMenuItem.setDesc(menuItemCursor.getString(8));
          tmpMenuItem.setProfileID(menuItemCursor.getString(9));
          tmpMenuItem.setMCode(menuItemCursor.getString(10));
          result.add(tmpMenuItem);

        } while(menuItemCursor.moveToNext());

      }
    if (menuItemCursor != null && !menuItemCursor.isClosed()) {
        menuItemCursor.close();
    }

      return result;
  }

  public ArrayList<RecentTouchPoint> getRecentTouchPointByProfileID(String profileID) {
    ArrayList<RecentTouchPoint> result = new ArrayList<RecentTouchPoint>();
    // Index 0 is the row ID, which RecentTouchPoint has no field for, so the loop starts reading
    // at index 1.
    Cursor recentTouchPointCursor = db.query(RECENT_TOUCHPOINT_TABLE, new String[] {"ID", "profileID", "locRef", "create_date" }, "profileID=?",
        new String[] { profileID }, null, null, "create_date");

    if(recentTouchPointCursor.moveToFirst()) {

        do {
          RecentTouchPoint tmpTouchPoint = new RecentTouchPoint();
          tmpTouchPoint.setProfileID(recentTouchPointCursor.getString(1));
          tmpTouchPoint.setLocRef(recentTouchPointCursor.getString(2));
          tmpTouchPoint.setCreateDate(recentTouchPointCursor.getLong(3));
          result.add(tmpTouchPoint);

        } while(recentTouchPointCursor.moveToNext());

      }
    if (recentTouchPointCursor != null && !recentTouchPointCursor.isClosed()) {
        recentTouchPointCursor.close();
    }

      return result;
  }

  // The profile argument is not used; only the menu item is stored.
  public void insertRecentTable(RecentMenuItem menuItem, RecentProfile profile) {
          insertRecentMenuItem(menuItem);
  }

  /**
   * Skips the write only when a row matches on all ten fields; an item that differs in any field,
   * even create_date, is written, and the unique key then replaces any older row with the same
   * profileID and mcode.
   */
  public void insertRecentTable(RecentMenuItem menuItem, String profileID){
      if (!hasRecentMenuItem(menuItem)) {
        insertRecentMenuItem(menuItem);
      }
  }

    /**
     * REPLACE INTO deletes an existing row with the same profileID and locRef and inserts a fresh
     * one, so the touch point gets a new ID and the new create_date.
     */
    private void replaceRecentTouchPoint(RecentTouchPoint touchPoint){
        String insertRecentTouchPointString = "REPLACE INTO RecentTouchPoint"
                + "(profileID,locRef,create_date) VALUES(?,?,?)";

        SQLiteStatement touchPointStatement = db.compileStatement(insertRecentTouchPointString);
        // bindString throws IllegalArgumentException for null, so profileID and locRef must be set
        // before calling.
        touchPointStatement.bindString(1, touchPoint.getProfileID());
        touchPointStatement.bindString(2, touchPoint.getLocRef());
        touchPointStatement.bindLong(3, touchPoint.getCreateDate());
        touchPointStatement.executeInsert();
    }

  /**
   * Whether or not a matching row exists, the pair ends up with exactly one row carrying this
   * touch point's create_date.
   */
  public void insertRecentTouchPoint(RecentTouchPoint touchPoint) {

    if (!hasRecentTouchPoint(touchPoint)) {


      String insertRecentTouchPointString = "REPLACE INTO RecentTouchPoint"
              + "(profileID,locRef,create_date) VALUES(?,?,?)";

      SQLiteStatement touchPointStatement = db.compileStatement(insertRecentTouchPointString);
      touchPointStatement.bindString(1, touchPoint.getProfileID());
      touchPointStatement.bindString(2, touchPoint.getLocRef());
      touchPointStatement.bindLong(3, touchPoint.getCreateDate());
      touchPointStatement.executeInsert();
    }else{

      replaceRecentTouchPoint(touchPoint);

    }
  }

  /**
   * Every string field must be non-null because bindString rejects null; returns the new row ID
   * from executeInsert, or -1 if the insert failed.
   */
  private long insertRecentMenuItem(RecentMenuItem menuItem) {

    long rMenuID;
    String insertRecentItemString = "REPLACE INTO RecentMenuItem" + " ("
        + "code,aekcode,sid,mapcode,locationcode," + "create_date,gridImage,desc,profileID,mcode) VALUES "
        + "(?,?,?,?,?,?,?,?,?,?)";

    SQLiteStatement recentItemStatement = db.compileStatement(insertRecentItemString);
    recentItemStatement.bindString(1, menuItem.getCode());
    recentItemStatement.bindString(2, menuItem.getAekcode());
    recentItemStatement.bindString(3, menuItem.getSid());
    recentItemStatement.bindString(4, menuItem.getMapcode());
    recentItemStatement.bindString(5, menuItem.getLocationCode());
    recentItemStatement.bindLong(6, menuItem.getDate());
    recentItemStatement.bindString(7, menuItem.getGridImage());
    recentItemStatement.bindString(8, menuItem.getDesc());
    recentItemStatement.bindString(9, menuItem.getProfileID());
    recentItemStatement.bindString(10, menuItem.getMCode());
    rMenuID = recentItemStatement.executeInsert();

    return rMenuID;
  }

  /**
   * Keyed by profileID, so calling this for a known profile overwrites its date and desc; returns
   * the row ID from executeInsert.
   */
  public long insertRecentProfile(RecentProfile recentProfile) {
    long rMenuID;
    String insertRecentProfileString = "REPLACE INTO RecentProfile" + " ("
        + "profileID,create_date,desc) VALUES " + "(?,?,?)";

    SQLiteStatement recentProfileStatement = db.compileStatement(insertRecentProfileString);

    recentProfileStatement.bindString(1, recentProfile.getProfileID());
    recentProfileStatement.bindLong(2, recentProfile.getDate());
    recentProfileStatement.bindString(3, recentProfile.getDesc());

    rMenuID = recentProfileStatement.executeInsert();

    return rMenuID;
  }

  /**
   * Stamps the profile with the current time in milliseconds so it sorts last in
   * getAllRecentProfiles; does nothing if no row has this profileID.
   */
  public void replaceRecentProfileDate(String profileID) {
    ContentValues value = new ContentValues();
    value.put("create_date", System.currentTimeMillis());
    db.update(RECENT_PROFILE_TABLE, value, "profileID=?", new String[] { profileID });
  }

  /**
   * Matches only an exact copy, with all ten columns equal including mcode and the date converted
   * by String.valueOf; selection arguments can't be null, so every field must be set.
   */
  public boolean hasRecentMenuItem(RecentMenuItem item) {
    boolean result = false;

    Cursor cursor = db.query(RECENT_MENU_ITEM_TABLE, new String[] { "code",
        "aekcode", "sid", "mapcode", "locationcode", "create_date",
        "gridImage", "desc", "profileID" },
        "code=? AND aekcode=? AND sid=? AND mapcode=? "
            + " AND locationcode=? "
            + " AND create_date=? AND gridImage=? and desc=? AND profileID=? AND mcode=?",
        new String[] {
            item.getCode(),
            item.getAekcode(),
            item.getSid(),
            item.getMapcode(),
            item.getLocationCode(),
            String.valueOf(item.getDate()),
            item.getGridImage(),
            item.getDesc(),
            item.getProfileID(),
            item.getMCode() }, null, null, null);

    if (cursor.moveToFirst()) {
      result = true;
    }
   if (cursor != null && !cursor.isClosed()) {
        cursor.close();
    }
    return result;
  }

  /**
   * Checks the same profileID and locRef pair that the table's unique constraint covers.
   */
  private boolean hasRecentTouchPoint(RecentTouchPoint touchPoint){
    boolean result = false;
    Cursor cursor = db.query(RECENT_TOUCHPOINT_TABLE, new String[] {
            "profileID", "locRef" },
            "profileID=? AND locRef=?",
            new String[] {
                    touchPoint.getProfileID(),
                    touchPoint.getLocRef()}, null, null, null);

    if (cursor.moveToFirst()) {
      result = true;
    }
    if (cursor != null && !cursor.isClosed()) {
        cursor.close();
    }
    return result;
  }


  /**
   * Looks up by primary key, so at most one row can match.
   */
  public boolean hasRecentProfile(RecentProfile profile) {
    boolean result = false;

    Cursor cursor = db.query(RECENT_PROFILE_TABLE, new String[] {
        "profileID", }, "profileID=?",
        new String[] { profile.getProfileID(), }, null, null, null);
    if (cursor.moveToFirst()) {
      result = true;
    }

    if (cursor != null && !cursor.isClosed()) {
        cursor.close();
    }
    return result;
  }

  /**
   * Removes the profile together with all of its menu items and touch points; the order of the
   * three deletes doesn't matter because no foreign keys link the tables.
   */
  public void deleteRecentProfileAndMenuItem(String profileID) {
    db.delete(RECENT_MENU_ITEM_TABLE, "profileID=?", new String[] { profileID });
    db.delete(RECENT_PROFILE_TABLE, "profileID=?", new String[] { profileID });
    db.delete(RECENT_TOUCHPOINT_TABLE, "profileID=?", new String[] {profileID});
  }

  public void deleteMenuItem(String mCode, String profileID) {
    // The mcode and profileID pair is unique in the table, so this removes at most one row.
    db.delete(RECENT_MENU_ITEM_TABLE, "mcode=? AND profileID=?", new String[] { mCode, profileID });
  }

  /**
   * Empties all three tables but keeps their schemas; DELETE does not reset SQLite's AUTOINCREMENT
   * counters, so new IDs continue past the old highest.
   */
  public void deleteAllRecentData(){
    db.execSQL("DELETE FROM "+RECENT_MENU_ITEM_TABLE);
    db.execSQL("DELETE FROM "+RECENT_PROFILE_TABLE);
    db.execSQL("DELETE FROM "+RECENT_TOUCHPOINT_TABLE);
  }


}
