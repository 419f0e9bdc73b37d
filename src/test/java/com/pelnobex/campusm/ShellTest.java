package com.pelnobex.campusm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.profile.SelectProfileGroup;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.dialog.NFCQRMultipleChoiceDialog;
import com.pelnobex.campusm.fragment.AlertsDetail;
import com.pelnobex.campusm.fragment.GuideList;
import com.pelnobex.campusm.fragment.GuideWeb;
import com.pelnobex.campusm.fragment.SSOAuthoriseWebFragment;
import com.pelnobex.campusm.fragment.Search;
import com.pelnobex.campusm.fragment.Settings;
import com.pelnobex.campusm.recent.RecentMenuItem;
import com.pelnobex.campusm.service.PocketGuideUpdateService;
import com.pelnobex.campusm.util.BeaconHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
	/**
	 * Built anew in start for each test and stopped in stop; its server data is edited before the
	 * guest home is reached.
	 */
	private AppHost host;
	/**
	 * The home activity reached as guest; the helpers look up fragments and the options menu
	 * through it.
	 */
	private FragmentHolder home;

	@Before
	public void start() throws Exception {
		// A static flag on cmApp, so it is set again before each host is built rather than left
		// from an earlier test.
		cmApp.hasShowTutorialPage = Boolean.FALSE;
		host = new AppHost(0);
		// Visitors reach the directory through single sign-on: the plain one is for the others.
		for (Object o : (java.util.List<?>) host.server.data.get("startup.services.uitem.content")) {
			// Each item is a map keyed by field name. The edit has to happen before toHomeAsGuest
			// so the app sees it when it reads its start data.
			if ("DIRSEARCH".equals(((java.util.Map<?, ?>) o).get("serviceAccessId"))) {
				((java.util.Map<String, Object>) o).put("forProfiles", "201,202,301,302");
			}
		}
		// Every test starts from this guest home screen.
		home = host.toHomeAsGuest();
	}

	@After
	public void stop() {
		host.stop();
	}

	/**
	 * Finds the WebView inside the fragment in the fvHome container; if that fragment has no view
	 * yet, getView returns null and the chained call throws.
	 */
	private WebView homeWeb() {
		return (WebView) home.getSupportFragmentManager().findFragmentById(R.id.fvHome).getView().findViewById(R.id.webview);
	}

	/** The home page follows a link, as its script would. */
	private String tap(String url) throws Exception {
		// Gives the URL to the WebView's client instead of loading it, so the app's own URL
		// handling runs. It returns whatever was loaded last, e.g. a javascript:cred(...) callback
		// for a credentials request.
		WebView wv = homeWeb();
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url);
		host.settle();
		return shadowOf(wv).getLastLoadedUrl();
	}

	/**
	 * The page now in the fvContent container; it is read again after each step because navigation
	 * replaces the fragment.
	 */
	private Fragment content() {
		return home.getSupportFragmentManager().findFragmentById(R.id.fvContent);
	}

	@Test
	public void homePageGetsItsDataAndCredentials() throws Exception {
		// The home page is webHost plus /campusm/android. A credentials request is answered by
		// loading a javascript: callback that carries a username.
		assertEquals(host.app.startupData.get("webHost") + "/campusm/android", shadowOf(homeWeb()).getLastLoadedUrl());
		String creds = tap("campusm://request?type=credentials&callback=cred&serviceName=VLE");
		assertTrue(creds, creds.startsWith("javascript:cred({") && creds.contains("\"username\""));
		// The ready message is answered by evaluated script rather than by a loaded URL, so the
		// result is read with getLastEvaluatedJavascript.
		tap("campusm://message?type=ready&setState=setState");
		String data = shadowOf(homeWeb()).getLastEvaluatedJavascript();
		assertTrue(data, data.startsWith("javascript:setState(") && data.contains("Campus guide") && data.contains(host.app.personId));
	}

	@Test
	public void menuItemOpensItsPageAndIsRecent() throws Exception {
		// Opening menu code 9001 must show a GuideList and also record a Campus guide entry among
		// the profile's recent items.
		tap("campusm://menu?menucode=9001");
		assertTrue(String.valueOf(content()), content() instanceof GuideList);
		boolean recent = false;
		// Every recent item for the profile is checked, not just the first, so other recent
		// entries do not affect the result.
		for (RecentMenuItem r : host.app.getRecentManager().getRecentMenuItemByProfileID(host.app.profileId)) {
			recent |= "Campus guide".equals(r.getDesc());
		}
		assertTrue(recent);
	}

	/**
	 * Clicks a view in the current content page and settles; the id must exist in that page or
	 * findViewById returns null.
	 */
	private void click(int id) throws Exception {
		content().getView().findViewById(id).performClick();
		host.settle();
	}

	/**
	 * Reads the title on an alert detail page; alerts are told apart by title here.
	 */
	private String title() {
		return ((android.widget.TextView) content().getView().findViewById(R.id.msgtitle)).getText().toString();
	}

	/**
	 * Accepts the most recent dialog with its positive button; that dialog must be an AlertDialog
	 * or the cast fails.
	 */
	private void yes() throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
	}

	@Test
	public void alertsAreListedReadDeletedAndOpenedByIndex() throws Exception {
		// The app starts with two alerts counted in alertCount.
		assertEquals(2, host.app.alertCount);
		shadowOf(home).clickMenuItem(R.id.action_alert_static);
		host.settle();
		ListView list = (ListView) content().getView().findViewById(R.id.lvList);
		assertEquals(2, list.getAdapter().getCount());
		// Opening the first alert drops alertCount from 2 to 1.
		list.performItemClick(list.getChildAt(0), 0, 0);
		host.settle();
		assertTrue(content() instanceof AlertsDetail);
		assertEquals(1, host.app.alertCount);
		String read = title();
		// The code is kept so that the alert can be asked for by code after it has been deleted.
		String readCode = host.app.dh.getAlertByTitle(read).getCode();
		// updateAlerts reloads the alerts before each count is checked.
		host.app.updateAlerts();
		assertEquals(1, host.app.dh.getAlertCount(true));
		content().getView().findViewById(R.id.deletealert).performClick();
		// Deleting asks for confirmation, which yes() accepts.
		yes();
		host.app.updateAlerts();
		assertEquals(1, host.app.getAlerts().size());
		// The remaining alert is the other one, so index 0 now points at it.
		assertTrue(!read.equals(host.app.getAlerts().get(0).getTitle()));
		tap("campusm://alerts?selectIndex=0");
		assertEquals(host.app.getAlerts().get(0).getTitle(), title());
		// a link to the deleted alert opens an empty page
		tap("campusm://alerts?selectCode=" + readCode);
		assertEquals("", title());
	}

	@Test
	public void settingsPagesSaveOnTheServer() throws Exception {
		// Walks the settings pages in order: personal alerts, distance unit, sound, then logout.
		// Each later step starts from the Settings page, so the back presses in between are
		// needed.
		shadowOf(home).clickMenuItem(R.id.action_settings);
		host.settle();
		assertTrue(content() instanceof Settings);
		click(R.id.llPersonalAlert);
		ListView list = (ListView) content().getView().findViewById(R.id.profilenotificationslist);
		assertEquals(5, list.getAdapter().getCount());
		// Row 2 of the five is toggled and then saved with the action bar's done button. Reopening
		// the page shows subscribed as "true" in that row's tag map.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
		home.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
		host.settle();
		click(R.id.llPersonalAlert);
		list = (ListView) content().getView().findViewById(R.id.profilenotificationslist);
		assertEquals("true", ((java.util.HashMap<?, ?>) list.getAdapter().getView(2, null, list).findViewById(R.id.subscrtiption).getTag()).get("subscribed"));
		home.onBackPressed();
		host.settle();
		click(R.id.llDistanceUnit);
		click(R.id.rb_disntance_metres);
		// The stored setting already reads Kilometers before the dialog that follows is accepted.
		assertEquals("Kilometers", host.app.startupData.get("distanceSetting"));
		yes();
		click(R.id.llSoundSetting);
		click(R.id.swGeneral);
		// With the general sound switch turned off, a LIB1 touchpoint posts a notification that
		// has no sound.
		BeaconHelper.handleTouchpoint(host.app, "LIB1");
		Notification n = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals(null, n.sound);
		home.onBackPressed();
		host.settle();
		// Logout is confirmed, then the logout page's finish is fired by hand. The app must go
		// back to profile selection with personId cleared.
		shadowOf(home).getOptionsMenu().performIdentifierAction(R.id.action_logout, 0);
		yes();
		WebView wv = (WebView) content().getView().findViewById(R.id.logoutwebview);
		shadowOf(wv).getWebViewClient().onPageFinished(wv, host.app.startupData.get("webHost"));
		assertTrue(host.waitFor(SelectProfileGroup.class) != null && host.app.personId == null);
	}

	private void scan(String code) throws Exception {
		// Clicks the scan item, then returns a SCAN result with the code to the activity that
		// asked for it, as a scanner app would.
		shadowOf(home).clickMenuItem(R.id.action_scan);
		shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent("com.google.zxing.client.android.SCAN").putExtra("SCAN_RESULT", code));
		host.settle();
	}

	@Test
	public void scannedCodesRunTheirActionsAndAreTouchPoints() throws Exception {
		String domain = host.app.defaults.getProperty("nfcqrHostDomain");
		// Codes on the nfcqrHostDomain with a beacon actionid are handled by the app; LIB1 opens a
		// guide list directly.
		scan(domain + "beacon?actionid=LIB1");
		assertTrue(content() instanceof GuideList);
		// HALL has two actions, so a choice dialog with two rows is shown instead of a page.
		scan(domain + "beacon?actionid=HALL");
		NFCQRMultipleChoiceDialog choice = (NFCQRMultipleChoiceDialog) home.getSupportFragmentManager().findFragmentByTag("_NFCQRCHOICE");
		assertEquals(2, ((AlertDialog) choice.getDialog()).getListView().getCount());
		choice.dismiss();
		// A URL outside that domain gets the "not one of ours" message.
		scan("http://example.org/poster");
		assertEquals("This code is not one of ours.", ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		// Only the two codes on the domain are kept as recent touch points; the outside URL is
		// not.
		assertEquals(2, host.app.getRecentManager().getRecentTouchPointByProfileID(host.app.profileId).size());
	}

	/** Runs the pocket guide refresh the start asked for (the host starts activities only). */
	private void refreshGuide() throws Exception {
		// Goes through every started service intent and runs only the pocket guide one, by
		// creating the service and sending it one start command. Other intents are taken off the
		// queue and not run.
		for (Intent i; (i = shadowOf(host.app).getNextStartedService()) != null; ) {
			if (i.getComponent().getClassName().equals(PocketGuideUpdateService.class.getName())) {
				org.robolectric.Robolectric.buildService(PocketGuideUpdateService.class, i).create().startCommand(0, 1);
			}
		}
		host.settle();
	}

	private android.support.v7.widget.SearchView searchView() {
		// The search action view in the home activity's options menu.
		return (android.support.v7.widget.SearchView) android.support.v4.view.MenuItemCompat.getActionView(shadowOf(home).getOptionsMenu().findItem(R.id.action_search));
	}

	private java.util.List<String> gridTexts(int grid, int text) {
		// Builds each row with getView instead of reading on-screen children, so rows that are not
		// laid out are counted too. A row without the text view gives null, which keeps list
		// indexes equal to adapter positions.
		android.widget.AdapterView<?> gv = (android.widget.AdapterView<?>) content().getView().findViewById(grid);
		java.util.List<String> out = new java.util.ArrayList<String>();
		for (int i = 0; i < gv.getAdapter().getCount(); i++) {
			android.widget.TextView tv = (android.widget.TextView) gv.getAdapter().getView(i, null, gv).findViewById(text);
			out.add(tv == null ? null : tv.getText().toString());
		}
		return out;
	}

	@Test
	public void searchFindsMenusAlertsAndGuidePagesKeepsHistoryAndSaysWhenNothingMatches() throws Exception {
		// The guide is refreshed first so that its pages can be found by search.
		refreshGuide();
		shadowOf(home).clickMenuItem(R.id.action_global_search);
		host.settle();
		assertTrue(String.valueOf(content()), content() instanceof Search);
		searchView().setQuery("library", false);
		host.settle();
		java.util.List<String> found = gridTexts(R.id.gvItems, R.id.tvTitle);
		// "library" matches an alert and a guide page; clicking the guide page opens it in a
		// GuideWeb.
		assertTrue(found.toString(), found.contains("Library closed") && found.contains("Library opening hours"));
		android.widget.GridView gv = (android.widget.GridView) content().getView().findViewById(R.id.gvItems);
		int at = found.indexOf("Library opening hours");
		gv.performItemClick(gv.getChildAt(at), at, at);
		host.settle();
		assertTrue(String.valueOf(content()), content() instanceof GuideWeb);
		home.onBackPressed();
		host.settle();
		// An empty query shows the search history, which holds the earlier term "library".
		searchView().setQuery("", false);
		host.settle();
		assertEquals("[library]", gridTexts(R.id.lvList, R.id.tvTitle).toString());
		// A term with no match shows the list_search_empty text in tvEmpty.
		searchView().setQuery("zebra", false);
		host.settle();
		assertEquals(View.VISIBLE, content().getView().findViewById(R.id.tvEmpty).getVisibility());
		assertEquals(host.app.getString(R.string.list_search_empty), ((android.widget.TextView) content().getView().findViewById(R.id.tvEmpty)).getText().toString());
		// leaving the screen: the term typed is kept in its saved state
		new android.app.Instrumentation().callActivityOnPause(home);
		android.os.Bundle state = new android.os.Bundle();
		// The fragment's saved state keeps the term under searchTerm.
		content().onSaveInstanceState(state);
		assertEquals("zebra", state.getString("searchTerm"));
	}

	private void open(String label) throws Exception {
		// Finds the label's adapter position by its text, then clicks a row freshly built for that
		// position.
		int at = gridTexts(android.R.id.list, R.id.tvLabel).indexOf(label);
		android.widget.GridView gv = (android.widget.GridView) content().getView().findViewById(android.R.id.list);
		gv.performItemClick(gv.getAdapter().getView(at, null, gv), at, at);
		host.settle();
	}

	@Test
	public void pocketGuideRefreshesThenListsOpensPagesAndSearchesWithinTheGuide() throws Exception {
		refreshGuide();
		// After the refresh, the stored last-updated value matches the latest one the start data
		// names.
		assertEquals(host.app.startupData.get("latestPocketGuideLastUpdated"), host.app.startupData.get("pocketGuideLastUpdated"));
		tap("campusm://menu?menucode=9001");
		// The top of the guide lists Welcome and Services, and Services holds two pages.
		assertEquals("[Welcome, Services]", gridTexts(android.R.id.list, R.id.tvLabel).toString());
		open("Services");
		assertEquals("[Library opening hours, Sports centre]", gridTexts(android.R.id.list, R.id.tvLabel).toString());
		open("Sports centre");
		// A guide page is loaded from data into the WebView as a whole HTML document that contains
		// its colour and its body text.
		String page = shadowOf((WebView) content().getView().findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.startsWith("<html><head>") && page.contains("navy") && page.contains("Gym and pool.") && page.endsWith("</body></html>"));
		// Two back presses lead from the page back up to the top of the guide before searching.
		home.onBackPressed();
		home.onBackPressed();
		host.settle();
		android.support.v7.widget.SearchView sv = (android.support.v7.widget.SearchView) android.support.v4.view.MenuItemCompat.getActionView(shadowOf(home).getOptionsMenu().findItem(R.id.action_search));
		// The search item is expanded before the query is set; "pool" then narrows the guide list
		// to Sports centre.
		android.support.v4.view.MenuItemCompat.expandActionView(shadowOf(home).getOptionsMenu().findItem(R.id.action_search));
		sv.setQuery("pool", false);
		host.settle();
		assertEquals("[Sports centre]", gridTexts(android.R.id.list, R.id.tvLabel).toString());
	}

	/** The login form posted as the SSO page would: its session cookie goes to the WebView's cookies. */
	private void signInOnTheSSOPage(String base) throws Exception {
		// Posts the fixed form to ssoLogin on the host's server, then copies the Set-Cookie header
		// into the WebView CookieManager under /sso, as a sign-in inside the WebView would.
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(base + "/sso/ssoLogin").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write("username=visitor&password=open-day".getBytes("UTF-8"));
		android.webkit.CookieManager.getInstance().setCookie(base + "/sso", c.getHeaderField("Set-Cookie"));
	}

	@Test
	public void directoryBehindSSOShowsTheLoginPageThenTheResults() throws Exception {
		String base = host.server.getBaseURL(), service = base + "/sso/ssoDirectorySearch";
		tap("campusm://menu?menucode=DIR");
		Fragment dir = content();
		// A separate MenuBuilder is filled by the directory fragment's onCreateOptionsMenu so that
		// its own search view can be reached directly.
		android.support.v7.view.menu.MenuBuilder menu = new android.support.v7.view.menu.MenuBuilder(home);
		dir.onCreateOptionsMenu(menu, home.getMenuInflater());
		((android.support.v7.widget.SearchView) android.support.v4.view.MenuItemCompat.getActionView(menu.findItem(R.id.action_search))).setQuery("byrne", true);
		host.settle();
		// Submitting a query as guest swaps in the SSO page.
		assertTrue(String.valueOf(content()), content() instanceof SSOAuthoriseWebFragment);
		// the app goes to the background on the sign-in page: Android writes the page's arguments to a parcel
		android.os.Parcel saved = android.os.Parcel.obtain();
		// Bundle.writeToParcel throws on values it cannot parcel, so this shows the SSO page's
		// arguments survive being saved.
		content().getArguments().writeToParcel(saved, 0);
		saved.recycle();
		WebView wv = (WebView) content().getView().findViewById(R.id.webView);
		assertEquals(service, shadowOf(wv).getLastLoadedUrl());
		signInOnTheSSOPage(base);
		// With the cookie set, the client takes over the service URL (returns true). The directory
		// fragment comes back and shows two results.
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, service));
		host.settle();
		assertTrue(content() == dir);
		assertEquals(2, ((android.widget.GridView) dir.getView().findViewById(R.id.gvItems)).getAdapter().getCount());
	}

	@Test
	public void browserWebAppShareAndFeedback() throws Exception {
		String base = host.app.startupData.get("webHost");
		// openURL opens the given address in the app's browser page.
		tap("campusm://openURL?url=" + base + "/pages/welcome");
		WebView wv = (WebView) content().getView().findViewById(R.id.webview);
		assertEquals(base + "/pages/welcome", wv.getUrl());
		// History entries are pushed directly so that the back and forward buttons have pages to
		// move between.
		shadowOf(wv).pushEntryToHistory(base + "/pages/welcome");
		shadowOf(wv).pushEntryToHistory(base + "/pages/contact");
		click(R.id.back);
		assertEquals(base + "/pages/welcome", wv.getUrl());
		click(R.id.forward);
		assertEquals(base + "/pages/contact", wv.getUrl());
		// A campusm link inside the browser page is handled by the app, not loaded.
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "campusm://menu?menucode=9001"));
		host.settle();
		assertTrue(String.valueOf(content()), content() instanceof GuideList);
		// postURL takes its target from _cm_url_ and passes the other parameters on as
		// post_params.
		tap("campusm://postURL?_cm_url_=" + base + "/pages/form&name=Ann");
		assertEquals("name=Ann", content().getArguments().getString("post_params"));

		// Menu 9003 is a web app with a toolbar of two entries; the second one moves the WebView
		// to the marks page.
		tap("campusm://menu?menucode=9003");
		wv = (WebView) content().getView().findViewById(R.id.webview);
		assertTrue(wv.getUrl(), wv.getUrl().startsWith(base + "/apps/study"));
		android.view.ViewGroup bar = (android.view.ViewGroup) content().getView().findViewById(R.id.llToolbar);
		assertEquals(2, bar.getChildCount());
		bar.getChildAt(1).performClick();
		assertTrue(wv.getUrl(), wv.getUrl().startsWith(base + "/apps/marks"));

		shadowOf(home).clickMenuItem(R.id.action_share);
		host.settle();
		View share = home.getSupportFragmentManager().findFragmentByTag("_SHAREDIALOG").getView();
		share.findViewById(R.id.btnShareApp).performClick();
		share.findViewById(R.id.btnMessageEmail).performClick();
		// The started activity carries the message intent under EXTRA_INTENT, and the subject is
		// read from that message intent.
		Intent sent = shadowOf(host.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Try the campus app", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		// No text is set up for social networks: the app is shared with an empty message.
		shadowOf(home).clickMenuItem(R.id.action_share);
		host.settle();
		share = home.getSupportFragmentManager().findFragmentByTag("_SHAREDIALOG").getView();
		share.findViewById(R.id.btnShareApp).performClick();
		share.findViewById(R.id.btnMessageSocial).performClick();
		sent = shadowOf(host.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", sent.getType());

		shadowOf(home).clickMenuItem(R.id.action_feedback);
		// The second item of the feedback menu opens the feedback form; sending it shows a
		// thank-you toast.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		host.settle();
		View fb = home.getSupportFragmentManager().findFragmentByTag("_FEEDBACKDIALOG").getView();
		((android.widget.EditText) fb.findViewById(R.id.etFeedback)).setText("The map is out of date");
		fb.findViewById(R.id.btnSend).performClick();
		host.settle();
		assertEquals("Thank you for your feedback", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// Closed while sending: the reply shows nothing.
		shadowOf(home).clickMenuItem(R.id.action_feedback);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		host.settle();
		android.support.v4.app.DialogFragment closed = (android.support.v4.app.DialogFragment) home.getSupportFragmentManager().findFragmentByTag("_FEEDBACKDIALOG");
		((android.widget.EditText) closed.getView().findViewById(R.id.etFeedback)).setText("The bus stop has moved");
		closed.getView().findViewById(R.id.btnSend).performClick();
		// The dialog is closed before the host settles, so the reply arrives after the form is
		// gone. The toast count stays at 1 from the first send.
		closed.dismiss();
		home.getSupportFragmentManager().executePendingTransactions();
		host.settle();
		assertEquals(1, org.robolectric.shadows.ShadowToast.shownToastCount());
	}
}
