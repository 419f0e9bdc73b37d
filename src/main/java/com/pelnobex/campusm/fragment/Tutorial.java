package com.pelnobex.campusm.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.startup.TutorialPage.TutorialData;

/**
 * One page of the introduction (TutorialPage): the page's HTML, or nothing over the screen's
 * background when the page is marked as empty.
 */
public class Tutorial extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_tutorial, container, false);
		WebView webview = (WebView) v.findViewById(R.id.webview);

		TutorialData data = (TutorialData) getArguments().getSerializable("data");
		if (Long.valueOf(1).equals(data.getEmptyHtml())) {
			webview.setVisibility(View.GONE);
		} else {
			String baseURL = ((cmApp) getActivity().getApplication()).startupData.get("webHost");
			webview.loadDataWithBaseURL(baseURL, data.getHtmlContent(), "text/html", "UTF-8", null);
		}
		return v;
	}
}
