/*
 * Shows the timetable items that are active now as a single-choice checklist and, when confirmed,
 * records an attendance check-in for the chosen one. onCreateView reads the room name and location
 * code from the arguments, builds one row per active item through setupRoomItems, and wires the
 * check-in button. setSelected and refreshView keep the selection, the checkboxes and the button's
 * enabled state in step. performCheckIn builds an attendance queue item from the chosen calendar
 * entry and the current location, and sends it on a background thread when a network is available.
 * onAfterSubmission then stores the item locally, queues it for later sending when the send failed
 * or was skipped, and closes the screen.
 */
package com.pelnobex.campusm.fragment.beacons;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.object.AttendanceAutoCheckInPreference;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.object.queue.QueueItem;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.beacon.BeaconServiceHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Keeps every row in items and at most one chosen row in currentlySelectedRoomItem. Only
 * setSelected changes the selection, so the checkboxes and the button never disagree with it.
 */
public class BeaconRegisterRoomFragment extends Fragment {

    /**
     * Argument key for the room name, which appears in the heading and in the check-in payload.
     */
    public static final String ARG_TITLE = "_title";
    /**
     * Argument key for the room's location code, which is sent as the check-in location.
     */
    public static final String ARG_LOC_CODE = "_locCode";
    /**
     * Created on the main thread in onCreateView, so runnables posted to it from the send thread
     * run where views may be touched.
     */
    private Handler handler;

    private cmApp app;
    private ArrayList<RoomItem> items = new ArrayList<RoomItem>();
    private RoomItem currentlySelectedRoomItem = null;

    private TextView tvTitle;
    private TextView tvEmptyMessage;
    private LinearLayout llChecks;
    private Button btnCheckIn;
    private ScrollView svContent;
    private ProgressDialog progressDialog;

    /**
     * Empty defaults keep the heading and the payload non-null when the arguments lack these keys.
     */
    private String roomName = "";
    private String roomLocCode = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View v = inflater.inflate(R.layout.fragment_beacon_room, container, false);
        handler = new Handler();
        app = (cmApp) getActivity().getApplication();

        tvTitle = (TextView) v.findViewById(R.id.tvTitle);
        tvEmptyMessage = (TextView) v.findViewById(R.id.tvEmptyMessage);
        llChecks = (LinearLayout) v.findViewById(R.id.llChecks);
        btnCheckIn = (Button) v.findViewById(R.id.btnCheckIn);
        svContent = (ScrollView) v.findViewById(R.id.svContent);

        if (getArguments() != null) {
            if (getArguments().containsKey(ARG_TITLE)) {
                roomName = getArguments().getString(ARG_TITLE);
            }
            if (getArguments().containsKey(ARG_LOC_CODE)) {
                roomLocCode = getArguments().getString(ARG_LOC_CODE);
            }
        }

        tvTitle.setText(DataHelper.getDatabaseString("Please select the class taking place in") + " " + roomName);

        // Must run after the views above are found, because it fills llChecks and sets btnCheckIn
        // and the empty-message views.
        setupRoomItems();

        btnCheckIn.setText(DataHelper.getDatabaseString("Check in"));
        btnCheckIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled while nothing is chosen, and this guard also stops a
                // check-in when the selection is null.
                if (currentlySelectedRoomItem != null) {
                    performCheckIn();
                }
            }
        });

        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.beacon, menu);

        MenuItem item = menu.findItem(R.id.batteryInfo);

        // Hands destination 44 to the holding activity, which must be a FragmentHolder for the
        // cast to succeed.
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                ((FragmentHolder) getActivity()).navigate(44, null);
                return true;
            }
        });
    }

    /**
     * Turns each map from getActiveTimetableItems into one row. The row title is desc1 followed by
     * the formatted start-end range, and the id parsed from "id" becomes the calendar id. For
     * example, desc1 "Maths" with start and end at 9:00 and 10:00 under "HH:mm" gives "Maths 09:00
     * - 10:00".
     */
    private void setupRoomItems() {

        String dateFormat = "HH:mm";

        // A stored calendarTimeFormat replaces the HH:mm pattern.
        if (app.defaults.get("calendarTimeFormat") != null) {
            dateFormat = app.defaults.getProperty("calendarTimeFormat");
        }

        // Locale.UK fixes the symbols used in formatting, but the device's default time zone still
        // applies.
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.UK);

        ArrayList<HashMap<String, String>> calItems = ((cmApp) getActivity().getApplication()).dh.getActiveTimetableItems();

        if (calItems.size() > 0) {

            for (int i = 0; i < calItems.size(); i++) {

                HashMap<String, String> item = calItems.get(i);

                String locRef = item.get("locCode");

                String title = item.get("desc1");

                String time = "";

                // If either key is missing or does not parse as epoch milliseconds, the suffix
                // stays empty and the row is still added with the bare title.
                if (item.containsKey("start") && item.containsKey("end")) {

                    try {
                        long startTime = Long.parseLong(item.get("start"));
                        long endTime = Long.parseLong(item.get("end"));

                        Date startDate = new Date(startTime);
                        Date endDate = new Date(endTime);

                        if (startDate != null && endDate != null) {
                            time = " " + sdf.format(startDate) + " - " + sdf.format(endDate);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Keeps -1 when "id" is missing or non-numeric, and that value is later passed to
                // getCalendarItem.
                int calId = -1;

                try {
                    calId = Integer.parseInt(item.get("id"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The list index i is the row id that setSelected compares, so ids are unique
                // within this screen.
                final RoomItem roomItem = new RoomItem(i, locRef, title + time, false, calId);

                View createView = generateView(roomItem);
                // The row and its checkbox both send clicks to setSelected. refreshView then
                // overwrites whatever state the checkbox toggled to by itself.
                createView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setSelected(roomItem);
                    }
                });
                ((CheckBox) createView.findViewById(R.id.chkCheck)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setSelected(roomItem);
                    }
                });

                llChecks.addView(createView);

                // Stored so that refreshView can find this row's checkbox later.
                roomItem.setDisplayView(createView);

                items.add(roomItem);
            }

            // Starts disabled because no row is chosen yet.
            btnCheckIn.setEnabled(false);

        } else {

            // With no active items, the message replaces the scrollable list entirely.
            tvEmptyMessage.setText(DataHelper.getDatabaseString("Your class is not currently running, you cannot check in."));

            tvEmptyMessage.setVisibility(View.VISIBLE);
            svContent.setVisibility(View.GONE);

        }
    }

    /**
     * Acts as a toggle. Tapping the chosen row clears the selection, and tapping any other row
     * moves the selection to it. For example, rows 0 then 0 leave nothing chosen, while rows 0
     * then 1 leave row 1 chosen.
     */
    private void setSelected(RoomItem roomItem) {

        // Every row is cleared first, so the branches below leave at most one row selected.
        for (RoomItem item : items) {
            item.setSelected(false);
        }

        if (currentlySelectedRoomItem != null) {
            if (currentlySelectedRoomItem.getId() == roomItem.getId()) {
                roomItem.setSelected(false);
                currentlySelectedRoomItem = null;
            } else {
                roomItem.setSelected(true);
                currentlySelectedRoomItem = roomItem;
            }
        } else {
            roomItem.setSelected(true);
            currentlySelectedRoomItem = roomItem;
        }

        refreshView();
    }

    private View generateView(RoomItem item) {
        // The inflater receives llChecks for layout parameters but does not attach the view,
        // because the caller adds it itself.
        LinearLayout out = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.listitem_beacon_room, llChecks, false);

        ((TextView) out.findViewById(R.id.tvTitle)).setText(item.getTitle());

        return out;
    }

    /**
     * Copies each row's selected flag onto its checkbox and enables the button only while a row is
     * chosen.
     */
    private void refreshView() {
        for (RoomItem item : items) {
            ((CheckBox) item.getDisplayView().findViewById(R.id.chkCheck)).setChecked(item.isSelected());
        }

        if (currentlySelectedRoomItem == null) {
            btnCheckIn.setEnabled(false);
        } else {
            btnCheckIn.setEnabled(true);
        }
    }

    /**
     * Works from the calendar entry behind the chosen row, not from the row's own fields, and
     * fills the payload with that entry's event reference, times and description.
     */
    private void performCheckIn() {

        final CalendarItem calendarItem = app.dh.getCalendarItem(currentlySelectedRoomItem.getCalendarId());

        app.dh.getLocFromPosCode(calendarItem.getLocCode(), app.profileId);

        // Coordinates stay 0 and precision stays -1 when no current location is known.
        double latitude = 0;
        double longitude = 0;
        int locationPrecision = -1;

        if (cmApp.currentLocation != null) {
            latitude = cmApp.currentLocation.getLatitude();
            longitude = cmApp.currentLocation.getLongitude();
            // Accuracy is floored to whole metres, so 12.7 becomes 12.
            locationPrecision = (int) Math.floor(cmApp.currentLocation.getAccuracy());
        }

        // The location code comes from the fragment arguments, not from the calendar entry.
        String locCode = roomLocCode;

        final AttendanceQueueItem item = new AttendanceQueueItem(app.profileId, app.personId,
                app.defaults.getProperty("orgCode"), 1, System.currentTimeMillis(),
                7, locCode, app.deviceToken,
                latitude,
                longitude, calendarItem.getEventRef(), calendarItem.getStart().getTime(),
                calendarItem.getEnd().getTime(), calendarItem.getDesc1(), false, true, calendarItem.getEnd().getTime(), locationPrecision, calendarItem.getDesc1(), roomName,
                calendarItem.getStart().getTime(), calendarItem.getEnd().getTime(), false);

        // The dialog cannot be cancelled. It stays up until onAfterSubmission dismisses it, or
        // until the fragment is gone.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("Checking in");
        progressDialog.setMessage(DataHelper.getDatabaseString("Please wait..."));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The preference is saved before the send starts, so it is stored whether or not the
        // check-in succeeds.
        AttendanceAutoCheckInPreference setPref = new AttendanceAutoCheckInPreference(app.profileId, 1);

        app.dh.setAutoCheckInPreference(setPref);

        if (NetworkHelper.isNetworkConnected(getActivity())) {
            // The network call runs off the main thread. Its result is posted back through handler
            // so that onAfterSubmission runs on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final boolean success = BeaconServiceHelper.sendCheckInOutServicePayload(getActivity(), item);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onAfterSubmission(success, item);
                        }
                    });
                }
            }).start();

        } else {
            // When offline, nothing is sent and the item goes straight down the failure path, so
            // it gets queued.
            onAfterSubmission(false, item);
        }
    }

    /**
     * Stores every submission with its uploaded and queued flags. When the send failed, it also
     * adds a queue entry that refers to the new row by its database id, cast to int.
     */
    private void onAfterSubmission(boolean success, AttendanceQueueItem item) {

        item.setUploaded(success);
        item.setWasQueued(!success);

        long itemId = app.dh.insertAttendanceQueueItem(item);

        if (!success) {
            QueueItem queueItem = new QueueItem(1, (int) itemId, System.currentTimeMillis());
            app.dh.insertQueueItem(queueItem);
        }

        // The screen may have closed while the send ran. The item is already stored at this point,
        // so only the dialog and navigation are skipped.
        if (getActivity() == null) {
            return;
        }

        progressDialog.dismiss();

        // Leaves the screen once the check-in has been recorded.
        getActivity().onBackPressed();
    }

    /**
     * Holds one checklist row: its list index, its calendar id, its title and its inflated view.
     */
    private class RoomItem {

        private int id = -1;
        private int calendarId = -1;
        private String locRef;
        private String title;
        private boolean selected;
        private View displayView;

        public RoomItem(int id, String locRef, String title, boolean selected, int calendarId) {
            this.id = id;
            this.locRef = locRef;
            this.title = title;
            this.selected = selected;
            this.calendarId = calendarId;
        }

        public int getId() {
            return id;
        }

        public String getLocRef() {
            return locRef;
        }

        public String getTitle() {
            return title;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public View getDisplayView() {
            return displayView;
        }

        public void setDisplayView(View displayView) {
            this.displayView = displayView;
        }

        public int getCalendarId() {
            return calendarId;
        }

        public void setCalendarId(int calendarId) {
            this.calendarId = calendarId;
        }
    }

}
