/*
 * Calls a PC availability service whose connection settings come from a string map, then reports
 * the outcome to an optional listener. callServiceAndUpdateData makes the call on the caller's
 * thread. A success is posted to the UI thread, while an error is reported directly on the calling
 * thread.
 */
package com.pelnobex.campusm.fragment.map;

import android.app.Activity;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;

import java.util.HashMap;

public class PcAvailableService {

	private HashMap<String,String> sitem;
	private IPcAvailableServiceListener listener;
	private Activity currentActivity;
	
	public PcAvailableService(HashMap<String,String>sitem, Activity currActivity) {
		this.sitem = sitem;
		this.currentActivity = currActivity;
	}
	
	public void setPcAvailableServiceListener(IPcAvailableServiceListener listener) {
		this.listener = listener;
	}
	
	public void callServiceAndUpdateData() {
		ServiceConnect connect = new ServiceConnect();
        // Each setting is read by a fixed key from sitem; a missing key leaves the matching field
        // null.
        connect.proxyUrl = sitem.get("proxyUrl");
        connect.proxyAddress = sitem.get("proxyAddress");
        connect.proxyKey = sitem.get("proxyKey");
        connect.url = sitem.get("serviceURL");
        connect.basicAuthUser = sitem.get("authUser");
        connect.basicAuthPassword = sitem.get("authPass");

        connect.app = (cmApp) ((cmApp)currentActivity
                .getApplication());

        try {
        	// The whole sitem map is also passed to the service call; the result is final so the
        	// Runnable can capture it.
        	final HashMap<String, String> result = connect.callPCAvailabilityService(sitem);
			// UI has to be updated in UI thread
			if(listener != null && currentActivity != null) {
				currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.onSuccessfullUpdate(result);
					}
				});
			}
        } catch (Exception e) {
        	e.printStackTrace();
        	if(listener != null) {
        		listener.error(e.getMessage());
        	}
        }
	}

}
