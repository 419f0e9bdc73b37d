/*
 * Hosts a pager with two pages, Recents then TouchPoints, which are switched by two tab buttons
 * above it. onCreateView reads the showNFCQR default first, because hiding the tabs also cuts the
 * page count to one. It then creates the child fragments, wires the buttons and builds the pager.
 * PagerAdapter copies the two fragments when it is constructed, so handleFragments must run before
 * setupViewpager. The current page is saved under CURRENT_PAGE and restored when the view is
 * created again.
 */
package com.pelnobex.campusm.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;

public class UnderMenu extends Fragment {
	
	
	private View v;
	private Button btnProfile, btnTouchPoint;
	private ViewPager viewPager;
	
	/**
	 * Page count reported by PagerAdapter; doNotShowScanTab lowers it to 1, which leaves only the
	 * Recents page reachable.
	 */
	private int numFrags = 2;
	
	private Fragment recents, touchPoints; 

	private cmApp app;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedStateInstance) {
		
		v = inflater.inflate(R.layout.fragment_undermenu, null);
		
		app = ((cmApp)getActivity().getApplication());
		
		
		
		// The tabs stay only when defaults exist and showNFCQR is anything other than "N"; missing
		// defaults hide them too.
		if( app.defaults != null ){
			if( "N".equals(app.defaults.getProperty("showNFCQR")) )
				doNotShowScanTab();
		} else {
			doNotShowScanTab();
		}


		handleFragments();

		setupButtons();
		
		setupViewpager();
		
		// Restores the page saved by onSaveInstanceState; without that key the pager stays on its
		// first page.
		if( savedStateInstance != null && savedStateInstance.containsKey("CURRENT_PAGE") )
			viewPager.setCurrentItem(savedStateInstance.getInt("CURRENT_PAGE"));
		
		return v;
	}
	
	
	private void doNotShowScanTab(){
		this.numFrags = 1;
		((LinearLayout)v.findViewById(R.id.llTabHolder)).setVisibility(View.GONE);
	}
	
	
public void onSaveInstanceState(Bundle outState) {
		
		outState.putInt("CURRENT_PAGE", viewPager.getCurrentItem()) ;
		
		super.onSaveInstanceState(outState);
	}
	
	private void handleFragments(){
		
		// Each fragment is created once per UnderMenu instance; a later onCreateView on the same
		// instance reuses them.
		if( recents == null ){	
			recents = new Recents();
		}
		
		if( touchPoints == null ) {
			touchPoints = new TouchPoints();
		}
		

	}

	private void setupButtons() {
		btnProfile = (Button)v.findViewById(R.id.btnProfiles);
		btnProfile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				viewPager.setCurrentItem(0);
				
			}
		});

		btnTouchPoint = (Button)v.findViewById(R.id.btnTouchPoints);
		btnTouchPoint.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				viewPager.setCurrentItem(1);
				
			}
		});





	}

	
private void setupViewpager(){
		

		viewPager = (ViewPager)v.findViewById(R.id.viewpager);
		
		// Leaves a 2-pixel gap between pages, painted with the grey_light resource.
		viewPager.setPageMargin(2);

		viewPager.setPageMarginDrawable(R.color.grey_light);

		// Uses the child fragment manager because the pages are nested inside this fragment.
		viewPager.setAdapter(new PagerAdapter(getChildFragmentManager()));

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {


			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

				

			}

			@Override
			public void onPageSelected(int position) {
				// Page 0 gives the Profiles button the selector_tab background; any other page
				// gives that background to the Touch Points button instead.
				if(position == 0){
					btnProfile.setBackgroundResource(R.drawable.selector_tab);
					btnTouchPoint.setBackgroundResource(R.drawable.selector_generic);
				}else{
					btnProfile.setBackgroundResource(R.drawable.selector_generic);
					btnTouchPoint.setBackgroundResource(R.drawable.selector_tab);
				}
				

			}

		});



	}

/**
 * Forwards to the refreshItems method of the Recents page held by this fragment.
 */
public void refreshRecents(){
	((Recents)recents).refreshItems();
}

private class PagerAdapter extends FragmentPagerAdapter{

		/**
		 * Filled from recents and touchPoints when the adapter is built; getItem indexes this
		 * array by page position.
		 */
		Fragment[] fragments = new Fragment[]{
				recents,
				touchPoints
				
		};

		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return fragments[position];
		}

		@Override
		public int getCount() {

			return numFrags;

		}


	}
	


}
