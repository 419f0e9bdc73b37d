/*
 * Shows schools near a location, fetched from a remote service, and reports the chosen one to an
 * OnSchoolSelectedListener before dismissing. onCreateView copies the service URL and credentials
 * from the arguments into a ServiceConnect and starts FetchSchools with the stored postcode.
 * FetchSchools works out coordinates, sends an XML request built with dom4j, and fills items from
 * the response. The search button runs FilterSchools, a case-insensitive name match over items.
 * The isFiltering flag switches both the adapter and the click handler between items and the
 * filtered list. Filtering finds nothing to work on until the fetch has filled items.
 */
package com.pelnobex.councilm.dialog;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.councilm.object.LocationHelper;
import com.pelnobex.councilm.object.School;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class SchoolDialog extends DialogFragment {

	public final static String ARG_ORGCODE = "_orgcode";
	public final static String ARG_ORGPASSWORD = "_orgpassword";
	/**
	 * These argument keys are read in onCreateView and copied into sc.
	 */
	public final static String ARG_SERVICE_URL = "_serviceUrl";
	public final static String ARG_SERVICE_USER = "_serviceUser";
	public final static String ARG_SERVICE_PASS = "_servicePass";

	private String serviceUrl = null;
    private String serviceUser = null;
    private String servicePass = null;
    
    private Gson gson = new Gson();
    private LayoutInflater inflater;
    private SharedPreferences sp;
    private cmApp app;
    
    private OnSchoolSelectedListener listener;
    
    private TextView tvError;
    private ProgressBar pbProgress;
    private ImageButton ibSearch;
    private ListView lvList;
    private EditText etSearch;
    private View v;
    
    /**
     * items is appended to by FetchSchools in the background. filtered is replaced as a whole by
     * FilterSchools once a search finishes.
     */
    private ArrayList<School> items = new ArrayList<School>();
    private ArrayList<School> filtered = new ArrayList<School>();
    
    /**
     * Set up once in onCreateView with the app, URL and basic-auth credentials, then used by
     * FetchSchools for the request.
     */
    private ServiceConnect sc = new ServiceConnect();
    
    private Handler handler;
    
    private SchoolAdapter adapter;
    
    private FetchSchools fetchSchools;
    private FilterSchools filterSchools;
    
    /**
     * Set by FilterSchools on the UI thread once a filter completes, and read by the adapter. It
     * chooses whether rows come from filtered or items.
     */
    private boolean isFiltering = false;
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        v = inflater.inflate(R.layout.dialog_school, null);
        app = (cmApp) getActivity().getApplication();
        // Asks the app to refresh its location early, so FetchSchools may already find a fix in
        // cmApp.currentLocation.
        app.updateCurrentLocation();
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        handler = new Handler();
        
        etSearch = (EditText) v.findViewById(R.id.etSearch);
        ibSearch = (ImageButton) v.findViewById(R.id.ibSearch);
        lvList = (ListView) v.findViewById(R.id.lvList);
        pbProgress = (ProgressBar) v.findViewById(R.id.pbProgress);
        tvError = (TextView) v.findViewById(R.id.tvError);
        
        // Without arguments, the URL and both credentials stay null and are passed to sc as null.
        if(getArguments() != null) {
			serviceUrl = getArguments().getString(ARG_SERVICE_URL);
			serviceUser = getArguments().getString(ARG_SERVICE_USER);
			servicePass = getArguments().getString(ARG_SERVICE_PASS);
		}
        
        sc.app = (cmApp) getActivity().getApplication();
		sc.url = serviceUrl;
		sc.basicAuthUser = serviceUser;
		sc.basicAuthPassword = servicePass;
        
        adapter = new SchoolAdapter();
        lvList.setAdapter(adapter);
        lvList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null) {
					School item;
					// The position is resolved against the same list that the adapter is showing,
					// so a tap in a filtered view picks the matching school.
					if (isFiltering) {
						item = filtered.get(position);
					} else {
						item = items.get(position);
					}
					listener.onSelected(item);
					// The dialog closes only when a listener is set; without one, taps do nothing.
					dismiss();
				}
			}
        	
		});
        
        fetchSchools = new FetchSchools();
        // Passes the postcode stored under "_postcode", which may be null. A null postcode sends
        // FetchSchools down the device-location path.
        fetchSchools.execute(new String[]{
    		sp.getString("_postcode", null),
        });
        
        ibSearch.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancelling a filter that is already running only interrupts it. Its loop does
				// not check for cancellation, so it can still run to the end, but its result is discarded.
				if (filterSchools != null) {
					filterSchools.cancel(true);
				}
				filterSchools = new FilterSchools();
				filterSchools.execute(new String[]{etSearch.getText().toString()});
			}
		});
        
        // SchoolAdapter inflates its rows with this inflater.
        this.inflater = inflater;
        return v;
    }
	
	/**
	 * Percent-encodes the value as UTF-8, returning the input unchanged if encoding throws; for
	 * example "St Mary's" becomes "St+Mary%27s".
	 */
	private String encode(String value) {
		try {
			value = URLEncoder.encode(value, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}
	
	public void setOnSchoolSelectedListener(OnSchoolSelectedListener listener) {
		this.listener = listener;
	}
	
	/**
	 * An abstract class rather than an interface, so callers supply an anonymous subclass that
	 * implements onSelected.
	 */
	public static abstract class OnSchoolSelectedListener {
		public abstract void onSelected(School school);
	}
	
	private class SchoolAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			// The count follows the same list as getItem and the click handler, so positions stay
			// consistent across them.
			if (isFiltering) {
				return filtered.size();
			} else {
				return items.size();
			}
		}

		@Override
		public Object getItem(int position) {
			if (isFiltering) {
				return filtered.get(position);
			} else {
				return items.get(position);
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SchoolHolder holder;
			if (convertView == null) {
				holder = new SchoolHolder();
				convertView = inflater.inflate(R.layout.listitem_school, null);
				
				holder.name = (TextView) convertView.findViewById(R.id.tvTitle);
				holder.address = (TextView) convertView.findViewById(R.id.tvSubtitle);
				holder.distance = (TextView) convertView.findViewById(R.id.tvDistance);
				convertView.setTag(holder);
			} else {
				holder = (SchoolHolder) convertView.getTag();
			}
			School item =items.get(position);
			
			// When a filter is active, the row is taken from filtered instead.
			if (isFiltering) {
				item = filtered.get(position);
			}
			holder.name.setText(item.getName());
			double dist = item.getDistance();
			// Formats with at most two decimals and no trailing zeros, then appends "m": 1234.567
			// shows as "1234.57m" and 12.0 shows as "12m".
			holder.distance.setText(new DecimalFormat("#.##").format(dist) + "m");
			return convertView;
		}
		
		private class SchoolHolder {
			public TextView name, address, distance;
		}
		
	}
	
	private class FilterSchools extends AsyncTask<String, Void, Void> {

		// Built in the background and applied in onPostExecute. Null leaves the filter state as it was.
		private Boolean resultFiltering = null;
		/**
		 * A fresh list for each task run, which becomes filtered when the search applies.
		 */
		private ArrayList<School> matches = new ArrayList<School>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			lvList.setVisibility(View.GONE);
			pbProgress.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Void doInBackground(String... params) {
			// With no schools loaded yet, resultFiltering stays null, so the current view is kept.
			if (items.size() > 0) {
				String query = params[0];
				
				// An empty query turns filtering off and shows all items. The query is not
				// trimmed, so " " matches only names that contain a space. "park" would match
				// "Parkside Primary".
				if (query.equals("")) {
					resultFiltering = false;
				} else {
					for (School item: items) {
						// Both sides are lowercased with Locale.UK, so the match ignores case.
						if (item.getName().toLowerCase(Locale.UK).contains(query.toLowerCase(Locale.UK))) {
							matches.add(item);
						}
					}
					resultFiltering = true;
				}
				
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if (resultFiltering != null) {
				if (resultFiltering) {
					// filtered is replaced only when a search applies. Clearing the query leaves
					// the old filtered list in place but switches isFiltering off.
					filtered = matches;
				}
				isFiltering = resultFiltering;
			}
			// The list is redrawn and shown again even when nothing changed, which undoes the
			// hiding done in onPreExecute.
			adapter.notifyDataSetInvalidated();
			
			lvList.setVisibility(View.VISIBLE);
			pbProgress.setVisibility(View.GONE);
		}
		
	}
	
	private class FetchSchools extends AsyncTask<String, Void, Void> {

		/**
		 * Captured on the UI thread in onPreExecute, so the background geocoding call has a
		 * context to use.
		 */
		private FragmentActivity activity;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			pbProgress.setVisibility(View.VISIBLE);
			lvList.setVisibility(View.GONE);
			tvError.setVisibility(View.GONE);
			activity = getActivity();
		}
		
		@Override
		protected Void doInBackground(String... params) {
			if (params != null) {
				LocationHelper.LatLong latLng = null;
				// Stored coordinates take priority. Next comes the device location when no
				// postcode was given, and otherwise the postcode is geocoded.
				if (sp.contains("_LAT") && sp.contains("_LON")) {
					if (cmApp.currentLocation == null) {
						latLng = new LocationHelper.LatLong(sp.getFloat("_LAT", 0), sp.getFloat("_LON", 0));
					} else {
						latLng = new LocationHelper.LatLong(sp.getFloat("_LAT", (float) cmApp.currentLocation.getLatitude()), sp.getFloat("_LON", (float) cmApp.currentLocation.getLongitude()));
					}
				} else {
					if (params[0] == null) {
						if (cmApp.currentLocation == null) {
							app.updateCurrentLocation();
						}
						
						if (cmApp.currentLocation != null) {
							latLng = new LocationHelper.LatLong(cmApp.currentLocation.getLatitude(), cmApp.currentLocation.getLongitude());
						} else {
							// With neither a stored nor a current location, the request is sent
							// for latitude 0 and longitude 0.
							latLng = new LocationHelper.LatLong(0, 0);
						}
					} else {
						try{
							// Any exception from geocoding is swallowed, which leaves latLng null
							// for the fallback below.
							latLng = LocationHelper.getLatLongFromAddress(params[0], activity);
							
							if (latLng != null) {
								final LocationHelper.LatLong finalLatLng = latLng;
								// Geocoded coordinates are saved from the UI thread through the
								// handler. Later fetches then take the stored-coordinates branch
								// and skip geocoding.
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										SharedPreferences.Editor edit = sp.edit();
										edit.putFloat("_LAT", (float) finalLatLng.lat);
										edit.putFloat("_LON", (float) finalLatLng.lon);
										edit.commit();
									}
								});
							}
						}
						catch (Exception ignored){}
					}
				}
				
				if (latLng == null) {
					// Last resort: stored coordinates if present, otherwise 0,0.
					latLng = new LocationHelper.LatLong(sp.getFloat("_LAT", 0), sp.getFloat("_LON", 0));
				}
				
				// The request root, schoolfinderRequest, sits in this namespace. Its orgCode,
				// orgMobilePassword, latitude and longitude children carry no namespace.
				org.dom4j.Namespace cam = new org.dom4j.Namespace("", "http://campusm.example/campusm");
				org.dom4j.Document payload = org.dom4j.DocumentHelper.createDocument();
				org.dom4j.QName schoolFinder = new org.dom4j.QName("schoolfinderRequest", cam);
				org.dom4j.Element schoolElem = payload.addElement(schoolFinder);
				org.dom4j.QName orgCode = new org.dom4j.QName("orgCode",org.dom4j.Namespace.NO_NAMESPACE);
				org.dom4j.Element orgCodeElem = schoolElem.addElement(orgCode);
				// The organisation code and password come from the app's defaults properties, not
				// from the dialog's arguments.
				orgCodeElem.setText(app.defaults.getProperty("orgCode"));
				// add orgMobilePassword to payload
				org.dom4j.QName orgMobilePassword = new org.dom4j.QName("orgMobilePassword",org.dom4j.Namespace.NO_NAMESPACE);
				org.dom4j.Element passwordElem = schoolElem.addElement(orgMobilePassword);
				passwordElem.setText(app.defaults.getProperty("orgMobilePassword"));
				
				org.dom4j.QName latitude = new org.dom4j.QName("latitude",org.dom4j.Namespace.NO_NAMESPACE);
				org.dom4j.Element latElem = schoolElem.addElement(latitude);
				// Coordinates are sent as Java's default double-to-string text, for example
				// "51.5".
				latElem.setText(latLng.lat + "");
				org.dom4j.QName longitude = new org.dom4j.QName("longitude",org.dom4j.Namespace.NO_NAMESPACE);
				org.dom4j.Element longElem = schoolElem.addElement(longitude);
				longElem.setText(latLng.lon + "");
				sc.dom4jpayload = payload;
				
				Dbg.d("SCHOOLS", "payload: " + sc.payload);
				
				// A blocking call, run here on the AsyncTask's background thread. The response is
				// a nested map keyed by element name.
				HashMap<String,Object> resp = sc.callService();
				
				Dbg.d("SCHOOLS", "Resp: " + resp.size());
				if(resp.get("schoolfinderResponse") != null) {
					HashMap<String,Object> response = (HashMap<String,Object>)resp.get("schoolfinderResponse");
					
					ArrayList<HashMap<String,Object>> schools;
					
					// "schools" may arrive as a list, as a single map when there is one school, or
					// be absent; all three cases are normalised to a list.
					if (response.get("schools") instanceof ArrayList<?>) {
						schools = (ArrayList<HashMap<String, Object>>) response.get("schools");
					} else if (response.get("schools") instanceof HashMap<?, ?>){
						schools = new ArrayList<HashMap<String, Object>>();
						schools.add((HashMap<String,Object>) response.get("schools"));
					} else {
						schools = new ArrayList<HashMap<String, Object>>();
					}
					
					for (HashMap<String,Object> school: schools) {
						// Each school gets its identifier and schoolName; the third constructor
						// argument is always null.
						School newSchool = new School((String) school.get("identifier"), (String) school.get("schoolName"), null);
						
						if (school.containsKey("latitude")) {
							// Latitude, longitude and distance arrive as strings and are parsed
							// only when their key is present.
							newSchool.setLatitude(Double.parseDouble((String) school.get("latitude")));
						}
						if (school.containsKey("longitude")) {
							newSchool.setLongitude(Double.parseDouble((String) school.get("longitude")));
						}
						if (school.containsKey("distance")) {
							newSchool.setDistance(Double.parseDouble((String) school.get("distance")));
						}
						
						// Schools are appended without clearing items. Each dialog runs this task
						// once, from onCreateView.
						items.add(newSchool);
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			pbProgress.setVisibility(View.GONE);
			lvList.setVisibility(View.VISIBLE);
			
			adapter.notifyDataSetInvalidated();
			
			// The error text appears only when no schools were loaded; the list itself is still
			// made visible.
			if (items.size() == 0) {
				tvError.setVisibility(View.VISIBLE);
			}
		}
	};
	
}
