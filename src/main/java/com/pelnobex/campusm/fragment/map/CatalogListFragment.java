/*
 * Shows the category list for one map, loaded from app.dh.getCats with the "code" argument and the
 * profile id, and switches the same ListView to a search-result adapter while the action-bar
 * search is expanded. Each text change flags the running background search as interrupted and
 * starts a new one, whose results come back grouped into header and list items. A click is handled
 * according to which adapter is showing: a category row navigates with its code and description,
 * and a search hit runs its parsed action. The search state (query, expanded flag, scroll
 * position) is kept in fields so a rebuilt menu and a later search can restore it.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.fragment.map.MapSearchAdapter.HeaderItem;
import com.pelnobex.campusm.fragment.map.MapSearchAdapter.Item;
import com.pelnobex.campusm.fragment.map.MapSearchAdapter.ListItem;
import com.pelnobex.campusm.localSearch.cmSearchManager;
import com.pelnobex.campusm.localSearch.cmSearchResultData;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.util.DataHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CatalogListFragment extends Fragment implements AdapterView.OnItemClickListener {
    private ListView list;
    private ProgressBar pbLoading;
    private cmApp app;
    private CatalogListAdapter adapter;
    private ArrayList<Object> catList;
    private TextView tvEmpty;
    /**
     * Argument key read as a boolean; only a true value makes the show-on-map container visible.
     */
    public static final String ARG_SHOW_ON_MAP = "showOnMapAvailable";
    private String mapCode;
    private String fmtitle;
    private ActionBroker actionBroker;

    /**
     * Backing list for searchAdapter, and onItemClick indexes into it while search is open, so
     * whenever it is replaced the adapter must get the new list through setData.
     */
    private ArrayList<Item> searchResults = new ArrayList<>();
    private MapSearchAdapter searchAdapter;
    private MapSearch mapSearch;
    private String queryString = null;
    /**
     * First visible row captured in onPause while search is open; -1 means nothing saved. The next
     * non-empty search result applies it once and resets it to -1.
     */
    private int savedSearchPosition = -1;
    /**
     * True from search expand until collapse; onCreateOptionsMenu reads it to reopen the search
     * when the menu is rebuilt.
     */
    private boolean resumeWithSearch = false;

    /**
     * Search Option Item
     */
    private MenuItem searchItem;
    private SearchView searchView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_map_list, container, false);
        app = (cmApp) getActivity().getApplication();
        actionBroker = new ActionBroker(getActivity());
        fmtitle = DataHelper.getDatabaseString("Categories");
        list = (ListView) view.findViewById(R.id.lvList);

        // Both the category list and the search are scoped to this map code.
        mapCode = (String) getArguments().get("code");
        catList = app.dh.getCats(mapCode, app.profileId);
        // The -1 resource id is never used for rows, because getView inflates its own layout
        // without calling super.
        adapter = new CatalogListAdapter(getActivity(), -1, catList);

        // Created now but attached to the list only when the search view expands; it shares the
        // searchResults list.
        searchAdapter = new MapSearchAdapter(searchResults, inflater);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        pbLoading = (ProgressBar) view.findViewById(R.id.pbLoading);
        tvEmpty = (TextView) view.findViewById(R.id.tvEmpty);

        if (getArguments() != null && getArguments().getBoolean(ARG_SHOW_ON_MAP, false)) {
            view.findViewById(R.id.llShowMapContainer).setVisibility(View.VISIBLE);
        }

        Button btnShowOnMap = (Button) view.findViewById(R.id.btnMap);
        btnShowOnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Defaults to "" so that when getMaps returns no rows, contains("1") is false and
                // the 23 route is taken; a hidecampusmap value of "1" takes the 37 route instead.
                String mapviewable = "";
                ArrayList<Object> list = app.dh.getMaps(app.profileId, mapCode);

                if (list.size() > 0)
                {
                    HashMap<String, String> map = (HashMap<String, String>) list.get(0);
                    mapviewable = map.get("hidecampusmap");

                }

                Boolean hidecampusmap = mapviewable.contains("1");

                Bundle args = new Bundle();
                args.putString("mapCode", mapCode);

                if (hidecampusmap)
                {
                    ((FragmentHolder) getActivity()).navigate(37, args);
                }
                else if (!hidecampusmap)
                {
                    ((FragmentHolder) getActivity()).navigate(23, args);
                }
            }
        });
        // fragment option menu
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is kept only while search is open; the category list position is not
        // saved here.
        if (searchItem != null && MenuItemCompat.isActionViewExpanded(searchItem)) {
            this.savedSearchPosition = list.getFirstVisiblePosition();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((FragmentHolder) getActivity()).getSupportActionBar().setTitle(fmtitle);
    }

    @Override
    public String toString() {
        return "Categories";
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.generic_search, menu);

        searchItem = menu.findItem(R.id.action_search);

        // set hint for search
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        // The hint is the search_in_hint resource formatted with the localised "Categories" title.
        searchView.setQueryHint(String.format(getString(R.string.search_in_hint), fmtitle));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting needs no extra work because a search already runs on every text
                // change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                doSearch(s);
                return true;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // Expanding the search puts the search adapter on the list; collapsing puts the
                // category adapter back.
                resumeWithSearch = true;
                list.setAdapter(searchAdapter);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                resumeWithSearch = false;
                list.setAdapter(adapter);
                // Hides the spinner and empty text that a search may have left visible over the
                // category list.
                pbLoading.setVisibility(View.GONE);
                tvEmpty.setVisibility(View.GONE);
                return true;
            }
        });

        // When the menu is rebuilt after a search was left open with a non-empty query, the view
        // is expanded again, which swaps in the search adapter, and the saved query is put back
        // without submitting.
        if (resumeWithSearch && queryString != null && !queryString.equals("")) {
            MenuItemCompat.expandActionView(searchItem);
            searchView.setQuery(queryString, false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int selectIndex, long l) {
        // The expanded state decides which list the index refers to: searchResults while
        // searching, catList otherwise. Clicks on HeaderItem rows do nothing.
        if (searchItem != null) {
            if (MenuItemCompat.isActionViewExpanded(searchItem)) {
                Item item = searchResults.get(selectIndex);
                if (item instanceof ListItem) {
                    // The result's action string is parsed into an action instance, which the
                    // hosting activity then performs.
                    ActionBroker.ActionInstance ai = this.actionBroker.parseUrlAction(((ListItem) item).getData().getActions(), false);

                    ((FragmentHolder) getActivity()).performAction(ai);
                }
            } else {
                Bundle args = new Bundle();
                // The arguments carry the map code under "mapcode" together with the clicked
                // category's "code" and "desc".
                args.putString("mapcode", mapCode);

                HashMap<String, Object> item = (HashMap<String, Object>) catList.get(selectIndex);

                args.putString("code", (String)item.get("code"));
                args.putString("desc", (String)item.get("desc"));

                ((FragmentHolder)getActivity()).navigate(21, args);
            }
        }
    }

    private void doSearch(String keyword) {
        // The previous task is flagged first so that its late result is discarded in
        // onPostExecute.
        if (mapSearch != null) {
            mapSearch.sendInterruptMessage();
        }

        // An empty keyword clears the results without running a search and leaves queryString at
        // the last non-empty query. The empty text is shown only while search is open.
        if (keyword.equals("")) {
            searchResults.clear();
            searchAdapter.setData(searchResults);
            searchAdapter.notifyDataSetChanged();
            if (MenuItemCompat.isActionViewExpanded(searchItem)) {
                tvEmpty.setVisibility(View.VISIBLE);
            } else {
                tvEmpty.setVisibility(View.GONE);
            }
        } else {
            // queryString is updated only for non-empty keywords.
            this.queryString = keyword;
            this.mapSearch = new MapSearch();
            this.mapSearch.execute(keyword);
        }
    }

    private class CatalogListAdapter extends ArrayAdapter<Object> {
        private LayoutInflater inflater;

        public CatalogListAdapter(Context context, int textViewResourceId,
                                  List<Object> objects) {
            super(context, textViewResourceId, objects);
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder h;
            // Recycled rows reuse the ItemHolder tagged on them, so findViewById runs only when a
            // row is first inflated.
            if (convertView == null) {
                h = new ItemHolder();

                convertView = inflater.inflate(R.layout.listitem_mapitem, null);

                h.title = (TextView) convertView.findViewById(R.id.detail);

                convertView.setTag(h);
            } else {
                h = (ItemHolder) convertView.getTag();
            }

            // Each catList entry is a HashMap whose "desc" value is the row text.
            HashMap<String, Object> item = (HashMap<String, Object>) catList.get(position);

            h.title.setText((String) item.get("desc"));

            return convertView;
        }

        private class ItemHolder {
            public TextView title;
        }
    }

    /**
     * A new task is made for each query. execute runs onPreExecute on the calling thread, so
     * interrupt is already set when doSearch later calls sendInterruptMessage.
     */
    private class MapSearch extends AsyncTask<String, Void, ArrayList<Item>> {
        private cmSearchManager.InterruptHandler interrupt;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            this.interrupt = new cmSearchManager.InterruptHandler();

            pbLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<Item> doInBackground(String... params) {
            // The interrupt handler is passed into the search manager along with the query and map
            // code.
            ArrayList<cmSearchResultData> searchRes = cmSearchManager.doSearchOnLocation(params[0], getActivity(), mapCode, interrupt);

            ArrayList<Item> out = new ArrayList<>();

            // A header is added whenever the section title differs from the previous one. For
            // sections A, A, B the output is Header A, A1, A2, Header B, B1. If sections arrive as
            // A, B, A, three headers are added.
            String lastHeader = "";

            for (cmSearchResultData data : searchRes) {
                if (!data.getSectionTitle().equals(lastHeader)) {
                    out.add(new HeaderItem(data.getSectionTitle()));
                    lastHeader = data.getSectionTitle();
                }
                out.add(new ListItem(data));
            }

            return out;
        }

        @Override
        protected void onPostExecute(ArrayList<Item> result) {
            super.onPostExecute(result);
            // Results from a superseded task are dropped, and the spinner is hidden in either
            // case.
            if (!interrupt.interrupted) {
                searchResults = result;
                searchAdapter.setData(searchResults);
                searchAdapter.notifyDataSetChanged();
                if (searchResults.size() == 0) {
                    tvEmpty.setVisibility(View.VISIBLE);
                } else {
                    tvEmpty.setVisibility(View.GONE);
                    // Position 0 is not restored, since the list already starts at the top.
                    if (savedSearchPosition > 0) {
                        list.setSelection(savedSearchPosition);
                        savedSearchPosition = -1;
                    }
                }
            }
            pbLoading.setVisibility(View.GONE);
        }

        public void sendInterruptMessage() {
            // Sets the flag that onPostExecute checks and that was handed to the search manager.
            this.interrupt.interrupted = true;
        }
    }
}
