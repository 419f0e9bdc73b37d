// Stand-in for Google Play services maps' GoogleMap: no map is drawn; it keeps the camera,
// markers and circles the app sets.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Circle> circles = new ArrayList<Circle>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
	private int mapType = MAP_TYPE_NORMAL;
	private OnCameraChangeListener cameraListener;
	private OnMarkerClickListener markerListener;
	private boolean changePending;

	GoogleMap() {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	// The camera changes at once; the listener hears of it on the main thread afterwards, as it
	// would once a real map had drawn the new frame (so a listener set right after still hears).
	public void moveCamera(CameraUpdate update) {
		camera = update.apply(camera);
		if (changePending) {
			return;
		}
		changePending = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				changePending = false;
				if (cameraListener != null) {
					cameraListener.onCameraChange(camera);
				}
			}
		});
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerListener = listener;
	}

	// A tap on a marker, as the drawn map would report it.
	public boolean clickMarker(Marker marker) {
		return markerListener != null && markerListener.onMarkerClick(marker);
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(markers, options.getPosition());
		markers.add(marker);
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(circles, options.getCenter(), options.getRadius());
		circles.add(circle);
		return circle;
	}
}
