/*
 * An in-app web browser with back, forward, stop/refresh and share buttons and a loading bar.
 * onCreateView builds the WebView through setupWebView and decodes the incoming "url" argument. It
 * hands YouTube links to another app, and otherwise restores saved history or loads (or posts to)
 * the URL. The WebViewClient switches the stop/refresh button and progress bar as pages start and
 * finish, and intercepts app, mail, phone, media and downloadable-file links. After each page
 * finishes, an injected script reports document.title through a JavaScript alert, which the
 * WebChromeClient turns into the activity title; button taps are routed by each button's tag in
 * onClick.
 */
package com.pelnobex.campusm.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.http.util.EncodingUtils;

public class Browser extends Fragment implements View.OnClickListener {

	public static final String ARG_URL = "url";
	private View v;
	private Handler handler;
	private ImageButton stoprefresh;
	private ImageButton share;
	private ProgressBar pbLoading;
	private WebView webview;
	private String inurl;
	/**
	 * Limits the page-hit report to the first finished page; with setRetainInstance the flag also
	 * survives configuration changes.
	 */
	private boolean hasReportedInsight=false;
	String webViewKeep=null;
	private ImageButton forward;
	private ImageButton back;
	/**
	 * Static, so it is shared by every Browser: once the user allows location, later prompts in
	 * any Browser are granted without asking for the rest of the process.
	 */
	static boolean hasstarted = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		v = inflater.inflate(R.layout.fragment_browser, null);
		handler = new Handler();

		// get our web widget 
		webview = (WebView)v.findViewById(R.id.webview);
		back = (ImageButton)v.findViewById(R.id.back);
		forward = (ImageButton)v.findViewById(R.id.forward);
		stoprefresh = (ImageButton)v.findViewById(R.id.stoprefresh);
		share = (ImageButton)v.findViewById(R.id.share);
		pbLoading = (ProgressBar) v.findViewById(R.id.pbLoading);
		// Clients and buttons are set up before any URL is loaded, so the first page's callbacks
		// are handled.
		setupWebView();

		String post_params = null;
		if(getArguments() != null){
			inurl = getArguments().getString(ARG_URL);
			inurl = decodeURL(inurl);
		}
		
		if(getArguments() != null && getArguments().containsKey("post_params"))
			post_params = getArguments().getString("post_params");

		// YouTube links open in another app, and a back press is posted so it runs after
		// onCreateView returns; the catch covers the fragment being detached by then.
		if(inurl != null && inurl.contains("youtube.com")){ // check for youtube videos...
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(inurl)));

			handler.post(new Runnable() {
				public void run() {
					try{
						getActivity().onBackPressed();
					}
					catch(Exception ex){
						ex.printStackTrace();
					}
				}	
			});
		}

		// restoreState returns null when the bundle holds no WebView state, so the URL is loaded
		// only on a fresh start or a failed restore, and only if it is non-empty.
		if((savedInstanceState == null || webview.restoreState(savedInstanceState) == null) && inurl != null && !inurl.equals("")){ 
			if(post_params != null){
				webview.postUrl(inurl, EncodingUtils.getBytes(post_params, "base64"));
			}
			else{
				webview.loadUrl(inurl);
			}
		}

		// Keeps this fragment instance, with its WebView and flags, across configuration changes.
		setRetainInstance(true);

		return v;
	}

	public static String decodeURL(String inurl){
		try {
			String urlSplit[] = inurl.split("\\?");
			inurl = URLDecoder.decode(urlSplit[0],"utf8");

			if(urlSplit.length > 1){
				for(int i = 1; i < urlSplit.length; i++){
					inurl += "?"+urlSplit[i];
				}
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return inurl;
	}


	@Override
	public void onResume(){
		super.onResume();
	}

	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	public void setupWebView(){
		WebSettings webSettings = webview.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setUseWideViewPort(false);
		webSettings.setDomStorageEnabled(true);

		// set the state of the buttons..
		back.setEnabled(false);
		forward.setEnabled(false);
		stoprefresh.setEnabled(false);
		// View.setAlpha(float) needs API 11, and older devices fall back to
		// ImageView.setAlpha(int), where 128 of 255 is about half.
		if(Build.VERSION.SDK_INT > 11){ 
			back.setAlpha(0.5f);
			forward.setAlpha(0.5f);
			stoprefresh.setAlpha(0.5f);
		}
		else {
			back.setAlpha(128);
			forward.setAlpha(128);
			stoprefresh.setAlpha(128);
		}

		// Tags decide what onClick does; the page callbacks switch stoprefresh's tag between
		// "STOP" and "REFRESH".
		back.setTag("BACK");
		back.setOnClickListener(this);

		forward.setTag("FORWARD");
		forward.setOnClickListener(this);

		stoprefresh.setTag("REFRESH");
		stoprefresh.setImageResource(R.drawable.ic_refresh);
		stoprefresh.setOnClickListener(this);

		share.setTag("SHARE");
		share.setOnClickListener(this);

		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// While a page loads, this button acts as stop, with full opacity, the cancel icon
				// and the "STOP" tag.
				stoprefresh.setEnabled(true);
				if(Build.VERSION.SDK_INT > 11) 
					stoprefresh.setAlpha(1.0f);
				else
					stoprefresh.setAlpha(255);

				stoprefresh.setTag("STOP");
				stoprefresh.setImageResource(R.drawable.ic_cancel);

				pbLoading.setVisibility(View.VISIBLE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// false lets the WebView load the URL, so ordinary pages fall through; each
				// handled case sets true so the WebView stays on the current page.
				boolean retval = false;
				if(url.startsWith("campusm://")){ // app links run as actions (parseUrlAction reads only campusm:// links)
					ActionBroker actionBroker = new ActionBroker(getActivity());
					ActionBroker.ActionInstance action = actionBroker.parseUrlAction(url);
					((FragmentHolder)getActivity()).performAction(action);
					retval = true;
				}
				else {
					if(url.startsWith("mailto:")){
						String s = url.replaceFirst("mailto:", "").trim();
						Intent i = new Intent(android.content.Intent.ACTION_SEND);
						i.setType("text/plain").putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {s});
						startActivity(i);

						retval = true;
					}
					else {
						if(url.startsWith("tel:")){
							startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
							retval = true;
						}
						else {
							if(url.startsWith("vnd.youtube:")){
								// The id sits between the scheme and "?", so
								// "vnd.youtube:abc12?x=1" gives "abc12" and opens the watch page.
								// Without a "?" nothing opens, but the link is still consumed.
								int n = url.indexOf("?");
								if(n > 0){
									String videoid = url.substring("vnd.youtube:".length(), n);
									startActivity(new Intent(Intent.ACTION_VIEW, 
											Uri.parse(String.format("http://www.youtube.com/watch?v=%s",videoid))));
								}
								retval = true;
							}
							else {
								if(url.endsWith(".mp3"))
								{
									Intent intent = new Intent(Intent.ACTION_VIEW);  
									intent.setDataAndType(Uri.parse(url), "audio/*");  
									startActivity(intent);  
									retval = true;
								}
								else {
									if(url.endsWith(".mp4") || url.endsWith(".3gp")) {
										Intent intent = new Intent(Intent.ACTION_VIEW);  
										intent.setDataAndType(Uri.parse(url), "video/*");  
										startActivity(intent);  
										retval = true;
									}
									else {
										// Downloaded links never load in the WebView, so the
										// progress bar is hidden here.
										if(NetworkHelper.isFileToDownload(url)){ // is this file to be downloaded
											NetworkHelper.downloadAndOpenFileWithURL(url, getActivity());
											pbLoading.setVisibility(View.GONE);
											retval = true;
										}
									}
								}
							}
						}
					}
				}
				return retval; 
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// reset the buttons...
				if(webview.canGoBack()){
					back.setEnabled(true);
					if(Build.VERSION.SDK_INT >= 11) 
						back.setAlpha(1.0f);
					else
						back.setAlpha(255);
				}
				else {
					back.setEnabled(false);
					if(Build.VERSION.SDK_INT >= 11) 
						back.setAlpha(0.5f);
					else
						back.setAlpha(128);
				}

				if(webview.canGoForward()){
					forward.setEnabled(true);
					if(Build.VERSION.SDK_INT >= 11) 
						forward.setAlpha(1.0f);
					else
						forward.setAlpha(255);
				}
				else {
					forward.setEnabled(false);
					if(Build.VERSION.SDK_INT >= 11) 
						forward.setAlpha(0.5f);
					else
						forward.setAlpha(128);
				}

				stoprefresh.setEnabled(true);
				stoprefresh.setAlpha(255); 
				stoprefresh.setTag("REFRESH");
				stoprefresh.setImageResource(R.drawable.ic_refresh);

				// Injects a script that raises an alert of "TITLEBACK::" plus document.title,
				// which onJsAlert catches to set the activity title.
				webview.loadUrl("javascript:(function() {alert('TITLEBACK::' + document.title);})()");
				// Exceptions are caught so a detached or unsuitable activity does not break the
				// page callback.
				try{
					((FragmentHolder)getActivity()).setPullToRefreshComplete();
				}
				catch(Exception e){
					e.printStackTrace();
				}
				pbLoading.setVisibility(View.GONE);
				try{
					if(webview.getTitle()!=null){
						((FragmentHolder)getActivity()).getSupportActionBar().setTitle(webview.getTitle());
					}
					// Logs one page hit per fragment, using the title of the first page that
					// finishes.
					if(!hasReportedInsight){
						((cmApp)getActivity().getApplication()).addHitToInsight(cmApp.INSIGHT_HIT_PAGE, webview.getTitle());
						hasReportedInsight=true;
					}
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
		});	

		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				try{
					// The prefix is 11 characters long, so "TITLEBACK::Home" sets the title
					// "Home"; any other alert is shown as a cancellable dialog.
					if(message.startsWith("TITLEBACK::")){
						if(message != null)
							getActivity().setTitle(message.substring(11));
					}
					else
					{
						new AlertDialog.Builder(view.getContext())
						.setMessage(message)
						.setCancelable(true)
						.show();
					}
				}
				catch(Exception ex){
					ex.printStackTrace();
				}

				// Confirming always releases the waiting script, and returning true suppresses the
				// WebView's own alert dialog.
				result.confirm();
				return true;
			}

			@Override
			public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
				// Asks only until the user says Yes; No resets the flag, so the next request asks
				// again.
				if(!hasstarted){
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(DataHelper.getDatabaseString("Allow webpage to know your location"))
					.setTitle(DataHelper.getDatabaseString("Location"))
					.setPositiveButton(DataHelper.getDatabaseString("Yes"), new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int which) {
							    hasstarted = true;
							   // retain is false, so the WebView does not remember the grant;
							   // later grants come from hasstarted.
							   callback.invoke(origin, true, false);
						   }
					   })
					   .setNegativeButton(DataHelper.getDatabaseString("No"), new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int which) {
							    hasstarted = false;
							   callback.invoke(origin, false, false);
						   }
					   })
					   .show();
				}
				else
					callback.invoke(origin, true, false);
			}

		});	

		webview.requestFocus(View.FOCUS_DOWN);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		try{
			// Stores the back/forward history that restoreState reads in onCreateView.
			webview.saveState(outState);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onClick(View v) {

		// Dispatches on the tag set in setupWebView; stoprefresh's tag shows whether a page is
		// loading.
		if(v.getTag().equals("BACK"))
			webview.goBack();
		else {
			if(v.getTag().equals("FORWARD"))
				webview.goForward();
			else {
				if(v.getTag().equals("STOP"))
					webview.stopLoading();
				else {
					if(v.getTag().equals("REFRESH"))
						webview.reload();
					else
						if(v.getTag().equals("SHARE"))
						{
							// Falls back from the current URL to the original URL, then to the
							// decoded incoming URL.
							String outurl = webview.getUrl();
							if(outurl == null || outurl.equals(""))
								outurl = webview.getOriginalUrl();
							if(outurl == null || outurl.equals(""))
								outurl = inurl;

							Intent i = new Intent(android.content.Intent.ACTION_SEND);
							i.putExtra(android.content.Intent.EXTRA_TEXT, outurl);
							i.setType("text/plain");

							// Goes through a chooser so the user picks the app to share with.
							startActivity(Intent.createChooser(i,"Share"));
						}
				}
			}
		}
	}
	
}
