/*
 * Shows a web login page in a WebView and watches its navigation for a known completion URL. The
 * caller's arguments supply the page to open, a listener, and that completion URL. When the
 * WebView is about to navigate to the completion URL, the fragment is closed through the
 * activity's back handling and the listener is told that authorising finished. Cookies are synced
 * with the cookie store around page loads.
 */
package com.pelnobex.campusm.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.util.SSOWebServiceListener;

public class SSOAuthoriseWebFragment extends Fragment{
	
	private View v;
	private String inurl;
	private SSOWebServiceListener listener;
	private ProgressBar spinner;
	private String requestUrl;
	private WebView webView;

	public static final String ARG_URL = "inURL";
	public static final String SSOLISTENER = "listener";
	public static final String REQUEST_URL="requestURL";


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
	
		v = inflater.inflate(R.layout.sso_authorise_web_fragment, null);
		
		// Arguments must be set with all three keys before this view is created; ARG_URL is the
		// first page loaded.
		inurl = getArguments().getString(ARG_URL);
		listener = (SSOWebServiceListener)getArguments().get(SSOLISTENER);
		requestUrl = getArguments().getString(REQUEST_URL);
		
		CookieSyncManager.getInstance().sync();
		
		webView = (WebView)v.findViewById(R.id.webView);
		
		// Runs before loadUrl so the client is already in place to catch the first redirect.
		setupWebView();
		
		webView.loadUrl(inurl);

		return v;
	}
	
	private void setupWebView(){
		
		CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(this.getActivity());
		cookieSyncManager.sync();
		CookieManager.getInstance();
		
		
		 spinner = (ProgressBar)v.findViewById(R.id.progress);
		 spinner.setVisibility(View.VISIBLE);
		
		 webView.setWebViewClient(new WebViewClient() {

		     @Override
		     public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	 
		    	 boolean result=false;
		    	 Dbg.v("SSO", url+"  ===   "+requestUrl);
		    	 // Only an exact, case-insensitive match of the whole URL counts; a URL that
		    	 // differs even in its query string is loaded normally.
		    	 if(url.equalsIgnoreCase(requestUrl)){
		    		
		    		((FragmentHolder)getActivity()).onBackPressed();
		    		 listener.finishedWebPageAuthorising();
		    		 // Returning true stops the WebView from loading the completion URL itself.
		    		 result=true;
		    	 }
		    	
		  
		       return result;
		     }

		     @Override
		     public void onPageStarted(WebView view, String url, Bitmap favicon) {
		       
		     }

		    @Override
		     public void onPageFinished(WebView view, String url) {
		    	 
		    	 Dbg.d("SSO", "Finished loading:  "+url);
		    	 
		    	 spinner.setVisibility(View.GONE);
		    	 
		    	 // Syncs after each finished page so cookies set during the login are written to
		    	 // storage.
		    	 CookieSyncManager.getInstance().sync();
		     }

		   });
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
	  	  
	}

}
