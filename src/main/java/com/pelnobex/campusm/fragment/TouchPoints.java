/*
 * Shows a grid of the current profile's recent touch points, with a scan row and an overflow menu
 * that opens a help dialog. onCreateView inflates the layout and keeps the inflater for later row
 * and dialog inflation. It attaches GridAdapter, then loads the list through refreshItems before
 * wiring the listeners. GridAdapter reads the shared items field on every call, so refreshItems
 * only has to swap that list and tell the grid to rebuild. Each row shows the touch point's
 * location reference and its creation time, formatted by the app.
 */
package com.pelnobex.campusm.fragment;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelnobex.campusm.QRButtonActioner;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.recent.RecentManager;
import com.pelnobex.campusm.recent.RecentTouchPoint;

import java.util.ArrayList;
import java.util.Date;

public class TouchPoints extends Fragment{
	
	private GridView gvItems;
	private GridAdapter adapter;
	private cmApp app;
	
	private View v;
	private LayoutInflater inflater;
	/**
	 * Starts empty and is replaced, not edited, by refreshItems; GridAdapter reads this field
	 * directly rather than keeping its own copy.
	 */
	private ArrayList<RecentTouchPoint> items = new ArrayList<RecentTouchPoint>();
	private RecentManager recentManager;
	
	private PopupMenu popMenu;
	private ImageButton ibOverflow;
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		

		super.onCreateView(inflater, container, savedInstanceState);
		
		v = inflater.inflate(R.layout.fragment_touchpoints, null);
		// Kept because showHelpDialog and GridAdapter.getView inflate layouts after this method
		// has returned.
		this.inflater = inflater; 
		app = (cmApp)getActivity().getApplication();
		
		
		recentManager = app.getRecentManager();
		
		gvItems = (GridView)v.findViewById(R.id.gvItems);
		
		// The adapter is created and attached before refreshItems runs, because refreshItems calls
		// notifyDataSetInvalidated on it.
		this.adapter = new GridAdapter();
		gvItems.setAdapter(this.adapter);
		
		refreshItems();
		
		
		LinearLayout llScan = (LinearLayout) v.findViewById(R.id.llScan);
		llScan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// isUserAMonkey is true while the automated monkey test tool drives the UI, so
				// test runs do not open QRButtonActioner from this row.
				if(!ActivityManager.isUserAMonkey()){
					new QRButtonActioner(getActivity()).onClick(v);
				}
			}
		});
		
		ibOverflow = (ImageButton)v.findViewById(R.id.ibOverflow);
		ibOverflow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if(popMenu != null){
					
					popMenu.show();
				}
			}
		});
		
		// The menu is anchored to the overflow button, so it drops down from that button when the
		// button's listener calls show.
		popMenu = new PopupMenu(getActivity(),ibOverflow);
		popMenu.inflate(R.menu.touchpoint_overflow);
		
		popMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Only action_help has an action; returning true marks every item as handled,
				// including ones with no case here.
				switch(item.getItemId()){
				
					case R.id.action_help:
						showHelpDialog();
						break;
						
				}
				return true;
			}
		});
		
		
		return v;

	}
	

	private void showHelpDialog(){

		View dialogView = inflater.inflate(R.layout.dialog_help_touchpoints, null);
		
		// The title is cleared, and the only button simply dismisses the dialog.
		AlertDialog alertDialog = new AlertDialog.Builder(
				getActivity()).setView(dialogView)
		.setTitle(null)
		.setPositiveButton(R.string.generic_done, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	dialog.dismiss();
		    }
		}).create();

		alertDialog.show();
		
	}
	 

	private void refreshItems(){
		
		// Replaces the whole list, then invalidates the adapter so the grid drops its old views
		// and queries getCount and getView again.
		items = recentManager.getRecentTouchPointByProfileID(app.profileId);
		adapter.notifyDataSetInvalidated();

		// The empty-state label is visible only when the profile has no touch points.
		if(items.size() > 0){
			((TextView)v.findViewById(R.id.tvEmpty)).setVisibility(View.GONE);
		}else{
			((TextView) v.findViewById(R.id.tvEmpty)).setVisibility(View.VISIBLE);
		}
		
		
		
	}
	
	
	/**
	 * Stored in each row's tag so a recycled row can reach its child views without calling
	 * findViewById again.
	 */
	private class TouchPointHolder {
		
		public TextView title;
		public TextView date;
		public ImageView icon;
	}
	
	private class GridAdapter extends BaseAdapter {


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
			// The position doubles as the id, so ids follow list order and change whenever the
			// list is replaced.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			RecentTouchPoint item = items.get(position);
			
			TouchPointHolder holder;
			
			// A null convertView means no recycled row is available, so a new row is inflated and
			// its holder is stored in the tag; otherwise the stored holder is reused.
			if(convertView == null){
				holder = new TouchPointHolder();
				
				convertView = inflater.inflate(R.layout.listitem_touchpoint,null);
			
				holder.title = (TextView)convertView.findViewById(R.id.tvTitle);
				
				holder.date = (TextView)convertView.findViewById(R.id.tvDate);
				
				holder.icon = (ImageView) convertView.findViewById(R.id.ivIcon);
				
				convertView.setTag(holder);
				
				
			}else{
				
				holder = (TouchPointHolder)convertView.getTag();
				
			}
			 
			holder.title.setText(item.getLocRef());
			
			// getCreateDate is treated as epoch milliseconds for Date and formatted with the
			// format the app returns for timeDateFormat.
			holder.date.setText(app.getDateFormat("timeDateFormat", new Date(item.getCreateDate()), getActivity().getBaseContext()));
			
			

			return convertView;
		}

	}
}
