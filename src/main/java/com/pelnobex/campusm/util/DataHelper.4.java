package com.pelnobex.campusm.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.recent.PositionActionLocation;
import com.pelnobex.councilm.object.ProfileAddress;
import java.util.ArrayList;
import java.util.HashMap;

public class DataHelper {

	private SQLiteDatabase db;
	private SQLiteStatement profileAddressInsertStmt, lastUpdateInsertStmt;

	public void insertProfileAddress(ProfileAddress p){
		// Bind indexes 1..7 must follow the column order of the prepared insert statement.
		profileAddressInsertStmt.bindString(1, p.getProfileid());
		profileAddressInsertStmt.bindString(2, p.getPropertyid());
		// A null email is stored as "" so the bound statement always has a string in slot 3.
		profileAddressInsertStmt.bindString(3, (p.getUser_server_email() == null) ? "":p.getUser_server_email());
		profileAddressInsertStmt.bindString(4, p.getAddress());
		profileAddressInsertStmt.bindString(5, p.getPostcode());			
		// Stored as 1/0 and read back in getProfileAddress as "non-zero means true".
		profileAddressInsertStmt.bindLong(6, p.isNotRealAddress()?1:0);
		profileAddressInsertStmt.bindString(7, p.getPropertyCategory());
		// executeInsert gives the new row id, or -1 when the insert fails.
		Long row = profileAddressInsertStmt.executeInsert();
		// Logs the new row id with the profile id so inserts can be traced.
		Dbg.i("DATAHELPER", "row inserted into "+row+"with profileID "+p.getProfileid());
	}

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

		// If several rows share the profile id, the loop keeps only the last one read.
		if (cursor.moveToFirst()) { 
			while (!cursor.isAfterLast()) { 
				String propertyid = cursor.getString(1);
				String user_server_email = cursor.getString(2);
				String address = cursor.getString(3);
				String postcode = cursor.getString(4);
				// Any non-zero stored value reads as true, not only 1.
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
	public void removeAllProfileAddress(){
		// A null where-clause deletes every row of the table.
		db.delete("profileAddress", null, null);
	}
	
	public void insertLastDownload(String profileid, String lastupdate, String currentTime,String desc){
		lastUpdateInsertStmt.bindString(1, profileid);
		lastUpdateInsertStmt.bindString(2, lastupdate);		
		lastUpdateInsertStmt.bindString(3, currentTime);				
		lastUpdateInsertStmt.bindString(4, desc);
		lastUpdateInsertStmt.executeInsert();
	}
	
	public HashMap<String, ArrayList<CalendarItem>> getCalendarItems(){
		HashMap<String,ArrayList<CalendarItem>> result = new HashMap<String,ArrayList<CalendarItem>>();
		String compDate ="";
		ArrayList<CalendarItem> al = new ArrayList<CalendarItem>();
		// Ordering by refdate and then itemorder is what lets the grouping below split on a change
		// of refdate.
		Cursor cursor = db.query("calendaritems", null, null, null, null, null, "refdate, itemorder");
		if (cursor.moveToFirst()) { 
			while (!cursor.isAfterLast()) { 			
				CalendarItem cal = new CalendarItem(cursor);
				// Rows arrive sorted by refdate, so a change of refdate closes the current group;
				// the first group (compDate still "") has nothing to store yet. Rows with a null
				// refdate stay in whatever group is open.
				if(cal.getRefDate()!=null&&!cal.getRefDate().equals(compDate)){
					if(!compDate.equals("")){
					result.put(compDate, al);
					al = new ArrayList<CalendarItem>();
					}					
					compDate = cal.getRefDate();
				}
				// Rows with no calendar date still start or advance a group but are never added to
				// it, so a date whose rows all lack one can vanish from the result.
				if(cal.getCalDate()!=null){
					al.add(cal);
				}
				cursor.moveToNext();
			}
			// Stores the last open group, which the loop never reaches because no later refdate
			// change follows it.
			if(al.size()>0){
				result.put(compDate, al);
			}
		}
		if(cursor!=null&&!cursor.isClosed()){
			cursor.close();
		}
		return result;
	}
	
	public CalendarItem getCalendarItem(int id){
		
		CalendarItem out = null;
		String selection = "id = ?";
		String[] selectionArgs = {String.valueOf(id)};
		
		Cursor cursor = db.query("calendaritems", null, selection, selectionArgs, null, null, null);		 
		
		// Builds the item from the first matching row only; null when no row has this id.
		if(cursor.getCount()>0){
			cursor.moveToFirst();
			out = new CalendarItem(cursor);
		}
		cursor.close();
		
		return out;

	}
	
	public CalendarItem getCalendarItemFromEventRef(String eventRef){

		CalendarItem out = null;
		String selection = "eventRef = ?";
		String[] selectionArgs = {eventRef};
		
		Cursor cursor = db.query("calendaritems", null, selection, selectionArgs, null, null, null);		 
		
		// Only the first row matching the event ref is used; null when none match.
		if(cursor.getCount()>0){
			cursor.moveToFirst();
			out = new CalendarItem(cursor);
		}
		cursor.close();
		return out;
	}
	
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
		
		// do/while after moveToFirst adds each row once and leaves an empty list when nothing
		// matches.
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
		
		// Same row mapping as getPositionActionByPoscode, only filtered by locref in place of
		// poscode.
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
		
		// If several rows share the locRef, each one replaces the last, so the last row wins; null
		// when none match.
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
	
	public HashMap<String, Long> getCalendarLUDItems() {
		HashMap<String, Long> result = new HashMap<>();
		
		Cursor cursor = db.query("calendaritemslud", 
				new String[]{"refdate","lud"},
				null, null, null, null, null);
		
		if (cursor.moveToFirst()) { 
			do { 
				// A refdate repeated across rows keeps only the last lud read.
				result.put(cursor.getString(0), cursor.getLong(1));
			}while(cursor.moveToNext());  
		}
		if(cursor!=null&&!cursor.isClosed()){
			cursor.close();
		}
		
		return result;
	}
	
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

		// If several rows share the URL, the later rows overwrite the earlier ones, so the last
		// row read wins.
		if(cursor.getCount()>0){
			cursor.moveToFirst();
			while (!cursor.isAfterLast()){
				// The URL key is set only when a row is found, so an empty map means a cache miss.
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
		
		// Counts the rows returned, so it is 0 when the profile has no maps.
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

		if(mapCode != null) {
			// With a map code the query narrows to that single map for the profile, still sorted
			// by itemorder.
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
				// The itemorder column is exposed under the key "order" and not "itemorder".
				data.put("order", cursor.getString(8));
				// Read as a number and turned into text, so a null column reads as "0".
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
				// As in getMaps, itemorder is exposed under the key "order".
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
				// Same "order" key as getCats so callers can treat both lists alike.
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
	
		// "N" is returned when no category matches; a stored null is returned as null.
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

		// Stays null when no lastupdated row exists for this map, category and profile.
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

			// All note updates commit together; the transaction is ended without being marked
			// successful if an exception escapes the loop.
			db.beginTransaction();

			for (Object o : locs) {

				// Each entry must be a HashMap whose "note" and "locRef" values are Strings, or
				// the casts throw.
				@SuppressWarnings("unchecked")
				HashMap<String, Object> tmp = (HashMap<String, Object>)o;

				ContentValues updateTable = new ContentValues();
				updateTable.put("note", (String) tmp.get("note"));

				// Entries with no or an empty locRef are skipped, because an empty locRef would
				// match no position or the wrong one.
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
			
			if(keyword != null){
				// The keyword is wrapped in % for a substring match; LIKE wildcards inside the
				// keyword itself are not escaped.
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

			// The same "%keyword%" pattern is bound three times, once for each LIKE in the
			// desc/locCatDesc/note clause appended below; a null keyword becomes "%null%".
			String[] args = {profileid, "%"+keyword+"%", "%"+keyword+"%", "%"+keyword+"%"};
			
			// check if we have a mapcode or not
			if(mapCode != null) {
				if (!mapCode.equals("")) {
					searchConditional += " AND mapCode = ?";
					// Args are positional, so mapCode must sit between profileid and the three
					// keyword patterns to match the order the clauses are appended.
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
		
}
