package com.pelnobex.campusm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.object.queue.QueueItem;
import com.pelnobex.campusm.service.UploadQueueService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AttendanceQueueTest {
	private AppHost host;

	@Before
	public void start() throws Exception {
		host = new AppHost(0);
	}

	@After
	public void stop() {
		host.stop();
	}

	/**
	 * Job 5: home (which starts the upload service) → a check-in that could not be sent is queued as
	 * the beacon code queues it → the service runs (as Android would start it) → sent to the
	 * add-on's checkInOut, removed from the queue, marked uploaded, notified.
	 */
	@Test
	public void queuedCheckInIsUploadedAndNotified() throws Exception {
		cmApp app = host.app;
		host.toHomeAsGuest();
		Intent started;
		do {
			started = shadowOf(app).getNextStartedService();
		} while (started != null && !started.getComponent().getClassName().equals(UploadQueueService.class.getName()));
		assertNotNull(started);

		long now = System.currentTimeMillis();
		AttendanceQueueItem checkIn = new AttendanceQueueItem(app.profileId, app.personId, app.defaults.getProperty("orgCode"), 1, now, 1, "SH101",
				GCMRegistrar.getRegistrationId(app), 51.5, -0.1, "BIO101-L-2026-01-12", now, now + 3600000, "Cell Biology", false, true, now + 3600000, 10,
				"Cell Biology", "Science Hall", now, now + 3600000, true);
		int id = (int) app.dh.insertAttendanceQueueItem(checkIn);
		app.dh.insertQueueItem(new QueueItem(1, id, now));

		UploadQueueService service = app.getUploadQueueService();
		service.onStartCommand(started, 0, 1);
		for (int i = 0; i < 100 && !app.dh.getQueueItems().isEmpty(); i++) {
			Thread.sleep(100);
		}
		host.settle();
		assertTrue(app.dh.getQueueItems().isEmpty());
		assertTrue(app.dh.getAttendanceQueueItem(id).isUploaded());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
	}
}
