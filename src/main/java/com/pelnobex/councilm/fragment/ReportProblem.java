/*
 * Shows report categories as a sectioned list and opens the action of a tapped entry. onCreateView
 * wires the list and adapter, then starts GetReportData, which hides the list behind a progress
 * bar while sortListItems flattens each category into a header row followed by one row per entry.
 * The adapter and the click handler both read listItems by position, so that list is the state
 * shared by the loader, the adapter and the click handler. A tapped entry's type string decides
 * whether a dialog opens, the holder activity navigates to its link, or its link is parsed into an
 * action.
 */
package com.pelnobex.councilm.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.councilm.dialog.ReportItDialog;
import com.pelnobex.councilm.object.ReportItCategory;
import com.pelnobex.councilm.object.ReportItEntry;

import java.util.ArrayList;

public class ReportProblem extends Fragment {
	private cmApp app;
	private LayoutInflater inflater;
	/**
	 * Mixes HeaderItem and ListItem rows in display order, so an index here is also the ListView
	 * position.
	 */
	private ArrayList<Item> listItems = new ArrayList<ReportProblem.Item>();
	private View v;
	private ProgressBar pbLoading;
	private ListView lvList;
	private ReportCategoryAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		this.inflater = inflater;
		v = inflater.inflate(R.layout.fragment_reportit, null);
		pbLoading = (ProgressBar) v.findViewById(R.id.pbLoading);
		lvList = (ListView) v.findViewById(R.id.lvList);
		adapter = new ReportCategoryAdapter();
		lvList.setAdapter(adapter);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				Item getItem = listItems.get(position);
				// Header rows are ignored; only entry rows react to a tap.
				if (getItem instanceof ListItem) {
					ListItem item = (ListItem) getItem;
					Dbg.e("REPORTIT", "Item type: " + item.getEntry().getType());
					// The type checks are separate ifs, but a type string can equal at most one of
					// them, so at most one branch runs and any other type does nothing.
					if (item.getEntry().getType().equals("NATIVE")) {
						ReportItDialog dialog = new ReportItDialog();
						// Back presses and outside touches do not cancel this dialog.
						dialog.setCancelable(false);
						dialog.setReportEntry(item.getEntry());
						dialog.show(getChildFragmentManager(), "_REPORTIT");
					}

					if (item.getEntry().getType().equals("LINK")) {
						Bundle args = new Bundle();
						// The entry's link is passed to the holder's navigate call in the
						// arguments, under the key "url".
						args.putString("url", item.getEntry().getLink());
						((FragmentHolder) getActivity()).navigate(17, args);
					}
					
					if (item.getEntry().getType().equals("AEK")) {
						ActionBroker ab = new ActionBroker(getActivity());
						// The link is parsed into an action instance that the holder activity then
						// performs.
						ActionBroker.ActionInstance act = ab.parseUrlAction(item.getEntry().getLink(), false);
						((FragmentHolder) getActivity()).performAction(act);
					}
				}
			}

		});
		app = (cmApp) getActivity().getApplication();
		GetReportData asyncDataGet = new GetReportData();
		asyncDataGet.execute();
		// The fragment instance is retained across configuration changes, so fields such as
		// listItems outlive the view.
		setRetainInstance(true);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		((FragmentHolder) getActivity()).getSupportActionBar().setTitle("Report It");
	}

	/**
	 * Clearing first means a repeated call rebuilds rather than duplicates rows. For two
	 * categories with 2 and 1 entries the result is 5 rows: header, entry, entry, header, entry.
	 */
	private void sortListItems() {
		listItems.clear();
		ArrayList<ReportItCategory> reportCategories = app.dh
				.getReportCategories(app.profileId);
		for (ReportItCategory category : reportCategories) {
			listItems.add(new HeaderItem(category.getDescription()));
			for (ReportItEntry entry : category.getEntries()) {
				listItems.add(new ListItem(entry));
			}
		}
	}

	/**
	 * Each subclass reports its view type and builds or reuses its own row view.
	 */
	private abstract class Item {
		public abstract int getViewType();

		public abstract View getView(LayoutInflater inflater, View convertView);
	}

	private class HeaderItem extends Item {

		private String title;

		private HeaderItem(String title) {
			this.title = title;
		}

		@Override
		public int getViewType() {
			return 0;
		}

		@Override
		public View getView(LayoutInflater inflater, View convertView) {
			HeaderHolder holder;
			// With no recycled view a row is inflated and its holder stored as the tag; the
			// ListView only hands back a view of the same type, so the later tag cast matches.
			if (convertView == null) {
				holder = new HeaderHolder();
				convertView = inflater.inflate(
						R.layout.listitem_reportit_header, null);
				holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
				convertView.setTag(holder);
			} else {
				holder = (HeaderHolder) convertView.getTag();
			}

			holder.title.setText(title);

			return convertView;
		}

		private class HeaderHolder {
			public TextView title;
		}
	}

	private class ListItem extends Item {

		private ReportItEntry entry;

		public ListItem(ReportItEntry entry) {
			this.entry = entry;
		}

		@Override
		public int getViewType() {
			return 1;
		}

		@Override
		public View getView(LayoutInflater inflater, View convertView) {
			ListHolder holder;
			if (convertView == null) {
				holder = new ListHolder();
				convertView = inflater.inflate(
						R.layout.listitem_reportit_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
				convertView.setTag(holder);
			} else {
				holder = (ListHolder) convertView.getTag();
			}

			holder.title.setText(entry.getDescription());

			return convertView;
		}

		private class ListHolder {

			private TextView title;
		}

		public ReportItEntry getEntry() {
			return entry;
		}

		public void setEntry(ReportItEntry entry) {
			this.entry = entry;
		}

	}

	private class ReportCategoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return listItems.size();
		}

		@Override
		public Object getItem(int arg0) {
			return listItems.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// Row ids are simply positions.
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Item item = listItems.get(position);
			return item.getView(inflater, convertView);
		}

		@Override
		public int getItemViewType(int position) {
			return listItems.get(position).getViewType();
		}

		@Override
		public int getViewTypeCount() {
			// Header rows are type 0 and entry rows type 1, so the count of 2 must stay above the
			// largest type for recycling to pick matching layouts.
			return 2;
		}
	}

	private class GetReportData extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The list stays hidden while loading and reappears in onPostExecute.
			pbLoading.setVisibility(View.VISIBLE);
			lvList.setVisibility(View.GONE);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			sortListItems();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The list is built again on the UI thread right before the adapter is told to redraw
			// every row.
			sortListItems();
			adapter.notifyDataSetInvalidated();
			pbLoading.setVisibility(View.GONE);
			lvList.setVisibility(View.VISIBLE);
		}
	}
}
