/*
 * Drives the app's calendar screens under Robolectric through an AppHost, whose settle call runs
 * the app's pending work between steps. Each test opens the CAL menu item with NewsTest's helpers,
 * answers the password prompt with answerPrompt and picks the first calendar. The assertions read
 * the week caches on host.app, keyed by calendar type, a colon and the millisecond start of the
 * week's Monday. backgroundWeekAndReminder adds an event to the server's contentEvents table
 * through serverTable before anything is fetched, then follows that event to an alarm and a
 * notification. A fresh host is made before each test and stopped after it.
 */
package com.pelnobex.campusm;

import static com.pelnobex.campusm.NewsTest.find;
import static com.pelnobex.campusm.NewsTest.findView;
import static com.pelnobex.campusm.NewsTest.openMenuItem;
import static com.pelnobex.campusm.NewsTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.fragment.CalendarDates;
import com.pelnobex.campusm.fragment.CalendarDetail;
import com.pelnobex.campusm.fragment.CalendarSelect;
import com.pelnobex.campusm.fragment.HomeWeb;
import com.pelnobex.campusm.fragment.beacons.BeaconRegisterFragment;
import com.pelnobex.campusm.receiver.CalendarReminderReceiver;
import com.pelnobex.campusm.util.CalendarHelper;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import standin.StandInServer;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
	/**
	 * Made new for every test by start, so no cache or server data carries over from one test to
	 * the next.
	 */
	private AppHost host;

	@Before
	public void start() throws Exception {
		host = new AppHost(0);
	}

	@After
	public void stop() {
		host.stop();
	}

	/** Fills in the app's password prompt and presses OK. */
	static void answerPrompt(AppHost host, String user, String pass) throws Exception {
		// The prompt is expected to be the dialog shown last; the isShowing check also proves that
		// the prompt came back after a refused answer.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		// The form's child 0 takes the user name and child 1 the password, so the order of these
		// two setText calls matters.
		LinearLayout form = (LinearLayout) shadowOf(d).getView();
		((EditText) form.getChildAt(0)).setText(user);
		((EditText) form.getChildAt(1)).setText(pass);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the app handle the answer, including any server round trip, before the caller goes
		// on.
		host.settle();
	}

	/** The list of the week added last to the flipper. */
	static ListView week(CalendarDates dates) {
		ViewFlipper f = (ViewFlipper) dates.getView().findViewById(R.id.viewFlipper);
		// Each week moved to is added as a new child of the flipper, so the last child holds the
		// week now on screen.
		return (ListView) f.getChildAt(f.getChildCount() - 1).findViewById(R.id.datelist);
	}

	/**
	 * Job 2: CAL → the prompt (no credentials) → a wrong password, "Not authorised", the prompt
	 * again → the calendars → this week → the next week → a date picked → an event → e-mail.
	 */
	@Test
	public void calendarWeekAndEvent() throws Exception {
		FragmentHolder home = openMenuItem(host, "CAL");
		// The first answer is refused; answerPrompt asserts that a prompt shows again, so the next
		// call fails if none comes back.
		answerPrompt(host, "jsmith", "wrong");
		answerPrompt(host, "jsmith", "term2026");
		ListView views = (ListView) find(home, CalendarSelect.class).getView().findViewById(R.id.listView);
		// The server offers two calendars, and row 0 is the one whose items are stored under the
		// TT type.
		assertEquals(2, views.getAdapter().getCount());
		tapRow(host, views, 0); // My timetable

		CalendarDates dates = find(home, CalendarDates.class);
		// getStartMonday gives the start of the week's Monday, whose getTime value forms the cache
		// key together with the TT: prefix.
		Date monday = CalendarHelper.getStartMonday(new Date());
		ArrayList<CalendarItem> thisWeek = host.app.calendarItems.get("TT:" + monday.getTime());
		assertEquals(2, thisWeek.size());
		// The same week read back through dh must also hold the event's desc3 text, not just the
		// in-memory map.
		assertEquals("Bring the lab manual", host.app.dh.getCalendarItems().get("TT:" + monday.getTime()).get(0).getDesc3());

		dates.getView().findViewById(R.id.next).performClick();
		host.settle();
		Calendar next = Calendar.getInstance();
		next.setTime(monday);
		// The next week's key is the Monday plus seven days, built in the same way the app keys
		// its weeks.
		next.add(Calendar.DATE, 7);
		assertEquals(2, host.app.calendarItems.get("TT:" + next.getTimeInMillis()).size());

		dates.getView().findViewById(R.id.title).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Thirty more days from that Monday land in a later week; the picked date is then turned
		// back into that week's Monday for the key.
		next.add(Calendar.DATE, 30);
		picker.updateDate(next.get(Calendar.YEAR), next.get(Calendar.MONTH), next.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		Date picked = CalendarHelper.getStartMonday(next.getTime());
		assertNotNull(host.app.calendarItems.get("TT:" + picked.getTime()));

		String shown = ((TextView) dates.getView().findViewById(R.id.title)).getText().toString();
		ListView list = week(dates);
		int row = 0;
		// Moves past rows of any other view type to the first row of type 0, which the test
		// expects to open an event's detail.
		while (list.getAdapter().getItemViewType(row) != 0) {
			row++;
		}
		tapRow(host, list, row);
		CalendarDetail detail = find(home, CalendarDetail.class);
		assertEquals("Cell Biology", ((TextView) detail.getView().findViewById(R.id.tvHeading)).getText().toString());
		detail.getView().findViewById(R.id.llCalendarEmail).performClick();
		Intent mail = shadowOf(host.app).getNextStartedActivity();
		// The mail intent's first recipient must be the address that the server gives for this
		// event.
		assertEquals("a.byrne@example.ac.uk", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// back to the picked week, where a pull to refresh reloads that week
		home.onBackPressed();
		host.settle();
		PullToRefreshAttacher.get(home).setRefreshing(true);
		host.settle();
		// The title taken before the detail was opened must still show after the refresh, so the
		// refresh reloads the picked week and not the current one.
		assertEquals(shown, ((TextView) dates.getView().findViewById(R.id.title)).getText().toString());
	}

	/** A week in which the UK clocks go forward: its title runs from the Monday to the Sunday. */
	@Test
	public void weekTitleEndsOnSunday() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// The default zone is shared by the whole JVM, so it is set only for this test and
		// restored in the finally block.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
		try {
			FragmentHolder home = openMenuItem(host, "CAL");
			answerPrompt(host, "jsmith", "term2026");
			tapRow(host, (ListView) find(home, CalendarSelect.class).getView().findViewById(R.id.listView), 0);
			CalendarDates dates = find(home, CalendarDates.class);
			dates.getView().findViewById(R.id.title).performClick();
			DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
			// A date in the middle of the week; the title must still start on that week's Monday
			// and end on its Sunday.
			picker.updateDate(2026, Calendar.MARCH, 25);
			picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
			host.settle();
			assertEquals("Monday, 23 March 2026 - Sunday, 29 March 2026", ((TextView) dates.getView().findViewById(R.id.title)).getText().toString());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/**
	 * Job 3: the calendars listed (CAL), then the attendance page (AM) sees a beacon → the week of each
	 * calendar fetched in the background → a check-in reminder set for the coming class → the alarm
	 * goes off → "Please check into" it.
	 */
	@Test
	public void backgroundWeekAndReminder() throws Exception {
		// A class two minutes ahead, so the reminder the app schedules lies just in the future.
		Calendar soon = Calendar.getInstance();
		soon.add(Calendar.MINUTE, 2);
		Map<String, Object> ev = new HashMap<String, Object>();
		ev.put("calType", "TT");
		ev.put("eventRef", "TUT9");
		// Turns Calendar's Sunday=1..Saturday=7 into Monday=1..Sunday=7: Monday gives (2+5)%7+1 =
		// 1 and Sunday gives (1+5)%7+1 = 7.
		ev.put("day", String.valueOf((soon.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1));
		ev.put("start", new SimpleDateFormat("HH:mm").format(soon.getTime()));
		// Start and end are the same HH:mm string, so the event's seconds are dropped.
		ev.put("end", ev.get("start"));
		ev.put("desc1", "Tutorial");
		// Added before CAL is opened, so that the later background fetch of the week can include
		// this event.
		serverTable(host, "contentEvents").add(ev);
		FragmentHolder home = openMenuItem(host, "CAL");
		answerPrompt(host, "jsmith", "term2026");

		// Turns on the Bluetooth LE feature and the adapter so that the AM page can go on to its
		// beacon handling.
		shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		WebView web = findView(find(home, HomeWeb.class).getView(), WebView.class);
		// Hands the home page's web client the menu link for AM, as if it had been tapped on the
		// page.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "campusm://menu?menucode=AM");
		host.settle();
		assertNotNull(find(home, BeaconRegisterFragment.class));
		BeaconManager.inRange(Arrays.asList(new Beacon.Builder().setId1("f7826da6-4fa2-4e98-8024-bc5b71e0893e")
				.setId2("100").setId3("12").setRssi(-60).build()));
		host.settle();
		String key = ":" + CalendarHelper.getStartMonday(new Date()).getTime();
		// The week fetch runs off the test thread, so this polls every 50 ms, for at most 100
		// tries (about 5 s), until both TT and EX weeks have an entry.
		for (int i = 0; i < 100 && !(host.app.calendarItemsLUD.containsKey("TT" + key) && host.app.calendarItemsLUD.containsKey("EX" + key)); i++) {
			Thread.sleep(50);
		}
		assertNotNull(host.app.dh.getCalendarItems().get("TT" + key));
		assertNotNull(host.app.dh.getCalendarItems().get("EX" + key));

		ScheduledAlarm alarm = null;
		for (ScheduledAlarm a : shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			// Finds the alarm whose intent data has an eventID starting with TUT9-; if several
			// match, the last one wins, and if none match, alarm stays null and the next line
			// fails.
			if (shadowOf(a.operation).getSavedIntent().getData().getQueryParameter("eventID").startsWith("TUT9-")) {
				alarm = a;
			}
		}
		// Compared in whole minutes: the start was sent as HH:mm, so a class at 10:02:37 is
		// expected to fire within the minute of 10:02.
		assertEquals(soon.getTimeInMillis() / 60000, alarm.triggerAtTime / 60000);
		alarm.operation.send();
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The receiver's work may post to the main looper, so each try idles it before waiting
		// another 50 ms, up to 100 tries.
		for (int i = 0; i < 100 && shadowOf(nm).getNotification(CalendarReminderReceiver.REQUEST_CODE) == null; i++) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals("Please check into Tutorial", shadowOf(shadowOf(nm).getNotification(CalendarReminderReceiver.REQUEST_CODE)).getContentText());
	}

	/** A table of the stand-in server's data, as its services see it. */
	@SuppressWarnings("unchecked")
	static List<Object> serverTable(AppHost host, String key) throws Exception {
		// Reads the private services field of the server and calls its private table method, so
		// the test gets the list that backs the named table.
		java.lang.reflect.Field f = StandInServer.class.getDeclaredField("services");
		f.setAccessible(true);
		Object services = f.get(host.server);
		java.lang.reflect.Method m = services.getClass().getDeclaredMethod("table", String.class);
		m.setAccessible(true);
		return (List<Object>) m.invoke(services, key);
	}
}
