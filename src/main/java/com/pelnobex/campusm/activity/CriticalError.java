/*
 * Full-screen error screen with its action bar hidden, showing a title from the launching intent;
 * tapping retry starts the Intent passed in EXTRA_ACTION.
 */
package com.pelnobex.campusm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.control.TextView;

public class CriticalError extends ActionBarActivity {
	
	private TextView tvTitle, tvRetry;
	public static final String EXTRA_TITLE = "errorTitle", EXTRA_ACTION = "errorAction";
	
	private Intent action;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_critical_error);
		getSupportActionBar().hide();

		this.tvTitle = (TextView)this.findViewById(R.id.tvTitle);
		this.tvRetry = (TextView)this.findViewById(R.id.tvRetry);

		// Without extras the title keeps its layout text and retry does nothing.
		if (getIntent().getExtras()!=null) {
			tvTitle.setText(getIntent().getExtras().getString(EXTRA_TITLE));
			action = getIntent().getExtras().getParcelable(EXTRA_ACTION);
		}
		
		tvRetry.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (action != null) {
					startActivity(action);
				}
			}
		});

	}

}
