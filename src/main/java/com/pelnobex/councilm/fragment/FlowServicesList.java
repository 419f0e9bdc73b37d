/*
 * Lists the current profile's startup flows as push-notification rows under an "Include" header
 * and a "Do Not Include" header. Each onResume starts a GetFlows task, which reads the flows from
 * app.dh on a background thread and builds header and row items. On the UI thread the task then
 * swaps those into the items and startupFlows fields and redraws the list. Tapping a row hands
 * that flow's id and native component to the holder activity for navigation. Ticking a row's
 * checkbox sends the flow through FlowServicePushNotifications and reloads the list. The adapter
 * and both listeners read items and startupFlows, which GetFlows alone replaces after they are
 * first set.
 */
package com.pelnobex.councilm.fragment;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.councilm.helper.DialogCallback;
import com.pelnobex.councilm.helper.FlowServicePushNotifications;
import com.pelnobex.councilm.helper.FlowServiceSubmitter;
import com.pelnobex.councilm.object.FlowService;
import com.pelnobex.councilm.object.StartupFlow;

import java.util.ArrayList;
import java.util.List;

public class FlowServicesList extends Fragment implements DialogCallback{
	private View v;
	private SharedPreferences sp;
	private SharedPreferences.Editor spEdit;
	private FlowServiceSubmitter submitter;
	private cmApp app;
	/**
	 * Flows from the last completed load; the checkbox listener searches it to find the index it
	 * passes to tickbox.
	 */
	private ArrayList<StartupFlow> startupFlows = new ArrayList<StartupFlow>();
	private FlowServiceAdapter adapter;
	private ListView lvList;
	/**
	 * Rows in display order, headers included. It is swapped whole by GetFlows.onPostExecute
	 * rather than edited, so the adapter always reads a finished list.
	 */
	private ArrayList<Item> items = new ArrayList<Item>();
	/**
	 * TYPE_ITEM and TYPE_HEADER must stay within 0 to getViewTypeCount() - 1, which BaseAdapter
	 * needs for view recycling.
	 */
	private final int TYPE_ITEM = 0;
	private final int TYPE_HEADER = 1;
	private LayoutInflater inflater;
	private ProgressBar pbLoading;
	private String[] holdServiceStuff = new String[3];
	private List<CheckBox> mCheckbox;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		this.inflater = inflater;
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		v = inflater.inflate(R.layout.fragment_flow_service_list, container, false);
		submitter = new FlowServiceSubmitter(getActivity());
		lvList = (ListView) v.findViewById(R.id.lvList);
		pbLoading = (ProgressBar) v.findViewById(R.id.pbLoading);
		sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		spEdit = sp.edit();
		// The adapter starts empty; rows appear once the GetFlows started in onResume completes.
		adapter = new FlowServiceAdapter();
		lvList.setAdapter(adapter);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	
	        @Override
	        public void onItemClick(AdapterView<?> parent, final View view,
	                int position, long id) {
	        	
	        	// Header rows ignore taps; only ListItem rows navigate.
	        	if(items.get(position) instanceof ListItem){
	        		ListItem it = (ListItem) items.get(position);
	        		// The component goes under "flowcomponent", the same key FlowWrapper reads its
	        		// component from.
	        		String flowid = it.getService().getReleatedStartupFlow().getFlowId();
	        		Bundle bundle = new Bundle();
	        		bundle.putString("flowcomponent", it.getService().getReleatedStartupFlow().getNativeComponent());
	        		bundle.putString("flowid", flowid);
	        		Dbg.d("flowID", it.getService().getReleatedStartupFlow().getNativeComponent());
	        		// Both comparisons ignore case and need a non-null native component. SCHOOLS
	        		// goes to one destination; JOBS and every other component go to another, with
	        		// JOBS told apart only by isJob.
	        		if(it.getService().getReleatedStartupFlow().getNativeComponent().equalsIgnoreCase("SCHOOLS")){
	        			((FragmentHolder)getActivity()).navigate(35, bundle);
	        		}
	        		else{
	        			if((it.getService().getReleatedStartupFlow().getNativeComponent().equalsIgnoreCase("JOBS"))){
		        			  bundle.putBoolean("isJob", true);
		   				   	  ((FragmentHolder)getActivity()).navigate(34, bundle);
		        		}
		        		else{
		        			((FragmentHolder)getActivity()).navigate(34, bundle);
		        		}
	        		}
	        	}
	        }
	    });
		
		// GetFlows reads app.dh and app.profileId, so app must be set before onResume runs the
		// first load.
		app = (cmApp) getActivity().getApplication();
		
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		((FragmentHolder)getActivity()).getSupportActionBar().setTitle(DataHelper.getDatabaseString("Push Notifications"));
		DataHelper.getDatabaseString("");
		// A new task is created each time because an AsyncTask instance runs only once. Reloading
		// on each resume picks up changes made on screens opened from this list.
		GetFlows g = new GetFlows();
		g.execute();
	}
	
	
	/**
	 * Count, rows and types all follow whichever items list GetFlows installed last.
	 */
	private class FlowServiceAdapter extends BaseAdapter{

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
			// Each Item binds its own view; the adapter only forwards the recycled convertView.
			return getItem(position).getView(inflater, convertView);
		}
		
		@Override
		public int getViewTypeCount() {
			// ListView hands a row only a convertView of its own type, so a ListItem never
			// receives a header layout.
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			return getItem(position).getViewType();
		}
	}
	
	/**
	 * Loads the flows in the background, groups them by whether their service is on, and installs
	 * the result as the list's data.
	 */
	private class GetFlows extends AsyncTask<Void, Void, Void>{
		private ArrayList<StartupFlow> loadedFlows;
		private ArrayList<Item> loadedItems = new ArrayList<Item>();
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The list is hidden during the load, so stale rows cannot be tapped while it runs.
			pbLoading.setVisibility(View.VISIBLE);
			lvList.setVisibility(View.GONE);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread, so it builds its own lists; onPostExecute hands them to the
			// adapter and the checkbox listener on the UI thread.
			loadedFlows = app.dh.getStartupFlowsWithId(app.profileId);
			// With no flows, loadedItems stays empty, so the list shows no rows.
			if(loadedFlows.size() > 0){
				ArrayList<Item> on = new ArrayList<Item>();
				ArrayList<Item> off = new ArrayList<Item>();
				
				for(StartupFlow flow : loadedFlows){
					// An OTHERSERVICES flow gives one row per service, titled by that service's
					// description, and each row still refers to the whole flow. For example, three
					// services with two on give two Include rows and one Do Not Include row.
					if(flow.getNativeComponent().equals("OTHERSERVICES")){
						if(flow.getFlowServices() != null){
							for(FlowService service : flow.getFlowServices()){
								ListItem newLi = new ListItem(
										new ServiceEncapsulator(
												service.getDescription(), 
												flow
												)
										);
								if(service.isOn()){
									on.add(newLi);
								} else {
									off.add(newLi);
								}
							}
						}
					} 
					
					else{
						// Any other flow gives a single row titled by its menu description and
						// placed by its first service. This needs a non-null, non-empty service
						// list.
						ListItem newLi = new ListItem(
								new ServiceEncapsulator(
										flow.getMenuDescription(), 
										flow
										)
								);
						if(flow.getFlowServices().get(0).isOn()){
							on.add(newLi);
						} else {
							off.add(newLi);
						}
					}
				}
				
				loadedItems.clear();
				// The order is the Include header, the on rows, the Do Not Include header, then
				// the off rows. Both headers appear even when a group is empty.
				loadedItems.add(new HeaderItem(DataHelper.getDatabaseString("Include")));
				
				for(Item i : on){
					loadedItems.add(i);
				}
				loadedItems.add(new HeaderItem(DataHelper.getDatabaseString("Do Not Include")));
				for(Item i : off){
					loadedItems.add(i);
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Both fields are assigned here on the UI thread, so the adapter never reads a list
			// that is still being built.
			startupFlows = loadedFlows;
			items = loadedItems;
			adapter.notifyDataSetInvalidated();
			pbLoading.setVisibility(View.GONE);
			lvList.setVisibility(View.VISIBLE);
		}
	}
	
	

	/**
	 * A list row knows its own view type and builds or rebinds its own view.
	 */
	private abstract class Item{
		public abstract int getViewType();
		public abstract View getView(LayoutInflater inflater, View convertView);
	}
	
	private class ListItem extends Item{
		
		private ServiceEncapsulator service;
		
		public ListItem(ServiceEncapsulator service) {
			this.service = service;
		}

		@Override
		public int getViewType() {
			return TYPE_ITEM;
		}

		/**
		 * The holder belongs to this item and points at whichever view it bound last.
		 */
		ItemHolder holder;
		@Override
		public View getView(LayoutInflater inflater, View convertView) {
		if (convertView == null) {
				holder = new ItemHolder();
				convertView = inflater.inflate(R.layout.listitem_startupflow_item, null);
			} else {
				// A recycled view brings back the holder stored in its tag; the view lookups below
				// run in both branches.
				holder = (ItemHolder) convertView.getTag();
			}

			holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.checkbox = (CheckBox) convertView.findViewById(R.id.cbPush);
			holder.llCheckbox = (LinearLayout)convertView.findViewById(R.id.llPushCheckbox);
			
			final StartupFlow flow = service.getReleatedStartupFlow();
			// An OTHERSERVICES row shows or hides its checkbox by its own service, the one whose
			// description is the row's title; any other row by its flow's first service.
			FlowService shownService = flow.getFlowServices().get(0);
			for(FlowService flowService : flow.getFlowServices()){
				if(flow.getNativeComponent().equals("OTHERSERVICES") && TextUtils.equals(flowService.getDescription(), service.getTitle())){
					shownService = flowService;
				}
			}
			final FlowService rowService = shownService;
			// A service that is on hides the checkbox. One that is off shows the box unchecked and
			// waits for a tick.
			if(rowService.isOn()){
				holder.llCheckbox.setVisibility(View.GONE);
			} else {
				holder.llCheckbox.setVisibility(View.VISIBLE);
				// The box is cleared before the new listener is set. A recycled view's old
				// listener sees false and does nothing.
				holder.checkbox.setChecked(false);
				holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Only a tick acts; unticking is ignored.
						if(isChecked){
							holder.llCheckbox.setVisibility(View.GONE);
							// Finds the last loaded flow whose id equals this flow's id; when
							// nothing matches, position stays 0.
							int position = 0;
							for(int i = 0 ; i < startupFlows.size() ; i ++){
								if(TextUtils.equals(startupFlows.get(i).getFlowId(), flow.getFlowId())){
									position = i;
								}
							}
							// This fragment is handed over as the DialogCallback; setPostcode
							// below reloads the list.
							FlowServicePushNotifications fs = new FlowServicePushNotifications(getActivity(), getChildFragmentManager(), flow.getFlowId());
							fs.passInterface(FlowServicesList.this);
							// An OTHERSERVICES row is one service of its flow: that service is
							// switched on before the flow is sent.
							if(flow.getNativeComponent().equals("OTHERSERVICES")){
								rowService.setOn(true);
							}
							// position is the index of the last flow in startupFlows with a
							// matching id, or 0 when none matches.
							fs.tickbox(flow.getNativeComponent(), flow, position, false);
							// The reload starts as soon as tickbox returns and reads the flows
							// from app.dh again.
							GetFlows g = new GetFlows();
							g.execute();
						}
						
					}
				});
			}
			// The tag is set in both branches, so the next time this view is recycled its holder
			// is found.
			convertView.setTag(holder);
			
			holder.title.setText(service.getTitle());
			
			return convertView;
		}

		public ServiceEncapsulator getService() {
			return service;
		}


		private class ItemHolder{
			public TextView title;
			public CheckBox checkbox;
			public LinearLayout llCheckbox;
		}
	};
	
	private class HeaderItem extends Item{
		private String title = "";
		public HeaderItem(String title) {
			this.title = title;
		}
		@Override
		public int getViewType() {
			return TYPE_HEADER;
		}
		HeaderHolder holder;
		@Override
		public View getView(LayoutInflater inflater, View convertView) {
			if(convertView == null){
				holder = new HeaderHolder();
				// The title view is looked up only when a header view is first inflated; recycled
				// headers reuse the one found then.
				convertView = inflater.inflate(R.layout.listitem_reportit_header, null);
				holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
				convertView.setTag(holder);
			} else {
				holder = (HeaderHolder) convertView.getTag();
			}
			
			holder.title.setText(title);
			return convertView;
		}
		private class HeaderHolder{
			public TextView title;
		}
	}
	
	
	
	/**
	 * Pairs a row's title with its flow. For OTHERSERVICES rows, getView matches the title back to
	 * a service description to pick the row's service.
	 */
	private class ServiceEncapsulator{
		private String title;
		private StartupFlow releatedStartupFlow;
		private boolean on;
		public ServiceEncapsulator(String title, StartupFlow servicesFlow){
			this.title = title;
			this.releatedStartupFlow = servicesFlow;
		}
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public StartupFlow getReleatedStartupFlow() {
			return releatedStartupFlow;
		}
		public void setReleatedStartupFlow(StartupFlow releatedStartupFlow) {
			this.releatedStartupFlow = releatedStartupFlow;
		}
		public boolean isOn() {
			return on;
		}
		public void setOn(boolean on) {
			this.on = on;
		}
	}

	@Override
	public void setPostcode() {
		GetFlows c = new GetFlows();
		c.execute();
		
	}
	
}
