// Stand-in for Google Play services maps' SupportMapFragment: a support Fragment whose view is a
// plain View (no tiles are drawn) and whose map is a GoogleMap stand-in that keeps state.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	public static SupportMapFragment newInstance() {
		return new SupportMapFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new View(inflater.getContext());
	}

	// Never null: the stand-in map is ready as soon as the fragment exists.
	public GoogleMap getMap() {
		return map;
	}
}
