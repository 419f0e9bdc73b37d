/*
 * Shows the signed-in user's name, email and profile description as read-only text, read from
 * cmApp when the view is created. Labels and the title go through DataHelper.getDatabaseString.
 * Creating the view records a page hit. Each resume sets the action bar title again, so the title
 * comes back after returning from another page.
 */
package com.pelnobex.campusm.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;

/**
 * Settings > Personal Details: the signed-in user's name, email and profile.
 */
public class SettingsProfile extends Fragment {
	/**
	 * The same key names the insight hit and the action bar title, so both show the same
	 * translated text.
	 */
	private static final String TITLE = "Personal Details";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_settings_profile, container, false);
		cmApp app = (cmApp) getActivity().getApplication();

		((TextView) v.findViewById(R.id.tvNameLabel)).setText(DataHelper.getDatabaseString("Name"));
		((TextView) v.findViewById(R.id.tvName)).setText(app.firstName + " " + app.surname);
		((TextView) v.findViewById(R.id.tvEmailLabel)).setText(DataHelper.getDatabaseString("Email"));
		((TextView) v.findViewById(R.id.tvEmail)).setText(app.email);
		((TextView) v.findViewById(R.id.tvProfileLabel)).setText(DataHelper.getDatabaseString("Profile"));
		((TextView) v.findViewById(R.id.tvProfile)).setText(app.getProfileDescriptionByProfileID(app.profileId));

		// Logged once per view creation, not on every resume.
		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, DataHelper.getDatabaseString(TITLE));
		return v;
	}

	@Override
	public void onResume() {
		// The cast assumes the fragment sits in FragmentHolder; any other activity throws
		// ClassCastException here.
		super.onResume();
		((FragmentHolder) getActivity()).getSupportActionBar().setTitle(DataHelper.getDatabaseString(TITLE));
	}
}
