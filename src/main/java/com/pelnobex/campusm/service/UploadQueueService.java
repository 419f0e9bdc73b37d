package com.pelnobex.campusm.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.object.queue.QueueItem;
import com.pelnobex.campusm.object.queue.Queueable;
import com.pelnobex.campusm.object.queue.Queueable.QueueNotification;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Uploads queued items, removes each one only after the server accepts it, then posts
 * notifications grouped by type.
 */
public class UploadQueueService extends Service{
	private DataHelper dh = null;
	private ArrayList<OnUploadServiceCompleteListener> completionListeners = new ArrayList<OnUploadServiceCompleteListener>();
	/** True while uploadQueue runs, so that overlapping runs do not send the same items twice. */
	private boolean isRunning = false;
	public abstract static class OnUploadServiceCompleteListener { public abstract void onCompletion(); }

	@Override
	public void onCreate() {
		super.onCreate();

		dh = ((cmApp)getApplication()).dh;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		startUploadQueue();

		//Return START_STICKY so that the service is recreated if it's killed
		return Service.START_STICKY;
	}

	public void startUploadQueue(){
		// Without a connection nothing is attempted and the items stay queued for the next start.
		if(NetworkHelper.isNetworkConnected(this)){
			// Runs on a new thread because callService performs network I/O.
			Thread uploadRunner = new Thread(new Runnable(){
				public void run() {
					uploadQueue();
				}				
			});
			uploadRunner.start();
		}
	}

	/**
	 * Submits all items in the queue to the CM service. Items are removed from the queue as soon as they're successfully submitted.
	 */
	private void uploadQueue() {
		//Check to see if we're synchronising, if we are, do nothing
		if(tryStartRun()){
			Dbg.i("UPLOAD-SERVICE", "Starting Upload Queue...");
			ArrayList<QueueItem> queueItems = dh.getQueueItems();
			ArrayList<QueueNotification> notifications = new ArrayList<QueueNotification>();

			Dbg.i("UPLOAD-SERVICE", "Queue size: "+queueItems.size());
			ServiceConnect serviceConnect = new ServiceConnect();
			Context c = getApplicationContext();

			// Failed items stay in the database and are tried again on the next run; items of
			// unknown type are skipped and never removed.
			for(QueueItem queue : queueItems){
				Queueable item = getQueueable(queue);

				if(item != null){
					String endpoint = item.getServiceEndPoint(this);
					String xmlData = item.compileRequest(this);
					HashMap<String, Object> response = serviceConnect.callService(c, endpoint, xmlData);
					
					if(item.wasResultSuccessful(response)){
						Dbg.i("UPLOAD-SERVICE", "Successfully submitted item!");

						//Call the onPostUpload() method for any processing post being successfully uploaded
						item.onPostUpload(c, true, response);

						//Grab the notification so that we can add it to the list of notifications to be released at the end
						QueueNotification notification = item.getNotification(this);
						Dbg.e("UPLOAD-SERVICE", "Grouped message: "+(notification != null ? notification.getGroupedMessage() : null));

						if(notification != null){
							notifications.add(notification);
						}

						//Remove item from queue
						dh.removeQueueItem(queue);
					}else{
						Dbg.e("UPLOAD-SERVICE", "Failed to submit item!");
					}
				}
			}

			//Call the completion listeners
			Iterator<OnUploadServiceCompleteListener> listenerIterator = completionListeners.iterator();
			// A listener that throws is dropped, and the remaining listeners are still called.
			while(listenerIterator.hasNext()){
				OnUploadServiceCompleteListener listener = listenerIterator.next();
				try{
					listener.onCompletion();
				}catch(Exception e){
					listenerIterator.remove();
				}
			}

			//Sort our list of notifications
			Collections.sort(notifications, new Comparator<QueueNotification>(){
				public int compare(QueueNotification lhs,QueueNotification rhs){
					int c1 = lhs.getNotificationGroupType();
					int c2 = rhs.getNotificationGroupType();

					return (c1 > c2 ? -1 : (c1 == c2 ? 0 : 1));
				}
			});

			//Now we need to display any notifications to the user...
			if(notifications.size() > 0){
				ArrayList<Notification> notis = new ArrayList<Notification>();
				int i1 = 0;
				int currentGroupType = 0;

				// Walks each run of equal group types; i1 ends at the run's last index, and the
				// for loop's increment moves it to the next run.
				for(; i1 < notifications.size(); i1++){
					String groupMessage = "";
					int messages = 0;

					currentGroupType = notifications.get(i1).getNotificationGroupType();

					boolean breaker = true;

					Dbg.e("UPLOAD-SERVICE", "Type: "+currentGroupType);

					while(breaker){
						Dbg.e("UPLOAD-SERVICE", "Loop!");
						QueueNotification n = notifications.get(i1);

						// Items with no grouped message are not counted; a run where every item
						// lacks one posts nothing.
						if(n.getGroupedMessage() != null){
							groupMessage = groupMessage + (!groupMessage.equals("") ? ", " : "") + n.getGroupedMessage();
							messages++;
						}

						boolean pushNotification = false;

						int i2 = i1 + 1;

						if(i2 >= notifications.size()){
							Dbg.e("UPLOAD-SERVICE", "LAST ITEM");
							pushNotification = true;
							breaker = false;
						}else{
							if(notifications.get(i1+1).getNotificationGroupType() != currentGroupType){
								Dbg.e("UPLOAD-SERVICE", "NEXT ITEM NOT SAME GROUP TYPE");
								pushNotification = true;
							}
						}

						//Release the current notification
						if(pushNotification){
							Dbg.e("UPLOAD-SERVICE", "PUSH NOTIFICATION: "+messages+", "+groupMessage);

							//If only one message, use the base class' standalone notification otherwise use the current grouped message
							if(messages == 1){
								//Add a standalone notification
								notis.add(notifications.get(i1).getStandAloneNotification());
							}else if(messages > 1){
								notis.add(createGroupNotification(c,groupMessage,n));
							}

							//Finish the run: the next one starts with a new message
							breaker = false;
						}

						if(breaker){
							i1++;
						}
					}
				}

				Dbg.e("UPLOAD-SERVICE", "Notifications: "+notis.size());
				NotificationManager notificationManager = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);

				for(Notification n1 : notis){
					// Every notification shares id 4849, so each one replaces the previous and
					// only the last remains visible.
					notificationManager.notify(4849, n1);
				}

				Dbg.e("UPLOAD-SERVICE", "END");
			}

			synchronized(this){
				isRunning = false;
			}
		}
	}

	private synchronized boolean tryStartRun(){
		if(isRunning){
			return false;
		}
		isRunning = true;
		return true;
	}

	private Notification createGroupNotification(Context c, String groupMessage, QueueNotification n){
		NotificationCompat.Style bigTextStyle = new NotificationCompat.BigTextStyle().bigText(groupMessage);

		// The group type is used as the request code, keeping the PendingIntents of different
		// groups distinct.
		PendingIntent pendingIntent = PendingIntent.getActivity(c, n.getNotificationGroupType(), new Intent(c, FragmentHolder.class), PendingIntent.FLAG_ONE_SHOT);

		Notification groupNoti = new NotificationCompat.Builder(c)
									.setContentTitle(n.getGroupedTitle())
									.setContentText(groupMessage)
									.setStyle(bigTextStyle)
									.setColor(c.getResources().getColor(R.color.sky_blue))
									.setSmallIcon(n.getGroupNotificationIcon())
									.setContentIntent(pendingIntent)
									.build();

		return groupNoti;
	}

	private Queueable getQueueable(QueueItem item){
		Queueable q = null;

		// Only queue type 1 is handled; any other type yields null and is skipped by the caller.
		switch(item.getQueueType()){
			case 1: // attendance
				q = dh.getAttendanceQueueItem(item.getQueueId());
				
				break;
		}

		return q;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new QueueServiceBinder();
	}

	public class QueueServiceBinder extends Binder{
		public UploadQueueService getService(){
			return UploadQueueService.this;
		}
	}

	public void addCompletionListener(OnUploadServiceCompleteListener listener){
		completionListeners.add(listener);
	}

	public void removeCompletionListener(OnUploadServiceCompleteListener listener){
		completionListeners.remove(listener);
	}
}
