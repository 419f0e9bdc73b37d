/*
 * Lets the user pick a point by panning a map under a fixed crosshair. It looks up a street
 * address for that point and hands the result back through the default shared preferences.
 * onCreateView reads an optional starting position, stores the callback id and puts Done/Cancel on
 * the host's action bar. onActivityCreated adds a child SupportMapFragment, and onResume calls
 * checkMaps, which takes the GoogleMap, centres the camera and sizes the crosshair arms. Each
 * camera move restarts a 200 ms timer on the shared main-thread handler; when the timer fires,
 * onCameraPanned geocodes on a worker thread and posts the result back, keeping it only if the
 * camera has not moved since.
 */
package com.pelnobex.campusm.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationPicker extends Fragment{
	
	/**
	 * Child map fragment, created once; the null check in onActivityCreated stops a second map
	 * from being added to the same instance.
	 */
	SupportMapFragment fragment;
	/**
	 * Latest camera target. It is written on every camera change and compared against each
	 * geocoder result to drop stale ones.
	 */
	LatLng currentLatlng;
	ToggleButton satButton;
	GoogleMap mMap;
	/**
	 * The four crosshair arms; reAlignCross sizes them so their inner ends stop short of the map
	 * centre.
	 */
	ImageView leftCross,rightCross,topCross,bottomCross,map;
	TextView bottomText;
	/**
	 * Address that Done serialises; stays null until the first geocoder result is posted.
	 */
	Address selectedaddress;
	SharedPreferences sp;
	/**
	 * Created in onCreateView, which runs before onActivityCreated, so the delayed tasks there can
	 * use it. It runs the debounce, the delayed layout passes and the geocoder results on the main
	 * thread.
	 */
	Handler handler;
	/**
	 * Kept as a single instance so removeCallbacks can cancel the pending lookup before a new one
	 * is scheduled.
	 */
	private final Runnable panRunnable = new Runnable()
	{
		@Override
		public void run() {
			onCameraPanned();
		}
	};
	
	/**
	 * Value of the TAG_EXTRA_PARAMS argument, saved to preferences under "_location_picker_cbid".
	 */
	String cbID = "";
	
	View.OnClickListener Done,Cancel;
	
	Location currentLocation; 
	
	Boolean submittedJavascript = false;
	
	public static String TAG_EXTRA_RESULT = "forresult";
    public static String TAG_EXTRA_PARAMS = "location_params";
    
    float zoomLevel = 14;
    
    public static String TAG_EXTRA_LOCATION_LAT = "location_from_web_lat";
    public static String TAG_EXTRA_LOCATION_LNG = "location_from_web_lng";
    public static String TAG_EXTRA_LOCATION_ZOOM = "location_from_web_zoom";
   
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    FragmentManager fm = getChildFragmentManager();
	    if (fragment == null) {
	        fragment = SupportMapFragment.newInstance();
	        fm.beginTransaction().replace(R.id.map, fragment).commit();
	        // The commit is asynchronous, so the child map view does not exist yet; the 50 ms
	        // delay gives the transaction time to run before the view's background is set.
	        handler.postDelayed(new Runnable()
			{				
				@Override
				public void run() {
					fragment.getView().setBackgroundColor(Color.LTGRAY);
					
				}
			}, 50);
	        
	    }
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_location_picker,container,false);
		
		leftCross = (ImageView)rootView.findViewById(R.id.leftCross);
		rightCross = (ImageView)rootView.findViewById(R.id.rightCross);
		topCross = (ImageView)rootView.findViewById(R.id.topCross);
		bottomCross = (ImageView)rootView.findViewById(R.id.bottomCross);
		bottomText = (TextView)rootView.findViewById(R.id.bottomText);
		satButton = (ToggleButton)rootView.findViewById(R.id.satButton);
		satButton.setTextOff(DataHelper.getDatabaseString("Satellite"));
		satButton.setTextOn(DataHelper.getDatabaseString("Standard"));
		map = (ImageView)rootView.findViewById(R.id.mapimage);
		sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		handler = new Handler();
		satButton.setOnCheckedChangeListener(
				new ToggleButton.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						

						if(isChecked){
							mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
						}
						else{
							mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
						}

					}
				});
		
		// Requires arguments to be set; getArguments() returning null would throw here.
		cbID = getArguments().getString(LocationPicker.TAG_EXTRA_PARAMS);
		double lattitude = 0;
		double longitude = 0;
		Float zoom = (float) 0.0;
		
		if(getArguments().containsKey(TAG_EXTRA_LOCATION_LAT) && getArguments().containsKey(TAG_EXTRA_LOCATION_LNG)){
			try{
				lattitude = getArguments().getDouble(TAG_EXTRA_LOCATION_LAT);
				longitude = getArguments().getDouble(TAG_EXTRA_LOCATION_LNG);
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
		// A coordinate of exactly 0 counts as absent. For example, lat 0 with lng 10 creates no
		// starting location, and checkMaps falls back to the app's current location.
		if(lattitude != 0 && longitude != 0){
			currentLocation = new Location("initlocation");
			if(currentLocation != null){
			currentLocation.setLatitude(lattitude);
			currentLocation.setLongitude(longitude);
			}
		}
		if(zoom > 0){
			zoomLevel = zoom;
		}
		
		// commit() writes synchronously, so the id is stored before any Done can write the
		// address.
		sp.edit().putString("_location_picker_cbid", cbID).commit();
		
		Done = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Done works only with a network connection; offline it shows a dialog and the
				// picker stays open.
				if (NetworkHelper.isNetworkConnected(getActivity())) {
					submittedJavascript = true;
					Gson gson = new Gson();

					// Serialises whatever address was last accepted on the main thread, including
					// null if no lookup has finished yet.
					String addressString = gson.toJson(selectedaddress);
					sp.edit().putString("_location_picker_address", addressString).commit();
					((FragmentHolder)getActivity()).onBackPressed();
				}
				else{
					new AlertDialog.Builder(getActivity())
					.setMessage(DataHelper.getDatabaseString("You cannot pick a location while offline"))
					.setPositiveButton(DataHelper.getDatabaseString("OK"), null)
					.show();
				}
			}
		};
		
		Cancel = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel writes nothing to preferences before leaving.
				submittedJavascript = true;
				((FragmentHolder)getActivity()).onBackPressed();				
			}
		};
		
		((FragmentHolder)this.getActivity()).setDoneDiscardActionBar(Done,Cancel);
		
		return rootView;
	}

	
	@Override
	public void onResume() {
		super.onResume();
		
		// Check if we were successful in obtaining the map.
	    if (mMap == null) {
	    	// Runs only while no map has been obtained, so a resume after a failed attempt tries
	    	// again.
	    	checkMaps();
	    }
	}
	
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		
		super.onViewStateRestored(savedInstanceState);
	}
		
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The 100 ms delay lets the map view be measured at its new size before the crosshair is
		// resized.
		handler.postDelayed(new Runnable()
		{				
			@Override
			public void run() {
				int mapHeight = fragment.getView().getMeasuredHeight();
		    	int mapWidth = fragment.getView().getMeasuredWidth();
		    	
		    	reAlignCross(mapHeight, mapWidth);
				
			}
		}, 100);
		
		super.onConfigurationChanged(newConfig);
	}
	
	
	@Override
	public void onDestroyView() {
		((FragmentHolder)this.getActivity()).resetActionBar();
		
		super.onDestroyView();
	}
	
	/**
	 * Obtains the map, schedules the crosshair sizing, centres the camera and installs the
	 * debounced camera listener. It does nothing beyond sizing while getMap() yields null.
	 */
	private void checkMaps(){
		
		if (mMap == null) {
	    mMap = fragment.getMap();
		}

		if (fragment != null) {
			Handler secondhandler = new Handler();
			// The 500 ms pass resizes the crosshair even if no pre-draw arrives. It returns early
			// if the map view has gone.
			secondhandler.postDelayed(new Runnable()
			{				
				@Override
				public void run() {
					if(fragment.getView() == null){
						return;
					}
					int mapHeight = fragment.getView().getMeasuredHeight();
			    	int mapWidth = fragment.getView().getMeasuredWidth();
			    	
			    	reAlignCross(mapHeight, mapWidth);
					
				}
			}, 500);
			if(fragment != null){
			ViewTreeObserver vto = fragment.getView().getViewTreeObserver();
			// The listener removes itself so it resizes only once, on the first draw. Returning
			// true lets that draw go ahead.
			vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			    @Override
			    public boolean onPreDraw() {
			    	fragment.getView().getViewTreeObserver().removeOnPreDrawListener(this);
			    	int mapHeight = fragment.getView().getMeasuredHeight();
			    	int mapWidth = fragment.getView().getMeasuredWidth();
			    	
			    	reAlignCross(mapHeight, mapWidth);
					
	                return true;
			    }
			});
			}
		}
		
	    if (mMap != null) {
	    	if(currentLocation == null){
	    		// With no starting point from arguments, the app is asked to refresh its location
	    		// and its static currentLocation is used.
	    		cmApp app = ((cmApp)getActivity().getApplication());
	    		app.updateCurrentLocation();
	    		currentLocation = cmApp.currentLocation;	    		
	    	}
	    	LatLng currentPos;
	    	if(currentLocation != null){
	    		currentPos = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
	    	}
	    	else{
	    		// Fixed fallback coordinates, used when neither the arguments nor the app supply a
	    		// location.
	    		currentPos = new LatLng(51.5075155, -0.1280828);
	    	}
	    	CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(currentPos, zoomLevel);
	    	mMap.moveCamera(cameraUpdate);
			
	    	
	    	mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				
				@Override
				public void onCameraChange(CameraPosition cameraPosition) {
					// The target is recorded before rescheduling, so the lookup uses the last
					// position. For example, three moves within 200 ms give one geocode, for the
					// third target.
					currentLatlng = cameraPosition.target;
					// Debounce: only look up the address once panning has settled.
					handler.removeCallbacks(panRunnable);
					handler.postDelayed(panRunnable, 200);
				}
			});
	    	
	    	
	    	
	    }
	}
	
	/**
	 * Captures the context and target on the main thread so the worker uses a fixed snapshot. It
	 * returns if the fragment is detached.
	 */
	private void onCameraPanned(){
		final Context context = getActivity();
		final LatLng target = currentLatlng;
		if(context == null){
			return;
		}
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				List<Address> addresses = new ArrayList<Address>();
				// Offline, or when getFromLocation throws IOException, the list stays empty and
				// the else branch clears the text.
				if(NetworkHelper.isNetworkConnected(context)){
					 Geocoder geocoder = new Geocoder(context, Locale.getDefault());

					 try { 
						 addresses = geocoder.getFromLocation(target.latitude,target.longitude, 1); 
					 } catch (IOException ex) { 
						 ex.printStackTrace(); 
					 }

				}
				if(addresses.size()>0){
					final Address found = addresses.get(0);
					// Joins the lines with ", ". For example, three lines give "a, b, c". An index
					// of -1 means no lines, so the loop is skipped and the text is empty.
					int addresslines = found.getMaxAddressLineIndex() + 1;
					StringBuilder fulladdbuilder = new StringBuilder();
					for(int i = 0;i<addresslines;i++){
						
						if(addresslines > 0 && i != (addresslines-1)){
							fulladdbuilder.append(found.getAddressLine(i)+", ");
						}
						else{
							fulladdbuilder.append(found.getAddressLine(i));
						}
						
					}
					
					// Replaces the geocoder's coordinates with the camera target, so the saved
					// point is exactly under the crosshair.
					found.setLatitude(target.latitude);
					found.setLongitude(target.longitude);	 
					final String addressclone = fulladdbuilder.toString();
					handler.post(new Runnable() { 
	                     public void run() { 
	                    	 // Drops the result if the camera moved while the lookup ran; a newer
	                    	 // lookup is already pending.
	                    	 if(!target.equals(currentLatlng)){
	                    		 return;
	                    	 }
	                    	 selectedaddress = found;
	                    	 bottomText.setText(addressclone);	                    	 
	                     } 
					});
				}
				else{
					handler.post(new Runnable() { 
	                     public void run() { 
	                    	 if(!target.equals(currentLatlng)){
	                    		 return;
	                    	 }
	                    	 // With no address found, an empty Address carrying only the
	                    	 // coordinates is kept, so Done still returns the point.
	                    	 selectedaddress = new Address(Locale.getDefault());
	                    	 selectedaddress.setLatitude(target.latitude);
	 						 selectedaddress.setLongitude(target.longitude);
	 						 bottomText.setText("");	                    	 
	                     } 
					});
					 		
				}
				
				
			}
		}).start();
	}
	

	
	/**
	 * Each horizontal arm is half the map width minus 1/50 of it, and each vertical arm is half
	 * the height minus 1/70 of it. For a 1000×1400 view, the horizontal arms are 500-20=480 and
	 * the vertical arms are 700-20=680. Arm thickness keeps the current size.
	 */
	private void reAlignCross(int mapHeight, int mapWidth){
		
		int mapHeightSpace = mapHeight/70;
		int mapWidthSpace = mapWidth/50;
		
		int heightcross = leftCross.getHeight();
		
		ViewGroup.LayoutParams leftParams = leftCross.getLayoutParams();
		leftParams.width = (mapWidth/2) - mapWidthSpace;
		leftParams.height = heightcross;
		leftCross.setLayoutParams(leftParams);
		
		ViewGroup.LayoutParams rightParams = rightCross.getLayoutParams();
		rightParams.width = (mapWidth/2) - mapWidthSpace;
		rightParams.height = heightcross;
		rightCross.setLayoutParams(rightParams);		

		
	    int topWidthCross = topCross.getWidth();
	    
		ViewGroup.LayoutParams topParams = topCross.getLayoutParams();
		topParams.width = topWidthCross;
		topParams.height = (mapHeight/2) - mapHeightSpace;
		topCross.setLayoutParams(topParams);
		
		ViewGroup.LayoutParams bottomParams = bottomCross.getLayoutParams();
		bottomParams.width = topWidthCross;
		bottomParams.height = (mapHeight/2) - mapHeightSpace;
		bottomCross.setLayoutParams(bottomParams);
	}
	
}
