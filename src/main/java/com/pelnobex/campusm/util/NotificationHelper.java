/*
 * Posts a status-bar notification saying updates are available, with the passed text as its body;
 * tapping it opens DownloadsNotification with an updateNotification flag set.
 */
package com.pelnobex.campusm.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.app.NotificationCompat;

import com.pelnobex.campusm.DownloadsNotification;
import com.pelnobex.campusm.cbscampus.R;

public class NotificationHelper {
	
	@SuppressLint("NewApi")
	public void sendUpdateNotification(Context context, String value) {
		
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Context ctxApp = context.getApplicationContext();
		//the title is based on app name and content
		String title = ctxApp.getString(R.string.app_name) + ": " + "New Updates Available";
		Intent notificationIntent = new Intent(ctxApp, DownloadsNotification.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		// The opened activity can read this boolean extra to tell it was started from this
		// notification.
		notificationIntent.putExtra("updateNotification", true);
		// With request code 0 and no flags, a matching PendingIntent that already exists is reused
		// unchanged, since extras don't count toward matching.
		PendingIntent contentIntent = PendingIntent.getActivity(ctxApp, 0, notificationIntent,0);
		Notification notification = new NotificationCompat.Builder(context).setContentTitle(title).setContentText(value).setTicker(title).setContentIntent(contentIntent).setSmallIcon(R.drawable.ic_notification).setPriority(NotificationCompat.PRIORITY_DEFAULT).build();
		notification.audioStreamType= AudioManager.STREAM_NOTIFICATION;
		// The fixed id 1 makes each call replace the earlier update notification instead of adding
		// another.
		mNotificationManager.notify(1, notification);
		return;
		
	}


}
