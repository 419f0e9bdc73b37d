/*
 * Shows push-notification settings for one flow service as a list: a push on/off checkbox and, for
 * the BINS component, the selected address with a change button. onCreateView builds the items
 * list from the fragment's arguments and the FlowServicePushNotifications helper.
 * FlowServiceAdapter hands each row's view and type to its Item. The change button passes this
 * fragment to the helper through passInterface and then calls tickbox. setPostcode, the
 * DialogCallback method, rereads the address and redraws the last row.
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

import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.councilm.helper.DialogCallback;
import com.pelnobex.councilm.helper.FlowServicePushNotifications;

import java.util.ArrayList;

public class FlowServicesDetail extends Fragment implements DialogCallback {


    ListView lvList;
    FlowServiceAdapter adapter;
    LayoutInflater inflater;
    private final int TYPE_ITEM = 0;
    private final int TYPE_HEADER = 1;
    private final int TYPE_PUSHTOGGLE = 2;
    private boolean isJob;
    String flowID;
    String flowComponent;
    FlowServicePushNotifications startPush;

    private ArrayList<Item> items;

    public FlowServicesDetail() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_flow_service_list, container, false);
        adapter = new FlowServiceAdapter();
        lvList = (ListView)view.findViewById(R.id.lvList);

        this.inflater = inflater;
        // The fragment needs arguments holding flowcomponent and flowid; isJob reads as false when
        // the key is absent.
        Bundle args = getArguments();
        flowComponent = args.getString("flowcomponent");
        flowID = args.getString("flowid");
        isJob = args.getBoolean("isJob");


        items = new ArrayList<>();

        items.add(new HeaderItem("Push Notification"));
        items.add(new CheckboxItem());
        startPush = new FlowServicePushNotifications(getActivity(),getFragmentManager(),flowID);
        // Only BINS gets the address section, which makes the list four rows with the address
        // last; other components show just the header and the checkbox.
        if ( flowComponent.contentEquals("BINS")){
            items.add(new HeaderItem(DataHelper.getDatabaseString("Selected Address")));
            // Only the first entry of the returned address array is shown.
            String[] address = startPush.getAddress();
            items.add(new NormalItem(address[0]));
        }

        lvList.setAdapter(adapter);
        return view;
    }

    @Override
    public void setPostcode(){
        // Replace the address row (always the last item) with the new address
        String[] address = startPush.getAddress();
        // Example: for BINS the list is header, checkbox, address header, address. Index 3 is
        // dropped, and a NormalItem with the new first address entry is appended in the same
        // place.
        items.remove(items.size()-1);
        items.add(new NormalItem(address[0]));
        adapter.notifyDataSetChanged();
    }

    private abstract class Item {
        public abstract View getView(LayoutInflater inflater, View convertView);
        public abstract int getViewType();
    }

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
                // Header views in this list are created only by the branch above, which always
                // sets this tag, so a recycled header carries a HeaderHolder.
                holder = (HeaderHolder)convertView.getTag();
            }
            holder.title.setText(text);
            return convertView;
        }
        private class HeaderHolder{
            public TextView title;
        }

    }

    private class NormalItem extends Item{

        String address;

        public NormalItem(String add){
            address = add;
        }

        @Override
        public int getViewType() {
            // NormalItem is the only TYPE_ITEM row in this list, so a recycled view of this type
            // always carries an ItemHolder.
            return TYPE_ITEM;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView) {
            ItemHolder holder;

            if(convertView == null) {
                holder = new ItemHolder();
                convertView = inflater.inflate(R.layout.listitem_report_address, null);
                holder.title = (TextView) convertView.findViewById(R.id.tvAddress);
                holder.changeButton = (Button) convertView.findViewById(R.id.bChangeAddress);
                // The listener is attached only when the row is first inflated. It acts through
                // the fragment's fields rather than this item's address, so it still works after
                // the view is recycled.
                holder.changeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This fragment, a DialogCallback, is handed to the helper before tickbox
                        // runs with true as its last argument.
                        startPush.passInterface(FlowServicesDetail.this);
                        startPush.tickbox(flowComponent,startPush.getStartupFlow(),startPush.getFlowPos(),true);
                    }
                });
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder)convertView.getTag();
            }
            holder.title.setText(address);
            return convertView;
        }

        private class ItemHolder{
            public TextView title;
            public Button changeButton;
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
            checkboxHolder holder;

            if(convertView == null) {
                holder = new checkboxHolder();
                convertView = inflater.inflate(R.layout.listitem_startupflow_item, null);
                holder.cb = (CheckBox) convertView.findViewById(R.id.cbPush);

                // Set before the listener is attached, so the starting check does not call
                // tickbox.
                holder.cb.setChecked(true);

                convertView.setTag(holder);

                holder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Rechecking calls tickbox with false; unchecking switches the service off
                        // and leaves the screen through the activity's back handling.
                        if (isChecked){
                            startPush.tickbox(flowComponent,startPush.getStartupFlow(),startPush.getFlowPos(),false);
                        } else {
                            startPush.switchoffservice();
                            getActivity().onBackPressed();
                        }
                    }

                });
            } else {
                holder = (checkboxHolder)convertView.getTag();
            }

            return convertView;
        }

        private class checkboxHolder{
            public CheckBox cb;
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
            return getItem(position).getView(inflater, convertView);
        }

        @Override
        public int getViewTypeCount() {
            // Must match the three view type ids, 0 to 2, that getViewType returns.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).getViewType();
        }
    }
}
