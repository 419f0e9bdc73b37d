/*
 * Fetches calendar entries for one calendar type and date range, and caches them on the
 * application object. callCalendarService checks the service details for an ssoHost. If one is
 * present it hands the request to an SSO helper. If not, it builds a dom4j XML request, sends it
 * through ServiceConnect, turns the response maps into CalendarItem objects and stores them under
 * a key made from the type and the start time. getDateString and convertDateString convert between
 * Date and the string formats of DateHelper, and getStartMonday and getEndSunday compute week
 * bounds for a request.
 */
package com.pelnobex.campusm.util;

import android.app.Activity;

import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class CalendarHelper {
	
	/**
	 * calType serves both as the service name passed to the app and as the calType value in the
	 * request. start and end are sent as timestamp strings. Results are not returned; they go into
	 * app.calendarItems. Any exception in the direct-request path is caught and printed.
	 */
	public static void callCalendarService(Activity SetupStore,String calType,Date start,Date end){

		
		cmApp app = (cmApp)SetupStore.getApplicationContext();
		
		// The listener's callbacks all have empty bodies, so nothing here reacts to what the SSO
		// helper reports.
		SSOWebServiceHelper ssoHelper = new SSOWebServiceHelper(new SSOWebServiceListener() {
			
			@Override
			public void ssoWebViewLoadURL(String url) {
				
			}
			
			@Override
			public void setSSOURL(String url) {
				
			}
			
			@Override
			public void handelError(String aErrorMessage, String title) {
				
				
			}
			
			@Override
			public void finishedWebPageAuthorising() {
				
			}
			
			@Override
			public void finishedParsingData(HashMap<String, Object> result) {
			}
		},SetupStore);
		
		String SNAME = calType;
		// The service details are looked up under the calendar type, so each calendar type needs
		// its own service entry in the app.
		HashMap<String,String> sDetail = app.getDetailsForService(SNAME);
		
		if(sDetail.containsKey("ssoHost"))
		{
			// With an ssoHost configured, the SSO helper does the fetch, and none of the parsing
			// below runs for this call.
			ssoHelper.callSSORetrieveCalendar(SNAME,calType,CalendarHelper.getDateString(start),CalendarHelper.getDateString(end),3);			
		}
		else 
		{

			//Call a basic webservice
			
			try
			{
				HashMap<String,Object> serviceResults;
				
				HashMap<String,String> credentials = app.getCredentialsForService(SNAME,SetupStore);
				
				// If the app returns no credentials, the method ends without sending a request or
				// changing the cache.
				if(credentials != null)
				{
					HashMap<String,String> credDetails = app.getDetailsForService(SNAME);
					
					ServiceConnect sc = new ServiceConnect();
					Document document = DocumentHelper.createDocument();
					// The root element is retrieveCalendar in the default namespace, so its child
					// elements written by NetworkHelper share that namespace.
					Namespace ns = new Namespace("","http://campusm.gw.com/campusm");
					QName qn = new QName("retrieveCalendar", ns);
					Element root = document.addElement( qn );
		            NetworkHelper.createdom4jElementWithContent(root,"username", credentials.get("username"));
		            NetworkHelper.createdom4jElementWithContent(root,"password", credentials.get("password"));
		            NetworkHelper.createdom4jElementWithContent(root,"calType", calType);
		            NetworkHelper.createdom4jElementWithContent(root,"start", CalendarHelper.getDateString(start));
		            NetworkHelper.createdom4jElementWithContent(root,"end", CalendarHelper.getDateString(end));
		            
					// The proxy fields come straight from the service details; a missing key
					// leaves the field null.
					sc.app = app;
					sc.dom4jpayload = document;
					sc.proxyAddress = credDetails.get("proxyAddress");
					sc.proxyKey = credDetails.get("proxyKey");
					sc.proxyUrl = credDetails.get("proxyUrl");
					sc.uniProxy = true;
					
					// Basic auth is set only when both authUser and authPass exist; with one of
					// them missing, neither is set.
					if(credDetails.get("authUser") != null && credDetails.get("authPass") != null){
						sc.basicAuthUser = credDetails.get("authUser");
						sc.basicAuthPassword = credDetails.get("authPass");
					}
					
					if(credDetails.containsKey("serviceURL") && !credDetails.get("serviceURL").equals("")){ sc.url = credDetails.get("serviceURL"); }
					else{ sc.url = app.defaults.getProperty("baseURL") + "/retrieveCalendar"; }
							
					serviceResults = sc.callService();
					
					// Only a response with neither faultstring nor returnStatus reaches the
					// parsing branch, so fault and status replies leave the cache as it was.
					if(serviceResults.get("faultstring") != null) //if we have a fault 
					{
					}
					else
					{
						if(serviceResults.get("returnStatus") != null) //if we have an error code
						{
							
							serviceResults = (HashMap)serviceResults.get("returnStatus");
							if(serviceResults.get("type").equals("E"))
							{
								if(serviceResults.get("desc").equals("Not authorised"))
								{
								}
								else
									if(serviceResults.get("desc").equals("password is empty"))
									{
									}
							}
							else
								if(serviceResults.get("type").equals("I"))
											{
											}
								
								else
									if(serviceResults.get("type").equals("S"))
									{
									}
						} 
						else //we have a genuine response - process
						{
							// The calendar node can come back in two shapes. A list means several
							// entries, each a map of fields. A single map holds one entry under
							// "calitem".
							Object tmpCalView = ((HashMap)serviceResults.get("retrieveCalendarResponse")).get("calendar");
							
							ArrayList<CalendarItem> items = new ArrayList<CalendarItem>();
							
							if (tmpCalView instanceof ArrayList<?>) 
							{
								ArrayList tmpItemList = (ArrayList)tmpCalView;

								for(int i=0;i<tmpItemList.size();i++)
								{
									HashMap<String,String> table = (HashMap<String,String>)tmpItemList.get(i);
									
									CalendarItem item = new CalendarItem();
									// Date fields go through convertDateString, so an unparseable
									// value leaves that date null and a missing or empty one
									// becomes the current time.
									item.setCalDate(convertDateString(table.get("calDate")));
									
									// Each item records the requested calendar type rather than a
									// value from the response.
									item.setCalendarName(calType); 
									item.setDesc1(table.get("desc1"));
									item.setDesc2(table.get("desc2"));
									item.setDesc3(table.get("desc3"));
									item.setDuration(table.get("duration"));
									item.setDurationUnit(table.get("durationUnit"));
									item.setEnd(convertDateString(table.get("end")));
									item.setLegendCol(table.get("legendCol"));
									item.setLocAdd1(table.get("locAdd1"));
									item.setLocAddPostCode(table.get("locAddPostCode"));
									item.setLocCode(table.get("locCode"));
									item.setLocWorkTel(table.get("locWorkTel"));
									item.setStart(convertDateString(table.get("start")));
									item.setTeacherEmail(table.get("teacherEmail"));
									item.setTeacherName(table.get("teacherName"));
									item.setEventRef(table.get("eventRef"));
									item.setRefDate(table.get("refDate"));

							        
							        items.add(item);
								}

							} 
							else 
								if(tmpCalView instanceof HashMap<?,?>)
								{
									tmpCalView = (HashMap)tmpCalView;
									// With a single entry, the field map is nested one level
									// deeper, under "calitem", than the list elements are.
									HashMap<String,String> table = (HashMap<String,String>)((HashMap<?,?>) tmpCalView).get("calitem");
									
									CalendarItem item = new CalendarItem();
									item.setCalDate(convertDateString(table.get("calDate")));
									item.setCalendarName(calType); 
									item.setDesc1(table.get("desc1"));
									item.setDesc2(table.get("desc2"));
									item.setDesc3(table.get("desc3"));
									item.setDuration(table.get("duration"));
									item.setDurationUnit(table.get("durationUnit"));
									item.setEnd(convertDateString(table.get("end")));
									item.setLegendCol(table.get("legendCol"));
									item.setLocAdd1(table.get("locAdd1"));
									item.setLocAddPostCode(table.get("locAddPostCode"));
									item.setLocCode(table.get("locCode"));
									item.setLocWorkTel(table.get("locWorkTel"));
									item.setStart(convertDateString(table.get("start")));
									item.setTeacherEmail(table.get("teacherEmail"));
									item.setTeacherName(table.get("teacherName"));
									
									item.setEventRef(table.get("eventRef"));
									item.setRefDate(table.get("refDate"));

							        items.add(item);
								}
							
							// The cache key pairs the type with the start instant in milliseconds.
							// For example, calType "T" and a start of 1000 ms give "T:1000", so
							// each week or range of a type gets its own entry.
							String key = calType +":"+start.getTime();
							
							// This time is stored as the entry's last-updated value, which
							// DateHelper.getDateDiff can turn into an age text.
							long ludDate = new Date().getTime();
							
							// Check-in reminders are refreshed only when the current profile has a
							// menu item with code "AM".
							if(app.dh.haveMenuItemWithCode(app.profileId,"AM") )
							{
								app.updateCalCheckInReminder(key, calType, items);
							}
							
							//put items in to the calendarList
							app.calendarItems.put(key,items);
							// The items and their update time are written under the same key, and
							// then the whole cache state is saved.
							app.calendarItemsLUD.put(key,ludDate);
							app.saveCalItemsState();
						}
						
					}
				}
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
		}//end else
	}
	
	/**
	 * Formats the date with the device's default time zone through DateHelper.getTimeStamp, giving
	 * a string with a colon in its offset.
	 */
	public static String getDateString(Date date)
	{
		Calendar cal = Calendar.getInstance();
		
		cal.setTime(date);
		
		return DateHelper.getTimeStamp(cal);
	}
	
	/**
	 * Returns null when parsing fails. On a parse error DateHelper returns a null Calendar, and
	 * the getTime call on it throws; that exception is caught here. A null or empty string gives
	 * the current time instead.
	 */
	public static Date convertDateString(String dateString)
	{
		Date time = null;
		try 
		{
			time = DateHelper.getCalFromStringIncludeTimeZone(dateString).getTime();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return time;
	}
	
    /**
     * Clears the time to midnight and then moves to the Monday of the same calendar week. The week
     * starts on Monday, so a Sunday moves back to the Monday before it.
     */
    public static Date getStartMonday(Date refDate)
    {
        Calendar ref = Calendar.getInstance();
        ref.setTime(refDate);

        // The first day of the week is set before DAY_OF_WEEK, so that setting Monday resolves
        // inside a Monday-first week.
        Calendar monday = Calendar.getInstance();
        monday.setFirstDayOfWeek(Calendar.MONDAY);
        monday.setTime(ref.getTime());
        monday.set(Calendar.HOUR_OF_DAY, 00);
        monday.set(Calendar.MINUTE, 00);
        monday.set(Calendar.SECOND, 00);
        monday.set(Calendar.MILLISECOND, 00);
        monday.set(Calendar.DAY_OF_WEEK,Calendar.MONDAY);

        return monday.getTime();
    }
    
    /**
     * Adds seven calendar days, so a Monday-midnight start from getStartMonday gives the following
     * Monday at midnight rather than a Sunday.
     */
    public static Date getEndSunday(Date startDate)
    {
    	Calendar end = Calendar.getInstance();
    	end.setTime(startDate);
    	
    	end.add(Calendar.DAY_OF_MONTH, 7);
    	
    	return end.getTime();
    }
    
	
	
}
