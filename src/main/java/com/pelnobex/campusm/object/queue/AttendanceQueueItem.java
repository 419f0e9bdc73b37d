/*
 * Holds one attendance check-in or check-out record in three forms: a database row, an XML
 * checkInOutRequest sent to the addonURL service, and a notification. The Cursor constructor and
 * toContentValues use the same column names, so a record survives a round trip through the
 * database. The Queueable methods supply the request body, the endpoint and the success test. They
 * also handle the post-upload step, where onPostUpload marks the item uploaded and writes it back
 * through the app's database helper.
 */
package com.pelnobex.campusm.object.queue;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.DateHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class AttendanceQueueItem implements Queueable{

	/**
	 * Stays -1 until set or read from a cursor, and toContentValues leaves _id out while it is
	 * negative.
	 */
	private int id = -1;
	private String profileId;
	private String personId;
	private String orgCode;
	/**
	 * compileRequest sends isCheckOut true only for 2, while getNotification titles only 1 as a
	 * check in.
	 */
	private int checkType;
	private long checkDate;
	private int checkMethod;
	private String locationRef;
	private String deviceId;
	private double latitude;
	private double longitude;
	private String eventId;
	private long eventStart;
	private long eventEnd;
	private String eventDescription;
	private boolean uploaded = false;
	private boolean checkedIn = false;
	private long absoluteEndTime;
	private int locationPrecision = 0;
	private boolean wasQueued = false;
	
	/**
	 * Stored in the _eventTitle column, and used in the notification text instead of
	 * eventDescription.
	 */
	private String calendarTitle;
	private String calendarDescription;
	private long calendarStart;
	private long calendarEnd;

	public AttendanceQueueItem(String profileId, String personId, String orgCode, int checkType, long checkDate, int checkMethod, String locationRef, String deviceId, double latitude, double longitude, String eventId, long eventStart, long eventEnd, String eventDescription, boolean uploaded, boolean checkedIn, long absoluteEndTime, int locationPrecision, String calendarTitle, String calendarDescription, long calendarStart, long calendarEnd, boolean wasQueued) {
		this.profileId = profileId;
		this.personId = personId;
		this.orgCode = orgCode;
		this.checkType = checkType;
		this.checkDate = checkDate;
		this.checkMethod = checkMethod;
		this.locationRef = locationRef;
		this.deviceId = deviceId;
		this.latitude = latitude;
		this.longitude = longitude;
		this.eventId = eventId;
		this.eventStart = eventStart;
		this.eventEnd = eventEnd;
		this.eventDescription = eventDescription;
		this.uploaded = uploaded;
		this.checkedIn = checkedIn;
		this.absoluteEndTime = absoluteEndTime;
		this.locationPrecision = locationPrecision;
		this.calendarTitle = calendarTitle;
		this.calendarDescription = calendarDescription;
		this.calendarStart = calendarStart;
		this.calendarEnd = calendarEnd;
		this.wasQueued = wasQueued;
	}

	/**
	 * Reads the row the cursor currently points at, so the caller must position it first. A null
	 * or closed cursor leaves every field at its default, including id -1.
	 */
	public AttendanceQueueItem(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			this.id = cursor.getInt(cursor.getColumnIndex("_id"));
			this.profileId = cursor.getString(cursor.getColumnIndex("_profileId"));
			this.personId = cursor.getString(cursor.getColumnIndex("_personId"));
			this.orgCode = cursor.getString(cursor.getColumnIndex("_orgCode"));
			this.checkType = cursor.getInt(cursor.getColumnIndex("_checkType"));
			this.checkDate = cursor.getLong(cursor.getColumnIndex("_checkDate"));
			this.checkMethod = cursor.getInt(cursor.getColumnIndex("_checkMethod"));
			this.locationRef = cursor.getString(cursor.getColumnIndex("_locationRef"));
			this.deviceId = cursor.getString(cursor.getColumnIndex("_deviceId"));
			this.latitude = cursor.getDouble(cursor.getColumnIndex("_locationLatitude"));
			this.longitude = cursor.getDouble(cursor.getColumnIndex("_locationLongitude"));
			this.locationPrecision = cursor.getInt(cursor.getColumnIndex("_locationPrecision"));
			this.eventId = cursor.getString(cursor.getColumnIndex("_eventId"));
			this.eventStart = cursor.getLong(cursor.getColumnIndex("_eventStart"));
			this.eventEnd = cursor.getLong(cursor.getColumnIndex("_eventEnd"));
			this.eventDescription = cursor.getString(cursor.getColumnIndex("_eventDescription"));
			int uploadedState = cursor.getInt(cursor.getColumnIndex("_uploadedStatus"));
			// The integer flags become booleans, and only a stored 1 reads as true, so 0 or any
			// other value gives false.
			this.uploaded = uploadedState == 1 ? true : false;
			int checkedInState = cursor.getInt(cursor.getColumnIndex("_isCheckedIn"));
			this.checkedIn = checkedInState == 1 ? true : false;
			this.absoluteEndTime = cursor.getLong(cursor.getColumnIndex("_endTime"));

			this.calendarTitle = cursor.getString(cursor.getColumnIndex("_eventTitle"));
			this.calendarDescription = cursor.getString(cursor.getColumnIndex("_calDescription"));
			this.calendarStart = cursor.getLong(cursor.getColumnIndex("_calStart"));
			this.calendarEnd = cursor.getLong(cursor.getColumnIndex("_calEnd"));
			int queueState = cursor.getInt(cursor.getColumnIndex("_wasQueued"));
			this.wasQueued = queueState == 1;
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPersonId() {
		return personId;
	}

	public void setPersonId(String personId) {
		this.personId = personId;
	}

	public String getOrgCode() {
		return orgCode;
	}

	public void setOrgCode(String orgCode) {
		this.orgCode = orgCode;
	}

	public int getCheckType() {
		return checkType;
	}

	public void setCheckType(int checkType) {
		this.checkType = checkType;
	}

	public long getCheckDate() {
		return checkDate;
	}

	public void setCheckDate(long checkDate) {
		this.checkDate = checkDate;
	}

	public int getCheckMethod() {
		return checkMethod;
	}

	public void setCheckMethod(int checkMethod) {
		this.checkMethod = checkMethod;
	}

	public String getLocationRef() {
		return locationRef;
	}

	public void setLocationRef(String locationRef) {
		this.locationRef = locationRef;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public long getEventStart() {
		return eventStart;
	}

	public void setEventStart(long eventStart) {
		this.eventStart = eventStart;
	}

	public long getEventEnd() {
		return eventEnd;
	}

	public void setEventEnd(long eventEnd) {
		this.eventEnd = eventEnd;
	}

	public String getEventDescription() {
		return eventDescription;
	}

	public void setEventDescription(String eventDescription) {
		this.eventDescription = eventDescription;
	}

	public boolean isUploaded() {
		return uploaded;
	}

	public void setUploaded(boolean uploaded) {
		this.uploaded = uploaded;
	}

	public boolean isCheckedIn() {
		return checkedIn;
	}

	public void setCheckedIn(boolean checkedIn) {
		this.checkedIn = checkedIn;
	}

	public long getAbsoluteEndTime() {
		return absoluteEndTime;
	}

    public void setAbsoluteEndTime(long absoluteEndTime) {
        this.absoluteEndTime = absoluteEndTime;
    }

    public int getLocationPrecision() {
        return locationPrecision;
    }

    public void setLocationPrecision(int locationPrecision) {
        this.locationPrecision = locationPrecision;
    }

    public boolean isWasQueued() {
        return wasQueued;
    }

    public void setWasQueued(boolean wasQueued) {
        this.wasQueued = wasQueued;
    }

	public String getCalendarTitle() {
		return calendarTitle;
	}

	public void setCalendarTitle(String calendarTitle) {
		this.calendarTitle = calendarTitle;
	}

	public String getCalendarDescription() {
		return calendarDescription;
	}

	public void setCalendarDescription(String calendarDescription) {
		this.calendarDescription = calendarDescription;
	}

	public long getCalendarStart() {
		return calendarStart;
	}

	public void setCalendarStart(long calendarStart) {
		this.calendarStart = calendarStart;
	}

	public long getCalendarEnd() {
		return calendarEnd;
	}

	public void setCalendarEnd(long calendarEnd) {
		this.calendarEnd = calendarEnd;
	}

	public String getProfileId() {
		return profileId;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	/**
	 * Column names mirror the Cursor constructor, so every field is written back. The booleans go
	 * in through ContentValues' Boolean put.
	 */
	public ContentValues toContentValues() {
		ContentValues out = new ContentValues();
		// A new item with id -1 produces no _id key.
		if (this.id >= 0) {
			out.put("_id", id);
		}
		out.put("_profileId", profileId);
		out.put("_personId", personId);
		out.put("_orgCode", orgCode);
		out.put("_checkType", checkType);
		out.put("_checkDate", checkDate);
		out.put("_checkMethod", checkMethod);
		out.put("_locationRef", locationRef);
		out.put("_deviceId", deviceId);
		out.put("_locationLatitude", latitude);
		out.put("_locationLongitude", longitude);
		out.put("_locationPrecision", locationPrecision);
		out.put("_eventId", eventId);
		out.put("_eventStart", eventStart);
		out.put("_eventEnd", eventEnd);
		out.put("_eventDescription", eventDescription);
		out.put("_uploadedStatus", uploaded);
		out.put("_isCheckedIn", checkedIn);
		out.put("_endTime", absoluteEndTime);
		out.put("_eventTitle", calendarTitle);
		out.put("_calDescription", calendarDescription);
		out.put("_calStart", calendarStart);
		out.put("_calEnd", calendarEnd);
		out.put("_wasQueued", wasQueued);

		return out;
	}

	@Override
	public String compileRequest(Context c) {
		// The Context's application context must be a cmApp.
		cmApp app = (cmApp) c.getApplicationContext();
		// A null deviceId becomes an empty string, but other null fields are passed as they are to
		// createdom4jElementWithContent.
		String deviceIdString = "";
		if (deviceId != null) {
			deviceIdString = deviceId;
		}
		Document document = DocumentHelper.createDocument();
		Namespace namespace = new Namespace("", "http://campusm.gw.com/campusm");
		QName qName = new QName("checkInOutRequest", namespace);
		Element rootElement = document.addElement(qName);

		// The credentials come from the app object when the request is compiled, not from the
		// stored item. A queued record is therefore sent with whatever personId and password the
		// app holds at that time.
		NetworkHelper.createdom4jElementWithContent(rootElement, "personId", app.personId);
		NetworkHelper.createdom4jElementWithContent(rootElement, "password", app.password);
		// check type 2 is a check out
		NetworkHelper.createdom4jElementWithContent(rootElement, "isCheckOut", checkType == 2 ? "true"
				: "false");
		// Every timestamp is formatted by DateHelper.getTimeStamp from the stored long value.
		NetworkHelper.createdom4jElementWithContent(rootElement, "dateRecorded", DateHelper.getTimeStamp(checkDate));
		NetworkHelper.createdom4jElementWithContent(rootElement, "checkInOutType", String.valueOf(checkMethod));
		NetworkHelper.createdom4jElementWithContent(rootElement, "deviceIdentifier", deviceIdString);
		NetworkHelper.createdom4jElementWithContent(rootElement, "locationReference", locationRef);
		NetworkHelper.createdom4jElementWithContent(rootElement, "gpsLong", String.valueOf(longitude));
		NetworkHelper.createdom4jElementWithContent(rootElement, "gpsLat", String.valueOf(latitude));
		NetworkHelper.createdom4jElementWithContent(rootElement, "gpsPrecisionMetres", String.valueOf(locationPrecision));
		NetworkHelper.createdom4jElementWithContent(rootElement, "eventReference", eventId);
		NetworkHelper.createdom4jElementWithContent(rootElement, "eventStart",
				DateHelper.getTimeStamp(eventStart));
		NetworkHelper.createdom4jElementWithContent(rootElement, "eventEnd",
				DateHelper.getTimeStamp(eventEnd));
		NetworkHelper.createdom4jElementWithContent(rootElement, "eventDesc", eventDescription);
		NetworkHelper.createdom4jElementWithContent(rootElement, "wasQueued", String.valueOf(this.wasQueued));

		// Only the root element's XML is returned, without a document declaration.
		return rootElement.asXML();
	}

	@Override
	public String getServiceEndPoint(Context c) {
		cmApp app = (cmApp) c.getApplicationContext();
		// The address is the addonURL property with "/checkInOut" appended, so a base of X gives
		// X/checkInOut.
		String endPoint = app.defaults.getProperty("addonURL");
		endPoint += "/checkInOut";

		return endPoint;
	}

	@Override
	public boolean wasResultSuccessful(Object response) {
		// Success requires the shape {returnStatus: {desc: "Success"}}. A null response, a missing
		// key, or any other desc, including one that differs only in case, gives false.
		boolean successful = false;
		if (response != null) {

			// The response must be a HashMap whose returnStatus value is itself a HashMap, and
			// desc must be a String, or the casts throw ClassCastException.
			HashMap<String, Object> respMap = (HashMap<String, Object>)response;
			if (respMap.containsKey("returnStatus")) {
				HashMap<String, Object> returnStatus = (HashMap<String, Object>) respMap.get("returnStatus");
				if (returnStatus.containsKey("desc")) {
					String desc = (String)returnStatus.get("desc");
					successful = desc.equals("Success");
				}
			}
		}
		return successful;
	}

	@Override
	public void onPostUpload(Context c, boolean fromUploadQueue, Object data) {
		// The flag is set before writing, so the row stored by insertAttendanceQueueItem records
		// an uploaded status, along with the item's _id when it has one.
		this.setUploaded(true);
		cmApp app = (cmApp) c.getApplicationContext();
		app.dh.insertAttendanceQueueItem(this);
	}

	@Override
	public QueueNotification getNotification(Context c) {
		// Used as the PendingIntent request code, and FLAG_CANCEL_CURRENT cancels any earlier
		// matching PendingIntent before this one is created.
		int NOTI_CHECKIN_NOTIFY = 3932;
		Intent intent = new Intent(c, FragmentHolder.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(c,
				NOTI_CHECKIN_NOTIFY, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		String notificationTitle;
		String groupTitle;
		// check type 1 is a check in
		if (checkType == 1) {
			groupTitle = "Check in";
		}
		else {
			groupTitle = "Check out";
		}
		// For a check in to a calendar titled "Lecture", the title is "Check in successful" and
		// the text is "Your Check in to Lecture was uploaded". Each whole string is passed through
		// getDatabaseString.
		notificationTitle = groupTitle + " successful";
		NotificationCompat.Builder builder = new NotificationCompat.Builder(c)
				.setPriority(NotificationCompat.PRIORITY_DEFAULT)
				.setContentTitle(
						DataHelper.getDatabaseString(notificationTitle))
				.setContentText(
						DataHelper.getDatabaseString("Your " + groupTitle + " to " + calendarTitle + " was uploaded"))
				.setSmallIcon(R.drawable.ic_noti_calendar)
				.setColor(c.getResources().getColor(R.color.sky_blue))
				.setContentIntent(pendingIntent).setAutoCancel(true);

		// Sound is on by default when NOTIFICATION_SOUND has never been written in the cmPrefs
		// preferences.
		boolean isEnableSound = c.getSharedPreferences("cmPrefs",
				Context.MODE_PRIVATE).getBoolean("NOTIFICATION_SOUND", true);
		if (isEnableSound) {
			// The sound URI points at a resource in this app's own package.
			Uri sound = Uri.parse("android.resource://" + c.getPackageName()
					+ "/2131165184");
			builder.setSound(sound);
		}
		Notification notification = builder.build();
		// The id is fixed, so every item returns a QueueNotification with the same id.
		final int NOTI_ID = 7762;

		// The group title adds the calendar title to the label, for example "Check out: Lecture".
		groupTitle = groupTitle + ": " + calendarTitle;
		QueueNotification out = new QueueNotification(NOTI_ID, notificationTitle, groupTitle, notification);
		out.setGroupNotificationIcon(R.drawable.ic_noti_calendar);
		Dbg.e("UPLOAD-SERVICE", "Got Notification");
		return out;
	}
}
