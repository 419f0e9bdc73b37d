/*
 * Puts markers for a map's positions on a Google map and frames the camera around them.
 * onCreateView reads the arguments and attaches a SupportMapFragment, and onResume posts a check
 * that calls setupMap once the map object exists. setupMap turns position codes into markers
 * through app.dh and fits the camera. markerPositions links each marker to its data row, which the
 * marker click listener uses to open the detail page.
 */
package com.pelnobex.campusm.fragment.map;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DataHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Page 37: the positions of a map on a Google map. The positions are the "positionList" codes, or
 * else the single "posCode"; each gets a marker, and tapping a marker opens the position's detail
 * (page 22). The camera takes in all the markers, or, with no position, the map's own corners.
 * Reached from the campus map ("isFromCampusMap"), a button switches back to it.
 */
public class GoogleMapFragment extends Fragment {

	private static final String TAG = "GoogleMapFragment";

	private cmApp app;
	private String mapCode;
	private String posCode;
	private String locCode;
	private ArrayList<String> positionList;

	private SupportMapFragment mapFragment;
	private GoogleMap mMap;
	/**
	 * Maps each marker to its position row. setupMap clears and refills it, and the click listener
	 * reads it.
	 */
	private HashMap<Marker, HashMap<String, String>> markerPositions = new HashMap<Marker, HashMap<String, String>>();
	private Handler handler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_google_map, container, false);

		app = (cmApp) getActivity().getApplication();

		mapCode = getArguments().getString("mapCode");
		posCode = getArguments().getString("posCode");
		locCode = getArguments().getString("locCode");
		positionList = getArguments().getStringArrayList("positionList");

		// The switch button stays hidden unless the page was opened from the campus map.
		if (getArguments().getBoolean("isFromCampusMap", false)) {
			Button switchCampusMap = (Button) view.findViewById(R.id.switchCampusMap);
			switchCampusMap.setText(DataHelper.getDatabaseString("Campus Map"));
			switchCampusMap.setVisibility(View.VISIBLE);
			switchCampusMap.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					FragmentHolder activity = (FragmentHolder) getActivity();
					// this page is replaced by the campus map, as the campus map did for it
					activity.onBackPressed();

					// The campus map receives this page's own arguments, so it shows the same
					// positions.
					Bundle args = new Bundle();
					args.putStringArrayList("positionList", positionList);
					args.putString("mapCode", mapCode);
					args.putString("locCode", locCode);
					args.putString("posCode", posCode);
					activity.navigate(23, args);
				}
			});
		}

		FragmentManager fm = getChildFragmentManager();
		// After a recreation the child map fragment already exists and is reused, not added a
		// second time.
		mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.fvMap);
		if (mapFragment == null) {
			mapFragment = SupportMapFragment.newInstance();
			fm.beginTransaction().replace(R.id.fvMap, mapFragment).commit();
		}

		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, DataHelper.getDatabaseString("Google Map"));
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		((FragmentHolder) getActivity()).getSupportActionBar().setTitle(DataHelper.getDatabaseString("Map"));

		// the map is ready once the map fragment's view is up
		handler.post(new Runnable() {

			@Override
			public void run() {
				// Run as a posted task so it comes after the map fragment's view is created; until
				// then getMap gives null. Checking against mMap stops a later resume on the same
				// map from adding every marker again.
				GoogleMap map = mapFragment.getMap();
				if (map != null && map != mMap) {
					mMap = map;
					setupMap();
				}
			}
		});
	}

	private void setupMap() {
		ArrayList<String> codes = new ArrayList<String>();
		// positionList wins when it is non-empty. Otherwise posCode is used, and with neither the
		// page shows no markers.
		if (positionList != null && positionList.size() > 0) {
			codes.addAll(positionList);
		} else if (posCode != null) {
			codes.add(posCode);
		}

		ArrayList<LatLng> points = new ArrayList<LatLng>();
		markerPositions.clear();
		for (String code : codes) {
			// Positions with no row are skipped. A row whose latitude or longitude won't parse is
			// logged and skipped too.
			HashMap<String, String> pos = app.dh.getLocFromPosCode(code, app.profileId);
			if (pos == null) {
				continue;
			}
			try {
				LatLng latLng = new LatLng(Double.parseDouble(pos.get("latitude")), Double.parseDouble(pos.get("longitude")));
				Marker marker = mMap.addMarker(new MarkerOptions().position(latLng));
				markerPositions.put(marker, pos);
				points.add(latLng);
			} catch (Exception e) {
				Dbg.e(TAG, "No position for " + code + ": " + e.getMessage());
			}
		}

		// Only when no marker could be placed, the map record's top-left and bottom-right corners
		// are used as the area to show.
		if (points.size() == 0 && mapCode != null) {
			ArrayList<Object> maps = app.dh.getMaps(app.profileId, mapCode);
			if (maps.size() > 0) {
				HashMap<String, String> map = (HashMap<String, String>) maps.get(0);
				try {
					points.add(new LatLng(Double.parseDouble(map.get("tlLat")), Double.parseDouble(map.get("tlLong"))));
					points.add(new LatLng(Double.parseDouble(map.get("brLat")), Double.parseDouble(map.get("brLong"))));
				} catch (Exception e) {
					Dbg.e(TAG, "No bounds for map " + mapCode + ": " + e.getMessage());
				}
			}
		}

		if (points.size() > 0) {
			// The bounds start inverted, so the first point sets all four.
			double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
			for (LatLng p : points) {
				minLat = Math.min(minLat, p.latitude);
				maxLat = Math.max(maxLat, p.latitude);
				minLon = Math.min(minLon, p.longitude);
				maxLon = Math.max(maxLon, p.longitude);
			}
			// zoom 16 for one place, wider as the places spread (each zoom level halves the span)
			double span = Math.max(maxLat - minLat, maxLon - minLon);
			float zoom = 16;
			if (span > 0) {
				// Example: a span of 0.01 degrees gives log2(36000) ≈ 15.1, so zoom 15. A span of
				// 1 gives log2(360) ≈ 8.5, so zoom 8. A span of 0.001 gives about 18.5, which is
				// capped at 16.
				zoom = (float) Math.min(16, Math.floor(Math.log(360 / span) / Math.log(2)));
			}
			// The camera centres on the middle of the bounding box, not on the average of the
			// points.
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng((minLat + maxLat) / 2, (minLon + maxLon) / 2), zoom));
		}

		mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				HashMap<String, String> pos = markerPositions.get(marker);
				if (pos == null) {
					// Returning false for a marker not in the table leaves the tap to the map's
					// default handling.
					return false;
				}
				Bundle args = new Bundle();
				// The detail page gets the position's own posCode and mapCode from its row.
				args.putString("posCode", pos.get("posCode"));
				args.putString("mapCode", pos.get("mapCode"));
				((FragmentHolder) getActivity()).navigate(22, args);
				return true;
			}
		});
	}
}
