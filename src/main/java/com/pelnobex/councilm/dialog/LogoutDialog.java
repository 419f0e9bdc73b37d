/*
 * Builds the logout confirmation as an AlertDialog whose strings all pass through
 * DataHelper.getDatabaseString. While either cmApp.pgDownloading or cmApp.locDownloading reports
 * downloading, it only shows a notice that logout is not possible yet. Otherwise Yes clears the
 * web storage of the app's web host in a hidden WebView before calling doLogout, and No calls
 * createPasswordPromptForStartupNotAuthorising with the current activity.
 */
package com.pelnobex.councilm.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DataHelper;

/*
 * Class will perform the logout flow of cm. The "logout" being doLogout()
 * under cmApp. 
 */
public class LogoutDialog extends DialogFragment {
	/**
	 * Captured when the dialog is built so the page-finished callback can still pass it to
	 * doLogout later.
	 */
	Activity activity;
	AlertDialog alertdialog;
	cmApp app;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		app = ((cmApp) getActivity().getApplication());

		LayoutInflater inflater = getActivity().getLayoutInflater();
		activity = getActivity();

		if(cmApp.pgDownloading.isDownloading() || cmApp.locDownloading.isDownloading()){

			alertdialog = new AlertDialog.Builder(getActivity())
			.setTitle(DataHelper.getDatabaseString("Logout"))
			.setMessage(DataHelper.getDatabaseString("You cannot logout at this time as the app is still loading data. Please wait a short period and try again."))
			.setPositiveButton(DataHelper.getDatabaseString(getString(android.R.string.ok)), null)               
			.show();

		} else {

			alertdialog = new AlertDialog.Builder(getActivity())
			.setView(inflater.inflate(R.layout.dialog_logoutdialog, null))
			.setTitle(DataHelper.getDatabaseString("Are you sure?"))
			.setMessage(DataHelper.getDatabaseString("Are you sure you want to logout of the application?"))
			.setPositiveButton(DataHelper.getDatabaseString(getString(android.R.string.yes)), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {            

					// The WebView comes from the inflated dialog_logoutdialog layout, so it exists
					// only in this confirmation branch, not in the busy notice.
					WebView wv = (WebView)alertdialog.findViewById(R.id.hiddenwebview);  
					wv.setVisibility(View.VISIBLE);
					wv.getSettings().setJavaScriptEnabled(true);
					wv.getSettings().setDomStorageEnabled(true);
					wv.setWebViewClient(new WebViewClient(){ // we have a page finish handler to do some js that will clear localstorage

						public void onPageFinished( final WebView view, final String url) {
							view.loadUrl("javascript:localStorage.clear();");
							// now that it's loaded and we have cleared the localstorage we log out
							app.doLogout(activity);
						}    
					});							
					// Loading an empty page with webHost as the base URL puts the WebView on that
					// origin, so the localStorage.clear() run in onPageFinished empties that
					// host's storage; doLogout runs only once that page has finished loading.
					wv.loadDataWithBaseURL(app.startupData.get("webHost"), "<html></html>", "text/html", "utf-8", null);

				}
			})                
			.setNegativeButton(DataHelper.getDatabaseString(getString(android.R.string.no)), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					cmApp app = ((cmApp) getActivity().getApplication());
					app.createPasswordPromptForStartupNotAuthorising(getActivity());

				}
			})
			.show();
		}

		return alertdialog;
	}

}
