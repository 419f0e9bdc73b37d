package com.pelnobex.campusm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.fragment.GuideList;
import com.pelnobex.campusm.recent.RecentMenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
	private AppHost host;
	private FragmentHolder home;

	@Before
	public void start() throws Exception {
		cmApp.hasShowTutorialPage = Boolean.FALSE;
		host = new AppHost(0);
		home = host.toHomeAsGuest();
	}

	@After
	public void stop() {
		host.stop();
	}

	private WebView homeWeb() {
		return (WebView) home.getSupportFragmentManager().findFragmentById(R.id.fvHome).getView().findViewById(R.id.webview);
	}

	/** The home page follows a link, as its script would. */
	private String tap(String url) throws Exception {
		WebView wv = homeWeb();
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url);
		host.settle();
		return shadowOf(wv).getLastLoadedUrl();
	}

	private Fragment content() {
		return home.getSupportFragmentManager().findFragmentById(R.id.fvContent);
	}

	@Test
	public void homePageGetsItsDataAndCredentials() throws Exception {
		assertEquals(host.app.startupData.get("webHost") + "/campusm/android", shadowOf(homeWeb()).getLastLoadedUrl());
		String creds = tap("campusm://request?type=credentials&callback=cred&serviceName=VLE");
		assertTrue(creds, creds.startsWith("javascript:cred({") && creds.contains("\"username\""));
		tap("campusm://message?type=ready&setState=setState");
		String data = shadowOf(homeWeb()).getLastEvaluatedJavascript();
		assertTrue(data, data.startsWith("javascript:setState(") && data.contains("Campus guide") && data.contains(host.app.personId));
	}

	@Test
	public void menuItemOpensItsPageAndIsRecent() throws Exception {
		tap("campusm://menu?menucode=9001");
		assertTrue(String.valueOf(content()), content() instanceof GuideList);
		boolean recent = false;
		for (RecentMenuItem r : host.app.getRecentManager().getRecentMenuItemByProfileID(host.app.profileId)) {
			recent |= "Campus guide".equals(r.getDesc());
		}
		assertTrue(recent);
	}
}
