/*
 * Shows two notification switches, attendance and general, that mirror flags held on the
 * application object, and writes each toggle straight back with saveState. The attendance switch
 * and its header are hidden when the current profile has no attendance menu item.
 */
package com.pelnobex.campusm.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.util.DataHelper;

public class NotificationSoundSettting extends Fragment implements CompoundButton.OnCheckedChangeListener{

	private View v;
	
	private Switch swAttend,swGeneral;
	
	private cmApp app;
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
	
		v = inflater.inflate(R.layout.fragment_sound_setting, container,false);
		
		app = (cmApp)getActivity().getApplication();
		
		// Initialize switches from the saved settings
		swAttend = (Switch)v.findViewById(R.id.swAttendance);
		swAttend.setChecked(app.isAttendNotifcationEnable);
		swGeneral = (Switch)v.findViewById(R.id.swGeneral);
		swGeneral.setChecked(app.isGeneralNotificationEnable);
		
		// Listeners are attached only after setChecked, so filling in the saved values does not
		// fire onCheckedChanged and cause a needless saveState.
		swAttend.setOnCheckedChangeListener(this);
		swGeneral.setOnCheckedChangeListener(this);
		
		if(shouldHideAttendance()){
			v.findViewById(R.id.llAttendaceSetting).setVisibility(View.GONE);
			v.findViewById(R.id.headerSp).setVisibility(View.GONE);
		}
		
		return v;
	}
	
	private boolean shouldHideAttendance() {	
		cmApp app = (cmApp)getActivity().getApplication();
		DataHelper dh = app.dh;
		// True when no menu item with the attendance code exists for the current app.profileId.
		return (!dh.haveMenuItemWithCode(app.profileId, ActionBroker.MENU_OPTION_ATTENDANCE));
	}

	
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Both switches share this listener, so the sender is told apart by reference; each branch
		// updates exactly one flag and then persists it.
		if(buttonView == swAttend){
			app.isAttendNotifcationEnable = isChecked;
			app.saveState();
		}else if(buttonView == swGeneral){
			app.isGeneralNotificationEnable = isChecked;
			app.saveState();
		}
		
	}
	
	
}
