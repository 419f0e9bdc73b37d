/*
 * Supplies a toolbar action view that shows the application object's alertCount, or an icon
 * instead when the count is zero or less, and routes taps to a click listener the caller supplies.
 * The count is read only when onCreateActionView inflates the view.
 */
package com.pelnobex.campusm.action;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;

public class AlertActionProvider extends ActionProvider {

	Context context;
	LayoutInflater inflater;
	View v;
	TextView tvNumber;
	ImageView ivIcon;
	Runnable doAction;
	View.OnClickListener action;

	public AlertActionProvider(Context context) {
		super(context);
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateActionView() {
		this.v = inflater.inflate(R.layout.action_alert,null);
		cmApp app = (cmApp)context.getApplicationContext(); 

		tvNumber = (TextView)v.findViewById(R.id.tvNumber);
		ivIcon = (ImageView)v.findViewById(R.id.ivIcon);

		if (app.alertCount > 0) {
			tvNumber.setText(app.alertCount + "");
			tvNumber.setVisibility(View.VISIBLE);
			ivIcon.setVisibility(View.GONE);
		} else {
			tvNumber.setVisibility(View.GONE);
			ivIcon.setVisibility(View.VISIBLE);
		}

		if (this.action != null) {
			this.v.setOnClickListener(this.action);
		}

    	return this.v;
	}

	public void setOnClickAction(View.OnClickListener action) {
		this.action = action;
		// tvNumber is set only once the view is inflated, so it stands in for checking that v
		// exists; before that the listener is just stored and attached in onCreateActionView.
		if (tvNumber != null) {
			this.v.setOnClickListener(action);
		}
	}
}
