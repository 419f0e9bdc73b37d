/*
 * Shows the organisation's terms of use in a WebView and lets the user accept or decline. The page
 * address is the termsOfUse default with orgCode appended. A progress dialog covers the page load:
 * it is created when a page starts and dismissed when a page finishes or the activity is
 * destroyed. Accept opens LoginNativeSetupUser and finishes this activity, while decline acts like
 * the back button.
 */
package com.pelnobex.campusm.startup;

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
public class LoginTermsOfUse extends ActionBarActivity implements View.OnClickListener{
	private ProgressDialog m_ProgressDialog = null;
	private WebView webview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_logintermsofuse);
		cmApp app = (cmApp) getApplication();
	    webview = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            	// The null check stops a second onPageStarted, such as one caused by a redirect,
            	// from stacking another dialog.
            	if(m_ProgressDialog == null) {
                    m_ProgressDialog = ProgressDialog
                            .show(LoginTermsOfUse.this, DataHelper
                                    .getDatabaseString("Please wait..."),
                                    DataHelper
                                            .getDatabaseString("Loading ..."),
                                    true);
            	}
            }
 
            public void onPageFinished(WebView view, String url) {
            	if(m_ProgressDialog != null) {
			    	try {
			    		m_ProgressDialog.dismiss();
			    		m_ProgressDialog = null;
			    	}
			    	catch (Exception e){
			    	}
            	}
            }
        });

        // The two values are joined with no separator. For example, a termsOfUse of "base?org="
        // and an orgCode of "X" give "base?org=X".
        webview.loadUrl(app.defaults.getProperty("termsOfUse")+app.defaults.getProperty("orgCode"));
		Button studentbutton = (Button) findViewById(R.id.acceptcontactContainer);
	    studentbutton.setTag("ACCEPT");
	    studentbutton.setOnClickListener(this); 
		Button guestbutton = (Button) findViewById(R.id.decline);
	    guestbutton.setTag("DECLINE");
	    guestbutton.setOnClickListener(this);
	}


    @Override
    protected void onDestroy() {
    	// Closes the dialog if the activity is destroyed before onPageFinished runs.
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
      // Compares the tag by reference, which matches because both sides are the same interned
      // string literal.
      if (v.getTag() == "ACCEPT") {
		Intent i = new Intent(LoginTermsOfUse.this, LoginNativeSetupUser.class);
		startActivity(i);
		// Finishing removes this page from the back stack, so pressing back on the setup screen
		// does not return here.
		this.finish();
      }
      else if (v.getTag() == "DECLINE") {
    	  // Decline goes through onBackPressed, so it behaves exactly like the back button.
    	  this.onBackPressed();
      }
		
    }
}
