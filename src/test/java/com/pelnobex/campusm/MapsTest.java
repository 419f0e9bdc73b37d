package com.pelnobex.campusm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.listener.OnBeaconInRangeListener;
import com.pelnobex.campusm.util.LocationHelper;
import com.pelnobex.campusm.util.cmGPSListener;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.fragment.map.AroundHereFragment;
import com.pelnobex.campusm.fragment.map.CampusMapFragment;
import com.pelnobex.campusm.fragment.map.CatalogListFragment;
import com.pelnobex.campusm.fragment.map.GoogleMapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.pelnobex.campusm.fragment.map.ListMapFavFragment;
import com.pelnobex.campusm.fragment.map.PositionDetailFragment;
import com.pelnobex.campusm.fragment.map.PositionListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MapsTest {
	private AppHost host;
	private FragmentHolder home;

	@Before
	public void start() throws Exception {
		host = new AppHost(0);
		// A static on cmApp, so it is set before the home page is built.
		cmApp.hasShowTutorialPage = Boolean.FALSE;
		home = host.toHomeAsGuest();
		host.runServices();
	}

	@After
	public void stop() {
		host.stop();
	}

	/** Job 1: LOC → maps → Main Campus → Libraries (live PC notes) → Main Library → favourite, kept by the server. */
	@Test
	public void campusMapToPositionAndFavourite() throws Exception {
		menu("LOC");
		ListMapFavFragment maps = page(ListMapFavFragment.class);
		// The maps tab's list is a child fragment at fvRoot inside ListMapFavFragment.
		tap(maps.getChildFragmentManager().findFragmentById(R.id.fvRoot), "Main Campus");
		tap(page(CatalogListFragment.class), "Libraries");
		PositionListFragment positions = page(PositionListFragment.class);
		// The first Libraries row shows the live PC note served for it.
		assertEquals("28 of 40 PCs free", row(positions, 0, R.id.notes));
		tap(positions, "Main Library");
		PositionDetailFragment detail = page(PositionDetailFragment.class);
		assertEquals("Main Library", ((TextView) detail.getView().findViewById(R.id.positionTitle)).getText().toString());
		// The favourite action is a row of the detail's positionAction list, tapped by its text.
		tap(detail, "Add to Favorites", R.id.positionAction);
		// Afterwards the same row reads Remove Favorite.
		assertEquals("Remove Favorite", row(detail, 0, R.id.detail, R.id.positionAction));
		// the server kept it: a fresh read of the favourites has it
		host.app.positionsFavourites = null;
		host.app.getFavourites(home);
		assertEquals("P1", ((Map<?, ?>) host.app.positionsFavourites.get(0)).get("posCode"));
		// A position without an order fails the insert, and its transaction ends with it.
		java.util.HashMap<String, String> noOrder = new java.util.HashMap<>(Map.of("posCode", "P9", "desc", "Boathouse"));
		// Without an order, insertPositions throws NumberFormatException; the catch lets the test
		// go on to check the database.
		try {
			host.app.dh.insertPositions(new java.util.ArrayList<Object>(List.of(noOrder)), host.app.profileId);
		} catch (NumberFormatException expected) {
		}
		// No transaction is left open after the throw.
		assertFalse(host.app.dh.getDb().inTransaction());
	}

	/** Job 2: a category on the campus map, switched to the Google map: a marker tap opens its position. */
	@Test
	public void categoryOnCampusAndGoogleMaps() throws Exception {
		menu("LOC");
		tap(page(ListMapFavFragment.class).getChildFragmentManager().findFragmentById(R.id.fvRoot), "Main Campus");
		tap(page(CatalogListFragment.class), "Libraries");
		// showOnMap opens the campus map, whose switch button then brings up the Google map page.
		page(PositionListFragment.class).getView().findViewById(R.id.showOnMap).performClick();
		page(CampusMapFragment.class).getView().findViewById(R.id.switchGoogleMaps).performClick();
		GoogleMapFragment google = page(GoogleMapFragment.class);
		GoogleMap gm = ((SupportMapFragment) google.getChildFragmentManager().findFragmentById(R.id.fvMap)).getMap();
		// The markers list is read by reflection from the GoogleMap used in the test; there are
		// two, one per library.
		java.lang.reflect.Field f = GoogleMap.class.getDeclaredField("markers");
		f.setAccessible(true);
		List<?> markers = (List<?>) f.get(gm);
		assertEquals(2, markers.size());
		// Marker 1 is Science Library, and clicking it opens its detail page.
		gm.clickMarker((Marker) markers.get(1));
		assertEquals("Science Library", text(page(PositionDetailFragment.class), R.id.positionTitle));
	}

	/** Job 3: a position's "Around Here" lists the positions nearest first. */
	@Test
	public void aroundHereSortsByDistance() throws Exception {
		menu("LOC");
		tap(page(ListMapFavFragment.class).getChildFragmentManager().findFragmentById(R.id.fvRoot), "Main Campus");
		tap(page(CatalogListFragment.class), "Cafes");
		tap(page(PositionListFragment.class), "Student Cafe");
		tap(page(PositionDetailFragment.class), "Around Here", R.id.positionAction);
		AroundHereFragment around = page(AroundHereFragment.class);
		// Expected order, nearest to Student Cafe first, by the stored positions' coordinates.
		String[] nearest = {"Lecture Room B12", "Main Library", "Science Library", "North Hall"};
		for (int i = 0; i < nearest.length; i++) {
			assertEquals(nearest[i], row(around, i, R.id.tvTitle));
		}
	}

	/** Job 4: a GPS fix updates the current location; a listener may remove itself while the listeners are called. */
	@Test
	public void gpsFixReachesListeners() throws Exception {
		final int[] heard = {0};
		// The listener removes itself from inside its own callback, so the second fix must not
		// reach it and the removal must not break the call loop.
		LocationHelper.addcmGPSListener(new cmGPSListener() {
			public void onLocationChange(Location l) {
				heard[0]++;
				LocationHelper.removecmGPSListener(this);
			}
		});
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.754);
		fix.setLongitude(-1.258);
		fix.setTime(System.currentTimeMillis());
		// Two fixes give one call, because the listener is gone after the first.
		LocationHelper.locationListener.onLocationChanged(fix);
		LocationHelper.locationListener.onLocationChanged(fix);
		assertEquals(1, heard[0]);
		// The fix is also kept as cmApp.currentLocation.
		assertEquals(51.754, cmApp.currentLocation.getLatitude(), 1e-9);
	}

	/** Job 6: a beacon of a stored position comes in range: the listeners hear it and its touchpoint is notified. */
	@Test
	public void beaconInRangeRunsTheMonitor() throws Exception {
		final int[] heard = {0};
		host.app.addOnBeaconInRangeListener(new OnBeaconInRangeListener() {
			public void onBeaconInRange(Collection<Beacon> beacons, Region region) {
				// Counts every beacon delivered across all callbacks.
				heard[0] += beacons.size();
			}
		});
		// inRange delivers one beacon with these three ids, which matches a stored position and so
		// triggers its touchpoint.
		BeaconManager.inRange(Arrays.asList(new Beacon.Builder().setId1("f7826da6-4fa2-4e98-8024-bc5b71e0893e")
				.setId2("100").setId3("12").setRssi(-60).build()));
		host.settle();
		assertEquals(1, heard[0]);
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The touchpoint notification is looked up by its id and its title checked.
		assertEquals("Points of Interest", shadowOf(shadowOf(nm).getNotification(87121)).getContentTitle().toString());
	}

	/** Job 7: the device is on campus: the map's "Show Loc" shows the user's pin, a second tap hides it. */
	@Test
	public void locateMeShowsTheUserOnTheCampusMap() throws Exception {
		menu("LOC");
		tap(page(ListMapFavFragment.class).getChildFragmentManager().findFragmentById(R.id.fvRoot), "Main Campus");
		page(CatalogListFragment.class).getView().findViewById(R.id.btnMap).performClick();
		ViewGroup root = (ViewGroup) page(CampusMapFragment.class).getView().findViewById(R.id.rootView);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.755);
		fix.setLongitude(-1.262);
		fix.setTime(System.currentTimeMillis());
		// simulateLocation hands the fix to the location manager's listeners; the point lies on
		// the campus map.
		shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		host.settle();
		// The activity's options menu carries the locate action.
		android.view.Menu menu = shadowOf(home).getOptionsMenu();
		menu.performIdentifierAction(R.id.action_locate, 0);
		// The user's pin is the last child added to the map's root view.
		View pin = root.getChildAt(root.getChildCount() - 1);
		assertEquals(R.drawable.ic_user_location, shadowOf(((android.widget.ImageView) pin).getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, pin.getVisibility());
		// A second tap hides the pin instead of removing it.
		menu.performIdentifierAction(R.id.action_locate, 0);
		assertEquals(View.GONE, pin.getVisibility());
	}

	/** The device's geocoder, as the platform's would answer for a point on the campus. */
	@org.robolectric.annotation.Implements(android.location.Geocoder.class)
	public static class CampusGeocoder {
		@org.robolectric.annotation.Implementation
		protected List<android.location.Address> getFromLocation(double lat, double lon, int max) {
			android.location.Address a = new android.location.Address(java.util.Locale.UK);
			a.setAddressLine(0, "Broad Walk");
			a.setAddressLine(1, "Oxbridge");
			a.setPostalCode("OX1 1AA");
			return Arrays.asList(a);
		}
	}

	/** Job 2: a guide page's location link opens the picker on its point; Done hands the address to the page. */
	@Test
	@org.robolectric.annotation.Config(shadows = CampusGeocoder.class)
	public void locationPickerHandsTheAddressToThePage() throws Exception {
		WebView homePage = (WebView) home.findViewById(R.id.webview);
		// pg_code=6 opens a guide page whose HTML holds the location link.
		shadowOf(homePage).getWebViewClient().shouldOverrideUrlLoading(homePage, "campusm://pocketguide?pg_code=6");
		WebView web = (WebView) page(com.pelnobex.campusm.fragment.GuideWeb.class).getView().findViewById(R.id.webview);
		// The greedy leading .* makes the regex keep the last href in the loaded HTML; if there is
		// no href, the data comes back unchanged.
		String link = shadowOf(web).getLastLoadDataWithBaseURL().data.replaceAll("(?s).*href=\"([^\"]*)\".*", "$1");
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
		// The picker shows the geocoder's first two address lines joined by a comma.
		assertEquals("Broad Walk, Oxbridge", text(page(com.pelnobex.campusm.fragment.LocationPicker.class), R.id.bottomText));
		home.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
		// The guide page is looked up again, since Done brings it back into the container.
		web = (WebView) page(com.pelnobex.campusm.fragment.GuideWeb.class).getView().findViewById(R.id.webview);
		// onPageFinished is fired by hand, and the page's callback is the URL loaded after it.
		shadowOf(web).getWebViewClient().onPageFinished(web, null);
		// The callback carries the picked latitude and longitude, then the address and postcode.
		assertEquals("javascript:onPicked(\"complete\",51.7558,-1.2612,{\"address\":\"Broad Walk, Oxbridge\",\"postcode\":\"OX1 1AA\"});",
				shadowOf(web).getLastLoadedUrl());
	}

	/** Job 1: favourites on two maps in the Favourites tab: a tap opens the position, "Show on map" asks which map. */
	@Test
	public void favouritesTabOpensPositionAndMapChoice() throws Exception {
		// Two favourites on different maps are put straight into the server's table, then read
		// back through getFavourites.
		for (String[] f : new String[][] {{"P1", "CAMPUS", "Main Library"}, {"P5", "CITY", "North Hall"}}) {
			CalendarTest.serverTable(host, "maps.favourites").add(new java.util.HashMap<String,Object>(Map.of("personId", host.app.personId,
					"posCode", f[0], "mapCode", f[1], "desc", f[2])));
		}
		host.app.getFavourites(home);
		menu("LOC");
		// Tab 1 is the Favourites tab.
		home.getSupportActionBar().getTabAt(1).select();
		Fragment fav = page(ListMapFavFragment.class).getChildFragmentManager().findFragmentById(R.id.fvRoot);
		assertEquals("North Hall", row(fav, 1, R.id.detail));
		tap(fav, "North Hall");
		assertEquals("North Hall", text(page(PositionDetailFragment.class), R.id.positionTitle));
		// Back returns to the favourites list before Show on map is tapped.
		home.onBackPressed();
		page(ListMapFavFragment.class).getChildFragmentManager().findFragmentById(R.id.fvRoot).getView().findViewById(R.id.showOnMap).performClick();
		android.app.AlertDialog choose = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		// The favourites lie on two maps, so Show on map asks which one to use.
		assertEquals("[Main Campus, City Sites]", Arrays.toString(shadowOf(choose).getItems()));
		shadowOf(choose).clickOnItem(1);
		choose.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		// Choosing City Sites opens the Google map page with only that map's favourite, P5.
		assertEquals("[P5]", page(GoogleMapFragment.class).getArguments().getStringArrayList("positionList").toString());
	}

	/** Job 1: a search from the maps list: no match shows the empty text; a found position opens. */
	@Test
	public void mapSearchFindsPositionsOrSaysNone() throws Exception {
		menu("LOC");
		Fragment maps = page(ListMapFavFragment.class).getChildFragmentManager().findFragmentById(R.id.fvRoot);
		// The search item is on the activity's toolbar and is expanded before its SearchView is
		// given text.
		android.view.MenuItem search = ((android.support.v7.widget.Toolbar) home.findViewById(android.support.v7.appcompat.R.id.action_bar))
				.getMenu().findItem(R.id.action_search);
		android.support.v4.view.MenuItemCompat.expandActionView(search);
		android.support.v7.widget.SearchView query = (android.support.v7.widget.SearchView) android.support.v4.view.MenuItemCompat.getActionView(search);
		query.setQuery("zebra", false);
		host.settle();
		assertEquals(View.VISIBLE, maps.getView().findViewById(R.id.tvEmpty).getVisibility());
		query.setQuery("library", false);
		host.settle();
		assertEquals(View.GONE, maps.getView().findViewById(R.id.tvEmpty).getVisibility());
		assertEquals("Libraries", row(maps, 0, R.id.tvTitle));
		assertEquals("Main Library", row(maps, 1, R.id.detail));
		assertEquals("Science Library", row(maps, 2, R.id.detail));
		((ListView) maps.getView().findViewById(R.id.lvList)).performItemClick(null, 2, 2);
		assertEquals("Science Library", text(page(PositionDetailFragment.class), R.id.positionTitle));
	}

	// ---- the host's part and small helpers

	/** A tap on a home-page menu entry: the page loads campusm://menu?menucode=... */
	private void menu(String code) throws Exception {
		// Hands the menu link to the home page's WebViewClient, then settles.
		WebView web = (WebView) home.findViewById(R.id.webview);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "campusm://menu?menucode=" + code);
		host.settle();
	}

	/**
	 * Settles first, then casts whatever sits in fvContent; the cast throws if another page is
	 * showing.
	 */
	private <T extends Fragment> T page(Class<T> type) throws Exception {
		host.settle();
		return type.cast(home.getSupportFragmentManager().findFragmentById(R.id.fvContent));
	}

	private void tap(Fragment f, String text) throws Exception {
		tap(f, text, R.id.lvList);
	}

	/** Taps the row of the fragment's list whose R.id.detail text is the given one. */
	private void tap(Fragment f, String text, int listId) throws Exception {
		// Each row is built fresh through the adapter with no convertView, and that built view is
		// passed to performItemClick.
		ListView list = (ListView) f.getView().findViewById(listId);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (text.equals(((TextView) row.findViewById(R.id.detail)).getText().toString())) {
				list.performItemClick(row, i, i);
				host.settle();
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	private String text(Fragment f, int id) {
		return ((TextView) f.getView().findViewById(id)).getText().toString();
	}

	private String row(Fragment f, int i, int textId) {
		return row(f, i, textId, R.id.lvList);
	}

	/**
	 * Builds row i through the adapter and returns the text of the textId view within it.
	 */
	private String row(Fragment f, int i, int textId, int listId) {
		ListView list = (ListView) f.getView().findViewById(listId);
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString();
	}
}
