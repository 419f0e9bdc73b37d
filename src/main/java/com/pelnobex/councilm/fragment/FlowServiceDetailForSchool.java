/*
 * Lists push-notification settings for a school-based flow service: a push on/off checkbox, the
 * schools the user has chosen, and a button that opens a school picker. onCreateView builds the
 * items list from the schools stored through the application's dh. FlowServiceAdapter draws each
 * entry by handing off to that Item's own getView and view type. Picking a school in SchoolDialog
 * inserts it into both the list and the store and then calls modifySchoolFlow on the
 * FlowServicePushNotifications helper, while deleting a row removes it from both and calls
 * sendData. The adapter and these click handlers share the items list, so each change ends with
 * notifyDataSetChanged.
 */
package com.pelnobex.councilm.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.councilm.dialog.SchoolDialog;
import com.pelnobex.councilm.helper.FlowServicePushNotifications;
import com.pelnobex.councilm.object.FlowService;
import com.pelnobex.councilm.object.School;

import java.util.ArrayList;

public class FlowServiceDetailForSchool extends Fragment  {


    ListView lvList;
    private FlowServiceAdapter adapter;
    LayoutInflater inflater;
    /**
     * View type ids returned by getViewType; they must stay within 0 to 2 because the adapter
     * reports a count of three types.
     */
    private final int TYPE_ITEM = 0;
    private final int TYPE_HEADER = 1;
    private final int TYPE_PUSHTOGGLE = 2;
    String flowID;
    String flowComponent;
    FlowServicePushNotifications startPush;

    /**
     * Row model in display order: the push header, the checkbox, then (optionally) the
     * selected-schools header with one row per school, then the pick header and the add-school
     * button.
     */
    private ArrayList<Item> items;
    /**
     * Kept as a single instance so showSchoolDialog can test by identity whether the header is
     * already in the list.
     */
    private HeaderItem selectedSchoolHeader;

    public FlowServiceDetailForSchool() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_flow_service_list, container, false);
        adapter = new FlowServiceAdapter();
        lvList = (ListView)view.findViewById(R.id.lvList);

        // Kept so the adapter, which has no inflater of its own, can pass it to each Item.
        this.inflater = inflater;

        items = new ArrayList<>();

        items.add(new HeaderItem(DataHelper.getDatabaseString("Push Notification")));
        items.add(new CheckboxItem());

        cmApp app = (cmApp) getActivity().getApplication();
        ArrayList<School> schoolsList = app.dh.getFlowSchools();

        selectedSchoolHeader = new HeaderItem(DataHelper.getDatabaseString("SELECTED SCHOOLS"));
        // With no stored schools the selected-schools header is left out; the first pick adds it
        // later.
        if(schoolsList.size() > 0){
            items.add(selectedSchoolHeader);
            for(School tmp : schoolsList){
                items.add(new SchoolItem(tmp));
            }
        }
        items.add(new HeaderItem(DataHelper.getDatabaseString("SELECT YOUR SCHOOLS FROM THE LIST")));
        items.add(new AddSchoolButtonItem());
        // The fragment needs arguments holding flowcomponent and flowid; flowid picks the flow
        // that the push helper works on.
        Bundle args = getArguments();
        flowComponent = args.getString("flowcomponent");
        flowID = args.getString("flowid");
        startPush = new FlowServicePushNotifications(getActivity(),getFragmentManager(),flowID);

        lvList.setAdapter(adapter);
        return view;
    }

    private void showSchoolDialog(String serviceUrl,String username,String password){
        SchoolDialog dialog = new SchoolDialog();
        dialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);

        Bundle args = new Bundle();
        args.putString("_serviceUrl", serviceUrl);
        args.putString("_serviceUser", username);
        args.putString("_servicePass", password);
        dialog.setArguments(args);
        dialog.setOnSchoolSelectedListener(new SchoolDialog.OnSchoolSelectedListener() {

            @Override
            public void onSelected(School school) {
                Dbg.e("SCHOOL", "Selected school: " + school.getName() + " (" + school.getId() + ")");
                cmApp app = (cmApp) getActivity().getApplication();

                // Add the "selected schools" header first if it isn't shown yet
                if(items.get(2) == selectedSchoolHeader){
                    items.add(3, new SchoolItem(school));
                } else {
                    items.add(2, selectedSchoolHeader);
                    items.add(3, new SchoolItem(school));
                }

                app.dh.insertFlowSchool(school);
                startPush.modifySchoolFlow(startPush.getStartupFlow(), startPush.getFlowPos());

                // The adapter is told of the change last, after the list, the store and the push
                // flow have been updated.
                adapter.notifyDataSetChanged();
            }
        });
        dialog.show(getFragmentManager(), "_SCHOOLDIALOG");
    }


    private abstract class Item {
        public abstract View getView(LayoutInflater inflater, View convertView);
        public abstract int getViewType();
    }

    /**
     * Section title row; its view holder is kept in the view's tag.
     */
    private class HeaderItem extends Item{
        String text;


        public HeaderItem(String txt){
            text = txt;
        }

        @Override
        public int getViewType() {
            return TYPE_HEADER;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView) {
            HeaderHolder holder;

            if(convertView == null) {
                holder = new HeaderHolder();
                convertView = inflater.inflate(R.layout.listitem_reportit_header, null);
                holder.title = (TextView) convertView.findViewById(R.id.tvTitle);

                convertView.setTag(holder);
            } else {
                holder = (HeaderHolder)convertView.getTag();

                // A recycled view of this type with no holder in its tag is not reused; a freshly
                // inflated header replaces it.
                if(holder == null){
                    holder = new HeaderHolder();
                    convertView = inflater.inflate(R.layout.listitem_reportit_header, null);
                    holder.title = (TextView) convertView.findViewById(R.id.tvTitle);

                    convertView.setTag(holder);
                }
            }
            holder.title.setText(text);
            return convertView;
        }
        private class HeaderHolder{
            public TextView title;
        }

    }


    private class CheckboxItem extends Item{

        public CheckboxItem(){}

        @Override
        public int getViewType() {
            return TYPE_PUSHTOGGLE;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView) {
            CheckboxHolder holder;

            if(convertView == null) {
                holder = new CheckboxHolder();
                convertView = inflater.inflate(R.layout.listitem_startupflow_item, null);
                holder.cb = (CheckBox) convertView.findViewById(R.id.cbPush);

                // The box starts checked and is set before the listener is attached, so this
                // starting state does not trigger tickbox.
                holder.cb.setChecked(true);

                convertView.setTag(holder);

                holder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Checking calls tickbox with false as its last argument, while
                        // FlowServicesDetail passes true from its change-address button.
                        // Unchecking switches the service off and leaves this screen through the
                        // activity's back handling.
                        if (isChecked){
                            startPush.tickbox(flowComponent,startPush.getStartupFlow(),startPush.getFlowPos(),false);
                        } else {
                            startPush.switchoffservice();
                            getActivity().onBackPressed();
                        }
                    }

                });
            } else {
                // A recycled checkbox row keeps its current checked state and its listener.
                holder = (CheckboxHolder)convertView.getTag();
            }

            return convertView;
        }

        private class CheckboxHolder{
            public CheckBox cb;
        }
    }

    private class AddSchoolButtonItem extends Item{

        @Override
        public int getViewType() {
            // Shares TYPE_ITEM with SchoolItem, so the list may hand this item a recycled school
            // row.
            return TYPE_ITEM;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView) {


            if(convertView == null) {
                convertView = inflater.inflate(R.layout.listitem_add_school_button, null);
            }
            Button addSchool = (Button) convertView.findViewById(R.id.addSchool);

            // The recycled view may come from a school row, which shares this view type
            if(addSchool == null) {
                convertView = inflater.inflate(R.layout.listitem_add_school_button, null);
                addSchool = (Button) convertView.findViewById(R.id.addSchool);
            }

            // A new click listener is set on each bind and replaces any earlier one.
            addSchool.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The school search uses the first FlowService of the startup flow, and its
                    // URL, HTTP username and password are passed to SchoolDialog through the
                    // dialog's arguments.
                    FlowService service = startPush.getStartupFlow().getFlowServices().get(0);
                    Dbg.d("FindSchool", service.getServiceURL());
                    String url = service.getServiceURL();
                    String userName = service.getHttpUsername();
                    String pw = service.getHttpPassword();
                    showSchoolDialog(url, userName, pw);
                }
            });

            return convertView;
        }
    }

    private class SchoolItem extends Item{
        private School schoolItem;
        public SchoolItem(School school1){
            schoolItem = school1;
        }
        @Override
        public int getViewType() {
            // Shares TYPE_ITEM with AddSchoolButtonItem, so the list may hand this item a recycled
            // button row.
            return TYPE_ITEM;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView) {

            if(convertView == null) {
                convertView = inflater.inflate(R.layout.listitem_school_address_item, null);
            }
            TextView tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);

            // A recycled add-school button view has no tvTitle, so a school row is inflated in its
            // place.
            if(tvTitle == null) {
                convertView = inflater.inflate(R.layout.listitem_school_address_item, null);
                tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            }

            tvTitle.setText(schoolItem.getName());

            Button deleteButton = (Button) convertView.findViewById(R.id.removeSchool);
            // Each bind attaches a listener that captures this item's school, so a recycled row
            // deletes the school it currently shows.
            deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    cmApp app = (cmApp) getActivity().getApplication();
                    app.dh.removeFlowSchool(schoolItem);
                    startPush.sendData(startPush.getStartupFlow(), startPush.getFlowPos());
                    // Removal matches this exact SchoolItem instance; the selected-schools header
                    // stays in the list even after the last school is removed.
                    items.remove(SchoolItem.this);
                    adapter.notifyDataSetChanged();

                }
            });

            return convertView;
        }
    }

    private class FlowServiceAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Item getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row draws itself; the adapter only forwards the saved inflater and the recycled
            // view.
            return getItem(position).getView(inflater, convertView);
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of distinct values that getViewType returns, here TYPE_ITEM,
            // TYPE_HEADER and TYPE_PUSHTOGGLE.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).getViewType();
        }
    }


}
