/*
 * Lists a profile's past content updates, grouped under date headings with the newest date first.
 * Rows from the database helper are bucketed by their "downloaddate" string, and the bucket keys
 * are sorted by parsed date. Each bucket then becomes a heading view followed by its own
 * PreviousDownloadAdpter, all chained inside the single MergeAdapter that backs the list. Opening
 * the screen also records a page hit.
 */
package com.pelnobex.campusm.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class PreviousDownload extends Fragment {
	
	private ListView list;
	/**
	 * Chains every heading view and per-date adapter in the order initDownloadList adds them.
	 */
	private MergeAdapter adapter = new MergeAdapter();
	private cmApp app;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		View result = inflater.inflate(R.layout.fragment_predownload, null);
		
		list = (ListView)result.findViewById(R.id.lvList);
		list.setAdapter(adapter);
		
		app = (cmApp) getActivity().getApplication();
		
		initDownloadList(inflater);
		
		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE,"Previous Updates");

		return result;
	}
	
	private void initDownloadList(LayoutInflater inflater){
		DataHelper dh = app.dh;
		ArrayList<HashMap<String, String>> downloadList = dh.getLastUpdateTable(app.profileId);
		
		// Maps each date string to its rows; rows within one date keep the order
		// getLastUpdateTable returned them in.
		HashMap<String, ArrayList<HashMap<String, String>>> downloadTable = new HashMap<String, ArrayList<HashMap<String,String>>>();
		for(HashMap<String, String> tmp:downloadList){
			
			String downloadDate = tmp.get("downloaddate");
			if(downloadTable.containsKey(downloadDate)){
				ArrayList<HashMap<String, String>> currentList = downloadTable.get(downloadDate);
				currentList.add(tmp);
			}else{
				ArrayList<HashMap<String, String>> currentList = new ArrayList<HashMap<String,String>>();
				currentList.add(tmp);
				
				downloadTable.put(downloadDate, currentList);
			}
		}
		
		// HashMap keys come back in no set order, so they are sorted here before any heading is
		// built.
		String[] keyArray = downloadTable.keySet().toArray(new String[0]); 
		Arrays.sort(keyArray, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				int result = 0;
				// Parses the stored month names, e.g. "05 Mar 2014", as the services write them (UK).
				SimpleDateFormat formater = new SimpleDateFormat("dd MMM yyyy", Locale.UK);
				Calendar rightCalendar = Calendar.getInstance();
				try{
					Calendar leftCalendar = Calendar.getInstance();
					leftCalendar.setTime(formater.parse(lhs));
					rightCalendar.setTime(formater.parse(rhs));
					
					// The reversed order puts later dates first: "05 Mar 2014" against "01 Feb
					// 2014" gives -1, so March is listed above February. If either string fails to
					// parse, the exception is caught and 0 is returned, so the pair is treated as
					// equal.
					result = leftCalendar.equals(rightCalendar) ?  0 : (leftCalendar.after(rightCalendar)?-1:1);
					
				}catch(Exception e){
					e.printStackTrace();
				}
				
				return result;
			}
		});
		
		for(String key : keyArray){
			View titleView = inflater.inflate(R.layout.listitem_title, null);
			String title = "UPDATED "+key;
			SimpleDateFormat tempformat = new SimpleDateFormat("dd MMM yyyy", Locale.UK);
			
			try {
				
				// Reformats the heading date through the app's "dateFormat" setting; if the key
				// cannot be parsed, the heading keeps the raw key text.
				title = "UPDATED "+app.getDateFormat("dateFormat", tempformat.parse(key),getActivity().getBaseContext());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			title = title.toUpperCase(Locale.getDefault());
			
			TextView titleLabel = (TextView)titleView.findViewById(R.id.title);
			titleLabel.setText(title);
			
			adapter.addView(titleView);
			// Each date gets its own adapter over only that date's rows, placed directly after its
			// heading.
			adapter.addAdapter(new PreviousDownloadAdpter(getActivity(), -1, downloadTable.get(key)));
		}
	}
	
	private class PreviousDownloadAdpter extends ArrayAdapter<HashMap<String, String>>{

		private ArrayList<HashMap<String, String>> list;
		private LayoutInflater inflater;
		Context mContext;
		
		public PreviousDownloadAdpter(Context context, int resource,
				ArrayList<HashMap<String, String>> objects) {
			super(context, resource, objects);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mContext = context;
			list = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call, and convertView is not reused.
			View result = inflater.inflate(R.layout.listitem_previous_download_item, null);
			HashMap<String, String> item = list.get(position);
			
			TextView textView = (TextView)result.findViewById(R.id.item);
			
			SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.UK);
			Date displaydate = null;
			try {
				// "lastupdate" is parsed as "dd MMM yyyy HH:mm" with UK month names, then shown
				// through the app's "timeDateFormat" setting.
				displaydate = formatter.parse(item.get("lastupdate"));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			String datedisplay = app.getDateFormat("timeDateFormat",displaydate,getActivity().getBaseContext());
			String text = item.get("desc")+" "+DataHelper.getDatabaseString("Version")+" "+datedisplay;
			textView.setText(text);
			
			return result;
		}
		
		
	}

}
