/*
 * Reacts to beacon sightings in three independent ways: attendance check-in for timetable events
 * at the beacon, a points-of-interest notification for touchpoints, and a background XML request
 * reporting region entry to a configured web service. Attendance runs a chain of gates (busy flag,
 * server authorisation, existing check-in) and then branches on how many timetable events match
 * the beacon. With several events it sends one "choose your class" notification. With one event it
 * either checks in automatically, sending now or queueing for later, or posts a Yes/No prompt. The
 * static isCheckingIn flag and currentlyProcessingEventRefs list are shared across calls to keep
 * overlapping runs from repeating work. Notifications are built by createBasicNotification and
 * posted by postNotification.
 */
package com.pelnobex.campusm.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.IntentCompat;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.object.AttendanceAutoCheckInPreference;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.object.queue.QueueItem;
import com.pelnobex.campusm.recent.RecentManager;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.util.beacon.BeaconServiceHelper;
import com.pelnobex.councilm.object.LocationBeacon;

import java.util.ArrayList;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class BeaconHelper {

	/**
	 * Notification ID for attendance notification.
	 */
	public static final int NOTIFICATION_ATTENDANCE = 9920;

	/**
	 * Boolean states whether attendance is currently checking in.
	 */
	public static boolean isCheckingIn = false;
	
	/**
	 * Event refs currently inside the single-event branch. Each is added before work starts and
	 * removed at the end, so a repeated beacon trigger for the same event meanwhile is dropped.
	 */
	private static ArrayList<String> currentlyProcessingEventRefs = new ArrayList<String>();

	/**
	 * Runs attendance code when the app has been triggered by a Beacon.
	 * 
	 * @param context an instance of the app's context.
	 * @param locationBeacon the Beacon which has been triggered.
	 */
	public static void runBackgroundAttendance(Context context, LocationBeacon locationBeacon) {
		if (BeaconHelper.isCheckingIn) {
			Dbg.e("BEACON", "Background Attendance: Already checking in, aborting.");
			return;
		}
		Dbg.e("BEACON", "Running attendance against Beacon: " + locationBeacon.getBeaconUuid() + ", " + locationBeacon.getBeaconMajor() + ", " + locationBeacon.getBeaconMinor());

		cmApp app = (cmApp) context.getApplicationContext();
		DataHelper dataHelper = app.dh;
		// Stays -1 when no preference is stored; only a stored value of 1 turns on automatic
		// check-in below.
		int checkInPreference = -1;
		AttendanceAutoCheckInPreference checkInPref = dataHelper.getAttendanceAutoCheckInPreference(app.profileId);
		if (checkInPref != null) {
			checkInPreference = checkInPref.getPreference();
		}
		HashMap<String, String> startUpData = dataHelper.getStartupData(app.profileId);

		// determine if the device is authorised
		if (startUpData != null
				&& startUpData.get("isPushTTCheckin") != null
				&& startUpData.get("isPushTTCheckin").equalsIgnoreCase("false")) {
			Dbg.e("BEACON", "Device is not authorized according to the server");
			return;
		}

		// check to see if they've checked in manually
		AttendanceQueueItem currentlyCheckedIn = dataHelper.getCurrentlyCheckedInQueueItem(app.profileId);
		if (currentlyCheckedIn != null) {
			Dbg.e("BEACON", "Currently checked in, cannot continue");
			return;
		}

		// get the timetables
		ArrayList<HashMap<String, String>> cachedItems = dataHelper.getTimetableDataForBeacon(app.profileId, locationBeacon.getBeaconUuid(), locationBeacon.getBeaconMajor(), locationBeacon.getBeaconMinor(), true);
		// An empty result means no timetable event is tied to this beacon, so nothing happens.
		if (cachedItems.size() > 0) {
			ArrayList<String> eventRefs = new ArrayList<String>();
			for (HashMap<String, String> item : cachedItems) {
				if (item.containsKey("eventRef")) {
					eventRefs.add(item.get("eventRef"));
				}
			}
			// Checked against all refs at this beacon, so the multi-event prompt goes out at most
			// once while any of them is marked notified.
			boolean hasPushBeenSent = dataHelper.hasNotifiedForEventRefs(eventRefs);
			if (cachedItems.size() > 1) {
				if (!hasPushBeenSent) {
					Intent intent = BeaconHelper.getBeaconIntent(context);
					// The request code NOTIFICATION_ATTENDANCE + 8 keeps this PendingIntent apart
					// from the others built with NOTIFICATION_ATTENDANCE. FLAG_CANCEL_CURRENT
					// replaces any earlier one with the same code and intent.
					PendingIntent pendingIntent = PendingIntent.getActivity(app, NOTIFICATION_ATTENDANCE + 8, intent, PendingIntent.FLAG_CANCEL_CURRENT);
					String notificationTitle  = DataHelper.getDatabaseString("Check into your class");
					String notificationMessage = DataHelper.getDatabaseString("Please select the class which you are attending");

					Notification createMultipleNotification = createBasicNotification(app, pendingIntent, notificationTitle, notificationMessage, null);
					postNotification(context, createMultipleNotification, NOTIFICATION_ATTENDANCE);
					Dbg.e("BEACON", "Notification sent!");

					// Only events running right now are marked as notified. With start 1000, end
					// 2000 and now 1500, the event is marked. If parsing fails, both stay 0, so
					// end > now is false and the item is skipped.
					for (HashMap<String, String> item : cachedItems) {
						long itemStart = 0, itemEnd = 0;
						try {
							itemStart = Long.parseLong(item.get("start"));
							itemEnd = Long.parseLong(item.get("end"));
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (itemStart < System.currentTimeMillis() && itemEnd > System.currentTimeMillis()) {
							dataHelper.setNotifiedEventRef(item.get("eventRef"), System.currentTimeMillis());
						}
					}
				} else {
					Dbg.e("BEACON", "Push has already been sent. Terminating.");
				}
			} else {
				// only one at this location, let's check in!
				boolean autoCheckIn = false;

				// get item
				String eventRef = eventRefs.get(0);
				if (currentlyProcessingEventRefs.contains(eventRef)) {
					Dbg.e("BEACON", "Currently dealing with this eventRef, cancelling");
					return;
				} else {
					currentlyProcessingEventRefs.add(eventRef);
				}
				if (checkInPreference == 1) {
					autoCheckIn = true;
				}
				// Marked as notified before branching, so both the automatic and the prompted path
				// count as having notified for this event.
				dataHelper.setNotifiedEventRef(eventRef, System.currentTimeMillis());
				HashMap<String, String> calItem =cachedItems.get(0);
				HashMap<String, Object> locItem = dataHelper.getLocationFromLocRef(app.profileId, calItem.get("locCode"));

				if (autoCheckIn) {
					// automatically check the user in
					double lat = 0, lng = 0;
					int locationPrecision = -1;
					if (cmApp.currentLocation != null) {
						lat = cmApp.currentLocation.getLatitude();
						lng = cmApp.currentLocation.getLongitude();
						locationPrecision = (int) cmApp.currentLocation.getAccuracy();
					}

					// If start or end cannot be parsed, both keep 0 and the stack trace is
					// printed; the check-in still proceeds.
					long calendarStart = 0, calendarEnd = 0;
					try {
						calendarStart = Long.parseLong(calItem.get("start"));
						calendarEnd = Long.parseLong(calItem.get("end"));
					} catch (Exception e) {
						e.printStackTrace();
					}


					String eventTitle = calItem.get("desc1");
					String eventDescription = locItem != null ? (String) locItem.get("desc") : "";
					AttendanceQueueItem queueItem = new AttendanceQueueItem(app.profileId, app.personId, app.defaults.getProperty("orgCode"), 1, System.currentTimeMillis(), 1, calItem.get("locCode"), app.deviceToken, lat, lng, calItem.get("eventRef"), calendarStart, calendarEnd, eventTitle, false,  true,calendarEnd, locationPrecision, eventTitle, eventDescription, calendarStart, calendarEnd, false);

					// If another check-in holds the flag, this run stops here without sending or
					// storing anything.
					if (isCheckingIn) {
						return;
					}

					isCheckingIn = true;

					// When offline, no send is attempted and result stays false, so the item takes
					// the queued path.
					boolean result = false;
					if (NetworkHelper.isNetworkConnected(context)) {
						result = BeaconServiceHelper.sendCheckInOutServicePayload(context, queueItem);
					}
					// The attendance item is always stored with its upload state. When the send
					// did not succeed, a background queue entry pointing at the stored row id is
					// added so it can be synced later.
					queueItem.setUploaded(result);
					queueItem.setWasQueued(!result);
					int queueId = (int)app.dh.insertAttendanceQueueItem(queueItem);
					if (!result) {
						QueueItem bgQueueItem = new QueueItem(1, queueId, System.currentTimeMillis());
						app.dh.insertQueueItem(bgQueueItem);
					}
					isCheckingIn = false;

					Notification notification = null;
					Intent intent = BeaconHelper.getBeaconIntent(context);
					PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ATTENDANCE, intent, PendingIntent.FLAG_CANCEL_CURRENT);

					// The message tells the user whether the check-in reached the server now or
					// was queued.
					if (result) {
						notification = createBasicNotification(app, pendingIntent, queueItem.getCalendarTitle(), DataHelper.getDatabaseString("You have been automatically checked in to this class"), null);
					} else {
						notification = createBasicNotification(app, pendingIntent, queueItem.getCalendarTitle(), DataHelper.getDatabaseString("You have been checked in, but will be synced later"), null);
					}
					if (notification != null) {
						postNotification(context, notification, NOTIFICATION_ATTENDANCE);
						Dbg.e("BEACON", "Notification posted!");
					}
				} else {
					Dbg.e("BEACON", "Auto check in inactive!");
					// check in is inactive
					// send notification committing the user to check in
					String room = "";
					if (locItem != null) {
						room = locItem.get("desc") + " - ";
					}
					Intent intent = BeaconHelper.getBeaconIntent(context);
					// FLAG_UPDATE_CURRENT keeps an existing PendingIntent and refreshes its
					// extras. The Yes and No broadcasts share the request code, but their
					// different actions keep them as separate PendingIntents, each carrying the
					// eventRef.
					PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ATTENDANCE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

					Intent intentYes = new Intent("com.pelnobex.campusm.ATTENDANCE_CHECKIN");
					intentYes.putExtra("eventRef", calItem.get("eventRef"));
					PendingIntent pendingYes = PendingIntent.getBroadcast(context, NOTIFICATION_ATTENDANCE, intentYes, PendingIntent.FLAG_UPDATE_CURRENT);

					Intent intentNo = new Intent("com.pelnobex.campusm.ATTENDANCE_IGNORE");
					intentNo.putExtra("eventRef", calItem.get("eventRef"));
					PendingIntent pendingNo = PendingIntent.getBroadcast(context, NOTIFICATION_ATTENDANCE, intentNo, PendingIntent.FLAG_UPDATE_CURRENT);

					ArrayList<NotificationCompat.Action> actions = new ArrayList<NotificationCompat.Action>();
					actions.add(new NotificationCompat.Action(R.drawable.ic_noti_accept, DataHelper.getDatabaseString("Yes"), pendingYes));
					actions.add(new NotificationCompat.Action(R.drawable.ic_noti_decline, DataHelper.getDatabaseString("No"), pendingNo));

					Notification checkInNotification = createBasicNotification(app, contentIntent, room + (String) calItem.get("desc1"), DataHelper.getDatabaseString("Would you like to Check in?"), actions);
					postNotification(context, checkInNotification, NOTIFICATION_ATTENDANCE);
					Dbg.e("BEACON", "Notification posted!");
				}
				// Releases the event so a later beacon trigger can process it again.
				currentlyProcessingEventRefs.remove(eventRef);
			}
		}
	}

	/**
	 * Posts a low-priority notification whose tap broadcasts the TOUCHPOINT action carrying the
	 * locRef. Sound depends on the "isGeneralNotificationEnable" preference, which defaults to on.
	 * Its own id keeps it from replacing attendance notifications.
	 */
	public static void handleTouchpoint(Context context, String locRef) {
		Intent contentIntent = new Intent("com.pelnobex.campusm.TOUCHPOINT");
		contentIntent.putExtra("locRef", locRef);
		PendingIntent pi = PendingIntent.getBroadcast(context, 2727, contentIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		NotificationCompat.Builder createMultipleNotification = new NotificationCompat.Builder(context)
		.setContentTitle(DataHelper.getDatabaseString("Points of Interest"))
		.setContentText(DataHelper.getDatabaseString("There are points of interest around you. Tap to see them."))
		.setSmallIcon(R.drawable.ic_noti_ibeacon)
		.setPriority(Notification.PRIORITY_LOW)
		.setContentIntent(pi)
		.setAutoCancel(true);
		SharedPreferences settings = context.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);
		boolean isEnableSound = settings.getBoolean("isGeneralNotificationEnable", true);
		if (isEnableSound){
			Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notif);
			createMultipleNotification.setSound(sound);
		}	
		Notification notification = createMultipleNotification.build();
		postNotification(context, notification, 87121);
	}

	public static void handleWebservice(final Context context, final LocationBeacon locBeacon) {
		// The network call runs on a new thread, so the caller returns at once; the outcome is
		// only logged.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				cmApp app = (cmApp)context.getApplicationContext();
				HashMap<String, String> serviceDetails = app.getDetailsForService("ENTERBEACONREGION");
				ServiceConnect sc = new ServiceConnect();
				Document document = DocumentHelper.createDocument();
				Namespace namespace = new Namespace("", "http://campusm.gw.com/campusm");
				QName qn = new QName("enterBeaconRegionRequest", namespace);

				Element root = document.addElement(qn);

				// Missing location or credentials are sent as empty strings rather than leaving
				// the elements out.
				String latitude = "", longitude = "", accuracy = "";
				if (cmApp.currentLocation != null) {
					latitude = String.valueOf(cmApp.currentLocation.getLatitude());
					longitude = String.valueOf(cmApp.currentLocation.getLongitude());
					accuracy = String.valueOf((int)cmApp.currentLocation.getAccuracy());
				}

				String username = "";
				String password = "";
				if (serviceDetails != null) {
					if (serviceDetails.get("username") != null) {
						username = serviceDetails.get("username");
					}
					if (serviceDetails.get("password") != null) {
						password = serviceDetails.get("password");
					}
				}

				NetworkHelper.createdom4jElementWithContent(root, "username", username);
				NetworkHelper.createdom4jElementWithContent(root, "password", password);
				NetworkHelper.createdom4jElementWithContent(root, "email", app.email);
				NetworkHelper.createdom4jElementWithContent(root, "UUID", locBeacon.getBeaconUuid());
				NetworkHelper.createdom4jElementWithContent(root, "major", locBeacon.getBeaconMajor());
				NetworkHelper.createdom4jElementWithContent(root, "minor", locBeacon.getBeaconMinor());
				NetworkHelper.createdom4jElementWithContent(root, "locRef", locBeacon.getLocRef());
				NetworkHelper.createdom4jElementWithContent(root, "longitude", longitude);
				NetworkHelper.createdom4jElementWithContent(root, "latitude", latitude);
				NetworkHelper.createdom4jElementWithContent(root, "accuracy", accuracy);

				// The profiles element is always added, with one child per recent profile
				// description, and stays empty when there is no recent manager or list.
				Element profiles = root.addElement("profiles");
				RecentManager recentManager = app.getRecentManager();
				if (recentManager != null) {
					ArrayList<RecentProfile> recentProfiles = recentManager.getAllRecentProfiles();
					if (recentProfiles != null) {
						for (RecentProfile profile : recentManager.getAllRecentProfiles()) {
							NetworkHelper.createdom4jElementWithContent(profiles, "profile", profile.getDesc());
						}
					}
				}

				// no service configured, nothing to call
				if (serviceDetails == null) {
					return;
				}

				/**
				 * Fire the service call
				 */
				sc.app = app;
				sc.dom4jpayload = document;
				sc.proxyAddress = serviceDetails.get("proxyAddress");
				sc.proxyKey = serviceDetails.get("proxyKey");
				sc.proxyUrl = serviceDetails.get("proxyUrl");
				sc.uniProxy = false;
				// Basic authentication is set only when both user and password are configured.
				if (serviceDetails.get("authUser") != null && serviceDetails.get("authPass") != null) {
					sc.basicAuthUser = serviceDetails.get("authUser");
					sc.basicAuthPassword = serviceDetails.get("authPass");
				}
				sc.url = serviceDetails.get("serviceURL");

				// Only a faultstring in the result is acted on, by logging it; any other response
				// is ignored.
				HashMap<String, Object> serviceResult = sc.callService();
				if (serviceResult.get("faultstring") != null) {
					Dbg.e("BEACON-WEBSERVICE", "Error! Message: " + serviceResult.get("faultstring"));
				}
			}
		});
		t.start();
	}
	
	/**
	 * Builds the shared attendance notification style, using BigTextStyle so long messages show in
	 * full. Sound follows the "NOTIFICATION_SOUND" preference (default on), the large icon is left
	 * out if decoding fails, and any given actions are added in list order. A null actions list
	 * adds no buttons.
	 */
	public static Notification createBasicNotification(cmApp app, PendingIntent pendingIntent, String notificationTitle, String notificationMessage, ArrayList<NotificationCompat.Action> actions) {
		Bitmap bigIcon = null;
		try {
			bigIcon = BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_launcher);
		} catch (Exception e) {
			e.printStackTrace();
		}
		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
		style.bigText(notificationMessage);
		NotificationCompat.Builder createMultipleNotification = new NotificationCompat.Builder(app)
		.setContentTitle(notificationTitle)
		.setContentText(notificationMessage)
		.setColor(app.getResources().getColor(R.color.sky_blue))
		.setSmallIcon(R.drawable.ic_noti_calendar)
		.setLights(Color.BLUE, 500, 2000)
		.setContentIntent(pendingIntent)
		.setAutoCancel(true)
		.setOngoing(false)
		.setStyle(style)
		.setVisibility(Notification.VISIBILITY_PUBLIC)
		.setPriority(Notification.PRIORITY_DEFAULT);
		SharedPreferences settings = app.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);
		boolean isEnableSound = settings.getBoolean("NOTIFICATION_SOUND", true);
		if (isEnableSound){
			Uri sound = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.notif);
			createMultipleNotification.setSound(sound);
		}
		if (bigIcon != null) {
			createMultipleNotification.setLargeIcon(bigIcon);
		}
		if (actions != null) {
			for (NotificationCompat.Action action : actions) {
				createMultipleNotification.addAction(action);
			}
		}
		Notification outNoti = createMultipleNotification.build();
		return outNoti;
	}
	
	/**
	 * Posting again with an id already shown replaces that notification, so each attendance
	 * notification, posted under NOTIFICATION_ATTENDANCE, replaces the previous one.
	 */
	private static void postNotification(Context c, Notification notification, int notificationId) {
		NotificationManagerCompat nm = NotificationManagerCompat.from(c);
		nm.notify(notificationId, notification);
	}
	
	/**
	 * makeRestartActivityTask builds an intent that clears the existing task and opens
	 * FragmentHolder at its root. The launchCode extra selects the attendance option.
	 */
	public static Intent getBeaconIntent(Context context) {
		Intent intent = new Intent(context, FragmentHolder.class);
		ComponentName cn = intent.getComponent();
		Intent out = IntentCompat.makeRestartActivityTask(cn);
		out.putExtra("launchCode", ActionBroker.MENU_OPTION_ATTENDANCE);
		return out;
	}
}
