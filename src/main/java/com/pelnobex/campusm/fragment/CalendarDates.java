/*
 * Shows one week of calendar events, Monday through Sunday, as a list grouped under a header for
 * each day, with previous/next buttons and a date picker to move between weeks. The shared
 * start/end pair defines the week shown. Each move recomputes that pair on a background thread. It
 * then shows items cached in the application under a key made from the calendar type and the start
 * time, or fetches them first. Fetching is either a direct SOAP-style call built with dom4j or
 * delegation to SSOWebServiceHelper, which calls back through the SSOWebServiceListener methods.
 * All view updates are posted through the Handler created in onCreateView, so background threads
 * never touch views directly.
 */
package com.pelnobex.campusm.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.calendar.CalendarRootPageData;
import com.pelnobex.campusm.calendar.ListItemHelper;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.object.ScreenInformation;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.DateHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.SSOWebServiceHelper;
import com.pelnobex.campusm.util.SSOWebServiceListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

//class which used to display the calendarEvent List
public class CalendarDates extends Fragment implements SSOWebServiceListener, Serializable {

    /**
     * Dialog id matched in onCreateDialog to build the go-to-date picker.
     */
    static final int DATE_DIALOG_ID = 0;
    public static final String CALENDARITEM_KEY = "calendarItems";
    public static final String ROOTDATA_KEY = "root";
    /**
     * Static, so the raw defaults resource is loaded into it only by the first instance whose
     * onCreateView finds it null; later fragments reuse the same Properties.
     */
    public static Properties colorList = null;
    private CalendarRootPageData rootData = null;
    private transient Handler handler = null;
    private transient View v = null;
    private transient SSOWebServiceHelper ssoHelper = null;
    private transient ViewFlipper viewFliper = null;
    private transient ImageButton nextButton = null;
    private transient ImageButton preButton = null;
    private transient TextView titleText = null;
    private transient cmApp app = null;
    private String SNAME = "";
    private transient LayoutInflater inflater = null;
    private transient CalendarDateListAdapter dateListAdapter = null;
    private transient ActionBar ab = null;
    private transient ProgressDialog progress = null;
    private Calendar tmpCalendar = null;
    private transient DatePickerDialog datePicker = null;
    /**
     * Week bounds: start is Monday 00:00:00.000 and end is start plus 7 days, so end is exclusive
     * and the title subtracts a day from it for display. Both are written from background threads
     * and read on the UI thread.
     */
    private Date start = null;
    private Date end = null;
    /**
     * Day the current week was derived from; navigation methods overwrite it with the new week's
     * start, so a pull-to-refresh reloads the week being viewed.
     */
    private Date refDate = null;
    private transient ProgressBar pbLoading = null;
    /**
     * True when the two-pane layout is active; event taps then open CalendarDetail in the side
     * pane instead of asking the activity to navigate.
     */
    private boolean detailShowing = false;
    private transient ScreenInformation screenInfo = null;
    private transient ListView listView;
    /**
     * URL handed over by setSSOURL and passed on to the SSO web view screen in ssoWebViewLoadURL.
     */
    private String requestURL;

    //Request identifier codes
    private static final int INIT_STATE = 0;
    /**
     * These codes travel from the request to initListView. INIT and REFRESH replace every
     * ViewFlipper page, and the two MOVE codes add a page and slide it in from the left or right.
     */
    private static final int MOVE_PRE_STATE = 1;
    private static final int MOVE_NEXT_STATE = 2;
    private static final int REFRESH_CURRENT_STATE = 3;

    /**
     * Builds the master/detail shell, restores or computes the week range, wires the navigation
     * controls, then shows cached items or starts a fetch. The list content is inflated separately
     * and added to the fvMaster frame at the end.
     */
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.v = inflater.inflate(R.layout.fragment_master_detail, container, false);
        final View listContent = inflater.inflate(R.layout.fragment_calendar_date_view, container, false);

        // Created here on the UI thread, so every handler.post from a worker thread runs its view
        // updates on the main thread.
        handler = new Handler();
        //restore the saved week range
        if (savedInstanceState != null) {
            // Saved values take priority; the null checks further down only compute the current
            // week when nothing was restored.
            if (savedInstanceState.containsKey("dateStart")) {
                this.start = new Date(savedInstanceState.getLong("dateStart"));
            }
            if (savedInstanceState.containsKey("dateEnd")) {
                this.end = new Date(savedInstanceState.getLong("dateEnd"));
            }
        }
        this.screenInfo = new ScreenInformation(getActivity());
        //set color properties
        if (colorList == null) {
            colorList = new Properties();
            try {
                InputStream rawResource = getResources().openRawResource(R.raw.defaults);
                try {
                    colorList.load(rawResource);
                } finally {
                    rawResource.close();
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The hosting activity must be a FragmentHolder; these casts throw ClassCastException
        // otherwise.
        this.app = (cmApp) ((FragmentHolder) getActivity()).getApplication();
        this.inflater = inflater;
        //prepare the root data from the arguments

        this.rootData = new CalendarRootPageData(this.getArguments().getStringArray(ROOTDATA_KEY));

        // refDate is the shown week's start or today, and getStartMonday snaps it to that week's Monday at midnight.
        this.ab = ((FragmentHolder) getActivity()).getSupportActionBar();
        //prepare loading progress bar
        pbLoading = (ProgressBar) listContent.findViewById(R.id.pbLoading);
        //get reference date (shown week start, or today) and the starting date of the current week
        refDate = start != null ? start : Calendar.getInstance().getTime();
        // A null here means nothing was restored, so the week containing today is used.
        if (start == null) {
            start = getStartMonday(refDate);
        }
        //get the ending date of the current week
        if (end == null) {
            // end becomes the following Monday midnight, 7 days after start.
            end = getEndSunday(start);
        }
        viewFliper = (ViewFlipper) listContent.findViewById(R.id.viewFlipper);
        //prepare the next and pre button for change week
        nextButton = (ImageButton) listContent.findViewById(R.id.next);
        // Both week buttons route to the move methods, which ignore the tap while the loading bar
        // is visible.
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                moveToNextWeek();

            }
        });

        preButton = (ImageButton) listContent.findViewById(R.id.pre);
        preButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                moveToPreWeek();
            }
        });
        //prepare the title text view which displayed the date range of the current week
        titleText = (TextView) listContent.findViewById(R.id.title);
        titleText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showDatePicker();
            }
        });

        // Cache key format shared by every lookup and store in this class: the calendar type, a
        // colon, then start in epoch milliseconds, so each calendar type and week has its own
        // entry.
        String key = rootData.getCalType() + ":" + start.getTime();
        ArrayList<CalendarItem> cachedItems = this.app.calendarItems.get(key);

        Long cachelud = this.app.calendarItemsLUD.get(key);
        // A fetch happens only when the cached copy was never stamped or was stamped before the
        // app's startup time (scaled by 1000 to compare with the millisecond stamps), and the
        // device is online. Otherwise whatever is cached is shown, even if stale.
        if ((cachelud == null || cachelud < this.app.startupTime * 1000L) && NetworkHelper.isNetworkConnected(this.getActivity())) {
            Thread dataThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    retrieveCalendarItems(INIT_STATE);
                }
            });

            dataThread.start();
            // The request runs off the UI thread because retrieveCalendarItems performs the
            // network call synchronously.
            this.showProgressDialog();
        } else {
            // cached items are fresh or the device is offline
            if (cachedItems != null) {
                // The stored timestamp is passed through so the "last updated" label reflects when
                // this week was actually fetched.
                updateHeaderAndList(cachedItems, INIT_STATE, cachelud);

            } else {
                // -1 marks "never fetched" for the last-updated label when there is no cache and
                // no fetch.
                updateHeaderAndList(new ArrayList<CalendarItem>(), INIT_STATE, -1L);
            }
        }
        ((FrameLayout) v.findViewById(R.id.fvMaster)).addView(listContent);
        // Needed for onCreateOptionsMenu to be called so the date action appears.
        this.setHasOptionsMenu(true);
        ((cmApp) this.getActivity().getApplication()).addHitToInsight(cmApp.INSIGHT_HIT_PAGE, rootData.getDesc());
        // The retained instance keeps fields such as start, end and the cache-driven state across
        // configuration changes, in addition to the Bundle values saved in onSaveInstanceState.
        this.setRetainInstance(true);
        return v;
    }

    /**
     * Sets the action bar title from the root data and decides single- or two-pane mode on every
     * resume, so a rotation can switch modes.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.ab.setTitle(rootData.getDesc());

        //find out the screen size
        if (this.screenInfo.getScreenSize() >= 1 && this.screenInfo.getScreenOrientation() == 1) {
            ((FrameLayout) v.findViewById(R.id.fvDetail)).setVisibility(View.VISIBLE);
            // The two-pane check requires ScreenInformation to report a size of at least 1
            // together with orientation value 1; any other combination hides fvDetail.
            detailShowing = true;
        } else {
            ((FrameLayout) v.findViewById(R.id.fvDetail)).setVisibility(View.GONE);
            detailShowing = false;
        }
    }

    /**
     * Stores the week bounds as epoch milliseconds under the keys read back in onCreateView.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (start != null)
            outState.putLong("dateStart", start.getTime());
        if (end != null)
            outState.putLong("dateEnd", end.getTime());
    }

    /**
     * Unregisters the current list from the activity's pull-to-refresh attacher so it does not
     * keep a reference to a view of this destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (listView != null) {
            ((FragmentHolder) getActivity()).removeRefreshableViewFromRefresher(listView);
        }
    }

    /**
     * The item's own click listener returns true, which consumes the click, so
     * onOptionsItemSelected is not reached for action_date through this path.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.calendar_week, menu);

        menu.findItem(R.id.action_date).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showDateDialog();
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Fallback route to the same dialog if the action_date item is dispatched without its listener
     * consuming it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle item selection
        switch (item.getItemId()) {
            case R.id.action_date:
                this.showDateDialog();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens a stock DatePickerDialog preset to today; the picked day becomes refDate and goToDate
     * snaps it to that week's Monday.
     */
    private void showDateDialog() {
        Calendar cal = Calendar.getInstance(Locale.UK);
        cal.setTime(new Date(System.currentTimeMillis()));
        DatePickerDialog.OnDateSetListener callBack = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {

                // Hour and minute keep the current time; that is harmless because getStartMonday
                // zeroes the time fields.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, monthOfYear);
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                refDate = cal.getTime();
                goToDate();
            }
        };

        this.datePicker = new DatePickerDialog(this.getActivity(), callBack, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

        this.datePicker.show();
    }

    /**
     * Replaces whatever is in the side pane with a new CalendarDetail carrying the tapped item;
     * used only in two-pane mode.
     */
    private void navigate(Bundle args) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment frag = new CalendarDetail();
        if (args != null) {
            frag.setArguments(args);
        }
        ft.replace(R.id.fvDetail, frag);
        ft.commit();
    }

    /**
     * Central UI update path for both cached and fetched data; callable from any thread because
     * all work is posted to the handler.
     */
    private void updateHeaderAndList(final ArrayList<CalendarItem> items, final int status, final long luddate) {

        handler.post(new Runnable() {

            @Override
            public void run() {
                // do this back on the UI thread at some stage
                if (isAdded()) {
                    // The isAdded check skips the update when the fragment was detached while the
                    // post was pending, since getActivity() would then be null.
                    TextView title = (TextView) v.findViewById(R.id.title);
                    String startString = app.getDateFormat("dateFormat", start, getActivity().getBaseContext());
                    // end is the exclusive next Monday, so one calendar day is subtracted
                    // to show the Sunday, giving a "Monday - Sunday" title.
                    Calendar endCal = Calendar.getInstance();
                    endCal.setTime(end);
                    endCal.add(Calendar.DATE, -1);
                    Date treatedEnd = endCal.getTime();
                    String endString = app.getDateFormat("dateFormat", treatedEnd, getActivity().getBaseContext());
                    title.setText(startString + " - " + endString);

                    TextView lastupdatedtext = (TextView) v.findViewById(R.id.lastudatedtext);
                    // luddate is either a stored fetch time in milliseconds or -1 when nothing has
                    // been fetched for this week.
                    lastupdatedtext.setText(DateHelper.getDateDiff(luddate));
                    initListView(items, status);
                }
            }
        });
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Fetches the week [start, end) for the calendar type named in rootData and must run off the
     * UI thread. With an ssoHost configured it only starts the SSO request, whose results arrive
     * later in finishedParsingData or handelError. Otherwise it calls the service directly, parses
     * the response, caches it and updates the list.
     */
    @SuppressWarnings("unchecked")
    private void retrieveCalendarItems(final int status) {

        this.SNAME = rootData.getCalType();
        HashMap<String, String> sDetail = this.app.getDetailsForService(this.SNAME);

        // The SSO path returns without hiding the loading bar; the listener callbacks do that when
        // the helper finishes.
        if (sDetail.containsKey("ssoHost")) {
            ssoHelper = new SSOWebServiceHelper(this, getActivity());
            ssoHelper.callSSORetrieveCalendar(this.SNAME, rootData.getCalType(), getDateString(start), getDateString(end), status);
        } else {
            try {
                HashMap<String, String> credentials = this.app.getCredentialsForService(this.SNAME, getActivity());

                // Without stored credentials a password prompt is shown and the fetch stops here;
                // doDialogReturn restarts it with INIT_STATE when the prompt completes.
                if (credentials == null) {

                    this.app.createPasswordPromptForCalendarView(this.SNAME, getActivity(),
                            new cmApp.OnAlertDialogCompleteListener() {
                                @Override
                                public void onComplete() {
                                    doDialogReturn();
                                }
                            });
                    return;
                }

                HashMap<String, String> credDetails = this.app.getDetailsForService(this.SNAME);
                ServiceConnect sc = new ServiceConnect();

                // Request body: a retrieveCalendar element in the service namespace holding
                // username, password, calendar type and the week bounds formatted by
                // getDateString.
                Document document = DocumentHelper.createDocument();
                Namespace ns = new Namespace("", "http://campusm.gw.com/campusm");
                QName qn = new QName("retrieveCalendar", ns);
                Element root = document.addElement(qn);

                NetworkHelper.createdom4jElementWithContent(root, "username", credentials.get("username"));
                NetworkHelper.createdom4jElementWithContent(root, "password", credentials.get("password"));
                NetworkHelper.createdom4jElementWithContent(root, "calType", rootData.getCalType());
                NetworkHelper.createdom4jElementWithContent(root, "start", getDateString(start));
                NetworkHelper.createdom4jElementWithContent(root, "end", getDateString(end));
                sc.app = this.app;
                sc.dom4jpayload = document;
                sc.proxyAddress = credDetails.get("proxyAddress");
                sc.proxyKey = credDetails.get("proxyKey");
                sc.proxyUrl = credDetails.get("proxyUrl");
                sc.uniProxy = true;

                // Basic auth is set only when both parts are present, so a half-configured pair is
                // ignored.
                if (credDetails.get("authUser") != null && credDetails.get("authPass") != null) {
                    sc.basicAuthUser = credDetails.get("authUser");
                    sc.basicAuthPassword = credDetails.get("authPass");
                }

                // A blank serviceURL counts as absent, so the request then goes to the defaults
                // baseURL with "/retrieveCalendar" appended.
                if (credDetails.containsKey("serviceURL") && !credDetails.get("serviceURL").equals("")) {
                    sc.url = credDetails.get("serviceURL");
                } else { //allow for default service URL from the app defaults
                    sc.url = this.app.defaults.getProperty("baseURL") + "/retrieveCalendar";
                }

                // Blocking call; the result map is inspected in order: a faultstring first, then
                // returnStatus, and otherwise the calendar payload.
                final HashMap<String, Object> serviceResults = sc.callService();

                // On a fault the error is shown and the method goes on to the pull-to-refresh
                // completion at the end of this block.
                if (serviceResults.get("faultstring") != null) {
                    hideProgressDialog();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(DataHelper
                                            .getDatabaseString("Error"))
                                    .setMessage((String) serviceResults.get("faultstring"))

                                    .setPositiveButton(
                                            DataHelper
                                                    .getDatabaseString("OK"), null)
                                    .show();
                            // The Toast is shown on the UI thread together with the alert.
                            Toast.makeText(getActivity(), (String) serviceResults.get("faultstring"), Toast.LENGTH_SHORT).show();

                        }
                    });

                } else if (serviceResults.get("returnStatus") != null) {
                    final HashMap<String, Object> returnStatus = (HashMap<String, Object>) serviceResults.get("returnStatus");

                    if (returnStatus.get("type").equals("E")) {

                        // These two descriptions are treated as credential problems and lead to
                        // the password prompt instead of an error alert.
                        if (returnStatus.get("desc").equals("Not authorised") || returnStatus.get("desc").equals("password is empty")) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    app.createPasswordPromptForCalendarView(SNAME, getActivity());
                                }
                            });

                        } else {

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle(DataHelper.getDatabaseString("Error"))
                                            .setMessage(DataHelper.getDatabaseString((String) returnStatus.get("desc")))
                                            .setPositiveButton(getString(android.R.string.ok),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    })
                                            .create().show();
                                }
                            });
                        }
                    } else if (returnStatus.get("type").equals("I")) {


                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(DataHelper.getDatabaseString("Error"))
                                        .setMessage((String) ((HashMap<String, Object>) serviceResults.get("returnStatus")).get("desc"))
                                        .setPositiveButton(DataHelper.getDatabaseString("OK"), null)
                                        .show();
                            }
                        });

                    } else if (returnStatus.get("type").equals("S")) {

                        // Success without items shows an empty week stamped now, but nothing is
                        // written to the cache, so the next visit fetches again.
                        long ludDate = new Date().getTime();
                        final ArrayList<CalendarItem> items = new ArrayList<CalendarItem>();
                        updateHeaderAndList(items, status, ludDate);

                    }

                } else {

                    // The calendar entry comes in two shapes: a list of maps when there are
                    // several events, or a single map holding one event under "calitem". Any other
                    // value yields an empty week.
                    Object tmpCalView = ((HashMap<String, Object>) serviceResults.get("retrieveCalendarResponse")).get("calendar");
                    final ArrayList<CalendarItem> items = new ArrayList<CalendarItem>();
                    // Each map's string fields are copied into a CalendarItem. Date fields go
                    // through convertDateString, which yields null for unparseable text, and the
                    // calendar name always comes from rootData.
                    if (tmpCalView instanceof ArrayList) {
                        ArrayList<HashMap<String, String>> tmpItemList = (ArrayList<HashMap<String, String>>) tmpCalView;

                        for (int i = 0; i < tmpItemList.size(); i++) {
                            HashMap<String, String> table = tmpItemList.get(i);
                            CalendarItem item = new CalendarItem();
                            item.setCalDate(convertDateString(table.get("calDate")));
                            item.setCalendarName(rootData.getCalType());
                            item.setDesc1(table.get("desc1"));
                            item.setDesc2(table.get("desc2"));
                            item.setDesc3(table.get("desc3"));
                            item.setDuration(table.get("duration"));
                            item.setDurationUnit(table.get("durationUnit"));
                            item.setEnd(convertDateString(table.get("end")));
                            item.setLegendCol(table.get("legendCol"));
                            item.setLocAdd1(table.get("locAdd1"));
                            item.setLocAddPostCode(table
                                    .get("locAddPostCode"));
                            item.setLocCode(table.get("locCode"));
                            item.setLocWorkTel(table.get("locWorkTel"));
                            item.setStart(convertDateString(table.get("start")));
                            item.setTeacherEmail(table.get("teacherEmail"));
                            item.setTeacherName(table.get("teacherName"));

                            item.setEventRef(table.get("eventRef"));
                            item.setRefDate(table.get("refDate"));
                            items.add(item);
                        }
                    } else if (tmpCalView instanceof HashMap) {
                        tmpCalView = (HashMap<String, Object>) tmpCalView;
                        // Single-event case; the one item is built exactly like a list element.
                        HashMap<String, String> table = (HashMap<String, String>) ((HashMap<String, Object>) tmpCalView).get("calitem");
                        CalendarItem item = new CalendarItem();
                        item.setCalDate(convertDateString(table.get("calDate")));
                        item.setCalendarName(rootData.getCalType());
                        item.setDesc1(table.get("desc1"));
                        item.setDesc2(table.get("desc2"));
                        item.setDesc3(table.get("desc3"));
                        item.setDuration(table.get("duration"));
                        item.setDurationUnit(table.get("durationUnit"));
                        item.setEnd(convertDateString(table.get("end")));
                        item.setLegendCol(table.get("legendCol"));
                        item.setLocAdd1(table.get("locAdd1"));
                        item.setLocAddPostCode(table.get("locAddPostCode"));
                        item.setLocCode(table.get("locCode"));
                        item.setLocWorkTel(table.get("locWorkTel"));
                        item.setStart(convertDateString(table.get("start")));
                        item.setTeacherEmail(table.get("teacherEmail"));
                        item.setTeacherName(table.get("teacherName"));

                        item.setEventRef(table.get("eventRef"));
                        item.setRefDate(table.get("refDate"));
                        items.add(item);
                    }
                    // Recomputed from the current start, which assumes no other week move changed
                    // start while this request was running.
                    String key = rootData.getCalType() + ":" + start.getTime();
                    long ludDate = new Date().getTime();
                    // Check-in reminders are refreshed only when the profile has a menu item with
                    // code "AM".
                    if (this.app.dh.haveMenuItemWithCode(this.app.profileId, "AM")) {
                        this.app.updateCalCheckInReminder(key, rootData.getCalType(), items);
                    }
                    // Items and their fetch time are stored under the same key, so the freshness
                    // test in the move methods treats this week as fresh for the rest of the
                    // session.
                    this.app.calendarItems.put(key, items);
                    this.app.calendarItemsLUD.put(key, ludDate);
                    // The UI update is posted before the cache is persisted, so the list can
                    // appear while saveCalItemsState is still running.
                    updateHeaderAndList(items, status, ludDate);
                    this.app.saveCalItemsState();
                }

            } catch (Exception e) {
                // Any failure in the block, including a null returnStatus type or desc or a
                // missing response element, is printed and falls through to the cleanup below.
                e.printStackTrace();
            }
            // Stops the pull-to-refresh indicator whether the fetch succeeded or failed, unless
            // the fragment has lost its activity.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        ((FragmentHolder) getActivity()).setPullToRefreshComplete();
                    }
                }
            });
            // Clears the loading bar that the caller showed before starting the request.
            this.hideProgressDialog();
        }
    }

    /**
     * The visibility of pbLoading doubles as the busy flag checked by moveToNextWeek and
     * moveToPreWeek. Because this only posts the change, the flag flips on the next pass of the UI
     * loop, not immediately.
     */
    public void showProgressDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                pbLoading.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Posted like showProgressDialog, so it is safe to call from worker threads.
     */
    public void hideProgressDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                pbLoading.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Called after the password prompt completes; it retries the fetch only when online and runs
     * it on the calling thread.
     */
    public void doDialogReturn() {
        if (NetworkHelper.isNetworkConnected(getActivity())) {
            retrieveCalendarItems(INIT_STATE);
        }
    }

    /**
     * Builds a fresh list page for the current week and places it in the ViewFlipper according to
     * statueCode. Each call swaps the refreshable view registered with the activity's
     * pull-to-refresh attacher.
     */
    private void initListView(ArrayList<CalendarItem> items, final int statueCode) {
        //initialize listView
        View tmp = inflater.inflate(R.layout.listitem_calendar_view_list, null);

        // The previous list is unregistered first, so only the newest page responds to
        // pull-to-refresh.
        if (listView != null && getActivity() != null) {
            ((FragmentHolder) getActivity()).removeRefreshableViewFromRefresher(listView);
        }

        listView = (ListView) tmp.findViewById(R.id.datelist);
        // Registration failures are only printed, leaving that page without pull-to-refresh.
        try {
            ((FragmentHolder) getActivity()).addRefreshableViewToRefresher(listView, new PullToRefreshAttacher.OnRefreshListener() {
                @Override
                public void onRefreshStarted(View view) {
                    refreshCurrentWeek();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Taps on header rows do nothing; event rows open the detail either through the activity
        // (single pane) or in the local fvDetail pane.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {

                ListItemHelper.Item getItem = dateListAdapter.getItem(position);

                // view type 0 is an event row, headers are ignored
                if (getItem.getViewType() == 0) {
                    // View type 0 guarantees the item is a ListItem, so this cast is safe to make.
                    CalendarItem object = ((ListItemHelper.ListItem) getItem).getItem();

                    Bundle args = new Bundle();
                    args.putSerializable(CALENDARITEM_KEY, object);
                    if (!detailShowing) {
                        ((FragmentHolder) getActivity()).navigate(3, args);
                    } else {
                        navigate(args);
                    }
                }
            }
        });
        // The selector highlights the checked row, which only matters when the detail pane is
        // beside the list.
        if (detailShowing) {

            listView.setSelector(getResources().getDrawable(R.drawable.listitem_selector));

        }
        //initialize data models
        ArrayList<ListItemHelper.Item> listItems = new ArrayList<ListItemHelper.Item>();

        // Items are ordered by CalendarItem's own compareTo so each day's events appear in that
        // order under their header. An item whose start could not be read is left out.
        ArrayList<CalendarItem> dated = new ArrayList<CalendarItem>();
        for (CalendarItem item : items) {
            if (item.getStart() != null) {
                dated.add(item);
            }
        }
        items = dated;
        Collections.sort(items);

        Calendar startMonday = Calendar.getInstance();
        startMonday.setTime(start);
        Calendar endSunday = Calendar.getInstance();
        endSunday.setTime(end);

        Calendar tmpCal = Calendar.getInstance();
        tmpCal.setTime(start);
        // start is already a Monday, so this keeps tmpCal on start's day while taking its time of
        // day from start.
        tmpCal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

        ListItemHelper lih = new ListItemHelper();
        // Matching is done on formatted text, so only day, month and year are compared and the
        // time of day is ignored.
        SimpleDateFormat dayFormater = new SimpleDateFormat("EEEE", Locale.getDefault());
        SimpleDateFormat dateFormater = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
        String timeFormat = this.app.defaults.getProperty("calendarTimeFormat");

        // Seven passes, one per day: a header, then every item whose start formats to the same "dd
        // MMMM yyyy" text. For example, an item starting at 23:30 lands under its own day's
        // header. Each item is checked against every day, so the cost is 7 times the item count.
        for (int day = 0; day < 7; day++) {
            String dayString = dayFormater.format(tmpCal.getTime());
            String dateString = dateFormater.format(tmpCal.getTime());
            // Header and ListItem are inner classes of ListItemHelper, so they are created through
            // the lih instance.
            listItems.add(Objects.requireNonNull(lih).new Header(dateString, dayString, this.app));
            for (CalendarItem item : items) {
                String itemStartDateString = dateFormater.format(item.getStart());
                if (itemStartDateString.equals(dateString)) {
                    listItems.add(Objects.requireNonNull(lih).new ListItem(item, timeFormat, this.app));
                }
            }
            tmpCal.add(Calendar.DATE, 1);
        }
        // The page is tagged with the title text set by updateHeaderAndList, which runs just
        // before this method in the same posted runnable.
        tmp.setTag(((TextView) v.findViewById(R.id.title)).getText().toString());
        // INIT and REFRESH replace all pages without animation; goToDate passes a literal 0, which
        // is the INIT_STATE value.
        switch (statueCode) {
            case INIT_STATE:
                viewFliper.removeAllViews();
                viewFliper.addView(tmp);
                break;
            case MOVE_PRE_STATE:
                // Before a move, pages between index 1 and the displayed child are removed; the
                // new page is then added and shown with showNext.
                if (viewFliper.getChildCount() > 1) {
                    for (int i = 1; i < viewFliper.getDisplayedChild(); i++) {
                        viewFliper.removeViewAt(i);
                    }
                }
                // Going back slides the new page in from the left and the old one out to the
                // right.
                viewFliper.setInAnimation(inFromLeftAnimation());
                viewFliper.setOutAnimation(outToRightAnimation());
                viewFliper.addView(tmp);
                viewFliper.showNext();
                break;
            case MOVE_NEXT_STATE:
                if (viewFliper.getChildCount() > 1) {
                    for (int i = 1; i < viewFliper.getDisplayedChild(); i++) {
                        viewFliper.removeViewAt(i);
                    }
                }
                // Going forward slides the new page in from the right and the old one out to the
                // left.
                viewFliper.setInAnimation(inFromRightAnimation());
                viewFliper.setOutAnimation(outToLeftAnimation());
                viewFliper.addView(tmp);
                viewFliper.showNext();
                break;
            case REFRESH_CURRENT_STATE:
                viewFliper.removeAllViews();
                viewFliper.addView(tmp);
                break;
        }
        try {
            // The text-view resource id passed to ArrayAdapter is never used for layout because
            // getView is overridden to build rows through the items themselves.
            dateListAdapter = new CalendarDateListAdapter(getActivity(), R.string.app_name, listItems);
            listView.setAdapter(dateListAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Position 0 is always the Monday header, so position 1 is either the first Monday event
        // or, when Monday is empty, the Tuesday header.
        if (detailShowing && dateListAdapter.getCount() > 0) {
            if (!listView.isSelected()) {
                listView.setItemChecked(1, true);
            }
        }

        // The adapter can be null here only if its construction threw above.
        if (dateListAdapter != null) {
            dateListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns midnight on the Monday of the week containing refDate. The calendar's week is set to
     * start on Monday, so setting DAY_OF_WEEK stays within that Monday-to-Sunday week whatever the
     * default locale's first day of the week is.
     */
    public Date getStartMonday(Date refDate) {
        Calendar ref = Calendar.getInstance();
        ref.setTime(refDate);
        Calendar monday = Calendar.getInstance();
        monday.setFirstDayOfWeek(Calendar.MONDAY);
        monday.setTime(ref.getTime());
        monday.set(Calendar.HOUR_OF_DAY, 0);
        monday.set(Calendar.MINUTE, 0);
        monday.set(Calendar.SECOND, 0);
        monday.set(Calendar.MILLISECOND, 0);

        // Time fields are zeroed first so that keys built from start.getTime() are identical for
        // any moment in the same week.
        monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

        return monday.getTime();
    }

    /**
     * Adds 7 calendar days rather than a fixed number of milliseconds, so a daylight-saving shift
     * inside the week still ends at midnight.
     */
    public Date getEndSunday(Date startDate) {
        Calendar end = Calendar.getInstance();
        end.setTime(startDate);
        end.add(Calendar.DATE, 7);
        return end.getTime();
    }

    /**
     * Formats a date for the service request and the SSO call using DateHelper.getTimeStamp on the
     * default-zone calendar.
     */
    public String getDateString(Date date) {

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        return DateHelper.getTimeStamp(cal);
    }

    /**
     * Parses a service timestamp including its zone; on any failure the error is printed and null
     * is returned, so callers can receive null dates.
     */
    public Date convertDateString(String dateString) {
        Date time = null;
        try {
            time = DateHelper.getCalFromStringIncludeTimeZone(dateString).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }


    /**
     * Slide-in for a new page coming from the right edge: it starts one parent width to the right
     * and moves to 0 over 300 ms with acceleration.
     */
    protected Animation inFromRightAnimation() {

        Animation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, +1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f
        );
        inFromRight.setDuration(300);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }


    /**
     * Matching exit for the old page, from 0 to one parent width to the left over 300 ms.
     */
    protected Animation outToLeftAnimation() {
        Animation outtoLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f
        );
        outtoLeft.setDuration(300);
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        return outtoLeft;
    }

    /**
     * Slide-in for the previous week, starting one parent width to the left.
     */
    protected Animation inFromLeftAnimation() {
        Animation inFromLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f
        );
        inFromLeft.setDuration(300);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        return inFromLeft;
    }

    /**
     * Exit to the right, used together with inFromLeftAnimation when going back a week.
     */
    protected Animation outToRightAnimation() {
        Animation outtoRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, +1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f
        );
        outtoRight.setDuration(300);
        outtoRight.setInterpolator(new AccelerateInterpolator());
        return outtoRight;
    }

    /**
     * Moves forward one week on a worker thread. It uses the cache when that entry is fresh or the
     * device is offline, and otherwise fetches with MOVE_NEXT_STATE. Taps made while the loading
     * bar shows are ignored.
     */
    public void moveToNextWeek() {
        // The bar is shown before the worker starts so a second tap sees a busy state once the
        // post has run.
        if (pbLoading.getVisibility() == View.GONE) {
            showProgressDialog();
            final SimpleDateFormat formater = new SimpleDateFormat("EEE dd MMMM", Locale.getDefault());
            String startString = formater.format(start);
            String endString = formater.format(end);
            String s = rootData.getCalType() + ":" + startString + "-" + endString;

            Thread preThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The new week is computed from start rather than from today, so repeated taps
                    // step through consecutive weeks.
                    Calendar refCal = Calendar.getInstance();
                    refCal.setTime(start);
                    refCal.set(Calendar.HOUR_OF_DAY, 0);
                    refCal.set(Calendar.MINUTE, 0);
                    refCal.set(Calendar.SECOND, 0);
                    refCal.set(Calendar.MILLISECOND, 0);

                    // Adding 7 days to Monday midnight gives the next Monday, and getStartMonday
                    // then confirms the week boundary.
                    refCal.add(Calendar.DATE, 7);
                    refDate = refCal.getTime();

                    start = getStartMonday(refDate);
                    end = getEndSunday(start);

                    String key = rootData.getCalType() + ":" + start.getTime();
                    ArrayList<CalendarItem> cachedItems = app.calendarItems.get(key);
                    Long cachelud = app.calendarItemsLUD.get(key);
                    // Offline, a missing cache still produces an empty week with -1 as its
                    // timestamp instead of an error.
                    if ((cachelud != null && cachelud >= app.startupTime * 1000L) || !NetworkHelper.isNetworkConnected(getActivity())) {
                        if (cachedItems != null) {
                            updateHeaderAndList(cachedItems, MOVE_NEXT_STATE, cachelud);

                        } else {
                            updateHeaderAndList(new ArrayList<CalendarItem>(), MOVE_NEXT_STATE, -1L);

                        }
                        hideProgressDialog();
                    } else {
                        // On this path retrieveCalendarItems hides the loading bar itself, or
                        // leaves it to the SSO callbacks.
                        retrieveCalendarItems(MOVE_NEXT_STATE);
                    }

                }
            });

            preThread.start();
        }

    }

    /**
     * Mirror of moveToNextWeek that steps back 7 days and uses MOVE_PRE_STATE for the reverse
     * slide animation.
     */
    public void moveToPreWeek() {
        if (pbLoading.getVisibility() == View.GONE) {
            showProgressDialog();
            Thread preThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Calendar refCal = Calendar.getInstance();
                    refCal.setTime(start);
                    refCal.set(Calendar.HOUR_OF_DAY, 0);
                    refCal.set(Calendar.MINUTE, 0);
                    refCal.set(Calendar.SECOND, 0);
                    refCal.set(Calendar.MILLISECOND, 0);
                    // Monday midnight minus 7 days is the previous Monday.
                    refCal.add(Calendar.DATE, -7);
                    refDate = refCal.getTime();

                    start = getStartMonday(refDate);
                    end = getEndSunday(start);

                    String key = rootData.getCalType() + ":" + start.getTime();
                    ArrayList<CalendarItem> cachedItems = app.calendarItems.get(key);
                    Long cachelud = app.calendarItemsLUD.get(key);
                    // Same freshness rule as the forward move: a stamp from this session or no
                    // network means the cache, even an absent one, is used.
                    if ((cachelud != null && cachelud >= app.startupTime * 1000L) || !NetworkHelper.isNetworkConnected(getActivity())) {
                        if (cachedItems != null) {
                            updateHeaderAndList(cachedItems, MOVE_PRE_STATE, cachelud);

                        } else {
                            updateHeaderAndList(new ArrayList<CalendarItem>(), MOVE_PRE_STATE, -1L);

                        }
                        hideProgressDialog();
                    } else {
                        retrieveCalendarItems(MOVE_PRE_STATE);
                    }


                }
            });
            preThread.start();
        }
    }

    /**
     * Pull-to-refresh handler. It rebuilds the week from refDate and always fetches when online,
     * ignoring the cache; offline it only completes the indicator.
     */
    public void refreshCurrentWeek() {
        if (pbLoading.getVisibility() != View.GONE) {
            ((FragmentHolder) getActivity()).setPullToRefreshComplete();
            return;
        }
        showProgressDialog();
        Thread dataThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Offline, the loading bar is hidden and the pull-to-refresh indicator is
                // completed here because retrieveCalendarItems is never reached.
                if (NetworkHelper.isNetworkConnected(getActivity())) {
                    Calendar refCal = Calendar.getInstance();
                    refCal.setTime(refDate);
                    refCal.set(Calendar.HOUR_OF_DAY, 0);
                    refCal.set(Calendar.MINUTE, 0);
                    refCal.set(Calendar.SECOND, 0);
                    refCal.set(Calendar.MILLISECOND, 0);

                    // refDate was set to the viewed week's start by the last move or date pick, so
                    // this reloads the visible week and not the current one.
                    start = getStartMonday(refDate);
                    end = getEndSunday(start);

                    retrieveCalendarItems(INIT_STATE);
                } else {
                    hideProgressDialog();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                ((FragmentHolder) getActivity()).setPullToRefreshComplete();
                            }
                        }
                    });
                }
            }
        });

        dataThread.start();
    }

    private void showDatePicker() {
        onCreateDialog(DATE_DIALOG_ID).show();
    }

    /**
     * Jumps to the week containing refDate, which the date-picker listeners set before calling
     * this. The cache-or-fetch choice works the same way as in the move methods, but without
     * animation.
     */
    public void goToDate() {
        showProgressDialog();
        Thread selfThread = new Thread(new Runnable() {
            @Override
            public void run() {
                start = getStartMonday(refDate);
                end = getEndSunday(start);

                String key = rootData.getCalType() + ":" + start.getTime();
                ArrayList<CalendarItem> cachedItems = app.calendarItems.get(key);
                Long cachelud = app.calendarItemsLUD.get(key);
                // The same freshness test as the week moves; INIT_STATE replaces the flipper
                // contents instead of sliding.
                if ((cachelud != null && cachelud >= app.startupTime * 1000L) || !NetworkHelper.isNetworkConnected(getActivity())) {
                    if (cachedItems != null) {
                        updateHeaderAndList(cachedItems, 0, cachelud);

                    } else {
                        updateHeaderAndList(new ArrayList<CalendarItem>(), 0, -1L);

                    }
                    hideProgressDialog();
                } else {
                    retrieveCalendarItems(INIT_STATE);
                }
            }
        });

        selfThread.start();


    }

    /**
     * Builds the go-to-date picker preset to today for DATE_DIALOG_ID and returns null for any
     * other id.
     */
    protected Dialog onCreateDialog(int id) {

        switch (id) {

            case DATE_DIALOG_ID:
                tmpCalendar = Calendar.getInstance();
                final int cyear = tmpCalendar.get(Calendar.YEAR);
                final int cmonth = tmpCalendar.get(Calendar.MONTH);
                final int cday = tmpCalendar.get(Calendar.DAY_OF_MONTH);
                FixedDatePickerDialog goToDateDialog =
                        new FixedDatePickerDialog(getActivity(), goToDateListner, cyear, cmonth, cday);
                return goToDateDialog;
        }
        return null;
    }

    /**
     * Receives the date from FixedDatePickerDialog's OK button, normalises it to midnight and
     * hands it to goToDate.
     */
    private transient DatePickerDialog.OnDateSetListener goToDateListner =
            new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    tmpCalendar = Calendar.getInstance();
                    tmpCalendar.set(Calendar.YEAR, year);
                    tmpCalendar.set(Calendar.MONTH, monthOfYear);
                    tmpCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    // Zeroing the time makes refDate a clean day start, although getStartMonday
                    // would zero these fields too.
                    tmpCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    tmpCalendar.set(Calendar.MINUTE, 0);
                    tmpCalendar.set(Calendar.SECOND, 0);
                    tmpCalendar.set(Calendar.MILLISECOND, 0);

                    refDate = tmpCalendar.getTime();

                    System.out.println("GoTo Date:" + refDate.toString());
                    goToDate();

                }
            };


    //date picker dialog whose OK button reports the picked date to the given listener
    public class FixedDatePickerDialog extends DatePickerDialog {
        /**
         * Passes a null listener to the superclass so only the OK button installed by
         * initializePicker reports the date.
         */
        public FixedDatePickerDialog(Context context, OnDateSetListener callBack, int cyear, int cmonth, int cday) {
            super(context, null, cyear, cmonth, cday);
            initializePicker(callBack);
        }

        private void initializePicker(final OnDateSetListener callback) {
            try {
                // Reads the superclass's private mDatePicker field by reflection. If the lookup or
                // access throws, the exception is ignored and the dialog keeps the buttons the
                // superclass created, with no listener.
                final Field pickerField = DatePickerDialog.class.getDeclaredField("mDatePicker");
                pickerField.setAccessible(true);
                final DatePicker picker = (DatePicker) pickerField.get(this);

                setCancelable(true);
                // Cancel gets no listener, so dismissing never reports a date.
                setButton(AlertDialog.BUTTON_NEGATIVE, getContext().getText(android.R.string.cancel), (DialogInterface.OnClickListener) null);
                setButton(AlertDialog.BUTTON_POSITIVE, getContext().getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing focus makes the picker commit a value still being typed before
                        // year, month and day are read.
                        picker.clearFocus();
                        callback.onDateSet(picker, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    /**
     * Adapter over a mixed list of headers and event rows; each element renders itself and reports
     * its own view type, so recycled views match their row kind.
     */
    protected class CalendarDateListAdapter extends ArrayAdapter<ListItemHelper.Item> {

        private final ArrayList<ListItemHelper.Item> list;

        public CalendarDateListAdapter(Context context, int textViewResourceId, ArrayList<ListItemHelper.Item> objects) {
            super(context, textViewResourceId, objects);

            this.list = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are built by the element itself using the fragment's inflater, which
            // onCreateView stored.
            return getItem(position).getView(inflater, convertView);
        }

        @Override
        public ListItemHelper.Item getItem(int position) {
            return list.get(position);
        }

        public ListItemHelper.Item getElementByIndex(int index) {
            return list.get(index);
        }

        @Override
        public int getViewTypeCount() {
            // Two kinds of rows: type 0 is an event row, and the other type is used by the day
            // headers.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).getViewType();
        }
    }

    /**
     * SSO success callback from SSOWebServiceHelper. It runs the same two-shape parsing, caching
     * and reminder update as the direct path, then refreshes the list using the status code the
     * helper recorded for this request.
     */
    @SuppressWarnings("unchecked")
    public void finishedParsingData(HashMap<String, Object> serviceResults) {
        // Unlike the direct path, this callback does not check faultstring or returnStatus, and a
        // missing response element throws out of the callback.
        Object tmpCalView = ((HashMap<String, Object>) serviceResults.get("retrieveCalendarResponse")).get("calendar");
        final ArrayList<CalendarItem> items = new ArrayList<CalendarItem>();
        if (tmpCalView instanceof ArrayList) {
            ArrayList<HashMap<String, String>> tmpItemList = (ArrayList<HashMap<String, String>>) tmpCalView;

            for (int i = 0; i < tmpItemList.size(); i++) {
                HashMap<String, String> table = tmpItemList.get(i);
                CalendarItem item = new CalendarItem();
                item.setCalDate(convertDateString(table.get("calDate")));
                item.setCalendarName(rootData.getCalType());
                item.setDesc1(table.get("desc1"));
                item.setDesc2(table.get("desc2"));
                item.setDesc3(table.get("desc3"));
                item.setDuration(table.get("duration"));
                item.setDurationUnit(table.get("durationUnit"));
                item.setEnd(convertDateString(table.get("end")));
                item.setLegendCol(table.get("legendCol"));
                item.setLocAdd1(table.get("locAdd1"));
                item.setLocAddPostCode(table.get("locAddPostCode"));
                item.setLocCode(table.get("locCode"));
                item.setLocWorkTel(table.get("locWorkTel"));
                item.setStart(convertDateString(table.get("start")));
                item.setTeacherEmail(table.get("teacherEmail"));
                item.setTeacherName(table.get("teacherName"));

                item.setEventRef(table.get("eventRef"));
                item.setRefDate(table.get("refDate"));
                items.add(item);
            }
        } else if (tmpCalView instanceof HashMap) {
            HashMap<String, String> table = (HashMap<String, String>) ((HashMap<String, Object>) tmpCalView).get("calitem");
            CalendarItem item = new CalendarItem();
            item.setCalDate(convertDateString(table.get("calDate")));
            item.setCalendarName(rootData.getCalType());
            item.setDesc1(table.get("desc1"));
            item.setDesc2(table.get("desc2"));
            item.setDesc3(table.get("desc3"));
            item.setDuration(table.get("duration"));
            item.setDurationUnit(table.get("durationUnit"));
            item.setEnd(convertDateString(table.get("end")));
            item.setLegendCol(table.get("legendCol"));
            item.setLocAdd1(table.get("locAdd1"));
            item.setLocAddPostCode(table.get("locAddPostCode"));
            item.setLocCode(table.get("locCode"));
            item.setLocWorkTel(table.get("locWorkTel"));
            item.setStart(convertDateString(table.get("start")));
            item.setTeacherEmail(table.get("teacherEmail"));
            item.setTeacherName(table.get("teacherName"));

            item.setEventRef(table.get("eventRef"));
            item.setRefDate(table.get("refDate"));
            items.add(item);
        }
        // The key uses the start current when the response arrives, so it matches the week shown
        // only if start has not changed since the request.
        String key = rootData.getCalType() + ":" + start.getTime();
        long ludDate = new Date().getTime();
        if (this.app.dh.haveMenuItemWithCode(this.app.profileId, "AM")) {
            this.app.updateCalCheckInReminder(key, rootData.getCalType(), items);
        }
        this.app.calendarItems.put(key, items);
        this.app.calendarItemsLUD.put(key, ludDate);
        // statusCodeFromCalendar supplies the code for the flipper transition, so a forward or
        // backward move through SSO still animates correctly.
        updateHeaderAndList(items, ssoHelper.statusCodeFromCalendar(), ludDate);
        this.app.saveCalItemsState();
        // hideProgressDialog already posts through the handler, so wrapping it in runOnUiThread
        // only adds another hop.
        this.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                hideProgressDialog();

            }
        });
    }

    /**
     * SSO failure callback: clears the loading bar, redraws the current adapter and shows the
     * message as a long toast; the title argument is not shown.
     */
    public void handelError(final String aErrorMessage, final String title) {
        this.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                hideProgressDialog();
                if (dateListAdapter != null) {
                    dateListAdapter.notifyDataSetChanged();
                }
                Toast.makeText(getActivity(), aErrorMessage, Toast.LENGTH_LONG).show();
            }
        });

    }


    /**
     * Called when SSO needs an interactive login page. It closes any open date picker and asks the
     * activity to open the web view screen with the login URL and this fragment as the listener.
     */
    @Override
    public void ssoWebViewLoadURL(String url) {
        if (this.datePicker != null && this.datePicker.isShowing()) {
            this.datePicker.dismiss();
        }
        Bundle args = new Bundle();
        args.putString("inURL", url);
        // The fragment itself travels in the Bundle as the listener, which requires the class to
        // implement Serializable.
        args.putSerializable("listener", this);
        args.putString("requestURL", this.requestURL);
        ((FragmentHolder) getActivity()).navigate(32, args);

    }

    /**
     * Stores the URL supplied by the SSO helper so ssoWebViewLoadURL can forward it as requestURL.
     */
    @Override
    public void setSSOURL(String url) {
        this.requestURL = url;
    }


    /**
     * After the web login completes, the fetch is retried with the same status code the helper
     * recorded, so the intended transition is kept; this runs on whatever thread delivers the
     * callback.
     */
    @Override
    public void finishedWebPageAuthorising() {
        retrieveCalendarItems(ssoHelper.statusCodeFromCalendar());
    }
}
