/*
 * Shows the user's alert subscriptions as a checkbox list grouped under headers, and sends the
 * edited choices back to the campusM web service. onCreateView sets up the list and starts a
 * worker thread running getProfileAlertSubscriptions, which fills notificationDataList with the
 * response maps and posts header and item rows to the UI thread. Each checkbox writes "true" or
 * "false" into the same subscription map it displays, so updateProfileAlertSubscriptions builds
 * its request straight from notificationDataList. The Done action runs that update on another
 * thread and then goes back unless the service reports a fault or an error status.
 */
package com.pelnobex.campusm.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class SettingsNotifications extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private cmApp app;
	private Handler handler;
	private LayoutInflater inflater = null;
	/**
	 * Subscription group maps from the last successful load. ListItem rows and checkbox tags point
	 * at the nested maps inside it, so edits made in the list reach it directly; it stays null
	 * until a response arrives.
	 */
	private ArrayList<Object> notificationDataList;
	private View v;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		v = inflater.inflate(R.layout.fragment_notifications,null);
		this.inflater = inflater;
		handler = new Handler();
		app = (cmApp)getActivity().getApplication();

		// The items field outlives the view, so it is emptied here to keep a recreated view from
		// showing the rows of an earlier load twice.
		items.clear();
		
		TextView message = (TextView)v.findViewById(R.id.message);
		message.setText("");
		// The startup message is shown only when present and non-empty; otherwise the next check
		// hides the view.
		if(app.startupData!=null && app.startupData.containsKey("receiveAlertsMessage") && app.startupData.get("receiveAlertsMessage")!=null && !app.startupData.get("receiveAlertsMessage").equals("")) {
			message.setText(app.startupData.get("receiveAlertsMessage"));
		}
		if(message.getText().equals("")) message.setVisibility(View.GONE);
		
		// The layout id is -1 because NotificationAdapter overrides getView and inflates each row
		// itself.
		adapter = new NotificationAdapter(getActivity(),-1,items);
		notificationList = (ListView)v.findViewById(R.id.profilenotificationslist);
		notificationList.setAdapter(adapter);
		notificationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> ad, View v, int index, long arg3) {
				// Tapping anywhere on a row toggles its checkbox, which in turn fires
				// onCheckedChanged and updates the subscription map. Header rows have no such
				// checkbox, so box is null and nothing happens.
				CheckBox box = (CheckBox)v.findViewById(R.id.subscrtiption);
				if(box!=null){
					box.setChecked(!box.isChecked());
				}
			}
		});
		// The worker thread dismisses this dialog through the waitingDialog field when the load
		// ends or fails.
		waitingDialog = ProgressDialog.show(getActivity(),
				DataHelper.getDatabaseString("Please wait..."),
				DataHelper.getDatabaseString("Loading ..."), true);
		// The network call runs off the UI thread; its results come back through handler posts.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				getProfileAlertSubscriptions();
			}
		}
		);
		t.start();
		
		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Alert Settings");
		return v;
	}

	public void onResume() {
		super.onResume();
		// Installs Done and Discard buttons on the host activity while the fragment is visible;
		// onPause restores the normal bar. The host must be a FragmentHolder, or the cast fails.
		View.OnClickListener doneAction = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateNotificationSettings();
			}
		};
		View.OnClickListener discardAction = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		};
		((FragmentHolder)getActivity()).setDoneDiscardActionBar(doneAction, discardAction);
	}
	
	public void onPause() {
		super.onPause();
		((FragmentHolder)getActivity()).resetActionBar();
	}


	private ProgressDialog waitingDialog = null;
	private NotificationAdapter adapter;
	private ListView notificationList = null;

	/**
	 * Runs on a worker thread. Sends a retrieveAlertSubscriptions element in the campusM namespace
	 * with personId and password children to baseURL + "/retrieveAlertSubscriptions".
	 */
	private void getProfileAlertSubscriptions(){
		try{
			ServiceConnect sc = new ServiceConnect();
			Document document = DocumentHelper.createDocument();
			Namespace ns = new Namespace("","http://campusm.gw.com/campusm");
			QName qn = new QName("retrieveAlertSubscriptions", ns);

			Element root = document.addElement(qn);
			NetworkHelper.createdom4jElementWithContent(root,"personId",app.personId);
			NetworkHelper.createdom4jElementWithContent(root,"password",app.password);

			sc.app = app;
			sc.dom4jpayload = document;
			sc.url = app.defaults.getProperty("baseURL")+"/retrieveAlertSubscriptions";

			final HashMap<String,Object> serviceResults = sc.callService(); 
			// A SOAP fault is shown in a dialog and no rows are added.
			if(serviceResults.get("faultstring")!=null){
				handler.post(new Runnable() {
					@Override
					public void run() {
						try{
							new AlertDialog.Builder(getActivity())
							.setMessage((String) serviceResults.get("faultstring"))
							.setPositiveButton(DataHelper.getDatabaseString("OK"),null)
							.show();
						}
						catch(Exception e){e.printStackTrace();}
					}
				});
			}
			else {
				if(serviceResults.get("retrieveAlertSubscriptionsResponse")!=null){
					notificationDataList = new ArrayList<Object>();
					final ArrayList<Item> rows = new ArrayList<Item>();
					Object response = ((HashMap<Object,Object>)serviceResults.get("retrieveAlertSubscriptionsResponse")).get("alertSubscriptionGroups");
					// alertSubscriptionGroups arrives as a list for several groups, or as a map
					// whose alertSubscriptionGroup entry is put into a one-element list. Any other
					// type leaves the list empty, so no rows appear.
					if(response instanceof ArrayList) {
						notificationDataList = (ArrayList<Object>)response; 
					}
					else if(response instanceof HashMap) {
						notificationDataList.add( ((HashMap<Object,Object>)response).get("alertSubscriptionGroup"));
					}

					// Example: two groups, the first holding three subscriptions and the second
					// one, yield header, 3 items, header, 1 item, for six rows.
					for(int i=0; i < notificationDataList.size(); i++) {
						HashMap<Object,Object> item = ((HashMap<Object,Object>) notificationDataList.get(i));
						ArrayList<Object> subscriptionList = new ArrayList<Object>();

						if(item.get("alertSubscriptions") instanceof ArrayList) {
							subscriptionList = (ArrayList<Object>)item.get("alertSubscriptions");
						}
						else if (item.get("alertSubscriptions") instanceof HashMap) {
							subscriptionList.add( ((HashMap<Object,Object>)item.get("alertSubscriptions")).get("alertSubscription"));
						}
						rows.add(new ListHeader((String)item.get("description")));
						for(Object o:subscriptionList) {
							// ListItem keeps a reference to this map rather than a copy, which is
							// how checkbox changes reach the update request.
							rows.add(new ListItem((HashMap<String, Object>) o));
						}
					}
					// The rows were built on the worker thread, and they are added to the adapter's
					// list and the adapter is notified on the UI thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							items.addAll(rows);
							adapter.notifyDataSetChanged();
						}
					});
				}
			}

			// The dialog is dismissed after both a fault and a success, and the catch below
			// dismisses it too.
			waitingDialog.dismiss();

		} catch(Exception e) {
			e.printStackTrace();
			waitingDialog.dismiss();
			showErrorMessage(e.getMessage());

		}
	}

	/**
	 * Flattens the subscriptions of all groups into a single alertSubscriptions element, each
	 * entry with id, description and subscribed strings; group boundaries are not sent.
	 */
	private void updateProfileAlertSubscriptions(boolean destroyFragmentAfter){
		try{
			ServiceConnect sc = new ServiceConnect();
			Document document = DocumentHelper.createDocument();
			Namespace ns = new Namespace("","http://campusm.gw.com/campusm");
			QName qn = new QName("updateAlertSubscriptions", ns);

			Element root = document.addElement(qn);
			NetworkHelper.createdom4jElementWithContent(root,"personId",app.personId);
			NetworkHelper.createdom4jElementWithContent(root,"password",app.password);

			Element alertSubscriptions = root.addElement("alertSubscriptions");
			for(int i=0; i < notificationDataList.size(); i++) {
				HashMap<Object,Object> item = ((HashMap<Object,Object>) notificationDataList.get(i));
				ArrayList<Object> subscriptionList = new ArrayList<Object>();

				// Uses the same list-or-single-map handling as the load, so both see the same
				// subscriptions.
				if(item.get("alertSubscriptions") instanceof ArrayList) {
					subscriptionList = (ArrayList<Object>)item.get("alertSubscriptions");
				}
				else if (item.get("alertSubscriptions") instanceof HashMap) {
					subscriptionList.add( ((HashMap<Object,Object>)item.get("alertSubscriptions")).get("alertSubscription"));
				}
				for(int j=0; j < subscriptionList.size(); j++) {
					HashMap<String,Object> subscription = ((HashMap<String,Object>) subscriptionList.get(j));
					Element alertSubscription  = alertSubscriptions.addElement("alertSubscription");
					NetworkHelper.createdom4jElementWithContent(alertSubscription,"id",(String)subscription.get("id"));
					NetworkHelper.createdom4jElementWithContent(alertSubscription,"description",(String)subscription.get("description"));
					// After a toggle this holds "true" or "false"; untouched rows send the string
					// the server returned.
					NetworkHelper.createdom4jElementWithContent(alertSubscription,"subscribed",(String)subscription.get("subscribed"));
				}
			}

			sc.app = app;
			sc.dom4jpayload = document;
			sc.url = app.defaults.getProperty("baseURL")+"/updateAlertSubscriptions";

			HashMap<String,Object> serviceResults = sc.callService(); 
			// The dialog is dismissed before the result is checked, so it never stays up over an
			// error dialog.
			waitingDialog.dismiss();
			if(serviceResults.get("faultstring")!=null){
				showErrorMessage((String) serviceResults.get("faultstring"));
				return;
			}
			// A returnStatus of type "E" counts as a failure, and its desc is shown. The early
			// return keeps the fragment open so the user can retry.
			if(serviceResults.get("returnStatus")!=null && "E".equals(((HashMap<String,String>)serviceResults.get("returnStatus")).get("type"))){
				showErrorMessage(((HashMap<String,String>)serviceResults.get("returnStatus")).get("desc"));
				return;
			}

		} catch(Exception e) {
			waitingDialog.dismiss();
			showErrorMessage(e.getMessage());
		}
		// Reached on success and also after an exception, because the catch does not return. The
		// back navigation is posted to the UI thread.
		if(destroyFragmentAfter) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					((FragmentHolder)getActivity()).onBackPressed();
				}
			});
		}
	}
	/**
	 * Can be called from any thread, since the dialog is always built on the handler's thread.
	 */
	private void showErrorMessage(final String error){
		handler.post(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(getActivity())
				.setTitle(DataHelper.getDatabaseString("Error"))
				.setMessage(error)
				.setPositiveButton(DataHelper.getDatabaseString("OK"),null)
				.show();
			}
		});
	}

	@Override
	public void onClick(View v) {
			// Same path as the Done button in the action bar.
			updateNotificationSettings();
	}

	/**
	 * Shows the dialog on the UI thread, then runs the update on a worker thread, always closing
	 * the fragment afterwards.
	 */
	private void updateNotificationSettings() {
		waitingDialog = ProgressDialog.show(getActivity(),
				DataHelper.getDatabaseString("Please wait..."),
				DataHelper.getDatabaseString("Loading ..."), true);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				updateProfileAlertSubscriptions(true);
			}
		}
		);
		t.start();
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The tag is the subscription map set in ListItem.getView. The flag is stored as a string
		// to match the server's format.
		HashMap<String,Object> item = (HashMap<String, Object>) buttonView.getTag();
		item.put("subscribed", Boolean.toString(isChecked));		
	}

	private class NotificationHeaderHolder {
		public TextView title;
		public View divider;
	}
	private class NotificationHolder {
		public TextView title;
		public CheckBox checkbox;
	}
	/**
	 * Each row renders itself; getViewType keeps headers and checkbox rows from being recycled
	 * into each other's layouts.
	 */
	private interface Item {
		int getViewType();

		View getView(LayoutInflater inflater, View convertView);
	}
	private class ListHeader implements Item { 
		String title;
		/**
		 * Headers use type 1 and items type 0; both must stay below getViewTypeCount's 2.
		 */
		int viewType = 1;
		
		public ListHeader(String title) {
			this.title = title;
		}
		
		@Override
		public int getViewType() {
			return viewType;
		}

		@Override
		public View getView(LayoutInflater inflater, View convertView) {
			NotificationHeaderHolder holder;
            // ListView passes back only a view of the same type, so the tag cast to
            // NotificationHeaderHolder matches.
            if (convertView == null) {
                holder = new NotificationHeaderHolder();
                convertView = inflater.inflate(R.layout.listitem_holo_header,null);
                holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
                holder.divider = (View) convertView.findViewById(R.id.vDivider);
                convertView.setTag(holder);
            } else {
                holder = (NotificationHeaderHolder) convertView.getTag();
            }
            holder.title.setText(title);
			return convertView;
		}
	}
	private class ListItem implements Item { 
		HashMap<String,Object> item;
		int viewType = 0;
		
		public ListItem(HashMap<String,Object> item) {
			this.item = item;
		}
		@Override
		public int getViewType() {
			return viewType;
		}

		@Override
		public View getView(LayoutInflater inflater, View convertView) {
			NotificationHolder holder;
            if (convertView == null) {
                holder = new NotificationHolder();
                convertView = inflater.inflate(R.layout.listitem_notification, null);
                holder.title = (TextView) convertView.findViewById(R.id.profiletitle);
                holder.checkbox = (CheckBox) convertView.findViewById(R.id.subscrtiption);

                convertView.setTag(holder);

            } else {
                holder = (NotificationHolder) convertView.getTag();
            }
            holder.title.setText((String) item.get("description"));
            if (holder.checkbox!=null) {
            	holder.checkbox.setOnCheckedChangeListener(SettingsNotifications.this);
            	// The tag is set before setChecked. When a recycled checkbox changes state, the
            	// listener then writes into this row's map, not the map of the row the view showed
            	// before.
            	holder.checkbox.setTag(item);
            	// parseBoolean returns false for anything other than "true" (ignoring case),
            	// including null, so such rows show unchecked.
            	boolean isSub = Boolean.parseBoolean((String)item.get("subscribed"));
                holder.checkbox.setChecked(isSub);
            }
			return convertView;
		}
	}
	
	/**
	 * Shared with the adapter and changed only on the UI thread: cleared in onCreateView and
	 * filled in the posted runnable.
	 */
	private ArrayList<Item> items = new ArrayList<SettingsNotifications.Item>();

	protected class NotificationAdapter extends ArrayAdapter<Item> {
		private ArrayList<Item> items;
		
		public NotificationAdapter(Context app, int resource,ArrayList<Item> items) {
			super(app, resource,items);
			this.items = items;
		}
		@Override
		public int getCount() {
			return items!=null ? items.size() : 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			// Uses the fragment's inflater saved in onCreateView.
			return items.get(position).getView(inflater, convertView);
		}
		@Override
		public int getViewTypeCount() {
			// Two types, matching the viewType values 0 and 1 of ListItem and ListHeader.
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			return items.get(position).getViewType();
		}
	}
}
