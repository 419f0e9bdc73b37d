package com.pelnobex.campusm.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Address;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class GuideWeb extends Fragment implements PostActionBrokerInterface {
	
	private ProgressBar pbLoading;
	private Handler handler;
	private cmApp app;
	private WebView webview;
	private View rootView;
	private SharedPreferences prefs;
	private boolean isAbout = false;
	/**
	 * Fraction of content scrolled; -1 means none saved, and onPageFinished restores only values
	 * of 0 or more.
	 */
	float lastScroll = -1;
	private String title = "";
	
	/**
	 * Set when an intercepted campusm URL contains "locationpicker" in any case; saved with
	 * instance state and consumed once by checkLocationOnResume.
	 */
	private boolean isExpectingAddress = false;
	
	/**
	 * Description of the most recently run action, cleared again 500 ms or 2000 ms after it is
	 * set.
	 */
	String LastAction = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
          Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		
		rootView = inflater.inflate(R.layout.fragment_guide_web,null);

		handler = new Handler();
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		pbLoading = (ProgressBar)rootView.findViewById(R.id.pbLoading);
		app = ((cmApp)this.getActivity().getApplication());
		
		// Both keys are written together in onSaveInstanceState, so checking one is enough to read
		// both.
		if(savedInstanceState != null && savedInstanceState.containsKey("lastScroll")){
			lastScroll = savedInstanceState.getFloat("lastScroll");
			isExpectingAddress = savedInstanceState.getBoolean("isExpectingAddress");
		}
		
		return rootView;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// setupWebView starts the load first; because the page finishes loading later, a payload
		// queued by checkLocationOnResume is still picked up in onPageFinished.
		setupWebView();
		
		checkLocationOnResume();
		
		Dbg.d("GUIDEWEB","Title: " + title);
		
		updateActionBarTitle();
	}
	
	private void checkLocationOnResume() {
		if(isExpectingAddress){
			// We have been expecting an address from the LocationPicker
			
			// Check to see if there is a callback method saved in the preferences
			if(prefs.contains("_location_picker_cbid")){
				// Load in the ID of the onLocationCompleted JS Method on the active web page
				String cbid = prefs.getString("_location_picker_cbid", null);
				// A callback id with no address means the picker was cancelled, which takes the
				// else branch below.
				if(prefs.contains("_location_picker_address")){
					// If an address has been found
					String addressString = prefs.getString("_location_picker_address", null);
					if(addressString != null){
						Address address = null;
						Gson gson = new Gson();
						try{
							// If parsing fails, address stays null, nothing is sent, and the keys
							// are still removed below.
							address = gson.fromJson(addressString, Address.class);
						}catch(Exception e){
							// Address deserialization failed
							e.printStackTrace();
						}
						
						if(address != null && cbid != null){
							// Fire off the address data
							sendLocationData(cbid, address);
						}
					}
				}else{
					// No location found. Cancelled
					if(cbid != null){
						sendLocationData(cbid);
					}
				}
			}
			
			// Remove the values from the preferences 
			prefs.edit().remove("_location_picker_cbid").remove("_location_picker_address").commit();
			
			// The keys were removed whether or not data was sent, so a stale result is not
			// replayed on a later resume.
			isExpectingAddress = false;
		}
	}
	
	private void updateActionBarTitle(){
		((FragmentHolder)getActivity()).getSupportActionBar().setTitle(title);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Saved here so the reload done by setupWebView on the next resume can scroll back to the
		// same place.
		lastScroll = calculateProgression(webview);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		outState.putFloat("lastScroll", calculateProgression(webview));
		outState.putBoolean("isExpectingAddress", isExpectingAddress);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Returns how far the view has scrolled as a fraction of content height, measured from the
	 * view's top edge; 0 when there is no WebView. Example: top 0, content height 2000, scrollY
	 * 500 gives 0.25.
	 */
	private float calculateProgression(WebView content) {
		if(content == null){
			return 0;
		}
	    float positionTopView = content.getTop();
	    float contentHeight = content.getContentHeight();
	    float currentScrollPosition = content.getScrollY();
	    float pixelsInWVView = currentScrollPosition - positionTopView;
	    float progression = pixelsInWVView/contentHeight;   
	    return (progression);
	}
	
	/**
	 * Returns true only when the WebView had history and went back; false lets the caller handle
	 * the key.
	 */
	public boolean onBackPressed(){
		boolean ret = false;
		if(webview != null && webview.canGoBack()){
			webview.goBack();
			ret = true;
		}
		
		return ret;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView(){
		// Runs on every resume, so the client is replaced and the page rebuilt and reloaded each
		// time.
		webview = (WebView)rootView.findViewById(R.id.webview);
		WebSettings webSettings = webview.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		
		webview.setWebViewClient(new WebViewClient(){
			
			@Override
			public void onPageStarted(WebView view,String url,Bitmap icon){
				pbLoading.setVisibility(View.VISIBLE);
			}
			
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        	//Check to see if the URL is an instruction on what action to perform
	        	
	        	Dbg.d("GUIDEWEB","Url: " + url);
	        	
	        	//Support legacy uniloc:// and resource://
	        	if(url.contains("resource://")){
	        		url = url.replace("resource://", "campusm://resource");
	        	}
	        	if(url.contains("uniloc://")){
	        		url = url.replace("uniloc://", "campusm://uniloc");
	        	}
	        	
	        	// The download starts on its own, and the URL is not passed to the branches
	        	// below.
	        	if(NetworkHelper.isFileToDownload(url)){
	        		NetworkHelper.downloadAndOpenFileWithURL(url, getActivity());
	        		return true;
	        	}
	        	
	        	if(url.contains("campusm://")){
	        		// Convenience Class to parse the URL into an ActionInstance
	        		ActionBroker actionBroker = new ActionBroker(getActivity());
	        		ActionBroker.ActionInstance action = actionBroker.parseUrlAction(url);
	        		
	        		// When the current parser returns null the legacy format is tried; its
	        		// exceptions are only printed, leaving action null so the error is logged
	        		// below.
	        		if(action == null){
	        			try{
	        				action = actionBroker.parseUrlActionLegacy(url);
	        			}catch(Exception ex){
	        				ex.printStackTrace();
	        			}
	        		}
	        		
	        		// The flag is set even if the action cannot be parsed.
	        		if(url.toLowerCase(java.util.Locale.ROOT).contains("locationpicker")) isExpectingAddress = true;
	        		
	        		if(action != null){
	        			
	        			// Remember the last action's description for a short time
	        			if(url.contains("addressPicker") || url.contains("storedAddress")){
	        				// Address actions keep the description for 500 ms, all others for 2000
	        				// ms.
	        				LastAction = action.getDescription();
	        				handler.postDelayed(new Runnable(){
	        					public void run(){
	        						LastAction = "";
	        					}
	        				},500);
	        			}else{
	        				LastAction = action.getDescription();
	        				handler.postDelayed(new Runnable(){
	        					public void run(){
	        						LastAction = "";
	        					}
	        				},2000);
	        			}
	        			
	        			// Address actions receive this fragment as the callback, so their result
	        			// can return through loadData.
	        			if(url.contains("addressPicker") || url.contains("storedAddress")){
	        				((FragmentHolder) getActivity()).performAction(action, GuideWeb.this);
	        			}else{
	        				((FragmentHolder) getActivity()).performAction(action);
	        			}
	        		}else{
	        			Dbg.e("POCKETGUIDE_WEB","Action could not be parsed. Url: " + url);
	        		}
	        	}else if(url.contains("tel:")){
	        		// Open the dialer with the tel url
	        		app.removeGoHomeListener();
	        		Intent intent = new Intent(Intent.ACTION_DIAL);
	        		intent.setData(Uri.parse(url));
	        		startActivity(intent);
	        		
				}else if(MailTo.isMailTo(url)){
					app.removeGoHomeListener();
					Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
					startActivity(Intent.createChooser(emailIntent, "Send Email"));
				}else{
					// It's not an action so assume it's a URL to load into the in-app browser
					Bundle args =  new Bundle();
					args.putString("url", url);
					((FragmentHolder) getActivity()).navigate(17, args);
				}
	        	
	            return true; // Handled by this method, so don't let the WebView do it
	        }
			
			@Override
			public void onPageFinished(WebView view,String url){
				pbLoading.setVisibility(View.GONE);			

				// Restores after 300 ms by inverting calculateProgression: content height 2000,
				// top 0 and lastScroll 0.25 scroll to y 500.
				if(lastScroll >= 0){
					handler.postDelayed(new Runnable(){
						public void run(){
							float webviewsize = webview.getContentHeight() - webview.getTop();
							float positionInWV = webviewsize * lastScroll;
							int positionY = Math.round(webview.getTop() + positionInWV);
							
							webview.scrollTo(0, positionY);
						}
					},300);
				}
				
				// If there is a JS Payload, pass it to the webview for execution on the page
				if(jsonPayload != null){
					// Cleared after one use so later page loads do not run the callback again.
					webview.loadUrl(jsonPayload);
					jsonPayload = null;
				}
			}
		});
		
		String itemHTML = getArguments().getString("itemHTML");
		String itemCSS = getArguments().getString("itemCSS");
		
		title = getArguments().getString("title");
		
		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, title);
		
		updateActionBarTitle();
		
		isAbout = getArguments().getBoolean("isAbout");
		
		String itemNo = getArguments().getString("itemNo");
		
		String header = "";
		String footer = "";
		String css = "";
		String javascript = "";
		
		// The device header and footer wrap the page content; either is left empty when absent.
		HashMap<String,String> dev = app.dh.getContentForDevice("Android", app.profileId);
		
		if(dev != null && dev.containsKey("header"))
			header = dev.get("header");
		
		if(dev != null && dev.containsKey("footer"))
			footer = dev.get("footer");
		
		if(itemCSS != null && !itemCSS.equals("")){
			// The item's stylesheet text is inlined inside a STYLE element instead of linked.
			css = "<STYLE type=\"text/css\">" + app.dh.getCssForURL(itemCSS, app.profileId) + "</STYLE>";
		}
		
		if(itemNo != null){
			ArrayList<String> js = app.dh.getJSURLForItemNo(itemNo, app.profileId);
			
			// Each script URL's content is inlined in its own script element, in list order.
			for(String jsurl : js){
				javascript += "<script type=\"text/javascript\">" + app.dh.getJSForURL(jsurl, app.profileId) + "</script>";
			}
		}
		
		// The page order is header, CSS, scripts, item body, footer.
		String htmlString = header+css+javascript+itemHTML+footer;

		Dbg.v("CM",htmlString);
		
		String baseURL = ((cmApp)(getActivity().getApplication())).startupData.get("webHost");
		// startupData must hold "webHost"; a trailing slash is stripped, so "host/" becomes
		// "host".
		if(baseURL.endsWith("/")) baseURL = baseURL.substring(0,baseURL.length()-1);
		
	 
		// The base URL lets relative links and resources in the inline HTML resolve against the
		// web host.
		webview.loadDataWithBaseURL(baseURL, htmlString, "text/html", "UTF-8", "");
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
    }
	
	/**
	 * A pending javascript: URL that onPageFinished runs once the next page load completes.
	 */
	String jsonPayload = null;
	
	public void sendLocationData(String cdID, Address address) {	
	    JsonObject object = new JsonObject();
	    
	    // Join the address lines into a single comma separated string
	    int addresslines = address.getMaxAddressLineIndex();	    
	    
	    StringBuilder fulladdbuilder = new StringBuilder();
	    for (int i = 0; i <= addresslines; i++) {
	    	if(addresslines > 0 && i!=addresslines) {
	    		fulladdbuilder.append(address.getAddressLine(i)+", ");
	    	} else {
	    		fulladdbuilder.append(address.getAddressLine(i));
	    	}
		}
	   
	    fulladdbuilder.toString();
	    
	    object.addProperty("address", fulladdbuilder.toString());
	    
	    String postcode = address.getPostalCode();
	    // A missing postcode is sent as an empty string, so the key is always present in the JSON.
	    if(postcode == null) postcode = "";
	    object.addProperty("postcode", postcode); 
		
		jsonPayload = "javascript:" + cdID + "(\"complete\"," + address.getLatitude() + "," + address.getLongitude() + "," + object.toString() + ");";
	}
	
	/**
	 * Queues cbid("cancel") so the page learns the picker closed without an address.
	 */
	public void sendLocationData(String cdID) {
		// User cancelled
		jsonPayload = "javascript:" + cdID + "(\"cancel\");";
	}
	 
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	     
		 // Every menu selection is reported as consumed without any action.
		 return true;
	 }
	 
	 @Override
	 public void loadData(String javascriptUrl){
		 // Called back by actions run with this fragment as the callback; webview is set only once
		 // onResume has run.
		 webview.loadUrl(javascriptUrl);
	 }
	 
	 public void correctWebViewRenderingError(){
		 if(webview != null){
			 // Moves the horizontal scroll one pixel and back 5 ms later, which makes the WebView
			 // redraw with no net change in position.
			 webview.scrollTo(webview.getScrollX() + 1, webview.getScrollY());
			 handler.postDelayed(new Runnable(){
				 public void run(){
					 webview.scrollTo(webview.getScrollX() - 1, webview.getScrollY());
				 }
			 },5);
		 }

	 }
}
