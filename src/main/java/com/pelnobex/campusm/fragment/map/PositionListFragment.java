/*
 * Shows the positions of one map category as a list, filters it live from the action bar search,
 * and opens either a map of the listed positions or the detail of a tapped one. onCreateView loads
 * the full list into the main adapter. Each search text change starts a MapFilter task, whose
 * result replaces the list's adapter with a second PositionListAdapter over searchResults.
 * Collapsing the search puts the main adapter back. Whether the list currently holds the main
 * adapter decides which list taps and the show-on-map button read from. For real-time categories a
 * worker thread fetches availability, and this fragment, as its listener, writes the returned
 * notes into posList.
 */
package com.pelnobex.campusm.fragment.map;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import com.pelnobex.campusm.localSearch.cmSearchManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class PositionListFragment extends Fragment implements AdapterView.OnItemClickListener, IPcAvailableServiceListener {
    private String mapCode;

    private ListView list;
    private PositionListAdapter adapter;
    private String code;
    /**
     * Full position list for this map and category, one HashMap per row with keys such as "desc",
     * "posCode", "mapCode", "locRef" and "note"; the main adapter wraps it and availability
     * updates change its items in place.
     */
    private ArrayList<Object> posList;
    /**
     * True only when the category's real-time flag is exactly "Y"; it enables availability
     * fetching and pull-to-refresh, and it decides whether rows show the note subtitle.
     */
    private boolean isRealTime = false;
    private cmApp app;
    private String fmtitle;

    /**
     * Results of the latest applied filter; they are read only while the list shows a filter
     * adapter rather than the main adapter.
     */
    private ArrayList<Object> searchResults = new ArrayList<Object>();
    private MenuItem searchItem;
    private SearchView searchView;
    private MapFilter mapFilter;
    private ProgressBar pbLoading;
    /**
     * Last non-empty keyword sent to a MapFilter, put back into the search field when the options
     * menu is rebuilt.
     */
    private String filterString = null;
    /**
     * First visible row saved on pause while the search is expanded; -1 means there is nothing to
     * restore, and the next applied filter result uses it and resets it.
     */
    private int savedSearchPosition = -1;
    /**
     * True from search expand until collapse, so a rebuilt menu knows to reopen the search with
     * filterString.
     */
    private boolean resumeWithFilter = false;
    /**
     * While true, doFilter does nothing; it is cleared 80 ms after the view is created.
     */
    private boolean  ignoreSearchOnFirstRun=false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_position_list, null);
        // The title is optional; without a "desc" argument fmtitle stays null for the action bar
        // title, the search hint and the insight hit.
        if(this.getArguments()!=null&&this.getArguments().containsKey("desc")){
            this.fmtitle = this.getArguments().getString("desc");

        }
        this.list = (ListView) view.findViewById(R.id.lvList);
        this.app = (cmApp) this.getActivity().getApplication();
        // These reads dereference the arguments with no null check, so the fragment needs an
        // arguments bundle even though "desc" is treated as optional.
        this.mapCode = (String) this.getArguments().get("mapcode");
        this.code = this.getArguments().getString("code");
        this.pbLoading = (ProgressBar)view.findViewById(R.id.pbLoading);
        this.posList = this.app.dh.getLocs(this.mapCode, this.code, this.app.profileId);
        this.isRealTime = app.dh.getCatRT(this.mapCode,this.app.profileId,this.code).equals("Y");
        // The -1 layout id goes unused because PositionListAdapter.getView inflates its own row
        // layout.
        this.adapter = new PositionListAdapter(this.getActivity(), -1, this.posList);
        this.list.setAdapter(this.adapter);
        this.list.setOnItemClickListener(this);
        // Runs after the adapter is set, because availability updates call notifyDataSetChanged on
        // the list's adapter.
        this.checkPCAvailability();

        Button showOnMap = (Button) view.findViewById(R.id.showOnMap);
        showOnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String mapviewable = "";
                ArrayList<Object> maps = app.dh.getMaps(app.profileId, mapCode);
                // With no map row, mapviewable stays "" and hidecampusmap is false.
                if(maps.size() > 0){
                    mapviewable = (String) ((HashMap<String,Object>) maps.get(0)).get("hidecampusmap");
                }
                // Any "1" in the stored value hides the campus map, for example "1" or "01".
                boolean hidecampusmap = mapviewable.contains("1");

                ArrayList<Object> positions;
                // Adapter identity is the only signal that a filter is active: a filter adapter
                // means the visible rows come from searchResults.
                if(list.getAdapter() != adapter){
                    positions = searchResults;
                }else{
                    positions = posList;
                }

                Bundle args = new Bundle();
                String selectMapCode = mapCode;
                args.putString("mapCode", selectMapCode);
                ArrayList<String> positionCodeList = new ArrayList<String>();
                for(int index=0;index<positions.size();index++){
                    HashMap<String,Object> pos = (HashMap<String,Object>)positions.get(index);
                    // Only positions on this fragment's map code are sent; each row must have a
                    // non-null "mapCode" or this call throws.
                    if(pos.get("mapCode").equals(selectMapCode)){
                        positionCodeList.add((String) pos.get("posCode"));
                    }
                }
                args.putStringArrayList("positionList", positionCodeList);
                // hidecampusmap selects which of two navigation targets receives the same mapCode
                // and positionList arguments.
                if(hidecampusmap){
                    ((FragmentHolder) getActivity()).navigate(37, args);
                }else{
                    ((FragmentHolder) getActivity()).navigate(23, args);
                }
            }
        });
        setHasOptionsMenu(true);
        // Unless a filter is being resumed, searches requested in the first 80 ms after view
        // creation are dropped.
        if(!this.resumeWithFilter){
            this.ignoreSearchOnFirstRun=true;
        }
        // The Handler binds to the creating thread's looper, here the UI thread, so the flag is
        // reset on that thread.
        Handler handler=new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ignoreSearchOnFirstRun=false;
            }
        }, 80);

        app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, this.fmtitle);
        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
        ((FragmentHolder)this.getActivity()).getSupportActionBar().setTitle(fmtitle);
    }

    @Override
    public void onPause(){
        super.onPause();
        // The scroll position is saved only while the search is expanded, because only a filter
        // result restores it.
        if(searchItem != null && MenuItemCompat.isActionViewExpanded(searchItem)){
            savedSearchPosition = list.getFirstVisiblePosition();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.generic_search, menu);

        searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView)MenuItemCompat.getActionView(searchItem);

        searchView.setQueryHint(String.format(getString(R.string.search_in_hint), fmtitle));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String keyword) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String keyword) {
                // An empty query is not passed on, so clearing the field leaves the last filtered
                // rows on screen; only collapsing restores the full list.
                if(!keyword.equals("")){
                    doFilter(keyword);
                }
                return true;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Collapsing ends filter resumption and swaps the main adapter back, so taps and
                // show-on-map read posList again.
                resumeWithFilter = false;
                resetListAdapter();
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                resumeWithFilter = true;
                return true;
            }
        });

        // When the menu is rebuilt after a filter was active, this reopens the search and puts the
        // last keyword back without submitting it.
        if(resumeWithFilter && filterString != null && !filterString.equals("")){
            MenuItemCompat.expandActionView(searchItem);
            searchView.setQuery(filterString, false);
        }

        super.onCreateOptionsMenu(menu,inflater);
    }

    private void resetListAdapter(){
        this.list.setAdapter(this.adapter);
    }

    private void doFilter(String keyword){
        // Interrupting the older task does not stop its background query; the flag only makes its
        // onPostExecute discard the result, so only the newest keyword's result is applied.
        if(!ignoreSearchOnFirstRun){
            if(mapFilter != null){
                mapFilter.sendInterruptMessage();
            }


            if(keyword.equals("")){
                resetListAdapter();
            }else{
                filterString = keyword;
                mapFilter = new MapFilter();
                mapFilter.execute(keyword);
            }
        }
    }
    private void checkPCAvailability(){
        // Only real-time categories fetch availability and register the list for pull-to-refresh,
        // where each refresh repeats the fetch.
        if(this.isRealTime){
            this.doPCAvailability();
            FragmentHolder currentActivity = (FragmentHolder)this.getActivity();
            currentActivity.addRefreshableViewToRefresher(list, new PullToRefreshAttacher.OnRefreshListener() {
                @Override
                public void onRefreshStarted(View view) {
                    doPCAvailability();
                }
            });

        }
    }
    /**
     * Runs the service call on a plain thread; any exception is printed and the refresh spinner is
     * closed.
     */
    private void doPCAvailability(){
        new Thread(new Runnable() {

            @Override
            public void run() {
                try{
                    PcAvailableService pc = new PcAvailableService(
                        app.getDetailsForService("PCAVAIL"),
                        PositionListFragment.this.getActivity()
                    );
                    // Registering the fragment routes results to onSuccessfullUpdate and failures
                    // to error.
                    pc.setPcAvailableServiceListener(PositionListFragment.this);
                    pc.callServiceAndUpdateData();
                }catch (Exception ex){
                    ex.printStackTrace();
                    // Routing exceptions through error closes the refresh indicator even when the
                    // service could not be built or called.
                    error(ex.getMessage());
                }

            }
        }).start();
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try{
            Bundle args = new Bundle();
            HashMap<String,Object> pos;
            // The clicked position indexes whichever list the current adapter displays, so
            // filtered and unfiltered taps resolve to the right row.
            if(this.list.getAdapter() != this.adapter){
                pos = (HashMap<String,Object>) this.searchResults.get(position);
            }else{
                pos = (HashMap<String,Object>) this.posList.get(position);
            }
            args.putString("posCode", (String)pos.get("posCode"));
            args.putString("mapCode",this.mapCode);
            ((FragmentHolder)this.getActivity()).navigate(22, args);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        
    }
    /**
     * For each posList item whose "locRef" is a key in updateResult, the non-null value replaces
     * "note". For example, {"A12": "5 free"} sets the note of the item with locRef "A12". Items
     * with no match keep their note, and an exception on one item only skips that item. The list's
     * current adapter is then notified, the refresh indicator closed, and posList passed to
     * updateNotesOnLocs.
     */
    @Override
    public void onSuccessfullUpdate(HashMap<String, String> updateResult) {
        for(int i=0;i<this.posList.size();i++){
            try{
                HashMap<String,Object> item = (HashMap<String,Object>)this.posList.get(i);
                String updateKey = (String) item.get("locRef");
                if(updateKey!=null&&updateResult.containsKey(updateKey)){
                    String newNote = updateResult.get(updateKey);
                    if(newNote!=null){
                        item.put("note", newNote);
                    }

                }
            }catch (Exception ex){

            }
        }
        // The cast holds because every adapter this fragment sets on the list is a
        // PositionListAdapter.
        PositionListAdapter adapter =  ((PositionListAdapter)this.list.getAdapter());
        adapter.notifyDataSetChanged();

        FragmentHolder fragment = ((FragmentHolder)this.getActivity());
        // getActivity returns null once the fragment is detached, so completion is signalled only
        // while attached.
        if(fragment!=null)fragment.setPullToRefreshComplete();
        this.app.dh.updateNotesOnLocs(this.posList, this.app.profileId);
    }

    @Override
    public void error(String errorMessage) {
        // error is also called from the worker thread in doPCAvailability, so the indicator update
        // is posted to the UI thread, and skipped when the fragment is detached.
        final FragmentHolder holder = (FragmentHolder) getActivity();
        if(holder!=null){
            holder.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    holder.setPullToRefreshComplete();
                }
            });
        }
    }
    /**
     * Binds HashMap rows to a title and, for real-time categories, a note line, reusing recycled
     * rows through a holder kept in the view tag.
     */
    private class PositionListAdapter extends ArrayAdapter<Object> {
        private List<Object> items;
        private LayoutInflater inflater = (LayoutInflater)PositionListFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public PositionListAdapter(Context context, int textViewResourceId, List<Object> objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListHolder holder;
            // A new row is inflated only when none is recycled; its child views are looked up once
            // and cached in the tag.
            if(convertView == null){
                holder = new ListHolder();
                convertView = this.inflater.inflate(R.layout.listitem_mapitem_rt,null);
                holder.title = (TextView)convertView.findViewById(R.id.detail);
                holder.subtitle = (TextView) convertView.findViewById(R.id.notes);
                convertView.setTag(holder);
            }else{
                holder = (ListHolder) convertView.getTag();
            }
            HashMap<String,Object> item = (HashMap<String,Object>)this.items.get(position);
            holder.title.setText((String)item.get("desc"));
            // isRealTime is fixed once the view is created, so a hidden subtitle on a recycled row
            // never needs to be shown again.
            if(PositionListFragment.this.isRealTime){
                holder.subtitle.setText((String)item.get("note"));
            }else{
                holder.subtitle.setVisibility(View.GONE);
            }
            return convertView;
        }
        private class ListHolder {
            public TextView title;
            public TextView subtitle;
        }
    }

    /**
     * One task per keyword. onPreExecute shows the spinner, doInBackground runs the
     * keyword-filtered getLocs off the UI thread, and onPostExecute swaps in a new adapter unless
     * it was interrupted.
     */
    private class MapFilter extends AsyncTask<String,Void,ArrayList<Object>>{
        private cmSearchManager.InterruptHandler interrupt;

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            // Each task gets its own flag, so sendInterruptMessage affects only this task; execute
            // runs onPreExecute at once, so the flag exists before doFilter can interrupt it.
            interrupt = new cmSearchManager.InterruptHandler();
            pbLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<Object> doInBackground(String... keywords){
            ArrayList<Object> out =  app.dh.getLocs(mapCode,code,app.profileId,keywords[0]);
            return out;
        }

        @Override
        protected void onPostExecute(ArrayList<Object> result){
            super.onPostExecute(result);

            // The result is dropped when a newer keyword interrupted this task or the fragment has
            // left its activity.
            if(!interrupt.interrupted && getActivity() != null){
                searchResults = result;

                list.setAdapter(new PositionListAdapter(getActivity(), -1, searchResults));
                // The saved row is applied to the first filter result only and then reset; a saved
                // position of 0 needs no scroll.
                if(savedSearchPosition > 0){
                    list.setSelection(savedSearchPosition);
                    savedSearchPosition = -1;
                }
            }
            // The spinner is hidden whether or not the result was applied.
            pbLoading.setVisibility(View.GONE);
        }

        public void sendInterruptMessage(){
            interrupt.interrupted = true;
        }
    }
}
