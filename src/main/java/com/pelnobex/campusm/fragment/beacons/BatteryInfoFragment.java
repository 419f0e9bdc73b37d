/*
 * Shows a button that opens the system battery usage summary, and passes each label's layout text
 * through DataHelper.getDatabaseString, displaying the result.
 */
package com.pelnobex.campusm.fragment.beacons;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;

public class BatteryInfoFragment extends Fragment implements View.OnClickListener{
	private View v;
	private Button batteryBtn;
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated with attachToRoot set to false, because the fragment manager attaches the
		// returned view itself.
		v = inflater.inflate(R.layout.battery_info_fragment, container, false);
		batteryBtn = (Button) v.findViewById(R.id.btnBattery);
		batteryBtn.setOnClickListener(this);
		
		
		TextView tvTitle = (TextView) v.findViewById(R.id.tvBatteryTitle);
		tvTitle.setText(DataHelper.getDatabaseString(tvTitle.getText().toString()));
		
		tvTitle = (TextView) v.findViewById(R.id.tvBatteryTopText);
		tvTitle.setText(DataHelper.getDatabaseString(tvTitle.getText().toString()));
		
		tvTitle = (TextView) v.findViewById(R.id.tvBatteryTopText);
		tvTitle.setText(DataHelper.getDatabaseString(tvTitle.getText().toString()));
		
		
		
		return v;

	}

	@Override
	public void onClick(View v) {
		// Compares by identity; the battery button is the only view that registers this listener.
		if(batteryBtn == v){
			// ACTION_POWER_USAGE_SUMMARY opens the platform's battery usage screen.
			Intent intentBatteryUsage = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
			startActivity(intentBatteryUsage);
			
		}
		
	}
	

}
