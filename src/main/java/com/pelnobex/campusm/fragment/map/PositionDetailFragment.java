/*
 * Shows the detail page for one position, loaded from the "posCode", "mapCode" and "listener"
 * fragment arguments. onCreateView resolves the position record and then calls setupView, which
 * fills in the title, address, notes and distance and picks one of three map displays: an embedded
 * SupportMapFragment, a crop of the cached campus map with a pin drawn on it, or a static Google
 * map image fetched by MapImageLoader. Below the map sits an action list whose row 0 is always the
 * favourite toggle, followed by the fixed Directions, Open in Maps and Around Here rows and then
 * any per-position actions. onItemClick dispatches a tapped row first by its label text and then
 * by its index. Favourite changes edit app.positionsFavourites right away, sync on a background
 * thread guarded by isUpdating, and then relabel row 0 on the UI thread.
 */
package com.pelnobex.campusm.fragment.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.ImageLoader;
import com.pelnobex.campusm.util.NetworkHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PositionDetailFragment  extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener{
	/**
	 * Inflated once in onCreateView; every later findViewById call goes through it.
	 */
	private View root;
	private TextView address;
	private TextView notes;
	private TextView distance;
	private TextView positionTitle;
	private ImageView positionImage;
	private ImageView positionMap;
	private ImageLoader imageLoader;
	private ListView positionAction;
	private cmApp app;
	/**
	 * Field map of the displayed position, keyed by names such as "desc", "latitude", "longitude",
	 * "mapCode", "posCode", "locCode" and the address parts; setupView and most handlers read it.
	 */
	private HashMap<String,String> position;
	private ProgressBar pbLoading;
	/**
	 * Backing list of the action ListView: row 0 holds the favourite label, rows 1 to 3 hold the
	 * fixed labels, and the remaining rows are HashMaps with "description" and "url" keys.
	 */
	private ArrayList<Object> positionActionList=new ArrayList<Object>();
	private IDeleteFavListener deleteFavListener;
	/**
	 * True while a favourites sync thread is running; onItemClick shows a warning dialog instead
	 * of starting a second sync.
	 */
	private boolean isUpdating=false;
	// store for map image
	SupportMapFragment fragment;
	GoogleMap mMap;
	
	/**
	 * Set once a static Google map image is requested; from then on, tapping the map image opens
	 * the in-app map through openInMaps.
	 */
	private boolean isUsingGoogleMap=false;
	private String mapCode;
	/**
	 * Created on the thread that runs onCreateView, so runnables posted to it, including
	 * MapImageLoader.execute, run on that thread.
	 */
	private Handler handler;
	
	/**
	 * When true, the embedded Google map fragment is shown instead of the campus map image;
	 * setupView also sets it to true when the position lies outside the campus map bounds.
	 */
	Boolean hidecampusmap=false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Arguments must be read and position resolved before setupView, because every
		// view-filling step reads position and app.
		super.onCreateView(inflater,container,savedInstanceState);
		handler = new Handler();
		root=inflater.inflate(R.layout.fragment_position_detail, null);

		app=(cmApp) getActivity().getApplication();

		String posCode=(String)getArguments().get("posCode");
		mapCode=getArguments().getString("mapCode");
		deleteFavListener=(IDeleteFavListener) getArguments().getSerializable("listener");
		// Looked up with the map code argument as well, so the record is specific to this profile
		// and map.
		position=app.dh.getLocFromPosCode(posCode, app.profileId, mapCode);
		imageLoader=new ImageLoader(getActivity(), 200, R.drawable.bg_imageplaceholder);
		
		setupView();
		
		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE,position.get("desc"));
		return root;
	}
	
	//Map coordinates - Top-left, Bottom-right.
	private Boolean isWithinCampus(HashMap<String,String> position,HashMap<String,String> map ){
		
		// Bounds assume the top-left latitude is the larger one and longitudes grow from left to
		// right; for example tlLat 55.70, brLat 55.68, tlLong 12.50, brLong 12.54 accepts 55.69,
		// 12.52 and rejects 55.71 or 12.55.
		float top_left_lat = Float.parseFloat(map.get("tlLat"));
		float top_left_lon = Float.parseFloat(map.get("tlLong"));
		float bottom_right_lat = Float.parseFloat(map.get("brLat"));
		float bottom_right_lon = Float.parseFloat(map.get("brLong"));
		
		float positionLat = Float.parseFloat(position.get("latitude"));
		float positionLng = Float.parseFloat(position.get("longitude"));
		if(!(positionLat <= top_left_lat && positionLat >= bottom_right_lat)
		|| !(positionLng >= top_left_lon && positionLng <= bottom_right_lon)){
		return false;
		}else{
		return true;
		}
	}
	
	//Displays all information about the position via the view.
	private void setupView() {

		pbLoading=(ProgressBar) root.findViewById(R.id.pbLoading);

		address=(TextView)root.findViewById(R.id.address);
		distance=(TextView) root.findViewById(R.id.distance);
		//it needs to be gone until update distance (location) happens
		distance.setVisibility(View.GONE);

		positionTitle=(TextView) root.findViewById(R.id.positionTitle);
		notes=(TextView) root.findViewById(R.id.notes);
		positionAction=(ListView) root.findViewById(R.id.positionAction);
		positionAction.setFadingEdgeLength(0);
		positionImage=(ImageView) root.findViewById(R.id.positionImage);
		
		positionMap = (ImageView) root.findViewById(R.id.positionmap);
		positionMap.setClickable(true);
		positionMap.setOnClickListener(this);
		
		String mapviewable = "";
		// Only the first entry returned for the position's map code is used to decide between the
		// two map displays.
		ArrayList<Object> maplist = app.dh.getMaps(app.profileId, position.get("mapCode"));
		HashMap<String, String> map = null;
		if(maplist.size()>0){
			map = (HashMap<String, String>) maplist.get(0);
			if(map.containsKey("hidecampusmap"))
				mapviewable = map.get("hidecampusmap");
		}
		// Any value containing the character 1 counts as set; a missing key leaves the empty
		// string, which gives false.
		hidecampusmap = mapviewable.contains("1");
		if(map != null && position != null && !hidecampusmap){
			if(!isWithinCampus(position, map)){
				//set to true
				hidecampusmap = true;
			}
		}
		// On API level 10 and below the embedded map fragment is never used, so the campus image
		// path always runs there.
		if(Build.VERSION.SDK_INT<= 10){
			hidecampusmap = false;
		}
		if(hidecampusmap){
			setupMapFragment();
			//No image needed at this point - campus map should be set here
			positionImage.setVisibility(View.GONE);
		}else{
			// The position photo is loaded only on this path; the embedded-map path hides the
			// photo view instead.
			setupMapSection();
			if(position.containsKey("img") && !position.get("img").equals("")){
				positionImage.setTag(position.get("img"));
				positionImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageLoader.DisplayImage(position.get("img"), this.getActivity(),positionImage);
			}
		}
		
		positionTitle.setText(position.get("desc"));

		String addressString=generalAddressString();
		if(addressString.length()>0){
			address.setText(addressString);
		}
		else{
			address.setVisibility(View.GONE);
		}

		// Must run after the distance view is looked up above; it makes the view visible only when
		// a current location is known.
		updateDistance();
		notes.setText(position.get("note"));
		LinearLayout layout = (LinearLayout)root.findViewById(R.id.llpostion_notes);
		// The notes block is hidden when the position has no note text.
		if(notes.getText().length()== 0)
		{
			layout.setVisibility(View.GONE);
		}else{
			layout.setVisibility(View.VISIBLE);
		}
		setupPositionActionList();
	}
	
	/**
	 * Adds the SupportMapFragment into R.id.fragmentlayout at most once per fragment instance,
	 * then waits 500 ms before configuring it. If getMap still returns null at that point, the
	 * runnable returns and the map is left unconfigured; nothing retries.
	 */
	private void setupMapFragment(){
		FragmentManager fm = getChildFragmentManager();
		if (fragment == null) {
			fragment = SupportMapFragment.newInstance();
			fm.beginTransaction().replace(
					R.id.fragmentlayout, fragment).commit();
		}
		//allow time for the fragment to load
		new Handler().postDelayed(new Runnable() {
		    @Override
		    public void run() {
		    	if(mMap == null)
		    		mMap = fragment.getMap();
				if(mMap == null) return;
				// The map is a static preview centred at zoom 16 with a single marker; gestures
				// and zoom controls are turned off.
				mMap.getUiSettings().setAllGesturesEnabled(false);
				mMap.getUiSettings().setZoomControlsEnabled(false);
				float lat = Float.parseFloat(position.get("latitude"));
				float lon = Float.parseFloat(position.get("longitude"));
				
				LatLng latlngSinglePin = new LatLng(lat,lon);
				CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(latlngSinglePin,16);
				mMap.moveCamera(cu);
				mMap.addMarker(new MarkerOptions()
		        .position(latlngSinglePin));
		    }
		}, 500);//End Handler
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Resets the action bar title on each resume, because other fragments share the same
		// holder activity and its bar.
		if(position!=null && position.containsKey("desc"))((FragmentHolder) getActivity()).getSupportActionBar().setTitle(position.get("desc"));
		else ((FragmentHolder) getActivity()).getSupportActionBar().setTitle("");
	}

	// need to setup the action for location / favourites / directions
	private void setupPositionActionList(){	
		// Order matters: onItemClick treats index 0 as the favourite toggle, and addFav and
		// removeFav replace element 0 with the new label.
		positionActionList=new ArrayList<Object>();
		positionActionList.add(isFavourites()?DataHelper.getDatabaseString("Remove Favorite"):DataHelper.getDatabaseString("Add to Favorites"));
		positionActionList.add(DataHelper.getDatabaseString("Directions"));
		positionActionList.add(DataHelper.getDatabaseString("Open in Maps"));
		
		positionActionList.add(DataHelper.getDatabaseString("Around Here"));

		// Per-position actions are appended after the four fixed rows, so their indices start at
		// 4.
		positionActionList.addAll(app.dh.getPositionActionByPoscode(app.profileId,position.get("posCode")));

		positionAction.setAdapter(new PositionDetailListAdapter(getActivity(),-1, positionActionList));
		positionAction.setOnItemClickListener(this);
		setListViewHeightBasedOnChildren(positionAction);
	}
	
	/**
	 * Sizes the ListView to fit every row, since it sits inside a larger layout and would
	 * otherwise show only part of its rows. For example, 5 rows, a 48 px touch area, 16 px padding
	 * and 1 px dividers give 5*48+16 = 256, plus 4 dividers, for 260 px.
	 */
	private void setListViewHeightBasedOnChildren(ListView listView) {
	    ListAdapter listAdapter = listView.getAdapter();
	    if (listAdapter == null) 
	        return;
	    
	    int totalHeight = (int)((listAdapter.getCount() * getResources().getDimension(R.dimen.min_touch_area)) + getResources().getDimension(R.dimen.padding_medium));
	    
	    ViewGroup.LayoutParams params = listView.getLayoutParams();
	    params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
	    listView.setLayoutParams(params);
	}
	
	//Loads the cached campus map for the position's map; falls back to a google map image
	//if no cached campus map is usable
	public void setupMapSection(){
		// Runs on the UI thread because setupCampusMapImage sets the image view directly.
		getActivity().runOnUiThread(new Runnable() { 
			public void run() {  
				ArrayList<Object> maps = app.dh.getMaps(app.profileId);
				HashMap<String, Object> tmpMap;
				HashMap<String, Object> map = null;
				for(Object tmp:maps)
				{
					tmpMap = (HashMap<String, Object>)tmp;
					// Picks the first map whose "code" matches the position's map code; when none
					// matches, or it has no "img", nothing is loaded and the image view keeps its
					// layout default.
					if(((String)tmpMap.get("code")).equals(position.get("mapCode")))
					{
						map = tmpMap;
						break;
					}
				}

				if(map!=null && map.get("img")!=null) {
					String url = (String)map.get("img");
					Bitmap cacheMap = getCacheMap(url);
					setupCampusMapImage(cacheMap);
				}
			}
		});
	}
	
	/**
	 * Cache files are named by the hash code of the image URL with "XL" appended. They are kept in
	 * cmImageCacheDir on external storage when it is mounted, otherwise in the app cache dir. A
	 * missing file makes decodeFile return null, which leads to the Google map path.
	 */
	private Bitmap getCacheMap(String url){
		//Variables required to find the correct file/cached image
		File cacheDir;
		if(android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
			cacheDir=new File(android.os.Environment.getExternalStorageDirectory(),"cmImageCacheDir");
		else
			cacheDir=getActivity().getCacheDir();
		if(!cacheDir.exists())
			cacheDir.mkdirs();
		
		String xlurl = url+"XL";
		//The file where the campus map is cached
		File xlfile = new File(cacheDir, String.valueOf(xlurl.hashCode()));
		return decodeFile(xlfile);
	}
	
	//Created to find the cached bitmap
	private Bitmap decodeFile(File f){
	    Bitmap bitmap = null;
		// Any failure while opening or decoding the file is swallowed, and null is returned.
		try {
	        //Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
	        FileInputStream in = new FileInputStream(f);
	        try { BitmapFactory.decodeStream(in,null,o); } finally { in.close(); }
	        //Decode the full image
			in = new FileInputStream(f);
			try { bitmap = BitmapFactory.decodeStream(in,null, null); } finally { in.close(); }
			
		} catch (Exception ignored) {
		    }
	    return bitmap;
	}
	
	//Finds the campus map posted on the page and using the coordinates extracts the selected location on the map and overlays a marker on the image.
	public boolean setupCampusMapImage(Bitmap campusMap){

		ArrayList<Object> maps = app.dh.getMaps(app.profileId);
		HashMap<String, Object> map = null;
		HashMap<String, Object> tmpMap;
		for(Object tmp:maps)
		{
			tmpMap = (HashMap<String, Object>)tmp;
			if(((String)tmpMap.get("code")).equals(position.get("mapCode")))
			{
				map = tmpMap;
				break;
			}
		}
		//Gets the current screen size.
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		// The crop window is the full screen width by the fixed detail image height, so the campus
		// bitmap is cut to that frame.
		int frameWidth = display.getWidth();
		int frameHeight = (int)getResources().getDimension(R.dimen.position_detail_image_height);
		if(map!=null && map.get("img")!=null) {
			//Use campusmobile map if bitmap is found in the variable
			if(campusMap != null){
				int x_width = campusMap.getWidth();
				int y_height = campusMap.getHeight();
				float lat = Float.parseFloat(position.get("latitude"));
				float lon = Float.parseFloat(position.get("longitude"));
				float top_left_lat = Float.parseFloat((String) map.get("tlLat"));
				float top_left_lon = Float.parseFloat((String) map.get("tlLong"));
				float bottom_right_lat = Float.parseFloat((String) map.get("brLat"));
				float bottom_right_lon = Float.parseFloat((String) map.get("brLong"));
				Boolean withinLatitudeBounds = false;
				if (bottom_right_lat <= lat && lat <= top_left_lat){
					withinLatitudeBounds = true;
				}
				Boolean withinLongitudeBounds = false;
				if(top_left_lon <= lon && lon <= bottom_right_lon){
					withinLongitudeBounds = true;
				}
				
				if(withinLatitudeBounds && withinLongitudeBounds){
					// Find number of pixels per longitude or latitude. Find number of degrees and divide by number of pixels. Degree/pixel
					float lat_extent = bottom_right_lat - top_left_lat;
					float lon_extent = bottom_right_lon - top_left_lon;
					float latPerPixel = lat_extent/y_height;
					float lonPerPixel = lon_extent/x_width;
					//default set to center but will be changed if not within centre
					int x_cord = x_width/2;
					int y_cord = y_height/2;
					if(lat <= top_left_lat && lat >= bottom_right_lat){
						//latitude minus top lat, then divided by lat per pixel
						y_cord = (int) ((lat - top_left_lat)/(latPerPixel));
					}
					if(lon >= top_left_lon && lon <= bottom_right_lon){
						//longitude minus top lon, then divided by lon per pixel
						x_cord = (int) ((lon -top_left_lon )/(lonPerPixel));
					}
					
					// The crop starts half a frame before the pin so the location sits in the
					// middle. When a side is clamped, the offset records how far the pin must move
					// off centre.
					int crop_x_cord = x_cord - frameWidth/2;
					int crop_y_cord = y_cord - frameHeight/2;
					//If it is off the image then 0 the cord and use the offset to move the location into the centre of the image
					int x_offset = 0; 
					int y_offset = 0;

					//If the location is too close to the top left corner, then the picture can't be cropped at the upper bounds or left bounds;
					if(crop_x_cord < 0) {
						x_offset = crop_x_cord;
						crop_x_cord = 0;
					}
					
					if(crop_y_cord < 0){
						y_offset = crop_y_cord;
						crop_y_cord = 0;
					}
					
					// Right or bottom edge case: with a 1000 px wide bitmap, x_cord 900 and a 480
					// px frame, crop_x starts at 660, leaving 340 px. The offset becomes 140 and
					// crop_x becomes 520, so the pin lands at 240+140 = 380 = 900-520.
					if(campusMap.getWidth() - crop_x_cord < frameWidth){
						x_offset = frameWidth - ( campusMap.getWidth() - crop_x_cord );
						crop_x_cord = (Math.abs(campusMap.getWidth() - frameWidth));
					}
					
					if(campusMap.getHeight() - crop_y_cord < frameHeight){
						y_offset = frameHeight - ( campusMap.getHeight() - crop_y_cord );
						crop_y_cord = (Math.abs(campusMap.getHeight() - frameHeight));
					}
					
					int cropWidth = frameWidth;
					int cropHeight = frameHeight;
					
					//If the image is smaller than the displayed frame
					if(frameWidth > campusMap.getWidth()){
						cropWidth = campusMap.getWidth();
					}
					
					if(frameHeight > campusMap.getHeight()){
						cropHeight = campusMap.getHeight();
					}
					
					//What is presented to the screen - Crop X is (crop_x_cord + frameWidth), Modify crop variables if it goes past the edge of the bitmap.
					if((crop_x_cord + cropWidth) > campusMap.getWidth()){
						crop_x_cord = 0;
					}
					
					if((crop_y_cord + cropHeight) > campusMap.getHeight()){
						crop_y_cord = 0;
					}
					//Crop image takes out relevant data 
					Bitmap cropImage = Bitmap.createBitmap(campusMap, crop_x_cord, crop_y_cord, cropWidth, cropHeight);
					//Base image is where everything is placed
					Bitmap baseImage = Bitmap.createBitmap(cropImage.getWidth(), cropImage.getHeight(), Bitmap.Config.ARGB_8888);
					// Uses the category pin image when one is set; otherwise the bundled dark pin
					// is used.
					String pinImage = getPinImage((String)map.get("code"));
					
					Bitmap mapPin = BitmapFactory.decodeResource(getResources(),R.drawable.mappindark);
					
					// When the pin image is not cached yet, a background download is started with
					// this fragment passed along, and the crop is shown without a pin for now.
					if(pinImage != null && pinImage.length()>0){
						if(imageLoader.isImageOnCache(pinImage))
							mapPin = imageLoader.getBitMapImage(pinImage);
						else{
							Thread thread = new Thread(new Runnable(){
							    @Override
							    public void run() {
									imageLoader.downloadPinImage(pinImage, PositionDetailFragment.this);
							    }
							});
							thread.start();
							positionMap.setImageBitmap(cropImage);
							return true;
						}
					}
					
					Canvas canvas = new Canvas(baseImage);
					int padding = 0;
					int pin_x=0;
					int pin_y=0;
					int imageWidth = 0;
					int imageHeight = 0;
					int pinWidth = 0;
					int pinHeight = 0;
					try{
						imageWidth = cropImage.getWidth();
						imageHeight = cropImage.getHeight();	
					
					}catch(Exception e){
			        	e.printStackTrace();
			        }
					try{
						try{
							pinWidth = mapPin.getWidth();
							pinHeight = mapPin.getHeight();
						} catch (Exception e){
							e.printStackTrace();
						}
						// The pin's bottom centre is anchored on the location: half the pin width
						// is taken off x and the full pin height is taken off y.
						pin_x = imageWidth/2+x_offset-(pinWidth/2)+1;
						int save_pin_x = pin_x;
						pin_y = imageHeight/2+y_offset-pinHeight;
				        int width_start = (int) getResources().getDimension(R.dimen.min_touch_area);
				        int height_start = (int) getResources().getDimension(R.dimen.min_touch_area);
						
						// Pins larger than the minimum touch area are cut down to it from their
						// top-left corner; pinWidth and pinHeight keep the uncut size for the
						// placement maths.
						if(pinWidth > width_start || pinHeight > height_start){
							//Crop the pin if it is larger than the touch area
							mapPin = Bitmap.createBitmap(mapPin,0,0,Math.min(pinWidth, width_start),Math.min(pinHeight, height_start));
					   	}
						
						//If the crop was clamped to the left edge, place the pin at the location's x on the image
						if(crop_x_cord == 0){
							pin_x = x_cord - (pinWidth/2)+1;
						}else if(crop_y_cord == 0){
							pin_y = y_cord - pinHeight;
						}
						
						//If the pin would be cut off at the top, move the image and pin down
						int pinTop = (int) (pin_y - getResources().getDimension(R.dimen.min_touch_area));
						// When the pin would end less than one touch area from the top, the map is
						// drawn shifted down by that amount and the pin is placed at that line;
						// the base image keeps the crop's size, so the bottom rows of the shifted
						// map fall outside it.
						if(pinTop < 0){
							padding = (int) getResources().getDimension(R.dimen.min_touch_area);
							pin_y = padding;
							pin_x = save_pin_x;
						}
					} catch (Exception e){
						e.printStackTrace();
					}
					canvas.drawBitmap(cropImage, 0, padding, new Paint());
						
					float pinLeft = pin_x;
					float pinTop2 = pin_y;
					try{
						canvas.drawBitmap(mapPin, pinLeft, pinTop2, new Paint());
					} catch (Exception e){
						e.printStackTrace();
					}
					
					positionMap.setImageBitmap(baseImage);
					return true;
				}else{
					// Position lies outside the campus map bounds: a 1024x800 static Google map at
					// zoom 15, centred on the position with a marker, is fetched instead.
					isUsingGoogleMap=true;
					String url2="http://maps.google.com/maps/api/staticmap?center="+lat+","+lon+"&zoom=15&markers="+lat+","+lon+"&size=1024x800&sensor=true";
					url2=Uri.parse(url2).toString();
					final String url= url2;
					// The fetch is posted through handler so the AsyncTask is started on the
					// handler's thread.
					handler.post(new Runnable() {

						@Override
						public void run() {
							MapImageLoader mapimageloader=new MapImageLoader();
							mapimageloader.execute(new String[] { url });										
						}
					});
				}
			//Use google map if no bitmap is found in the variable
			}else{
				// No cached campus bitmap: the same static Google map request as above is used.
				float lat = Float.parseFloat(position.get("latitude"));
				float lon = Float.parseFloat(position.get("longitude"));
				isUsingGoogleMap=true;
				String url2="http://maps.google.com/maps/api/staticmap?center="+lat+","+lon+"&zoom=15&markers="+lat+","+lon+"&size=1024x800&sensor=true";
				url2=Uri.parse(url2).toString();
				final String url= url2;
				handler.post(new Runnable() {

					@Override
					public void run() {
						MapImageLoader mapimageloader=new MapImageLoader();
						mapimageloader.execute(new String[] { url });										
					}
				});
			} 
		}
		return false;
	}
	
	//Returns the custom pin image of the position's category, or an empty string if there is none
	private String getPinImage(String mapCode){
		ArrayList<Object> locations =	app.dh.getCats(mapCode,	app.profileId);
		HashMap<String, String> location;
		for(Object tmp:locations)		{
			location = (HashMap<String, String>)tmp;
			if(location.get("code").equals(position.get("locCode")) && location.get("img") != null){
				return location.get("img");
			}
		}
		return "";
	}
	
	private void updateDistance(){
		// With no current location, the text is set to "?km" while the view stays GONE from
		// setupView.
		if( cmApp.currentLocation!=null && position.containsKey("latitude") && position.containsKey("longitude")) {
			if(distance!=null) {
				float[] result=new float[2];
				// Location.distanceBetween writes the distance in metres into result[0].
				Location.distanceBetween(cmApp.currentLocation.getLatitude(), cmApp.currentLocation.getLongitude(), Double.parseDouble(position.get("latitude")), Double.parseDouble(position.get("longitude")), result);
				//result now contains the distance in meters
				String ResultText;
				// The default "distanceUnit" marks an unset distanceSetting; the distanceUnit
				// property is then used, and it defaults to Miles.
				String currentdistance = app.defaults.getProperty("distanceSetting", "distanceUnit");
				if(currentdistance.contains("distanceUnit")) currentdistance = (String)app.defaults.getProperty("distanceUnit","Miles");
				if(currentdistance.equalsIgnoreCase("miles")){
					// Below one mile, 1609 m, feet are shown with no decimals, for example 800 m
					// gives 2625 feet. Otherwise metres become miles with one decimal, for example
					// 3000 m gives 1.9 miles.
					if(result[0]<1609)
					{
						DecimalFormat df = new DecimalFormat("0");
						result[0]*=3.28084F;
						ResultText=df.format(result[0])+DataHelper.getDatabaseString(" feet");
					}
					else
					{
						result[0]/=1000;
						DecimalFormat df = new DecimalFormat("0.0");
						result[0]*=0.6213712F;
						ResultText=df.format(result[0])+DataHelper.getDatabaseString(" miles");
					}
				}
				else{
					// Metric: under 1000 m shows whole metres, otherwise kilometres with one
					// decimal, for example 1500 m gives 1.5 km.
					if(result[0]<1000)
					{
						DecimalFormat df = new DecimalFormat("0");
						ResultText=df.format(result[0])+DataHelper.getDatabaseString(" m");
					}
					else
					{
						result[0]/=1000;
						DecimalFormat df = new DecimalFormat("0.0");
						ResultText=df.format(result[0])+DataHelper.getDatabaseString(" km");
					}
				}
				distance.setVisibility(View.VISIBLE);
				distance.setText(ResultText);
			}
		} else distance.setText("?km");
	}

	/**
	 * Joins the non-empty address parts in a fixed order. For example, flat 2, house number 10,
	 * street Main St and town Northtown give "2, 10 Main St, Northtown". An empty result makes
	 * setupView hide the address view.
	 */
	private String generalAddressString() {
		HashMap<String,String> item=position;
		String address="";
		if(item.containsKey("flat") && !item.get("flat").equals("")) address=item.get("flat")+",";
		if(item.containsKey("houseName") && !item.get("houseName").equals("")){
			if(address.equals("")) address=item.get("houseName")+", ";
			else address+=" "+item.get("houseName")+", ";
		}
		if(item.containsKey("houseNo") && !item.get("houseNo").equals("")){
			if(address.equals("")) address=item.get("houseNo")+" ";
			else address+=" "+item.get("houseNo")+" ";
		}
		if(item.containsKey("streetName") && !item.get("streetName").equals("")){
			if(address.equals("")) address=item.get("streetName");
			else address+=item.get("streetName");
		}
		String[] addrElements={"district","town","county","postCode"};
		for(int i=0;i<addrElements.length;i++) if(item.containsKey(addrElements[i]) && !item.get(addrElements[i]).equals("")) address+=", "+item.get(addrElements[i]);
		return(address);
	}
	/**
	 * Linear scan of the app-wide favourites comparing "posCode" values; a null list counts as not
	 * a favourite.
	 */
	private boolean isFavourites(){
		if(this.app.positionsFavourites!=null){
			for(int c=0;c<app.positionsFavourites.size();c++)
				if(((String)((HashMap<String,Object>)app.positionsFavourites.get(c)).get("posCode")).equals(this.position.get("posCode"))){
					return true;
				}
		}
		return false;
	}

	/**
	 * Inflates a fresh row on every call and reads from positionActionList, the same list object
	 * the adapter was built with. Plain String rows show as they are, and map rows show their
	 * "description".
	 */
	private class PositionDetailListAdapter extends ArrayAdapter<Object>{
		private LayoutInflater inflater=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		public PositionDetailListAdapter(Context context, int textViewResourceId, List<Object> objects) {
			super(context, textViewResourceId, objects);
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			View result= inflater.inflate(R.layout.listitem_mapitem, null);
			TextView detail=(TextView)result.findViewById(R.id.detail);
			if(positionActionList.get(position) instanceof String) detail.setText((String)positionActionList.get(position));
			else detail.setText((CharSequence)((HashMap<String,Object>)positionActionList.get(position)).get("description"));
			return(result);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Once the static Google image is in use, tapping the map image always opens the map
		// screen, whatever view was clicked.
		if(isUsingGoogleMap){
			openInMaps();
		}else{
			if(v== positionMap){
				Bundle args = new Bundle();
				args.putString("mapCode", position.get("mapCode"));
				args.putString("posCode", position.get("posCode"));
				
				// Navigation targets differ by mode: the embedded-map mode passes a single-entry
				// positionList, and the campus-image mode passes hideGoogleMaps.
				if(hidecampusmap){
					ArrayList<String> positionList = new ArrayList<String>();
					positionList.add((app.dh.getLocFromPosCode(position.get("posCode"),  app.profileId)).get("posCode"));
					args.putStringArrayList("positionList", positionList);
					((FragmentHolder)getActivity()).navigate(37,args);
				}else{
					args.putBoolean("hideGoogleMaps", true);
					((FragmentHolder)getActivity()).navigate(23,args);
				}
			}
		}
	}
	/**
	 * Navigates to the same screen as the embedded-map click, with the map code, the position code
	 * and a one-element positionList.
	 */
	private void openInMaps(){
		float lat=Float.parseFloat(position.get("latitude"));
		float lon=Float.parseFloat(position.get("longitude"));
		Bundle args = new Bundle();
		args.putString("mapCode", position.get("mapCode"));
		args.putString("posCode", position.get("posCode"));
		ArrayList<String> positionList = new ArrayList<String>();
		positionList.add((app.dh.getLocFromPosCode(position.get("posCode"),  app.profileId)).get("posCode"));
		args.putStringArrayList("positionList", positionList);
		((FragmentHolder)getActivity()).navigate(37,args);
	}

	
	/**
	 * Downloads one image URL, shows the progress bar while it runs, and shows the placeholder
	 * when the download or decode fails.
	 */
	private class MapImageLoader extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pbLoading.setVisibility(View.VISIBLE);
		}
		
		@SuppressWarnings("deprecation")
		@Override
		protected Bitmap doInBackground(String... arg0) {
			Bitmap out=null;
			try {
				URL url = new URL(arg0[0]);
				URLConnection conn = url.openConnection();
				InputStream in = conn.getInputStream();
				// Any IO or URL error is printed, and null is returned so onPostExecute falls back
				// to the placeholder.
				try { out = BitmapFactory.decodeStream(in); } finally { in.close(); }
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return out;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if(result!=null) positionMap.setImageBitmap(result);
			else positionMap.setImageResource(R.drawable.bg_imageplaceholder);
			pbLoading.setVisibility(View.GONE);
		}
		
	}

	public void onItemClick(AdapterView<?> arg0, View arg1, int selectIndex, long arg3) {
		// Rows are identified by their displayed label, compared against the same localised
		// strings used to build the list; only the favourite row and the custom actions are
		// matched by index.
		String selectedTitle=((TextView)arg1.findViewById(R.id.detail)).getText().toString();
		float lat=Float.parseFloat(position.get("latitude"));
		float lon=Float.parseFloat(position.get("longitude"));
		double clat = lat;
    	double clon = lon;
		// When there is no current location, the call throws and is caught, so the start point
		// stays at the position's own coordinates.
		try {
			clat = cmApp.currentLocation.getLatitude();
	    	clon = cmApp.currentLocation.getLongitude();
		}catch (Exception e){e.printStackTrace();}
		if(selectedTitle.equals(DataHelper.getDatabaseString("Directions"))){
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
				    Uri.parse("http://maps.google.com/maps?saddr=" + clat +"," + clon + "&daddr=" +lat+","+lon));
				startActivity(intent);
		}
		else if(selectedTitle.equals(DataHelper.getDatabaseString("Open in Maps"))){
			openInMaps();
		}
		else if(selectedTitle.equals(DataHelper.getDatabaseString("Around Here"))){
			Bundle args=new Bundle();
			args.putString("locationName", (String)position.get("desc"));
			args.putFloat("latitude",lat );
			args.putFloat("longitude", lon);
			args.putBoolean("_reportinsight", true);
			((FragmentHolder) getActivity()).navigate(24, args);
		}
		else if(selectIndex==0){ //Add/Remove a favourites
			// Blocks a second toggle while a favourites sync from this fragment is still running.
			if(this.isUpdating){
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(DataHelper.getDatabaseString("Warning")).setMessage(DataHelper.getDatabaseString("Still updating previous request. Please try again later"))
				.setPositiveButton(DataHelper.getDatabaseString("OK"), null);
				builder.show();
			}else if(isFavourites()){  // remove a favourites
				removeFav();
			}
			else{
				addFav(); // add a favourites
			}
		}
		else{
    		//perform load screen action
    		String url=(String) ((HashMap<String,Object>)positionActionList.get(selectIndex)).get("url");
    		ActionBroker actionBroker=new ActionBroker(this.getActivity());
    		((FragmentHolder) this.getActivity()).performAction(actionBroker.parseUrlAction(url));
    	}
	}

	/**
	 * The position is added to the app-wide favourites before the sync, so isFavourites is already
	 * true when row 0 is relabelled. Without a network connection, nothing changes and a dialog is
	 * shown.
	 */
	private void addFav(){
		if(NetworkHelper.isNetworkConnected(getActivity())){
			app.positionsFavourites.add(position);
			Runnable loadAlerts = new Runnable(){
				public void run() {
					isUpdating=true;
					app.updateFavourites(getActivity());
					isUpdating=false;
					// This runs on the worker thread, and the row-0 label change and adapter refresh
					// are posted to the UI thread. Both are skipped when the fragment no longer has an activity.
					Activity currentActivity=getActivity();
					if(currentActivity!=null){
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								positionActionList.remove(0);
								positionActionList.add(0,isFavourites()?DataHelper.getDatabaseString("Remove Favorite"):DataHelper.getDatabaseString("Add to Favorites"));
								@SuppressWarnings("unchecked")
								final ArrayAdapter<Object> adaptor=(ArrayAdapter<Object>)positionAction.getAdapter();
								if(adaptor!=null) adaptor.notifyDataSetChanged();
							}
						});
					}
				}
			};
			// The sync runs off the UI thread; isUpdating is set inside the thread, not before
			// start.
			Thread thread=new Thread(null,loadAlerts,"updateFavouritesBG");
			thread.start();
			
			app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE,"Add Favourite");
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			.setTitle(DataHelper.getDatabaseString("Not Connected")).setMessage(DataHelper.getDatabaseString("You must be connected to the internet to update your favourites."))
			.setPositiveButton(DataHelper.getDatabaseString("OK"), null);
			builder.show();	
		}
	}
	
	/**
	 * Finds the favourite by "posCode", removes it from the app-wide list, then syncs on a
	 * background thread, tells deleteFavListener the position code from the arguments, and
	 * relabels row 0 on the UI thread.
	 */
	private void removeFav(){
		
		if(NetworkHelper.isNetworkConnected(getActivity())){
			int index=-1;
			if(app.positionsFavourites!=null){
				for(int c=0;c<app.positionsFavourites.size();c++)
					if(((String)((HashMap<String,Object>)app.positionsFavourites.get(c)).get("posCode")).equals(this.position.get("posCode"))){
						index=c;
						break;
					}
		}
	
		
		app.positionsFavourites.remove(index);

		Runnable loadAlerts = new Runnable(){
			public void run() {
				isUpdating=true;
				app.updateFavourites(getActivity());
				isUpdating=false;
				if(deleteFavListener!=null){
					// Called on the worker thread, after the sync and before the UI refresh is
					// posted.
					deleteFavListener.deleteFav((String) getArguments().get("posCode"));
				}
				Activity currentActivity=getActivity();
				if(currentActivity!=null){
					currentActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							positionActionList.remove(0);
							positionActionList.add(0,isFavourites()?DataHelper.getDatabaseString("Remove Favorite"):DataHelper.getDatabaseString("Add to Favorites"));
							@SuppressWarnings("unchecked")
							final ArrayAdapter<Object> adaptor=(ArrayAdapter<Object>)positionAction.getAdapter();
							if(adaptor!=null) adaptor.notifyDataSetChanged();
						}
					});
				}
			}
		};
		Thread thread=new Thread(null,loadAlerts,"updateFavouritesBG");
		thread.start();
	
		
		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Remove Favourite");
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			.setTitle(DataHelper.getDatabaseString("Not Connected")).setMessage(DataHelper.getDatabaseString("You must be connected to the internet to update your favourites."))
			.setPositiveButton(DataHelper.getDatabaseString("OK"), null);
			builder.show();
		}
		
	}
}
