/*
 * Shows the app's feed list in a DragSortListView. A tap opens a feed, and feeds can be reordered
 * after choosing the order menu item. The adapter is rebuilt over app.feeds on each resume. A drop
 * moves the item in the adapter and saves its new 1-based position through app.dh.reorderFeeds.
 * Done turns dragging off, resets the action bar, redraws the list and calls sendFeedsBackHome.
 */
package com.pelnobex.campusm.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.mobeta.android.dslv.DragSortListView;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.news.NewsListAdapter;

import java.util.HashMap;

public class NewsList extends Fragment{
	private View v;
	private cmApp app;
	private NewsListAdapter listAdapter;
	private String title = "";
	private DragSortListView lv;
	
	private AdapterView.OnItemClickListener listlistener=new AdapterView.OnItemClickListener()
	{
		// Passes the feed's "desc" as the title and its list position as "feedindex" to the host's
		// navigate.
		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		{
			Bundle args = new Bundle();
			args.putString("title",(String) ((HashMap) listAdapter.getItem(position)).get("desc"));
			args.putInt("feedindex", position);
			((FragmentHolder)getActivity()).navigate(13, args);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		app = ((cmApp)getActivity().getApplication());
		
		v = inflater.inflate(R.layout.fragment_news_list,null);

		// Arguments take precedence; saved state is read only when the fragment has no arguments.
		if(getArguments() != null){
			if(getArguments().containsKey("title"))
				title = getArguments().getString("title");
		}else if(savedInstanceState != null){
			if(savedInstanceState.containsKey("title"))
				title = savedInstanceState.getString("title");
		}
		

		
		lv = ((DragSortListView) v.findViewById(R.id.list));
		// Dragging stays off until the order menu item is chosen.
		lv.setDragEnabled(false);
		lv.setDropListener(new DragSortListView.DropListener(){

			@Override
			public void drop(int from, int to) {
				// Moves the item within the adapter, then saves its position one-based. For
				// example, dragging from 0 to 2 stores position 3 for that feed's "code".
				Object item = listAdapter.getItem(from);
				
				listAdapter.remove(item);
				listAdapter.insert(item, to);
				app.dh.reorderFeeds((String) ((HashMap) item).get("code"), (to+1), app.profileId);
			}
		});
		
		// Logs a page hit with the title each time the view is created.
		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE,title);
		
		setHasOptionsMenu(true);
		
		return v;
	}
	
	

	private void setupListView(){
		// A new adapter is built on every resume over the app-wide feeds list.
		listAdapter = new NewsListAdapter(getActivity(),R.layout.listitem_newsfeed,getActivity(),app.feeds);
		
		lv.setAdapter(listAdapter);
		lv.setOnItemClickListener(listlistener);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		app = ((cmApp)getActivity().getApplication());

		setupListView();
		
		if(listAdapter != null)
			listAdapter.notifyDataSetInvalidated();
		
		// If the fragment resumes while reordering, the Done bar is put back.
		if(lv.isDragEnabled())
			setupEditActionBar();
		
		try{
		if(title != null)
			((FragmentHolder)getActivity()).getSupportActionBar().setTitle(title);
		}catch(Exception e){e.printStackTrace();}
	}

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("title", title);
		super.onSaveInstanceState(outState);
	}
	
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}



	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	 inflater.inflate(R.menu.news_feeds, menu);
  	
	  	MenuItem order = (MenuItem) menu.findItem(R.id.action_order);
		order.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				lv.setDragEnabled(true);
				// The adapter's edit mode mirrors the list's drag state, here true.
				listAdapter.setEditMode(lv.isDragEnabled());
				hackRefreshList();
				setupEditActionBar();

				return true;
			}
		});
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	// Adds and removes a placeholder item to force the list to redraw.
	private void hackRefreshList(){
		HashMap<String,String> tempItem = new HashMap<String,String>();
		tempItem.put("code", "lol");
		listAdapter.add(tempItem);
		listAdapter.remove(tempItem);
	}
	
	private void setupEditActionBar(){
		
		// Skipped when the fragment is detached, since the bar belongs to the host activity.
		if(getActivity() != null)
			((FragmentHolder)getActivity()).setDoneActionBar(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Ends reordering before the host is told to reset the bar and refresh the menu.
				lv.setDragEnabled(false);
				listAdapter.setEditMode(lv.isDragEnabled());
				((FragmentHolder)getActivity()).resetActionBar(false);
				((FragmentHolder)getActivity()).supportInvalidateOptionsMenu();
				hackRefreshList();
				((FragmentHolder)getActivity()).sendFeedsBackHome();
			}
		});
	}
	

}
