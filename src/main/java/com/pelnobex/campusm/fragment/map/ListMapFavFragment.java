package com.pelnobex.campusm.fragment.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DataHelper;

/**
 * Page 19, the campus maps: two action bar tabs, the list of maps (MapListFragment) and the
 * favourite positions (FavListFragment), shown one at a time in this page. The chosen tab is kept
 * in FragmentHolder, so coming back to the page reopens it.
 */
public class ListMapFavFragment extends Fragment implements ActionBar.TabListener {

	private MapListFragment mapListFragment = new MapListFragment();
	private FavListFragment favListFragment = new FavListFragment();
	private String title;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_flow_wrapper, container, false);

		if (getArguments() != null && getArguments().getString("desc") != null) {
			title = getArguments().getString("desc");
		} else {
			title = DataHelper.getDatabaseString("Maps");
		}
		((cmApp) getActivity().getApplication()).addHitToInsight(cmApp.INSIGHT_HIT_PAGE, title);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		FragmentHolder activity = (FragmentHolder) getActivity();
		activity.getSupportActionBar().setTitle(title);
		// adding the tabs selects the saved one, which shows its list
		activity.setActionBarTabs(new String[] { DataHelper.getDatabaseString("Maps"), favListFragment.toString() }, this, activity.getSavedTabPosition());
	}

	@Override
	public void onPause() {
		super.onPause();
		((FragmentHolder) getActivity()).resetActionBar();
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		((FragmentHolder) getActivity()).setSavedTabPosition(tab.getPosition());
		Fragment page = tab.getPosition() == 0 ? mapListFragment : favListFragment;
		getChildFragmentManager().beginTransaction().replace(R.id.fvRoot, page).commit();
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
