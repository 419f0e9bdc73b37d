/*
 * Shows the organisation's terms of use page in a WebView and lets the user accept or decline
 * them. The page URL is the termsOfUse default followed by orgCode, and a progress dialog covers
 * each page load. Accept passes the selected profile ID and the guest-switch flag on to
 * RegisterAnonUser and closes this screen. Decline only shows a dialog, so the user stays here
 * until they accept.
 */
package com.pelnobex.campusm.activity.login;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DataHelper;

@SuppressLint("SetJavaScriptEnabled")
public class TermAndConditionUse extends ActionBarActivity implements View.OnClickListener {

	private WebView webview;
	
	private String selectProfileID;
	
	/**
	 * Read from the intent and only forwarded to RegisterAnonUser; it defaults to false when
	 * absent.
	 */
	private boolean isForSwithchingGuestProfile;
	
	private ProgressDialog m_ProgressDialog = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logintermsofuse);
		
		selectProfileID = this.getIntent().getStringExtra("selectProfileID");
		isForSwithchingGuestProfile = this.getIntent().getBooleanExtra("isForSwithchingGuestProfile", false);
		
		String title = DataHelper.getDatabaseString("Terms of Use");
	    this.setTitle(title);
	    
	    final cmApp app = (cmApp)getApplication();
	    
	    webview = (WebView)findViewById(R.id.webview);
	    WebSettings webSettings = webview.getSettings();
	    webSettings.setJavaScriptEnabled(true);
	    webSettings.setCacheMode( WebSettings.LOAD_DEFAULT );
	    webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
	    
	    webview.setWebViewClient(new WebViewClient() {

	        @Override
	        public void onPageStarted(WebView view, String url, Bitmap icon) {
	    		// The null check stops a second dialog from stacking when onPageStarted fires
	    		// again, for example on a redirect, before the page finishes.
	    		if (m_ProgressDialog==null){
	    			m_ProgressDialog = ProgressDialog.show(TermAndConditionUse.this, DataHelper.getDatabaseString("Please wait..."),
	    					DataHelper.getDatabaseString("Loading ..."), true);
	    		}

	        }

	        @Override
	        public void onPageFinished(WebView view, String url) {
				// Clearing the field after dismiss lets the next page load show a new dialog.
				if (m_ProgressDialog!=null){
					try{
					   //attempt to dismiss the progress dialog if it exists
					   m_ProgressDialog.dismiss();
					   m_ProgressDialog = null;

					}catch(Exception e){}
					
				}
	        }

	    });

	    // The terms URL is the termsOfUse property with orgCode appended directly, with no
	    // separator added.
	    webview.loadUrl(app.defaults.getProperty("termsOfUse")+app.defaults.getProperty("orgCode"));

		Button studentbutton = (Button) findViewById(R.id.acceptcontactContainer);
		// onClick tells the buttons apart by these tag strings, not by view id.
		studentbutton.setTag("ACCEPT");
		studentbutton.setOnClickListener(this);
		studentbutton.setText(DataHelper.getDatabaseString("Accept"));

		Button guestbutton = (Button) findViewById(R.id.decline);
		guestbutton.setTag("DECLINE");
	    guestbutton.setOnClickListener(this);
	    guestbutton.setText(DataHelper.getDatabaseString("Decline"));
	}

	@Override
	public void onClick(View v) {
		if (v.getTag()=="ACCEPT"){
			
			//RegisterAnonUser
			Intent i = new Intent(this, RegisterAnonUser.class);
			i.putExtra("selectProfileID",selectProfileID);
			i.putExtra("isForSwithchingGuestProfile",isForSwithchingGuestProfile);
			this.startActivity(i);
			// This screen is finished so that going back from registration does not return to the
			// terms.
			finish();

	    }else if(v.getTag()=="DECLINE"){
	    	new AlertDialog.Builder(this)
	    	.setMessage(DataHelper.getDatabaseString("You must accept these terms of use before you can use the campusM application"))
	    	.setPositiveButton(DataHelper.getDatabaseString("OK"), null)
	    	.show();
	    }
	}

	@Override
	protected void onDestroy() {
		// A dialog still showing when the activity is destroyed would leak its window, so it is
		// dismissed first.
		if (m_ProgressDialog!=null){
			m_ProgressDialog.dismiss();
			m_ProgressDialog = null;
		}
		super.onDestroy();
	}
}
