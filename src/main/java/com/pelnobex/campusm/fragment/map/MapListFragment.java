/*
 * Shows the current profile's maps as a list, and swaps the list's adapter to location search
 * results while the action-bar search item is expanded. Tapping a map row navigates with that
 * map's code and desc. Tapping a search result hands its parsed action to the hosting activity.
 * Each change of the search text starts a background MapSearch task and first flags the previous
 * task as interrupted, so only the newest task publishes results. The menu callbacks, the task and
 * the lifecycle methods share searchResults, queryString, savedSearchPosition and
 * resumeWithSearch. setHasOptionsMenu is called in onCreateView, so the menu callbacks rely on the
 * views and adapters set up there.
 */
package com.pelnobex.campusm.fragment.map;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.localSearch.cmSearchManager;
import com.pelnobex.campusm.localSearch.cmSearchResultData;
import com.pelnobex.campusm.object.ActionBroker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@Deprecated
public class MapListFragment extends Fragment implements  AdapterView.OnItemClickListener{

	/**
	 * Argument key for a boolean; when it is true, onCreateView makes the llShowMapContainer view
	 * visible.
	 */
	public static String ARG_SHOW_ON_MAP = "showOnMapAvailable";
	private cmApp app;
	/**
	 * Each element is cast to HashMap<String, Object> and read by its "code" and "desc" keys;
	 * MapListAdapter is built on this same list, so a row position indexes straight into it.
	 */
	private ArrayList<Object> maps;
	private MapListAdapter adapter;
	private ListView list;
	private LayoutInflater inflater;
	private ActionBroker actionBroker;
	private ProgressBar pbLoading;
	private TextView tvEmpty;

    /**
     * Last non-empty keyword given to doSearch; collapse resets it to null, and
     * onCreateOptionsMenu uses it to refill the search view.
     */
    private String queryString = null;

    /**
     * Most recent search task, kept so it can be interrupted before a new search starts or when
     * the text is cleared.
     */
    private MapSearch mapSearch;
    private MapSearchAdapter searchAdapter;

    /**
     * Backing list of searchAdapter; each finished, non-interrupted task replaces it, and
     * onItemClick indexes it by row position while search is expanded.
     */
    private ArrayList<MapSearchAdapter.Item> searchResults = new ArrayList<MapSearchAdapter.Item>();

    private SearchView searchView;
    private MenuItem searchItem;
    /**
     * First visible row, recorded on pause while search is expanded; the next non-empty result
     * list scrolls back to it, then sets it to -1 so only values above 0 are reapplied.
     */
    private int savedSearchPosition = 0;
    /**
     * True between expand and collapse of the search item; tells a rebuilt menu to restore the
     * search state.
     */
    private boolean resumeWithSearch = false;


	@Override
	public View onCreateView(LayoutInflater inflater,
			 ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.fragment_map_list, null);

		app = (cmApp)getActivity().getApplication();

		maps = app.dh.getMaps(app.profileId);

		this.inflater = inflater;
		
		actionBroker = new ActionBroker(getActivity());
		adapter = new MapListAdapter(getActivity(), -1, maps);
        // Starts on the shared empty searchResults list and is attached to the ListView only when
        // the search item expands.
        searchAdapter = new MapSearchAdapter(searchResults,inflater);

		list = (ListView) view.findViewById(R.id.lvList);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);

		pbLoading = (ProgressBar) view.findViewById(R.id.pbLoading);
		tvEmpty = (TextView) view.findViewById(R.id.tvEmpty);

        // Without this the fragment gets no onCreateOptionsMenu call, and the search item and its
        // listeners are never set up.
        setHasOptionsMenu(true);

        // if we want to display the show on map button, do that here
        if(getArguments() != null && getArguments().getBoolean(ARG_SHOW_ON_MAP,false)){
            View showMapContainer = view.findViewById(R.id.llShowMapContainer);

            showMapContainer.setVisibility(View.VISIBLE);

        }

		return view;
	}

	public void ViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

        // Only the search results' scroll position is saved; the plain map list is not restored.
        if (MenuItemCompat.isActionViewExpanded(searchItem)) {
            savedSearchPosition = list.getFirstVisiblePosition();
        }
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View arg1, int selectIndex, long arg3) {

        // The list shows search results exactly while the action view is expanded, so this check
        // picks which list selectIndex points into.
        if(MenuItemCompat.isActionViewExpanded(searchItem)) {
            MapSearchAdapter.Item item = searchResults.get(selectIndex);

            // Header rows are also Items but carry no action, so taps on them do nothing.
            if (item instanceof MapSearchAdapter.ListItem) {

                // Turns the result's action string into an ActionInstance, which the host activity
                // runs; the activity must be a FragmentHolder.
                ActionBroker.ActionInstance ai = actionBroker.parseUrlAction(((MapSearchAdapter.ListItem) item).getData().getActions(), false);

                ((FragmentHolder) getActivity()).performAction(ai);

            }
        }else{
            // The tapped map's "code" and "desc" travel in the Bundle under those same keys to
            // navigation target 20.
            HashMap<String, Object> selectMap = (HashMap<String, Object>) maps.get(selectIndex);

            Bundle args = new Bundle();
            args.putString("code", (String) selectMap.get("code"));
            args.putString("desc", (String) selectMap.get("desc"));

            ((FragmentHolder)getActivity()).navigate(20, args);
        }
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.generic_search, menu);

        searchItem = menu.findItem(R.id.action_search);
        searchView =
                (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView
                .setQueryHint(getString(R.string.search_hint));


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {


            @Override
            public boolean onQueryTextChange(String keyword) {

                // Non-empty text starts a new search. Empty text stops any running task and clears
                // the results, and the empty view shows only while search is expanded.
                if (!keyword.equals(""))
                    doSearch(keyword);
                else {
                    if (mapSearch != null)
                        mapSearch.sendInterruptMessage();

                    searchResults.clear();
                    searchAdapter.setData(searchResults);
                    searchAdapter.notifyDataSetChanged();

                    if (MenuItemCompat.isActionViewExpanded(searchItem)) {
                        tvEmpty.setVisibility(View.VISIBLE);
                    } else {
                        tvEmpty.setVisibility(View.GONE);
                    }
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }
        });

        // Expanding and collapsing swap the ListView between searchAdapter and the map adapter,
        // which is what the expanded check in onItemClick relies on.
        MenuItemCompat.setOnActionExpandListener(searchItem,
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        resumeWithSearch = true;

                        ((FragmentHolder)getActivity()).resetActionBar(true);

                        list.setAdapter(searchAdapter);
                        return true; // Return true to expand action view
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // Collapse drops the query and hides the spinner and empty text, which
                        // belong only to search mode.
                        queryString = null;
                        resumeWithSearch = false;

                        list.setAdapter(adapter);

                        pbLoading.setVisibility(View.GONE);
                        tvEmpty.setVisibility(View.GONE);

                        ((FragmentHolder)getActivity()).setActionBarTabs(null, null);

                        return true; // Return true to collapse action view
                    }
                });

        // When the menu is rebuilt during an active search, the item is expanded again and the
        // saved query is put back without submitting it. Setting the text fires onQueryTextChange,
        // which runs the search again. With no saved query, the item is collapsed instead.
        if (resumeWithSearch) {
            if (queryString != null && !queryString.equals("")) {
                MenuItemCompat.expandActionView(searchItem);
                searchView.setQuery(queryString, false);
            } else {
                MenuItemCompat.collapseActionView(searchItem);
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Interrupts the previous task before starting a new one, so a slower earlier search cannot
     * overwrite newer results.
     */
    private void doSearch(String keyword) {

        if (mapSearch != null)
            mapSearch.sendInterruptMessage();


        if (!keyword.equals("")) {
            queryString = keyword;

            mapSearch = new MapSearch();
            mapSearch.execute(keyword);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs one location search per keyword. Its InterruptHandler is created in onPreExecute on the
     * UI thread and passed to the background search. sendInterruptMessage sets the handler's flag,
     * which makes onPostExecute drop this task's result.
     */
    private class MapSearch extends AsyncTask<String, Void, ArrayList<MapSearchAdapter.Item>> {

        cmSearchManager.InterruptHandler interrupt = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            interrupt = new cmSearchManager.InterruptHandler();
            pbLoading.setVisibility(View.VISIBLE);
        }


        @Override
        protected ArrayList<MapSearchAdapter.Item> doInBackground(String... params) {

            // Runs off the UI thread, with an empty string as the third argument and this task's
            // interrupt handler.
            ArrayList<cmSearchResultData> searchRes = cmSearchManager.doSearchOnLocation(params[0], getActivity(), "",interrupt);

            ArrayList<MapSearchAdapter.Item> out = new ArrayList<MapSearchAdapter.Item>();

            // Inserts a HeaderItem whenever a result's section title differs from the previous
            // one. For example, titles Rooms, Rooms, Buildings give Header Rooms, item, item,
            // Header Buildings, item. A first result with an empty title gets no header, because
            // lastHeader starts as "".
            String lastHeader = "";
            for (cmSearchResultData data : searchRes) {
                if (!data.getSectionTitle().equals(lastHeader)) {
                    out.add(new MapSearchAdapter.HeaderItem(data.getSectionTitle()));
                    lastHeader = data.getSectionTitle();
                }

                out.add(new MapSearchAdapter.ListItem(data));
            }

            return out;
        }


        @Override
        protected void onPostExecute(ArrayList<MapSearchAdapter.Item> result) {
            super.onPostExecute(result);

            // A task that was interrupted leaves the current results untouched; only the spinner
            // below is still hidden.
            if (!interrupt.interrupted) {
                // searchAdapter is pointed at the new list too, so the adapter and onItemClick
                // index the same items.
                searchResults = result;

                searchAdapter.setData(searchResults);
                searchAdapter.notifyDataSetChanged();

                if (searchResults.size() == 0) {
                    if (MenuItemCompat.isActionViewExpanded(searchItem))
                        tvEmpty.setVisibility(View.VISIBLE);
                    else
                        tvEmpty.setVisibility(View.GONE);
                } else {
                    tvEmpty.setVisibility(View.GONE);

                    // Restores the scroll position saved in onPause, once, for the first result
                    // list that is not empty.
                    if (savedSearchPosition > 0) {
                        list.setSelection(savedSearchPosition);
                    }

                    savedSearchPosition = -1;
                }


            }

            pbLoading.setVisibility(View.GONE);
        }

        public void sendInterruptMessage() {
            this.interrupt.interrupted = true;
        }
    }
	
	
	/**
	 * Builds rows from the fragment's maps field. The -1 resource id goes unused, because getView
	 * inflates listitem_mapitem itself.
	 */
	private class MapListAdapter  extends ArrayAdapter<Object> {
		public MapListAdapter(Context context, int textViewResourceId,
				List<Object> objects) {
			super(context, textViewResourceId, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// reuse views
			ListHolder holder;
			// A recycled row keeps its ListHolder in the tag, so findViewById runs only when a row
			// is first inflated.
			if (convertView == null) {
	
				holder = new ListHolder();
				convertView = inflater.inflate(R.layout.listitem_mapitem, null);
				
				holder.title = (TextView) convertView.findViewById(R.id.detail);

				convertView.setTag(holder);
			} else {
				holder = (ListHolder) convertView.getTag();
			}
			
			HashMap<String, Object> item = (HashMap<String, Object>) maps.get(position);
			
			// Each row shows only the map's "desc" value.
			holder.title.setText((String)item.get("desc"));

			return convertView;
		}
		
	
		private class ListHolder {
			public TextView title;
		}

	}
}
