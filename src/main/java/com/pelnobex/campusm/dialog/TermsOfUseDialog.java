/*
 * Shows the terms of use page in a WebView inside a dialog without a title bar. The URL joins the
 * termsOfUse and orgCode values from the app defaults, and a spinner is visible while a page
 * loads. OK closes the dialog, and each time the view is created a page hit is recorded.
 */
package com.pelnobex.campusm.dialog;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;

public class TermsOfUseDialog extends DialogFragment {
	private ProgressBar pbLoading;

	private View v;
	private cmApp app;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		v = inflater.inflate(R.layout.dialog_terms, null);
		app = (cmApp) getActivity().getApplication();

		pbLoading = (ProgressBar) v.findViewById(R.id.pbLoading);

		WebView webView = (WebView) v.findViewById(R.id.webview);
		// The two properties are concatenated directly, so termsOfUse must end where the
		// organisation code belongs.
		String termsUrl = app.defaults.getProperty("termsOfUse") + app.defaults.getProperty("orgCode");
		webView.loadUrl(termsUrl);
		// The spinner follows each page load, including redirects and links opened inside the
		// view.
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				pbLoading.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				pbLoading.setVisibility(View.GONE);
			}
		});

		final Button btnOK = (Button) v.findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

        app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Terms of Use");

		return v;
	}
}
