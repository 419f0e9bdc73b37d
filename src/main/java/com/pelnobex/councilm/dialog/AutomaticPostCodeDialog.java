package com.pelnobex.councilm.dialog;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.councilm.object.LocationHelper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Dialog will ask the user for their location and will try
 * to derive this into a postcode.
 * It will then offer this as the postcode to use. 
 */
public class AutomaticPostCodeDialog extends DialogFragment{
	private View v;
	private LinearLayout llContent;
	private Button btnOK, btnCancel;
	private TextView tvPostcode;
	private ProgressBar pbLoading;
	
	private double lat, lon;
	
	private OnPostcodeAcquiredListener onPostcodeAcquiredListener;
	private LocationListener locationListener;
	
	/**
	 * Set false after the first fix, so later updates never start another postcode lookup.
	 */
	boolean doOnce = true;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Not cancelable, so the dialog closes only through the buttons, the timeout or an empty
		// lookup result.
		getDialog().setCancelable(false);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		v = inflater.inflate(R.layout.dialog_auto_postcode, null);
		
		llContent = (LinearLayout) v.findViewById(R.id.llContent);
		btnOK = (Button) v.findViewById(R.id.btnOK);
		btnCancel = (Button) v.findViewById(R.id.btnNo);
		tvPostcode = (TextView) v.findViewById(R.id.tvPostcode);
		pbLoading = (ProgressBar) v.findViewById(R.id.pbLoading);
		
		// Called here because it needs getActivity() for the LocationManager, and the views must
		// already be bound before the lookup can show a result.
		getUserLocation();
		
		return v;
	}

	/**
	 * Buttons are wired only once a postcode exists. OK closes the dialog only when a listener is
	 * set, so without one it does nothing.
	 */
	private void showPostcode(final String postcode) {
		tvPostcode.setText(postcode);
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(onPostcodeAcquiredListener != null){
					onPostcodeAcquiredListener.onPostcodeAcquired(postcode);
					dismiss();
				}
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();				
			}
		});
		
		// Swaps the spinner for the content, which stays hidden until a postcode is shown.
		llContent.setVisibility(View.VISIBLE);
		pbLoading.setVisibility(View.GONE);
	}

	private void getUserLocation(){
		LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		
		//Set a timer so we do not keep the user waiting
		final Timer timeout = new Timer();
		// 10000 ms. If no location fix arrives in that time, the dialog closes without offering a
		// postcode, on the UI thread, also when the app has gone to the background meanwhile.
		timeout.schedule(
				new TimerTask(){//Create the task
					public void run(){//Run the task
						v.post(new Runnable() {
							public void run() {
								if(isAdded()){
									dismissAllowingStateLoss();
								}
							}
						});
						return;
					}
				},10000);
		
		locationListener = new LocationListener(){
			@Override
			public void onLocationChanged(Location location) {
				// Any fix, even a null one, stops the timeout. From then on, only the lookup
				// result decides whether the dialog stays open.
				timeout.cancel();
				if(doOnce){
					// A null location uses up the single attempt without a lookup, and with the
					// timer cancelled the dialog stays on the spinner.
					if (location != null) {
						//We have location information, so store it and query the API for the postcode
						lat = location.getLatitude();
						lon = location.getLongitude();
						
						AcquirePostcode getPostcode = new AcquirePostcode();
						getPostcode.execute();
					} 
					//Only do this once
					doOnce = false;
				}
			};

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}

			@Override
			public void onProviderEnabled(String provider) {}

			@Override
			public void onProviderDisabled(String provider) {}
		};
		// If the network provider is disabled, no updates are requested and only the timeout
		// closes the dialog.
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener );
		} 
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// However the dialog closed, its location updates stop with it.
		if(locationListener != null){
			((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
		}
	}
	
	public void setOnPostcodeAcquiredListener(OnPostcodeAcquiredListener onPostcodeAcquiredListener){
		this.onPostcodeAcquiredListener = onPostcodeAcquiredListener;
	}
	
	/**
	 * Receives the postcode the user accepted with OK.
	 */
	public static abstract class OnPostcodeAcquiredListener{
		public abstract void onPostcodeAcquired(String postcode);
	}
	
	private class AcquirePostcode extends AsyncTask<Void, Void, Void>{
		String postcode = "";
		
		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread. lat/lon were written before execute() and are only read
			// here.
			postcode = LocationHelper.getPostcodeFromLocation(lat, lon, getActivity());
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			//Check to see if we have a result, if we do, display the dialog.
			//Otherwise just dismiss.
			if(postcode != null){
				if(!postcode.equals("")){
					showPostcode(postcode);
				} else {
					//Dismiss because the fragment may be added
					if(isAdded()){
						dismissAllowingStateLoss();
					}
				}
			} else {
				//Dismiss because the fragment may be added
				if(isAdded()){
					dismissAllowingStateLoss();
				}
			}
		}
	}
}
