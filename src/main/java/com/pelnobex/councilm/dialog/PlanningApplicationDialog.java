/*
 * Shows a map dialog where the user picks a search radius with a seek bar. Each step adds 20
 * metres, and the map redraws a translucent circle of that radius around a centre point while the
 * subtitle shows the value. The centre is the _LAT and _LON floats that PostcodeDialog stores
 * after geocoding a postcode, or cmApp.currentLocation when either is missing. The map fragment is
 * added in onCreateView but only fetched in onActivityCreated, so no circle exists until the map
 * is ready. Done hands the current circle's radius to the listener and closes the dialog.
 */
package com.pelnobex.councilm.dialog;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;

public class PlanningApplicationDialog extends DialogFragment
{
	private View v;
	private SeekBar sbRadius;
	private TextView tvSubtitle;
	private Button btnDone;
	private GoogleMap map;
	private SupportMapFragment mapFragment;
	private Circle circle;
	
	private OnRadiusSelectedListener listener;
	
	private SharedPreferences sp;
	
	/**
	 * Makes the first circle drawn set the zoom to 16; later redraws keep whatever zoom the user
	 * has left the map at.
	 */
	private boolean firstCameraZoom = true;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		v = inflater.inflate(R.layout.dialog_planning_application, null);
		
		sbRadius = (SeekBar) v.findViewById(R.id.sbRadius);
		tvSubtitle = (TextView) v.findViewById(R.id.tvSubtitle);
		btnDone = (Button) v.findViewById(R.id.btnDone);
		
		sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		((cmApp) getActivity().getApplication()).updateCurrentLocation();
		
		setupMapFragment();
		
		sbRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override public void onStopTrackingTouch(SeekBar seekBar) {} 
			@Override public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
			{
				// Each seek-bar step is 20 metres, so progress 5 gives a 100-metre circle and a
				// subtitle reading 100.
				int newRadius = progress * 20;
				setMapCircle(newRadius);
				changeSubtitle("" + newRadius);
			}
		});
		
		changeSubtitle("20");
		
		btnDone.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if(listener != null)
				{
					// With no map the circle is never created, so Done then closes without calling
					// the listener.
					if(circle != null)
					{
						listener.onRadiusSelected(circle.getRadius());
					}
				}
				
				dismiss();
			}
			
		});
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Runs the replace committed in setupMapFragment right away, so the map fragment is
		// attached before its map is requested.
		getChildFragmentManager().executePendingTransactions();
		
		map = mapFragment.getMap();
		
		if(map != null)
		{
			// Draws the starting 20-metre circle, matching the subtitle set in onCreateView, and
			// fixes the first zoom.
			setMapCircle(20);
			
			map.getUiSettings().setCompassEnabled(false);
			map.getUiSettings().setMyLocationButtonEnabled(false);
			map.getUiSettings().setTiltGesturesEnabled(false);
		}
	}
	
	private void changeSubtitle(String metres)
	{
		// The resource string holds a %d placeholder that is swapped textually for the metres
		// string instead of being formatted.
		tvSubtitle.setText(getString(R.string.planning_desc).replace("%d", metres));
	}
	
	private void setupMapFragment()
	{
		try
		{
			// A plain map fragment: the support library refuses to add an anonymous subclass.
			mapFragment = new SupportMapFragment();
			
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			
			ft.replace(R.id.fvMap, mapFragment);
			
			ft.commit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void setMapCircle(double radius)
	{
		// The seek bar can call this before the map is ready, or when it never loads.
		if(map == null) return;
		
		// Saved postcode coordinates are used only when both keys exist, so the 0 defaults passed
		// to getFloat are never applied.
		LatLng centre = sp.contains("_LAT") && sp.contains("_LON")
				? new LatLng(sp.getFloat("_LAT", 0), sp.getFloat("_LON", 0))
				: new LatLng(cmApp.currentLocation.getLatitude(), cmApp.currentLocation.getLongitude());
		
		float zoom = map.getCameraPosition().zoom;
		
		if(firstCameraZoom)
		{
			zoom = 16f;
			firstCameraZoom = false;
		}
		
		// Tilt and bearing are carried over from the current camera, so only the centre and zoom
		// change.
		CameraPosition cameraPos = new CameraPosition(centre, zoom, 
													  map.getCameraPosition().tilt, 
													  map.getCameraPosition().bearing);
		
		CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPos);
		map.moveCamera(cameraUpdate);
		
		CircleOptions co = new CircleOptions();
		co.center(centre);
		co.radius(radius);
		
		co.strokeColor(Color.argb(90, 51, 174, 231));
		co.strokeWidth(6f);
		co.fillColor(Color.argb(80, 51, 174, 231));
		
		// Only one circle stays on the map, and the field always holds the latest one, whose
		// radius Done reports.
		if(circle != null) circle.remove();
		
		circle = map.addCircle(co);
	}
	
	public void setOnRadiusSelectedListener(OnRadiusSelectedListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Callers subclass this to receive the chosen radius, in metres, when Done is pressed.
	 */
	public static abstract class OnRadiusSelectedListener
	{
		public abstract void onRadiusSelected(double radius);
	}
}
