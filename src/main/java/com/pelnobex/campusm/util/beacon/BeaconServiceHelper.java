package com.pelnobex.campusm.util.beacon;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.HashMap;

public class BeaconServiceHelper {
	
	
	/*
	 * sendCheckInOutServicePayload attempts to send the AttendanceQueueItem to the entered endpoint.
	 * return value is whether or not the payload was sent successfully.
	 */
	public static boolean sendCheckInOutServicePayload(Context context, AttendanceQueueItem checkInOutItem) {
		boolean result = false;
		if(NetworkHelper.isNetworkConnected(context)) {
			cmApp app = (cmApp)context.getApplicationContext();
			ServiceConnect sc = new ServiceConnect();
			final HashMap<String,Object> response = sc.callService(context, checkInOutItem.getServiceEndPoint(context), checkInOutItem.compileRequest(app));
			if(response != null) {
				final HashMap<String,Object> items = (HashMap<String,Object>)response.get("returnStatus");
				if(items != null && items.get("desc") != null && items.get("desc").equals("Success")) {
					result = true;
				}
			}
		}
		return result;
	}
	
	/*
	 * getDistanceBetweenLocations calculates the distance between two Latitude/Longitude coordinates.
	 * Returns the distance in metres.
	 */
	public static double getDistanceBetweenLocations(LatLng pointA, LatLng pointB) {
		double distance = 0;

		final double EARTH_RADIUS = 6371; //in KM
		
		double latDifference = Math.toRadians(pointA.latitude - pointB.latitude);
		double lonDifference = Math.toRadians(pointA.longitude - pointB.longitude);

		double latA = Math.toRadians(pointA.latitude);
		double latB = Math.toRadians(pointB.latitude);

		double a = Math.sin(latDifference/2)*Math.sin(latDifference/2) + Math.sin(lonDifference/2)*Math.sin(lonDifference/2)*Math.cos(latA)*Math.cos(latB);

		double c = 2*Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
		distance = EARTH_RADIUS*c;

		distance = distance * 1000;	//km to metres

		
		return distance;
	}

}
