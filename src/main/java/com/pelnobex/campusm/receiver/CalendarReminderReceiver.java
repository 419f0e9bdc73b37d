/*
 * Posts a check-in reminder when a calendar reminder broadcast arrives and the user is not checked
 * in to that event. The event id comes from the intent's data URI. The lookups and the
 * notification run on a separate thread.
 */
package com.pelnobex.campusm.receiver;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.util.BeaconHelper;
import com.pelnobex.campusm.util.DataHelper;

public class CalendarReminderReceiver extends BroadcastReceiver{
	
	public static final String ACTION_OK = "com.pelnobex.campusm.CalendarRemind";

	public static final int REQUEST_CODE = 7788;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent must carry a data URI with an eventID query parameter; the value is used as
		// the event reference for the calendar lookup.
		String eventID = intent.getData().getQueryParameter("eventID");
		runThreadedRemindAction(context, eventID);
	}
	
	private void runThreadedRemindAction(final Context context, final String eventID){
		Thread th = new Thread(new Runnable() {

			@Override
			public void run() {

				cmApp app = (cmApp) context.getApplicationContext();
				
				Intent cIntent = BeaconHelper.getBeaconIntent(context);

				PendingIntent pendingIntent = PendingIntent.getActivity(context, REQUEST_CODE, cIntent, PendingIntent.FLAG_ONE_SHOT);
				
				CalendarItem item = app.dh.getCalendarItemFromEventRef(eventID);
				
				AttendanceQueueItem attendItems = app.dh.getCurrentlyCheckedInQueueItem(app.profileId);
				
				// The reminder is skipped only when a checked-in record exists and its event id
				// matches this event; the null checks come first, so getEventRef is never called
				// on a null item.
				if(attendItems == null || item == null || !attendItems.getEventId().equals(item.getEventRef())){
					//we don't seem to have been checked into this event
					if(item != null){
						
						String notificationTitle = DataHelper.getDatabaseString("Reminder");
						String notificationMessage = DataHelper.getDatabaseString("Please check into ") + item.getDesc1();
						Notification notification = BeaconHelper.createBasicNotification(app, pendingIntent, notificationTitle, notificationMessage, null);
						// REQUEST_CODE is both the notification id and the PendingIntent request
						// code, so a later reminder replaces an earlier one.
						postNotification(context, REQUEST_CODE, notification);
						
						
					}

				}
				
			}
		});
		th.start();
	}
	
	private void postNotification( Context context, int id, Notification notification ) {
		NotificationManagerCompat nm = NotificationManagerCompat.from( context );
		nm.notify( id, notification );
	}

}
