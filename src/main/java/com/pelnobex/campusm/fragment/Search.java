/*
 * Provides a search screen whose query box lives in the options menu. Each text change starts a
 * background search over several local sources, and also fetches either past search terms (for an
 * empty box) or recommendations, which show in a fading suggestion list. Results arrive batch by
 * batch through AsyncTask progress updates. They become header, row and progress items in the
 * shared items list, which SearchAdapter draws in a grid. Each new request cancels the previous
 * task of its kind and sets that task's interrupt flag, so late results are dropped. The lifecycle
 * callbacks keep the last query across pause and restore, and skipSuggestions and goBackOnCollapse
 * stop the restored query or the collapse during pause from fetching suggestions or leaving the
 * screen.
 */
package com.pelnobex.campusm.fragment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.OnQueryTextListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.localSearch.cmSearchManager;
import com.pelnobex.campusm.localSearch.cmSearchManager.InterruptHandler;
import com.pelnobex.campusm.localSearch.cmSearchResultData;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.object.ActionBroker.ActionInstance;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class Search extends Fragment {
	private View v;
	private LayoutInflater inflater;
	private GridView gvItems;
	private LinearLayout llSuggestionContainer;
	private ListView lvSuggestions;
	private TextView emptyNotice;
	private SearchAdapter adapter;
	private SearchSuggestionAdapter suggestAdapter;
	private SearchView searchView;
	private MenuItem searchItem;
	/**
	 * Only the latest search task is kept; doSearch cancels and interrupts it before starting
	 * another.
	 */
	private BackgroundSearch backgroundSearch;
	private GetHistory getHistory;
	/**
	 * Rows shown by SearchAdapter, in display order. It is only changed on the main thread: in
	 * BackgroundSearch.onPreExecute, in updateListView (called from onProgressUpdate), in
	 * onPostExecute and in doSearch.
	 */
	private ArrayList<Item> items = new ArrayList<Item>();
	private GetSuggestions getSuggestions;
	private Handler handler;
	private static final int SUGGESTION_ANIMATION_DURATION = 200;
	/**
	 * View type ids returned by the items. SearchAdapter reports 3 types; the progress row's -1 is
	 * the value Android's AdapterView treats as a type to leave out of view recycling.
	 */
	private int TYPE_PROGRESS = -1;
	private int TYPE_LISTITEM = 0;
	private int TYPE_HEADER = 1;
	private ImageLoader imageLoader;
	private DataHelper dataHelper;
	private String profileid;
	private ActionBroker actionBroker;
	/**
	 * Holds the most recent non-empty query, or null when the box was empty as the screen paused.
	 * It is restored from saved state and written back into the search view when the menu is
	 * rebuilt.
	 */
	private String lastQuery = null;
	/**
	 * Set when a query is being restored (from saved state, or on resume with lastQuery), so the
	 * text change caused by writing it back fetches no suggestions or history. A non-empty text
	 * change clears it after skipping once; an empty one leaves it set.
	 */
	private boolean skipSuggestions = false;
	/**
	 * Decides whether collapsing the search item also presses back. onPause clears it before its
	 * own collapse so that pausing doesn't close the screen, and onResume sets it again.
	 */
	private boolean goBackOnCollapse = true;
	/**
	 * What the last showSuggestions or dismissSuggestions asked for. Their delayed visibility change
	 * applies only if no later call asked otherwise.
	 */
	private boolean suggestionsShown = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedIntanceState) {
		this.inflater = inflater;
		v = inflater.inflate(R.layout.fragment_search, null);
		
		imageLoader = new ImageLoader(getActivity(), (int)getResources().getDimension(R.dimen.min_touch_area));
		handler = new Handler();
		dataHelper = new DataHelper(getActivity());
		profileid = ((cmApp)getActivity().getApplication()).profileId;
		
		actionBroker = new ActionBroker(getActivity());
		
		emptyNotice = (TextView) v.findViewById(R.id.tvEmpty);
		emptyNotice.setText(getResources().getString(R.string.search_initial_empty));
		
		gvItems = (GridView) v.findViewById(R.id.gvItems);
		adapter = new SearchAdapter();
		gvItems.setAdapter(adapter);
		
		gvItems.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View v,
					int position, long id) {
				
				Item item = (Item) adapter.getItem(position);
				
				// Header and progress rows are ignored. A tap on a result first records a
				// non-empty query in search history, then parses the result's action string into
				// an action for the host activity, which must be a FragmentHolder.
				if( !(item instanceof HeaderItem) && !(item instanceof ProgressItem) ) {
					if( searchView.getQuery().length() > 0) {
						cmSearchManager.addSearchHistoryTerm(getActivity(), searchView.getQuery().toString(), profileid, null);
					}
					if(item instanceof ListItem) {
						ListItem lItem = (ListItem)item;
						cmSearchResultData data = lItem.getItem();
						ActionInstance act = actionBroker.parseUrlAction(data.getActions());
						((FragmentHolder)getActivity()).performAction(act);
					}
				}
			}
			
		});
		
		llSuggestionContainer = (LinearLayout) v.findViewById(R.id.llSuggestions);
		
		lvSuggestions = (ListView) v.findViewById(R.id.lvList);
		suggestAdapter = new SearchSuggestionAdapter();
		lvSuggestions.setAdapter(suggestAdapter);
		
		lvSuggestions.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View v,
					int position, long id) {
				// Writing the suggestion into the box without submitting still fires
				// onQueryTextChange, which runs the search for it.
				searchView.setQuery((String)suggestAdapter.getItem(position), false);
			}
			
		});
		
		// A tap on the view with id vDismiss fades the suggestion list out.
		v.findViewById(R.id.vDismiss).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissSuggestions();
			}
			
		});
		
		profileid = ((cmApp)getActivity().getApplication()).profileId;
		
		// The saved term is kept for onCreateOptionsMenu to write back, and skipSuggestions stops
		// that write from fetching recommendations.
		if(savedIntanceState != null && savedIntanceState.containsKey("searchTerm")) {
			lastQuery = savedIntanceState.getString("searchTerm");
			skipSuggestions = true;
		}
		
		// Needed for onCreateOptionsMenu to run. searchView and searchItem are only assigned
		// there, so they stay null until the menu is built.
		setHasOptionsMenu(true);
		
		((cmApp)getActivity().getApplication()).addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Search");
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		goBackOnCollapse = true;
		// The query will be written back into the box, so its text change should skip suggestions.
		if(lastQuery != null) {
			skipSuggestions = true;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		try {
			// Cleared before collapsing, because the collapse callback would otherwise call
			// onBackPressed.
			goBackOnCollapse = false;
			// The collapse empties the box, so an empty box is noted here, for onSaveInstanceState.
			if(searchView.getQuery().length() == 0) {
				lastQuery = null;
			}
			MenuItemCompat.collapseActionView(searchItem);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only a box that was not empty when the screen paused saves lastQuery, so an empty search
		// restores as a fresh screen.
		if( lastQuery != null ) {
			outState.putString("searchTerm", lastQuery);
		}
		super.onSaveInstanceState(outState);
	}
	
	private void getSearchHistory() {
		// The old task is both cancelled and flagged. Its onPostExecute checks the flag, so a
		// result that arrives late never replaces the newer request's list.
		if(getHistory != null) {
			getHistory.cancel(true);
			getHistory.sendInterruptMessage();
		}
		getHistory = new GetHistory();
		getHistory.execute();
	}
	
	private void getSearchSuggestions(String term) {
		// Same pattern as getSearchHistory, for the term the box holds now.
		if(getSuggestions != null) {
			getSuggestions.cancel(true);
			getSuggestions.sendInterruptMessage();
		}
		getSuggestions = new GetSuggestions();
		getSuggestions.execute(term);
	}

	private void setSearchSuggestions(ArrayList<String> suggestions) {
		// The adapter takes the list itself. A non-empty list fades in; an empty or null one hides
		// the container at once, without the fade.
		suggestAdapter.setData(suggestions);
		suggestAdapter.notifyDataSetInvalidated();
		if(suggestions != null) {
			if(suggestions.size() > 0) {
				showSuggestions();
			}else {
				llSuggestionContainer.setVisibility(View.GONE);
			}
		}else {
			llSuggestionContainer.setVisibility(View.GONE);
		}
	}
	
	@SuppressLint("NewApi")
	private void showSuggestions(){
		// The visibility check keeps repeated calls from restarting the fade, unless a dismiss is
		// still fading the list out. On API 11 and later, alpha fades to 1 over 200 ms and the view
		// is made VISIBLE only after that delay.
		if(llSuggestionContainer.getVisibility() != View.VISIBLE || !suggestionsShown) {
			suggestionsShown = true;
			if(Build.VERSION.SDK_INT >= 11) {
				llSuggestionContainer.animate().alpha(1.0f).setDuration(SUGGESTION_ANIMATION_DURATION);
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						// Skipped if a dismiss came during the delay, so the later request wins.
						if(suggestionsShown) {
							llSuggestionContainer.setVisibility(View.VISIBLE);
						}
					}
					
				}, SUGGESTION_ANIMATION_DURATION);
			}else {
				llSuggestionContainer.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@SuppressLint("NewApi")
	private void dismissSuggestions(){
		// This mirrors showSuggestions. The fade-out runs first and GONE is applied after 200 ms,
		// unless a show came in the meantime.
		if(llSuggestionContainer.getVisibility() != View.GONE || suggestionsShown) {
			suggestionsShown = false;
			if(Build.VERSION.SDK_INT >= 11) {
				llSuggestionContainer.animate().alpha(0.0f).setDuration(SUGGESTION_ANIMATION_DURATION);
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if(!suggestionsShown) {
							llSuggestionContainer.setVisibility(View.GONE);
						}
					}
					
				}, SUGGESTION_ANIMATION_DURATION);
			}else {
				llSuggestionContainer.setVisibility(View.GONE);
			}
		}
	}
	
	private class SearchSuggestionAdapter extends BaseAdapter {
		
		/**
		 * Replaced whole by setData; getView reads strings from it by position.
		 */
		ArrayList<String> items = new ArrayList<String>();
		
		public void setData(ArrayList<String> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			
			SuggestionHolder holder;
			// Rows are inflated once and reused, with the title view cached in the tag.
			if(v == null) {
				holder = new SuggestionHolder();
				
				v = inflater.inflate(R.layout.listitem_search_suggestion, null);
				
				holder.tvTitle = (TextView) v.findViewById(R.id.tvTitle);
				v.setTag(holder);
			}else {
				holder = (SuggestionHolder) v.getTag();
			}
			
			holder.tvTitle.setText(items.get(position));
			
			return v;
		}
		
		private class SuggestionHolder {
			public TextView tvTitle;
		}
		
	}
	
	/**
	 * Loads up to 25 past search terms for the current profile, which are shown as suggestions
	 * when the box is empty.
	 */
	private class GetHistory extends AsyncTask<Void, Void, ArrayList<String>> {
		
		InterruptHandler interrupt = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// execute runs onPreExecute on the calling thread, so the flag exists before the
			// caller can call sendInterruptMessage.
			interrupt = new InterruptHandler();
		}
		
		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			return cmSearchManager.getSearchHistory(getActivity(), profileid, null, 25);
		}
		
		@Override
		protected void onPostExecute(ArrayList<String> result) {
			super.onPostExecute(result);
			// A newer request sets this flag, and the late result is then dropped.
			if(!interrupt.interrupted) {
				setSearchSuggestions(result);
			}
		}
		
		public void sendInterruptMessage() {
			interrupt.interrupted = true;
		}
		
	}
	
	/**
	 * Loads up to 25 recommendations for the typed term, passed as params[0].
	 */
	private class GetSuggestions extends AsyncTask<String, Void, ArrayList<String>> {
		
		InterruptHandler interrupt = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			interrupt = new InterruptHandler();
		}
		
		@Override
		protected ArrayList<String> doInBackground(String... params) {
			return cmSearchManager.getSearchRecommendations(getActivity(), params[0], profileid, null, 25);
		}
		
		@Override
		protected void onPostExecute(ArrayList<String> result) {
			super.onPostExecute(result);
			if(!interrupt.interrupted) {
				setSearchSuggestions(result);
			}
		}
		
		public void sendInterruptMessage() {
			interrupt.interrupted = true;
		}
		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.search_global, menu);
		
		searchItem = menu.findItem(R.id.action_search);
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setQueryHint(getString(R.string.search_hint));
		searchView.setOnQueryTextListener(new OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				// A submit is consumed and does nothing more, since every text change already
				// searches.
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				
				// Non-empty text is remembered for saving, hides the current suggestions, and asks
				// for recommendations unless a restore is being replayed. Example: typing "lib"
				// after "li" dismisses the list, starts GetSuggestions("lib"), then calls
				// doSearch("lib").
				if(!newText.equals("")) {
					lastQuery = newText;
					dismissSuggestions();
					if(!skipSuggestions) {
						getSearchSuggestions(newText);
					}else {
						skipSuggestions = false;
					}
				}else {
					// An empty box shows the start notice and asks for the history list.
					emptyNotice.setVisibility(View.VISIBLE);
					emptyNotice.setText(getResources().getString(R.string.search_initial_empty));
					if(!skipSuggestions) {
						getSearchHistory();
					}
				}
				
				// Runs for empty text too, where it clears the grid.
				doSearch(newText);
				return true;
			}
        	
        });
		searchView.setIconifiedByDefault(false);
		
		MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
			
			@Override
			public boolean onMenuItemActionExpand(MenuItem arg0) {
				// Opening the search shows past terms, unless a restore is in progress.
				if(!skipSuggestions) {
					getSearchHistory();
				}
				
				if(searchView.getQuery().toString().equals("")) {
					emptyNotice.setVisibility(View.VISIBLE);
				}
				
	            return true;
	        }

	        //an open suggestion list is dismissed first; otherwise collapsing leaves the screen
	        @Override
	        public boolean onMenuItemActionCollapse(MenuItem arg0) {
	        	boolean collapse = true;
	        	
	        	// Returning false keeps the search open, so a collapse request while suggestions
	        	// show only fades them out. A later request, with the list gone, collapses the
	        	// search, and on API 11 and later with goBackOnCollapse set it also calls
	        	// onBackPressed.
	        	if(llSuggestionContainer.getVisibility() == View.VISIBLE) {
	        		collapse = false;
	        		dismissSuggestions();
	        	}else {
	        		if(Build.VERSION.SDK_INT >= 11 && goBackOnCollapse) {
	        			getActivity().onBackPressed();
	        		}
	        	}
	        	
	        	return collapse;
	        }
			
		});
		// Expanding here fires onMenuItemActionExpand, so history loads at once unless
		// skipSuggestions is set.
		MenuItemCompat.expandActionView(searchItem);
		
		// Writing the saved query back fires onQueryTextChange, which searches again and clears
		// skipSuggestions. The container is then hidden directly, bypassing the fade.
		if(lastQuery != null) {
			searchView.setQuery(lastQuery, false);
			llSuggestionContainer.setVisibility(View.GONE);
		}
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@SuppressLint("NewApi")
	private void doSearch(String term) {
		// Set first so that, once a search finishes empty, the notice reads as no results rather
		// than the start text.
		emptyNotice.setText(getResources().getString(R.string.list_search_empty));
		
		// Any running search is cancelled and flagged before a new one starts, so only the newest
		// term's results reach the grid.
		if(backgroundSearch != null) {
			backgroundSearch.cancel(true);
			backgroundSearch.interruptProcess();
		}
		
		// For an empty term nothing is searched: the grid is emptied and history is requested
		// unless skipped. This runs right after onQueryTextChange's own history request, so the
		// second request replaces the first.
		if(term.equals("")) {
			if(!skipSuggestions) {
				getSearchHistory();
			}
			items.clear();
			adapter.notifyDataSetInvalidated();
		}else {
			backgroundSearch = new BackgroundSearch();
			backgroundSearch.execute(term);
		}
	}
	
	/**
	 * Searches the local sources for one term and publishes each source's results as a separate
	 * batch, so the grid fills in stages.
	 */
	private class BackgroundSearch extends AsyncTask<String, ArrayList<cmSearchResultData>, Void> {
		
		long startTime;
		long endTime;
		/**
		 * Created with the task and handed to the search calls and to updateListView;
		 * interruptProcess sets it.
		 */
		InterruptHandler interrupt = new InterruptHandler();
		
		@Override
		protected void onPreExecute() {
			items.clear();
			adapter.notifyDataSetInvalidated();
			// Fast scroll stays off until updateListView sees more than 60 rows.
			gvItems.setFastScrollEnabled(false);
			emptyNotice.setVisibility(View.GONE);
			interrupt.interrupted = isCancelled();
			startTime = System.currentTimeMillis();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			// Sources run in a fixed order: menu items, locations, alerts, files, pocket guide.
			// This is also the order of their sections in the grid. The chain stops at the first
			// failed cancellation check, and the file search is the only call not handed the
			// interrupt flag.
			ArrayList<cmSearchResultData> menuItems = cmSearchManager.doSearchOnMenuItem(params[0], getActivity(), interrupt);
			
			if(!isCancelled()) {
				publishProgress(menuItems);
				ArrayList<cmSearchResultData> locationItems = cmSearchManager.doSearchOnLocation(params[0], getActivity(), interrupt);
				
				if(!isCancelled()) {
					publishProgress(locationItems);
					ArrayList<cmSearchResultData> alertItems = cmSearchManager.doSearchOnAlerts(params[0], getActivity(), interrupt);
					
					if(!isCancelled()) {
						publishProgress(alertItems);
						ArrayList<cmSearchResultData> fileItems = cmSearchManager.doSearchOnFiles(params[0], getActivity());
						
						if(!isCancelled()) {
							publishProgress(fileItems);
							ArrayList<cmSearchResultData> pgItems = cmSearchManager.doSearchOnPocketGuide(params[0], getActivity(), interrupt);
							
							if(!isCancelled()) {
								publishProgress(pgItems);
							}
						}
					}
				}
			}
			
			return null;
		}
		
		public void interruptProcess() {
			interrupt.interrupted = true;
		}

		@Override
		protected void onProgressUpdate(ArrayList<cmSearchResultData>... values) {
			// Runs on the main thread, so updateListView can change items directly.
			if(!isCancelled()) {
				ArrayList<cmSearchResultData> curItems = values[0];
				updateListView(curItems, interrupt);
			}
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		@Override
		protected void onCancelled(Void result) {
			onCancelled();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(!isCancelled()) {
				//only remove the item at the end if this process was not cancelled, so that we can be sure that it is the Progress item we are removing
				if(items.size() > 0) {
					items.remove(items.size()-1);
				}
				// Example: if every source returns nothing, each batch only swaps the progress row
				// for a new one, so items ends as a single ProgressItem. Removing it leaves size
				// 0, and the empty notice is shown.
				if(items.size() <= 0) {
					emptyNotice.setVisibility(View.VISIBLE);
				}
				endTime = System.currentTimeMillis();
				long totalTime = endTime-startTime;
				// The seconds figure uses integer division, so 1850 ms logs as 1s.
				Dbg.i("SEARCH", "Took: "+totalTime+"ms, "+(totalTime/1000)+"s.");
			}
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Appends one batch of results to items. It drops the trailing progress row, adds a header
	 * wherever the section changes and a row for each result, then adds a new progress row and
	 * refreshes the grid. An interrupt can end the batch early, and then no progress row is added.
	 */
	private void updateListView(ArrayList<cmSearchResultData> curItems, InterruptHandler interrupt) {
		// Removes the progress row left at the end by the previous batch.
		for(int i=0; i<items.size(); i++) {
			Item curItem = items.get(i);
			
			if( curItem instanceof ProgressItem ) {
				items.remove(i);
			}
		}
		
		// Local to each call, so the first result of every batch gets a header when its section is
		// named.
		String prevIdentifier = "";
		
		String sectionHeader = "";
		// Declared outside the loop. The fallback below only runs while it is still empty, so an
		// icon found for one result carries over to later results of the batch.
		String sectionIcon = "";
		
		if(curItems != null) {
			for(cmSearchResultData obj : curItems) {
				if(interrupt.interrupted)
					break;
				
				String curIdentifier = "";
				
				if(obj.getDataType() == 0) { //MENUITEM
					curIdentifier = "_MENUITEM";
					sectionHeader = "Menu Options";
				}
				
				// Pocket guide results are grouped under their menu entry when a menu code is set,
				// and otherwise under their parent item. If neither lookup finds a row, the
				// identifier stays empty and the header keeps its previous value.
				if(obj.getDataType() == 1) { //POCKETGUIDE
					if(obj.getMenuCode() != null && !obj.getMenuCode().equals("")) {
						HashMap<String, String> menuItem = dataHelper.getMenuItem(obj.getMenuCode());

						if(menuItem != null) {
							curIdentifier = menuItem.get("code");
							sectionHeader = menuItem.get("desc");
						
							sectionIcon = menuItem.get("gridImg");
							
						}
					}else if(obj.getParentId() != null) {
						HashMap<String, String> parentItem = dataHelper.getItemByItemNo(profileid, obj.getParentId());
						
						if(parentItem != null) {
							curIdentifier = obj.getParentId();
							sectionHeader = parentItem.get("desc");
						}
					}
				}
				
				// Icon fallback for results that are not menu items: the result's own icon URL
				// first, then its menu entry's grid image.
				if(sectionIcon == null || sectionIcon.equals("")) {
					if(obj.getDataType() != 0) {
						sectionIcon = obj.getIconURL();
						if((sectionIcon == null || sectionIcon.equals("")) && obj.getMenuCode() != null && !obj.getMenuCode().equals("")) {
							HashMap<String, String> menuItem = dataHelper.getMenuItem(obj.getMenuCode());
							if(menuItem != null) {
								sectionIcon = menuItem.get("gridImg");
							}
						}
					}
				}
				
				if(obj.getDataType() == 2) { //LOCATION
					sectionHeader = "Locations";
					curIdentifier = "_LOCATION";
					// Locations take the grid image of the first app menu entry whose menuRefCode
					// is "LOC".
					if(getActivity() != null) {
							cmApp app = ((cmApp)getActivity().getApplication());
							for(int z=0; z<app.menu.size(); z++) {
								HashMap<String, Object> menuItem = (HashMap) app.menu.get(z);
								String code = (String)menuItem.get("menuRefCode");
								if(code.equals("LOC")) {
									sectionIcon = (String)menuItem.get("gridImg");
									break;
								}
							}
					}
				}
				
				if(obj.getDataType() == 3) { //ALERT
					sectionHeader = "Alerts";
					curIdentifier = "_ALERT";
				}
				
				if(obj.getDataType() == 4 || obj.getDataType() == 5) { //FILES
					sectionHeader = "My Files";
					curIdentifier = "_RESOURCE";
				}
				
				// An identifier can be null when a looked-up map has no code. A null one is
				// replaced so the comparison below can run.
				if(prevIdentifier == null)
					prevIdentifier = "______________PREVENTNULL";
				
				if(prevIdentifier != null) {
					Dbg.d("SEARCH", "Prev identifier: "+prevIdentifier+", curIdentifier: "+curIdentifier);
					// The same identifier as the previous result means the same section, so the
					// header is blanked. Example: three menu items give "_MENUITEM" three times,
					// and only the first adds the "Menu Options" header.
					if( !prevIdentifier.equalsIgnoreCase(curIdentifier) ) {
						prevIdentifier = curIdentifier;
					}else {
						sectionHeader = "";
					}
				}
				
				if(sectionHeader != null && !sectionHeader.equals("")) {
					items.add(new HeaderItem(sectionHeader, sectionIcon));
				}
				
				// Checked again so that an interrupt during the loop adds no more rows.
				if(!interrupt.interrupted) {
					items.add(new ListItem(obj));
				}else {
					break;
				}
				
			}
		}
		
		// The progress row marks that more batches may follow; onPostExecute removes it at the
		// end. The refresh is posted to the handler, so it runs after the current message returns.
		if(!interrupt.interrupted) {
			items.add(new ProgressItem());
			
			handler.post(new Runnable() {

				@Override
				public void run() {
					//enable fast-scroll for long result lists
					if(items.size() > 60) {
						// The count includes header and progress rows, not only results.
						gvItems.setFastScrollEnabled(true);
					}
					adapter.notifyDataSetChanged();
				}
				
			});
		}
	}
	
	private class SearchAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// If the item's view fails, the recycled view is returned as it is, and a blank View
			// stands in when there is none, so the grid never gets null.
			View curView = v;
			try {
				curView = items.get(position).getView(inflater, v);
			}catch(Exception e) {
				e.printStackTrace();
			}
			
			if(curView == null) {
				curView = new View(getActivity());
			}
			
			return curView;
		}
		
		@Override
		public int getViewTypeCount() {
			return 3;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Positions outside the list report -1, the same as the progress row.
			return (items.size() > 0 && position < items.size()) ? items.get(position).getViewType() : -1;
		}
		
	}
	
	/**
	 * Every row builds or reuses its own view, caching child views in a holder stored in the
	 * view's tag. getViewType keeps recycled views matched to their kind.
	 */
	private abstract class Item {
		public abstract int getViewType();
		public abstract View getView(LayoutInflater inflater, View v);
	}
	
	private class HeaderItem extends Item {
		//group header
		String title;
		String iconUrl;

		public HeaderItem(String title, String iconUrl) {
			this.title = title;
			this.iconUrl = iconUrl;
		}
		
		public int getViewType() {
			return TYPE_HEADER;
		}
		
		public View getView(LayoutInflater inflater, View v) {
			HeaderHolder holder;
			if (v == null) {
				holder = new HeaderHolder();

				v = inflater.inflate(R.layout.listitem_search_header, null);
				
				holder.title = (TextView) v.findViewById(R.id.tvTitle);
				holder.icon = (ImageView) v.findViewById(R.id.ivIcon);
				
				v.setTag(holder);
			}else {
				holder = (HeaderHolder)v.getTag();
			}
			
			if(title != null && holder.title != null) {
				try {
					holder.title.setText(title);
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			// A non-empty URL shows the icon and starts loading it; an empty URL or a loading
			// error hides it.
			if(iconUrl != null && holder.icon != null) {
				try {
					if(!iconUrl.equals("")) {
						holder.icon.setVisibility(View.VISIBLE);
						holder.icon.setTag(iconUrl);
						imageLoader.DisplayImage(iconUrl, getActivity(), holder.icon);
					}else {
						holder.icon.setVisibility(View.GONE);
					}
				}catch(Exception e) {
					holder.icon.setVisibility(View.GONE);
					e.printStackTrace();
				}
			}
			
			return v;
		}

		private class HeaderHolder {
			TextView title;
			ImageView icon;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getIconUrl() {
			return iconUrl;
		}

		public void setIconUrl(String iconUrl) {
			this.iconUrl = iconUrl;
		}
	}
	
	private class ListItem extends Item {
		//normal item
		
		cmSearchResultData item;
		
		public ListItem(cmSearchResultData item) {
			this.item = item;
		}

		public int getViewType() {
			return TYPE_LISTITEM;
		}
		
		public View getView(LayoutInflater inflater, View v) {
			ListItemHolder holder;
			if (v == null) {
				holder = new ListItemHolder();

				v = inflater.inflate(R.layout.listitem_search_item, null);
				
				holder.title = (TextView) v.findViewById(R.id.tvTitle);
				holder.subtitle = (TextView) v.findViewById(R.id.tvSubtitle);
				holder.icon = (ImageView) v.findViewById(R.id.ivIcon);
				
				v.setTag(holder);
			}else {
				holder = (ListItemHolder)v.getTag();
			}
			
			holder.title.setText(item.getDesc());
			
			// Subtitle and icon are hidden when absent, so a recycled row doesn't keep the
			// previous result's values.
			if(item.getSubTitle() != null) {
				holder.subtitle.setVisibility(View.VISIBLE);
				holder.subtitle.setText(item.getSubTitle());
			}else {
				holder.subtitle.setVisibility(View.GONE);
			}
			
			if(item.getIconURL() != null && !item.getIconURL().equals("")) {
				holder.icon.setVisibility(View.VISIBLE);
				holder.icon.setTag(item.getIconURL());
				imageLoader.DisplayImage(item.getIconURL(), getActivity(), holder.icon);
			}else {
				holder.icon.setVisibility(View.GONE);
			}
			
			return v;
		}

		private class ListItemHolder {
			ImageView icon;
			TextView title;
			TextView subtitle;
		}

		public cmSearchResultData getItem() {
			return item;
		}

		public void setItem(cmSearchResultData item) {
			this.item = item;
		}
	}
	
	private class ProgressItem extends Item {
		//progress indicator
		
		private ProgressItem() {
			super();
		}

		@Override
		public int getViewType() {
			return TYPE_PROGRESS;
		}
		
		@Override
		public View getView(LayoutInflater inflater, View v) {
			// The spinner row needs no data, so an existing view is returned unchanged.
			if (v == null) {
				v = inflater.inflate(R.layout.listitem_progress, null);
			}
			return v;
		}
		
	}
    
}
