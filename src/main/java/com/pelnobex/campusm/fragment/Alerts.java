/*
 * Shows the stored alerts in a list and lets the user open one or select several for deletion. The
 * items field is loaded from app.dh.getAlerts(null), and the inner adapter reads it by position,
 * so the list redraws after the field is replaced and the adapter is notified. A tap hands the
 * alert to the holding activity, and a long press starts a modal action mode offering select all,
 * unselect all and delete. Deletion happens only when online and not under a UI monkey: the
 * database and server calls run on a background thread, and the alert count is then refreshed on
 * the main thread. An update listener registered with the app reloads the list; onPause removes it
 * and onResume installs it again.
 */
package com.pelnobex.campusm.fragment;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.object.Alert;
import com.pelnobex.campusm.object.AlertUpdateListener;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.DateHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Alerts extends Fragment  {
	
	private View v;
	private ArrayList<Alert> items;
	private AlertAdapter listAdapter;
	private LayoutInflater inflater;
	private ListView alv;
	private cmApp app;
	/**
	 * onActionItemClicked compares menu item titles with these exact String objects by reference
	 * (==), so the menu has to be built from these same fields.
	 */
	private final String SELECT_ALL_MENU_TITLE = DataHelper.getDatabaseString("Select all");
	private final String UNSELECT_ALL_MENU_TITLE = DataHelper.getDatabaseString("Unselect all");
	private final String DELETE_MENI_TITLE = DataHelper.getDatabaseString("Delete");
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		v = inflater.inflate(R.layout.fragment_alerts,null);
		this.inflater = inflater;
		//get the app object
		app = (cmApp) getActivity().getApplication();
		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, DataHelper.getDatabaseString("Alerts") );	    
        
        //Get the alerts from the db
		items = app.dh.getAlerts(null);
		
		listAdapter = new AlertAdapter();
		//get the list
		alv = (ListView) v.findViewById(R.id.lvList);
		
		alv.setAdapter(listAdapter);
		alv.setOnItemClickListener(listlistener);

		//enable  multi select
		alv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		alv.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// The menu is rebuilt on each prepare. With 3 rows all checked, the first item
				// reads "Unselect all", and with 2 of 3 checked it reads "Select all".
				// onItemCheckedStateChanged invalidates the mode, so this label follows every
				// check.
				menu.clear();
				
				boolean hasSelectAll;
				if(alv.getCheckedItemCount() == alv.getCount()){
					hasSelectAll = true;
				}else{
					hasSelectAll = false;
				}
				
				menu.add(Menu.NONE,1,Menu.NONE,hasSelectAll?UNSELECT_ALL_MENU_TITLE:SELECT_ALL_MENU_TITLE);
				menu.add(Menu.NONE,2,Menu.NONE,DELETE_MENI_TITLE);
				return true;
			}
			
			@Override
			public void onDestroyActionMode(ActionMode mode) {
				
			}
			
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				// Builds the same menu as onPrepareActionMode so the first display already has the
				// right toggle label.
				menu.clear();
				
				boolean hasSelectAll;
				if(alv.getCheckedItemCount() == alv.getCount()){
					hasSelectAll = true;
				}else{
					hasSelectAll = false;
				}
				
				menu.add(Menu.NONE,1,Menu.NONE,hasSelectAll?UNSELECT_ALL_MENU_TITLE:SELECT_ALL_MENU_TITLE);
				menu.add(Menu.NONE,2,Menu.NONE,DELETE_MENI_TITLE);
				
				return true;
			}
			
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				// Branches on the title rather than on the ids 1 and 2 given to menu.add.
				if(item.getTitle() == UNSELECT_ALL_MENU_TITLE){
					//get the checklist from the listview
					SparseBooleanArray sbArray = alv.getCheckedItemPositions();
					
					for(int i=0; i<alv.getCount(); i++){
						if(sbArray.get(i))
							alv.setItemChecked(i, false);
					}
				}else if(item.getTitle() == SELECT_ALL_MENU_TITLE){
					//select all
					for(int i=0; i<alv.getCount(); i++){
						alv.setItemChecked(i, true);
					}
				}else if(item.getTitle() == DELETE_MENI_TITLE){
					//get the checklist from the listview
					SparseBooleanArray sbArray = alv.getCheckedItemPositions();
					//create temp delete list 
					ArrayList<Alert> deleteList = new ArrayList<Alert>();
					//using check box to get select items
					for(int i=0; i<alv.getCount(); i++){
						if(sbArray.get(i)){
							deleteList.add((Alert) items.get(i));
						}
					}
					
					//fire delete
					deleteAlerts(deleteList);
					
					//remove selected items from item array list
					if(NetworkHelper.isNetworkConnected(getActivity()) && !ActivityManager.isUserAMonkey()){
						for (Alert alert : deleteList) {
							items.remove(alert);
						}
					}
					//reload list and disable multi select mode
					listAdapter.notifyDataSetChanged();
					mode.finish();
				}
				alv.invalidate();
				return true;
			}
			
			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
				// Sets a title such as "2 selected"; invalidate re-runs onPrepareActionMode so the
				// select-all toggle updates.
				int selectCount = alv.getCheckedItemCount();
				
				mode.setTitle(selectCount + " selected");
				mode.invalidate();
			}
		});
		
		//set up empty view
		TextView empty = (TextView) v.findViewById(R.id.tvEmpty);
		alv.setEmptyView(empty);
		empty.setText(DataHelper.getDatabaseString("No Alerts"));
		
		//set the alert update listener for the list
		app.setAlertListUpdateListener(new AlertUpdateListener() {
			@Override
			public void onAlertUpdate() {
				Handler h = new Handler(Looper.getMainLooper());
				h.post(new Runnable(){
					public void run(){
						Dbg.i("ALERTS","onAlertUpdate called");
						items = app.dh.getAlerts(null);
						refreshList();
					}
				});
			}
		});
		
		return v;
	}
	/**
	 * Redraw the list
	 */
    public void refreshList(){
    	listAdapter.notifyDataSetChanged();
    }
    
	/**
	 * Opens the tapped alert
	 */
	private AdapterView.OnItemClickListener listlistener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long  id) {
			Bundle args = new Bundle();
			// The cast means Alert objects must be Serializable for the bundle. The activity must
			// be a FragmentHolder.
			args.putSerializable("alert", (Serializable) items.get(position));
            ((FragmentHolder)getActivity()).navigate(15,args);
		}
	};
    
    /**
     * Adapts the fragment's items field directly. Item ids are just positions.
     */
    public class AlertAdapter extends BaseAdapter
    {
    	
    	public AlertAdapter() {
    		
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
    	public View getView(int position, View convertView, ViewGroup view) {
    		final Alert alert = items.get(position);
    		AlertHolder holder;
    		if(convertView == null)
        	{
    			holder = new AlertHolder();
    			convertView = inflater.inflate(R.layout.listitem_alert,null);
    			
    			holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
    			holder.date     = (TextView) convertView.findViewById(R.id.tvDate);
    			holder.icon		= (ImageView) convertView.findViewById(R.id.ivImage);
    			
    			convertView.setTag(holder);
        	}
    		else
    		{
    			holder = (AlertHolder) convertView.getTag();
    		}
    		holder.title.setText(alert.getTitle());

    		// The stored date string is parsed with its time zone, then reformatted with the app's
    		// "timeDateFormat".
    		Calendar calendar = DateHelper.getCalFromStringIncludeTimeZone(alert.getFormattedDate());
			Date itemDate = new Date(calendar.getTimeInMillis());
    		String time = app.getDateFormat("timeDateFormat", itemDate, getActivity().getBaseContext());      
    		holder.date.setText(time);
    		
			// Both branches set the typeface style, colours and icon, so a recycled row from the
			// other read state is fully overwritten.
			if(alert.isRead()){
    			//set color to a lighter grey
    			holder.title.setTypeface(holder.title.getTypeface(), Typeface.ITALIC);
    			holder.title.setTextColor(getResources().getColor(R.color.grey_middark));
    			holder.date.setTextColor(getResources().getColor(R.color.grey_middark));
    			holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_alert_read));
    		}else{
    			//set color to black
    			holder.title.setTypeface(holder.title.getTypeface(), Typeface.BOLD);
    			holder.title.setTextColor(getResources().getColor(R.color.black));
    			holder.date.setTextColor(getResources().getColor(R.color.black));
    			holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_alert_unread));
    		}
    		
    	    return convertView;
    	}
    	
    	
    	private class AlertHolder{
    		public TextView title ;
    		public TextView date;
    		public ImageView icon;
    	}

    }

	/**
	 * For given alerts delete from device and server
	 * 
	 * @param deleteItems
	 */
	private void deleteAlerts(final ArrayList<Alert> deleteItems){	
       	// Anti monkey :P
       	if(ActivityManager.isUserAMonkey()){
    	   Dbg.e("ALERTS", "User is a UI Monkey. Do not delete alert.");
       	}else{
       		// check if phone is connected
       		if(NetworkHelper.isNetworkConnected(getActivity())){
				//send hit to insight 
				app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "DeleteAlert");
				
				//schedule the removal of alerts
				final Runnable command = new Runnable() {
					@Override
					public void run() {
						// delete from db
						app.dh.removeAlerts(deleteItems);
						//request server
						app.deleteAlerts(deleteItems);
						// refresh count of alerts
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								//UpDate the alerts count on the cloud menu item
								app.doRefreshUpdateAlertsCount();
								if(getActivity() != null)
									((FragmentHolder)getActivity()).supportInvalidateOptionsMenu();

							 }
						});
					}
				};
				
				Thread theadsch = new Thread(null, command, "DeleteAlertBackground"); 
				theadsch.start();
       		}else{
       			//display error if not connected
				new AlertDialog.Builder(getActivity())
					.setTitle(DataHelper.getDatabaseString("Not Connected"))
					.setMessage(DataHelper.getDatabaseString("You must be connected to delete alerts."))
					.setPositiveButton(DataHelper.getDatabaseString("OK"),null)
					.show();
			}
       	}
    }  
	@Override
	public void onPause() {
    	// Removing the listener stops updates from touching items while paused. Setting
    	// CHOICE_MODE_NONE also ends any open selection action mode.
    	super.onPause();
        //Remove the listener 
		app.removeAlertListListener();
		alv.setChoiceMode(ListView.CHOICE_MODE_NONE);
		//Update the alerts count on the cloud menu item
		app.doRefreshUpdateAlertsCount();
		
		((FragmentHolder)getActivity()).supportInvalidateOptionsMenu();

	}
	
    @Override
    public void onResume() {
    	super.onResume();
    	//reinstall the listener for the Alerts
    	app.setAlertListUpdateListener(new AlertUpdateListener() {
			@Override
			public void onAlertUpdate() {
				Handler h = new Handler(Looper.getMainLooper());
				h.post(new Runnable(){
					public void run(){
						Dbg.i("ALERTS","onAlertUpdate called");
						items = app.dh.getAlerts(null);
						refreshList();
					}
				});
			}
		});
    	listAdapter.notifyDataSetChanged();
    	// Restores modal multi-select, which onPause turned off.
    	alv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
    	
		((FragmentHolder)getActivity()).getSupportActionBar().setTitle(DataHelper.getDatabaseString("Alerts"));
    }

}
