/*
 * Lists map locations ordered by distance from a point given in the arguments, with a search box
 * that filters them by keyword. populateList interrupts any running DoAroundHere task and starts a
 * new one. That task walks every map, category and location from the data helper on a background
 * thread and posts each location to the main thread. onPostExecute then sorts the list by
 * distance. The adapter shows each name with a distance in feet and miles or in metres and
 * kilometres, depending on stored defaults. Tapping a row parses that location's uniloc action and
 * passes it to the holding activity, while resumeWithSearch and searchQuery let an open search be
 * re-run after the fragment resumes.
 */
package com.pelnobex.campusm.fragment.map;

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
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.localSearch.cmSearchManager;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.util.DataHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * locations feeds the adapter and is only changed on the main thread: it is cleared in
 * onPreExecute, filled by posted runnables and sorted in onPostExecute.
 */
public class AroundHereFragment extends Fragment {

    private View v;
    private LayoutInflater inflater;
    private Handler handler;
    private cmApp app;
    private ProgressBar pbLoading;
    private ListView lvList;
    private AroundHereAdapter adapter;
    private ActionBroker actionBroker;
    private DoAroundHere getAroundHere;
    private DataHelper dh;
    /**
     * The reference point from the arguments. Bundle.getFloat returns 0 for a missing key.
     */
    private float latitude, longitude;
    private ArrayList<LocationItem> locations = new ArrayList<LocationItem>();

    private SearchView searchView;
    private MenuItem searchItem;

    private String searchQuery = null;
    /**
     * Stays true while the search box is expanded. It makes onResume re-run the saved query
     * instead of loading the full list.
     */
    private boolean resumeWithSearch = false;

    private String locationName = null;
    /**
     * Taken from ARG_INSTANCE, and when true the fragment instance is kept across activity
     * recreation.
     */
    private boolean retainInstance = true;

    public static final String ARG_LATITUDE = "latitude";
    public static final String ARG_LONGITUDE = "longitude";
    public static final String ARG_INSTANCE = "instance";
    public static final String ARG_LOCATION_NAME = "locationName";
    public static final String ARG_REPORT_INSIGHT = "_reportinsight";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        v = inflater.inflate(R.layout.fragment_around_here, null);
        this.inflater = inflater;

        handler = new Handler();

        app = (cmApp) getActivity().getApplication();

        dh = app.dh;

        actionBroker = new ActionBroker(getActivity());

        // The progress bar, list, adapter, click handling, retention and options menu are all set
        // up only inside this branch, when arguments are present.
        if (getArguments() != null) {

            locationName = getArguments().getString(ARG_LOCATION_NAME);

            latitude = getArguments().getFloat(ARG_LATITUDE);
            longitude = getArguments().getFloat(ARG_LONGITUDE);
            retainInstance = getArguments().getBoolean(ARG_INSTANCE, true);

            // A page hit is reported only when the caller sets ARG_REPORT_INSIGHT.
            if (getArguments().getBoolean(ARG_REPORT_INSIGHT, false)) {
                app.addHitToInsight(com.pelnobex.campusm.cmApp.INSIGHT_HIT_PAGE, DataHelper.getDatabaseString("Around Here"));
            }

            pbLoading = (ProgressBar) v.findViewById(R.id.pbLoading);
            lvList = (ListView) v.findViewById(R.id.lvList);

            adapter = new AroundHereAdapter();

            lvList.setAdapter(adapter);

            lvList.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

                    // The position indexes locations directly, because the adapter reads rows in
                    // the same order.
                    LocationItem item = locations.get(position);

                    ActionBroker.ActionInstance ai = actionBroker.parseUrlAction(item.getAction(), false);

                    ((FragmentHolder) getActivity()).performAction(ai);
                }
            });

            if (retainInstance) {
                setRetainInstance(true);
            }

            setHasOptionsMenu(true);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        ((FragmentHolder) getActivity()).getSupportActionBar().setTitle(DataHelper.getDatabaseString("Around Here"));

        // Loads the unfiltered list only when nothing is loaded yet and no search needs to be
        // restored.
        if (locations.size() == 0 && !resumeWithSearch) {
            populateList(null);
        }

        // After 40 ms, re-expands the search item and submits the saved query. The submission
        // reaches populateList through the query listener.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (resumeWithSearch) {
                    if (searchQuery != null) {
                        MenuItemCompat.expandActionView(searchItem);
                        searchView.setQuery(searchQuery, true);
                    }
                }
            }

        }, 40);
        setHasOptionsMenu(true);
    }

    @Override
    public String toString() {
        return "Around Here";
    }

    /**
     * Always interrupts the previous task first. A null keyword loads every location and leaves
     * searchQuery unchanged. An empty keyword clears searchQuery and returns without starting a
     * task, and any other keyword is saved and used as the filter.
     */
    private void populateList(String keyword) {
        if (getAroundHere != null) {
            getAroundHere.sendInterruptMessage();
        }

        if (keyword != null) {
            if (keyword.equals("")) {
                searchQuery = null;
                return;
            } else {
                searchQuery = keyword;
            }
        }

        getAroundHere = new DoAroundHere();
        getAroundHere.execute(keyword);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.generic_search, menu);
        searchItem = menu.findItem(R.id.action_search);

        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        // Both callbacks ignore empty text, so clearing the box leaves the current results in
        // place. A submission is handled the same way as a change.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String keyword) {
                onQueryTextChange(keyword);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String keyword) {
                if (!keyword.equals("")) {
                    populateList(keyword);
                }
                return true;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionCollapse(MenuItem arg0) {

                resumeWithSearch = false;

                populateList(null);

                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem arg0) {
                resumeWithSearch = true;
                return true;
            }
        });
    }

    /**
     * Each task creates its own interrupt flag in onPreExecute. A replaced task therefore stops at
     * its next check, and its already-posted adds are dropped because they test the same flag on
     * the main thread.
     */
    private class DoAroundHere extends AsyncTask<String, Void, Void> {

        private cmSearchManager.InterruptHandler interrupt;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            interrupt = new cmSearchManager.InterruptHandler();
            // Clearing the list here, on the main thread, removes the previous task's results
            // before new ones are posted.
            locations.clear();
            adapter.notifyDataSetChanged();

            pbLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(String... params) {

            // params[0] is the keyword from populateList, or null for no filter, and it is passed
            // on to getLocs.
            final ArrayList<Object> getMaps = dh.getMaps(app.profileId);

            for (Object map : getMaps) {
                // The flag is checked at every loop level, so an interrupt takes effect within one
                // map, category or location.
                if (interrupt.interrupted) {
                    return null;
                }

                HashMap<String, String> mapItem = (HashMap<String, String>) map;
                ArrayList<Object> cats = app.dh.getCats(mapItem.get("code"), app.profileId);

                for (Object cat : cats) {
                    if (interrupt.interrupted) {
                        return null;
                    }

                    HashMap<String, String> catItem = (HashMap<String, String>) cat;
                    ArrayList<Object> getLocations = dh.getLocs(mapItem.get("code"), catItem.get("code"),
                            app.profileId, params[0]);

                    for (Object loc : getLocations) {

                        if (interrupt.interrupted) {
                            return null;
                        }

                        final HashMap<String, String> locItem = (HashMap<String, String>) loc;
                        final LocationItem newItem = new LocationItem();
                        newItem.setName(locItem.get("desc"));

                        // Coordinates are parsed as floats. A location with a missing or non-numeric
                        // value is skipped.
                        float latParse, lonParse;
                        try {
                            latParse = Float.parseFloat(locItem.get("latitude"));
                            lonParse = Float.parseFloat(locItem.get("longitude"));
                        } catch (NumberFormatException e) {
                            continue;
                        } catch (NullPointerException e) {
                            continue;
                        }

                        // The distance is computed from this location to the reference point and
                        // stored in metres.
                        newItem.setDistance(getDistanceFromHere(latParse, lonParse));
                        newItem.setAction("campusm://uniloc?posCode=" + locItem.get("posCode"));

                        if (interrupt.interrupted) {
                            return null;
                        }

                        // Leaves out the location whose desc equals the name this screen was
                        // opened for.
                        if (!locItem.get("desc").equals(locationName)) {

                            if (interrupt.interrupted) {
                                return null;
                            }

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the main thread, because the task may have
                                    // been interrupted after this runnable was posted.
                                    if (!interrupt.interrupted) {
                                        locations.add(newItem);
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // An interrupted task skips the sort, but it still hides the progress bar below.
            if (!interrupt.interrupted) {
                // Sorted here, on the main thread after the posted adds, so every item is sorted.
                Collections.sort(locations, new Comparator<LocationItem>() {
                    @Override
                    public int compare(LocationItem object1, LocationItem object2) {
                        return Float.valueOf(object1.getDistance()).compareTo(object2.getDistance());
                    }
                });
                adapter.notifyDataSetInvalidated();
            }

            pbLoading.setVisibility(View.GONE);
        }

        public void sendInterruptMessage() {
            interrupt.interrupted = true;
        }
    }

    /**
     * Uses the haversine formula with an Earth radius of 6371 km. For example, points one degree
     * of latitude apart on the same meridian give dLat of about 0.01745, c of about 0.01745, and d
     * of about 111.2 km, which is returned as roughly 111,195.
     */
    public float getDistanceFromHere(float lat, float lon) {
        float radius = 6371;

        float dLat = (float) Math.toRadians((latitude - lat));
        float dLon = (float) Math.toRadians((longitude - lon));

        float lat1 = (float) Math.toRadians(latitude);
        float lat2 = (float) Math.toRadians(lat);

        float a = (float) (Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.sin(dLon / 2) * Math.sin(dLon / 2) * Math.cos(lat1) * Math.cos(lat2));
        float c = (float) (2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));

        // d is in kilometres. Multiplying by 0.62137119 miles per kilometre and then by 1609.344
        // metres per mile comes to a factor of about 1000.
        float d = radius * c;

        // in metres
        float f = d * 0.62137119f * 1609.344f;

        // in metres
        return d * 0.62137119f * 1609.344f;
    }

    private class AroundHereAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return locations.size();
        }

        @Override
        public Object getItem(int position) {
            return locations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled row's holder to avoid repeated findViewById calls. It then formats the
         * distance, rounded up to whole metres, in the stored unit.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            AroundHolder holder;

            if (convertView == null) {
                holder = new AroundHolder();
                convertView = inflater.inflate(R.layout.listitem_around_here, null);
                holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
                holder.distance = (TextView) convertView.findViewById(R.id.tvDistance);
                convertView.setTag(holder);
            } else {
                holder = (AroundHolder) convertView.getTag();
            }

            LocationItem item = locations.get(position);

            holder.title.setText(item.getName());

            double distance = Math.ceil(item.getDistance());
            String result;
            
            // Uses distanceSetting when it is set to something not containing "distanceUnit".
            // Otherwise it falls back to distanceUnit, and then to "Miles".
            String currentdistance = app.defaults.getProperty("distanceSetting","distanceUnit");
            if(currentdistance.contains("distanceUnit")){
            	currentdistance = app.defaults.getProperty("distanceUnit", "Miles");
            }
            
            if ( currentdistance.equalsIgnoreCase("miles")) {
                // Under 1609 m, about one mile, the distance is shown in feet, so 500 m shows as
                // "1640 feet". From 1609 m up it is shown in tenths of a mile, so 3219 m shows as
                // "2.0 miles".
                if (distance < 1609) {

                    DecimalFormat df = new DecimalFormat("0");

                    distance = distance * 3.28083992f;

                    result = df.format(distance) + DataHelper.getDatabaseString(" feet");

                } else {
                    distance = distance / 1000;

                    DecimalFormat df = new DecimalFormat("0.0");

                    distance = distance * 0.62137121f;

                    result = df.format(distance) + DataHelper.getDatabaseString(" miles");
                }

            } else {
                // Under 1000 m the distance is shown in whole metres, so 850 shows as "850 m".
                // From 1000 m up it is shown in tenths of a kilometre, so 2500 shows as "2.5 km".
                if (distance < 1000) {

                    DecimalFormat df = new DecimalFormat("0");
                    result = df.format(distance) + DataHelper.getDatabaseString(" m");

                } else {
                    distance = distance / 1000;

                    DecimalFormat df = new DecimalFormat("0.0");
                    result = df.format(distance) + DataHelper.getDatabaseString(" km");
                }
            }

            holder.distance.setText(result);
            return convertView;
        }

        private class AroundHolder {
            public TextView title;
            public TextView distance;
        }
    }

    /**
     * Holds one list row: the name, the distance in metres used for sorting and display, and the
     * action URL opened on tap.
     */
    private class LocationItem {

        private String name;
        private float distance;

        private String action;

        public LocationItem() {

        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public float getDistance() {
            return distance;
        }

        public void setDistance(float distance) {
            this.distance = distance;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }
    }
}
