/*
 * Drives an attendance check-in screen that either shows the current check-in with a check-out
 * button, or builds a sorted list of nearby classes and rooms for the user to pick. While beacons
 * are deployed and usable, each newly seen beacon is looked up in three stages on background
 * threads: the timetable cache, then the location cache, then a room-calendar web service. Each
 * stage posts its rows back through the main-thread handler. When beacons are not usable, active
 * timetable entries are listed instead, checked against GPS distance when picked. The shared lists
 * detectedBeacons and classItems are changed only on the main thread. A 500 ms loop re-evaluates
 * which panel is visible, and a 10 s loop drops rows not refreshed for two minutes.
 */
package com.pelnobex.campusm.fragment.beacons;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.calendar.CalendarRootPageData;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.dialog.BeaconAboutDialog;
import com.pelnobex.campusm.dialog.BeaconClassDialog;
import com.pelnobex.campusm.listener.OnBeaconInRangeListener;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.object.queue.QueueItem;
import com.pelnobex.campusm.service.UploadQueueService;
import com.pelnobex.campusm.util.CalendarHelper;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.DateHelper;
import com.pelnobex.campusm.util.LocationHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.beacon.BeaconServiceHelper;
import com.pelnobex.campusm.util.cmGPSListener;
import com.pelnobex.councilm.object.LocationBeacon;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * The beacon listener and GPS run between onResume and onPause, while the handler loops run from
 * onCreateView until onDestroyView.
 */
public class BeaconRegisterFragment extends Fragment {

	private LinearLayout llScanner;
	private LinearLayout llBlocker;
	private TextView tvBlockerTitle;
	private ScrollView svCheckedIn;
	private ScrollView svBluetoothDisabled;
	private ScrollView svBluetoothIncompatible;
	private ScrollView svGPSDisabled;
	private Button btnBluetoothSettings;
	private Button btnBatterySetting;
	private Button btnGPSSettings;
	private ListView lvList;
	private ClassAdapter adapter;
	/**
	 * Beacons already seen; only a beacon missing from this list starts the lookup chain. Entries
	 * leave when their row expires or on check out, so a later sighting looks the beacon up again.
	 */
	private ArrayList<Beacon> detectedBeacons = new ArrayList<Beacon>();
	/**
	 * Backing list of ClassAdapter, kept sorted by ClassComparator. Background threads build rows
	 * in their own lists and post them here, so every change happens on the main thread.
	 */
	private ArrayList<ClassItem> classItems = new ArrayList<ClassItem>();
	private ImageView ivPulse; 
	private Button btnBeaconInfo;
	private Button btnClassInfo;
	private Button btnCheckOut;
	private TextView tvEmptyMessage;
	private TextView tvCheckedInHeading;
	private TextView tvCheckedInTitle;
	private TextView tvCheckedInSubtitle;
	private TextView tvCheckedInWarning;
	private cmApp app;

	/**
	 * Stops the 10 s pruning loop from being scheduled more than once; onDestroyView clears it
	 * after cancelling the handler callbacks, so a new view schedules it again.
	 */
	private boolean setupHandlerTimeout = false;
	private View v;
	private Handler handler;
	public static final String DEBUG_SP_CHECKIN_TIME = "_debugCheckInTime";
	public static final String DEBUG_SP_CHECKIN_TITLE = "_debugCheckInTitle";
	/**
	 * Used only on the main thread; background lookups create their own formatter because
	 * SimpleDateFormat is not thread-safe.
	 */
	private SimpleDateFormat sdf;
	
	/**
	 * Metres, compared with the result of Location.distanceTo; "attendanceGPSWarnDistance"
	 * overrides it.
	 */
	private long gpsWarningDistance = 200;
	private String dateFormat = "HH:mm";
	
	/**
	 * Inflates the layout, binds the views, reads display and distance settings, wires list clicks
	 * and buttons, creates the beacon listener (registered later in onResume), and starts the 500
	 * ms UI loop.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		app = (cmApp)getActivity().getApplication();
		// Created on the main thread, so every runnable posted here runs on the main looper; all
		// list changes rely on this.
		handler = new Handler();
		
		v = inflater.inflate(R.layout.fragment_beacon_attendence,container,false);
		llScanner = (LinearLayout) v.findViewById(R.id.llScanner);
		llBlocker = (LinearLayout) v.findViewById(R.id.llBlocker);
		svCheckedIn = (ScrollView) v.findViewById(R.id.svCheckedIn);
		svBluetoothDisabled = (ScrollView) v.findViewById(R.id.svBluetoothDisabled);
		svBluetoothIncompatible = (ScrollView) v.findViewById(R.id.svBluetoothIncompatible);
		svGPSDisabled = (ScrollView) v.findViewById(R.id.svGPSDisabled);
		btnBluetoothSettings = (Button) v.findViewById(R.id.btnBluetoothSettings);
		btnBatterySetting = (Button) v.findViewById(R.id.btnBattery);
		btnGPSSettings = (Button) v.findViewById(R.id.btnGPSSettings);
		lvList = (ListView) v.findViewById(R.id.lvList);
		ivPulse = (ImageView) v.findViewById(R.id.ivPulse);
		
		btnBeaconInfo = (Button) v.findViewById(R.id.btnWhereMyRoomAt);
		btnClassInfo = (Button) v.findViewById(R.id.btnWhereMyClassAt);
		btnCheckOut = (Button) v.findViewById(R.id.btnCheckout);
		
		tvCheckedInHeading = (TextView) v.findViewById(R.id.tvCheckedInHeader);
		tvCheckedInTitle = (TextView) v.findViewById(R.id.tvCheckedInTitle);
		tvCheckedInSubtitle = (TextView) v.findViewById(R.id.tvCheckedInSubtitle);
		tvCheckedInWarning = (TextView) v.findViewById(R.id.tvCheckedInWarning);
		
		tvBlockerTitle = (TextView) v.findViewById(R.id.tvBlockerTitle);
		tvEmptyMessage = (TextView) v.findViewById(R.id.tvEmptyMessage);
		
		tvCheckedInHeading.setText(DataHelper.getDatabaseString("You are checked in"));
		tvCheckedInWarning.setText(DataHelper.getDatabaseString("No internet connection. Your Check In will be uploaded the next time you have an internet connection."));
		
		// "calendarTimeFormat" replaces the "HH:mm" pattern used for every time range on this
		// screen.
		if(app.defaults.get("calendarTimeFormat") != null){
			dateFormat = (String) app.defaults.get("calendarTimeFormat");
		}else {
			dateFormat = "HH:mm";
		}
		sdf = new SimpleDateFormat(dateFormat,Locale.UK);
		
		// If the value is not a whole number, parsing throws and the 200 m default stays.
		if(app.defaults.containsKey("attendanceGPSWarnDistance")){
			try{
				gpsWarningDistance = Long.parseLong((String) app.defaults.get("attendanceGPSWarnDistance"));
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		// Assumes the pulse image's drawable is an AnimationDrawable; anything else fails this
		// cast.
		AnimationDrawable anim = (AnimationDrawable) ivPulse.getDrawable();
		anim.start();

		//Setup ListView
		adapter = new ClassAdapter();
		lvList.setAdapter(adapter);
		// The row's order type decides which details screen opens and which data it receives.
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions map straight to classItems, as in ClassAdapter.getItem.
				final ClassItem classItem = classItems.get(position);
				// Cached timetable rows are reloaded by calId and passed as CalendarData.
				if(classItem.getOrderType() == ClassItem.TYPE_TIMETABLE_CACHE){
					Bundle args = new Bundle();
					
					HashMap<String, String> data = app.dh.getTimetableItem(classItem.getCalId());
					args.putSerializable("_calItem", new BeaconRegisterDetailsFragment.CalendarData(data));
					((FragmentHolder)getActivity()).navigate(39, args);
				}else if(classItem.getOrderType() == ClassItem.TYPE_TIMETABLE_SERVICE){
					// Service rows already carry the CalendarItem built from the web service
					// response, so it is passed directly with check-in method 8.
					Bundle args = new Bundle();
					
					args.putSerializable("_calData", classItem.getCalendarItem());
					args.putInt("_checkInMethod", 8);
					((FragmentHolder)getActivity()).navigate(39, args);
				}else if(classItem.getOrderType() == ClassItem.TYPE_LOCATION_CACHE){
					// Location-only rows have no class, so only the room name and location code go
					// to the next screen.
					Bundle args = new Bundle();
					
					args.putString("_title", classItem.getRoomName());
					args.putString("_locCode", classItem.getLocCode());
					((FragmentHolder)getActivity()).navigate(40, args);
				}else if(classItem.getOrderType() == ClassItem.TYPE_NO_GPS_LOCATION_CACHE){
					// -1 stands for "no current fix" and, being negative, also triggers the
					// warning. With a 200 m limit: 350 m shows the dialog, 120 m goes straight on
					// with method 4, and no fix shows the dialog; "Continue" uses method 5.
					double distanceFromDestination = -1;
					if(cmApp.currentLocation != null){
						// Only the latitude and longitude set on this Location are used for
						// distanceTo.
						Location location = new Location("SATELLITE MANNED BY CATS");
						location.setLatitude(classItem.getLocationLatitude());
						location.setLongitude(classItem.getLocationLongitude());
						// Rows whose coordinates could not be parsed sit at 0,0, which usually
						// lies far away and so produces the warning.
						distanceFromDestination = cmApp.currentLocation.distanceTo(location);
					}
					if(distanceFromDestination > gpsWarningDistance || distanceFromDestination < 0){
						AlertDialog ad = new AlertDialog.Builder(getActivity())
						.setTitle(DataHelper.getDatabaseString("Attention"))
						.setMessage(DataHelper.getDatabaseString("Your class could not be found nearby. Would you like to continue to check in?"))
						.setPositiveButton(DataHelper.getDatabaseString("Continue"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								moveToGPSDetials(classItem,5);
							}
						})
						.setNegativeButton(DataHelper.getDatabaseString("Cancel"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.create();
						ad.show();
					}else{
						moveToGPSDetials(classItem,4);
					}
				}
			}
		});
		
		
		//Add beacon listener
		beaconListener = new OnBeaconInRangeListener() {
			@Override
			public void onBeaconInRange(Collection<Beacon> beacons, Region region) {
				// The collection is copied because it is read later, inside the posted runnable on
				// the main thread.
				final ArrayList<Beacon> foundBeacons = new ArrayList<Beacon>(beacons);
				// Moves the work onto the main thread, where detectedBeacons and classItems are
				// changed.
				handler.post(new Runnable() {
					@Override
					public void run() {
				for(Beacon beacon:foundBeacons){
					boolean includesBeacon = true;
					for(Beacon knownBeacon:detectedBeacons){
						if(knownBeacon.equals(beacon)){
							includesBeacon = false;
							break;
						}
					}
					if(includesBeacon){
						detectedBeacons.add(beacon);
						// Only the first sighting of a beacon starts the timetable, location and
						// web service lookups.
						checkTimetableCache(beacon);
					}
					// Every sighting, new or repeated, keeps that beacon's rows alive and updates
					// their signal strength.
					refreshTimeoutOnClassItemWithBeacon(beacon);
				}
					}
				});
			}
		};
		
		btnBluetoothSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentBluetooth = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
				startActivity(intentBluetooth);
			}
		});
		
		// The battery button and the battery menu item open the same destination.
		btnBatterySetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((FragmentHolder)getActivity()).navigate(44, null);
			}
		});
		
		btnGPSSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentGPS = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intentGPS);
			}
		});

		// Check out runs only after confirmation; performCheckOut then records and sends it.
		btnCheckOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog ad = new AlertDialog.Builder(getActivity())
				.setTitle(DataHelper.getDatabaseString("Confirm Check Out"))
				.setMessage(DataHelper.getDatabaseString("Are you sure you wish to check out of this class?"))
				.setPositiveButton(DataHelper.getDatabaseString("Check Out"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						performCheckOut();
						dialog.dismiss();
					}
				})
				.setNegativeButton(DataHelper.getDatabaseString("Cancel"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();
				ad.show();
			}
		});
		
		btnBeaconInfo.setText(DataHelper.getDatabaseString("My room is not displayed"));
		btnBeaconInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BeaconAboutDialog.newInstance().show(getChildFragmentManager(), "_BEACONABOUTDIALOG");
			}
		});
		
		btnClassInfo.setText(DataHelper.getDatabaseString("My class is not displayed"));
		btnClassInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BeaconClassDialog.newInstance().show(getChildFragmentManager(), "_BEACONCLASSDIALOG");
			}
		});
		
		// Starts the 500 ms loop that keeps the visible panel in step with the database and beacon
		// state.
		recursiveUIUpdateHandler();
		setHasOptionsMenu(true);
		
		return v;
	}
	
	/**
	 * Registers for beacon callbacks and GPS, refreshes the panel at once, and, when an upload
	 * service exists, re-checks the UI after each upload so the offline warning hides once the
	 * check-in is sent.
	 */
	@Override
	public void onResume() {
		super.onResume();
		((cmApp)getActivity().getApplication()).checkBluetoothStatus();
		((cmApp)getActivity().getApplication()).addOnBeaconInRangeListener(beaconListener);
		checkUIState();
		LocationHelper.startGPS(getActivity());
		if(app.getUploadQueueService() != null){
			serviceCompletionListener = new UploadQueueService.OnUploadServiceCompleteListener() {
				@Override
				public void onCompletion() {
					if(isAdded()){
						checkUIState();
					}
				}
			};
			app.getUploadQueueService().addCompletionListener(serviceCompletionListener);
		}
	}
	
	/**
	 * Undoes onResume's registrations so beacon callbacks and GPS updates stop while the screen is
	 * hidden.
	 */
	@Override
	public void onPause() {
		super.onPause();
		((cmApp)getActivity().getApplication()).removeOnBeaconInRangeListener(beaconListener);
		LocationHelper.stopGPS(getActivity());
		if(app.getUploadQueueService() != null){
			app.getUploadQueueService().removeCompletionListener(serviceCompletionListener);
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancels every pending runnable: the 500 ms loop, the pruning loop, posted list updates
		// and the GPS block timeout.
		handler.removeCallbacksAndMessages(null);
		setupHandlerTimeout = false;
		// The timeout that would have cleared this flag was just cancelled, so it is cleared here.
		isBlockingForLocation = false;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.beacon, menu);
		menu.findItem(R.id.batteryInfo).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				((FragmentHolder)getActivity()).navigate(44, null);
				return true;
			}
		});
	}
	
	/**
	 * Re-posts itself every 500 ms until onDestroyView cancels it, and
	 * checkUIState does nothing once the fragment is detached.
	 */
	private void recursiveUIUpdateHandler(){
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try{
					checkUIState();
				}catch(Exception e){
					e.printStackTrace();
				}
				recursiveUIUpdateHandler();
			}
		}, 500);
	}
	
	/**
	 * Picks the visible panel; isAdded guards every call, since it runs from timers and upload
	 * callbacks that can fire after detachment.
	 */
	private void checkUIState(){
		if(isAdded()){
			// A current check-in takes priority over scanning and fallback.
			AttendanceQueueItem item = app.dh.getCurrentlyCheckedInQueueItem(app.profileId);
			if(item != null){
				llScanner.setVisibility(View.GONE);
				svCheckedIn.setVisibility(View.VISIBLE);
				updateCheckedInView(item);
			}else{
				svCheckedIn.setVisibility(View.GONE);
				//Load data into page
				String beaconDeploymentState = app.defaults.getProperty("beaconsDeployed");
				if(beaconDeploymentState == null){
					beaconDeploymentState = "N";
				}
				if(beaconDeploymentState.equals("Y")){
					// Access states 0 and 1 show the scanner, 2 shows the Bluetooth-disabled
					// panel, 3 uses the fallback; other values change nothing.
					switch (app.getBeaconAccessState()) {
					//Start scanning for beacons
					case 0:
					case 1:
						if(!setupHandlerTimeout){
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									ArrayList<ClassItem> markedForDeath = new ArrayList<ClassItem>();
									for(ClassItem clItem : classItems){
										// A row expires when its time was last set more than
										// 120000 ms ago. With now at 1,000,000 and addedTime
										// 870,000, 870,000 < 880,000, so it is removed.
										if(clItem.getAddedTime() < System.currentTimeMillis() - (1000 * 60 * 2)){
											markedForDeath.add(clItem);
										}
									}
									if(markedForDeath.size() > 0){
										for(ClassItem dead : markedForDeath){
											if(dead.getBeacon() != null){
												// Forgetting the beacon lets its next sighting run
												// the lookups again and restore its rows.
												detectedBeacons.remove(dead.getBeacon());
											}
											// ArrayList.remove uses Object.equals, which ClassItem
											// does not override, so exactly this instance is
											// removed.
											classItems.remove(dead);
										}
										adapter.notifyDataSetChanged();
									}
									// Reschedules itself every 10 s until onDestroyView cancels
									// the handler.
									handler.postDelayed(this,10000);
								}
							}, 10000);
							setupHandlerTimeout = true;
						}
						llScanner.setVisibility(View.VISIBLE);
						svBluetoothDisabled.setVisibility(View.GONE);
						svBluetoothIncompatible.setVisibility(View.GONE);
						break;
					//Alert to enable BT state
					case 2:
						llScanner.setVisibility(View.GONE);
						svBluetoothDisabled.setVisibility(View.VISIBLE);
						svBluetoothIncompatible.setVisibility(View.GONE);
						break;
					//Alert to fallback 
					case 3:
						handleFallback();
						break;
					}
				}else{
					handleFallback();
				}
			}
		}
	}

	/**
	 * The fallback list is built once; performCheckOut clears this flag so it is built again.
	 */
	private boolean hasShownList = false;
	/**
	 * Set when a location arrives while the blocker is shown, so the two-minute timeout knows it
	 * has nothing to do.
	 */
	private boolean didLockLocation = false;
	/**
	 * While true, handleFallback leaves the location blocker in place on each 500 ms pass.
	 */
	private boolean isBlockingForLocation = false;
	
	/**
	 * Runs on every UI pass when beacons are not used; it hides the beacon controls each time but
	 * builds the timetable list only once.
	 */
	private void handleFallback() {
		//Handle without BLE
		if(!isBlockingForLocation){
			llBlocker.setVisibility(View.GONE);
			llScanner.setVisibility(View.VISIBLE);
		}
		btnBeaconInfo.setVisibility(View.GONE);
		v.findViewById(R.id.llScanningHeading).setVisibility(View.GONE);
		v.findViewById(R.id.llScanningDivider).setVisibility(View.GONE);
		if(!hasShownList){
			// While GPS is off the settings panel shows and hasShownList stays false, so a later
			// pass builds the list once GPS is on.
			if(!LocationHelper.isProviderEnabled(getActivity(), LocationManager.GPS_PROVIDER)){
				svGPSDisabled.setVisibility(View.VISIBLE);
				llScanner.setVisibility(View.GONE);
			}else{
				svGPSDisabled.setVisibility(View.GONE);
				//Check timetable and load in into list
				tvEmptyMessage.setVisibility(View.GONE);
				// Each active timetable entry becomes a row checked by GPS distance, with the room
				// name from its location reference.
				final ArrayList<HashMap<String, String>> getCurrentlyActiveCalendarItems = app.dh.getActiveTimetableItems();
				if(getCurrentlyActiveCalendarItems.size() > 0){
					for(HashMap<String,String> item : getCurrentlyActiveCalendarItems){
						HashMap<String, Object> location = app.dh.getLocationFromLocRef(app.profileId,item.get("locCode"));
						String roomName = "Undetermined";
						if(location.containsKey("desc")){
							roomName = (String) location.get("desc");
						}
						ClassItem classItem = createClassItemFromRawMap(item, roomName);
						classItem.setYourClass(true);
						// Without removeExisting, an entry whose eventRef matches an existing row
						// is skipped.
						addClassItemToList(classItem,false);
					}
					hasShownList = true;
					// Milliseconds a fix may age before the screen waits for a new one;
					// "attendanceGPSTimeout" overrides it.
					long gpsLockTimeout = 30000;
					
					if(app.defaults.containsKey("attendanceGPSTimeout")){
						gpsLockTimeout = Long.parseLong((String) app.defaults.get("attendanceGPSTimeout"));
					}
					
					// Waits when there is no fix or it is stale: with the 30000 ms default, a fix
					// 45 s old blocks and one 10 s old does not.
					boolean blockToGetLocation = false;
					if(cmApp.currentLocation == null){
						blockToGetLocation = true;
					}else if(System.currentTimeMillis() - cmApp.currentLocation.getTime() > gpsLockTimeout){
						blockToGetLocation = true;
					}
					
					if(blockToGetLocation){
						isBlockingForLocation = true;
						llScanner.setVisibility(View.GONE);
						llBlocker.setVisibility(View.VISIBLE);
						// The listener removes itself after the first location; the flags change
						// even if the fragment has been detached meanwhile.
						LocationHelper.addcmGPSListener(new cmGPSListener() {
							@Override
							public void onLocationChange(Location location) {
								if(isAdded()){
									llScanner.setVisibility(View.VISIBLE);
									llBlocker.setVisibility(View.GONE);
								}
								didLockLocation = true;
								isBlockingForLocation = false;
								LocationHelper.removecmGPSListener(this);
							}
						});
						
						// After two minutes the blocker is lifted even if no fix arrived, so the
						// list never stays hidden.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								isBlockingForLocation = false;
								if(!didLockLocation && isAdded()){
									llScanner.setVisibility(View.VISIBLE);
									llBlocker.setVisibility(View.GONE);
								}
							}
						}, 1000 * 60 * 2);
					}
				}else{
					// No active timetable entries: show the empty message and mark the list as
					// shown, so nothing is retried until check out.
					svBluetoothDisabled.setVisibility(View.GONE);
					tvEmptyMessage.setVisibility(View.VISIBLE);
					//Add empty state for the list
					hasShownList = true;
				}
			}
		}
	}
	
	/**
	 * "start" and "end" hold epoch milliseconds as strings; they are shown as one range such as
	 * "09:00 - 10:00" in the configured pattern.
	 */
	private ClassItem createClassItemFromRawMap(HashMap<String, String> item, String roomName){
		String id = item.get("id");
		String className = item.get("desc1");
		String dateStartStr = item.get("start");
		String dateStart = sdf.format(makeDateFromString(dateStartStr));
		String dateEndStr = item.get("end");
		String dateEnd = sdf.format(makeDateFromString(dateEndStr));
		
		// These stay 0 when the location has no usable coordinates; the parse failure is only
		// logged.
		double latitude = 0;
		double longitude = 0;
		
		//Grab locations from ref
		HashMap<String, Object> location = app.dh.getLocationFromLocRef(app.profileId,item.get("locCode"));
		
		try{
			latitude = Double.parseDouble((String) location.get("latitude"));
			longitude = Double.parseDouble((String) location.get("longitude"));
		}catch(Exception e){
			e.printStackTrace();
		}
		
		Dbg.e("LOC",className + " - lat: " + latitude + ", lng: " + longitude);
		
		// The eventRef set here is what addClassItemToList uses to detect duplicates.
		ClassItem classItem = new ClassItem(id, className, "", roomName, dateStart + " - " + dateEnd, ClassItem.TYPE_NO_GPS_LOCATION_CACHE, null,item.get("eventRef"));
		classItem.setLocationLatitude(latitude);
		classItem.setLocationLongitude(longitude);
		
		return classItem;
	}

	/**
	 * The timetable row is reloaded by calId; checkInMethod is 4 when the user is near the class
	 * and 5 when they continued past the distance warning.
	 */
	private void moveToGPSDetials(final ClassItem classItem, final int checkInMethod) {
		Bundle args = new Bundle();
		HashMap<String, String> data = app.dh.getTimetableItem(classItem.getCalId());
		args.putSerializable("_calItem", new BeaconRegisterDetailsFragment.CalendarData(data));
		args.putInt("_checkInMethod", checkInMethod);
		((FragmentHolder)getActivity()).navigate(39, args);
	}
	
	/**
	 * Fills the checked-in panel from the queue item; the offline warning stays visible until the
	 * item is marked as uploaded.
	 */
	private void updateCheckedInView(AttendanceQueueItem item){
		tvCheckedInTitle.setText(item.getCalendarTitle());
		String subtitle = item.getCalendarDescription() + " " + 
				sdf.format(new Date(item.getCalendarStart())) + " - " + 
				sdf.format(new Date(item.getCalendarEnd()));
		tvCheckedInSubtitle.setText(subtitle);
		int warningVisibility = View.VISIBLE;
		if(item.isUploaded()){
			warningVisibility = View.GONE;
		}
		tvCheckedInWarning.setVisibility(warningVisibility);
	}
	
	/**
	 * First lookup stage, run on a new thread. It finds the room for the beacon, requests this
	 * week's calendars not yet loaded, then reads timetable rows tied to the beacon. Matches are
	 * posted as timetable-cache rows; if there are none, the location cache is tried next.
	 */
	private void checkTimetableCache(final Beacon foundBeacon){
		Dbg.e("BEACON","Check Timetable Cache");
		if(foundBeacon != null){
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					final Beacon beacon = foundBeacon;
					final BeaconInfo beaconInfo = new BeaconInfo(beacon);
					// A beacon without usable identifiers ends the chain here with no rows.
					if(beaconInfo.isValidBeacon()){
						final ArrayList<ClassItem> items = new ArrayList<ClassItem>();
						
						String roomName = "";
						// Only the first matching location names the room; with none, the room
						// name stays empty.
						ArrayList<HashMap<String, Object>> locations = app.dh.getLocationWithBeacon(app.profileId, beaconInfo.getUuid(), beaconInfo.getMajor(), beaconInfo.getMinor());
						if(locations.size() > 0){
							HashMap<String, Object> location = locations.get(0);
							roomName = (String) location.get("desc");
						}

						//perform service call on calendars that don't exist
						ArrayList<CalendarRootPageData> calendars = app.dh.getCalendarRootData();
						Date startingMonday = CalendarHelper.getStartMonday(new Date(System.currentTimeMillis()));
						Date endingSunday = CalendarHelper.getEndSunday(startingMonday);
						for(CalendarRootPageData rootData :  calendars){
							// The key has the form "calType:mondayMillis"; calendar types with no
							// entry for this week are fetched.
							String cacheKey = rootData.getCalType() + ":" + startingMonday.getTime();
							Long lastUpdated = app.calendarItemsLUD.get(cacheKey);
							if(lastUpdated == null){
								CalendarHelper.callCalendarService(getActivity(), rootData.getCalType(), startingMonday, endingSunday);
							}
						}
						
						//Check calendar items for beacons
						ArrayList<HashMap<String, String>> calendarItems = app.dh.getTimetableDataForBeacon(app.profileId,
								beaconInfo.getUuid(), 
								beaconInfo.getMajor(), 
								beaconInfo.getMinor(),
								true);
						Dbg.e("BEACON","Calendar Items: " + calendarItems.size());
						SimpleDateFormat threadSdf = new SimpleDateFormat(dateFormat,Locale.UK);
						for(HashMap<String, String> calendarItem :  calendarItems){
							Dbg.e("BEACON","EventRef: " + calendarItem.get("eventRef"));
							//Add Class Items to UI thread list
							String id = calendarItem.get("id");
							String className = calendarItem.get("desc1");
							String subtitle = DataHelper.getDatabaseString("YOUR CLASS");
							String dateStartStr = calendarItem.get("start");
							String dateEndStr = calendarItem.get("end");
							// makeDateFromString returns null on a bad value; such a row is skipped
							// rather than formatted.
							Date startDate = makeDateFromString(dateStartStr);
							Date endDate = makeDateFromString(dateEndStr);
							if(startDate == null || endDate == null){
								continue;
							}
							String dateStart = threadSdf.format(startDate);
							String dateEnd = threadSdf.format(endDate);
							
							
							// Attaching the beacon lets later sightings refresh and re-rank this
							// row and lets pruning forget the beacon.
							ClassItem newItem = new ClassItem(id, className, subtitle, roomName, dateStart + " - " + dateEnd, ClassItem.TYPE_TIMETABLE_CACHE, foundBeacon, calendarItem.get("eventRef"));
							newItem.setYourClass(true);
							items.add(newItem);
						}

						handler.post(new Runnable() {
							@Override
							public void run() {
								if(items.size() > 0){
									for(ClassItem item : items){
										addClassItemToList(item, false);
									}
								}else{
									// The location cache is consulted only when no timetable row
									// matched this beacon.
									checkLocationCacheForBeacon(beacon);
								}
							}
						});
					}
				}
			});
			thread.start();
		}
	}
	
	/**
	 * Third lookup stage, reached only after the timetable cache found nothing. It needs a
	 * location tied to the beacon and credentials for "ROOMCAL", then asks the service for that
	 * room's calendar around the current time. Results replace existing rows for the same location
	 * code.
	 */
	private void checkWebserviceForBeacon(final Beacon foundBeacon){
		Thread offMain = new Thread(new Runnable() {
			@Override
			public void run() {
				final Beacon beacon = foundBeacon;
				final BeaconInfo beaconInfo = new BeaconInfo(beacon);
				
				ArrayList<HashMap<String, Object>> calItems = app.dh.getLocationWithBeacon(app.profileId, beaconInfo.getUuid(), beaconInfo.getMajor(), beaconInfo.getMinor());
				// With no location tied to the beacon there is no room reference to query, so
				// nothing happens.
				if(calItems.size() > 0){
					HashMap<String, Object> location = calItems.get(0);
					HashMap<String,String> creds = app.getCredentialsForService("ROOMCAL",getActivity());
					HashMap<String,String> details = app.getDetailsForService("ROOMCAL");
					String roomName = (String) location.get("desc");
					
					if(creds != null){
						//Create Service Call (retrieveCalendar)
						ServiceConnect sc = new ServiceConnect();
						// Builds a retrieveCalendar XML request in the service namespace with
						// credentials, room reference and time window.
						Document document = DocumentHelper.createDocument();
						Namespace ns = new Namespace("","http://campusm.gw.com/campusm");
						QName qn = new QName("retrieveCalendar", ns);
						Element root = document.addElement(qn);

						
						// Five minutes either side: with the defaults the window is now minus
						// 300000 ms to now plus 300000 ms. The end padding is read only when the
						// start padding key exists, and a parse failure keeps whatever was read
						// before it.
						long startPadding = 1000 * 60 * 5;
						long endPadding = 1000 * 60 * 5;
						
						if(app.defaults.containsKey("attendanceStartPadding")){
							try{
								startPadding = Long.parseLong((String) app.defaults.get("attendanceStartPadding"));
								endPadding = Long.parseLong((String) app.defaults.get("attendanceEndPadding"));
							}catch(Exception e){
								e.printStackTrace();
							}
						}
						
						long start = System.currentTimeMillis() - startPadding;
						long end = System.currentTimeMillis() + endPadding;

						NetworkHelper.createdom4jElementWithContent(root, "username", creds.get("username"));
						NetworkHelper.createdom4jElementWithContent(root, "password", creds.get("password"));
						NetworkHelper.createdom4jElementWithContent(root, "locationRef", (String)location.get("locRef"));
						NetworkHelper.createdom4jElementWithContent(root, "start", DateHelper.getTimeStamp(start));
						NetworkHelper.createdom4jElementWithContent(root, "end", DateHelper.getTimeStamp(end));
						
						sc.app = app;
						sc.dom4jpayload = document;
						sc.proxyAddress = details.get("proxyAddress");
						sc.proxyKey = details.get("proxyKey");
						sc.proxyUrl = details.get("proxyUrl");
						sc.uniProxy = true;
						
						// Basic auth is set only when both user and password are configured.
						if(details.get("authUser") != null && details.get("authPass") != null){
							sc.basicAuthUser = details.get("authUser");
							sc.basicAuthPassword = details.get("authPass");
						}
						
						// An empty or missing "serviceURL" falls back to baseURL plus
						// "/retrieveCalendar".
						if(details.containsKey("serviceURL") && ! details.get("serviceURL").equals("")){
							sc.url = details.get("serviceURL");
						}else{
							sc.url = app.defaults.getProperty("baseURL") + "/retrieveCalendar"; 
						}
						
						HashMap<String, Object> serviceResults = sc.callService();
						if(serviceResults != null){
							HashMap<String, Object> roomCalendarResponse = (HashMap<String, Object>) serviceResults.get("roomCalendarResponse");
							if(roomCalendarResponse != null){
								ArrayList<HashMap<String, String>> calendar = null;
								Object tempCal = roomCalendarResponse.get("calendar");
								
								// The response holds either a list of items or one map wrapping a
								// single "calitem"; both become a list.
								if(tempCal instanceof ArrayList){
									calendar = (ArrayList<HashMap<String, String>>)tempCal;
								}else if(tempCal instanceof HashMap){
									calendar = new ArrayList<HashMap<String,String>>();
									tempCal = (HashMap<String, HashMap<String, String>>) tempCal;
									calendar.add((HashMap<String, String>) ((HashMap<String, Object>) tempCal).get("calitem"));
								}
	
								if(calendar != null){
									if(calendar.size() > 0){
										
										final ArrayList<ClassItem> items = new ArrayList<ClassItem>();
										SimpleDateFormat threadSdf = new SimpleDateFormat(dateFormat,Locale.UK);
										
										//Pull calendar items from web service results
										for(int i = 0; i < calendar.size(); i++){
											final HashMap<String, String> table = calendar.get(i);
											try{
											final CalendarItem item = new CalendarItem();
											// getCalFromString results are used directly here, so
											// a missing or malformed calDate, start or end throws
											// and the catch below skips this item. Only the
											// display strings below are guarded separately.
											item.setCalDate(DateHelper.getCalFromString(table.get("calDate")).getTime());
															item.setDesc1(table.get("desc1"));
															Dbg.e("BEACON","Desc1: " + item.getDesc1() + ", Service Desc1: " + table.get("desc1"));
															item.setDesc2(table.get("desc2"));
															item.setDesc3(table.get("desc3"));
															item.setDuration(table.get("duration"));
															item.setDurationUnit(table.get("durationUnit"));
															item.setEnd(DateHelper.getCalFromString(table.get("end")).getTime());
															item.setLegendCol(table.get("legendCol"));
															item.setLocAdd1(table.get("locAdd1"));
															item.setLocAddPostCode(table.get("locAddPostCode"));
															item.setLocCode(table.get("locCode"));
															item.setLocWorkTel(table.get("locWorkTel"));
															item.setStart(DateHelper.getCalFromString(table.get("start")).getTime());
															item.setTeacherEmail(table.get("teacherEmail"));
															item.setTeacherName(table.get("teacherName"));
															item.setEventRef(table.get("eventRef"));
															item.setLocRef(table.get("locRef"));
															
															// Times that cannot be parsed leave an empty side of
															// the range, such as " - 10:00", instead of dropping
															// the row.
															String id = table.get("id");
															String className = table.get("desc1");
															String subtitle = "";
															String dateStart = "";
															try{
																Calendar dateRaw = DateHelper.getCalFromString(table.get("start"));
																dateStart = threadSdf.format(dateRaw.getTime());
															}catch(Exception e){
																e.printStackTrace();
															}
															String dateEnd = "";
															try{
																Calendar dateRaw = DateHelper.getCalFromString(table.get("end"));
																dateEnd = threadSdf.format(dateRaw.getTime());
															}catch(Exception e){
																e.printStackTrace();
															}
															
															// Service rows carry the full CalendarItem so a
															// click can pass it on without another lookup.
															ClassItem newItem = new ClassItem(id, className, subtitle, roomName, dateStart + " - " + dateEnd, ClassItem.TYPE_TIMETABLE_SERVICE, foundBeacon, item.getEventRef());
															newItem.setCalendarItem(item);
															newItem.setLocCode(item.getLocCode());
															items.add(newItem);
											}catch(Exception e){
												e.printStackTrace();
											}
										}
										
										if(items.size() > 0){
											handler.post(new Runnable() {
												@Override
												public void run() {
													ArrayList<ClassItem> removeItems = new ArrayList<ClassItem>();
													for(ClassItem item : items){
														Dbg.e("BEACON","Compare Item: " + item.getLocCode());
														for(ClassItem existingItem : classItems){
															Dbg.e("BEACON","Comp Subject: " + existingItem.getLocCode());
															// getLocCode defaults to "" but can become null if
															// setLocCode receives null from the service or
															// location cache. An existing item with a null code
															// is skipped here. Items removed here are those for
															// the same room, so service results replace cached
															// entries.
															if(existingItem.getLocCode() != null && existingItem.getLocCode().equals(item.getLocCode())){
																removeItems.add(existingItem);
															}
														}
														for(ClassItem removalItem : removeItems){
															classItems.remove(removalItem);
														}
														// removeExisting true makes a matching row by
														// eventRef or room name give way to the service row.
														addClassItemToList(item, true);
													}
												}
											});
										}
									}
								}
							}
						}
					}
				}
			}
		});
		offMain.start();
	}
	
	/**
	 * Second lookup stage, run on a new thread: each cached location linked to the beacon becomes
	 * a room-only row. It then hands over to the web service stage.
	 */
	private void checkLocationCacheForBeacon(final Beacon foundBeacon){
		if(foundBeacon != null){
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					final Beacon beacon = foundBeacon;
					final BeaconInfo beaconInfo = new BeaconInfo(beacon);
					
					if(beaconInfo.isValidBeacon()){
						final ArrayList<ClassItem> locationItems = new ArrayList<ClassItem>();

						ArrayList<LocationBeacon> beacons = app.dh.getBeacons(app.profileId, beaconInfo.getUuid(), beaconInfo.getMajor(), beaconInfo.getMinor());
						
						for(LocationBeacon locBeacon : beacons){
							// Empty class name and subtitle with a null eventRef make
							// ClassItem.equals match such rows by room name, and make the adapter
							// show only the room.
							ClassItem classItem = new ClassItem("", "", "", locBeacon.getLocationName(), "", ClassItem.TYPE_LOCATION_CACHE, beacon, null);
							classItem.setLocCode(locBeacon.getLocRef());
							locationItems.add(classItem);
						}
						handler.post(new Runnable() {
							@Override
							public void run() {
								for(ClassItem item : locationItems){
									addClassItemToList(item, false);
								}
							}
						});
						
						// Posted after the row update, so the location rows are in the list before
						// the web service thread starts.
						handler.post(new Runnable() {
							@Override
							public void run() {
								checkWebserviceForBeacon(beacon);
							}
						});
					}
				}
			});
			thread.start();
		}
	}
	
	/**
	 * Empties the lists, saves the current check-in as no longer checked in, then reuses the same
	 * object as the check-out entry: id -1, check type 2 and the current time. Only reachable from
	 * the checked-in panel, which checkUIState shows only when a checked-in item exists.
	 */
	private void performCheckOut(){
		detectedBeacons.clear();
		classItems.clear();
		adapter.notifyDataSetChanged();
		final AttendanceQueueItem currentlyCheckedIn = app.dh.getCurrentlyCheckedInQueueItem(app.profileId);
		currentlyCheckedIn.setCheckedIn(false);
		app.dh.insertAttendanceQueueItem(currentlyCheckedIn);
		currentlyCheckedIn.setId(-1);
		currentlyCheckedIn.setCheckType(2);
		currentlyCheckedIn.setCheckDate(System.currentTimeMillis());
		currentlyCheckedIn.setUploaded(false);
		currentlyCheckedIn.setWasQueued(false);
		// Online, the check-out is sent on a new thread; a failed send is saved as queued and gets
		// a QueueItem of type 1 pointing at the saved row.
		if(NetworkHelper.isNetworkConnected(getActivity())){
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					boolean result = BeaconServiceHelper.sendCheckInOutServicePayload(getActivity(),currentlyCheckedIn);
					currentlyCheckedIn.setUploaded(result);
					currentlyCheckedIn.setWasQueued(!result);
					long itemId = app.dh.insertAttendanceQueueItem(currentlyCheckedIn);
					if(!result){
						QueueItem queueItem = new QueueItem(1, (int)itemId, System.currentTimeMillis());
						app.dh.insertQueueItem(queueItem);
					}
				}
			});
			thread.start();
		}else{
			// Offline, the check-out is saved as queued immediately, with no send attempt.
			currentlyCheckedIn.setWasQueued(true);
			long itemId = app.dh.insertAttendanceQueueItem(currentlyCheckedIn);
			QueueItem queueItem = new QueueItem(1, (int)itemId, System.currentTimeMillis());
			app.dh.insertQueueItem(queueItem);
		}
		// Clearing the flag lets the fallback list be rebuilt, and checkUIState now finds no
		// checked-in item and leaves the checked-in panel.
		hasShownList = false;
		checkUIState();
	}
	
	/**
	 * Parses epoch milliseconds; null or non-numeric input is caught and gives null.
	 */
	private Date makeDateFromString(String timeMillis){
		Date date = null;
		try{
			long time = Long.parseLong(timeMillis);
			date = new Date(time);
		}catch(Exception e){
			e.printStackTrace();
		}
		return date;
	}
	
	/**
	 * Created in onCreateView, registered in onResume and removed in onPause.
	 */
	private OnBeaconInRangeListener beaconListener;

	/**
	 * Adapts classItems, using positions as ids, so it must be notified after every list change.
	 */
	private class ClassAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			return classItems.size();
		}

		@Override
		public Object getItem(int position) {
			return classItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ClassHolder holder = null;
			// Reuses row views through a ClassHolder tag to avoid repeated view lookups.
			if(convertView == null){
				holder = new ClassHolder();
				convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_ibeacon_registration_class, parent,false);
				holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
				holder.subtitle = (TextView) convertView.findViewById(R.id.tvSubtitle);
				holder.date = (TextView) convertView.findViewById(R.id.tvDate);
				holder.icon = (ImageView) convertView.findViewById(R.id.ivIcon);
				holder.icon.setContentDescription(DataHelper.getDatabaseString("This is a class from your timetable"));
				convertView.setTag(holder);
			}else{
				holder = (ClassHolder) convertView.getTag();
			}
			
			ClassItem item = classItems.get(position);
			String title = item.getClassName();
			String room = item.getRoomName();
			
			// Rooms without a class show only the room line, hiding subtitle and date.
			if(title.equals("")){
				room = item.getRoomName();
				title = "";
				holder.subtitle.setVisibility(View.GONE);
				holder.date.setVisibility(View.GONE);
			}else{
				holder.subtitle.setVisibility(View.VISIBLE);
				holder.date.setVisibility(View.VISIBLE);
			}
			
			// Timetable rows and fallback rows get the calendar icon; service and location rows do
			// not set this flag.
			if(item.isYourClass){
				holder.icon.setImageResource(R.drawable.ic_noti_calendar);
				holder.icon.setBackgroundResource(R.drawable.bg_primary_circle);
			}else{
				holder.icon.setImageBitmap(null);
				holder.icon.setBackgroundResource(android.R.color.transparent);
			}
			
			// The top line always shows the room; the class name goes on the second line.
			holder.title.setText(room);
			holder.subtitle.setText(title);
			holder.date.setText(item.getDate());
			return convertView;
		}
		private class ClassHolder{
			TextView title;
			TextView subtitle;
			TextView date;
			ImageView icon;
		}
	}

	/**
	 * One list row. orderType records which lookup produced it and is also its sort priority,
	 * lowest first.
	 */
	private class ClassItem{

		public static final int TYPE_TIMETABLE_CACHE = 0;
		public static final int TYPE_TIMETABLE_SERVICE = 1;
		public static final int TYPE_LOCATION_CACHE = 2;
		public static final int TYPE_NO_GPS_LOCATION_CACHE = 3;
		
		private String calId = "";
		private String className = "";
		private String subtitle = "";
		private String roomName = "";
		private String date = "";
		private int orderType = TYPE_LOCATION_CACHE;
		/**
		 * Stays -1 until addClassItemToList stamps it; pruning and beacon sightings then use it as
		 * the expiry clock.
		 */
		private long addedTime = -1;
		/**
		 * Rows without a beacon keep 9999.
		 */
		private int beaconRssi = 9999;
		private CalendarItem calendarItem;
		private double locationLatitude;
		private double locationLongitude;
		private boolean isYourClass = false;
		/**
		 * Used to match service results against existing rows for the same room.
		 */
		private String locCode = "";
		private Beacon beacon = null;
		private String eventRef;
		
		/**
		 * The tutor argument is stored as the subtitle, and the beacon's RSSI is captured at
		 * creation.
		 */
		public ClassItem(String calId, String className, String tutor, String roomName, String date, int orderType, Beacon beacon, String eventRef) {
			super();
			this.calId = calId;
			this.className = className;
			this.subtitle = tutor;
			this.roomName = roomName;
			this.date = date;
			this.orderType = orderType;
			this.beacon = beacon;
			this.eventRef = eventRef;
			if(beacon != null){
				this.beaconRssi = beacon.getRssi();
			}
		}

		public String getCalId() {
			return calId;
		}
		public String getClassName() {
			return className;
		}
		public String getSubtitle() {
			return subtitle;
		}
		public String getDate() {
			return date;
		}
		public int getOrderType() {
			return orderType;
		}
		public Beacon getBeacon() {
			return beacon;
		}
		public CalendarItem getCalendarItem() {
			return calendarItem;
		}
		public void setCalendarItem(CalendarItem calendarItem) {
			this.calendarItem = calendarItem;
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

		public String getRoomName() {
			return roomName;
		}

		public void setRoomName(String roomName) {
			this.roomName = roomName;
		}

		public String getEventRef() {
			return eventRef;
		}

		public void setEventRef(String eventRef) {
			this.eventRef = eventRef;
		}

		public long getAddedTime() {
			return addedTime;
		}

		public void setAddedTime(long addedTime) {
			this.addedTime = addedTime;
		}

		public int getBeaconRssi() {
			return beaconRssi;
		}

		public void setBeaconRssi(int beaconRssi) {
			this.beaconRssi = beaconRssi;
		}

		public boolean isYourClass() {
			return isYourClass;
		}

		public void setYourClass(boolean isYourClass) {
			this.isYourClass = isYourClass;
		}

		public String getLocCode() {
			return locCode;
		}

		public void setLocCode(String locCode) {
			this.locCode = locCode;
		}
		
		/**
		 * This overloads rather than overrides Object.equals, so only direct calls such as
		 * addClassItemToList use it. The argument's fields pick the rule: a non-null eventRef is
		 * compared with this row's, a room-only argument compares room names, and anything else
		 * never matches. Example: two rows with eventRef null, empty class name and subtitle, and
		 * room "Room A" are equal.
		 */
		public boolean equals(ClassItem classItem){
			if(classItem.getEventRef() != null){
				return classItem.getEventRef().equals(this.eventRef);
			}else if(classItem.getClassName().equals("") && classItem.getSubtitle().equals("")){
				return classItem.getRoomName().equals(this.roomName);
			}
			return false;
		}
	}

	/**
	 * Lower order types come first, so timetable-cache rows precede service rows, then location
	 * rows, then GPS rows.
	 */
	private class ClassComparator implements Comparator<ClassItem> {
		@Override
		public int compare(ClassItem lhs, ClassItem rhs) {
			if(lhs.getOrderType() <= rhs.getOrderType()){
				if(lhs.getOrderType() == rhs.getOrderType()){
					// Only the left row's beacon is checked; a right row without one has RSSI 9999
					// and is ranked first.
					if(lhs.getBeacon() != null){
						// Stronger signal first: RSSI is negative dBm, so -60 against -75 returns
						// -1 and -60 sorts ahead.
						if(lhs.getBeaconRssi() >= rhs.getBeaconRssi()){
							if(lhs.getBeaconRssi() == rhs.getBeaconRssi()){
								return 0;
							}
							return -1;
						}
						return 1;
					}else{
						// Without a beacon, rows sort by class name, then by room name if either
						// class name is empty, else they count as equal.
						if(
								lhs.getClassName() != null  &&
								rhs.getClassName() != null &&
								!lhs.getClassName().equals("") &&
								!rhs.getClassName().equals("")){
							return lhs.getClassName().compareTo(rhs.getClassName());
						}else{
							if(
									lhs.getRoomName() != null  &&
									rhs.getRoomName() != null &&
									!lhs.getRoomName().equals("") &&
									!rhs.getRoomName().equals("")){
								return lhs.getRoomName().compareTo(rhs.getRoomName());
							}
						}
						return 0;
					}
				}
				return -1;
			}else{
				return 1;
			}
		}
	}
	private void sortListView(){
		Collections.sort(classItems, new ClassComparator());
	}
	/**
	 * Time of the last re-sort, limiting sorting to once per 5 s.
	 */
	long lastRefresh  = 0;
	/**
	 * Called on the main thread for each sighting. It stamps and re-ranks the rows tied to the
	 * beacon. Re-sorting is posted, so it runs after the current batch, and happens at most every
	 * 5000 ms: with lastRefresh at 10,000, a call at 14,000 skips it and one at 15,001 sorts.
	 */
	private void refreshTimeoutOnClassItemWithBeacon(Beacon beacon){
		for(ClassItem classItem : classItems){
			// This runs on the main thread through the handler, as sorting does.
			if(beacon.equals(classItem.getBeacon())){
				classItem.setAddedTime(System.currentTimeMillis());
				classItem.setBeaconRssi(beacon.getRssi());
			}
		}
		if(lastRefresh + 5000 < System.currentTimeMillis()){
			Dbg.e("BEACON","Updating Rssi...");
			handler.post(new Runnable() {
				@Override
				public void run() {
					sortListView();
					adapter.notifyDataSetChanged();
				}
			});
			lastRefresh = System.currentTimeMillis();
		}
	}
	
	/**
	 * Must run on the main thread. With removeExisting false, the first match discards the new
	 * row; with true, every match is removed and the new row added. The row is stamped, the list
	 * sorted, and the adapter notified.
	 */
	private void addClassItemToList(ClassItem item, boolean removeExisting){
		for(Iterator<ClassItem> it = classItems.iterator(); it.hasNext();){
			ClassItem existingItem = it.next();
			if(existingItem.equals(item)){
				if(removeExisting){
					// This removes the matching existing item through the iterator, so the
					// incoming item replaces it.
					it.remove();
				}else{
					return;
				}
			}
		}
		// Stamping here starts the two-minute expiry for rows that no beacon refreshes, such as
		// fallback rows.
		item.setAddedTime(System.currentTimeMillis());
		classItems.add(item);
		sortListView();
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Created in each onResume and removed in onPause.
	 */
	private UploadQueueService.OnUploadServiceCompleteListener serviceCompletionListener;
	
	/**
	 * Holds string forms of the beacon's three identifiers; any identifier the beacon lacks stays
	 * null.
	 */
	private class BeaconInfo{
		private String uuid;
		private String major;
		private String minor;
		
		public BeaconInfo(Beacon beacon){
			if(beacon.getId1() != null){
				this.uuid = beacon.getId1().toString();
			}
			if(beacon.getId2() != null){
				this.major = beacon.getId2().toString();
			}
			if(beacon.getId3() != null){
				this.minor = beacon.getId3().toString();
			}
		}
		
		public String getUuid() {
			return uuid;
		}
		public String getMajor() {
			return major;
		}
		public String getMinor() {
			return minor;
		}
		/**
		 * Valid when uuid and major are both present, or when minor is present: id1 with id3
		 * passes, id1 alone does not.
		 */
		public boolean isValidBeacon(){
			return (uuid != null && major != null) || minor != null;
		}
	}
	
	
}
