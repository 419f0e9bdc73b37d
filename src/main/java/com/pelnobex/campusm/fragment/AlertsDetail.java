/*
 * Shows one alert: it picks the alert from the fragment arguments, renders its title, date and
 * HTML message, and offers a delete button. onCreateView resolves the alert and calls setupUI,
 * which fills title before the page hit is logged with it. Opening an unread alert while online
 * marks it read locally, refreshes the unread count and reports it to the server on a background
 * thread. Links tapped in the message are routed by scheme in the WebViewClient. Confirming delete
 * runs deleteAlert, which removes the alert locally, deletes it on the server in the background
 * and leaves the screen.
 */
package com.pelnobex.campusm.fragment;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.object.Alert;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.DateHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class AlertsDetail extends Fragment {

	private Alert alert;
	private View v;
	private Runnable delRunnable;
	private Runnable readRunnable;
	int selected;
	private cmApp app;
	/**
	 * Filled from the alert title by setupUI and used both as the action bar title and as the
	 * page-hit name; it stays empty if no alert was resolved.
	 */
	private String title="";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		v = inflater.inflate(R.layout.fragment_alert_detail, null);

		app = (cmApp)getActivity().getApplication();

		// The three keys are checked in turn and each one found overwrites alert, so the last
		// wins: given both "alert" and "selectedAlert" = 2, the alert at index 2 of
		// app.dh.getAlerts(null) is shown.
		if(getArguments() != null){
			if(getArguments().containsKey("alert"))
				alert = (Alert)getArguments().getSerializable("alert");
			if(getArguments().containsKey("selectedCode"))
				alert = app.dh.getAlert(getArguments().getString("selectedCode"));
			if(getArguments().containsKey("selectedAlert"))
				alert = app.dh.getAlerts(null).get(getArguments().getInt("selectedAlert"));
		}

		// Must run before the page hit below, because setupUI is what sets title.
		setupUI();

		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, title);
		return v;
	}

	@Override
	public void onResume() {
		// Re-applies this alert's title to the action bar on every resume.
		super.onResume();
		((FragmentHolder)getActivity()).getSupportActionBar().setTitle(title);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setupUI(){

		if(alert != null) {
			title = alert.getTitle();
			TextView msgTitle = (TextView) v.findViewById(R.id.msgtitle);
			if (msgTitle != null) msgTitle.setText(alert.getTitle());
			
			TextView msgDate = (TextView) v.findViewById(R.id.msgdate);
			if(msgDate != null){
				// The stored date string is parsed with its time zone into a Calendar, then turned
				// into a Date for the app's "timeDateFormat" pattern.
				Calendar getTime = DateHelper.getCalFromStringIncludeTimeZone(alert.getFormattedDate());
				Date itemDate = new Date(getTime.getTimeInMillis());
				String message = app.getDateFormat("timeDateFormat",itemDate,getActivity().getBaseContext());
				msgDate.setText(message);
			}
			
			ImageButton delButton = (ImageButton)v.findViewById(R.id.deletealert);
			if(delButton != null){
				delButton.setTag("DEL");
				delButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Deletion needs confirmation: only Yes calls deleteAlert, while No has no
						// listener and just closes the dialog.
						new AlertDialog.Builder(getActivity())
						.setTitle(DataHelper.getDatabaseString("Are you sure?"))
						.setMessage(DataHelper.getDatabaseString("Do you want to delete this alert?"))
						.setPositiveButton(DataHelper.getDatabaseString("Yes"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {deleteAlert();}
						})
						.setNegativeButton(DataHelper.getDatabaseString("No"), null)
						.show();
					}
				});
				delButton.setContentDescription(DataHelper.getDatabaseString("Delete Alert"));
			}
			
			// This style head is put in front of the alert's HTML, so the message body follows it
			// and gets the grey background and font.
			String css = "<head><style>body {background-color:#f2f2f2; font-family:Helvetica,sans-serif;vertical-align: middle;}</style></head>";
			WebView webview = (WebView)v.findViewById(R.id.webview);
			WebSettings webSettings = webview.getSettings();
			webSettings.setSupportZoom(true);
			webSettings.setJavaScriptEnabled(true);
			webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

			String htmlString = css;
			htmlString += alert.getMessage();

			webview.loadDataWithBaseURL("http://www.portal.example", htmlString, "text/html", "UTF-8", "");

			// Read state is only changed while online, so an offline alert stays unread and is
			// handled again the next time it is opened. The local database and unread count are
			// updated first on the UI thread, and only the server call goes to a background
			// thread.
			if(!alert.isRead() && NetworkHelper.isNetworkConnected(getActivity())){

				// now marked as read... send to server...
				alert.setRead(true); // make sure we flag as read to remove the header
				ArrayList<Alert> alerts = new ArrayList<Alert>();
				alerts.add(alert);
				app.dh.updateAlerts(alerts);
				app.doRefreshUpdateAlertsCount();

				// send to server of marked as read in background
				readRunnable = new Runnable() {
					@Override
					public void run() {
						app.readAlert(alert);
					}
				};

				Thread thread =  new Thread(null, readRunnable, "ReadAlertBackground");
				thread.start();
			}

			webview.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) { 
					// false hands the URL back to the WebView to load itself; each branch below
					// that handles a link sets true instead.
					boolean retval = false;
					ActionBroker ab = new ActionBroker(getActivity());
					ActionBroker.ActionInstance act = ab.parseUrlAction(url,false);
					if(act != null){
						((FragmentHolder)getActivity()).performAction(act);
						return true;
					}
					else {
						if(url.startsWith("uniloc://")){
							if(url.contains("posCode=")){
								String posCode = url.substring(url.indexOf("posCode=")+8);
								if(posCode != null && !posCode.equals("")){
									// A matching location for the current profile is stored in
									// app.linkItem along with a Locations page hit; no navigation
									// happens here.
									HashMap<String,String> item = app.dh.getLocFromPosCode(posCode, app.profileId);
									if(item != null){
										app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Locations");
										app.linkItem = item;
									}
								}
							}
							// Every uniloc link is consumed, even one with no position code.
							retval = true;
						}
						else {
							if(url.startsWith("mailto:")){
								String s = url.replaceFirst("mailto:", "").trim();
								Intent i = new Intent(android.content.Intent.ACTION_SEND);
								i.setType("text/plain").putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {s});
								getActivity().startActivity(i);

								retval = true;
							}
							else {
								if(url.startsWith("tel:")){
									startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
									retval = true;
								}
								else {
									if(url.contains("youtube.com")){
										int n = url.indexOf("v=");
										if(n > 0){
											String videoid = url.substring(n+2,url.length()); // check for ampersand
											if(videoid.contains("&"))
												videoid = videoid.substring(0,videoid.indexOf("&"));
											startActivity(new Intent(Intent.ACTION_VIEW,
													Uri.parse(String.format("http://www.youtube.com/v/%s",videoid))));
										}
										retval = true;
									}
									else { // http
										if(url.startsWith("http:") || url.startsWith("https:")){
											// Web links go, in this order, to the file downloader,
											// an audio player (.mp3), a video player (.mp4, .3gp),
											// or else to in-app navigation with the URL under the
											// "url" key.
											if(NetworkHelper.isFileToDownload(url)){ // is this file in our list of downloadable files.
												NetworkHelper.downloadAndOpenFileWithURL(url, getActivity());
											}
											else
											{
												if(url.endsWith(".mp3"))
												{
													Intent intent = new Intent(Intent.ACTION_VIEW);  
													intent.setDataAndType(Uri.parse(url), "audio/*");  
													startActivity(intent);  
												}
												else {
													if(url.endsWith(".mp4") || url.endsWith(".3gp")) {
														Intent intent = new Intent(Intent.ACTION_VIEW);  
														intent.setDataAndType(Uri.parse(url), "video/*");  
														startActivity(intent);  
													}
													else
													{
														Bundle args = new Bundle();
														args.putString("url", url);
														((FragmentHolder)getActivity()).navigate(17,args);
													}
												}
											}
											retval = true;
										} else {
											if(url.startsWith("resource://")){
												app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "resource");
												if(url.contains("id=")){
													String resCode = url.substring(url.indexOf("id=")+3);
													if(resCode != null && !resCode.equals("")){

														// A null list means resources are not loaded yet;
														// the link is consumed and the user is told to
														// retry.
														if(app.currentResources == null){
															new AlertDialog.Builder(getActivity())
															.setMessage(DataHelper.getDatabaseString("Resources not yet available. Please try again once download is complete"))
															.setPositiveButton(DataHelper.getDatabaseString("OK"), null)
															.show();
															return true;
														}

														HashMap<String,String> res;
														String resurl = null;
														for(int i=0; i<app.currentResources.size(); i++){
															res = (HashMap<String, String>) app.currentResources.get(i);
															// Linear scan in which the first entry whose "id"
															// equals the code wins.
															if(((String)res.get("id")).equals(resCode)){
																resurl = (String) res.get("url") ;
																break;
															}
														}

														if(resurl == null){
															new AlertDialog.Builder(getActivity())
															.setMessage(DataHelper.getDatabaseString("This resource is not available."))
															.setTitle(DataHelper.getDatabaseString("Error"))
															.setPositiveButton(DataHelper.getDatabaseString("OK"), null)
															.show();
														}
														else {
															NetworkHelper.downloadAndOpenFileWithURL(resurl, getActivity());
														}

													}
												}
												// Resource links are always consumed, and any scheme
												// not matched above leaves retval false so the
												// WebView loads it.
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
			});
		}
	}

	// delete alert
	public void deleteAlert(){
		// Skipped when the monkey test tool is driving the UI, so automated runs cannot delete
		// alerts; that case is only logged.
		if(!ActivityManager.isUserAMonkey())
		{
			// Deleting requires a connection; offline, the alert stays and a dialog explains why.
			if(NetworkHelper.isNetworkConnected(getActivity())){

				app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "DeleteAlert");
				ArrayList<Alert> removeAlert = new ArrayList<Alert>();
				removeAlert.add(alert);
				// The alert is removed from the local store before the server call starts, so it
				// is already gone locally when the screen closes.
				app.dh.removeAlerts(removeAlert);
				delRunnable = new Runnable() {
					@Override
					public void run() {
						// The server delete and then the state save run on a background thread,
						// and the fragment does not wait for them.
						app.deleteAlert(alert);
						app.saveState();
					}
				};

				Thread thread =  new Thread(null, delRunnable, "DeleteAlertBackground");
				thread.start();
				((FragmentHolder)getActivity()).onBackPressed();
			} 
			else
			{
				new AlertDialog.Builder(getActivity())
				.setTitle(DataHelper.getDatabaseString("Not Connected"))
				.setMessage(DataHelper.getDatabaseString("You must be connected to delete alerts."))
				.setPositiveButton(DataHelper.getDatabaseString("OK"), null)
				.show();
			}
		}
		else
		{
			Dbg.e("ALERTS","User is a UI Monkey. Do not delete alert.");
		}
	}

}
