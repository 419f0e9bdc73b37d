/*
 * Shows a three-choice prompt (Yes, No, Never Ask Again) whose title and message come from the
 * fragment arguments and whose button labels come from DataHelper.getDatabaseString. The caller
 * supplies one click listener per button; they are attached in onCreateView, so the setters must
 * be called before the dialog is shown. Clicks never dismiss the dialog here, so the listeners
 * have to do that.
 */
package com.pelnobex.councilm.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;

public class NotificationPromptDialog extends DialogFragment {
	/**
	 * Argument keys: put the title and message strings in the Bundle given to setArguments under
	 * these names.
	 */
	public static final String ARG_DIALOG_TITLE = "_dialogtitle";
	public static final String ARG_DIALOG_MESSAGE  = "_dialogmessage";

	private TextView tvMessage;
	private Button btnYes, btnNo, btnNever;

	private View.OnClickListener yesClicked, noClicked,neverClicked;
	
	
	private View v;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		v = inflater.inflate(R.layout.dialog_flow_prompt, null);

		tvMessage = (TextView) v.findViewById(R.id.tvMessage);
		btnYes = (Button) v.findViewById(R.id.btnYes);
		btnNo = (Button) v.findViewById(R.id.btnNo);
		btnNever = (Button) v.findViewById(R.id.btnNever);

		// Without arguments the dialog keeps its default title and the message view stays as laid
		// out.
		if(getArguments() != null){
			getDialog().setTitle(getArguments().getString(ARG_DIALOG_TITLE));
			tvMessage.setText(getArguments().getString(ARG_DIALOG_MESSAGE));
		}
		
		btnYes.setText(DataHelper.getDatabaseString("Yes"));
		btnNo.setText(DataHelper.getDatabaseString("No"));
		btnNever.setText(DataHelper.getDatabaseString("Never Ask Again"));

		btnYes.setOnClickListener(yesClicked);
		btnNo.setOnClickListener(noClicked);
		btnNever.setOnClickListener(neverClicked);

		return v;
	}

	public void setOnYesClickListener(View.OnClickListener yesClicked){
		this.yesClicked = yesClicked;
	}
	
	public void setOnNoClickListener(View.OnClickListener noClicked){
		this.noClicked = noClicked;
	}
	
	public void setOnNeverClickListener(View.OnClickListener neverClicked){
		this.neverClicked = neverClicked;
	}
}
