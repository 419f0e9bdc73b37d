package com.pelnobex.campusm.object.queue;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A queue item will represent the ID of a different type of object, including the
 * id of the object and what type of queue item it is (attendance). This is an alternative to
 * adding other normalised data such as service end points and call backs from a simple primitive database.
 * Put simply, it saves putting a complex object in the database, it saves putting simple data
 * (your id number), and lets you look up the holding queue object (and the
 * details of what end point it should use)
 */
public class QueueItem {

	public static final int QUEUE_TYPE_ATTENDANCE = 0x01;

	/**
	 * Stays -1 until a database row supplies an id, so toContentValues leaves "_id" out and the
	 * database can assign one.
	 */
	private int id = -1;
	private int queueType;
    private int queueId;
    private long addedDate;
	
	public QueueItem(int queueType, int queueId, long addedDate){
		this.queueType = queueType;
        this.queueId = queueId;
        this.addedDate = addedDate;
	}
	
	/**
	 * A null or closed cursor leaves every field at its default, with id still -1; the cursor must
	 * already be on a row holding all four columns.
	 */
	public QueueItem (Cursor c){
		if (c != null && !c.isClosed()){
			id = c.getInt(c.getColumnIndex("_id"));
			// The queue type is stored under the "_uploadType" column, not a name matching the
			// field.
			queueType = c.getInt(c.getColumnIndex("_uploadType"));
			queueId = c.getInt(c.getColumnIndex("_queueId"));
			addedDate = c.getLong(c.getColumnIndex("_addedDate"));
		}
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getQueueType() {
		return queueType;
	}

	public void setQueueType(int queueType) {
		this.queueType = queueType;
	}

	public int getQueueId() {
		return queueId;
	}

	public void setQueueId(int queueId) {
		this.queueId = queueId;
	}

	public long getAddedDate() {
		return addedDate;
	}

	public void setAddedDate(long addedDate) {
		this.addedDate = addedDate;
	}

	public ContentValues toContentValues(){
		ContentValues cv = new ContentValues();

		// Only a non-negative id is written, so a fresh item inserts as a new row while one read
		// back from a cursor keeps its id.
		if (id >= 0){
			cv.put("_id", id);
		}
		
		cv.put("_uploadType", queueType);
		cv.put("_queueId", queueId);
		cv.put("_addedDate", addedDate);
		
		return cv;
	}

}
