/*
 * Robolectric tests drive the news screens end to end through an AppHost, which start() builds
 * fresh before each test and stop() shuts down after it. The shared static helpers open a menu
 * item from the guest home screen by handing the home web view's client a campusm link. They also
 * tap list rows and options-menu items, and search the view tree or the fragment tree for a class.
 * Most taps are followed by host.settle() before views, adapters or the app's stored feed data are
 * read.
 */
package com.pelnobex.campusm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.fragment.HomeWeb;
import com.pelnobex.campusm.fragment.Browser;
import com.pelnobex.campusm.fragment.News;
import com.pelnobex.campusm.fragment.NewsList;
import com.pelnobex.campusm.fragment.NewsManager;
import com.pelnobex.campusm.fragment.NewsView;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
	/**
	 * Rebuilt for each test by start(); the static helpers take a host parameter instead of
	 * reading this field.
	 */
	private AppHost host;

	@Before
	public void start() throws Exception {
		host = new AppHost(0);
	}

	@After
	public void stop() {
		host.stop();
	}

	/** Home as a guest, then the home page's link to a menu item, as the home web view hands it to its client. */
	static FragmentHolder openMenuItem(AppHost host, String code) throws Exception {
		FragmentHolder home = host.toHomeAsGuest();
		// The WebView is found by type inside the HomeWeb fragment's view, and calling its
		// client's shouldOverrideUrlLoading acts as a tap on a link in the page.
		WebView web = findView(find(home, HomeWeb.class).getView(), WebView.class);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "campusm://menu?menucode=" + code);
		host.settle();
		return home;
	}

	/** A tap on a list row. */
	static void tapRow(AppHost host, ListView lv, int i) throws Exception {
		// The row view comes from the adapter with no view to reuse, and the click carries the
		// adapter's own position and item id for that row.
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
		host.settle();
	}

	/** The first view of the given class in v's tree, or null. */
	static <T extends View> T findView(View v, Class<T> type) {
		// The search is depth-first with the root checked before its children, so the first match
		// in child order wins over any deeper or later one.
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				T w = findView(((android.view.ViewGroup) v).getChildAt(i), type);
				if (w != null) {
					return w;
				}
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	static <T extends Fragment> T find(FragmentHolder a, Class<T> type) {
		// Only two levels are searched: each top-level fragment, then its direct child fragments.
		// Grandchildren are never reached.
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return (T) f;
			}
			if (f != null && f.getChildFragmentManager().getFragments() != null) {
				for (Fragment c : f.getChildFragmentManager().getFragments()) {
					if (type.isInstance(c)) {
						return (T) c;
					}
				}
			}
		}
		return null;
	}

	/** A tap on a fragment's options-menu item. */
	static void tapMenu(Fragment f, int id) {
		// A new MenuBuilder is filled by the fragment's own onCreateOptionsMenu, so the id must be
		// one that fragment inflates. Nothing is settled here, so callers settle when they need
		// the result.
		MenuBuilder menu = new MenuBuilder(f.getActivity());
		f.onCreateOptionsMenu(menu, f.getActivity().getMenuInflater());
		menu.performIdentifierAction(id, 0);
	}

	/** Job 1: NEWS → the feeds → reorder by a drop → subscribe to a catalogue feed → a feed's articles → an article. */
	@Test
	public void newsFeedsReorderSubscribeAndRead() throws Exception {
		FragmentHolder home = openMenuItem(host, "NEWS");
		NewsList list = find(home, NewsList.class);
		DragSortListView lv = (DragSortListView) list.getView().findViewById(R.id.list);
		// The guest's list starts with two subscribed feeds.
		assertEquals(2, lv.getAdapter().getCount());
		tapMenu(list, R.id.action_order);
		// Moving row 1 to position 0 while order mode is on already changes the stored feed order,
		// as the next assertion checks before Done is tapped.
		assertTrue(lv.drop(1, 0));
		assertEquals("feedSport", ((Map<?, ?>) host.app.dh.getFeedsItems(host.app.profileId).get(0)).get("code"));
		home.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
		host.settle();

		tapMenu(find(home, News.class), R.id.action_edit);
		host.settle();
		ListView catalogue = (ListView) find(home, NewsManager.class).getView().findViewById(R.id.list);
		tapRow(host, catalogue, 2); // University: Research
		home.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
		host.settle();
		// Subscribing to the catalogue row leaves the second feed of the first catalogue group
		// marked Y and raises the subscribed feed count from 2 to 3.
		assertTrue(host.app.getAvailableFeeds(home));
		assertEquals("Y", ((Map<?, ?>) ((List<?>) ((Map<?, ?>) host.app.availableFeeds.get(0)).get("feeds")).get(1)).get("subscribed"));
		assertEquals(3, host.app.feeds.size());

		// After the reorder, row 0 is feedSport, whose cache holds only the rowing article.
		tapRow(host, (ListView) find(home, NewsList.class).getView().findViewById(R.id.list), 0);
		NewsView view = find(home, NewsView.class);
		ListView articles = (ListView) view.getView().findViewById(R.id.list);
		assertEquals(1, articles.getAdapter().getCount());
		assertEquals("Rowing club wins the winter regatta", ((TextView) articles.getAdapter().getView(0, null, articles).findViewById(R.id.tvTitle)).getText().toString());
		// a pull to refresh fetches the feed again
		Map<String, Object> fresh = new java.util.HashMap<String, Object>();
		fresh.put("feed", "feedSport");
		fresh.put("title", "Hockey team through to the final");
		fresh.put("link", "{base}/news/hockey");
		fresh.put("date", "2026-01-14T18:00:00Z");
		// The article goes into the server's contentArticles table, so only a new fetch can show
		// it. The refresh raises the count from 1 to 2 and puts the hockey story first in the feed
		// cache.
		CalendarTest.serverTable(host, "contentArticles").add(fresh);
		PullToRefreshAttacher.get(home).setRefreshing(true);
		host.settle();
		assertEquals(2, articles.getAdapter().getCount());
		assertEquals("Hockey team through to the final", ((Map<?, ?>) host.app.dh.getFeedCacheItems("feedSport").get(0)).get("title"));
		// Tapping an article opens its link in a Browser fragment.
		tapRow(host, articles, 0);
		assertNotNull(find(home, Browser.class));
	}

	/** On a French-language phone, NEWS → the first feed: its newest article shows its date. */
	@Test
	@Config(qualifiers = "fr-rFR")
	public void newsItemShowsItsDate() throws Exception {
		FragmentHolder home = openMenuItem(host, "NEWS");
		tapRow(host, (ListView) find(home, NewsList.class).getView().findViewById(R.id.list), 0);
		ListView articles = (ListView) find(home, NewsView.class).getView().findViewById(R.id.list);
		View row = articles.getAdapter().getView(0, null, articles);
		assertEquals("New bike racks by the Science Hall", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
		// The expected text uses the JVM's default locale and time zone, so it matches only if the
		// row formats the article's timestamp with the same pattern.
		String date = new SimpleDateFormat("d MMM yyyy HH:mm").format(Date.from(Instant.parse("2026-01-12T08:30:00Z")));
		assertEquals(date, ((TextView) row.findViewById(R.id.tvInfo)).getText().toString());
	}
}
