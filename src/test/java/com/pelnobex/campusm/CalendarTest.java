package com.pelnobex.campusm;

import static com.pelnobex.campusm.NewsTest.find;
import static com.pelnobex.campusm.NewsTest.openMenuItem;
import static com.pelnobex.campusm.NewsTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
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
import com.pelnobex.campusm.util.CalendarHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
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
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		LinearLayout form = (LinearLayout) shadowOf(d).getView();
		((EditText) form.getChildAt(0)).setText(user);
		((EditText) form.getChildAt(1)).setText(pass);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
	}

	/** The list of the week added last to the flipper. */
	static ListView week(CalendarDates dates) {
		ViewFlipper f = (ViewFlipper) dates.getView().findViewById(R.id.viewFlipper);
		return (ListView) f.getChildAt(f.getChildCount() - 1).findViewById(R.id.datelist);
	}

	/**
	 * Job 2: CAL → the prompt (no credentials) → a wrong password, "Not authorised", the prompt
	 * again → the calendars → this week → the next week → a date picked → an event → e-mail.
	 */
	@Test
	public void calendarWeekAndEvent() throws Exception {
		FragmentHolder home = openMenuItem(host, "CAL");
		answerPrompt(host, "jsmith", "wrong");
		answerPrompt(host, "jsmith", "term2026");
		ListView views = (ListView) find(home, CalendarSelect.class).getView().findViewById(R.id.listView);
		assertEquals(2, views.getAdapter().getCount());
		tapRow(host, views, 0); // My timetable

		CalendarDates dates = find(home, CalendarDates.class);
		Date monday = CalendarHelper.getStartMonday(new Date());
		ArrayList<CalendarItem> thisWeek = host.app.calendarItems.get("TT:" + monday.getTime());
		assertEquals(2, thisWeek.size());
		assertEquals("Bring the lab manual", host.app.dh.getCalendarItems().get("TT:" + monday.getTime()).get(0).getDesc3());

		dates.getView().findViewById(R.id.next).performClick();
		host.settle();
		Calendar next = Calendar.getInstance();
		next.setTime(monday);
		next.add(Calendar.DATE, 7);
		assertEquals(2, host.app.calendarItems.get("TT:" + next.getTimeInMillis()).size());

		dates.getView().findViewById(R.id.title).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		next.add(Calendar.DATE, 30);
		picker.updateDate(next.get(Calendar.YEAR), next.get(Calendar.MONTH), next.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		Date picked = CalendarHelper.getStartMonday(next.getTime());
		assertNotNull(host.app.calendarItems.get("TT:" + picked.getTime()));

		ListView list = week(dates);
		int row = 0;
		while (list.getAdapter().getItemViewType(row) != 0) {
			row++;
		}
		tapRow(host, list, row);
		CalendarDetail detail = find(home, CalendarDetail.class);
		assertEquals("Cell Biology", ((TextView) detail.getView().findViewById(R.id.tvHeading)).getText().toString());
		detail.getView().findViewById(R.id.llCalendarEmail).performClick();
		Intent mail = shadowOf(host.app).getNextStartedActivity();
		assertEquals("a.byrne@example.ac.uk", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}
}
