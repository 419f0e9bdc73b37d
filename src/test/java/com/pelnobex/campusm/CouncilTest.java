/*
 * Runs the council start-up flow and the screens built on it under Robolectric, with Geocoder
 * swapped for DeviceGeocoder. Every test begins in toFlow, which makes the host, puts the device
 * on Wi-Fi with a GPS fix, launches the app, picks the Residents group and passes the tutorial.
 * Pages and dialogs are found with shown, answered with click and pick, and each of those settles
 * the host afterwards. What the app sends is checked by reading the server's council.subscriptions
 * table through serverTable and comparing the string form of its flows; toHomeSayingNo gives a
 * home screen with every page answered No for the menu and settings tests.
 */
package com.pelnobex.campusm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.profile.SelectProfileGroup;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.fragment.WebApp;
import com.pelnobex.campusm.startup.TutorialPage;
import com.pelnobex.councilm.activity.StartupFlowContainer;
import com.pelnobex.councilm.fragment.FlowWrapper;
import com.pelnobex.councilm.fragment.ReportProblem;
import com.pelnobex.councilm.fragment.StartupFlowItem;
import com.pelnobex.councilm.services.ReportItUpdateService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.StandInServer;

/**
 * The shadow applies to every test in the class, so each Geocoder call made by the app returns
 * DeviceGeocoder's address.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CouncilTest.DeviceGeocoder.class)
public class CouncilTest {
	/**
	 * Made in toFlow rather than before each test, so every test must reach toFlow (directly or
	 * through toHomeSayingNo) for stop to work.
	 */
	private AppHost host;
	/**
	 * Kept so that tests can drop the GPS fix or feed a network fix after the flow has started.
	 */
	private LocationManager lm;

	/** The device's geocoder: knows one postcode, at Mill Lane. */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			// The name and the count are ignored: any search resolves to the same point as fix,
			// giving the one address below.
			return getFromLocation(51.7530, -1.2570, max);
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			// Each call builds a fresh list holding one address, at the given point, with postcode
			// PX1 4AB.
			Address a = new Address(Locale.UK);
			a.setLatitude(lat);
			a.setLongitude(lon);
			a.setPostalCode("PX1 4AB");
			List<Address> l = new ArrayList<Address>();
			l.add(a);
			return l;
		}
	}

	@After
	public void stop() {
		host.stop();
		// the app's statics outlive the test: the next sign-in waits for its own tutorial
		cmApp.hasShowTutorialPage = Boolean.FALSE;
	}

	/**
	 * Uses the same coordinates as DeviceGeocoder, so a fix from either provider geocodes to PX1
	 * 4AB.
	 */
	private static Location fix(String provider) {
		Location fix = new Location(provider);
		fix.setLatitude(51.7530);
		fix.setLongitude(-1.2570);
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	/** Launch, "Residents", the tutorial's Next, to the start-up flow; the device is on Wi-Fi, has a GPS fix, and network location as asked. */
	private StartupFlowContainer toFlow(boolean networkLocation) throws Exception {
		host = new AppHost(0);
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// An active, connected Wi-Fi network, set before launch so the app sees it from the start.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER));
		// Only the postcode test passes true, so that it can feed a network fix later; the others
		// have just the GPS fix.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, networkLocation);
		host.launch();
		LinearLayout groups = (LinearLayout) host.waitFor(SelectProfileGroup.class).findViewById(R.id.profilelist);
		// Clicks every group titled Residents and does not stop at the first match.
		for (int i = 0; i < groups.getChildCount(); i++) {
			if ("Residents".equals(((TextView) groups.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString())) {
				groups.getChildAt(i).performClick();
			}
		}
		TutorialPage tutorial = host.waitFor(TutorialPage.class);
		// Settled before Next is pressed, so the tutorial's action bar view is ready.
		host.settle();
		tutorial.getSupportActionBar().getCustomView().findViewById(R.id.tvNext).performClick();
		return host.waitFor(StartupFlowContainer.class);
	}

	/** The view of the flow page, or dialog, shown under this fragment manager for the component or tag. */
	private static View shown(FragmentManager fm, String name) {
		// The list may hold null entries, and fragments without a view are passed over.
		for (Fragment f : fm.getFragments()) {
			// && binds tighter than ||, so a match is either a DialogFragment tagged with the name
			// or a StartupFlowItem for that component whose menu is visible.
			if (f != null && f.getView() != null && (name.equals(f.getTag()) && f instanceof DialogFragment
					|| f instanceof StartupFlowItem && name.equals(((StartupFlowItem) f).getNativeComponent()) && f.isMenuVisible())) {
				return f.getView();
			}
		}
		// Fails the test with the name when no page or dialog matches.
		throw new AssertionError(name + " not shown");
	}

	private void click(View v, int id) throws Exception {
		v.findViewById(id).performClick();
		host.settle();
	}

	private void pick(View v, int row) throws Exception {
		ListView lv = (ListView) v.findViewById(R.id.lvList);
		// Clicks with a fresh row view taken from the adapter, using the row as both the position
		// and the id.
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
		host.settle();
	}

	@SuppressWarnings("unchecked")
	private List<Object> serverTable(String key) throws Exception {
		// Reads the server's private data map by reflection and returns the list stored under the
		// key.
		Field f = StandInServer.class.getDeclaredField("data");
		f.setAccessible(true);
		return (List<Object>) ((Map<String,Object>) f.get(host.server)).get(key);
	}

	private FragmentHolder toHomeSayingNo() throws Exception {
		FragmentManager fm = toFlow(false).getSupportFragmentManager();
		// Answering No on the four pages in this order ends the flow, after which the home screen
		// is waited for.
		for (String page : new String[] {"BINS", "SCHOOLS", "PLANNING", "OTHERSERVICES"}) {
			click(shown(fm, page), R.id.btnStepNo);
		}
		return host.waitFor(FragmentHolder.class);
	}

	private Fragment openMenu(FragmentHolder home, String code) throws Exception {
		WebView wv = (WebView) home.getSupportFragmentManager().findFragmentById(R.id.fvHome).getView().findViewById(R.id.webview);
		// Hands the home web view's client a menu link with the code, as if it had been tapped,
		// and returns whatever fills the content area afterwards.
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "campusm://menu?menucode=" + code);
		host.settle();
		return home.getSupportFragmentManager().findFragmentById(R.id.fvContent);
	}

	@Test
	public void startupFlowAfterSignInSendsTheAnswersAndGoesHome() throws Exception {
		StartupFlowContainer flow = toFlow(false);
		FragmentManager fm = flow.getSupportFragmentManager();
		click(shown(fm, "BINS"), R.id.btnStepYes);
		View postcode = shown(fm, "_ADDRESSDIALOG");
		((EditText) postcode.findViewById(R.id.etSearch)).setText("PX9 9ZZ");
		click(postcode, R.id.ibSearch);
		// An unknown postcode shows the error line and leaves the dialog open for another try.
		assertEquals(View.VISIBLE, postcode.findViewById(R.id.tvError).getVisibility());
		((EditText) postcode.findViewById(R.id.etSearch)).setText("px1 4ab");
		click(postcode, R.id.ibSearch);
		assertEquals(2, ((ListView) postcode.findViewById(R.id.lvList)).getAdapter().getCount());
		pick(postcode, 0);
		click(shown(fm, "SCHOOLS"), R.id.btnStepYes);
		View schools = shown(fm, "_SCHOOLDIALOG");
		assertEquals(2, ((ListView) schools.findViewById(R.id.lvList)).getAdapter().getCount());
		pick(schools, 0);
		// The SCHOOLS page is answered No after a school has been picked, and the flow goes on to
		// PLANNING.
		click(shown(fm, "SCHOOLS"), R.id.btnStepNo);
		click(shown(fm, "PLANNING"), R.id.btnStepYes);
		View planning = shown(fm, "_PLANNINGDIALOG");
		((SeekBar) planning.findViewById(R.id.sbRadius)).setProgress(10);
		click(planning, R.id.btnDone);
		LinearLayout others = (LinearLayout) shown(fm, "OTHERSERVICES").findViewById(R.id.llServices);
		assertEquals(2, others.getChildCount());
		// Child 1 is Events; ticking it is expected to send EVENTS after the ROADWORKS already on.
		others.getChildAt(1).performClick();
		click(shown(fm, "OTHERSERVICES"), R.id.btnStepYes);
		host.waitFor(FragmentHolder.class);
		Map<String,Object> sub = (Map<String,Object>) serverTable("council.subscriptions").get(0);
		assertEquals(host.app.personId, sub.get("personId"));
		// Flows are listed in page order, and each carries the values picked on its page.
		assertEquals("[{nativeComponent=BINS, flowId=F401BINS, data=[PROPERTYID=100021]}, "
				+ "{nativeComponent=SCHOOLS, flowId=F401SCH, data=[SCHOOLID=SCH01]}, "
				+ "{nativeComponent=PLANNING, flowId=F401PLAN, data=[radius=200.0, propertyID=100021]}, "
				+ "{nativeComponent=OTHERSERVICES, flowId=F401OTH, data=[SERVICE=ROADWORKS, SERVICE=EVENTS]}]", sub.get("flows").toString());
	}

	/** Roadworks, on by default, is unticked; back to schools and on again: it is still off, and not sent. */
	@Test
	public void aDefaultServiceUntickedStaysOffWhenItsPageIsShownAgain() throws Exception {
		StartupFlowContainer flow = toFlow(false);
		FragmentManager fm = flow.getSupportFragmentManager();
		for (String page : new String[] {"BINS", "SCHOOLS", "PLANNING"}) {
			click(shown(fm, page), R.id.btnStepNo);
		}
		((LinearLayout) shown(fm, "OTHERSERVICES").findViewById(R.id.llServices)).getChildAt(0).performClick();
		// Two presses of back go from OTHERSERVICES through PLANNING to SCHOOLS, where the pages
		// are answered again.
		for (int i = 0; i < 2; i++) {
			flow.onBackPressed();
			host.settle();
		}
		click(shown(fm, "SCHOOLS"), R.id.btnStepNo);
		click(shown(fm, "PLANNING"), R.id.btnStepNo);
		View roadworks = ((LinearLayout) shown(fm, "OTHERSERVICES").findViewById(R.id.llServices)).getChildAt(0);
		assertEquals("Roadworks", ((TextView) roadworks.findViewById(R.id.tvTitle)).getText().toString());
		assertFalse(((CheckBox) roadworks.findViewById(R.id.chkActive)).isChecked());
		click(shown(fm, "OTHERSERVICES"), R.id.btnStepYes);
		host.waitFor(FragmentHolder.class);
		// With every page answered No and Roadworks unticked, the sent list of flows is empty.
		assertEquals("[]", sentFlows());
	}

	/** No to schools, then planning: the map centres on the device's fix, which the dialog asks for. */
	@Test
	public void planningAfterNoToSchools() throws Exception {
		FragmentManager fm = toFlow(false).getSupportFragmentManager();
		click(shown(fm, "BINS"), R.id.btnStepNo);
		click(shown(fm, "SCHOOLS"), R.id.btnStepNo);
		click(shown(fm, "PLANNING"), R.id.btnStepYes);
		click(shown(fm, "_PLANNINGDIALOG"), R.id.btnDone);
		// Done with the radius left alone stores 20 under _planningradius; the 0 default would
		// fail the check if nothing were stored.
		assertEquals(20f, PreferenceManager.getDefaultSharedPreferences(host.app).getFloat("_planningradius", 0), 0);
		// shown throws if the flow did not move on to OTHERSERVICES.
		shown(fm, "OTHERSERVICES");
	}

	/** Yes to bins, No to schools, then planning on a device with no fix: the map centres on the stored address. */
	@Test
	public void planningWithNoFixUsesTheStoredAddress() throws Exception {
		FragmentManager fm = toFlow(false).getSupportFragmentManager();
		// The GPS fix is dropped after the flow has started, so planning has only the address
		// picked for bins to go on.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		click(shown(fm, "BINS"), R.id.btnStepYes);
		View postcode = shown(fm, "_ADDRESSDIALOG");
		((EditText) postcode.findViewById(R.id.etSearch)).setText("PX1 4AB");
		click(postcode, R.id.ibSearch);
		pick(postcode, 0);
		click(shown(fm, "SCHOOLS"), R.id.btnStepNo);
		click(shown(fm, "PLANNING"), R.id.btnStepYes);
		click(shown(fm, "_PLANNINGDIALOG"), R.id.btnDone);
		assertEquals(20f, PreferenceManager.getDefaultSharedPreferences(host.app).getFloat("_planningradius", 0), 0);
	}

	@Test
	public void postcodeFromTheLocationFixListsItsAddressesAndABadPostcodeIsRefused() throws Exception {
		FragmentManager fm = toFlow(true).getSupportFragmentManager();
		click(shown(fm, "BINS"), R.id.btnStepYes);
		Fragment postcodeDialog = fm.findFragmentByTag("_ADDRESSDIALOG");
		// The postcode dialog nests its own auto-postcode part in its child fragment manager.
		View auto = shown(postcodeDialog.getChildFragmentManager(), "_AUTOPOSTCODE");
		// A network fix at the geocoder's point should fill in PX1 4AB.
		shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER));
		host.settle();
		assertEquals("PX1 4AB", ((TextView) auto.findViewById(R.id.tvPostcode)).getText().toString());
		click(auto, R.id.btnOK);
		// After OK, no listener may still be asking for network updates.
		assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
		View postcode = postcodeDialog.getView();
		assertEquals(2, ((ListView) postcode.findViewById(R.id.lvList)).getAdapter().getCount());
		((EditText) postcode.findViewById(R.id.etSearch)).setText("PX1 4");
		click(postcode, R.id.ibSearch);
		assertEquals("Please enter a valid postcode", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void reportAProblemFromItsMenuItem() throws Exception {
		FragmentHolder home = toHomeSayingNo();
		// Drains the started-service queue until it returns null, creating the update service for
		// each of its intents so the categories are stored before the menu item is opened.
		for (Intent i; (i = shadowOf(host.app).getNextStartedService()) != null; ) {
			if (i.getComponent().getClassName().equals(ReportItUpdateService.class.getName())) {
				Robolectric.buildService(ReportItUpdateService.class, i).create();
			}
		}
		host.settle();
		ReportProblem report = (ReportProblem) openMenu(home, "3683");
		assertEquals(5, ((ListView) report.getView().findViewById(R.id.lvList)).getAdapter().getCount());
		// a profile with one category: the reply holds it alone
		serverTable("council.reportIt").remove(1);
		Robolectric.buildService(ReportItUpdateService.class).create();
		host.settle();
		report = (ReportProblem) openMenu(home, "3683");
		assertEquals(3, ((ListView) report.getView().findViewById(R.id.lvList)).getAdapter().getCount());
		pick(report.getView(), 1);
		Fragment dialog = report.getChildFragmentManager().findFragmentByTag("_REPORTIT");
		View form = dialog.getView();
		// OK on a blank form is refused with a toast about mandatory fields.
		click(form, R.id.btnOK);
		assertEquals("Please complete all mandatory fields", ShadowToast.getTextOfLatestToast());
		pick(form, 0);
		View text = shown(dialog.getChildFragmentManager(), "_TEXTINPUT");
		((EditText) text.findViewById(R.id.etText)).setText("Deep pothole by the bus stop");
		click(text, R.id.btnOK);
		pick(form, 2);
		View address = shown(dialog.getChildFragmentManager(), "_POSTCODE");
		((EditText) address.findViewById(R.id.etSearch)).setText("PX2 9QT");
		click(address, R.id.ibSearch);
		pick(address, 0);
		click(form, R.id.btnOK);
		// Runs main-looper work queued for up to two seconds ahead, so delayed steps after sending
		// can show the thanks view.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.VISIBLE, form.findViewById(R.id.llThanks).getVisibility());
	}

	/** An update run while the server cannot be reached keeps the categories stored by the last one. */
	@Test
	public void reportCategoriesStayWhenTheUpdateCannotReachTheServer() throws Exception {
		FragmentHolder home = toHomeSayingNo();
		// The first run stores categories; the second runs after the server has stopped.
		Robolectric.buildService(ReportItUpdateService.class).create();
		host.settle();
		host.server.stop();
		Robolectric.buildService(ReportItUpdateService.class).create();
		host.settle();
		ReportProblem report = (ReportProblem) openMenu(home, "3683");
		assertEquals(5, ((ListView) report.getView().findViewById(R.id.lvList)).getAdapter().getCount());
	}

	/** The settings' Push Notifications list. */
	private Fragment pushList(FragmentHolder home) throws Exception {
		shadowOf(home).clickMenuItem(R.id.action_settings);
		host.settle();
		// Opens settings from the menu, then the council settings button; the list fragment then
		// fills the content area.
		click(home.getSupportFragmentManager().findFragmentById(R.id.fvContent).getView(), R.id.btnChangeCouncilSettings);
		return home.getSupportFragmentManager().findFragmentById(R.id.fvContent);
	}

	@Test
	public void pushNotificationSettingsSendEachChange() throws Exception {
		FragmentHolder home = toHomeSayingNo();
		Fragment list = pushList(home);
		ListView lv = (ListView) list.getView().findViewById(R.id.lvList);
		// Seven rows; row 2's push box starts the bins address dialog, and row 6's adds a service.
		assertEquals(7, lv.getAdapter().getCount());
		((CheckBox) lv.getAdapter().getView(2, null, lv).findViewById(R.id.cbPush)).setChecked(true);
		host.settle();
		View postcode = shown(list.getChildFragmentManager(), "_ADDRESSDIALOG");
		((EditText) postcode.findViewById(R.id.etSearch)).setText("PX1 4AB");
		click(postcode, R.id.ibSearch);
		// Row 1 of the same postcode search sends PROPERTYID=100022, where row 0 gave 100021 in
		// the other tests.
		pick(postcode, 1);
		assertEquals("[{nativeComponent=BINS, flowId=F401BINS, data=[PROPERTYID=100022]}]", sentFlows());
		pick(list.getView(), 1);
		View detail = home.getSupportFragmentManager().findFragmentById(R.id.fvContent).getView();
		ListView rows = (ListView) detail.findViewById(R.id.lvList);
		((CheckBox) rows.getAdapter().getView(1, null, rows).findViewById(R.id.cbPush)).setChecked(false);
		host.settle();
		// Unticking the bins row in the detail leaves no flows to send.
		assertEquals("[]", sentFlows());
		// Read again from the list fragment's view, as the earlier row views belong to the old
		// list.
		lv = (ListView) list.getView().findViewById(R.id.lvList);
		((CheckBox) lv.getAdapter().getView(6, null, lv).findViewById(R.id.cbPush)).setChecked(true);
		host.settle();
		String events = "{nativeComponent=OTHERSERVICES, flowId=F401OTH, data=[SERVICE=EVENTS]}";
		assertEquals("[" + events + "]", sentFlows());
		View included = lv.getAdapter().getView(1, null, lv);
		assertEquals("Events in the park", ((TextView) included.findViewById(R.id.tvTitle)).getText().toString());
		// After Events is included, it shows among the list's rows with no push checkbox.
		assertEquals(View.GONE, included.findViewById(R.id.llPushCheckbox).getVisibility());
		pick(list.getView(), 4);
		rows = (ListView) home.getSupportFragmentManager().findFragmentById(R.id.fvContent).getView().findViewById(R.id.lvList);
		click(rows.getAdapter().getView(3, null, rows), R.id.addSchool);
		pick(shown(home.getSupportFragmentManager(), "_SCHOOLDIALOG"), 1);
		// A school added from the schools detail is sent before the service flow, and removing it
		// leaves only the service flow.
		assertEquals("[{nativeComponent=SCHOOLS, flowId=F401SCH, data=[SCHOOLID=SCH02]}, " + events + "]", sentFlows());
		click(rows.getAdapter().getView(3, null, rows), R.id.removeSchool);
		assertEquals("[" + events + "]", sentFlows());
	}

	/** Roadworks, on by default, is kept at the start; Events can still be included beside it. */
	@Test
	public void pushSettingsIncludeAServiceBesideOneAlreadyOn() throws Exception {
		FragmentManager fm = toFlow(false).getSupportFragmentManager();
		for (String page : new String[] {"BINS", "SCHOOLS", "PLANNING"}) {
			click(shown(fm, page), R.id.btnStepNo);
		}
		// Yes on OTHERSERVICES with nothing tapped keeps Roadworks, which is on by default.
		click(shown(fm, "OTHERSERVICES"), R.id.btnStepYes);
		ListView lv = (ListView) pushList(host.waitFor(FragmentHolder.class)).getView().findViewById(R.id.lvList);
		((CheckBox) lv.getAdapter().getView(6, null, lv).findViewById(R.id.cbPush)).setChecked(true);
		host.settle();
		assertEquals("[{nativeComponent=OTHERSERVICES, flowId=F401OTH, data=[SERVICE=ROADWORKS, SERVICE=EVENTS]}]", sentFlows());
	}

	private String sentFlows() throws Exception {
		// Reads the first subscription record only; the check is on the string form, so the order
		// of flows and of data entries matters.
		return ((Map<String,Object>) serverTable("council.subscriptions").get(0)).get("flows").toString();
	}

	@Test
	public void aMenuItemWithAFlowComponentPromptsOnce() throws Exception {
		FragmentHolder home = toHomeSayingNo();
		openMenu(home, "4002");
		// The menu item opens a prompt first; Yes puts a FlowWrapper, holding the flow's pages, in
		// the content area.
		click(shown(home.getSupportFragmentManager(), "_FLOWPROMPT"), R.id.btnYes);
		FragmentManager wrapper = ((FlowWrapper) home.getSupportFragmentManager().findFragmentById(R.id.fvContent)).getChildFragmentManager();
		click(shown(wrapper, "BINS"), R.id.btnStepYes);
		View postcode = shown(wrapper, "_ADDRESSDIALOG");
		((EditText) postcode.findViewById(R.id.etSearch)).setText("PX1 4AB");
		click(postcode, R.id.ibSearch);
		pick(postcode, 0);
		// Once the address is picked, the wrapper gives way to the item's page.
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fvContent) instanceof WebApp);
		Map<String,Object> sub = (Map<String,Object>) serverTable("council.subscriptions").get(0);
		assertEquals("[{nativeComponent=BINS, flowId=F401BINS, data=[PROPERTYID=100021]}]", sub.get("flows").toString());
		assertTrue(openMenu(home, "4002") instanceof WebApp);
		// The second opening goes straight to the page, with no prompt added.
		assertNull(home.getSupportFragmentManager().findFragmentByTag("_FLOWPROMPT"));
	}

	/** With no flow stored for the item's component (another profile's start-up replaced them), the item opens its page. */
	@Test
	public void aMenuItemWhoseFlowIsNotStoredOpensItsPage() throws Exception {
		FragmentHolder home = toHomeSayingNo();
		// With the stored flows cleared, the item has no flow to prompt for and opens its page at
		// once.
		host.app.dh.removeStartupFlows();
		assertTrue(openMenu(home, "4002") instanceof WebApp);
	}
}
