/*
 * Holds date and time utilities. These cover a localized "last updated" age text, ISO-like
 * timestamps with a colon in the offset, parsing of such strings back into Calendar objects, and
 * inserting an event, with an optional reminder and attendee, into the device calendar through its
 * content provider. Each method is static and independent, and none keeps state between calls.
 */
package com.pelnobex.campusm.util;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateHelper {

	/**
	 * thedate is an epoch time in milliseconds. The age is measured in whole seconds against the
	 * current time and sorted into seconds, minutes, hours, days or years. At most two units are
	 * shown, and a unit is singular when its count is 1.
	 */
	public static String getDateDiff(long thedate){
		
		String key = "";
		
		// A negative time means nothing was cached. The result is then only the "Not Cached" text,
		// without the "Last Updated" prefix or "ago".
		if(thedate<0) { key = DataHelper.getDatabaseString("Not Cached"); }
		else{ 
			Date today = new Date();
					
			long ti = (today.getTime() - thedate)/1000;
			
			// A time in the future gets the same wording as one in the past.
			if(ti<0){ ti = ti*-1; }
			
			String secondString = DataHelper.getDatabaseString("second");
            String secondsString = DataHelper.getDatabaseString("seconds");
            String minuteString = DataHelper.getDatabaseString("minute");
            String minutesString = DataHelper.getDatabaseString("minutes");
            String hourString = DataHelper.getDatabaseString("hour");
            String hoursString = DataHelper.getDatabaseString("hours");
            String dayString = DataHelper.getDatabaseString("day");
            String daysString = DataHelper.getDatabaseString("days");
            String yearString = DataHelper.getDatabaseString("year");
            String yearsString = DataHelper.getDatabaseString("years");
			
			// Exactly 60 seconds still shows as "60 seconds". The tiers below also include their
			// upper bound.
			if(ti<=60){
                int diff = (int) Math.floor(ti);
                if(diff==1){ key = diff + " " + secondString; }
                else { key = diff + " " + secondsString; }
            }
            else{
                // Example: ti = 125 gives diff 2 and secs 5, which reads as "2 minutes and 5
                // seconds".
                if(ti<=3600){
                    int diff = (int) Math.floor(ti / 60);
                    int secs = (int) Math.floor(ti - (diff * 60));
                    String minStr = minutesString;
                    String secStr = secondsString;
                    if(diff==1) { minStr = minuteString; };
                    if(secs==1) { secStr = secondString; };
                    if(secs > 0){ key = diff + " " + minStr + " and " + secs + " " + secStr; }
                    else{ key = diff + " " + minStr; }
                }
                else {
                    // Example: ti = 3725 gives diff 1 and mins 2, which reads as "1 hour and 2
                    // minutes". Leftover seconds are dropped.
                    if (ti <= 86400) {
                        int diff = (int) Math.floor((ti / 60) / 60);
                        int mins = (int) Math.floor((ti - ((diff * 60) * 60)) / 60);
                        String hrStr = hoursString;
                        String minStr = minutesString;
                        if(diff==1){hrStr = hourString;}
                        if(mins==1){minStr = minuteString;}

                        if(mins > 0){ key = diff + " " + hrStr + " and " + mins + " " + minStr; }
                        else{ key = diff + " " + hrStr; }

                    } else {
                        // 31536000 is 365 days in seconds. Example: ti = 90000 gives 1 day and 1
                        // hour.
                        if (ti < 31536000) {
                            int diff = (int) Math.floor((((ti / 60) / 60) / 24));
                            int hours = (int) Math.floor(((ti - (((diff * 60) * 60) * 24)) / 60) / 60);
                            String dayStr = daysString;
                            String hrStr = hoursString;
                            if(diff==1) {dayStr = dayString;};
                            if(hours==1) {hrStr = hourString;};
                            if(hours > 0){ key = diff + " " + dayStr + " and " + hours + " " + hrStr; }
                            else { key = diff + " " + dayStr; }
                        } else {
                            // This counts whole 365-day years. One year gives "over a year" and
                            // two or more give "over N years". These English words are not looked
                            // up.
                            int diff = (int) Math.floor(((((ti / 60) / 60) / 24)/365));
                            if(diff>1){ key = "over " +diff+ " " + yearsString;}
                            else{ key = "over a " +yearString;}

                        }

                    }

                }
            }

            // Under ten seconds, the computed text is replaced by "a moment", so the result reads
            // "a moment ago".
            if(ti<10){ key = DataHelper.getDatabaseString("a moment"); }
            key = DataHelper.getDatabaseString("Last Updated : ") + key + " ago";
            }
		return key;
	}
	
    
    
    /**
     * Always formats with the UK locale, in the device's default time zone.
     */
    public static String getTimeStamp(long timeMillis){
    	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.UK);
        String out = formatter.format(new Date(timeMillis));
        // Pattern ZZZ gives an offset such as "+0100". Splitting off its last two characters turns
        // it into "+01:00".
        return out.substring(0, out.length()-2) + ":" + out.substring(out.length()-2);
    }
    
    /**
     * Does the same as the long overload, but takes the instant from the Calendar and uses the
     * default locale.
     */
    public static String getTimeStamp(Calendar inCal){
    	
    	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.getDefault());
        String ts = formatter.format(new Date(inCal.getTimeInMillis()));
        ts = ts.substring(0, ts.length()-2) + ":" + ts.substring(ts.length()-2);
        
        return ts;
    }
    
    /**
     * Reads only the first 19 characters (yyyy-MM-ddTHH:mm:ss), so any fraction or offset is
     * ignored. The time is taken as local time in the default zone.
     */
    public static Calendar getCalFromString(String inString){
    	
    	Date date;
    	Calendar cal;
    	
    	try {
    		// Null or empty input gives the current time rather than null. A parse failure gives
    		// null, and a non-empty string needs at least 19 characters.
    		if(inString != null && !inString.equals("")){
		    	DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
		        date = formatter.parse(inString.substring(0, 19));
		        cal = Calendar.getInstance();
		        cal.setTime(date);
		        
		        return cal;
    		}
    		else {
    			cal = Calendar.getInstance();    			    			
    			return cal;
    		}
    	} catch (ParseException e) {
    		e.printStackTrace();
    		cal = null;
    		return cal;
    	}
    	
    }
    
    /**
     * Unlike getCalFromString, this parses the whole string, including milliseconds and a zone, so
     * the instant reflects the zone in the text. Null or empty input gives the current time, and a
     * parse failure gives null.
     */
    public static Calendar getCalFromStringIncludeTimeZone(String inString){
    	
    	Date date;
    	Calendar cal;
    	
    	try {
    		if(inString != null && !inString.equals("")){
		    	DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz",Locale.getDefault());
		        date = formatter.parse(inString);
		        cal = Calendar.getInstance();
		        cal.setTime(date);
		        // Changing the zone after setTime keeps the parsed instant and only changes how
		        // fields such as the hour read, now in the device zone.
		        cal.setTimeZone(TimeZone.getDefault());
		        
		        return cal;
    		}
    		else {
    			cal = Calendar.getInstance();    			    			
    			return cal;
    		}
    	} catch (ParseException e) {
    		e.printStackTrace();
    		cal = null;
    		return cal;
    	}
    	
    }
    
    /**
     * Returns the new event's row id, or -1 if anything in the inserts throws. status goes into
     * eventStatus as given. A value of -1 in needReminder or needMailService skips the reminder or
     * attendee insert.
     */
    public static long pushAppointmentsToCalender(Activity curActivity, String title, String addInfo, String place, 
    						int status, long startDate, long endDate,int needReminder,int needMailService)
    {
        /***************** Event: note(without alert)
        *******************/

        String eventUriString = "content://com.android.calendar/events";
        ContentValues eventValues = new ContentValues();
        long eventID;

        try{
            // API level 8 and up use the com.android.calendar authority. Older levels use the
            // plain calendar authority.
            if (Build.VERSION.SDK_INT >= 8) {
                    eventUriString = "content://com.android.calendar/events";
            } else {
                    eventUriString = "content://calendar/events";
            }

            eventValues.put("calendar_id", 1); // id, We need to choose from
                                                                                    // our mobile for primary
                                                                                    // its 1
            eventValues.put("title", title);
            eventValues.put("description", addInfo);
            eventValues.put("eventLocation", place);

            eventValues.put("dtstart", startDate);
            eventValues.put("dtend", endDate);
            eventValues.put("eventStatus", status); 
            eventValues.put("hasAlarm", 1); //	0 for false, 1 for true. 

            eventValues.put("eventTimezone", TimeZone.getDefault().getID());

            Uri eventUri = curActivity.getApplicationContext().getContentResolver().insert(Uri.parse(eventUriString), eventValues);
            // The provider returns the new row's URI, and its last segment is the numeric event id
            // that the reminder and attendee rows refer to.
            eventID = Long.parseLong(eventUri.getLastPathSegment());

            // The reminder fires 5 minutes before the start, whatever non -1 value needReminder
            // has.
            if (needReminder != -1) {
                    /***************** Event: Reminder(with alert) Adding reminder to event
                    *******************/

                    String reminderUriString = "content://com.android.calendar/reminders";

                    ContentValues reminderValues = new ContentValues();

                    reminderValues.put("event_id", eventID);
                    reminderValues.put("minutes", 5); // Default value of the system. Minutes is a integer
                    reminderValues.put("method", 1); // Alert Methods: Default(0), Alert(1), Email(2) SMS(3)

                    curActivity.getApplicationContext().getContentResolver().insert(Uri.parse(reminderUriString), reminderValues);
            }

            // A single attendee row with fixed name, email and status values is added; no
            // parameter feeds these fields.
            if (needMailService != -1) {
                    /***************** Event: Meeting(without alert) Adding Attendees to the meeting
                    *******************/

                    String attendeuesesUriString = "content://com.android.calendar/attendees";

                    /********
                     * To add multiple attendees need to insert ContentValues multiple times
                     ***********/
                    ContentValues attendeesValues = new ContentValues();

                    attendeesValues.put("event_id", eventID);
                    attendeesValues.put("attendeeName", "Alex"); // Attendee Name
                    attendeesValues.put("attendeeEmail", "alex.m@mail.example"); // Attendee E-mail
                    attendeesValues.put("attendeeRelationship", 0); // Relationship_Attendee(1), Relationship_None(0),
                                                                                                                    //Organizer(2), Performer(3), Speaker(4)
                    attendeesValues.put("attendeeType", 0); // None(0), Optional(1), Required(2), Resource(3)
                    attendeesValues.put("attendeeStatus", 0); // NOne(0), Accepted(1), Decline(2), Invited(3), Tentative(4)

                    curActivity.getApplicationContext().getContentResolver().insert(Uri.parse(attendeuesesUriString), attendeesValues);
            }

            }
            catch(Exception e)
            {
                // A failure after the event row was inserted still returns -1, and that row stays
                // in the calendar.
                eventID=-1;
            }

            return eventID;
        }
}
