/*
 * Lists every available news feed, grouped under section headers, with a checkbox on each feed row
 * that shows whether the feed is in `app.feeds`. Tapping a row or its checkbox subscribes or
 * unsubscribes that feed. On creation the code normalizes `app.availableFeeds` and flattens it
 * into `items`. When online and the list is missing or stale, it refetches the list on a
 * background thread and posts the rebuild back through `handler`. Subscription changes edit
 * `app.feeds` at once and, when online, send `app.updateFeeds()` on its own thread.
 */
package com.pelnobex.campusm.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.ImageLoader;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class NewsManager extends Fragment {

	private View v;
	private cmApp app;
	private NewsAddListAdapter adapter;
	private Handler handler;
	private Runnable availableRunnable;
	private ListView list;
	private ProgressBar pbLoading;
	private ArrayList<Item> items=new ArrayList<Item>();
	private ImageLoader imageLoader;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		v=inflater.inflate(R.layout.fragment_news_manager,null);
		
		app = (cmApp) getActivity().getApplication();
		// Must run before `refreshList()`, which calls `app.availableFeeds.size()` and casts each
		// section's "feeds" to a list; this call guarantees a non-null list whose sections all
		// hold list-valued feeds.
		cleanupAvailableFeeds();
		// Created on the main thread, so the runnables that background threads post here run on
		// the UI thread.
		handler = new Handler();
		pbLoading = (ProgressBar)v.findViewById(R.id.pbLoading);
		imageLoader = new ImageLoader(getActivity(),50);
		adapter = new NewsAddListAdapter(getActivity(), 0,items);
		AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Only feed rows (type 0) react; header rows (type 1) ignore taps. The visible
				// checkbox is flipped first, then the subscription is toggled to match.
				if(adapter.getItemViewType(position)==0){
				     ListItem lItem = (ListItem)adapter.getItem(position);
				     HashMap<String, Object> item = lItem.getItem();
				     CheckBox checkbox = (CheckBox)view.findViewById(android.support.v7.appcompat.R.id.checkbox);
				     checkbox.setChecked(!checkbox.isChecked());
					 handleCheckbox(item);
				}
			}
	
		};
		
		list =(ListView)v.findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(onItemClick);
		refreshList();
		
		performUpdate();
		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "News Manager");
		setHasOptionsMenu(false);
		return v;
	}
	
	private void performUpdate() {
		// Refetches only when online and either no list exists or its last-update time predates
		// app startup. For example, `availableFeedsLUD` 100 with `startupTime` 200 triggers a
		// fetch.
		if (NetworkHelper.isNetworkConnected(getActivity()) 
				&& ((app.availableFeeds == null) ||  (app.availableFeedsLUD < app.startupTime))) {

			pbLoading.setVisibility(View.VISIBLE);
			availableRunnable = new Runnable() {
				public void run() {
					doLoadAvailable();
				}
			};
			
			Thread thread = new Thread(null, availableRunnable, "AvailableNewsBackground");
			thread.start();

		} else if (!NetworkHelper.isNetworkConnected(getActivity()) && (app.availableFeedsLUD<=0)) {

			handler.post(new Runnable() {
	            public void run() {
	                    new AlertDialog.Builder(getActivity())
	                               .setTitle("Error")
	                               .setMessage(DataHelper.getDatabaseString("You must online to add and remove New Feed"))
	                               .setPositiveButton(
	                            		   DataHelper.getDatabaseString("OK"), null                           
	                        		)
	                        		.show();
	            }
	        });
		}
	}
	
	/**
	 * Rebuilds the flat row list: each section adds one HeaderItem followed by one ListItem per
	 * feed. Two sections with 3 and 1 feeds give 6 rows, with headers at positions 0 and 4.
	 */
	private void refreshList() {
		items.clear();
		
		for (int i=0; i<app.availableFeeds.size();i++){
			HashMap<String, Object> section = (HashMap<String, Object>)app.availableFeeds.get(i);
			
			items.add(new HeaderItem((String)section.get("desc")));
			
			ArrayList<Object> feeds = (ArrayList<Object>)section.get("feeds");
			for(Object o : feeds){
				items.add(new ListItem((HashMap<String, Object>)o));
			}
		}
		
	    adapter.notifyDataSetInvalidated();
	}
	
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	};

	
	/**
	 * When a section's "feeds" is a single map, its "feed" entry (or, failing that, its "HashMap"
	 * entry) becomes a one-element list. A map with neither key becomes an empty list, as does any
	 * value that is neither a map nor a list. A null `availableFeeds` becomes an empty list.
	 */
	private void cleanupAvailableFeeds(){
		if(app.availableFeeds!=null){
			for (int i=0; i<app.availableFeeds.size();i++){
				HashMap<String, Object> section = (HashMap<String, Object>)app.availableFeeds.get(i);
				if(section.get("feeds") instanceof HashMap<?, ?>){
					ArrayList<Object> nal = new ArrayList<Object>();
					if((((HashMap<String, Object>)section.get("feeds")).containsKey("feed"))){
						nal.add(((HashMap<String, Object>)section.get("feeds")).get("feed"));
					}else if((((HashMap<String, Object>)section.get("feeds")).containsKey("HashMap"))){
						nal.add(((HashMap<String, Object>)section.get("feeds")).get("HashMap"));
					}
					section.put("feeds", nal);
				}else if(!(section.get("feeds") instanceof ArrayList<?>)) {
					section.put("feeds", new ArrayList<Object>());
				}
			}
		}else{
			app.availableFeeds = new ArrayList<Object>();
		}
	}
	
	/**
	 * Runs on the background thread. Normalization runs only when `getAvailableFeeds` reports
	 * true, but the list rebuild and the progress-bar hide are posted to the main thread either
	 * way.
	 */
	private void doLoadAvailable(){
		if(app.getAvailableFeeds(getActivity())){
			cleanupAvailableFeeds();
		}
		handler.post(new Runnable(){

			@Override
			public void run() {
				refreshList();
				pbLoading.setVisibility(View.GONE);
			}
			
		});
	}
	
	@Override
	public void onResume() {

		super.onResume();
	}
	
	/**
	 * Matches by each feed's "code": the first entry in `app.feeds` with the same code is removed;
	 * otherwise the whole feed map is appended. Offline, the change stays only in `app.feeds`.
	 */
	private void handleCheckbox (HashMap<String, Object> item){
		String feedCode = (String)item.get("code");
		boolean sub = false;
		int found = 0;
		for(int c = 0; c<app.feeds.size(); c++){
			if(((HashMap<String, Object>)app.feeds.get(c)).get("code").equals(feedCode)){
				sub = true;
				found = c;
				break;
			}
		}
		if(sub){
			//subscribed - remove
			app.feeds.remove(found);
		}else{
			//not subscribed - add
			app.feeds.add(item);
		}
		if (NetworkHelper.isNetworkConnected(getActivity())){
			Runnable updateRunnable = new Runnable() {
				public void run() {
					app.updateFeeds();
				}
			};
			Thread thread = new Thread(null, updateRunnable, "DeleteAlertBackground");
			thread.start();
		}
	}
	
	
	/**
	 * Feed row backed by one feed map from `availableFeeds`; that same map is what gets added to
	 * `app.feeds` on subscribe.
	 */
	private class ListItem implements Item {
	
		 HashMap<String, Object> item;
		
		 public ListItem(HashMap<String, Object> item) {
		    this.item = item;
		 }
		
		 public HashMap<String, Object> getItem() {
			return item;
		 }
		
		 /**
		  * The ListView recycles views per view type, so a non-null `convertView` here was
		  * inflated from this row layout and carries a NewsItemHolder tag.
		  */
		 @Override
		 public View getView(LayoutInflater inflater, View convertView) {
		
		    View view;
		     NewsItemHolder holder;
		     if (convertView == null) {
		    	 holder = new NewsItemHolder();
		              view = inflater.inflate(R.layout.listitem_news_manage, null);
		             
		              holder.image = (ImageView)view.findViewById(R.id.feedimage);
		             holder.title = (TextView)view.findViewById(R.id.feedtitle);
				     holder.checkbox = (CheckBox)view.findViewById(android.support.v7.appcompat.R.id.checkbox);
				
				     view.setTag(holder);
		     }
		     else { 
		 	    view = convertView;
		 	    holder = (NewsItemHolder)view.getTag();
		     }
							
		     holder.title.setText((String)item.get("desc"));
					
			// The image tag is set to the URL being shown, or to "" when the bundled icon is used
			// instead.
			if (item.containsKey("img") && !item.get("img").equals("")){
				holder.image.setTag((String)item.get("img"));
			    imageLoader.DisplayImage((String)item.get("img"), getActivity(), holder.image);
			        
		    }else{
			    holder.image.setTag("");
			    holder.image.setImageResource(R.drawable.ic_icon);
		    }
					
			// The checked state is recomputed from `app.feeds` on every bind because recycled
			// views keep the previous row's state.
			String feedCode = (String)item.get("code");
			boolean sub = false;
			for(int c = 0; c<app.feeds.size(); c++){
				if(((HashMap<String, Object>)app.feeds.get(c)).get("code").equals(feedCode)){
					sub = true;
					break;
				}
			}
			if(sub){
			    holder.checkbox.setChecked(true);
			}else{
				holder.checkbox.setChecked(false);
			}
			// The listener is replaced on each bind so it captures this row's feed. A click on the
			// checkbox has already flipped it, so only the subscription is toggled here.
			holder.checkbox.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view) {
								handleCheckbox(item);
							}
							
			});

		   return view; 
		 }
		
		 @Override
		 public int getViewType() {
		    // Must stay 0, since the row click handler treats type 0 as a feed row.
		    return 0;
		 }
	}

	private class HeaderItem implements Item {
		
		String title;
		
		public HeaderItem(String title) {
		   this.title = title;
		}
		
		@Override
		public View getView(LayoutInflater inflater, View convertView) {
			
			View view;
			NewsHeaderHolder holder;
		   if (convertView == null) {
			   holder = new NewsHeaderHolder();
		             view = inflater.inflate(R.layout.listitem_holo_header, null);
		            
		             holder.title = (TextView) view.findViewById(R.id.tvTitle);				
				     view.setTag(holder);
		   }
		   else { 
		 	    view = convertView;
		 	    holder = (NewsHeaderHolder)view.getTag();
		   }
										
		
			holder.title.setText(title);
					      
		   return view; 
		}
		
		@Override
		public int getViewType() {
		   return 1;
		}
	}

	/**
	 * View types must lie in 0..1 to fit `getViewTypeCount()`.
	 */
	private interface Item {
	     public int getViewType();
	     public View getView(LayoutInflater inflater, View convertView);
	}

	private class NewsHeaderHolder {
	
		public TextView title;
	
	}
	
	private class NewsItemHolder {
	
		public ImageView image;
		public CheckBox checkbox;
	    public TextView title;
	
	}
	
	/**
	 * Delegates each row's view and type to the Item at that position in the shared `items` list.
	 */
	public class NewsAddListAdapter extends ArrayAdapter<Item> {
		private ArrayList<Item> items;
	    private LayoutInflater inflater = null;
	    public ImageLoader imageLoader;
	    
	    public NewsAddListAdapter(Context context, int textViewResourceId, ArrayList<Item> items) {
	        super(context, textViewResourceId, items);
	        this.items = items;
	        imageLoader=new ImageLoader(context,50);
	        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	    @Override
	    public int getCount() {
	        return items.size();
	    }
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
				
		    Item i = items.get(position);
		    return i.getView(inflater, convertView);
		 }
	
		 @Override
		 public int getViewTypeCount() {
		 	return 2;
		 }
		
		 @Override
		 public int getItemViewType(int position) {
		 	return items.get(position).getViewType();
		
		 }
	}
	
}
