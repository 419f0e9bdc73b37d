/*
 * Shows the terms of use in a JavaScript-enabled WebView, loading a URL formed by appending the
 * orgCode default to the termsOfUse default. A loading dialog is tied to the page's start and
 * finish callbacks. Accept opens a credentials screen for the profile group index received in the
 * intent, choosing the screen by group type; Decline goes back.
 */
package com.pelnobex.campusm.activity.profile;

import android.annotation.SuppressLint;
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
public class LoginTermsOfUseForProfile extends ActionBarActivity implements View.OnClickListener{
	private int profileGroupIndex;
	private String profileGroupType;
	private WebView webview;
	private ProgressDialog m_ProgressDialog=null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//initView
		this.setContentView(R.layout.activity_logintermsofuse);
		cmApp app=(cmApp)this.getApplication();
		this.getSupportActionBar().setIcon(this.getResources().getDrawable(R.drawable.ic_icon));

		profileGroupIndex=this.getIntent().getExtras().getInt("profileGroupIndex");
		profileGroupType=this.getIntent().getExtras().getString("profileGroupType");
		
		webview=(WebView)this.findViewById(R.id.webview);
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
 		webview.setWebViewClient(new WebViewClient() {
	        @Override
	        public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Page start can fire more than once for one load, for example on redirects. The
				// null check keeps a single dialog, and onPageFinished clears the field.
				if (m_ProgressDialog == null) {
					m_ProgressDialog=ProgressDialog.show(LoginTermsOfUseForProfile.this, DataHelper.getDatabaseString("Please wait..."),	DataHelper.getDatabaseString("Loading ..."), true);
				}
				
	        }
	        @Override
	        public void onPageFinished(WebView view, String url) {
	        	if (m_ProgressDialog != null) {
	    			try { 
	    				m_ProgressDialog.dismiss();
	    				m_ProgressDialog = null;
	    			}catch (Exception e){
	    			}
	    		}
	        }
	    });
		webview.loadUrl(app.defaults.getProperty("termsOfUse")+app.defaults.getProperty("orgCode"));
	
		Button studentbutton = (Button)this.findViewById(R.id.acceptcontactContainer);
		studentbutton.setTag("ACCEPT");
		studentbutton.setOnClickListener(this);
	
		Button guestbutton = (Button)this.findViewById(R.id.decline);
		guestbutton.setTag("DECLINE");
		guestbutton.setOnClickListener(this);
	
	}
	/**
	 * Dismisses a dialog that is still showing when the activity ends, so no dialog window
	 * outlives the activity.
	 */
	@Override
	protected void onDestroy() {
		if(m_ProgressDialog != null) {
			try {
				m_ProgressDialog.dismiss();
			}
			catch (Exception e){
			}
			m_ProgressDialog = null;
		}
		super.onDestroy();
	}
	@Override
	public void onClick(View v) {
		cmApp app=(cmApp)this.getApplication();
		// Tags are compared by reference. The comparison matches because the tag set in onCreate
		// and the literal here are the same interned string constant.
		if(v.getTag()=="ACCEPT"){
			// Only exactly "AUTHGROUP" opens SetupUniversityCredentials; any other type opens
			// SetupCredentialsSSOViewController. Both paths forward the group index and leave this
			// activity in app.tbd under "TERMSOFUSEFORPROFILE" without finishing it.
			if(profileGroupType.equals("AUTHGROUP"))
			{
				Intent i = new Intent(this,SetupUniversityCredentials.class);
				i.putExtra("profileGroupIndex", profileGroupIndex);
				startActivity(i);
				app.tbd.put("TERMSOFUSEFORPROFILE", this);
			}
			else
			{
				Intent i = new Intent(this,SetupCredentialsSSOViewController.class);
				i.putExtra("profileGroupIndex", profileGroupIndex);
				startActivity(i);
				app.tbd.put("TERMSOFUSEFORPROFILE", this);			
			}
		}else if(v.getTag()=="DECLINE"){
			this.onBackPressed();
		}
	}
}
