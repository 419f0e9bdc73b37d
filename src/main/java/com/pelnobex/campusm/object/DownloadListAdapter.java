/*
 * Builds one row view for each string in the list, choosing the layout by comparing the item with
 * the label constants: an "up to date" row, a "view previous updates" row, or a download row for
 * any other label. The constructor parses four last-updated values from the application's
 * startupData into a map keyed by the same labels, so a download row finds its date by its own
 * title. Each time a download row is built, a download flag on cmApp is checked, and while it
 * reads true a spinner replaces the row's icon.
 */
package com.pelnobex.campusm.object;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.DateHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class DownloadListAdapter extends ArrayAdapter<String>
{
	private ArrayList<String> items;
	private Activity activity;
	private static LayoutInflater inflater = null;
	/**
	 * Each label is both the text shown in its row and the key into lastDownloadMapping, so list
	 * items must be these exact strings for getView to match them.
	 */
	public final static String LASTDOWNLOAD_MAPS_KEY = DataHelper.getDatabaseString("Maps");
	public final static String LASTDOWNLOAD_LOCATION_KEY = DataHelper.getDatabaseString("Locations");
	public final static String LASTDOWNLOAD_POCKETGUIDE_KEY = DataHelper.getDatabaseString("PocketGuide");
	public final static String LASTDOWNLOAD_RESOURCES_KEY = DataHelper.getDatabaseString("Resources");
	public final static String UP_TO_DATE_KEY = DataHelper.getDatabaseString("App is up to date");
	public final static String VIEW_PREVIOUS_UPDATES = DataHelper.getDatabaseString("View Previous Updates");
	private cmApp app;
	/**
	 * Filled only in the constructor, so rows show the dates that startupData held when this
	 * adapter was created.
	 */
	private HashMap<String, Calendar> lastDownloadMapping = new HashMap<String, Calendar>();
	public DownloadListAdapter(Context context, int textViewResourceId, Activity a, ArrayList<String> items)
	{
		super(context, textViewResourceId, items);
		this.items = items;
		this.activity = a;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.app = (cmApp) this.activity.getApplication();
		// Each raw startup value is parsed by DateHelper.getCalFromString. Maps and Locations keep
		// separate dates even though getView ties both rows to one downloading flag.
		this.lastDownloadMapping.put(LASTDOWNLOAD_MAPS_KEY, DateHelper.getCalFromString(this.app.startupData.get("latestMapsLastUpdated")));
		this.lastDownloadMapping.put(LASTDOWNLOAD_LOCATION_KEY, DateHelper.getCalFromString(this.app.startupData.get("latestLocationsLastUpdated")));
		this.lastDownloadMapping.put(LASTDOWNLOAD_POCKETGUIDE_KEY, DateHelper.getCalFromString(this.app.startupData.get("latestPocketGuideLastUpdated")));
		this.lastDownloadMapping.put(LASTDOWNLOAD_RESOURCES_KEY, DateHelper.getCalFromString(this.app.startupData.get("resourcesLastUpdated")));
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = null;
		final String item = items.get(position);
		// The two fixed labels are tested first, and every item matching neither becomes a
		// download row.
		if(item.equals(UP_TO_DATE_KEY))
		{
			v = inflater.inflate(R.layout.listitem_up_to_date, null);
			TextView tvUpToDate = (TextView) v.findViewById(R.id.up_to_date);
			tvUpToDate.setText(UP_TO_DATE_KEY);
			v.setClickable(false);
		}
		else if (item.equals(VIEW_PREVIOUS_UPDATES))
		{
			v = inflater.inflate(R.layout.listitem_view_previous_update, null);
			TextView tvViewPreUpdate = (TextView) v.findViewById(R.id.view_pre_update);
			tvViewPreUpdate.setText(VIEW_PREVIOUS_UPDATES);
		}
		else
		{
			v = inflater.inflate(R.layout.listitem_download, null);

			TextView tbTitle = (TextView) v.findViewById(R.id.tvTitle);
			TextView tvVersion = (TextView) v.findViewById(R.id.tvVersion);
			ImageView ibIcon = (ImageView) v.findViewById(R.id.ibIcon);
			ProgressBar spinner = (ProgressBar) v.findViewById(R.id.spinner);

			/* Check for download in progress */
			if (item.equals(LASTDOWNLOAD_MAPS_KEY) || item.equals(LASTDOWNLOAD_LOCATION_KEY))
			{
				if (cmApp.locDownloading.isDownloading())
				{
					ibIcon.setVisibility(View.GONE);
					spinner.setVisibility(View.VISIBLE);
				}
			}
			else if (item.equals(LASTDOWNLOAD_POCKETGUIDE_KEY))
			{
				if (cmApp.pgDownloading.isDownloading())
				{
					ibIcon.setVisibility(View.GONE);
					spinner.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				// Any label other than Maps, Locations or PocketGuide, Resources included, is tied
				// to the resource download flag.
				if (cmApp.resourceDownloading.isDownloading())
				{
					ibIcon.setVisibility(View.GONE);
					spinner.setVisibility(View.VISIBLE);
				}
			}

			tbTitle.setText(item);

			// The date is looked up by the row title, so the title must be one of the four keys
			// stored by the constructor. The Calendar is formatted with the app's timeDateFormat
			// pattern, and "Version " is put in front of the result.
			String strVersion = this.app.getDateFormat("timeDateFormat", lastDownloadMapping.get(item).getTime(), this.activity.getBaseContext());

			strVersion = "Version " + strVersion;
			tvVersion.setText(strVersion);
		}
		return v;
	}
}
