/*
 * Shows the intro tutorial as swipeable pages, with one page per HTML mapping stored for the
 * profile's tutorial root code, or skips straight past it when no mapping list exists. Each
 * mapping becomes a Tutorial fragment carrying a TutorialData argument, and TutorialAdapter pages
 * these through the ViewPager. Next and previous buttons in a custom action bar move between
 * pages. Whenever the tutorial ends, finishTutorial uses the fromSettings flag to decide whether
 * to only close, or to go on to the profile's startup flows or mark the tutorial finished in the
 * app.
 */
package com.pelnobex.campusm.startup;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.fragment.Tutorial;
import com.pelnobex.councilm.activity.StartupFlowContainer;
import com.pelnobex.councilm.object.StartupFlow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class TutorialPage extends ActionBarActivity {
	private static final String TITLE_FOR_INSIGHT = "Intro to App";
	private ViewPager viewPager;
	private TutorialAdapter adapter;
	private TextView previousButton;
	private TextView nextButton;
	/**
	 * Read from the optional "fromSettings" intent extra and kept false when the extra is absent;
	 * when true, ending the tutorial only closes this screen.
	 */
	private boolean fromSettings = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		if (this.getIntent().getExtras() != null) {
			fromSettings = this.getIntent().getExtras().getBoolean("fromSettings", false);
		}
		// Showing only the custom view hides the default title; the custom layout supplies the
		// tvNext and tvPrev buttons looked up below.
		this.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		this.getSupportActionBar().setCustomView(R.layout.actionbar_custom_tutorial);
		nextButton = (TextView) this.getSupportActionBar().getCustomView().findViewById(R.id.tvNext);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The adapter stays null when no tutorial list was found, so taps do nothing then.
				// With 3 pages, a tap on index 0 or 1 advances, and a tap on index 2 (count - 1)
				// ends the tutorial.
				if (adapter != null) {
					if (viewPager.getCurrentItem() < adapter.getCount() - 1) {
						viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
					} else {
						finishTutorial(fromSettings);
					}
				}
			}
		});
		previousButton = (TextView) this.getSupportActionBar().getCustomView().findViewById(R.id.tvPrev);
		previousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On the first page (index 0) there is nothing to go back to, so the tap is
				// ignored.
				if (adapter != null && viewPager.getCurrentItem() > 0) {
					viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
				}
			}
		});
		viewPager = (ViewPager) this.findViewById(R.id.viewpager);
		cmApp app = ((cmApp)(this.getApplication()));
		String pgCode = app.getPGTutorialRootCodeByProfileID(app.profileId);
		ArrayList<HashMap<String, Object>> tutoralList = app.dh.getTutorialHTMLMappings(pgCode);
		// With no tutorial data, the screen never shows a page: it routes onward right away and
		// finishes without setting an adapter.
		if (tutoralList == null) {
			if (this.checkHasStartupFlows(app.profileId)) {
				startStartupFlows();
			} else {
				app.finishedTutorial();
			}
			this.finish();
		} else {
			LinkedList<Tutorial> newItems = new LinkedList<Tutorial>();
			for (int i = 0; i < tutoralList.size(); i++) {
				HashMap<String, Object> tutoralMap = tutoralList.get(i);
				Tutorial newTut = new Tutorial();
				Bundle args = new Bundle();
				// The casts expect "htmlcontent" to hold a String and "isemptyhtml" a Long; any
				// other stored type throws ClassCastException here.
				TutorialData data = new TutorialData((String)tutoralMap.get("htmlcontent"), (Long)tutoralMap.get("isemptyhtml"));
				args.putSerializable("data", data);
				newTut.setArguments(args);
				newItems.add(newTut);
			}
			// The page-change listener only reacts to page changes, so a single-page tutorial gets
			// its "done" label here, before any paging happens.
			if (newItems.size() == 1) {
				nextButton.setText(getString(R.string.generic_done));
			}
			app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, TITLE_FOR_INSIGHT);
			adapter = new TutorialAdapter(getSupportFragmentManager(), newItems);
			viewPager.setAdapter(adapter);
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					if (position == 0) {
						previousButton.setVisibility(View.GONE);
					} else {
						previousButton.setVisibility(View.VISIBLE);
					}
					// The last index shows the finish label, matching the next button's switch to
					// finishTutorial on that page.
					if (position == adapter.getCount() - 1) {
						nextButton.setText(getString(R.string.tutorial_finish));
					} else {
						nextButton.setText(getString(R.string.tutorial_next));
					}
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageScrollStateChanged(int position) {
				}
			});
		}
	}
	
	@Override
	public void onBackPressed(){
		// The superclass already finishes the activity; the extra call still runs the same onward
		// routing as finishing by the next button.
		super.onBackPressed();
		finishTutorial(fromSettings);
	}
	
	public void startStartupFlows() {
		Intent intent = new Intent(this, StartupFlowContainer.class);
		startActivity(intent);
	}
	
	/**
	 * Returns true only when a stored flow's profile id equals the given id; an empty list gives
	 * false. Flows with a null profile id never match. The list from getStartupFlows must be
	 * non-null, since size() is called on it.
	 */
	private boolean checkHasStartupFlows(String profileId) {
		cmApp app = (cmApp)this.getApplication();
		ArrayList<StartupFlow> startupFlow = app.dh.getStartupFlows(profileId);
		if (startupFlow.size() > 0) {
			StartupFlow flow = null;
			Iterator<StartupFlow> iterator = startupFlow.iterator();
			while(iterator.hasNext()) {
				flow = iterator.next();
				if (flow.getProfileId() != null && flow.getProfileId().equals(profileId)) {
					return true;
				}
			}
		} 
		return false;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * When not opened from settings, the user moves on to the startup flows if any match the
	 * current profile; otherwise the app is told the tutorial is done.
	 */
	public void finishTutorial(boolean fromSettings) {
		this.finish();
		if (!fromSettings) {
			cmApp app = (cmApp)getApplication();
			if (this.checkHasStartupFlows(app.profileId)) {
				startStartupFlows();
				finish();
			} else {
				app.finishedTutorial();
			}
		}
	}
	
	/**
	 * Holds fragments that were all built up front. Because getItemId returns the position,
	 * FragmentPagerAdapter identifies each page's fragment by its index.
	 */
	private class TutorialAdapter extends FragmentPagerAdapter {
		LinkedList<Tutorial> items = new LinkedList<Tutorial>();

		public TutorialAdapter(FragmentManager fm, LinkedList<Tutorial> items) {
			super(fm);
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Fragment getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}
	
	/**
	 * Serializable so that each page's HTML and empty flag can travel in the fragment's argument
	 * Bundle under the "data" key.
	 */
	public static class TutorialData implements Serializable {
		
		private static final long serialVersionUID = 3954938358994928984L;
		private String htmlContent;
		private Long emptyHtml;
		
		public TutorialData(String content, Long emptyHtml) {
			this.htmlContent = content;
			this.emptyHtml = emptyHtml;
		}
		public String getHtmlContent() {
			return htmlContent;
		}
		public void setHtmlContent(String htmlContent) {
			this.htmlContent = htmlContent;
		}
		public Long getEmptyHtml() {
			return emptyHtml;
		}
		public void setEmptyHtml(Long emptyHtml) {
			this.emptyHtml = emptyHtml;
		}
	}
}
