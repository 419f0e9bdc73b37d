/*
 * Lets the user look up council addresses by UK postcode and pick one. A valid postcode starts a
 * PerformLookup task. In the background it geocodes the postcode into _LAT and _LON preferences,
 * posts an XML properties request to the configured service with basic auth, and turns the
 * returned map into CouncilAddress entries in the shared items list. Afterwards a single result
 * goes straight to the one-result listener, and several are listed, with the search box reused as
 * a filter over them. Tapping a row reports the address through the selection listener and closes
 * the dialog. When the network location provider is enabled, a child AutomaticPostCodeDialog can
 * supply the postcode and start the lookup itself.
 */
package com.pelnobex.councilm.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.councilm.object.CouncilAddress;
import com.pelnobex.councilm.object.LocationHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class PostcodeDialog extends DialogFragment
{
	/**
	 * Matches upper-case UK postcodes plus a few fixed special codes, with an optional space
	 * before the inward part; for example SW1A 1AA matches as S, W1A, space, 1, AA.
	 */
	public static final Pattern POST_CODE_PATTERN = Pattern.compile("(^([A-PR-UWYZ]([0-9]{1,2}|([A-HK-Y][0-9]|[A-HK-Y][0-9]([0-9]|[ABEHMNPRV-Y]))|[0-9][A-HJKS-UW])\\s?[0-9][ABD-HJLNP-UW-Z]{2}|(GIR\\s0AA)|(SAN\\sTA1)|(BFPO\\s(C\\/O\\s)?[0-9]{1,4})|((ASCN|BBND|[BFS]IQQ|PCRN|STHL|TDCU|TKCA)\\s1ZZ))$)");

    private View v;
    private EditText etSearch;
    private ListView lvList;
    private ImageButton ibSearch;
    private TextView tvError;
    private TextView tvFilterText;
    private ProgressBar pbProgress;

    /**
     * Full width and one third of the screen height; applied to the list only when the search
     * button is pressed.
     */
    LinearLayout.LayoutParams params;

    private OnPostcodeSelectedListener postcodeSelectedListener;
    private OnOnePostcodeReturnListener oneReturnListener;
    private OnDialogDismissedListener dialogDismissedListener;

    /**
     * Cleared once the user picks a row, and onCancel notifies the dismissed listener only while
     * it is still true.
     */
    private boolean mCancel = true;

    private PerformLookup performLookup;

    private AddressAdapter adapter;

    /**
     * Set from the background task to the upper-cased postcode searched, and passed to both result
     * listeners beside the address.
     */
    private String lastPostcode = "";

    private SharedPreferences sp;

    private Handler handler;

    private String serviceUrl, serviceUser, servicePass;

    /**
     * True from onPreExecute to onPostExecute, and doLookup refuses to start another task while it
     * is set.
     */
    private boolean isSearching = false;

    private LayoutInflater inflater;

    AutomaticPostCodeDialog getPostcode;
    private cmApp app;

    /**
     * Shared by the adapter, the lookup task and the filter: the adapter reads it directly, each
     * lookup refills it and filtering replaces its contents.
     */
    private ArrayList<CouncilAddress> items = new ArrayList<>();
    int currentversion = android.os.Build.VERSION.SDK_INT;

    /**
     * Argument keys read in onCreateView; ARG_AUTO_POSTCODE is also the key written in
     * onSaveInstanceState.
     */
    public static final String ARG_SERVICE_URL = "_serviceUrl";
    public static final String ARG_SERVICE_USER = "_serviceuser";
    public static final String ARG_SERVICE_PASS = "_sevicepass";
    public static final String ARG_AUTO_POSTCODE = "_postcode";
    boolean showAutoPostcode = true;

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        this.inflater = inflater;
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        app = (cmApp) getActivity().getApplication();
        // With the instance retained, field values such as items and showAutoPostcode survive a
        // configuration change, and onDestroyView clears the dismiss message so the retained
        // dialog is not dismissed when its view is rebuilt.
        setRetainInstance(true);
        handler = new Handler();
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        adapter = new AddressAdapter();

        v = inflater.inflate(R.layout.dialog_postcode, null);

        etSearch = (EditText) v.findViewById(R.id.etSearch);
        ibSearch = (ImageButton) v.findViewById(R.id.ibSearch);
        tvFilterText = (TextView) v.findViewById(R.id.searchFilterText);
        tvError = (TextView) v.findViewById(R.id.tvError);

        lvList = (ListView) v.findViewById(R.id.lvList);
        lvList.setAdapter(adapter);
        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) 
            {
                // Rows do nothing until a selection listener is set; otherwise the keyboard is
                // hidden before the address and postcode are reported.
                if(postcodeSelectedListener != null)
                {
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(imm.isAcceptingText())
                    {
                        imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
                    }

                    postcodeSelectedListener.onPostcodeSelected(items.get(position), lastPostcode);
                    mCancel = false;
                    dismiss();
                }
            }
        });

        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();

        // API 14 and above read the size through getSize; older versions fall back to getHeight,
        // and both give a list one third of the screen tall.
        if(currentversion > 13)
        {
            display.getSize(size);
            params = new LinearLayout.LayoutParams(-1, size.y/3);
        }
        else
        {
            params = new LinearLayout.LayoutParams(-1,display.getHeight()/3);
        }

        pbProgress = (ProgressBar) v.findViewById(R.id.pbProgress);

        ibSearch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Pressing search hides the filter hint and resizes the list before running the
                // same validated lookup the automatic postcode uses.
                ibSearch.setImageDrawable(getResources().getDrawable(R.drawable.ic_search_new));
                if(tvFilterText.getVisibility() == View.VISIBLE)
                {
                    tvFilterText.setVisibility(View.GONE);
                }
                lvList.setLayoutParams(params);
                doLookup();
            }
        });

        if(getArguments() != null)
        {
            getArguments();
            // ARG_AUTO_POSTCODE is optional and the prompt defaults to shown; the service
            // arguments are read whenever a bundle exists, and a missing URL makes doLookup do
            // nothing.
            if(getArguments().containsKey(ARG_AUTO_POSTCODE))
            {
                showAutoPostcode = getArguments().getBoolean(ARG_AUTO_POSTCODE);
            }
            serviceUrl = getArguments().getString(ARG_SERVICE_URL);
            serviceUser = getArguments().getString(ARG_SERVICE_USER);
            servicePass = getArguments().getString(ARG_SERVICE_PASS);
        }

        if(showAutoPostcode)
        {
            // The automatic prompt also needs the network location provider to be enabled, so a
            // caller's true can still be turned off here.
            showAutoPostcode = ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }

        if(showAutoPostcode)
        {
            // The child dialog writes the postcode it finds into the search box and runs doLookup,
            // so that postcode is checked against the same pattern as typed input.
            getPostcode = new AutomaticPostCodeDialog();
            getPostcode.setStyle(R.style.DialogTheme, R.style.DialogTheme);
            getPostcode.setOnPostcodeAcquiredListener(new AutomaticPostCodeDialog.OnPostcodeAcquiredListener()
            {
                @Override
                public void onPostcodeAcquired(String postcode)
                {
                    etSearch.setText(postcode);
                    doLookup();
                }
            });
            getPostcode.show(getChildFragmentManager(), "_AUTOPOSTCODE");
        }


        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Forces the flag to false before saving it, so the saved state always marks the automatic
        // prompt as not to be shown again.
        showAutoPostcode = false;
        outState.putBoolean(ARG_AUTO_POSTCODE,showAutoPostcode);
        super.onSaveInstanceState(outState);
    }

    private void doLookup()
    {
        // Without a service URL a search does nothing at all, not even the toast.
        if(serviceUrl != null)
        {
            String tmpString = etSearch.getText().toString();

            // Upper-casing first lets lower-case input such as sw1a 1aa pass the upper-case
            // pattern; the toast also appears when a search is already running.
            tmpString = tmpString.toUpperCase();

            if (!isSearching && POST_CODE_PATTERN.matcher(tmpString).matches())
            {
                performLookup = new PerformLookup();
                performLookup.execute(tmpString);
            }
            else
            {
                Toast.makeText(getActivity(), DataHelper.getDatabaseString("Please enter a valid postcode"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void setPostcodeSelectedListener(OnPostcodeSelectedListener l)
    {
        this.postcodeSelectedListener = l;
    }

    public OnOnePostcodeReturnListener getOneReturnListener()
    {
        return oneReturnListener;
    }

    public void setOneReturnListener(OnOnePostcodeReturnListener oneReturnListener)
    {
        this.oneReturnListener = oneReturnListener;
    }

    @Override
    public void onDestroyView()
    {
        // Clearing the dismiss message of a retained dialog keeps it open when its view is torn
        // down on a configuration change.
        if(getDialog() != null && getRetainInstance())
        {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    public void setOnDialogDismissedListener(OnDialogDismissedListener listner)
    {
        this.dialogDismissedListener = listner;
    }


    @Override
    public void onCancel(DialogInterface dialog)
    {
        try
        {
            // Only cancellations that did not follow a row selection notify the listener; any
            // exception from that call is printed, and the cancel still goes through.
            if(mCancel)
            {
                dialogDismissedListener.onDialogDismissed();
                Dbg.i("PostcodeDialog", "onDismissedCalled");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        super.onCancel(dialog);
    }




    /**
     * Reads items for every row, while filterList keeps the full last result so that filtering can
     * always rebuild items from it.
     */
    private class AddressAdapter extends BaseAdapter
    {

        public ArrayList<CouncilAddress> filterList = new ArrayList<>();

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int arg0)
        {
            return items.get(arg0);
        }

        @Override
        public long getItemId(int arg0) 
        {
            // Row ids are simply positions, since the items carry no id the list uses.
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup arg2)
        {
            AddressHolder holder;

            // Reuses recycled rows through the holder tag, so the address view is looked up once
            // per inflated row.
            if(convertView == null)
            {
                holder = new AddressHolder();

                convertView = inflater.inflate(R.layout.listitem_address, null);

                holder.address = (TextView) convertView.findViewById(R.id.tvAddress);

                convertView.setTag(holder);
            }
            else
            {
                holder = (AddressHolder) convertView.getTag();
            }

            CouncilAddress item = items.get(position);

            holder.address.setText(item.getAddress());

            return convertView;
        }

        private class AddressHolder
        {
            public TextView address;
        }

        /**
         * A non-empty entry replaces items with the addresses containing it, case-insensitively.
         * An empty entry restores items to the full result and hides the filter hint.
         */
        public void filter(String userEntry)
        {
            // Both sides are lower-cased with the default locale, so the match ignores case; for
            // entries 1 High Street and 2 Low Road, typing high leaves only the first.
            String s = userEntry.toLowerCase(Locale.getDefault());
            if ((s.length()>0) && (filterList != null))
            {
                items.clear();
                for (CouncilAddress councilAddress : filterList)
                {
                    if ((councilAddress != null) && (councilAddress.getAddress() != null))
                    {
                        if (councilAddress.getAddress().toLowerCase(Locale.getDefault()).contains(s))
                        {
                            items.add(councilAddress);
                        }
                    }
                }
                // Any non-empty filter shows the hint, even when nothing matches and the list is
                // empty.
                if(tvFilterText.getVisibility() == View.GONE)
                {
                    tvFilterText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                // When filterList is null, items is left as it was and only the hint is hidden.
                if((s.length() == 0) && (filterList != null))
                {
                    items.clear();
                    items.addAll(filterList);
                }
                if((s.length() == 0) && (tvFilterText.getVisibility() == View.VISIBLE))
                {
                    tvFilterText.setVisibility(View.GONE);
                }
            }
            // Notifies in every case, so the list always redraws from the current items.
            notifyDataSetChanged();
        }
    }

    /**
     * Runs one postcode search: onPreExecute clears the UI state, doInBackground refills items and
     * onPostExecute picks how to show them.
     */
    public class PerformLookup extends AsyncTask<String, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Marks the search as running and empties the list before the background work starts,
            // so no earlier results stay visible beside the progress bar.
            isSearching = true;
            items.clear();
            adapter.notifyDataSetChanged();

            pbProgress.setVisibility(View.VISIBLE);
            tvError.setVisibility(View.GONE);
            lvList.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(String... params)
        {
            // Locale.UK keeps the upper-casing independent of the device language.
            String postcode = params[0].toUpperCase(Locale.UK);

            // A found position is saved through the handler created in onCreateView, and
            // PlanningApplicationDialog later reads it as its map centre; with no position the old
            // values stay.
            final LocationHelper.LatLong latLng = LocationHelper.getLatLongFromAddress(postcode, app);

            if(latLng != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        SharedPreferences.Editor edit = sp.edit();

                        edit.putFloat("_LAT", (float) latLng.lat);
                        edit.putFloat("_LON", (float) latLng.lon);

                        edit.commit();
                    }
                });
            }

            // Builds a propertiesRequest root in the service namespace, with searchType set to
            // properties and postcode children that carry no namespace.
            Document document = DocumentHelper.createDocument();

            Namespace ns2 = new Namespace("", "http://campusm.gw.com/campusm");
            QName propReqElm = new QName("propertiesRequest", ns2);
            Element propReq = document.addElement(propReqElm);
            QName searchTypeElm = new QName("searchType", Namespace.NO_NAMESPACE);
            Element searchType = propReq.addElement(searchTypeElm);
            searchType.addText("properties");
            QName postcodeElm = new QName("postcode", Namespace.NO_NAMESPACE);
            Element postcodeE = propReq.addElement(postcodeElm);
            postcodeE.addText(postcode);

            lastPostcode = postcode;

            // Uses the URL and basic-auth credentials from the arguments; a null result map leaves
            // items empty, which onPostExecute shows as the error view.
            ServiceConnect connection = new ServiceConnect();
            connection.url = serviceUrl;
            connection.basicAuthUser = serviceUser;
            connection.basicAuthPassword = servicePass;
            connection.app = app;
            connection.dom4jpayload = document;

            HashMap<String, Object> result =  connection.callService();

            if(result != null)
            {
                HashMap<String, Object> propertiesResponse = (HashMap<String, Object>) result.get("propertiesResponse");

                if(propertiesResponse != null)
                {
                    ArrayList<Object> locItems = null;

                    // The service may return locations as a list or as one object, and a single
                    // object is wrapped in a list so both go through the same loop.
                    if(propertiesResponse.get("locations") instanceof ArrayList)
                    {
                        locItems = (ArrayList<Object>) propertiesResponse.get("locations");
                    }
                    else if(propertiesResponse.get("locations") != null)
                    {
                        locItems = new ArrayList<>();
                        locItems.add(propertiesResponse.get("locations"));
                    }

                    if(locItems != null)
                    {
                        if(locItems.contains("roleNames"))
                        {

                        }

                        for(Object obj : locItems)
                        {
                            CouncilAddress newAddress;

                            HashMap<String, Object> item = (HashMap<String, Object>) obj;

                            // Each entry may wrap its fields in an inner location map, which is
                            // then used in its place.
                            if(item.containsKey("location"))
                            {
                                item = (HashMap<String, Object>) item.get("location");
                            }

                            // X and Y stay 0 when missing or not numeric; a parse failure is
                            // printed and the address is still added.
                            double x=0, y=0;

                            if(item.get("X") != null)
                            {
                                try
                                {
                                    x = Double.parseDouble((String) item.get("X"));
                                }
                                catch(Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }

                            if(item.get("Y") != null)
                            {
                                try
                                {
                                    y = Double.parseDouble((String) item.get("Y"));
                                }
                                catch(Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }

                            // A roleNames list is stored under the key roleName, a roleNames map
                            // is used as it is, and any other value gives an empty map; entries
                            // without roleNames get null roles.
                            if(item.containsKey("roleNames"))
                            {
                                HashMap<String, Object> roles = new HashMap<String,Object>();
                                if(item.get("roleNames") instanceof ArrayList)
                                {
                                    roles.put("roleName",item.get("roleNames"));
                                }
                                else if (item.get("roleNames") instanceof HashMap)
                                {
                                    roles = (HashMap<String,Object>) item.get("roleNames");
                                }
                                newAddress = new CouncilAddress(
                                    (String) item.get("propertyID"),
                                    (String) item.get("description"),
                                    (String) item.get("category"),
                                    (String) item.get("postcode"),
                                    0.0, x, y,
                                            roles);
                            }
                            else
                            {
                                newAddress = new CouncilAddress(
                                        (String) item.get("propertyID"),
                                        (String) item.get("description"),
                                        (String) item.get("category"),
                                        (String) item.get("postcode"),
                                        0.0, x, y,
                                        null);
                            }
                            // Results are added to items, which is cleared when each lookup
                            // starts.
                            items.add(newAddress);
                        }
                    }
                }
            }

            return null;
        }

        public void onViewStateRestored(Bundle savedInstanceState)
        {
            if(savedInstanceState != null)
            {
                if(savedInstanceState.containsKey(ARG_AUTO_POSTCODE))
                {
                    showAutoPostcode = savedInstanceState.getBoolean(ARG_AUTO_POSTCODE);
                }
            }
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // Exactly one result with a one-result listener is handed over directly: the list
            // stays hidden and this dialog is not dismissed here.
            isSearching = false;
            pbProgress.setVisibility(View.GONE);
            if(items.size() == 1 && oneReturnListener != null)
            {
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm.isAcceptingText())
                {
                    imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
                }
                CouncilAddress newAddress = items.get(0);
                oneReturnListener.onOnPostcodeReturn(newAddress, lastPostcode);
            }
            else if(items.size() > 0)
            {
                adapter.notifyDataSetInvalidated();

                lvList.setVisibility(View.VISIBLE);
                tvError.setVisibility(View.GONE);
                adapter.filterList.clear();
                adapter.filterList.addAll(items);

                // From here on the search box acts as a filter over the listed addresses, passing
                // its lower-cased text, or an empty entry when blank, to filter.
                etSearch.addTextChangedListener(new TextWatcher()
                {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {
                    }

                    @Override
                    public void afterTextChanged(Editable s)
                    {
                        String input = "";
                        if ((etSearch.getText().toString() != null))
                        {
                            if (!etSearch.getText().toString().equals(""))
                            {
                                input = etSearch.getText().toString().toLowerCase(Locale.getDefault());
                            }
                        }
                        adapter.filter(input);
                    }
                });
                // Clearing the box triggers the watcher with an empty entry, which hides the
                // filter hint and keeps the full list; the field is then reused for filtering.
                etSearch.setText("");
                etSearch.setHint(R.string.postcode_dialog_filter_text);
            }
            else
            {
                // No results, whether from a failed call or an empty response, shows the error
                // view instead of the list.
                lvList.setVisibility(View.GONE);
                tvError.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Receives the tapped address and the searched postcode; the dialog dismisses itself right
     * after this call.
     */
    public static abstract class OnPostcodeSelectedListener
    {
        public abstract void onPostcodeSelected(CouncilAddress address, String postcode);
    }

    /**
     * Receives the only address when a lookup returns exactly one, in place of showing the list.
     */
    public static abstract class OnOnePostcodeReturnListener
    {
        public abstract void onOnPostcodeReturn(CouncilAddress address, String postcode);
    }

    /**
     * Called from onCancel when the dialog is cancelled without a row being picked.
     */
    public static abstract class OnDialogDismissedListener
    {
        public abstract void onDialogDismissed();
    }
}
