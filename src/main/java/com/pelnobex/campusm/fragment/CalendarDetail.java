/*
 * Shows one calendar event in a detail screen. onCreateView finds the event in one of two ways:
 * from a serialized CalendarItem argument, or by looking up an int id through app.dh. It then
 * fills in the heading, subheading, times, lecturer, location and phone fields. Click listeners
 * start intents to email, dial or text, push the event into the device calendar, or open screen 22
 * through the host FragmentHolder. Unless the fragment is a sub-fragment, the host activity is
 * cast to FragmentHolder, so any other host would fail that cast.
 */
package com.pelnobex.campusm.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.DateHelper;

import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

public class CalendarDetail extends Fragment {
	private cmApp app;
	private ActionBar ab;
	public View v;
	private LinearLayout emailButtonContainer;
	private LinearLayout phoneButtonContainer;
	private RelativeLayout mapButtonContainer;
	private RelativeLayout addButtonContainer;
	/**
	 * Argument key for an int event id, which is resolved through app.dh when no serialized item
	 * is supplied.
	 */
	public static final String ARG_CALENDAR_ID = "_CALENDARID";
	/**
	 * Argument key that, when true, leaves the host's action bar title untouched.
	 */
	public static final String ARG_IS_SUBFRAGMENT = "_ISSUBFRAG";
	private CalendarItem item;
	private boolean isSubFragment = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		v = inflater.inflate(R.layout.fragment_calendar_details, container, false);
		app = (cmApp) this.getActivity().getApplication();
		// Loading the Campus event ID passed to this fragment
		if (getArguments() != null) {
			// A serialized item under "calendarItems" wins over ARG_CALENDAR_ID when both keys are
			// present.
			if (getArguments().containsKey("calendarItems")) {
				item = (CalendarItem) getArguments().getSerializable("calendarItems");
			} else if (getArguments().containsKey(ARG_CALENDAR_ID)) {
				item = app.dh.getCalendarItem(getArguments().getInt(ARG_CALENDAR_ID));
			}

			// A missing key reads as false, so the action bar title is cleared by default.
			isSubFragment = getArguments().getBoolean(ARG_IS_SUBFRAGMENT, false);
		}
		// The empty CalendarItem gives the view code below an object to read from when no argument
		// resolved an event.
		if (item == null) {
			item = new CalendarItem();
		}
		// Clear the action bar title
		if (!isSubFragment) {
			ab = ((FragmentHolder) getActivity()).getSupportActionBar();
			ab.setTitle("");
		}

		// Joins desc2 and desc3 with ", " and skips any part that is null or empty. For example,
		// "Room A" and "Lecture" give "Room A, Lecture", and only "Lecture" gives "Lecture". When
		// both are empty the subheading view is hidden below.
		String subheading = "";
		if (item.getDesc2()!=null && !item.getDesc2().equals("")) {
			subheading += item.getDesc2();
		}
		if (item.getDesc3()!=null && !item.getDesc3().equals("")) {
			if (!subheading.equals("")) {
				subheading += ", ";
			}
			subheading += item.getDesc3();
		}

		((TextView) v.findViewById(R.id.tvHeading)).setText(item.getDesc1());

		if (!subheading.equals("")) {
			((TextView) v.findViewById(R.id.tvSubHeading)).setText(subheading);
		} else {
			((TextView) v.findViewById(R.id.tvSubHeading)).setVisibility(View.GONE);
		}
		// display start and end time
		String time = app.getDateFormat("calendarTimeFormat", item.getStart(), this.getActivity().getBaseContext()) + " - " + app.getDateFormat("calendarTimeFormat", item.getEnd(), this.getActivity().getBaseContext());
		((TextView) v.findViewById(R.id.tvTime)).setText(time);
		((TextView) v.findViewById(R.id.tvDate)).setText(app.getDateFormat("dateFormat", item.getStart(), this.getActivity().getBaseContext()));

		// Any value other than "Y" for showAddToCalendar hides the whole add-to-calendar
		// container.
		if (app.defaults.getProperty("showAddToCalendar").equals("Y")) {
			((LinearLayout) v.findViewById(R.id.llAddToCalendar)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Setting the default zone after setTime leaves the instant unchanged, so
					// getTimeInMillis returns the same milliseconds as the event's Date.
					Calendar cal = Calendar.getInstance();
					cal.setTime(item.getStart());
					cal.setTimeZone(TimeZone.getDefault());

					Calendar cal2 = Calendar.getInstance();
					cal2.setTime(item.getEnd());
					cal2.setTimeZone(TimeZone.getDefault());
					// The helper returns -1 on failure, and the branch below tests for exactly
					// that value.
					long newEventID = DateHelper.pushAppointmentsToCalender(getActivity(), item.getDesc1(), item.getTeacherName(), item.getLocAdd1(), 1, cal.getTimeInMillis(), cal2.getTimeInMillis(), -1, -1);
					app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "AddToCalendar");
					if (newEventID != -1) {
						// Both toast texts are looked up through DataHelper.getDatabaseString, not
						// used as literal resources.
						Toast.makeText(getActivity(), DataHelper.getDatabaseString("Event successfully added to the calendar."), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getActivity(), DataHelper.getDatabaseString("A problem occurred adding the event to calendar."), Toast.LENGTH_LONG).show();
					}

				}
			});
		} else {
			((LinearLayout) v.findViewById(R.id.llAddToCalendarContainer)).setVisibility(View.GONE);
		}

		((TextView) v.findViewById(R.id.tvLecturerName)).setText(item.getTeacherName());

		((TextView) v.findViewById(R.id.tvCalendarEmail)).setText(item.getTeacherEmail());

		// The email row is only clickable for a non-empty address. Otherwise it becomes INVISIBLE,
		// which keeps its space in the layout, unlike GONE.
		if (item.getTeacherEmail() != null && item.getTeacherEmail().length() > 0) {
			((LinearLayout) v.findViewById(R.id.llCalendarEmail)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// ACTION_SEND with a text/plain type and an EXTRA_EMAIL array prefills the
					// recipient in whatever app the user picks.
					final Intent i = new Intent(android.content.Intent.ACTION_SEND);
					i.setType("text/plain").putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { item.getTeacherEmail() });
					startActivity(i);
				}
			});
		} else {
			((LinearLayout) v.findViewById(R.id.llCalendarEmail)).setVisibility(View.INVISIBLE);
		}

		// If there's no course teacher info, hide the option
		if (((item.getTeacherEmail() == null || item.getTeacherEmail().length() == 0) && (item.getTeacherName() == null || item.getTeacherName().length() == 0))) {
			((LinearLayout) v.findViewById(R.id.contactContainer)).setVisibility(View.GONE);
		}

		// Appends ", postcode" only when a postcode is present. For example, "Main Hall" with
		// "AB1" gives "Main Hall, AB1", and with an empty postcode stays "Main Hall".
		String locName = item.getLocAdd1();
		if (item.getLocAddPostCode()!=null && !item.getLocAddPostCode().equals("")) {
			locName += ", " + item.getLocAddPostCode();
		}
		((TextView) v.findViewById(R.id.tvLocationName)).setText(locName);

		// With no phone number, the row shows placeholder text and both the dial and SMS icons are
		// hidden.
		if (item.getLocWorkTel() != null && item.getLocWorkTel().length() > 0) {
			((TextView) v.findViewById(R.id.tvCalendarPhone)).setText(item.getLocWorkTel());

			((LinearLayout) v.findViewById(R.id.llCalendarPhone)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// ACTION_DIAL with a tel: URI opens the dialer with the number filled in,
					// without placing the call.
					String telURL="tel:"+item.getLocWorkTel();
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(telURL)));
				}
			});

			((ImageButton) v.findViewById(R.id.ibSMS)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The number goes both into the sms: URI and into EXTRA_PHONE_NUMBER for apps
					// that read the extra.
					Intent sendIntent = new Intent(Intent.ACTION_VIEW);
					sendIntent.setData(Uri.parse("sms:" + item.getLocWorkTel()));
					sendIntent.putExtra(Intent.EXTRA_PHONE_NUMBER, item.getLocWorkTel());
					startActivity(sendIntent);
				}
			});
		} else {
			((TextView) v.findViewById(R.id.tvCalendarPhone)).setText(DataHelper.getDatabaseString("No phone no."));
			((ImageView) v.findViewById(R.id.ibPhone)).setVisibility(View.GONE);
			((ImageButton) v.findViewById(R.id.ibSMS)).setVisibility(View.GONE);
		}

		// An empty location code hides the map row. The listener below is still attached, but a
		// GONE view cannot be clicked.
		if (item.getLocCode().equals("")) {
			v.findViewById(R.id.llCalendarMap).setVisibility(View.GONE);
		}

		((LinearLayout) v.findViewById(R.id.llCalendarMap)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resolves the location code within the current profileId. A null result means no
				// match and shows a toast instead of navigating.
				HashMap<String, String> mapLoc = app.dh.getLocFromPosCode(item.getLocCode(), app.profileId);
				if (mapLoc != null) {
					Bundle args = new Bundle();
					// The map screen receives the resolved posCode and mapCode in its argument
					// bundle.
					args.putString("posCode", mapLoc.get("posCode"));
					args.putString("mapCode", mapLoc.get("mapCode"));
					// 22 is the map screen
					((FragmentHolder) getActivity()).navigate(22, args);
				} else {
					Toast.makeText(getActivity(), "Couldn't find this location", Toast.LENGTH_LONG).show();
				}
			}
		});

		// Records a page hit labelled with the event title.
		if (item != null) {
			((cmApp) this.getActivity().getApplication()).addHitToInsight(cmApp.INSIGHT_HIT_PAGE, item.getDesc1());
		}

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public class CalDetailHolder {
		public TextView title;
		public TextView content;
	}

	/**
	 * Picks a branch by comparing the clicked view's identity with the four container fields, so
	 * at most one branch runs. Unlike the listeners above, the map branch only stores the location
	 * in app.linkItem, and the add branch shows a toast only on failure.
	 */
	AdapterView.OnItemClickListener listViewItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (view == emailButtonContainer) {
				app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "CalendarEmail");
			} else if (view == phoneButtonContainer) {
				app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "CalendarPhone");
				String telURL = "tel:" + item.getLocWorkTel();
			} else if (view == mapButtonContainer) {
				// A null lookup result skips both the hit and the linkItem assignment.
				HashMap<String, String> locitem = app.dh.getLocFromPosCode(item.getLocCode(), app.profileId);
				if (locitem != null) {
					app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Locations");
					app.linkItem = locitem;
				}
			} else if (view == addButtonContainer) {
				// Same conversion as the add-to-calendar listener above: the instant is kept and
				// only the zone field changes.
				Calendar cal = Calendar.getInstance();
				cal.setTime(item.getStart());
				cal.setTimeZone(TimeZone.getDefault());

				Calendar cal2 = Calendar.getInstance();
				cal2.setTime(item.getEnd());
				cal2.setTimeZone(TimeZone.getDefault());
				long newEventID = DateHelper.pushAppointmentsToCalender(getActivity(), item.getDesc1(), item.getTeacherName(), item.getLocAdd1(), 1, cal.getTimeInMillis(), cal2.getTimeInMillis(), -1, -1);
				app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "AddToCalendar");
				if (newEventID == -1) {
					Toast.makeText(getActivity(), DataHelper.getDatabaseString("A problem occurred adding the event to calendar."), Toast.LENGTH_LONG).show();
				}
			}
		}
	};
}
