/*
 * Handles broadcasts fired by attendance and touchpoint notification actions. A check-in action
 * looks up the calendar event and builds an attendance record. It then hands the record to a
 * background thread, which calls the check-in service, stores the record, queues it for a later
 * upload if the call fails, and posts a result notification. The three auto check-in actions store
 * a per-profile preference value and dismiss the auto check-in prompt. The touchpoint action opens
 * FragmentHolder with the location reference.
 */
package com.pelnobex.campusm.receiver;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.AttendanceAutoCheckInPreference;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.object.queue.QueueItem;
import com.pelnobex.campusm.util.BeaconHelper;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.beacon.BeaconServiceHelper;

import java.util.HashMap;

/**
 * This receiver captures intents from the app, helping us process events that come from actions against
 * a notification (e.g. a notification button being clicked)
 */
public class BeaconReceiver extends BroadcastReceiver {

	/**
	 * Actions are compared with equals in onReceive, so senders must set exactly these constants
	 * as the intent action.
	 */
	public static final String ACTION_CHECKIN = "com.pelnobex.campusm.ATTENDANCE_CHECKIN";
	public static final String ACTION_NOT_NOW = "com.pelnobex.campusm.ATTENDANCE_IGNORE";

	public static final String ACTION_AUTO_SET_ON = "com.pelnobex.campusm.ATTENDANCE_AUTO_ON";
	public static final String ACTION_AUTO_SET_OFF = "com.pelnobex.campusm.ATTENDANCE_AUTO_OFF";
	public static final String ACTION_NEVER = "com.pelnobex.campusm.ATTENDANCE_NEVER";
	public static final String ACTION_TOUCHPOINT = "com.pelnobex.campusm.TOUCHPOINT";
	
	/**
	 * Extra keys read from incoming intents: the event reference for a check-in and the location
	 * reference for a touchpoint.
	 */
	public static final String EXTRA_EVENT_REF = "eventRef";
	public static final String EXTRA_LOC_REF = "locRef";
	/**
	 * Id of the auto check-in prompt notification, cancelled by each of the three auto check-in
	 * actions.
	 */
	public static final int NOTIFICATION_AUTO_CHECKIN = 2001;

	@Override
	public void onReceive( Context context, Intent intent ) {
		if ( intent != null ) {
			cmApp app = (cmApp)context.getApplicationContext();
			String action = intent.getAction();
			// The checks are separate ifs rather than else-ifs, but since every action string
			// differs, at most one branch runs per intent.
			if ( action.equals( ACTION_CHECKIN ) ) {
				handleCheckInIntent( context, intent, app );
			}
			if ( action.equals( ACTION_NOT_NOW ) ) {
				cancelNotification( context, 9920 );
			}
			if ( action.equals( ACTION_AUTO_SET_ON ) ) {
				// ON, OFF and NEVER store preference values 1, 0 and 2 for the current profile; 1
				// is also the value handleCheckInIntent checks and sets.
				AttendanceAutoCheckInPreference setPref = new AttendanceAutoCheckInPreference( app.profileId, 1 );
				app.dh.setAutoCheckInPreference( setPref );
				cancelNotification( context, NOTIFICATION_AUTO_CHECKIN );
			}
			if ( action.equals( ACTION_AUTO_SET_OFF ) ) {
				AttendanceAutoCheckInPreference setPref = new AttendanceAutoCheckInPreference( app.profileId, 0 );
				app.dh.setAutoCheckInPreference( setPref );
				cancelNotification( context, NOTIFICATION_AUTO_CHECKIN );
			}
			if ( action.equals( ACTION_NEVER ) ) {
				AttendanceAutoCheckInPreference setPref = new AttendanceAutoCheckInPreference( app.profileId, 2 );
				app.dh.setAutoCheckInPreference( setPref );
				cancelNotification( context, NOTIFICATION_AUTO_CHECKIN );
			}
			if ( action.equals( ACTION_TOUCHPOINT)){
				//if we want to launch a view instead of a simple message intent
				// we can do that here
				Intent startFragmentHolder = new Intent(context, FragmentHolder.class);
				// NEW_TASK is needed to start an activity from a receiver context; CLEAR_TOP
				// removes any activities above an existing FragmentHolder in that task.
				startFragmentHolder.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startFragmentHolder.putExtra("_launchLocref", intent.getStringExtra(EXTRA_LOC_REF));
				context.startActivity(startFragmentHolder);
				
			}
		}
	}

	/**
	 * Handle the check in intent by creating the queue object and launching the API call
	 * @param context the context
	 * @param intent the intent
	 * @param app the application
	 */
	private void handleCheckInIntent(Context context, Intent intent, cmApp app) {
		// eventRef stays null when the extra is absent; the prompt is still cancelled below, but
		// no record is built.
		String eventRef = null;
		if ( intent.getExtras() != null && intent.getExtras().containsKey( EXTRA_EVENT_REF ) ) {
			eventRef = intent.getStringExtra( EXTRA_EVENT_REF );
		}
		cancelNotification(context, 9920);
		if ( eventRef != null ) {
			CalendarItem calendarItem = app.dh.getCalendarItemFromEventRef( eventRef );
			if ( calendarItem != null ) {
				HashMap<String, Object> locationItem = app.dh.getLocationFromLocRef(app.profileId, calendarItem.getLocCode() );
				// Without a known current location the record is sent with coordinates 0,0 and
				// precision -1.
				double latitude = 0;
				double longitude = 0;
				int locationPrecision = -1;
				if ( cmApp.currentLocation != null ) {
					latitude = cmApp.currentLocation.getLatitude();
					longitude = cmApp.currentLocation.getLongitude();
					locationPrecision = (int)cmApp.currentLocation.getAccuracy();
				}
				
				// If reading the start or end throws, the trace is printed and any time not yet
				// read stays 0; these values fill several fields of the record below.
				long eventStart = 0;
				long eventEnd = 0;
				try{
					eventStart = calendarItem.getStart().getTime();
					eventEnd = calendarItem.getEnd().getTime();
				}catch(Exception e){
					e.printStackTrace();
				}

				AttendanceQueueItem queueItem = new AttendanceQueueItem(
						app.profileId,
						app.personId,
						app.defaults.getProperty("orgCode"),
						1,
						System.currentTimeMillis(),
						2,
						calendarItem.getLocCode(),
						app.deviceToken,
						latitude,
						longitude,
						calendarItem.getEventRef(),
						eventStart,
						eventEnd,
						calendarItem.getDesc1(),
						false,
						true,
						eventEnd,
						locationPrecision,
						calendarItem.getDesc1(),
						(String)(locationItem.get("desc")),
						eventStart,
						eventEnd,
						false 
				);

				// The service call runs on its own thread because onReceive runs on the main
				// thread, where Android does not allow network calls.
				runThreadedCheckAction( context, queueItem );

				// auto check in
				boolean shouldTurnOnAutoCheckIn = true;
				AttendanceAutoCheckInPreference preference = app.dh.getAttendanceAutoCheckInPreference( app.profileId );
				if ( preference != null && preference.isPreference( 1 ) ) {
					shouldTurnOnAutoCheckIn = false;
				}
				if ( shouldTurnOnAutoCheckIn ) {
					AttendanceAutoCheckInPreference setPref = new AttendanceAutoCheckInPreference( app.profileId, 1 );
					app.dh.setAutoCheckInPreference( setPref );
				}
			}
		}
	}
	
	private void runThreadedCheckAction(final Context context, final AttendanceQueueItem item){
		Thread th = new Thread(new Runnable() {

			@Override
			public void run() {

				cmApp app = (cmApp) context.getApplicationContext();

				boolean result = BeaconServiceHelper.sendCheckInOutServicePayload(context, item);

				// Exactly one of the two flags is set, so the stored record shows whether it was
				// sent now or waits in the queue.
				item.setWasQueued( ! result );
				item.setUploaded(result);


				// The record is stored on both paths; on failure its row id becomes the queueId of
				// the QueueItem that points back to it.
				long insertId = app.dh.insertAttendanceQueueItem(item);
				Intent cIntent = BeaconHelper.getBeaconIntent(context);

				PendingIntent pendingIntent = PendingIntent.getActivity(context, 9920,cIntent,PendingIntent.FLAG_ONE_SHOT);

				String notificationTitle = item.getCalendarDescription() + " - " +  item.getCalendarTitle();

				if(result){
					//service call successful

					String notificationMessage = DataHelper.getDatabaseString("You are now Checked in");
					Notification notification = BeaconHelper.createBasicNotification(app, pendingIntent, notificationTitle, notificationMessage, null);
					postNotification( context, 9920, notification );

				}else{

					// The long row id is cast to int to fit QueueItem; the new item keeps id -1,
					// so toContentValues leaves _id out of the insert.
					QueueItem queueItem = new QueueItem( QueueItem.QUEUE_TYPE_ATTENDANCE, (int)insertId, System.currentTimeMillis() );
					boolean queued = app.dh.insertQueueItem( queueItem ) >= 0 ? true : false;
					String notificationMessage = DataHelper.getDatabaseString("You are checked in, but will be uploaded later");

					// A negative insert result means nothing was queued, so the title and message
					// switch to error text, which, unlike the other texts, skips
					// getDatabaseString.
					if ( ! queued ) {
						notificationTitle = "Could not check in";												
						notificationMessage = "You could not be checked in to this class due to an error. Please try again later.";
					}

					Notification notification = BeaconHelper.createBasicNotification(app, pendingIntent, notificationTitle, notificationMessage, null);
					// Both outcomes post under id 9920, replacing any earlier result notification.
					postNotification( context, 9920, notification );
				}

			}

		});
		th.start();
	}

	private void postNotification( Context context, int id, Notification notification ) {
		NotificationManagerCompat nm = NotificationManagerCompat.from( context );
		nm.notify( id, notification );
	}

	private void cancelNotification(Context context, int id) {
		NotificationManagerCompat nm = NotificationManagerCompat.from( context );
		nm.cancel(id);
	}

}
