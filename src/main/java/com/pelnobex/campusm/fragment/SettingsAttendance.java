/*
 * Shows and edits two attendance settings: the automatic check-in preference, stored per profile
 * through app.dh, and a notification-sound flag kept in the "cmPrefs" shared preferences.
 * onCreateView wires a listener to each switch. Each listener writes its setting and then calls
 * refreshUIState. refreshUIState reads both stored values back, sets the switches, and fills in
 * the labels, the description and the Bluetooth warning row. The refreshing field stops the
 * check-in listener from writing back while the switches are being set in code. onResume repeats
 * the refresh so the screen follows changes made elsewhere.
 */
package com.pelnobex.campusm.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.object.AttendanceAutoCheckInPreference;
import com.pelnobex.campusm.util.DataHelper;

public class SettingsAttendance extends Fragment {
	private View v;
	private cmApp app;

	private TextView tvSwitchLabel;
	private TextView tvAttendanceMessage;
	private TextView tvBluetoothMessage;
	private TextView tvEnableSoundLabel;
	private LinearLayout llBluetooth;
	/**
	 * True only while refreshUIState calls setChecked, so the check-in listener ignores those
	 * changes instead of storing them and refreshing again.
	 */
	private boolean refreshing;

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		v = inflater.inflate(R.layout.fragment_settings_attendance, container,
				false);

		// Switch needs API 14 (Ice Cream Sandwich), so older devices get the inflated layout with
		// no views looked up and no listeners attached.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return v;
		} else {
			Switch swAutomatic = (Switch) v.findViewById(R.id.swAutomatic);
			Switch swSoundEnable = (Switch) v.findViewById(R.id.swEnableSound);
			tvSwitchLabel = (TextView) v.findViewById(R.id.tvSwitchLabel);
			tvAttendanceMessage = (TextView) v
					.findViewById(R.id.tvAttendanceMessage);
			tvBluetoothMessage = (TextView) v
					.findViewById(R.id.tvBluetoothMessage);
			tvEnableSoundLabel = (TextView) v
					.findViewById(R.id.tvEnableSoundLabel);
			llBluetooth = (LinearLayout) v.findViewById(R.id.llBluetooth);

			// The listeners and refreshUIState use the application object for profileId and its
			// data helper dh.
			app = (cmApp) getActivity().getApplication();

			swAutomatic
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (refreshing) {
								return;
							}
							// A checked switch is stored as 1 and an unchecked one as 0;
							// refreshUIState treats only 1 as on.
							int preference = 0;
							if (isChecked) {
								preference = 1;
							}

							AttendanceAutoCheckInPreference newPref = new AttendanceAutoCheckInPreference(
									app.profileId, preference);
							app.dh.setAutoCheckInPreference(newPref);

							// Refresh the UI when the setting changes.
							refreshUIState();

							// The dialog appears only when turning the feature on while Bluetooth
							// is missing or off; turning it off never prompts.
							if (isChecked && !isBluetoothActive()) {
								showBluetoothSettingsDialog();
							}
						}
					});
			
			swSoundEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {					
					// commit() writes the flag before refreshUIState reads it back from the same
					// file.
					SharedPreferences pref = getActivity().getSharedPreferences("cmPrefs",
							Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					editor.putBoolean("NOTIFICATION_SOUND", isChecked);
					editor.commit();
					refreshUIState();
				}
			});
			return v;
		}
	}

	/**
	 * Refreshing here means that returning from the system Bluetooth settings updates the warning
	 * row.
	 */
	@Override
	public void onResume() {
		super.onResume();
		this.refreshUIState();
	}

	@SuppressLint("NewApi")
	private void refreshUIState() {
		// A null preference, meaning nothing is stored for this profile, counts as off.
		boolean automaticCheckPreference = false;
		AttendanceAutoCheckInPreference automaticCheckInPreference = app.dh
				.getAttendanceAutoCheckInPreference(app.profileId);
		if (automaticCheckInPreference != null
				&& automaticCheckInPreference.isPreference(1)) {
			automaticCheckPreference = true;
		}
		
		boolean isEnableSound = true;
		SharedPreferences getPref = getActivity().getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);
		// A missing key reads as true, so sound stays on until the user turns it off.
		isEnableSound = getPref.getBoolean("NOTIFICATION_SOUND", true);
		
		// The flag is raised around both setChecked calls; the sound listener does not check it.
		refreshing = true;
		((Switch) v.findViewById(R.id.swAutomatic))
				.setChecked(automaticCheckPreference);
		((Switch) v.findViewById(R.id.swEnableSound))
				.setChecked(isEnableSound);
		refreshing = false;
		// Label texts are looked up by their English wording through DataHelper.getDatabaseString.
		tvSwitchLabel.setText(DataHelper
				.getDatabaseString("Automatic Check In"));
		tvAttendanceMessage.setText(getDescriptionText(automaticCheckPreference));
		tvEnableSoundLabel.setText(DataHelper
				.getDatabaseString("Notification Sound"));
		// The warning row depends only on the adapter state, not on whether automatic check-in is
		// on.
		boolean isBluetoothActive = isBluetoothActive();
		if (!isBluetoothActive) {
			llBluetooth.setVisibility(View.VISIBLE);
			tvBluetoothMessage
					.setText(DataHelper
							.getDatabaseString("Bluetooth must be switched on to Automatically Check In"));
		} else {
			llBluetooth.setVisibility(View.GONE);
		}
	}

	private boolean isBluetoothActive() {
		boolean isBluetoothActive = true;
		// getDefaultAdapter returns null on hardware without Bluetooth, and that case is handled
		// the same as a disabled adapter.
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    if (mBluetoothAdapter == null) {
	        // Device does not support Bluetooth
	    	isBluetoothActive = false;
	    } else {
	    	if (!mBluetoothAdapter.isEnabled()) {
		    	isBluetoothActive = false;
	    	}
	    }
	    
	    return isBluetoothActive;
	}
	
	/**
	 * Picks one of two texts; both end with the same push-notification sentence.
	 */
	private String getDescriptionText(boolean automaticCheckPreference) {
		String description = "";
		
		if (automaticCheckPreference) {
			description = DataHelper
					.getDatabaseString("Your attendance for a scheduled class is automatically recorded when you enter the room.\n\nYou will receive a push notification confirming your attendance has been recorded.");
		} else {
			description = DataHelper
					.getDatabaseString("Turn on Automatic Check In to record your attendance for a scheduled class when you enter the room.\n\nYou will receive a push notification confirming your attendance has been recorded.");
		}
		
		return description;
	}
	
	/**
	 * Both buttons leave the stored preference on; the positive one opens the system Bluetooth
	 * settings screen.
	 */
	private void showBluetoothSettingsDialog() {
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
		.setTitle(DataHelper
				.getDatabaseString("Bluetooth Disabled"))
		.setMessage(
				DataHelper
						.getDatabaseString("Please turn on Bluetooth to Automatically Check In"))
		.setPositiveButton(
				DataHelper
						.getDatabaseString("Bluetooth Settings"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						Intent intentBluetooth = new Intent(
								Settings.ACTION_BLUETOOTH_SETTINGS);
						startActivity(intentBluetooth);
						dialog.dismiss();
					}
				}).setNegativeButton(DataHelper.getDatabaseString("Later"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				}).create();
		dialog.show();
	}
}
