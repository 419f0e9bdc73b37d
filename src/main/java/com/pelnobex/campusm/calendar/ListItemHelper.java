/*
 * Builds the two kinds of row for a sectioned calendar list, ListItem rows of view type 0 for an
 * event and Header rows of view type 1 for a day. Both implement Item: getViewType lets a list
 * adapter tell the kinds apart, and getView inflates a row or reuses one, keeping its views in a
 * holder stored as the view's tag. Times and dates are formatted through cmApp.getDateFormat with
 * the keys "calendarTimeFormat" and "dateFormat". Header reparses its heading text and splits a
 * "day, date" result into two labels.
 */
package com.pelnobex.campusm.calendar;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ListItemHelper {

	public interface Item {
		/**
		 * convertView must be a row made by the same Item kind, since each implementation casts
		 * its tag to its own holder class.
		 */
		public View getView(LayoutInflater inflater, View convertView);

		public int getViewType();
	}

	public class CalendarDateHolder {
		public TextView date;
		public TextView topText;
		public TextView bottomText;
	}

	public class ListItem implements Item {

		/**
		 * 0 sets these rows apart from Header's type 1; setType can change it.
		 */
		private int type = 0;
		private CalendarItem item;
		private SimpleDateFormat formater = new SimpleDateFormat("HH:mm",
				Locale.getDefault());
		String mtimeFormat;
		cmApp app;

		public ListItem(CalendarItem item, String timeFormat,cmApp app) {
			this.app = app;
			this.item = item;
			mtimeFormat = timeFormat;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public CalendarItem getItem() {
			return this.item;
		}

		public void setItem(CalendarItem item) {
			this.item = item;
		}

		@Override
		public int getViewType() {
			return type;
		}

		@Override
		public View getView(LayoutInflater inflater, View convertView) {
			CalendarDateHolder holder;
			if (convertView == null) {
				holder = new CalendarDateHolder();

				convertView = inflater.inflate(
						R.layout.listitem_calendar_date_cell, null);
				holder.date = (TextView) convertView
						.findViewById(R.id.timelabel);
				holder.topText = (TextView) convertView
						.findViewById(R.id.toptext);
				holder.bottomText = (TextView) convertView
						.findViewById(R.id.bottomtext);

				convertView.setTag(holder);
			} else {
				holder = (CalendarDateHolder) convertView.getTag();
			}

			CalendarItem currentItem = this.getItem();
			String dateText = "", detailsText = "";

			// Both ends are formatted with the app's "calendarTimeFormat" setting; dateText
			// becomes "start - end" only when both results are non-null, and stays "" otherwise.
			String start = app.getDateFormat("calendarTimeFormat",
					currentItem.getStart(),app.getBaseContext());
			String end = app.getDateFormat("calendarTimeFormat",
					currentItem.getEnd(),app.getBaseContext());

			if (start != null && end != null) {
				dateText = start + " - " + end;
			}

			// getTeacherName turns null into "", so this branch is taken for every item, and an
			// item with no teacher name gets a single space.
			if (currentItem.getTeacherName() != null) {
				detailsText = " " + currentItem.getTeacherName();
			}
			// Location is added even when the time span is empty; for example "09:00" and "10:00"
			// with locAdd1 "B12" give "09:00 - 10:00, B12", while no times give ", B12".
			dateText = dateText + ", " + currentItem.getLocAdd1();

			holder.date.setText(dateText);
			holder.topText.setText(currentItem.getDesc1());
			holder.bottomText.setText(detailsText);

			return convertView;
		}

	}

	public class HeaderHolder {
		public TextView headingDate;
		public TextView headingDay;
	}

	public class Header implements Item {

		private int type = 1;
		cmApp app;
		private String headingDate;
		private String headingDay = "";
		private String propertyDate;
		String[] date;

		public Header(String headingDate, String headingDay,cmApp app) {
			this.headingDate = headingDate;
			this.headingDay = headingDay;
			this.app = app;
			// The "dateFormat" property must be present, since contains is called on it. A pattern
			// containing a comma is split on ", ", and monthFirstFormat later reads date[1], so
			// such a pattern needs ", " to yield at least two parts.
			propertyDate = app.defaults
					.getProperty("dateFormat");
			if(propertyDate.contains(",")){
				date = propertyDate.split(", ");
			}
		}

		@Override
		public int getViewType() {
			return type;
		}

		@Override
		public View getView(LayoutInflater inflater, View convertView) {
			HeaderHolder holder;
			if (convertView == null) {
				holder = new HeaderHolder();

				convertView = inflater.inflate(
						R.layout.listitem_calendar_item_heading, null);
				holder.headingDate = (TextView) convertView
						.findViewById(R.id.tvHeadingDate);
				holder.headingDay = (TextView) convertView
						.findViewById(R.id.tvHeadingDay);

				convertView.setTag(holder);
			} else {
				holder = (HeaderHolder) convertView.getTag();
			}
			
			// First tries a day-number, full-month-name, four-digit-year reading of headingDate;
			// on ParseException it falls back to the configured pattern in monthFirstFormat.
			SimpleDateFormat dateFormater = new SimpleDateFormat("dd MMMM yyyy",Locale.getDefault());
			Date temp = null;
			try {
				temp = dateFormater.parse(headingDate);
			} catch (ParseException e1) {
					try {
						temp = monthFirstFormat();
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
			}
			
					// Overwrites the field with the formatted text, so a later getView call on the
					// same Header parses this output; that is why the fallback uses the configured
					// date pattern, which can read it back.
					headingDate = app.getDateFormat("dateFormat",temp,app.getBaseContext());
					
					// A "day, date" result is split at ", " so the day keeps its trailing comma in
					// headingDay and the rest goes to headingDate; a result with no comma clears
					// headingDay.
					if(headingDate.contains(",")){
						String[] datesplit = headingDate.split(", ");
						headingDay = datesplit[0]+",";
						headingDate = datesplit[1];
					}else{
						headingDay = "";
					}

			holder.headingDay.setText(headingDay);
			holder.headingDate.setText(headingDate);

			return convertView;
		}
		
		// Fallback parse using the date part of the configured date format
		private Date monthFirstFormat()throws ParseException{
			Date temp;
			SimpleDateFormat dateFormater;
			// With a comma-style pattern, only its second part is used, matching the date part
			// left in headingDate after the split in getView.
			if(date!=null){
				dateFormater = new SimpleDateFormat(date[1],Locale.getDefault());
			}else{
				dateFormater = new SimpleDateFormat(propertyDate,Locale.getDefault());
			}
			try {
			 temp = dateFormater.parse(headingDate);
			} catch (ParseException e) {
				e.printStackTrace();
				 // On failure the current time is returned, so this method never gives null.
				 temp = new Date();
			}
			return temp;
		}
	}
}
