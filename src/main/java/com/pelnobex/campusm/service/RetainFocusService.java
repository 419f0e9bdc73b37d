/*
 * Holds a bound service in the foreground with a startup notification while a client needs it kept
 * alive. Clients bind, take the instance from FocusBinder, call keepAlive to show the ongoing
 * notification and call letDie to drop foreground state and the notification. Neither call ends
 * the service.
 */
package com.pelnobex.campusm.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.pelnobex.campusm.cbscampus.R;

public class RetainFocusService extends Service{

	// Unique Identification Number for the Notification.
	private int NOTIFICATION_ID = 8292;
	private FocusBinder binder = new FocusBinder();


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// The system does not restart the service if it is killed.
		return Service.START_NOT_STICKY;
	}
	
	public void keepAlive(){
		startForeground(NOTIFICATION_ID, getNotification());
	}
	
	public void letDie(){
		// Passing true also removes the notification shown by keepAlive.
		stopForeground(true);
	}
    
    private Notification getNotification(){
		Intent resultIntent = new Intent("");
		// Replaces the extras of any matching pending intent created earlier.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		String appTitle = getString(R.string.app_name);
		
		Notification noti = new NotificationCompat.Builder(this)
						       			.setContentTitle(getString(R.string.first_run_noti_title))
						       			.setContentText(getString(R.string.first_run_noti_desc,appTitle))
						       			.setSmallIcon(R.drawable.ic_noti_startup)
						       			.setContentIntent(resultPendingIntent)
						       			.build();
    	
		return noti;
    }


	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}
	
	public class FocusBinder extends Binder{
		public RetainFocusService getService(){
			return RetainFocusService.this;
		}
	}
}
