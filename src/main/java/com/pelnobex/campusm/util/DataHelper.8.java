package com.pelnobex.campusm.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.Alert;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.object.queue.QueueItem;
import com.pelnobex.councilm.object.FlowService;
import com.pelnobex.councilm.object.FlowString;
import com.pelnobex.councilm.object.LocationBeacon;
import com.pelnobex.councilm.object.ReportItCategory;
import com.pelnobex.councilm.object.ReportItEntry;
import com.pelnobex.councilm.object.ReportItOption;
import com.pelnobex.councilm.object.ReportItPersonalDetail;
import com.pelnobex.councilm.object.School;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class DataHelper {
	private SQLiteDatabase db;

	private static Context context;

	/*
	 * Clears all shared preferences whose key contains 'promptfor_' and
	 * empties the startup flow, flow service, flow string and flow school tables.
	 */
	public boolean removeStartupFlows(){
		// Keys to remove are gathered in one editor and written by a single commit. commit writes
		// synchronously, so the prompts are gone before the tables are cleared.
		SharedPreferences.Editor spe=PreferenceManager.getDefaultSharedPreferences(context).edit();

		Map <String, ?> keys = PreferenceManager.getDefaultSharedPreferences(context).getAll();
		for(Map.Entry<String,?> entry : keys.entrySet()) {   
			// Any preference whose key contains "promptfor_" anywhere is removed, not just keys
			// that start with it.
			if(entry.getKey().contains("promptfor_")){
				spe.remove(entry.getKey()); 		
			}
		}

		spe.commit();

		// The four flow tables are emptied in one transaction, so they are cleared together as one
		// unit.
		db.beginTransaction();
		db.delete("startupFlows", null, null);
		db.delete("flowServices", null, null);
		db.delete("flowStrings", null, null);
		db.delete("flowSchool", null, null);
		db.setTransactionSuccessful();
		db.endTransaction(); 

		return true;
	}

	public boolean updateFlowServices(ArrayList<FlowService> services){
		db.beginTransaction();

		for(FlowService service : services){
			// Rows are matched on serviceId. A service with no stored row is not inserted here;
			// use insertFlowServices for that.
			db.update("flowServices", service.toContentValues(), "serviceId = ?", new String []{service.getServiceId()+""});
		}
		db.setTransactionSuccessful();
		db.endTransaction();

		return true;
	}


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
			// A null list means "remove every alert", not "remove none".
			db.delete("userAlerts", null, null);
		}		
	}

	public ArrayList<Alert> getAlerts(String code){
		ArrayList<Alert> out = new ArrayList<Alert>();
		String selection = null;
		String[] selectionArgs = null;
		// A null code leaves the selection empty, so every stored alert is returned.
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

	public Alert getAlert(String code){
		Alert out = null;
		if(code != null){
			out = getAlerts(code).get(0);
		}
		return out;
	}

	public Alert getAlertByTitle(String title){
		Alert out = null;
		if(title != null){
			String selection = "_message = ?";
			String[] selectionArgs = new String[]{title};
			String orderBy = "_date DESC";
			// Newest first by _date, so when several alerts share a message, the most recent one
			// is returned.
			Cursor getAlert = db.query("userAlerts", null, selection, selectionArgs, null,null, orderBy);
			if(getAlert.getCount() > 0){
				getAlert.moveToFirst();

				while (!getAlert.isAfterLast()) {
					// Only the first row is kept; the loop exits on the next pass.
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

	public int getAlertCount(boolean onlyUnread){
		String selection = null;
		String[] selectionArgs = null;
		if(onlyUnread){
			// Unread alerts are stored with _read = 0.
			selection = "_read = ?";
			selectionArgs = new String[]{"0"};
		}

		Cursor getAlerts =db.query("userAlerts", null, selection, selectionArgs, null,null, null);
		return getAlerts.getCount();

	}

	/**Returns the language pack string for the given key, or the key itself if there is none.
	 */
	public static String getDatabaseString(String key){
		String out = key;
		
		// Lookups lock on the shared language pack map, so they do not read it while another
		// thread holds the same lock to change it.
		if(cmApp.languagePack!=null){
			synchronized(cmApp.languagePack){
				String temp = cmApp.languagePack.get(key);
				if(temp!=null){
					out = temp;
				}
			}
		}

		return out;
	}

	public static boolean isAnonEmail(String email){
		if(email!=null){
			// A match anywhere in the string counts, so any address carrying the anonymous domain
			// is treated as anonymous.
			return email.contains("@anonymous_campusm.com");
		}else {
			return false;
		}
	}

	public static HashMap<String,Object> hashMapFromString(String content){
		SAXReader reader;
		Document parsedDoc;
		HashMap<String,Object> outHashMap=null;

		try {
			reader = new SAXReader();
			// Merging adjacent text nodes makes each element's text arrive as a single node when
			// the tree is walked.
			reader.setMergeAdjacentText(true);
			parsedDoc = reader.read(new StringReader(content));
			outHashMap = new HashMap<String, Object>();
			NetworkHelper.dom4jExploreSerialisedXML(parsedDoc.getRootElement(),outHashMap,false);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// null means the XML could not be parsed; an empty map means it parsed but held no values.
		return outHashMap;
	}

	public static String stringFromHashMap(HashMap<String, Object> hmap){
		String returnString = "";
		try{
			Document document = DocumentHelper.createDocument();
			// The map is serialised under a DOCROOT element. An empty string is returned if
			// serialisation throws.
			Element root = document.addElement("DOCROOT");
			NetworkHelper.serialiseD4HashMap(hmap,root);

			returnString=document.asXML();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return returnString;
	}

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

				// Columns are read by position, so this relies on flowStrings being laid out as
				// stringId, flowId, flowKey, flowDescription.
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

	public boolean insertFlowStrings(ArrayList<FlowString> strings){

		db.beginTransaction();

		for(FlowString string : strings){
			this.db.insert("flowStrings", null, string.toContentValues());
		}

		db.setTransactionSuccessful();
		db.endTransaction();

		return true;

	}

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
				// order must be mirrored here. The key "defualtIsOn" is spelled as FlowService
				// expects it.
				values.put("serviceId", getFS.getInt(0));
				values.put("flowId", getFS.getString(1));
				values.put("keyValues", getFS.getString(2));
				values.put("description", getFS.getString(3));
				values.put("requireAddress", getFS.getInt(4));
				values.put("requirePostcode", getFS.getInt(5));
				values.put("requireEmail", getFS.getInt(6));
				values.put("defualtIsOn", getFS.getInt(7));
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

	public void insertFlowSchool(School school){
		this.db.insert("flowSchool", null, school.toContentValues());
	}

	public void removeFlowSchool(School school){
		this.db.delete("flowSchool", "_id = ?", new String[]{school.getId()});
	}

	public void removeAllFlowSchools(){
		this.db.delete("flowSchool", null, null);
	}


	/**
	 * Inserts the given ReportIt categories with their entries, options and personal details.
	 */
	public void insertReportCategories(ArrayList<ReportItCategory> categories){
		if(categories != null){
			// The whole category tree is written in one transaction, so a large import costs one
			// commit instead of one per row.
			db.beginTransaction();
			for(ReportItCategory category : categories){
				// insert returns the new row id, or -1 on failure. Each parent row is inserted
				// before its children so that this id can be stamped onto them as their foreign
				// key; the id is narrowed to int to fit the setters.
				long categoryId = db.insert("reportItCategory", null, category.toContentValues());
				for(ReportItEntry entry :  category.getEntries()){
					entry.setCategoryId((int) categoryId);
					// Same pattern one level down: the entry's row id becomes the _entryId of its
					// options and personal details.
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

	public ArrayList<ReportItCategory> getReportCategories(int id,String profileId){
		ArrayList<ReportItCategory> out = new ArrayList<ReportItCategory>();

		String whereClause = "profileId = ?";
		String[] whereValues = new String[]{profileId};
		// A negative id, as passed by the single-argument overload, returns every category for the
		// profile. A non-negative id narrows the result to that one row.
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
				// Each category is filled with its entries, and each entry with its options and
				// details, giving the full tree in sortOrder at every level.
				newCat.setEntries(getReportEntries(newCat.getDbId()));
				out.add(newCat);	
				getCategories.moveToNext();
			}
		}


		return out;
	}

	public ArrayList<ReportItCategory> getReportCategories(String profileId){
		return getReportCategories(-1,profileId);
	}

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

	public void clearAllReportItCategories(){
		// Children are cleared together with their categories, so no entry, option or detail is
		// left pointing at a removed parent id.
		db.delete("reportItCategory", null, null);
		db.delete("reportItEntry", null,null);
		db.delete("reportItOption", null, null);
		db.delete("reportItPersonalDetail", null,null);
	}

	public ArrayList<LocationBeacon> getBeacons(String profileId, String uuid, String major, String minor){
		ArrayList<LocationBeacon> out = new ArrayList<LocationBeacon>();

		String selection = "beaconUdid = ? AND beaconMajor = ? AND beaconMinor = ? AND profileid = ?";
		// Beacon identifiers are upper-cased with a fixed locale, so the match does not depend on
		// the device language. This relies on the stored values being upper case as well.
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

	public HashMap<String,Object> getLocationFromLocRef(String profileId,String locRef){
		HashMap<String,Object> out = new HashMap<String,Object>();

		String selection = "profileid = ? AND locRef = ?";
		String[] selectionArgs = new String[]{profileId,locRef};

		Cursor location = db.query("positions", null, selection, selectionArgs, null, null, null);
		if(location.getCount() > 0){
			location.moveToFirst();
			String[] columnNames = location.getColumnNames();
			for(String column : columnNames){
				// Every column of the first matching row is copied as a string, keyed by its
				// column name. When nothing matches, an empty map is returned, not null.
				out.put(column, location.getString(location.getColumnIndex(column)));
			}
		}

		location.close();

		return out;

	}	

	public ArrayList<HashMap<String,Object>> getLocationWithBeacon(String profileId, String uuid, String major, String minor){
		ArrayList<HashMap<String,Object>> out = new ArrayList<HashMap<String,Object>>();

		String selection = "profileid = ? AND " + 
				"beaconUdid = ? AND " + 
				"beaconMajor = ? AND " + 
				"beaconMinor = ?";
		// Same fixed-locale upper-casing as getBeacons, so both lookups match the same rows.
		String[] selectionArgs = new String[]{profileId, 
				uuid.toUpperCase(Locale.UK), 
				major.toUpperCase(Locale.UK), 
				minor.toUpperCase(Locale.UK)};

		Cursor getLocs = db.query("positions", null, selection, selectionArgs, null, null, null);

		if(getLocs.getCount() > 0){
			getLocs.moveToFirst();
			while(!getLocs.isAfterLast()){

				HashMap<String,Object> newItem = new HashMap<String,Object>();

				// Each column is read as a string first. If that throws, it is retried as a long;
				// if both fail, the column is left out of the map.
				for(String column : getLocs.getColumnNames()){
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

	public long insertQueueItem(QueueItem item){
		// A negative id marks an item that has never been stored, so it is inserted and the new
		// row id is returned. Otherwise the existing row is updated and the return value is the
		// number of rows changed, not an id.
		return (item.getId() < 0) ? db.insert("uploadQueue", null, item.toContentValues()) : db.update("uploadQueue", item.toContentValues(), "_id = ?", new String[]{item.getId() + ""});
	}

	public boolean removeQueueItem(QueueItem item){
		boolean out = false;

		// An item with a negative id was never stored, so there is nothing to delete and false is
		// returned without touching the table.
		if(item.getId() >= 0){
			int affectedRows = db.delete("uploadQueue","_id = ?", new String[]{item.getId() + ""});
			out = affectedRows > 0;
		}

		return out;
	}

	public ArrayList<QueueItem> getQueueItems(){
		ArrayList<QueueItem> out = new ArrayList<QueueItem>();

		// Oldest items come first, so the upload queue is processed in the order items were added.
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


	public long insertAttendanceQueueItem(AttendanceQueueItem item){
		// Same insert-or-update rule as insertQueueItem. The meaning of the returned long depends
		// on which branch ran.
		return (item.getId() < 0) ? db.insert("uploadAttendance", null, item.toContentValues()) : db.update("uploadAttendance", item.toContentValues(), "_id = ?", new String[]{item.getId() + ""});
	}

	public boolean removeAttendanceQueueItem(AttendanceQueueItem item){
		boolean out = false;

		if(item.getId() >= 0){
			int affectedRows = db.delete("uploadAttendance","_id = ?", new String[]{item.getId() + ""});
			out = affectedRows > 0;

		}
		return out;

	}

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

	public AttendanceQueueItem getCurrentlyCheckedInQueueItem(String profileId){
		AttendanceQueueItem out = null;


		String selection = "_profileId =? AND _isCheckedIn = ? AND " + 
				"_endTime > ?";
		// _endTime is compared with the current epoch milliseconds, so only check-ins whose end is
		// still in the future count as current. With several matches, the first row the cursor
		// returns is used.
		String[] selectionArgs = new String[]{profileId,1 + "", System.currentTimeMillis() + ""};

		Cursor cursor = db.query("uploadAttendance", null, selection, selectionArgs, null, null, null);

		if(cursor.getCount() > 0){
			cursor.moveToFirst();
			out = new AttendanceQueueItem(cursor);
		}

		cursor.close();
		return out;
	}

	public ArrayList<AttendanceQueueItem> getAttendanceQueueItems(boolean filterUploaded){
		ArrayList<AttendanceQueueItem> out = new ArrayList<AttendanceQueueItem>();
		String selection = null;
		String[] selectionArgs = null;

		if(filterUploaded){
			// With the filter on, only items not yet uploaded (_uploadedStatus 0) are returned.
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

	public ArrayList<AttendanceQueueItem> getAttendanceUploadQueue(){
		ArrayList<AttendanceQueueItem> out = new ArrayList<AttendanceQueueItem>();

		// The inner join keeps only attendance rows that a row in uploadQueue points at through
		// _queueId and that are not yet uploaded (_uploadedStatus 0). Attendance rows with no
		// queue entry are left out.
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
	
	public boolean submitLastSeenBeacon(String uuid,String major, String minor,long timeSeen){
		// -1 from getLastTimeBeaconSeen is treated as "no stored sighting". Any other value means
		// the old row is deleted first, so at most one row per beacon remains after the insert.
		long checkValue = getLastTimeBeaconSeen(uuid, major, minor);
		if(checkValue!=-1){
			//We have the details saved. Remove them so they can be replaced
			String whereString="beaconUdid = ? AND "+
					"beaconMajor = ? AND "+
					"beaconMinor = ?"; 
			String[] whereArgs = new String[]{
					uuid,
					String.valueOf(major),
					String.valueOf(minor)
			};					
			db.delete("beaconLastSeen", whereString, whereArgs);
		}

		//Time to put in the new value
		int majorInt=0,minorInt=0;
		// A major or minor that is not a valid integer leaves both values at 0 or partly parsed.
		// For example, major "12" with minor "x" stores 12 and 0.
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

		// True only when the insert produced a row id; SQLiteDatabase.insert signals failure with
		// -1.
		return (db.insert("beaconLastSeen", null, insertVals) != -1);
	}
}
