/*
 * Shows a directory search screen with an action-bar search box, a grid of matching people, a
 * progress bar and a notice line. A submitted query starts a background task that either hands the
 * term to an SSO helper, whose callbacks on this listener later deliver results or errors, or
 * builds an XML request with the stored credentials and calls the search service itself. Both
 * routes collect the returned people into a local list, swap it into the shared results list on
 * the UI thread through the handler, and then post searchReturnRun to update the notice and
 * refresh the grid. Tapping an entry stores that person's map on the application object and opens
 * the detail screen.
 */
package com.pelnobex.campusm.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.directory.DirectoryListAdapter;
import com.pelnobex.campusm.localSearch.cmSearchManager;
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
 * Implements the SSO listener so the SSO helper can report back here, and is Serializable because
 * ssoWebViewLoadURL puts this fragment into a Bundle; view and thread fields are transient.
 */
public class Directory extends Fragment implements SSOWebServiceListener, Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Sent as the maxList element of each direct search request.
	 */
	public static final String MAX_LIST = "50";
	private transient View v;
	private transient Handler handler;
	private transient SearchManager searchManager;
	/**
	 * Starts empty, and doSearch does nothing on the direct route while the term is null or empty.
	 */
	private String searchTerm = "";
	private transient Runnable searchRunnable;
	private transient ProgressBar pbLoading;
	private transient TextView tvNotice;
	private transient GridView gvItems;
	private transient PerformSearch searchAsync;
	/**
	 * One key used for the service details, the stored credentials, the password prompt and the
	 * SSO call.
	 */
	private static final String SNAME = "DIRSEARCH";
	/**
	 * Reread on every direct search; null means no credentials are stored yet.
	 */
	private HashMap<String, String> credObj;
	/**
	 * The adapter holds this same list, so it is only ever cleared and refilled in place, never
	 * reassigned, and then refreshed with notifyDataSetChanged.
	 */
	private ArrayList<Object> results = new ArrayList<Object>();
	private transient DirectoryListAdapter listAdapter;
	private transient cmApp app;
	private transient ProgressDialog m_ProgressDialog = null;
	/**
	 * Set by onResume when old results exist; the next submitted query is then skipped once and
	 * the flag reset.
	 */
	boolean ignoreSearch = false;
	/**
	 * Stored by setSSOURL and forwarded to the SSO web view screen.
	 */
	private String requestURL;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//setup view
		super.onCreateView(inflater, container, savedInstanceState);
		v = inflater.inflate(R.layout.fragment_directory, null);
		//setup handler
		handler = new Handler();
		//get app
		app = (cmApp) getActivity().getApplication();

		//Get description for action bar
		String title = "";

		// The title comes from the "desc" argument and stays empty without one.
		if ((getArguments() != null) && (getArguments().containsKey("desc"))) {
			title = getArguments().getString("desc");
		}

		//Add title to action bar
		ActionBar ab = ((FragmentHolder) getActivity()).getSupportActionBar();
		ab.setTitle(title);

		gvItems = (GridView) v.findViewById(R.id.gvItems);
		searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		searchManager.setOnCancelListener(new SearchManager.OnCancelListener() {

			@Override
			public void onCancel() {
				// Cancelling the system search only stops it while there are no results to show.
				if (results.size() == 0) {
					searchManager.stopSearch();
				}
			}
		});
		// Gets the results list itself, so later in-place changes appear after
		// notifyDataSetChanged.
		listAdapter = new DirectoryListAdapter(getActivity(), R.layout.listitem_directory, results);
		gvItems.setAdapter(listAdapter);
		gvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// The position indexes results directly, and app.dirPass carries the chosen person
				// map to screen 5.
				app.dirPass = (HashMap<String, Object>) results.get(position);
				((FragmentHolder) getActivity()).navigate(5, null);
			}
		});

		pbLoading = (ProgressBar) v.findViewById(R.id.pbLoading);
		tvNotice = (TextView) v.findViewById(R.id.tvNotice);
		tvNotice.setText(DataHelper.getDatabaseString("Please Enter a Search Term"));
		// Gives the first submit a non-null task to cancel; performSearch replaces it with a fresh
		// one because an AsyncTask runs only once.
		searchAsync = new PerformSearch();

		//fire off pageview stat
		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, title);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Results kept from before are redrawn without searching again.
		if (results.size() > 0) {
			Dbg.d("DIRECTORY", "Resumed with search results!");
			ignoreSearch = true;
			listAdapter.notifyDataSetChanged();
		}
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.generic_search, menu);
		MenuItem searchItem = menu.findItem(R.id.action_search);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

		searchView.setQueryHint(DataHelper.getDatabaseString("Search"));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String term) {
				// A skipped submit only clears the flag and leaves the current results alone.
				if (ignoreSearch) {
					ignoreSearch = false;
				} else {
					// cancel(true) does not stop a blocked service call, so the interrupt flag
					// also makes the old doSearch drop its results; the bar is hidden here because
					// a cancelled task gets onCancelled rather than onPostExecute.
					if (searchAsync != null) {
						searchAsync.cancel(true);
						searchAsync.sendInterruptMessage();
						pbLoading.setVisibility(View.GONE);
					}
					// An empty submitted query clears the list without contacting any service.
					if (!term.equals("")) {
						searchTerm = term;
						performSearch();
					} else {
						results.clear();
						listAdapter.notifyDataSetChanged();
					}
				}
				return true;
			}

			@Override
			public boolean onQueryTextChange(String term) {
				return true;
			}
		});

		MenuItemCompat.expandActionView(searchItem);
		if (searchTerm != null || !searchTerm.equals("")) {
			searchView.setQuery(searchTerm, false);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@SuppressLint("NewApi")
	private void performSearch() {
		searchAsync = new PerformSearch();
		// On Honeycomb and later the task runs on the thread pool, so a newer search is not queued
		// behind an older one still waiting in callService.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			searchAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			searchAsync.execute();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void handleIntent(Intent intent) {
		// when the search manager sends us a query, search with it as the search term
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			searchTerm = intent.getStringExtra(SearchManager.QUERY);
			startSearch();
		}
	}

	/**
	 * Runs doSearch on a plain thread with no interrupt handler when online, and otherwise only
	 * shows a toast; the dialog and web-login return paths restart searching here.
	 */
	private void startSearch() {
		if (NetworkHelper.isNetworkConnected(getActivity())) {

			searchRunnable = new Runnable() {
				@Override
				public void run() {
					doSearch(null);
				}
			};

			Thread thread = new Thread(null, searchRunnable, "DirectorySearchBackground");
			thread.start();
		} else {
			//Not online/warn dialog
			Toast.makeText(getActivity(), "You must be online to search the directory", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * directory search, via SSO or the directory search service
	 */
	private void doSearch(cmSearchManager.InterruptHandler interrupt) {
		// Whether the service details contain "ssoHost" decides between the SSO route and the
		// direct service call.
		HashMap<String, String> credDetails = app.getDetailsForService(SNAME);
		if (credDetails.containsKey("ssoHost")) {
			SSOWebServiceHelper ssoHelper = new SSOWebServiceHelper(this, getActivity());
			// Results or errors arrive later through finishedParsingData or handelError.
			ssoHelper.callSSOGetDirectoryList(searchTerm, SNAME);
			// Pass back to this listener to handle returned data
		} else {
			// Searches started by startSearch pass null and get a handler nobody sets, so they
			// cannot be interrupted.
			if (interrupt == null) interrupt = new cmSearchManager.InterruptHandler();

			if (searchTerm != null && !searchTerm.equals("") && (!interrupt.interrupted)) {
				// Read on each search, so credentials entered at the prompt are used by the next one.
				credObj = app.getCredentialsForService(SNAME, getActivity());
				// Without credentials the password prompt is posted first, then searchReturnRun
				// updates the notice with whatever results are already held.
				if (credObj == null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							app.createPasswordPromptForService(SNAME, getActivity());
						}
					});
					handler.post(searchReturnRun);
				} else if (!interrupt.interrupted) { // we have creds
					try {
						ServiceConnect sc = new ServiceConnect();
						// Builds a directorySearch root in the service namespace with username,
						// password, maxList and searchPerson children.
						Document document = DocumentHelper.createDocument();
						Namespace ns = new Namespace("", "http://campusm.gw.com/campusm");
						QName qn = new QName("directorySearch", ns);
						Element root = document.addElement(qn);
						NetworkHelper.createdom4jElementWithContent(root, "username", credObj.get("username"));
						NetworkHelper.createdom4jElementWithContent(root, "password", credObj.get("password"));
						NetworkHelper.createdom4jElementWithContent(root, "maxList", MAX_LIST);
						NetworkHelper.createdom4jElementWithContent(root, "searchPerson", searchTerm);
						sc.app = app;
						sc.dom4jpayload = document;
						// Proxy settings are copied from the service details and uniProxy is
						// turned on.
						sc.proxyAddress = credDetails.get("proxyAddress");
						sc.proxyKey = credDetails.get("proxyKey");
						sc.proxyUrl = credDetails.get("proxyUrl");
						sc.uniProxy = true;
						// Basic authentication is set only when both the user and the password are
						// present.
						if (credDetails.get("authUser") != null && credDetails.get("authPass") != null) {
							sc.basicAuthUser = credDetails.get("authUser");
							sc.basicAuthPassword = credDetails.get("authPass");
						}
						// A non-empty serviceURL overrides the default, which is the baseURL
						// property followed by "/directorySearch".
						if (credDetails.containsKey("serviceURL") && !credDetails.get("serviceURL").equals("")) {
							sc.url = credDetails.get("serviceURL");
						} else {
							sc.url = app.defaults.getProperty("baseURL") + "/directorySearch";
						}
						// Blocks this background thread until the service answers.
						final HashMap<String, Object> serviceResults = sc.callService();

						// A fault is rethrown so the catch below shows the generic failure toast.
						if (serviceResults.get("faultstring") != null) {
							String faultstring = (String) serviceResults.get("faultstring");
							Dbg.e("DIRECTORY", "Error: " + faultstring);
							throw new Exception(faultstring);
						} else if (serviceResults.get("returnStatus") != null) {
							// A return status carries a description that decides between a
							// password prompt and a toast.
							final String erdesc = (String) ((HashMap<String, Object>) serviceResults.get("returnStatus")).get("desc");
							handler.post(new Runnable() {

								@Override
								public void run() {
									// Any of three spellings of "not authorised" opens the
									// password prompt; any other description is shown as a toast.
									if (!erdesc.contains("Not authorised") && !erdesc.contains("Not Authorised") && !erdesc.contains("not authorised")) {
										Toast.makeText(getActivity(), erdesc, Toast.LENGTH_LONG).show();
									} else {
										app.createPasswordPromptForService(SNAME, getActivity());
									}
								}
							});

						} else if (((HashMap<String, Object>) serviceResults.get("directorySearchResponse")).get("people") != null) {
							HashMap<String, Object> response = (HashMap<String, Object>) serviceResults.get("directorySearchResponse");

							final ArrayList<Object> found = new ArrayList<Object>();
							// Several people arrive as a list and are copied one by one, while a
							// single person arrives as a map whose "person" entry is added; with
							// two matches found holds two maps, with one match it holds one.
							if (response.get("people") instanceof ArrayList) {
								ArrayList<Object> searchResults = (ArrayList<Object>) response.get("people");
								for (int i = 0; i < searchResults.size(); i++) {
									found.add(searchResults.get(i));
								}
							} else if (response.get("people") instanceof HashMap) {
								found.add(((HashMap<String, Object>) response.get("people")).get("person"));
							}
							// The flag is checked again on the UI thread because a newer search
							// can interrupt this one after the post but before it runs.
							final cmSearchManager.InterruptHandler searchInterrupt = interrupt;
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (!searchInterrupt.interrupted) {
										results.clear();
										results.addAll(found);
									}
								}
							});
						}
						// An interrupted search does not change results and the list is not
						// refreshed here; the newer search refreshes it.
						if (!interrupt.interrupted) handler.post(searchReturnRun);
					} catch (Exception e) {
						// Any failure, including a fault or an unexpected response shape, shows
						// one toast and still posts searchReturnRun.
						e.printStackTrace();
						handler.post(new Runnable() {
							@Override
							public void run() {
								// getActivity is null once the fragment is detached, so no toast
								// is shown then.
								if (getActivity() != null) {
									Toast.makeText(getActivity(), DataHelper.getDatabaseString("Unable to search the directory"), Toast.LENGTH_LONG).show();
								}
							}
						});
						handler.post(searchReturnRun);
					}
				}

			}
		}
	}

	/**
	 * called on return from the credentials dialog
	 */
	public void doDialogReturn() {
		startSearch();
	}

	/**
	 * Runs on the UI thread after the results swap posted before it on the same handler, so it
	 * always sees the new list; the notice text is always set but only visible when the list is
	 * empty.
	 */
	private transient Runnable searchReturnRun = new Runnable() {
		@Override
		public void run() {
			if (m_ProgressDialog != null) {
				try {
					// Dismiss errors are ignored so the notice and list still update.
					m_ProgressDialog.dismiss();
					m_ProgressDialog = null;
				} catch (Exception e) {
					// silently fail
				}
			}
			tvNotice.setText(DataHelper.getDatabaseString("No Results Found"));

			if (results == null || results.size() == 0) {
				tvNotice.setVisibility(View.VISIBLE);
			} else {
				tvNotice.setVisibility(View.INVISIBLE);
			}

			if (results != null) listAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Each task has its own interrupt handler, so interrupting an old task never affects the new
	 * one.
	 */
	private class PerformSearch extends AsyncTask<Void, Void, Void> {
		cmSearchManager.InterruptHandler interrupt = new cmSearchManager.InterruptHandler();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pbLoading.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			doSearch(interrupt);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			pbLoading.setVisibility(View.GONE);
			super.onPostExecute(result);
		}

		/**
		 * Only marks this task's searches as stale; the running work still finishes.
		 */
		public void sendInterruptMessage() {
			interrupt.interrupted = true;
		}

	}

	@Override
	public void finishedParsingData(final HashMap<String, Object> serviceResults) {
		final ArrayList<Object> found = new ArrayList<Object>();
		// SSO results go through the same list-or-single-map handling as the direct service. They
		// are collected here and always swapped into the list on the UI thread, so an empty
		// response shows "No Results Found".
		if (((HashMap<String, Object>) serviceResults.get("directorySearchResponse")).get("people") != null) {
			HashMap<String, Object> response = (HashMap<String, Object>) serviceResults.get("directorySearchResponse");
			if (response.get("people") instanceof ArrayList) {
				ArrayList<Object> searchResults = (ArrayList<Object>) response.get("people");
				for (int i = 0; i < searchResults.size(); i++) {
					found.add(searchResults.get(i));
				}
			} else if (response.get("people") instanceof HashMap) {
				found.add(((HashMap<String, Object>) response.get("people")).get("person"));
			}

		}
		// Both runnables go through the same handler, so the swap always runs before
		// searchReturnRun.
		handler.post(new Runnable() {
			@Override
			public void run() {
				results.clear();
				results.addAll(found);
			}
		});
		handler.post(searchReturnRun);
		Dbg.v("SSO", serviceResults.toString());
	}

	@Override
	public void handelError(final String aErrorMessage, String title) {
		Dbg.v("SSO", aErrorMessage);
		// Error callbacks may come from a background thread, so the list clear and the toast are
		// posted to the UI thread.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				results.clear();
				Toast.makeText(getActivity(), aErrorMessage, Toast.LENGTH_LONG).show();
			}
		});
		// The handler and runOnUiThread both post to the main thread, so from a background thread
		// the clear is queued ahead of this refresh.
		handler.post(searchReturnRun);
	}

	@Override
	public void ssoWebViewLoadURL(String url) {
		// Screen 32 gets the login URL, this fragment as its listener and the request URL stored
		// by setSSOURL.
		Bundle args = new Bundle();
		args.putString("inURL", url);
		args.putSerializable("listener", this);
		args.putString("requestURL", requestURL);
		((FragmentHolder) getActivity()).navigate(32, args);
	}

	@Override
	public void setSSOURL(String url) {
		requestURL = url;
	}

	@Override
	public void finishedWebPageAuthorising() {
		// After web login the search is restarted on a new thread.
		startSearch();
	}

}
