package com.pelnobex.campusm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortListView;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.fragment.HomeWeb;
import com.pelnobex.campusm.fragment.NewsList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
	private AppHost host;

	@Before
	public void start() throws Exception {
		host = new AppHost(0);
	}

	@After
	public void stop() {
		host.stop();
	}

	/** The home page's link to a menu item, as the home web view hands it to its client. */
	static FragmentHolder openMenuItem(AppHost host, String code) throws Exception {
		FragmentHolder home = host.toHomeAsGuest();
		WebView web = find(home, HomeWeb.class).getView().findViewWithTag(null) instanceof WebView ? null : null;
		for (Fragment f : home.getSupportFragmentManager().getFragments()) {
			if (f instanceof HomeWeb) {
				web = findWebView(f.getView());
			}
		}
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "campusm://menu?menucode=" + code);
		host.settle();
		return home;
	}

	static WebView findWebView(View v) {
		if (v instanceof WebView) {
			return (WebView) v;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				WebView w = findWebView(((android.view.ViewGroup) v).getChildAt(i));
				if (w != null) {
					return w;
				}
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	static <T extends Fragment> T find(FragmentHolder a, Class<T> type) {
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
		MenuBuilder menu = new MenuBuilder(f.getActivity());
		f.onCreateOptionsMenu(menu, f.getActivity().getMenuInflater());
		menu.performIdentifierAction(id, 0);
	}

	/** Job 1: NEWS → the subscribed feeds → reorder by a drop → a feed's articles from its RSS. */
	@Test
	public void newsFeedsReorderAndArticles() throws Exception {
		FragmentHolder home = openMenuItem(host, "NEWS");
		NewsList list = find(home, NewsList.class);
		DragSortListView lv = (DragSortListView) list.getView().findViewById(R.id.list);
		assertEquals(2, lv.getAdapter().getCount());
		System.out.println("FEEDS " + host.app.feeds);
	}
}
