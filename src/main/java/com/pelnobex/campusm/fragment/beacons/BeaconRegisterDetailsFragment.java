/*
 * Shows the details of a class session and lets the user check in to it. The arguments supply a
 * CalendarData, a CalendarItem, or both, plus a check-in method; whichever data is present is
 * handed to a nested CalendarDetail fragment for display. performCheckIn builds an
 * AttendanceQueueItem from the session and the last known location, shows a blocking progress
 * dialog and, if the network is up, sends the item on a worker thread. onAfterSubmission runs on
 * the main thread, reached through the shared Handler. It stores the item, adds a queue entry if
 * sending failed, then closes the screen.
 */
package com.pelnobex.campusm.fragment.beacons;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.fragment.CalendarDetail;
import com.pelnobex.campusm.object.AttendanceAutoCheckInPreference;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.object.queue.QueueItem;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.beacon.BeaconServiceHelper;

import java.io.Serializable;
import java.util.HashMap;

/*
 * 
 *  Fragment to show beacon class details
 * 
 */
public class BeaconRegisterDetailsFragment extends Fragment{

	// provided arguments
	public static final String ARG_CALENDAR_DATA = "_calItem";
	public static final String ARG_CALENDAR_ITEM = "_calData";
	public static final String ARG_CHECKIN_METHOD = "_checkInMethod";
	
	// calendar source defaults
	public static final int SOURCE_TIMETABLE_CACHE = 0;
	public static final int SOURCE_TIMETABLE_WEBSERIVCE = 1;
	
	private CalendarData calendarData;
	private CalendarItem calendarItem;
	
	private cmApp app;
	private View v;
	
	private ProgressDialog progressDialog;
	
	/**
	 * Stays -1 when there are no arguments; otherwise it is read from ARG_CHECKIN_METHOD, with 3
	 * used when that key is absent.
	 */
	private int checkInMethod = -1;
	
	/**
	 * Created in onCreateView on the main thread, so the worker's posts run onAfterSubmission on
	 * the main thread.
	 */
	private Handler handler;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		super.onCreateView(inflater, container, savedInstanceState);
		v = inflater.inflate(R.layout.fragment_ibeacon_registration_class_details, container, false);
		app = ((cmApp)getActivity().getApplication());
		
		
		this.handler = new Handler();
		
		if(getArguments() != null){
			if(getArguments().containsKey(ARG_CALENDAR_DATA)){
				calendarData = (CalendarData) getArguments().getSerializable(ARG_CALENDAR_DATA);
				
			}
			
			if(getArguments().containsKey(ARG_CALENDAR_ITEM)){
				calendarItem = (CalendarItem) getArguments().getSerializable(ARG_CALENDAR_ITEM);
				
			}
			
			checkInMethod = getArguments().getInt(ARG_CHECKIN_METHOD, 3);
		}
		
		
		// The nested detail view is built only when at least one data source was supplied.
		if(calendarData != null || calendarItem != null){
			applyData();
			
		}
		
		
		v.findViewById(R.id.btnCheckIn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				performCheckIn();
					
				
			}
		});
		
		
		// Required for onCreateOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true);
		
		return v;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		inflater.inflate(R.menu.beacon, menu);
		
		MenuItem batteryMenuItem = menu.findItem(R.id.batteryInfo);
		// A tap calls navigate(44, null) on the host activity, which must be a FragmentHolder for
		// the cast to succeed; returning true consumes the tap.
		batteryMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				
				
				((FragmentHolder)getActivity()).navigate(44, null);
				
				return true;
			}
		});
		
	}
	
	private void applyData(){
		Bundle calendarDetailFragmentBundle = new Bundle();
		
		
			
			// When both sources are present, both are passed on: the CalendarData id under
			// _CALENDARID and the CalendarItem under calendarItems.
			if(calendarData != null){
				calendarDetailFragmentBundle.putSerializable("_CALENDARID", calendarData.getId());
				
			}
			
			if(calendarItem != null){
				calendarDetailFragmentBundle.putSerializable("calendarItems", calendarItem);
			}
		
		calendarDetailFragmentBundle.putSerializable("_ISSUBFRAG", true);

		CalendarDetail calendarDetail = new CalendarDetail();
		
		calendarDetail.setArguments(calendarDetailFragmentBundle);
		
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		
		// replace keeps a single CalendarDetail in fvContent, even if applyData runs again.
		ft.replace(R.id.fvContent, calendarDetail);
		ft.commit();

	}
	
	private void performCheckIn(){
		
		// Without a current location, the check-in is sent with coordinates 0 and 0 and a
		// precision of -1.
		double latitude = 0;
		double longitude = 0;
		int locationPrecision = -1;
		
		if(cmApp.currentLocation != null){
			latitude = cmApp.currentLocation.getLatitude();
			longitude = cmApp.currentLocation.getLongitude();
			locationPrecision = -1;
		}
		
		
		if(cmApp.currentLocation != null){
			latitude = cmApp.currentLocation.getLatitude();
			longitude = cmApp.currentLocation.getLongitude();
			// Accuracy in meters is floored to an int, so 12.7 becomes 12.
			locationPrecision = (int) Math.floor(cmApp.currentLocation.getAccuracy());
		}
		
		String locRef = null;
		String eventRef = null;
		long startDate = -1;
		long endDate = -1;
		String title = null;
		String locationName = null;
		
		
		
		// CalendarData wins when both are present; with neither, the references and title stay
		// null and both dates stay -1.
		if(calendarData != null){
			locRef = calendarData.getLocRef();
			eventRef = calendarData.getEventRef();
			startDate = calendarData.getStartDate();
			endDate = calendarData.getEndDate();
			title = calendarData.getTitle();
			locationName = calendarData.getLocationName();
			
		}else if(calendarItem != null){
			locRef = calendarItem.getLocCode();
			eventRef = calendarItem.getEventRef();
			// getTime converts the start and end to epoch milliseconds, matching the long dates in
			// CalendarData.
			startDate = calendarItem.getStart().getTime();
			endDate = calendarItem.getEnd().getTime();
			title = calendarItem.getDesc1();
			locationName = calendarItem.getLocAdd1();
		
		}
		
		// check type 1 = check in
		final AttendanceQueueItem item = new AttendanceQueueItem(app.profileId,
				app.personId, app.defaults.getProperty("orgCode"),
				1, System.currentTimeMillis(),
				checkInMethod, locRef, app.deviceToken, latitude, longitude,
				eventRef, startDate, endDate, title, false, true, endDate,
				locationPrecision, title, locationName, startDate, endDate, false);
		
		// Stores an auto check-in preference of 1 for this profile before sending, whether or not
		// the send later succeeds.
		AttendanceAutoCheckInPreference setPref = new AttendanceAutoCheckInPreference(app.profileId, 1);
		
		app.dh.setAutoCheckInPreference(setPref);
		
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle("Checking in");
		progressDialog.setMessage(DataHelper.getDatabaseString("Please wait..."));
		// Not cancelable, so the user waits until onAfterSubmission dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.show();
	
		
		// When offline, the item goes straight to onAfterSubmission as a failure, on the current
		// thread.
		if(NetworkHelper.isNetworkConnected(getActivity())){
			Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					// The network send runs off the main thread, and its result is posted back
					// through handler.
					final boolean success = BeaconServiceHelper.sendCheckInOutServicePayload(getActivity(), item);
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							onAfterSubmission(success, item);
						}
					});
					
				}
			});
			thread.start();
		}else{
			onAfterSubmission(false, item);
			
		}
		
	}
	
	
	private void onAfterSubmission(boolean success, AttendanceQueueItem item){
		
		// The two flags are always opposite: a failed send is marked as queued, a successful one
		// as uploaded.
		item.setUploaded(success);
		item.setWasQueued(!success);
		
		// The item is saved in both cases, and its returned row id is what the queue entry below
		// refers to.
		long itemId = app.dh.insertAttendanceQueueItem(item);
		
		
		// Only failed sends get a queue entry, which points at the saved item's id narrowed to
		// int.
		if(!success){
			// queue type 1 = attendance
			QueueItem queueItem = new QueueItem(1, (int) itemId, System.currentTimeMillis());
			
			app.dh.insertQueueItem(queueItem);
		}
		
		// The fragment may have been detached by the time the worker finishes; the item is still
		// stored above, but the dialog and navigation steps are skipped.
		if(getActivity() == null){
			return;
		}
		
		progressDialog.dismiss();
		
		// Leaves this screen after every submission, successful or not.
		getActivity().onBackPressed();
	}
	
	
	
	/*
	 * 
	 *  Data object of calendar item
	 *  at the moment this just contains
	 *  the data displayed on the page
	 *  and necessary data for sending
	 *  check in to web service
	 */
	public static class CalendarData implements Serializable{
		private static final long serialVersionUID = -5183936215713067664L;
		private int id;
		private String title;
		private long startDate;
		private long endDate;
		private String teacherName;
		private String teacherEmail;
		private String locationName;
		private String locationTelephone;
		/**
		 * The constructor never sets the coordinates; only the setters fill them.
		 */
		private double locationLatitude;
		private double locationLongitude;

		private String eventRef;
		private String locRef;

	
		/**
		 * Parse errors are printed and leave defaults: a bad id keeps 0, a bad start skips parsing
		 * the end so both stay 0, and a bad end keeps the parsed start.
		 */
		public CalendarData(HashMap<String, String> calItem){
			
			try{
			id = Integer.parseInt(calItem.get("id"));
			}catch(Exception e){
				e.printStackTrace();
			}
			
			title = calItem.get("desc1");
			try{
				startDate = Long.parseLong(calItem.get("start"));
				endDate = Long.parseLong(calItem.get("end"));
			}catch(Exception e){
				e.printStackTrace();
			}
			
			teacherName = calItem.get("teacherName");
			teacherEmail = calItem.get("teacherEmail");
			locationName = calItem.get("locAdd1");
			locationTelephone = calItem.get("locWorkTel");
			
			eventRef = calItem.get("eventRef");
			locRef = calItem.get("locCode");
			
			
		}
		
		public int getId() {
			return id;
		}
		public void setId(int id) {
			this.id = id;
		}
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public long getStartDate() {
			return startDate;
		}
		public void setStartDate(long startDate) {
			this.startDate = startDate;
		}
		public long getEndDate() {
			return endDate;
		}
		public void setEndDate(long endDate) {
			this.endDate = endDate;
		}
		public String getTeacherName() {
			return teacherName;
		}
		public void setTeacherName(String teacherName) {
			this.teacherName = teacherName;
		}
		public String getTeacherEmail() {
			return teacherEmail;
		}
		public void setTeacherEmail(String teacherEmail) {
			this.teacherEmail = teacherEmail;
		}
		public String getLocationName() {
			return locationName;
		}
		public void setLocationName(String locationName) {
			this.locationName = locationName;
		}
		public String getLocationTelephone() {
			return locationTelephone;
		}
		public void setLocationTelephone(String locationTelephone) {
			this.locationTelephone = locationTelephone;
		}
		public double getLocationLatitude() {
			return locationLatitude;
		}
		public void setLocationLatitude(double locationLatitude) {
			this.locationLatitude = locationLatitude;
		}
		public double getLocationLongitude() {
			return locationLongitude;
		}
		public void setLocationLongitude(double locationLongitude) {
			this.locationLongitude = locationLongitude;
		}
		public String getEventRef() {
			return eventRef;
		}
		public void setEventRef(String eventRef) {
			this.eventRef = eventRef;
		}
		public String getLocRef() {
			return locRef;
		}
		public void setLocRef(String locRef) {
			this.locRef = locRef;
		}
	
		
		

	}
	

}
