package com.pelnobex.campusm.util;

import java.util.ArrayList;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.cmApp;

/**
 * utility methods for GPS and maps
 *
 */
public class LocationHelper {

	private static final int TWO_MINUTES = 1000 * 60 * 2;
	public static LocationListener locationListener = new LocationListener() {

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	  
		public void onProviderEnabled(String provider) {

		}

		public void onProviderDisabled(String provider) {
		}

		public void onLocationChanged(Location location) {
			if (isBetterLocation(location,cmApp.currentLocation)) {
				cmApp.currentLocation=location;
				cmApp.gpstimeoffset = System.currentTimeMillis() - location.getTime();
			}
			for (cmGPSListener tmp: new ArrayList<cmGPSListener>(cmApp.gpsListenerArray)) {
				try {
					tmp.onLocationChange(location);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}	
		}
	};
	
	public static com.google.android.gms.location.LocationListener gpsLocationListener = new com.google.android.gms.location.LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			// use the same lister as we're using from LM
			locationListener.onLocationChanged(location);
		}
	}; 	

	/** Determines whether one Location reading is better than the current Location fix
	 * @param location  The new Location that you want to evaluate
	 * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	 */
	public static boolean isBetterLocation(Location location, Location currentBestLocation) {
		boolean out = false;
		if (currentBestLocation == null) {
			// A new location is always better than no location
			out=true;
		}
		else {
			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			boolean isNewer = timeDelta > 0;
			// If it's been more than two minutes since the current location, use the new location
			// because the user has likely moved
			if (isSignificantlyNewer) {
				out=true;
				// If the new location is more than two minutes older, it must be worse
			}
			else if (isSignificantlyOlder) {
				out=false;
			}
			else {
				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;
				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
				// Determine location quality using a combination of timeliness and accuracy
				if (isMoreAccurate) {
					out=true;
				} 
				else if (isNewer && !isLessAccurate) {
					out=true;
				} 
				else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
					out=true;
				}
			}
		}
		return out;
	}

	/** Checks whether two providers are the same */
	public static boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	/** 
	 * Stops GPS updates, if we didn't bother with this then our entire application would keep using resources!
	 * @param context to do this from.
	 */
	public static void stopGPS(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		locationManager.removeUpdates(locationListener);
		try {
			cmApp app = (cmApp)context.getApplicationContext();
			LocationServices.FusedLocationApi.removeLocationUpdates(app.getGoogleApiClient(), gpsLocationListener);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 
	 * Starts GPS: network updates if enabled, plus fused updates if the Google API client is connected, otherwise GPS updates.
	 * @param context to do this from.
	 */
	public static void startGPS(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnabled=false;
		boolean networkEnabled=false;
		cmApp app = (cmApp) context.getApplicationContext();
		boolean googleEnabled=app.isGoogleApiClientConnected();
		gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (networkEnabled) locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		if (googleEnabled) {
			LocationRequest mLocationRequest;
			mLocationRequest = new LocationRequest();
			mLocationRequest.setInterval(5000);
			mLocationRequest.setFastestInterval(2000);
			mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			LocationServices.FusedLocationApi.requestLocationUpdates(app.getGoogleApiClient(), mLocationRequest, gpsLocationListener);
		}
		else if (gpsEnabled) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);	
		}
	}

	/**
	 * Start GPS using a criteria to select the best provider.
	 * @param context to do this from.
	 */
	public static void startBestGPS(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		String mBestProvider = locationManager.getBestProvider(criteria, true);
		if (mBestProvider != null) {
			locationManager.requestLocationUpdates(mBestProvider, 0, 0, locationListener);
		}
	}

	/**
	 * Checks to see if the passed provider is enabled
	 * @param context to access the location manager (generated using the .getSystemService())
	 * @param provider to check using the .isProviderEnabled() method
	 * @return boolean indicating whether the provider is enabled.
	 */
	public static boolean isProviderEnabled(Context context, String provider) {
		boolean out = false;
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null) {
			out = locationManager.isProviderEnabled(provider);
		}
		if(!out) {
			String secureProvider=Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			out = secureProvider != null && secureProvider.contains(provider);		
		}
		Dbg.e("GPS", "Provider: " + provider + ", Enabled: " + out); 
		return out;
	}

	public static void removecmGPSListener(cmGPSListener tmplistener) {
		synchronized (cmApp.gpsListenerArray) {
			if (tmplistener != null)cmApp.gpsListenerArray.remove(tmplistener);
		}
	}

	public static void addcmGPSListener(cmGPSListener tmplistener) {
		synchronized (cmApp.gpsListenerArray) {
			if ((tmplistener != null)&&(!cmApp.gpsListenerArray.contains(tmplistener)))cmApp.gpsListenerArray.add(tmplistener);
		}
	}

}
