/*
 * Converts between UK postcodes or addresses and coordinates through the platform Geocoder, and
 * measures the great-circle distance between two points.
 */
package com.pelnobex.councilm.object;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.util.List;
import java.util.Locale;

public class LocationHelper {

	/**
	 * Plain latitude and longitude pair in degrees, as returned by getLatLongFromAddress.
	 */
	public static class LatLong {
		public double lat;
		public double lon;
		
		public LatLong (double lat,double lng) {
			this.lat = lat;
			this.lon = lng;
		}
	}
	
	/**
	 * Asks for up to 100 matches but uses only the first. Returns null when there is no match or
	 * the lookup throws, so callers must check for null.
	 */
	public static LatLong getLatLongFromAddress (String postcode,Context c){
		Geocoder geo = new Geocoder(c, Locale.UK);
		LatLong out = null;
		try {
			List<Address> addresses = geo.getFromLocationName(postcode, 100);
			if (addresses.size() > 0) {
				Address addr = addresses.get(0);
				out = new LatLong(addr.getLatitude(),addr.getLongitude());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return out;
	}

	/**
	 * Returns an empty string when there is no match or the lookup fails. Otherwise it returns the
	 * first match's postal code, which may itself be null when that address has none.
	 */
	public static String getPostcodeFromLocation (double lat, double lon,Context c){
		String out = "";
		try {
			Geocoder geo = new Geocoder(c, Locale.UK);
			List<Address> addresses = geo.getFromLocation(lat, lon, 100);
			if (addresses.size() > 0) {
				Address addr = addresses.get(0);
				out = addr.getPostalCode();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return out;
	}


    /**
     * Haversine formula on a sphere of radius 6371 km, worked in float precision. For example, two
     * points one degree of latitude apart on the same meridian give a ≈ 7.6e-5, c ≈ 0.01745 and km
     * ≈ 111.2.
     */
    public static float getDistance(float lati1, float lon1, float lati2, float lon2) {
    	float radius = 6371.0f; // km
        float dLat = (float) Math.toRadians(lati1-lati2);
        float dLon = (float) Math.toRadians(lon1-lon2); 
        
        float lat1 =(float) Math.toRadians(lati1);
        float lat2 =(float) Math.toRadians(lati2); 
        
        float a = (float) (Math.sin(dLat/2) * Math.sin(dLat/2) + Math.sin(dLon/2) * Math.sin(dLon/2) * Math.cos(lat1) * Math.cos(lat2)); 
        float c = (float) (2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a))); 
        float km = radius * c; 
        float miles = km * 0.6213712f;
        return miles * 1.609344f;
    }
	
}
