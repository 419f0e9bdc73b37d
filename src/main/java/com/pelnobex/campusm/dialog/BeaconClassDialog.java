/*
 * Title-less dialog fragment whose title and hint are fixed English strings, with Calendar and
 * Done buttons. Calendar looks up the menu item with reference code CAL through the application's
 * data helper and turns its code into a campusm menu URL. ActionBroker parses that URL, and the
 * result is passed to the host activity. Both buttons finish by dismissing the dialog.
 */
package com.pelnobex.campusm.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.object.ActionBroker;

import java.util.HashMap;

/**
 * Dialog with class information and a shortcut to the calendar menu item
 */
public class BeaconClassDialog extends DialogFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		View v = inflater.inflate(R.layout.dialog_beacon_class_info, container,
				false);

		((TextView) v.findViewById(R.id.tvDialogTitle)).setText("Class Information");

		((TextView) v.findViewById(R.id.tvDescription1)).setText("Check the class is displayed in the app and then try again.");

		v.findViewById(R.id.btnCalendar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Assumes the application is a cmApp and the host activity a FragmentHolder,
                // otherwise the casts throw.
                cmApp app = (cmApp) getActivity().getApplication();
                HashMap<String, String> menuItem = app.dh.getMenuItemFromRefCode("CAL");

                if(menuItem!=null && menuItem.containsKey("code")) {
                    String code = menuItem.get("code");
                    String campusMUrl = "campusm://menu?menucode=" + code;

                    ActionBroker.ActionInstance inst = new ActionBroker(getActivity()).parseUrlAction(campusMUrl, true);

                    ((FragmentHolder) getActivity()).performAction(inst);
                }
                BeaconClassDialog.this.dismiss();
            }
        });

		v.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BeaconClassDialog.this.dismiss();
			}
		});

		return v;
	}

	/**
	 * Creates the dialog with DialogTheme set as its style.
	 */
	public static BeaconClassDialog newInstance() {
		BeaconClassDialog dialog = new BeaconClassDialog();
		dialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);

		return dialog;
	}
}
