/*
 * Lists the content categories (maps, locations, pocket guide, resources) whose latest published
 * timestamp in app.startupData is newer than the local one, and lets the user start an update by
 * tapping an entry. onCreateView builds the item list, binds it to a DownloadListAdapter and
 * registers this fragment with three shared download observables, which onDestroy unregisters. A
 * tap runs doReload on a background thread; it shows a progress dialog on the UI thread and starts
 * the matching app update unless the checked download flag reports busy. When an observable
 * notifies, update saves app state, dismisses the dialog and rebuilds the list.
 */
package com.pelnobex.campusm.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.DownloadListAdapter;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.DateHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

public class Downloads extends Fragment implements Observer
{

    /**
     * Holds at most one dialog: showProgressDialog dismisses any previous one before replacing it,
     * and dismissDialog and onDestroy set it back to null.
     */
    private ProgressDialog m_ProgressDialog = null;
    private Handler handler;
    /**
     * Set only by dismissDialog; the restore poll in onCreateView reads it to stop early.
     */
    private boolean hasFinishedUpdating = false;
    /**
     * Milliseconds counted by the restore poll, which adds 200 per run; with the 10000 ms cap the
     * dialog is closed after about 51 runs.
     */
    private long dialogShowingDuration = 0;
    private long maxDialogDuration = 10000;

    private DownloadListAdapter l_adapter;
    /**
     * These hit details are sent to addHitToInsight by doReload, one per category branch.
     */
    public static String mapHitDetail = "Updates - Maps";
    public static String locationHitDetail = "Updates - Locations";
    public static String contentHitDetail = "Updates - Content";
    public static String resourceHitDetail = "Updates - resource";


    private View v;

    private cmApp app;


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        v = inflater.inflate(R.layout.fragment_downloads, null);

        handler = new Handler();

        // app must be set before constructList, which reads app.startupData.
        app = ((cmApp) getActivity().getApplication());
        app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, DataHelper.getDatabaseString("Updates"));
        // The list is filled before the adapter is created, and update later refills this same
        // items list before calling notifyDataSetChanged.
        constructList();

        l_adapter = new DownloadListAdapter(getActivity(), R.layout.griditem_genericrow, getActivity(), items);
        ListView ulv = (ListView) v.findViewById(R.id.lvList);
        ulv.setAdapter(l_adapter);
        ulv.setOnItemClickListener(listlistener);

        // onDestroy dismissed the previous instance's dialog, so a dialog flagged as showing in
        // onSaveInstanceState is shown again here.
        if (savedInstanceState != null)
        {
            if (savedInstanceState.getBoolean("progressShowing", false))
            {
                showProgressDialog();
                // Poll until the update finishes or the maximum dialog duration is reached
                handler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        // The check uses the count from before this run's increment: run 1 sees 0,
                        // run 51 sees 10000 and dismisses instead of reposting.
                        if (!hasFinishedUpdating && dialogShowingDuration < maxDialogDuration)
                        {
                            handler.postDelayed(this, 200);
                        }
                        else dismissDialog();

                        dialogShowingDuration += 200;
                    }
                }, 200);
            }
        }
        // Registration happens on every onCreateView; onDestroy removes all three, so each
        // registration is paired with one removal.
        cmApp.pgDownloading.addObserver(this);
        cmApp.locDownloading.addObserver(this);
        cmApp.resourceDownloading.addObserver(this);

        return v;
    }

    public void onDestroy()
    {
        super.onDestroy();
        if (m_ProgressDialog != null)
        {
            m_ProgressDialog.dismiss();
            m_ProgressDialog = null;
        }
        // Removed so that update, which uses getActivity and l_adapter, is no longer called for
        // this fragment after it is destroyed.
        cmApp.pgDownloading.deleteObserver(this);
        cmApp.locDownloading.deleteObserver(this);
        cmApp.resourceDownloading.deleteObserver(this);
    }

    public void onResume()
    {
        super.onResume();

        ((FragmentHolder) getActivity()).getSupportActionBar().setTitle(getString(R.string.downloads_title));

    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Only a dialog currently showing is flagged; a dismissed or null dialog saves false.
        boolean restoreProgressDialog = false;
        if (m_ProgressDialog != null && m_ProgressDialog.isShowing())
        {
            restoreProgressDialog = true;
        }

        outState.putBoolean("progressShowing", restoreProgressDialog);
        super.onSaveInstanceState(outState);
    }

    private AdapterView.OnItemClickListener listlistener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> av, View v, int position, long id)
        {
            // The position indexes items directly; the up-to-date placeholder entry is ignored on
            // tap.
            String item = items.get(position);
            if (!item.equals(DownloadListAdapter.UP_TO_DATE_KEY))
            {
                try
                {
                    // Connectivity is checked here on the UI thread and again inside doReload on
                    // the worker thread.
                    if (NetworkHelper.isNetworkConnected(getActivity()))
                    {
                        loadDataRunnable = new Runnable()
                        {
                            public void run()
                            {
                                doReload(item);
                            }
                        };
                        Thread thread = new Thread(null, loadDataRunnable, "MagentoBackground");
                        thread.start();
                    }
                    else
                    {
                        // Unlike the dialog texts, this message is a literal and does not go
                        // through DataHelper.getDatabaseString.
                        Toast.makeText(getActivity(), "Internet connection required to update", Toast.LENGTH_LONG).show();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    };

    private Runnable loadDataRunnable;

    /**
     * Runs on the worker thread started by a tap, so every dialog call is sent through
     * runOnUiThread. An item matching none of the adapter keys does nothing.
     */
    private void doReload(String item)
    {
        if (NetworkHelper.isNetworkConnected(getActivity()))
        {

            if (item.equals(DownloadListAdapter.LASTDOWNLOAD_MAPS_KEY))
            {
                // The maps entry checks locDownloading and starts the same location update service
                // as the locations entry.
                if (!cmApp.locDownloading.isDownloading())
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            showProgressDialog();


                        }
                    });

                    app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, mapHitDetail);

                    app.startLocationUpdateService();

                }
            }
            else if (item.equals(DownloadListAdapter.LASTDOWNLOAD_LOCATION_KEY))
            {
                if (!cmApp.locDownloading.isDownloading())
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            showProgressDialog();

                        }
                    });
                    app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, locationHitDetail);
                    app.startLocationUpdateService();

                }

            }
            else if (item.equals(DownloadListAdapter.LASTDOWNLOAD_POCKETGUIDE_KEY))
            {
                // Guarded by pgDownloading, the same observable whose notification later closes
                // the dialog through update.
                if (!cmApp.pgDownloading.isDownloading())
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            showProgressDialog();

                        }
                    });
                    app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, contentHitDetail);
                    app.startPocketGuideUpdateService();

                }
            }
            else if (item.equals(DownloadListAdapter.LASTDOWNLOAD_RESOURCES_KEY))
            {
                if (!cmApp.resourceDownloading.isDownloading())
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            showProgressDialog();

                        }
                    });
                    app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, resourceHitDetail);
                    // Resources are fetched on another new thread, not through an update service
                    // as the other categories are.
                    new Thread(new Runnable()
                    {
                        public void run()
                        {
                            app.getResources(getActivity());
                        }
                    }).start();


                }
            }
            else if (item.equals(DownloadListAdapter.VIEW_PREVIOUS_UPDATES))
            {
                // Navigation failures are printed and otherwise ignored, leaving the list in
                // place.
                try
                {
                    ((FragmentHolder) getActivity()).navigate(28, new Bundle());
                }
                catch (Exception d)
                {
                    d.printStackTrace();
                }
            }
        }
    }

    /**
     * Posted by update after a download observable notifies; it closes the dialog and refreshes
     * the adapter.
     */
    private Runnable ReturnLoaded = new Runnable()
    {

        public void run()
        {
            dismissDialog();
            l_adapter.notifyDataSetChanged();
        }
    };

    /* Run on UI-Thread */
    private void dismissDialog()
    {
        // Posting to handler, which was created on the UI thread in onCreateView, moves the
        // dismissal there whichever thread calls this method.
        handler.post(new Runnable()
        {
            public void run()
            {
                try
                {
                    if (m_ProgressDialog != null)
                    {
                        m_ProgressDialog.dismiss();
                        m_ProgressDialog = null;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
        // Set at once, before the posted dismissal runs, so the restore poll stops on its next
        // run.
        hasFinishedUpdating = true;
    }

    private ArrayList<String> items = new ArrayList<String>();

    private void showProgressDialog()
    {
        if (m_ProgressDialog != null)
        {
            m_ProgressDialog.dismiss();
        }
        // The final true makes the dialog indeterminate, a spinner without a progress value.
        m_ProgressDialog = ProgressDialog.show(getActivity(),
                DataHelper.getDatabaseString("Please wait..."),
                DataHelper.getDatabaseString("Updating. This can take a few moments."), true);
    }

    /**
     * For each category two startupData timestamps are parsed and an entry is added only when the
     * latest is strictly newer; equal times add nothing. For resources the local value is
     * currentResourcesLastUpdated and the latest is resourcesLastUpdated, the reverse of the other
     * key pairs. If latestMapsLastUpdated is newer but the other three are not, the list is Maps
     * then VIEW_PREVIOUS_UPDATES; if none is newer it is UP_TO_DATE_KEY then
     * VIEW_PREVIOUS_UPDATES.
     */
    public void constructList()
    {
        // Cleared first because update calls this again on each download notification; without it
        // entries would repeat.
        items.clear();

        int needUpdateCount = 0;
        Calendar currentDate = DateHelper.getCalFromString(app.startupData
                .get("mapsLastUpdated"));
        Calendar lastupDate = DateHelper
                .getCalFromString(app.startupData.get("latestMapsLastUpdated"));

        if (lastupDate.getTimeInMillis() > currentDate.getTimeInMillis())
        {
            items.add(DataHelper.getDatabaseString("Maps"));
            needUpdateCount++;
        }
        currentDate = DateHelper.getCalFromString(app.startupData
                .get("locationsLastUpdated"));
        lastupDate = DateHelper.getCalFromString(app.startupData
                .get("latestLocationsLastUpdated"));
        if (lastupDate.getTimeInMillis() > currentDate.getTimeInMillis())
        {
            items.add(DataHelper.getDatabaseString("Locations"));
            needUpdateCount++;
        }

        currentDate = DateHelper.getCalFromString(app.startupData
                .get("pocketGuideLastUpdated"));
        lastupDate = DateHelper
                .getCalFromString(app.startupData.get("latestPocketGuideLastUpdated"));
        if (lastupDate.getTimeInMillis() > currentDate.getTimeInMillis())
        {
            items.add(DataHelper.getDatabaseString("PocketGuide"));
            needUpdateCount++;
        }

        currentDate = DateHelper.getCalFromString(app.startupData
                .get("currentResourcesLastUpdated"));
        lastupDate = DateHelper.getCalFromString(app.startupData
                .get("resourcesLastUpdated"));
        if (lastupDate.getTimeInMillis() > currentDate.getTimeInMillis())
        {
            items.add(DataHelper.getDatabaseString("Resources"));
            needUpdateCount++;
        }

        if (needUpdateCount == 0)
        {
            items.add(DownloadListAdapter.UP_TO_DATE_KEY);
        }

        // Always appended last, so the list is never empty.
        items.add(DownloadListAdapter.VIEW_PREVIOUS_UPDATES);

    }

    /**
     * Called by any of the three observables, possibly off the UI thread. State is saved before
     * any UI work.
     */
    public void update(Observable observable, Object data)
    {
        app.saveState();
        // ReturnLoaded is queued on the handler. If update is called on the UI thread,
        // runOnUiThread below runs the rebuild at once, before ReturnLoaded.
        handler.post(ReturnLoaded);
        getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {

                constructList();
                l_adapter.notifyDataSetChanged();


            }
        });
    }
}
