/*
 * Shows a campus map bitmap read from an on-disk image cache and overlays pin ImageViews for one
 * or several positions, converting latitude and longitude to pixels linearly between the map
 * record's top-left and bottom-right corners. onCreateView selects the map record, builds the pins
 * through setupSinglePin or setupAllPin, and sets a starting centre and zoom in
 * calculateCenterPoint. Whenever the viewer's image matrix changes, adjustPan re-projects every
 * pin, the user-location pin and any open popup from the matrix scale and translation. Tapping a
 * pin opens a popup that leads to that position's detail, and a menu item toggles a user-location
 * pin that is moved by GPS updates registered between onResume and onStop. mapPinImagList and
 * positionList must stay in the same order, because adjustPan pairs them by index.
 */
package com.pelnobex.campusm.fragment.map;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.pelnobex.campusm.GUIElement.CampusmMapViewer;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.ImageLoader;
import com.pelnobex.campusm.util.LocationHelper;
import com.pelnobex.campusm.util.cmGPSListener;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Acts as the viewer's map-click callback (adjustPan), the click listener for every pin marker,
 * the favourite-deletion callback and a GPS listener, so all overlay positioning is driven from
 * this one class.
 */
public class CampusMapFragment extends Fragment implements ICampusMapClickListener,OnClickListener, IDeleteFavListener,cmGPSListener {
	
	private static final long serialVersionUID = 8421552369061417690L;
	
	private CampusmMapViewer campusMapViewer;
	/**
	 * The selected map record, matched on "code" == mapCode; its "img", "tlLat", "tlLong", "brLat"
	 * and "brLong" strings are parsed again each time a projection is needed, so every projection
	 * method needs it to be set first.
	 */
	private HashMap<String, Object> map;
	private String mapCode;
	private String locCode;
	private String posCode;
	private String fmtitle;
	/**
	 * Set only on the single-pin path in onCreateView; while true, onClick ignores pin taps and no
	 * popup is shown.
	 */
	private boolean isComingFromPosDetail;
	/**
	 * Starts each setupCampusMapImage call as the bundled dark pin and is swapped for the map's
	 * custom pin bitmap when the image loader already has that image cached.
	 */
	private Bitmap mapPin;
	/**
	 * Whether the user-location pin is switched on; it starts false and only the options menu
	 * toggles it.
	 */
	private boolean hasLoc = false;
	/**
	 * Last user position as {latitude, longitude}, saved and restored across recreation together
	 * with hasSetUserLocation.
	 */
	private float[] userLocation = new float[]{0f,0f};
	/**
	 * True only after displayCurrentLocation found the user inside the map's corner box.
	 */
	private boolean hasSetUserLocation = false;
	private RelativeLayout root;
	/**
	 * Inflated without a parent; it is attached to root only while a pin's popup is open, and its
	 * tag holds the position map of the pin it belongs to.
	 */
	private View popView;
	/**
	 * Pin markers in the same order as the positions they were built from; adjustPan looks them up
	 * by index.
	 */
	private ArrayList<ImageView> mapPinImagList;
	/**
	 * One-shot layout callback: it removes itself after its first run, and onResume registers it
	 * again.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
	private cmApp app;
	/**
	 * Full-size map bitmap from the image cache; null when the file is missing or cannot be
	 * decoded, and in that case adjustPan and calculateCenterPoint do nothing.
	 */
	private Bitmap cacheMap;
	/**
	 * Position codes to pin; each is resolved to a position record through
	 * app.dh.getLocFromPosCode.
	 */
	private ArrayList<String> positionList;
	private ImageLoader imageLoader;
	/**
	 * Created lazily by showUserLocationPin and then reused, so only one user-location view is
	 * ever added to root.
	 */
	private ImageView currentLocationPin;

	/**
	 * Map corners as fields, filled only by displayCurrentLocation and read by
	 * showUserLocationPin; the other methods parse their own local copies from map.
	 */
	float top_left_lat = 0;
	float top_left_lon = 0;
	
	float bottom_right_lat = 0;
	float bottom_right_lon = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View view = inflater.inflate(R.layout.fragment_campus_map_viewer, container, false);
		fmtitle = DataHelper.getDatabaseString("Map");
		root = (RelativeLayout)view.findViewById(R.id.rootView);

		
		// Inflated with a null parent, so the popup's layout params stay unset until
		// realignPopView creates them on older platforms.
		popView = inflater.inflate(R.layout.include_position_detail_popup, null);
		
		campusMapViewer = (CampusmMapViewer) view.findViewById(R.id.campusMap);
		campusMapViewer.setMapClickInterface(this);
		
		// mapCode picks the map record; locCode and posCode drive the single pin and getPinImage;
		// a non-empty positionList selects the multi-pin path.
		mapCode = getArguments().getString("mapCode");
		locCode = getArguments().getString("locCode");
		posCode = getArguments().getString("posCode");
		positionList =getArguments().getStringArrayList("positionList");

		Button googleMapsButton = (Button)view.findViewById(R.id.switchGoogleMaps);
		// With the "hideGoogleMaps" key present the button gets no click listener, and it is
		// hidden only when the value is true; without the key it is wired to switch views.
		if(getArguments().containsKey("hideGoogleMaps"))
		{
			if(getArguments().getBoolean("hideGoogleMaps"))
			{
				googleMapsButton.setVisibility(View.GONE);
			}
		}
		else
		{
			googleMapsButton.setOnClickListener(new OnClickListener() {
	
				@Override
				public void onClick(View v) {
					FragmentHolder activity = ((FragmentHolder)getActivity());
	
					// remove the last fragment from the stack.
	
					activity.onBackPressed();
	
					// Carries the same map, location and position codes over to the next screen,
					// plus a flag that marks where the request came from.
					Bundle args = new Bundle();
					args.putStringArrayList("positionList", positionList);
					args.putString("mapCode",mapCode);
					args.putString("locCode",locCode);
					args.putString("posCode",posCode);
					args.putBoolean("isFromCampusMap", true);
					
					activity.navigate(37, args);
				}
			});	
		}
		
		app = (cmApp) getActivity().getApplication();
		imageLoader = new ImageLoader(getActivity(),200, R.drawable.bg_imageplaceholder);
		mapPinImagList = new ArrayList<ImageView>();
		currentLocationPin = null;
		
		// A missing or empty positionList means one pin built from posCode; setupSinglePin then
		// replaces positionList with a one-item list, which makes calculateCenterPoint take its
		// single-position branch.
		if(positionList == null || positionList.size() == 0){
			setupSinglePin();
			isComingFromPosDetail = true;
		}else{
			setupAllPin();
		}

		// Restores the user position written by onSaveInstanceState; that method writes all three
		// keys only when a location was set, so the containsKey check covers the case with no
		// location.
		if(savedInstanceState != null)
		{
			if(savedInstanceState.containsKey("HASLOCATION"))
			{
				// get some details about the user location
				hasSetUserLocation = savedInstanceState.getBoolean("HASLOCATION");
				if(hasSetUserLocation)
				{
					userLocation[0] = savedInstanceState.getFloat("USERLAT",0f);
					userLocation[1] = savedInstanceState.getFloat("USERLONG",0f);
				}
			}			
			
		}
		
		// Runs once the viewer has been laid out, so the image matrix and view sizes are real;
		// with a popup open it only re-projects, otherwise it first recomputes the start centre
		// and zoom.
		layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {

				// this method can be used to position any map pins.
				if(popView.getVisibility() == View.VISIBLE){
					adjustPan(campusMapViewer.getImageMatrix());
					// API 16 renamed the removal call, so the old name is used below that level
					// and the new one from it onwards.
					if (Build.VERSION.SDK_INT < 16) {
						campusMapViewer.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
					} else {
						campusMapViewer.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
					}
				}
				
				  else{
					
					calculateCenterPoint();
					adjustPan(campusMapViewer.getImageMatrix());
					campusMapViewer.postInvalidate();
					if (Build.VERSION.SDK_INT < 16) {
						campusMapViewer.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
					} else {
						campusMapViewer.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
					}
				}
			}
		};
		
		// Also runs at once, before layout; calculateCenterPoint does nothing when cacheMap is
		// null, and the layout listener repeats it once sizes are known.
		calculateCenterPoint();			

		// Redraws a restored user pin only if the location toggle is also on; hasLoc is still
		// false at this point unless something set it earlier.
		if(hasSetUserLocation && hasLoc)
		{
			// we know the user is in this area and the pin is on.
			showUserLocationPin(userLocation[0],userLocation[1]);
		}
		
		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, fmtitle);	
		
		setHasOptionsMenu(true);
		
		return view;
	}

	/**
	 * Writes the position only when one was set, so a fresh instance restores nothing and starts
	 * without a user pin.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// some save instance state.
		if(hasSetUserLocation)
		{
			outState.putFloat("USERLAT",userLocation[0]);
			outState.putFloat("USERLONG",userLocation[1]);	
			outState.putBoolean("HASLOCATION", hasSetUserLocation);
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu,inflater);
		inflater.inflate(R.menu.map_basic, menu);
		
		MenuItem menuItem = menu.findItem(R.id.action_locate);
		// The title reflects the current toggle: "Hide Loc" while the user pin is on and "Show
		// Loc" while it is off.
		if(hasLoc)
		{
			menuItem.setTitle(DataHelper.getDatabaseString("Hide Loc"));
		}
		else
		{
			menuItem.setTitle(DataHelper.getDatabaseString("Show Loc"));
		}
		
		menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {  
		      @Override
		      public boolean onMenuItemClick(MenuItem item) {  

		         // The toggle changes only when the current GPS fix is inside the map's corner
		         // box; otherwise an error dialog is shown and hasLoc keeps its value.
		         if(isCurrentLocationInCampusmMap()){
		        	 hasLoc = !hasLoc;
		        	 if(hasLoc)
		        	 {
		        		 item.setTitle(DataHelper.getDatabaseString("Hide Loc"));
		        		 displayCurrentLocation();
		        	 }
		        	 else
		        	 {
		        		 item.setTitle(DataHelper.getDatabaseString("Show Loc"));
		        		 if(currentLocationPin != null){
		        			 currentLocationPin.setVisibility(View.GONE);
		        			 root.postInvalidate();
		        		 }
		        	 }			
		         }
		         else{
		        	 showErrorMessage(DataHelper.getDatabaseString("You aren't around the mapped location"), DataHelper.getDatabaseString("Couldn't locate"));
		         }
		         // Returning false leaves the item unconsumed, so the normal menu item handling
		         // still runs afterwards.
		         return false;
		       }  
		});
		
		
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("unchecked")
	public void setupCampusMapImage(Bitmap campusMap, ArrayList<Object> posList){
		
		// map position values
		String tlLat = (String)map.get("tlLat");
		// These corner values are locals and hide the fields of the same name, which this method
		// leaves unchanged.
		float top_left_lat = Float.parseFloat(tlLat);
		
		String tlLong = (String)map.get("tlLong");
		float top_left_lon = Float.parseFloat(tlLong);
		
		String brLat = (String)map.get("brLat");
		float bottom_right_lat = Float.parseFloat(brLat);
		
		String brLong = (String)map.get("brLong");
		float bottom_right_lon = Float.parseFloat(brLong);
		
		campusMapViewer.setImageBitmap(campusMap);
		mapPin = BitmapFactory.decodeResource(getResources(), R.drawable.mappindark);
		
		if(posList!=null) {
			for( @SuppressWarnings("rawtypes")
				Iterator it = posList.iterator(); it.hasNext();) {
				
				try{
					HashMap<String, String> position = (HashMap<String, String>)it.next();
					
					// Projects onto the bitmap size multiplied by the viewer's saved scale, not
					// the on-screen view size.
					int x_width = (int)(campusMap.getWidth()*campusMapViewer.getSaveScale());
					int y_height = (int)(campusMap.getHeight()*campusMapViewer.getSaveScale());
					float lat = Float.parseFloat(position.get("latitude"));
					float lon = Float.parseFloat(position.get("longitude"));
				
					// Linear projection: with top-left lat 51.0, bottom-right lat 50.9 and
					// y_height 1000, latPerPixel is -0.0001, so lat 50.95 gives y
					// (50.95-51.0)/-0.0001 = 500. A coordinate outside the corner box keeps the
					// centre value x_width/2 or y_height/2.
					float lat_extent = bottom_right_lat - top_left_lat;
					float lon_extent = bottom_right_lon - top_left_lon;
					float latPerPixel = lat_extent/y_height;
					float lonPerPixel = lon_extent/x_width;
					int x_cord = x_width/2;
					int y_cord = y_height/2;
					if(lat <= top_left_lat && lat >= bottom_right_lat)
					y_cord = (int)((lat - top_left_lat) / latPerPixel);
					if(lon >= top_left_lon && lon <= bottom_right_lon)
					x_cord = (int)((lon - top_left_lon) / lonPerPixel);
					
					// Looks up the pin image for the current map code; an empty result keeps the
					// default pin bitmap.
					final String pinImage = getPinImage((String) map.get("code"));
					if(pinImage!=null && pinImage.length()>0) {
						if(imageLoader.isImageOnCache(pinImage)){
							mapPin = imageLoader.getBitMapImage(pinImage);
						}
						else{
							// The download runs off the UI thread, and this fragment is handed to
							// the loader together with the image name.
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									imageLoader.downloadPinImageFromCampusmMapFragment(pinImage,CampusMapFragment.this);		
								}
							}).start();
							
							// Leaves the whole method, not just this record, so no markers are
							// added on this pass.
							return;
						}
						
						
					}
					
					// Each marker's tag is its position record; onClick and adjustPan identify the
					// matching popup by comparing that reference with the popup's tag.
					ImageView marker = new ImageView(getActivity());
					marker.setClickable(true);
					marker.setOnClickListener(CampusMapFragment.this);
					marker.setScaleType(ScaleType.CENTER_CROP);
					marker.setAdjustViewBounds(false);
					marker.setImageBitmap(mapPin);
					marker.setTag(position);
	
					// setX and setY only exist from Honeycomb onwards; older platforms place the
					// marker through RelativeLayout margins.
					if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
						marker.setX(x_cord);
						marker.setY(y_cord);
					}else{
						LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
						params.leftMargin = x_cord;
						params.topMargin = y_cord;
						marker.setLayoutParams(params);
					}
					
					root.addView(marker);
					// Added in the same order as posList, which keeps the index pairing adjustPan
					// relies on.
					mapPinImagList.add(marker);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			
		}
		
		// Also refreshes the corner fields and the user pin when the toggle is on.
		displayCurrentLocation();		
		root.requestLayout();		
		
	}
	
	/**
	 * Re-runs the same pin setup onCreateView chose, on the UI thread, so it can be called from a
	 * background thread.
	 */
	public void resetupMapOnMainThread()
	{
		this.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(positionList == null || positionList.size() == 0){
					setupSinglePin();
				}else{
					setupAllPin();
				}
				
			}
		});
		
	}
	
	/**
	 * Parses the corners and checks cmApp.currentLocation against them; a null location counts as
	 * outside.
	 */
	public boolean isCurrentLocationInCampusmMap() {
		
		// map position values
		String tlLat = (String)map.get("tlLat");
		float top_left_lat = Float.parseFloat(tlLat);
		
		String tlLong = (String)map.get("tlLong");
		float top_left_lon = Float.parseFloat(tlLong);
		
		String brLat = (String)map.get("brLat");
		float bottom_right_lat = Float.parseFloat(brLat);
		
		String brLong = (String)map.get("brLong");
		float bottom_right_lon = Float.parseFloat(brLong);
		
		// check the current location 
		Location currentLocation = cmApp.currentLocation;
		
		if(currentLocation!=null){
			// The box test assumes the north edge is at the top and the west edge at the left:
			// latitude between the bottom and top values, longitude between the left and right
			// values, edges included.
			if(currentLocation.getLatitude()<=top_left_lat && currentLocation.getLatitude()>=bottom_right_lat && currentLocation.getLongitude()>=top_left_lon && currentLocation.getLongitude() <= bottom_right_lon){
				return true;
			}
		}
		
		return false;
	}
	
	@SuppressLint("NewApi")
	public void displayCurrentLocation(){

		// Does nothing while the toggle is off; when it is on, it refreshes the corner fields that
		// showUserLocationPin reads.
		if(hasLoc)
		{
			// map position values
			String tlLat = (String)map.get("tlLat");
			top_left_lat = Float.parseFloat(tlLat);
			
			String tlLong = (String)map.get("tlLong");
			top_left_lon = Float.parseFloat(tlLong);
			
			String brLat = (String)map.get("brLat");
			bottom_right_lat = Float.parseFloat(brLat);
			
			String brLong = (String)map.get("brLong");
			bottom_right_lon = Float.parseFloat(brLong);
			
			
			// check the current location 
			Location currentLocation = cmApp.currentLocation;
			
			if(currentLocation!=null){
				if(currentLocation.getLatitude()<=top_left_lat && currentLocation.getLatitude()>=bottom_right_lat && currentLocation.getLongitude()>=top_left_lon && currentLocation.getLongitude() <= bottom_right_lon){
				
					float lat = (float) currentLocation.getLatitude();
					float lon = (float) currentLocation.getLongitude();
					
					userLocation[0] = lat;
					userLocation[1] = lon;
					
					hasSetUserLocation = true;
					showUserLocationPin(lat, lon);
					
					
				}
				else
				{
					// Outside the box the stored position is marked unset, so it is not saved on
					// the next onSaveInstanceState; a null location does neither and shows no
					// error.
					hasSetUserLocation = false;
					showErrorMessage(DataHelper.getDatabaseString("You are not currently in this location"), DataHelper.getDatabaseString("Location Error"));
				}
			
			}
			
			
		}
		
	}

	@SuppressLint("NewApi")
	private void showUserLocationPin(float lat, float lon) {
		int x_width = campusMapViewer.getWidth();
		int y_height = campusMapViewer.getHeight();

		float lat_extent = bottom_right_lat - top_left_lat;
		float lon_extent = bottom_right_lon - top_left_lon;
		
		float latPerPixel = lat_extent/y_height;
		float lonPerPixel = lon_extent/x_width;
		
		int x_cord = x_width/2;
		int y_cord = y_height/2; 
		if(lat<=top_left_lat && lat>=bottom_right_lat)
		y_cord = (int)((lat - top_left_lat) / latPerPixel);
		if(lon>=top_left_lon && lon<=bottom_right_lon)
		x_cord = (int)((lon - top_left_lon) / lonPerPixel);
		
		// Created once and added to root; later calls only move it and make it visible again.
		if(currentLocationPin == null){
			currentLocationPin = new ImageView(getActivity());
			currentLocationPin.setScaleType(ScaleType.CENTER_CROP);
			currentLocationPin.setAdjustViewBounds(false);
			currentLocationPin.setImageDrawable(getResources().getDrawable(R.drawable.ic_user_location));
			root.addView(currentLocationPin);
		}
		
		currentLocationPin.setVisibility(View.VISIBLE);
		
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
			currentLocationPin.setX(x_cord);
			currentLocationPin.setY(y_cord);
		}
		else{
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			params.leftMargin = x_cord;
			params.topMargin = y_cord;
			currentLocationPin.setLayoutParams(params);
		}
		
		// Passes the blueblob drawable's minimum width and intrinsic height so the viewer can
		// allow for the marker's size when it pans.
		campusMapViewer.panToCurrentLocation(x_cord, y_cord, getResources().getDrawable(R.drawable.blueblob).getMinimumWidth(), getResources().getDrawable(R.drawable.blueblob).getIntrinsicHeight() );
		
	}
	
	/**
	 * Posts the dialog to the UI thread so background callers can use it, and skips it when the
	 * fragment is no longer attached to an activity.
	 */
	private void showErrorMessage(final String message, final String title){
		if(getActivity()!=null){
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					new AlertDialog.Builder(getActivity())
					.setMessage(message)
			        .setTitle(title)
			        .setPositiveButton(DataHelper.getDatabaseString("OK"), null)
			        .show();
					
				}
			});
			
		}
	}

	@SuppressWarnings("unchecked")
	private String getPinImage(String mapCode) {
		String retVal = "";
		ArrayList<Object> locations = app.dh.getCats(mapCode,app.profileId);
		
		String tmpLocCode="";
		// Resolves posCode to its location code so a position can select its location's pin even
		// when locCode differs.
		if(posCode!=null && posCode.length()>0) {
			HashMap<String, String> pos = app.dh.getLocFromPosCode(posCode,app.profileId);
			tmpLocCode = pos.get("locCode");
		}
		
		for(@SuppressWarnings("rawtypes")
			Iterator iterator = locations.iterator(); iterator.hasNext();) {
			
			HashMap<String, String> location = (HashMap<String, String>) iterator.next();
			
			if(locCode != null && locCode.length()>0) {
				if((location.get("code")).equals(locCode) || tmpLocCode.equals(location.get("code"))) {
					retVal = location.get("img");
					break;
				}
			}
		}
		
		return retVal;
	}
	
	@SuppressWarnings("unchecked")
	private void setupAllPin() {
			ArrayList<Object> maps = app.dh.getMaps(app.profileId);
			for( @SuppressWarnings("rawtypes")
				Iterator iterator = maps.iterator(); iterator.hasNext();) {

				HashMap<String, Object> tmpMap = (HashMap<String, Object>) iterator.next();
				if(tmpMap.get("code").equals(mapCode)) {
					map = tmpMap; 
					if(map!=null && map.get("img")!=null){
						String url = (String)map.get("img");
						
							// getCacheMap can return null; setupCampusMapImage then hands the
							// viewer a null bitmap and stops at the first marker's size lookup,
							// which the per-record catch logs.
							cacheMap = getCacheMap(url);
							ArrayList<Object> pos = new ArrayList<Object>();
							
							for( @SuppressWarnings("rawtypes")
									Iterator it = positionList.iterator(); it.hasNext();) {
									
									String posCode = (String)it.next();
									pos.add(app.dh.getLocFromPosCode(posCode,app.profileId));
							}
							setupCampusMapImage(cacheMap, pos);
						
					}
					break;
				}
			}
	}

	@SuppressWarnings("unchecked")
	private void setupSinglePin() {
		
		ArrayList<Object> maps = app.dh.getMaps(app.profileId);
		for( @SuppressWarnings("rawtypes")
			Iterator iterator = maps.iterator(); iterator.hasNext();) {

			HashMap<String, Object> tmpMap = (HashMap<String, Object>) iterator.next();
			if(tmpMap.get("code").equals(mapCode)) {
				map = tmpMap; 
				if(map!=null && map.get("img")!=null){
					String url = (String)map.get("img");
					
						cacheMap = getCacheMap(url);
						ArrayList<Object> pos = new ArrayList<Object>();
						
						if(posCode !=null){
							pos.add(app.dh.getLocFromPosCode(posCode,app.profileId));
						}
						setupCampusMapImage(cacheMap, pos);
						// Runs after the markers are built; the list holds the "posCode" value of
						// the resolved record, so the single pin is paired with index 0.
						if(posCode != null){
							positionList = new ArrayList<String>();
							positionList.add(app.dh.getLocFromPosCode(posCode,app.profileId).get("posCode"));
						}
					
				}
				break;
			}
		}
	}

	/**
	 * Uses external storage when it is mounted and the activity cache directory otherwise,
	 * creating the directory if needed, and reads the file named by the hash of the URL plus "XL".
	 */
	private Bitmap getCacheMap(String url){
	  Bitmap retVal = null;
	  File cacheDir;

	  if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
	    cacheDir = new File(android.os.Environment.getExternalStorageDirectory(),"cmImageCacheDir");
	  else
	    cacheDir = getActivity().getCacheDir();
	  if(!cacheDir.exists())
	    cacheDir.mkdirs();
	  // The suffix selects the full-size cache entry; the file name is String.hashCode of that
	  // text, so both must match the scheme used when the file was written.
	  String xlurl = url + "XL";
	  File xlfile = new File(cacheDir, String.valueOf(xlurl.hashCode()));
	  retVal = this.decodeFile(xlfile); // this is the full size image
	  
	  return retVal;
	}
	
	/**
	 * Decodes the cached file at full size, then scales it up to the device width, keeping the
	 * aspect ratio, when it is narrower or shorter than the screen; any failure (missing file,
	 * decode error) returns null.
	 */
	private Bitmap decodeFile(File f) {
        Bitmap b = null;
        try {

            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();
            
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            int deviceWidth = dm.widthPixels;
            int deviceHeight = dm.heightPixels;
            fis = new FileInputStream(f);
              
            b = BitmapFactory.decodeStream(fis, null, null);
            fis.close();
            // Example: an 800x600 bitmap on a 1080x1920 screen is short, so dstHeight =
            // round(600*1080/800) = 810 and the result is 1080x810; the division is done on ints
            // before rounding.
            if(b.getWidth()<deviceWidth || b.getHeight()<deviceHeight){
             int dstWidth = deviceWidth;
             int dstHeight = Math.round(b.getHeight()*deviceWidth/b.getWidth());

             b = Bitmap.createScaledBitmap(b, dstWidth, dstHeight, false);
            }
        } catch (Exception e) {
            b = null;
        }
        return b;
    }

	@SuppressLint("NewApi")
	@SuppressWarnings("unchecked")
	@Override
	public void adjustPan(Matrix matrix) {
		
		
		// Before Honeycomb the popup is closed whenever the map moves instead of being moved with
		// it.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB && popView.getVisibility() == View.VISIBLE){
			popView.setVisibility(View.INVISIBLE);
			root.removeView(popView);
		}
		
		// Without a loaded bitmap there is nothing to project onto, so the pins stay where they
		// are.
		if(cacheMap!=null){
			float[]matrixValues = new float[9];
			matrix.getValues(matrixValues);
			
			// map position values
			String tlLat = (String)map.get("tlLat");
			float top_left_lat = Float.parseFloat(tlLat);
			
			String tlLong = (String)map.get("tlLong");
			float top_left_lon = Float.parseFloat(tlLong);
			
			String brLat = (String)map.get("brLat");
			float bottom_right_lat = Float.parseFloat(brLat);
			
			String brLong = (String)map.get("brLong");
			float bottom_right_lon = Float.parseFloat(brLong);
			
			int index = 0;
			
			ArrayList<HashMap<String, String>> pos = new ArrayList<HashMap<String, String>>();
			
			if(positionList!=null){
				
				for( @SuppressWarnings("rawtypes")
						Iterator it = positionList.iterator(); it.hasNext();) {
						
						String posCode = (String)it.next();
						pos.add(app.dh.getLocFromPosCode(posCode,app.profileId));
				}
			}
					
			// Example: a 1000 px wide bitmap at MSCALE_X 2 projects onto 2000 px, and with
			// MTRANS_X -300 a point at x 800 lands at screen x 500 before the half-width offset.
			int useWidth =  cacheMap.getWidth();
			int useHeight = cacheMap.getHeight();
			
			for(HashMap<String, String> tmpPos : pos){
				try{
					@SuppressWarnings("rawtypes")
					HashMap position = tmpPos;
					
					int x_width = (int)(useWidth *matrixValues[Matrix.MSCALE_X]);
					int y_height = (int)(useHeight*matrixValues[Matrix.MSCALE_Y]);
					float lat = Float.parseFloat((String)position.get("latitude"));
					float lon = Float.parseFloat((String)position.get("longitude"));
					
					float lat_extent = bottom_right_lat - top_left_lat;
					float lon_extent = bottom_right_lon - top_left_lon;
					float latPerPixel = lat_extent/y_height;
					float lonPerPixel = lon_extent/x_width;
					int x_cord = x_width/2;
					int y_cord = y_height/2;
					if(lat<=top_left_lat && lat>=bottom_right_lat)
					y_cord = (int)((lat - top_left_lat) / latPerPixel);
					if(lon>=top_left_lon && lon<=bottom_right_lon)
					x_cord = (int)((lon - top_left_lon) / lonPerPixel);
					
					// Pairs the i-th position with the i-th marker; the lists come from the same
					// positionList order.
					ImageView tmp = mapPinImagList.get(index);
					
					float currentY = matrixValues[Matrix.MTRANS_Y];
					float currentX = matrixValues[Matrix.MTRANS_X];
					
					if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
						// Subtracting half the width and the full height puts the marker's
						// tip-of-pin bottom centre on the projected point.
						tmp.setX(x_cord+currentX-tmp.getWidth()/2);
						tmp.setY(y_cord+currentY-tmp.getHeight());
						
						if(popView.getVisibility() == View.VISIBLE){
							// Reference comparison: the popup's tag is the same record object that
							// was stored as this marker's tag when it was clicked.
							if(popView.getTag() == tmp.getTag()){
								int cx = Math.round(tmp.getX()+(tmp.getWidth()/2f));
								int popup_cx = Math.round(popView.getWidth()/2f);
								int y = popView.getHeight();
								int cy= (int)tmp.getY()-y;
								popView.setX(cx-popup_cx);
								popView.setY(cy);
							}
						}
						
					}
					else{
						LayoutParams params = (LayoutParams) tmp.getLayoutParams();
						// Margins are computed from the same point and offsets as the setX and
						// setY branch.
						params.topMargin = (int) (y_cord+currentY)-tmp.getHeight();
						params.leftMargin = (int) (x_cord+currentX)-tmp.getWidth()/2;
						tmp.setLayoutParams(params);
						if(popView.getVisibility() == View.VISIBLE){
							if(popView.getTag() == tmp.getTag()){
								
								LayoutParams popUpParams = (LayoutParams) popView.getLayoutParams();
								
								int cx = Math.round(tmp.getLeft()+(tmp.getWidth()/2f));
								int popup_cx = Math.round(popView.getWidth()/2f);
								popUpParams.leftMargin = cx-popup_cx;
								popUpParams.topMargin = tmp.getTop()-popView.getHeight();
								popView.setLayoutParams(popUpParams);
							}
						}
					}
					index++;
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// The user pin is moved only when both a GPS fix and the pin exist; root is
			// invalidated either way.
			if(cmApp.currentLocation!=null && currentLocationPin != null){
				adjustPanForCurrentLocationPin(matrixValues,useWidth,useHeight,null);
				root.postInvalidate();
			}
			else{
				root.postInvalidate();
			}
		}
	}
	
	@SuppressLint("NewApi")
	private void adjustPanForCurrentLocationPin(float[]matrixValues, int useWidth, int useHeight, Location location){
		
		int x_width = (int)(useWidth *matrixValues[Matrix.MSCALE_X]);
		int y_height = (int)(useHeight*matrixValues[Matrix.MSCALE_Y]);
		
		float lat = (float)cmApp.currentLocation.getLatitude();
		float lon = (float)cmApp.currentLocation.getLongitude();
		
		if(location != null){
			lat = (float)location.getLatitude();
			lon = (float)location.getLongitude();
		}
		
		// map position values
		String tlLat = (String)map.get("tlLat");
		float top_left_lat = Float.parseFloat(tlLat);
		
		String tlLong = (String)map.get("tlLong");
		float top_left_lon = Float.parseFloat(tlLong);
		
		String brLat = (String)map.get("brLat");
		float bottom_right_lat = Float.parseFloat(brLat);
		
		String brLong = (String)map.get("brLong");
		float bottom_right_lon = Float.parseFloat(brLong);
		
		float lat_extent = bottom_right_lat - top_left_lat;
		float lon_extent = bottom_right_lon - top_left_lon;
		
		float latPerPixel = lat_extent/y_height;
		float lonPerPixel = lon_extent/x_width;
		
		int x_cord = x_width/2;
		int y_cord = y_height/2; 
		if(lat<=top_left_lat && lat>=bottom_right_lat)
		y_cord = (int)((lat - top_left_lat) / latPerPixel);
		if(lon>=top_left_lon && lon<=bottom_right_lon)
		x_cord = (int)((lon - top_left_lon) / lonPerPixel);
		
		
		float currentY = matrixValues[Matrix.MTRANS_Y];
		float currentX = matrixValues[Matrix.MTRANS_X];
		// Makes the pin visible again when the toggle is on; with the toggle off the visibility is
		// left as it is.
		if(hasLoc){
			currentLocationPin.setVisibility(View.VISIBLE);
		}
		
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
			currentLocationPin.setX(x_cord+currentX);
			currentLocationPin.setY(y_cord+currentY);
		}
		else{
			LayoutParams params = (LayoutParams) currentLocationPin.getLayoutParams();
			params.topMargin = (int) (y_cord+currentY);
			params.leftMargin = (int) (x_cord+currentX);
			currentLocationPin.setLayoutParams(params);
					
		}
		
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Recycles the full-size bitmap when the fragment is destroyed; it must not be used after
		// this point.
		if(cacheMap != null){
			cacheMap.recycle();
			cacheMap = null;
		}
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		// Paired with onResume: GPS updates reach this fragment only while it is visible.
		LocationHelper.removecmGPSListener(this);
		LocationHelper.stopGPS(getActivity());
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();
		
		((FragmentHolder)getActivity()).getSupportActionBar().setTitle(fmtitle);
		
		// Removing the listener before adding it keeps a single registration after repeated
		// resumes and lets the one-shot layout pass run again.
		if(campusMapViewer.getViewTreeObserver().isAlive()){
			if (Build.VERSION.SDK_INT < 16) {
				campusMapViewer.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
			} else {
				campusMapViewer.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
			}
			campusMapViewer.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		}
		
		LocationHelper.addcmGPSListener(this);
		LocationHelper.startGPS(getActivity());
	}
	
	@Override
	public String toString() {
		return "Map";
	}

	// Map Pin Click Listener
	@SuppressLint("NewApi")
	@SuppressWarnings("unchecked")
	@Override
	public void onClick(View v) {
		// Toggles the popup for the tapped marker: tapping the marker whose popup is open closes
		// it, and tapping another marker moves the popup there. The popup's text is the record's
		// "desc" and tapping the popup opens that position's detail with the map code.
		if(!isComingFromPosDetail){
			final HashMap<String, String> pos= (HashMap<String, String>)v.getTag();
			if(popView.getVisibility() == View.VISIBLE ){
				HashMap<String, String> currentPos= (HashMap<String, String>)popView.getTag();
				root.removeView(popView);
				// Reference comparison of records: the same marker closes the popup and clears its
				// tag; any other marker falls through and reopens it for the new record.
				if(currentPos == pos){
					popView.setTag(null);
					return;
				}
			}
			TextView textView = (TextView) popView.findViewById(R.id.title);
			textView.setText(pos.get("desc"));
			popView.setTag(pos);
			popView.setOnClickListener(new OnClickListener() {
				
				
				@Override
				public void onClick(View v) {
					String posCode = (String)pos.get("posCode");
					Bundle args = new Bundle();
					args.putString("posCode", posCode);
					args.putString("mapCode", mapCode);
					((FragmentHolder)getActivity()).navigate(22, args);
					
				}
			});
			// The first alignment uses the popup's size before it has been laid out; it stays
			// invisible until the delayed pass, after layout, realigns it with its measured size.
			realignPopView(v);
			root.addView(popView);
			
			root.postInvalidate();
			popView.setVisibility(View.INVISIBLE);
			final View anchorView = v; 
			Handler handler = new Handler();
		    Runnable realignTask = new Runnable(){
		          
		           @Override
		           public void run() {
		        	   realignPopView(anchorView);
		        	   popView.setVisibility(View.VISIBLE);
		           }
		     };
		     // The 2 ms delay lets the layout pass that follows addView measure the popup before
		     // the second alignment.
		     handler.postDelayed(realignTask, 2);
		}
		
		
	}
	
	@SuppressLint("NewApi")
	public void realignPopView(View v){
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
			int cx = Math.round(v.getX()+(v.getWidth()/2f));
			int popup_cx = Math.round(popView.getWidth()/2f);
			int y = popView.getHeight();
			int cy= (int)(v.getY()-y);
			popView.setX(cx-popup_cx);
			popView.setY(cy);
		}
		
		else{
			LayoutParams params = (LayoutParams) popView.getLayoutParams();
			// The popup was inflated without a parent, so the first call on older platforms has no
			// params and gets a new set.
			if(params == null){
				params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			}
			int cx = Math.round(v.getLeft()+(v.getWidth()/2f));
			int popup_cx = Math.round(popView.getWidth()/2f);
			params.leftMargin = cx-popup_cx;
			params.topMargin = v.getTop()-popView.getHeight();
			popView.setLayoutParams(params);				
		}
	}
	
	@SuppressWarnings("unchecked")
	private void calculateCenterPoint() {
		
		
		// check if our image has been loaded
		if(cacheMap!=null) {
			
			// map position values
			String tlLat = (String)map.get("tlLat");
			float top_left_lat = Float.parseFloat(tlLat);
			
			String tlLong = (String)map.get("tlLong");
			float top_left_lon = Float.parseFloat(tlLong);
			
			String brLat = (String)map.get("brLat");
			float bottom_right_lat = Float.parseFloat(brLat);
			
			String brLong = (String)map.get("brLong");
			float bottom_right_lon = Float.parseFloat(brLong);
			
			
			// do we have a position list
			if(positionList!=null) {
			
				// The single-position branch uses bitmap pixels with no scale; setupSinglePin
				// always leaves a one-item list here.
				if(positionList.size()==1) {
					HashMap<String, String> pos = app.dh.getLocFromPosCode(positionList.get(0),app.profileId);
					
					int x_width = cacheMap.getWidth();
					int y_height = cacheMap.getHeight();
					float lat = Float.parseFloat(pos.get("latitude"));
					float lon = Float.parseFloat(pos.get("longitude"));
				
					float lat_extent = bottom_right_lat - top_left_lat;
					float lon_extent = bottom_right_lon - top_left_lon;
					float latPerPixel = lat_extent/y_height;
					float lonPerPixel = lon_extent/x_width;
					int x_cord = x_width/2;
					int y_cord = y_height/2;
					if(lat<=top_left_lat && lat>=bottom_right_lat)
					y_cord = (int)((lat - top_left_lat) / latPerPixel);
					if(lon>=top_left_lon && lon<=bottom_right_lon)
					x_cord = (int)((lon - top_left_lon) / lonPerPixel);
					
					campusMapViewer.setStartCenterPoint(new Point(x_cord,y_cord));
					campusMapViewer.setSaveScale(1f);
					
				} else {
					
					// Our problem here is to show all positions on the screen whilst still fitting the image correctly.
					Matrix oldMatrix = campusMapViewer.getImageMatrix();
					
					float[] matrixValues = new float[9];
					oldMatrix.getValues(matrixValues);
					
					ArrayList<HashMap<String, String>> pos = new ArrayList<HashMap<String, String>>();
					
					if (positionList != null) {
						for (String posCode : positionList) {
							pos.add(app.dh.getLocFromPosCode(posCode,app.profileId));
						}
					}
					
					// Sentinel bounds that the first projected position replaces.
					int minx = Integer.MAX_VALUE;
					int miny = Integer.MAX_VALUE;
					int maxx = Integer.MIN_VALUE;
					int maxy = Integer.MIN_VALUE;
					int x_cord;
					int y_cord;
	
					int x_width = cacheMap.getWidth();
					int y_height = cacheMap.getHeight();
					
					for (HashMap<String, String> tmpPos : pos) {
						
						@SuppressWarnings("rawtypes")
						HashMap position = tmpPos;
						
						float lat = Float.parseFloat((String) position.get("latitude"));
						float lon = Float.parseFloat((String) position.get("longitude"));

						float lat_extent = bottom_right_lat - top_left_lat;
						float lon_extent = bottom_right_lon - top_left_lon;
						float latPerPixel = lat_extent / y_height;
						float lonPerPixel = lon_extent / x_width;
						x_cord = x_width / 2;
						y_cord = y_height / 2;
						if (lat <= top_left_lat && lat >= bottom_right_lat)
							y_cord = (int) ((lat - top_left_lat) / latPerPixel);
						if (lon >= top_left_lon && lon <= bottom_right_lon)
							x_cord = (int) ((lon - top_left_lon) / lonPerPixel);

						minx = Math.min(minx, x_cord);
						maxx = Math.max(maxx, x_cord);
						miny = Math.min(miny, y_cord);
						maxy = Math.max(maxy, y_cord);
					}
	
					// Example: a 2000x1000 bitmap with a 500x400 pixel spread gives zoom factors 4
					// and 2.5, and the smaller one, 2.5, is used so both axes fit. Positions that
					// share one x or one y give a zero range and a float division by zero, which
					// is infinite and then capped by the viewer's maximum scale.
					int x_range = maxx - minx;
					int y_range = maxy - miny;
					
					float zoom_factor_x = ((x_width * 1f) / x_range) * 1f;
					float zoom_factor_y = ((y_height * 1f) / y_range) * 1f;

					float zoom_factor;
					if (zoom_factor_x < zoom_factor_y)
						zoom_factor = zoom_factor_x;
					else
						zoom_factor = zoom_factor_y;

					// The zoom is held between the viewer's minimum and maximum scale.
					if (zoom_factor > campusMapViewer.getMaxScale())
						zoom_factor = campusMapViewer.getMaxScale();
					if (zoom_factor < campusMapViewer.getMinScale())
						zoom_factor = campusMapViewer.getMinScale();
					
					oldMatrix.postScale(zoom_factor, zoom_factor);

					Point midPoint = new Point();
					// The start centre is the middle of the positions' bounding box in unscaled
					// bitmap pixels.
					midPoint.x = Math.round(minx + (x_range / 2f));
					midPoint.y = Math.round(miny + (y_range / 2f));
					campusMapViewer.setStartCenterPoint(midPoint);
					campusMapViewer.setSaveScale(zoom_factor);
					// The matrix is applied before adjustPan so the markers are projected with the
					// new zoom.
					campusMapViewer.setMatrix(oldMatrix);
					adjustPan(oldMatrix);
					campusMapViewer.postInvalidate();
					root.postInvalidate();
				}
			} else {
				
				// we will go back to 1 and centre in the middle
				int x_width = cacheMap.getWidth();
				int y_height = cacheMap.getHeight();
				int x_cord = x_width/2;
				int y_cord = y_height/2;
				campusMapViewer.setStartCenterPoint(new Point(x_cord,y_cord));
				campusMapViewer.setSaveScale(1f);
			}
	
		}
		
	}
	
	@Override
	public void deleteFav(String posCode){
		if(this.positionList!=null)
			this.positionList.remove(posCode);
	}

	@Override
	public void onLocationChange(final Location location) {
		
		if(currentLocationPin != null && hasLoc){
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(cacheMap!=null){
						float[]matrixValues = new float[9];
						campusMapViewer.getImageMatrix().getValues(matrixValues);
						
						int useWidth =  cacheMap.getWidth();
						int useHeight = cacheMap.getHeight();
					
						adjustPanForCurrentLocationPin(matrixValues,useWidth,useHeight,location);
					}
					
				}
			});
			
		}
		
	}

}
