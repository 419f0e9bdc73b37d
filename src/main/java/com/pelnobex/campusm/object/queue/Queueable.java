package com.pelnobex.campusm.object.queue;

import android.app.Notification;
import android.content.Context;

import com.pelnobex.campusm.cbscampus.R;

/**
 * Objects that can be queued in a queue object such as {@link QueueItem} must implement this interface to allow them to be processed properly
 */
public interface Queueable {
	
	/**
	 * Provides the service end point the queued object should be sent to
	 * @param applicationContext
	 * @return your service end point
	 */
	public String getServiceEndPoint(Context applicationContext);
	
	/**
	 * Converts the object's content into a string that can be sent over the API
	 * @param applicationContext
	 * @return String formatted data
	 */
	public String compileRequest(Context applicationContext);
	
	/**
	 * Tells whether the result of sending the object was successful or not
	 * @param result
	 * @return true if the result was successful
	 */
	public boolean wasResultSuccessful(Object result);
	
	/**
	 * Provides the notification to display after a {@link QueueItem} post has been completed (or not completed)
	 * @param applicationContext
	 */
	public QueueNotification getNotification(Context applicationContext);
	
	/**
	 * Called after the upload so the object can react to the result
	 * @param applicationContext
	 * @param didUploadSucceed
	 * @param result
	 */
	public void onPostUpload( Context applicationContext, boolean didUploadSucceed, Object result );
	
	/**
	 * A replacement notification held by a queued object, that can either be grouped together
	 * with a summary or displayed on its own
	 */
	public class QueueNotification{
		/**
		 * Group type for attendance notifications, passed as groupType so attendance items can be
		 * summarised together.
		 */
		public static final int NOTIFICATION_GROUP_ATTENDANCE = 7762;
		private int groupType;
		private String groupTitle;
		private String groupMessage;
		private Notification notification;
		/**
		 * Defaults to the time icon until setGroupNotificationIcon replaces it.
		 */
		private int groupNotificationIcon = R.drawable.ic_noti_time;

		/**
		 * Create a queue notification with a grouping
		 * @param groupType the group type, as per constants e.g. {@link #NOTIFICATION_GROUP_ATTENDANCE}
		 * @param groupTitle the desired title
		 * @param groupMessage the desired content
		 * @param notification the notification shown on its own
		 */
		public QueueNotification( int groupType, String groupTitle, String groupMessage, Notification notification ) {
			this.groupType = groupType;
			this.groupTitle = groupTitle;
			this.groupMessage = groupMessage;
			this.notification = notification;
		}

		public int getNotificationGroupType(){
			return groupType;
		}

		public void setGroupNotificationIcon( int res ) {
			this.groupNotificationIcon = res;
		}

		public int getGroupNotificationIcon() {
			return groupNotificationIcon;
		}

		/**
		 * Title used when this notification is shown inside a group summary rather than on its
		 * own.
		 */
		public String getGroupedTitle(){
			return groupTitle;
		}

		public String getGroupedMessage(){
			return groupMessage;
		}

		/**
		 * The complete notification used when this item is not grouped with others.
		 */
		public Notification getStandAloneNotification(){
			return notification;
		}
	}
}
