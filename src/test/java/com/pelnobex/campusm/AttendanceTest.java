package com.pelnobex.campusm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.StaffsEnterStudentDetails;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.dialog.BeaconAboutDialog;
import com.pelnobex.campusm.dialog.BeaconClassDialog;
import com.pelnobex.campusm.fragment.CalendarSelect;
import com.pelnobex.campusm.fragment.beacons.BatteryInfoFragment;
import com.pelnobex.campusm.fragment.beacons.BeaconRegisterDetailsFragment;
import com.pelnobex.campusm.fragment.beacons.BeaconRegisterFragment;
import com.pelnobex.campusm.fragment.beacons.BeaconRegisterRoomFragment;
import com.pelnobex.campusm.receiver.BeaconReceiver;
import com.pelnobex.campusm.util.BeaconHelper;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;


@RunWith(RobolectricTestRunner.class)
public class AttendanceTest {
	private AppHost host;
	private FragmentHolder home;

	@Before
	public void start() throws Exception {
		host = new AppHost(0);
		home = host.toHomeAsGuest();
		host.runServices();
	}

	@After
	public void stop() {
		host.stop();
	}

	/** Job 5: the beacon of room B12 in range → its class from the room calendar → check in, kept by the server → check out. */
	@Test
	public void beaconClassCheckInAndOut() throws Exception {
		bluetooth(true, true);
		// a class in room B12 that starts this minute; the room calendar takes the calendar's sign-in
		classNow("LAB7", "Beacon Lab", "B12").put("locRef", "B12");
		menu("CAL");
		CalendarTest.answerPrompt(host, "jsmith", "term2026");

		BeaconRegisterFragment page = (BeaconRegisterFragment) menu("AM");
		BeaconManager.inRange(Arrays.asList(new Beacon.Builder().setId1("f7826da6-4fa2-4e98-8024-bc5b71e0893e")
				.setId2("100").setId3("12").setRssi(-60).build()));
		host.settle();
		ListView list = (ListView) page.getView().findViewById(R.id.lvList);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Beacon Lab", ((TextView) row.findViewById(R.id.tvSubtitle)).getText().toString());
		list.performItemClick(row, 0, 0);
		host.settle();
		assertTrue(page(Fragment.class) instanceof BeaconRegisterDetailsFragment);
		page(Fragment.class).getView().findViewById(R.id.btnCheckIn).performClick();
		host.settle();

		// back on the attendance page, checked in; the server took it (no "will be uploaded" warning)
		page = (BeaconRegisterFragment) page(Fragment.class);
		assertEquals(View.VISIBLE, page.getView().findViewById(R.id.svCheckedIn).getVisibility());
		assertEquals("Beacon Lab", text(page, R.id.tvCheckedInTitle));
		assertEquals(View.GONE, page.getView().findViewById(R.id.tvCheckedInWarning).getVisibility());
		List<Object> kept = table("contentCheckIns");
		assertEquals(1, kept.size());
		assertTrue(String.valueOf(((Map<?, ?>) kept.get(0)).get("event")).startsWith("LAB7-"));

		page.getView().findViewById(R.id.btnCheckout).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals(2, kept.size());
		assertEquals("true", ((Map<?, ?>) kept.get(1)).get("checkOut"));
		assertEquals(View.GONE, page.getView().findViewById(R.id.svCheckedIn).getVisibility());
	}

	/** Bluetooth off asks for it, and the battery button opens the battery page; no Bluetooth LE and no GPS asks for GPS. */
	@Test
	public void bluetoothOffAndGpsFallback() throws Exception {
		bluetooth(true, false);
		BeaconRegisterFragment page = (BeaconRegisterFragment) menu("AM");
		assertEquals(View.VISIBLE, page.getView().findViewById(R.id.svBluetoothDisabled).getVisibility());
		page.getView().findViewById(R.id.btnBattery).performClick();
		assertTrue(page(Fragment.class) instanceof BatteryInfoFragment);

		bluetooth(false, false);
		shadowOf((android.location.LocationManager) host.app.getSystemService(android.content.Context.LOCATION_SERVICE))
				.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
		page = (BeaconRegisterFragment) menu("AM");
		assertEquals(View.VISIBLE, page.getView().findViewById(R.id.svGPSDisabled).getVisibility());
	}

	/**
	 * Job 7: staff enter a student's details (SENTRY). Save checks the required fields in form order
	 * (first name, ..., subject 1) and sends nothing until they are there; then the server keeps the student.
	 */
	@Test
	public void staffEnterStudentDetails() throws Exception {
		// Spinners report a selection as a device does: once it changed, at layout (Robolectric's
		// default calls the listener inside every setSelection, so the subject listener, which
		// calls setSelection on the six subject spinners, would call itself without end).
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		try {
			menu("SENTRY");
			StaffsEnterStudentDetails form = (StaffsEnterStudentDetails) host.current;
			List<Object> kept = table("maps.studentRecords");
			form.findViewById(R.id.save).performClick();
			assertEquals("Please enter the first name", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			int[] ids = {R.id.forename, R.id.surname, R.id.street1, R.id.street2, R.id.postcode};
			String[] texts = {"Ann", "Lee", "1 High St", "Leeds", "LS1 1AA"};
			for (int i = 0; i < ids.length; i++) {
				((TextView) form.findViewById(ids[i])).setText(texts[i]);
			}
			form.findViewById(R.id.dob).performClick();
			DatePickerDialog dob = (DatePickerDialog) ShadowDialog.getLatestDialog();
			dob.updateDate(2001, 4, 17);
			dob.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			form.findViewById(R.id.save).performClick();
			assertEquals("Please enter subject 1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertEquals(0, kept.size());

			// Biology for subject 1 is no longer offered for subject 2
			Spinner sub1 = (Spinner) form.findViewById(R.id.subject1);
			sub1.setSelection(2);
			host.settle();
			assertEquals("Biology", sub1.getSelectedItem());
			assertEquals("Business", ((Spinner) form.findViewById(R.id.subject2)).getItemAtPosition(2));
			form.findViewById(R.id.save).performClick();
			host.settle();
			assertEquals("Details Submitted Successfully", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertEquals(1, kept.size());
			Map<?, ?> st = (Map<?, ?>) kept.get(0);
			assertEquals("Biology", st.get("subject1"));
			assertEquals("Ann", st.get("firstName"));
			assertEquals("LS1 1AA", st.get("postCode"));
			assertTrue(String.valueOf(st.get("dateOfBirth")).startsWith("2001-05-17T"));
		} finally {
			System.clearProperty("robolectric.useRealSpinnerSelection");
		}
	}

	/**
	 * Job 5, by room: "My room is not displayed" (about dialog, Done) → "My class is not displayed" →
	 * Calendar → sign in, my timetable (this week stored) → back to attendance → a room's beacon →
	 * the room → tick the class running now → check in (method 7), kept by the server.
	 */
	@Test
	public void roomCheckInThroughClassDialog() throws Exception {
		bluetooth(true, true);
		// a class of my own now, in a room with no beacon
		classNow("SEM4", "Seminar", "SH101");

		BeaconRegisterFragment page = (BeaconRegisterFragment) menu("AM");
		page.getView().findViewById(R.id.btnWhereMyRoomAt).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		BeaconAboutDialog about = (BeaconAboutDialog) page.getChildFragmentManager().findFragmentByTag("_BEACONABOUTDIALOG");
		about.getView().findViewById(R.id.btnDone).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page.getChildFragmentManager().findFragmentByTag("_BEACONABOUTDIALOG") == null);
		page.getView().findViewById(R.id.btnWhereMyClassAt).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((BeaconClassDialog) page.getChildFragmentManager().findFragmentByTag("_BEACONCLASSDIALOG")).getView()
				.findViewById(R.id.btnCalendar).performClick();
		host.settle();
		CalendarTest.answerPrompt(host, "jsmith", "term2026");
		ListView views = (ListView) page(CalendarSelect.class).getView().findViewById(R.id.listView);
		NewsTest.tapRow(host, views, 0); // My timetable

		page = (BeaconRegisterFragment) menu("AM");
		BeaconManager.inRange(Arrays.asList(new Beacon.Builder().setId1("f7826da6-4fa2-4e98-8024-bc5b71e0893e")
				.setId2("100").setId3("12").setRssi(-60).build()));
		host.settle();
		ListView list = (ListView) page.getView().findViewById(R.id.lvList);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Lecture Room B12", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
		list.performItemClick(row, 0, 0);
		Fragment room = page(Fragment.class);
		assertTrue(room instanceof BeaconRegisterRoomFragment);
		android.widget.LinearLayout checks = (android.widget.LinearLayout) room.getView().findViewById(R.id.llChecks);
		assertEquals(1, checks.getChildCount());
		checks.getChildAt(0).findViewById(R.id.chkCheck).performClick();
		room.getView().findViewById(R.id.btnCheckIn).performClick();

		page = (BeaconRegisterFragment) page(Fragment.class);
		assertEquals("Seminar", text(page, R.id.tvCheckedInTitle));
		assertEquals(7, host.app.dh.getCurrentlyCheckedInQueueItem(host.app.profileId).getCheckMethod());
		assertEquals(View.GONE, page.getView().findViewById(R.id.tvCheckedInWarning).getVisibility());
		Map<?, ?> kept = (Map<?, ?>) table("contentCheckIns").get(0);
		assertEquals("B12", kept.get("location"));
		assertTrue(String.valueOf(kept.get("event")).startsWith("SEM4-"));
	}

	/**
	 * Job 6: my class now in room B12 (timetable stored), no page open → its beacon in range → the
	 * region entry kept by the server, and "Would you like to Check in?" → No drops it → the beacon
	 * again → Yes → a method-2 check-in kept by the server, shown on the attendance page; auto on.
	 */
	@Test
	public void backgroundCheckInFromNotification() throws Exception {
		myClassInB12();
		Notification ask = beaconPrompt();
		assertEquals("Lecture Room B12 - Beacon Lab", shadowOf(ask).getContentTitle().toString());
		List<Object> visits = table("maps.beaconVisits");
		await(visits);
		assertEquals("B12", ((Map<?, ?>) visits.get(0)).get("locRef"));
		assertEquals(host.app.email, ((Map<?, ?>) visits.get(0)).get("email"));
		ask.actions[1].actionIntent.send(); // No
		host.settle();
		assertEquals(null, notifications().getNotification(BeaconHelper.NOTIFICATION_ATTENDANCE));

		beaconPrompt().actions[0].actionIntent.send(); // Yes
		List<Object> kept = table("contentCheckIns");
		await(kept);
		assertEquals("B12", ((Map<?, ?>) kept.get(0)).get("location"));
		assertTrue(String.valueOf(((Map<?, ?>) kept.get(0)).get("event")).startsWith("LAB8-"));
		for (int i = 0; i < 100 && notifications().getNotification(BeaconHelper.NOTIFICATION_ATTENDANCE) == null; i++) {
			Thread.sleep(50);
		}
		assertEquals("You are now Checked in", shadowOf(notifications().getNotification(BeaconHelper.NOTIFICATION_ATTENDANCE)).getContentText());
		assertEquals(2, host.app.dh.getCurrentlyCheckedInQueueItem(host.app.profileId).getCheckMethod());
		assertEquals(1, host.app.dh.getAttendanceAutoCheckInPreference(host.app.profileId).getPreference());
		assertEquals("Beacon Lab", text(menu("AM"), R.id.tvCheckedInTitle));
	}

	/**
	 * Job 6, automatic: the auto check-in action turns it on → the beacon → checked in at once (method 1),
	 * kept by the server, and told so; no question asked.
	 */
	@Test
	public void backgroundAutoCheckIn() throws Exception {
		myClassInB12();
		host.app.sendBroadcast(new android.content.Intent(BeaconReceiver.ACTION_AUTO_SET_ON));
		host.settle();
		assertEquals(1, host.app.dh.getAttendanceAutoCheckInPreference(host.app.profileId).getPreference());
		Notification told = beaconPrompt();
		assertEquals("You have been automatically checked in to this class", shadowOf(told).getContentText());
		assertEquals(0, told.actions == null ? 0 : told.actions.length);
		assertEquals(1, host.app.dh.getCurrentlyCheckedInQueueItem(host.app.profileId).getCheckMethod());
		Map<?, ?> kept = (Map<?, ?>) table("contentCheckIns").get(0);
		assertTrue(String.valueOf(kept.get("event")).startsWith("LAB8-"));
		assertEquals("false", kept.get("wasQueued"));
	}

	// ---- small helpers


	/** A timetable class on the server, from this minute to the end of today, in the given room. */
	private Map<String, Object> classNow(String eventRef, String title, String room) throws Exception {
		Map<String, Object> ev = new java.util.HashMap<String, Object>();
		Calendar now = Calendar.getInstance();
		ev.put("calType", "TT");
		ev.put("eventRef", eventRef);
		ev.put("day", String.valueOf((now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1));
		ev.put("start", new SimpleDateFormat("HH:mm").format(now.getTime()));
		ev.put("end", "23:59");
		ev.put("desc1", title);
		ev.put("locCode", room);
		table("contentEvents").add(ev);
		return ev;
	}

	/** My class now in room B12, whose beacon the maps know: the timetable stored through the calendar (CAL). */
	private void myClassInB12() throws Exception {
		classNow("LAB8", "Beacon Lab", "B12");
		menu("CAL");
		CalendarTest.answerPrompt(host, "jsmith", "term2026");
		NewsTest.tapRow(host, (ListView) page(CalendarSelect.class).getView().findViewById(R.id.listView), 0);
	}

	/** The beacon of room B12 in range; the attendance notification it posts. */
	private Notification beaconPrompt() throws Exception {
		BeaconManager.inRange(Arrays.asList(new Beacon.Builder().setId1("f7826da6-4fa2-4e98-8024-bc5b71e0893e")
				.setId2("100").setId3("12").setRssi(-60).build()));
		host.settle();
		return notifications().getNotification(BeaconHelper.NOTIFICATION_ATTENDANCE);
	}

	private org.robolectric.shadows.ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) host.app.getSystemService(android.content.Context.NOTIFICATION_SERVICE));
	}

	/** Runs the main looper until a server table, filled from a thread of the app's, has a row. */
	private void await(List<Object> rows) throws Exception {
		for (int i = 0; i < 400 && rows.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals(1, rows.size());
	}

	private void bluetooth(boolean le, boolean on) {
		shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, le);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
	}

	/** A table of the stand-in server's data (kept in memory), as its services see it. */
	private List<Object> table(String key) throws Exception {
		return CalendarTest.serverTable(host, key);
	}

	private Fragment menu(String code) throws Exception {
		WebView web = (WebView) home.findViewById(R.id.webview);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "campusm://menu?menucode=" + code);
		return page(Fragment.class);
	}

	private <T extends Fragment> T page(Class<T> type) throws Exception {
		host.settle();
		return type.cast(home.getSupportFragmentManager().findFragmentById(R.id.fvContent));
	}

	private String text(Fragment f, int id) {
		return ((TextView) f.getView().findViewById(id)).getText().toString();
	}
}
