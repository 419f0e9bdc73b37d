/*
 * Lists the descriptions of the given actions and passes the tapped one to the listener; Cancel
 * just closes the dialog. setItems and setListener must be called before the dialog is created,
 * because the rows are built once in onCreateDialog.
 */
package com.pelnobex.campusm.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pelnobex.campusm.object.ActionBroker.ActionInstance;
import com.pelnobex.campusm.util.DataHelper;

import java.util.ArrayList;

/**
 * Lets the user pick one of the actions attached to a scanned NFC tag or QR code.
 */
public class NFCQRMultipleChoiceDialog extends DialogFragment {

	public interface OnActionSelectedListener {
		void onActionSelected(ActionInstance action);
	}

	private ArrayList<ActionInstance> items = new ArrayList<ActionInstance>();
	private OnActionSelectedListener listener;

	public void setItems(ArrayList<ActionInstance> items) {
		this.items = items;
	}

	public void setListener(OnActionSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Index i of descriptions matches index i of items, so "which" in onClick picks the
		// instance that was shown.
		String[] descriptions = new String[items.size()];
		for (int i = 0; i < items.size(); i++) {
			descriptions[i] = items.get(i).getDescription();
		}

		return new AlertDialog.Builder(getActivity())
			.setTitle(DataHelper.getDatabaseString("Select an action"))
			.setItems(descriptions, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The listener is called with no null check, so it must be set before a row is
					// tapped.
					listener.onActionSelected(items.get(which));
				}
			})
			.setNegativeButton(DataHelper.getDatabaseString("Cancel"), null)
			.create();
	}
}
