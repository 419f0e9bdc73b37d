/*
 * Shows the list of calendar views the user can pick from, fetching it from a web service or
 * falling back to rows stored in the local database. Each onResume starts a worker thread that
 * runs getCalendar. When online and not yet fetched since startup, getCalendar takes one of two
 * paths. If the service details hold an ssoHost, it uses the SSO helper, which answers through the
 * SSOWebServiceListener callbacks below. Otherwise it uses the DoCalRequest AsyncTask with stored
 * credentials. Both paths write rows to the database, refill the shared dataList on the UI thread
 * and record calendarLUD, and tapping a row navigates to destination 2 with that row's data.
 */
package com.pelnobex.campusm.fragment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.calendar.CalendarRootPageData;
import com.pelnobex.campusm.calendar.CalendarViewControllerListViewAdpter;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.SSOWebServiceHelper;
import com.pelnobex.campusm.util.SSOWebServiceListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Serializable because ssoWebViewLoadURL puts this fragment into a Bundle as the listener; the
 * view, handler, app and widget fields are transient so they are left out when it is serialized.
 */
public class CalendarSelect extends Fragment implements SSOWebServiceListener, Serializable{

	private transient View v;
	private transient Handler handler;
	private transient ActionBar ab;
	private transient cmApp app;
	private transient ListView listView;
	/**
	 * The same list instance is given to the adapter, so every update clears and refills it in
	 * place and then calls notifyDataSetChanged; assigning a new list would leave the adapter
	 * showing the old one.
	 */
	private ArrayList<CalendarRootPageData> dataList = new ArrayList<CalendarRootPageData>();
	/**
	 * Key used to look up this screen's service details and credentials in cmApp.
	 */
	private static final String SNAME = "CAL";
	/**
	 * Filled by setSSOURL and passed on to the SSO web view screen.
	 */
	private String requestURL;
	private transient ProgressBar pbLoading;
	/**
	 * Static, so once set the credential prompt in getCalendar is not shown again while it stays
	 * true, even for a new instance of this fragment.
	 */
	public static boolean hasrun = false;
	public static final String ROOTDATA_KEY = "root";
	public static final String CALENDARITEM_KEY = "calendarItems";
	
	@Override
	public View onCreateView(  LayoutInflater inflater,ViewGroup parent, Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// Created in onCreateView, which runs on the UI thread, so runnables posted from the
		// worker thread in getCalendar run on the UI thread.
		handler = new Handler();
		v = inflater.inflate( R.layout.fragment_calendar_select, parent, false);
		ab = ((FragmentHolder) getActivity()).getSupportActionBar();
		pbLoading = (ProgressBar) v.findViewById(R.id.pbLoading);
		app = (cmApp) getActivity().getApplication();
		listView = (ListView)v.findViewById(R.id.listView);
		listView.setAdapter(new CalendarViewControllerListViewAdpter(getActivity(), -1,-1, dataList));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle args = new Bundle();
				// The row is passed as a string array under ROOTDATA_KEY so the next screen can
				// rebuild it.
				args.putStringArray(ROOTDATA_KEY, dataList.get(position).toArray());
				((FragmentHolder) getActivity()).navigate(2, args);
			}			
		});
		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE,"Calendar Select");
		return v;	
	}
	
	
	@Override
	public void onResume() {
		// Each resume hides any leftover progress bar and starts a new load, so returning from the
		// password prompt or SSO screen refreshes the list.
		ab.setTitle("Select Calendar");
		hideProgressBar();
		startGetCalendar();
		super.onResume();
	}
	
	
	private void startGetCalendar() {
		Runnable getCal = new Runnable() {
			@Override
			public void run() {
				getCalendar();
			}
			
		};
		// getCalendar reads network state and the database, so it runs off the UI thread; all view
		// changes it makes go through handler.
		Thread runOffUI = new Thread(getCal);
		runOffUI.start();
	}


	private void getCalendar() {
		// startupTime is multiplied by 1000 so it can be compared in milliseconds with
		// calendarLUD, which is set from System.currentTimeMillis. For example, with startupTime
		// 100 and calendarLUD 0, 100000 - 0 > 0 and the service is called. After a fetch,
		// calendarLUD is later than startup, so later resumes take the database branch.
		if(NetworkHelper.isNetworkConnected(getActivity()) && app.startupTime *1000L - app.calendarLUD > 0)
		{
			//show progressBar
			showProgressBar();
			HashMap<String, String> sDetail = app.getDetailsForService(SNAME);
			// An ssoHost entry in the service details selects the SSO flow instead of the username
			// and password request.
			if(null != sDetail && sDetail.containsKey("ssoHost"))
			{
				new SSOWebServiceHelper(this, getActivity()).callSSOGetCalendar(SNAME);
			}
			else
			{
				//check we have credentials 
				HashMap<String, String> credentials = app.getCredentialsForService(SNAME,getActivity());
				if(credentials == null){
					handler.post(new Runnable(){

						@Override
						public void run() {
							
							// The dialog's completion listener calls startGetCalendar again, so
							// the load is retried once credentials are entered.
							if (hasrun == false) {
								hasrun = true;
							
								//show add cred now
								app.createPasswordPromptForCalendarView(SNAME,
										getActivity(), new cmApp.OnAlertDialogCompleteListener() {
											@Override
											public void onComplete() {
												startGetCalendar();
											}
										});
							}
						}
					});
					hideProgressBar();
				}
				else
				{
					doAsyncCalRequest();
				}
				// The progress bar is hidden right after the request is handed off. DoCalRequest
				// shows the bar again when it starts, so it stays visible while that request runs.
				hideProgressBar();
			}
		}
		else
		{
			// Reached when offline or already fetched since startup; if the database has no rows,
			// the list is left unchanged.
			ArrayList<CalendarRootPageData> dataBaseData = app.getDataHelper().getCalendarRootData();
			if(dataBaseData.size() > 0)
			{
				final ArrayList<CalendarRootPageData> dataBaseData2 = dataBaseData;
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						refreshDataList(dataBaseData2);
					}
				});
			}
		}
	}
	
	/**
	 * Must run on the UI thread because it changes the adapter's backing list.
	 */
	private void refreshDataList(ArrayList<CalendarRootPageData> dataBaseData) {
		this.dataList.clear();
		this.dataList.addAll(dataBaseData);
		((CalendarViewControllerListViewAdpter)listView.getAdapter()).notifyDataSetChanged();;
	}
	
	private void showProgressBar() {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				pbLoading.setVisibility(View.VISIBLE);
			}
		});
	}
	
	private void hideProgressBar() {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				pbLoading.setVisibility(View.GONE);
			}
		});
	}

	@SuppressLint("NewApi")
	private void doAsyncCalRequest() {
		try
		{
			// The AsyncTask is created and started from a handler post because getCalendar runs on
			// a worker thread, and AsyncTask must be started from the UI thread.
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					DoCalRequest aTask = new DoCalRequest();
					// From API 11 the thread pool executor is used, so this task runs in parallel
					// with other AsyncTasks instead of waiting in the serial queue.
					if(Build.VERSION.SDK_INT >= 11)
					{
						aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
					}
					else
					{
						aTask.execute(new Void[0]);
					}
				}
			});
			
		    
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unused")
	private void showErrorDialog(String title, String message) {
		if(getActivity() != null)
		{
			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		}
	}
	public void doDialogReturn() {
		doAsyncCalRequest();
	}
	
	/**
	 * onPreExecute builds the request on the UI thread, doInBackground only makes the network
	 * call, and onPostExecute parses the reply and updates the list back on the UI thread.
	 */
	private class DoCalRequest extends AsyncTask<Void, Void, Void>{
		HashMap<String,Object> serviceResults;
		ServiceConnect sc;
		@Override
		protected void onPreExecute() {
			showProgressBar();
			HashMap<String, String> credentials = app.getCredentialsForService(SNAME,getActivity());
			HashMap<String, String> credDetails = app.getDetailsForService(SNAME);
			
			sc =  new ServiceConnect();
			
			//setup xml payload
			Document document = DocumentHelper.createDocument();
			// The payload is a calendarViews root element in this namespace, with username and
			// password child elements taken from the stored credentials.
			Namespace ns = new Namespace("", "http://campusm.gw.com/campusm");
			QName qn = new QName("calendarViews", ns);
			Element root = document.addElement(qn );
			NetworkHelper.createdom4jElementWithContent(root, "username", credentials.get("username"));
			NetworkHelper.createdom4jElementWithContent(root, "password", credentials.get("password"));
			
			sc.app = app;
			sc.dom4jpayload = document;
			
			sc.proxyAddress =  credDetails.get("proxyAddress");
			sc.proxyKey = credDetails.get("proxyKey");
			sc.proxyUrl = credDetails.get("proxyUrl");
			sc.uniProxy = true;
			//check for basic auth
			if(credDetails.get("authUser") != null && credDetails.get("authPass") != null)
			{
				//set basicAuth values
				sc.basicAuthUser = credDetails.get("authUser");
				sc.basicAuthPassword = credDetails.get("authPass");
			}
			
			//check for url
			if(credDetails.containsKey("serviceURL") && !credDetails.get("serviceURL").equals(""))
			{
				sc.url =  credDetails.get("serviceURL");
			}
			else
			{
				sc.url = app.defaults.getProperty("baseURL") + "/calendarViews";
			}
		}
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// If callService throws, serviceResults stays null, and onPostExecute reports it
				// as a connection error.
				serviceResults = sc.callService();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			if(serviceResults == null || serviceResults.get("faultstring") != null)
			{
				if(getActivity() != null)
				{
					hideProgressBar();
					Toast.makeText(getActivity(), DataHelper.getDatabaseString("An unexpected connection error occurred"), Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				//check return type
				if(serviceResults.get("returnStatus") != null)
				{
					hideProgressBar();
					// Only the E descriptions "Not authorised" and "password is empty" open the
					// password prompt and stop here; any other E description falls through to the
					// parsing below.
					if(((HashMap<String,String>) serviceResults.get("returnStatus")).get("type").equals("E"))
					{
						if(((HashMap<String,String>) serviceResults.get("returnStatus")).get("desc").equals("Not authorised") || ((HashMap<String,String>) serviceResults.get("returnStatus")).get("desc").equals("password is empty"))
						{
							app.createPasswordPromptForCalendarView(SNAME, getActivity());
							return;
						}
					}
					else if(((HashMap<String,String>) serviceResults.get("returnStatus")).get("type").equals("I"))
					{
						hideProgressBar();
						Toast.makeText(getActivity(), DataHelper.getDatabaseString("Error : ") +((HashMap<String,String>) serviceResults.get("returnStatus")).get("desc"), Toast.LENGTH_SHORT).show();
						return;
					}
				}
				HashMap<String, Object> tmpCalViewResponse = (HashMap<String, Object>) serviceResults.get("calendarViewsResponse");
				
				if(tmpCalViewResponse != null)
				{
					Object tmpCalView = tmpCalViewResponse.get("calViews");
					ArrayList<CalendarRootPageData> dataArray = new ArrayList<CalendarRootPageData>();
					CalendarRootPageData data;
					// calViews is a list of maps when there are several views, and otherwise a
					// single map whose vitem entry holds the one view.
					if(tmpCalView instanceof ArrayList<?>)
					{
						ArrayList<HashMap<String,Object>> calView = (ArrayList<HashMap<String, Object>>) tmpCalView;
						for(int i = 0; i < calView.size();i++)
						{
							HashMap<String,String> table = (HashMap<String, String>) (HashMap<?, ?>) calView.get(i);
							data = new CalendarRootPageData();
							data.setOrder(table.get("order"));
							data.setDesc(table.get("desc"));
							data.setCalType(table.get("calType"));
							dataArray.add(data);
						}
					}
					else
					{
						HashMap<String,String> table = (HashMap<String, String>) ((HashMap<String,HashMap<String,String>>) tmpCalView).get("vitem");
						data = new CalendarRootPageData();
						data.setOrder(table.get("order"));
						data.setDesc(table.get("desc"));
						data.setCalType(table.get("calType"));
						dataArray.add(data);
					}
					// Each parsed row is written to the database and added to the list, so the
					// cached branch of getCalendar can show the same rows later.
					dataList.clear();
					for(CalendarRootPageData tmpData : dataArray)
					{
						app.getDataHelper().insertCalendarValue(tmpData.getOrder(), tmpData.getDesc(), tmpData.getCalType());
						dataList.add(tmpData);
					}
					// Setting calendarLUD to now makes the check in getCalendar fail until
					// calendarLUD is set earlier again, so later resumes read from the database.
					app.calendarLUD = System.currentTimeMillis();
					((CalendarViewControllerListViewAdpter)listView.getAdapter()).notifyDataSetChanged();;
					hideProgressBar();
				}
				else
				{
					if(getActivity() != null)
					{
						hideProgressBar();
						Toast.makeText(getActivity(), DataHelper.getDatabaseString("An unexpected connection error occurred"), Toast.LENGTH_SHORT).show();
						return;
					}
				}
			}
		}
	}


	@Override
	public void finishedWebPageAuthorising() {
	}


	@Override
	public void finishedParsingData(HashMap<String, Object> result) {
		// Parses the SSO reply in the same way as DoCalRequest.onPostExecute. The database inserts
		// run on the calling thread, and only the list change is posted to the UI thread.
		Object tmpCalView = ((HashMap<String, Object>) result.get("calendarViewsResponse")).get("calViews");
		final ArrayList<CalendarRootPageData> dataArray = new ArrayList<CalendarRootPageData>();
		CalendarRootPageData data;
		if(tmpCalView instanceof ArrayList<?>)
		{
			ArrayList<HashMap<String,Object>> calView = (ArrayList<HashMap<String, Object>>) tmpCalView;
			for(int i = 0; i < calView.size();i++)
			{
				HashMap<String,String> table = (HashMap<String, String>) (HashMap<?, ?>) calView.get(i);
				data = new CalendarRootPageData();
				data.setOrder(table.get("order"));
				data.setDesc(table.get("desc"));
				data.setCalType(table.get("calType"));
				dataArray.add(data);
			}
		}
		else
		{
			HashMap<String,String> table = (HashMap<String, String>) ((HashMap<String,HashMap<String,String>>) tmpCalView).get("vitem");
			data = new CalendarRootPageData();
			data.setOrder(table.get("order"));
			data.setDesc(table.get("desc"));
			data.setCalType(table.get("calType"));
			dataArray.add(data);
		}
		for(CalendarRootPageData tmpData : dataArray)
		{
			app.getDataHelper().insertCalendarValue(tmpData.getOrder(), tmpData.getDesc(), tmpData.getCalType());
		}
		app.calendarLUD = System.currentTimeMillis();
		// This callback may arrive off the UI thread, so the list update and adapter refresh are moved onto it.
		this.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				dataList.clear();
				dataList.addAll(dataArray);
				((CalendarViewControllerListViewAdpter)listView.getAdapter()).notifyDataSetChanged();
				hideProgressBar();
			}
		});	
	}


	@Override
	public void handelError(final String aErrorMessage, String title) {
		// Any SSO error empties the list and shows the message as a long toast.
		Dbg.v("SSO", aErrorMessage);
		//reset listview
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				dataList.clear();
				hideProgressBar();
				((CalendarViewControllerListViewAdpter)listView.getAdapter()).notifyDataSetChanged();
				if(getActivity() != null)
				{
					Toast.makeText(getActivity(), aErrorMessage, Toast.LENGTH_LONG).show();
				}
			}
		});	
		
	}


	@Override
	public void ssoWebViewLoadURL(String url) {
		Bundle args = new Bundle();
		args.putString("inURL", url);
		// This fragment is passed as the listener, so the SSO web view screen can call back into
		// it.
		args.putSerializable("listener",this);
		args.putString("requestURL", requestURL);
		((FragmentHolder) getActivity()).navigate(32, args);
	}


	@Override
	public void setSSOURL(String url) {
		// Stored so ssoWebViewLoadURL can pass it on as requestURL.
		this.requestURL = url;
	}	
}
