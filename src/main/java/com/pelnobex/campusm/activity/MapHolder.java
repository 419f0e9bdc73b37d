/*
 * Hosts a single TouchMap fragment, placed in the fvFragment container of a one-fragment layout
 * with a fade transition.
 */
package com.pelnobex.campusm.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;

import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.fragment.TouchMap;

public class MapHolder extends ActionBarActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_fragment);
		
		// Runs on every onCreate, including recreation, so each time a new TouchMap replaces
		// whatever the container held.
		setupMap();
	}
	
	private void setupMap() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		TouchMap map = new TouchMap();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.replace(R.id.fvFragment, map);
		
		ft.commit();	

	}
}
