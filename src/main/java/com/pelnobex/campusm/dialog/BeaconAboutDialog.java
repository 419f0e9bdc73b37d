/*
 * Dialog fragment without a title bar that explains attendance beacons, with a Done button that
 * dismisses it. Its title and both descriptions are fetched through DataHelper.getDatabaseString,
 * passing the English text. Instances come from newInstance, which applies the dialog theme.
 */
package com.pelnobex.campusm.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;

public class BeaconAboutDialog extends DialogFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// The no-title feature must be requested before the dialog's content is set, which a
		// DialogFragment does after onCreateView returns.
		this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The view is not attached here, since the fragment adds the returned view itself.
		View v = inflater.inflate(R.layout.dialog_beacon_about, container,
				false);

		((TextView) v.findViewById(R.id.tvDialogTitle))
				.setText(DataHelper.getDatabaseString("About Attendance"));
		((TextView) v.findViewById(R.id.tvDescription1))
				.setText(DataHelper
						.getDatabaseString("We have placed Bluetooth beacons throughout the University to help locate rooms and study spaces."));
		((TextView) v.findViewById(R.id.tvDescription2))
				.setText(DataHelper
						.getDatabaseString("The beacon may not be in range, please try to move closer."));

		v.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BeaconAboutDialog.this.dismiss();
			}
		});

		return v;
	}

	public static BeaconAboutDialog newInstance() {
		BeaconAboutDialog dialog = new BeaconAboutDialog();
		dialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);

		return dialog;
	}
}
