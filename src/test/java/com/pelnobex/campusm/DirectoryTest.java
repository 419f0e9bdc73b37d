/*
 * Drives the directory page end to end under Robolectric through an AppHost that runs the app
 * against a local server whose data the test can edit. Each test builds a new host in start and
 * stops it in stop. The search helper fills a menu from the fragment's own options menu, submits a
 * query through its SearchView, then settles the host so the reply and UI updates land before the
 * assertions run.
 */
package com.pelnobex.campusm;

import static com.pelnobex.campusm.CalendarTest.answerPrompt;
import static com.pelnobex.campusm.NewsTest.find;
import static com.pelnobex.campusm.NewsTest.openMenuItem;
import static com.pelnobex.campusm.NewsTest.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.fragment.Directory;
import com.pelnobex.campusm.fragment.DirectoryDetail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {
	private AppHost host;

	@Before
	public void start() throws Exception {
		host = new AppHost(0);
	}

	@After
	public void stop() {
		host.stop();
	}

	/** Types the term in the directory's search box and submits it. */
	private void search(Directory dir, String term) throws Exception {
		// A throwaway MenuBuilder is filled by the fragment's onCreateOptionsMenu, so the search
		// item and its SearchView exist without a shown action bar.
		MenuBuilder menu = new MenuBuilder(dir.getActivity());
		dir.onCreateOptionsMenu(menu, dir.getActivity().getMenuInflater());
		((SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search))).setQuery(term, true);
		// setQuery with submit true fires the fragment's query listener; settle lets the request
		// and its reply run before the caller asserts.
		host.settle();
	}

	/**
	 * Job 4: DIR → a search → the prompt (no credentials) → no match: the empty message → another
	 * search → the people found → a person (an e-mail with no type shows no "()") → add to contacts
	 * → the server out of reach: an error toast.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void directorySearchPersonAndNoMatch() throws Exception {
		FragmentHolder home = openMenuItem(host, "DIR");
		Directory dir = find(home, Directory.class);
		search(dir, "nobody");
		// The first search has no stored login, so the app raises a credentials prompt;
		// answerPrompt fills it in and the search goes on.
		answerPrompt(host, "jsmith", "people2026");
		// Both views are looked up once and reused, because the later searches refresh this same
		// grid and notice.
		GridView people = (GridView) dir.getView().findViewById(R.id.gvItems);
		TextView notice = (TextView) dir.getView().findViewById(R.id.tvNotice);
		assertEquals(0, people.getAdapter().getCount());
		assertEquals(View.VISIBLE, notice.getVisibility());
		assertEquals("No Results Found", notice.getText().toString());

		// Ada Byrne's e-mail has no type.
		Map<String, Object> ada = (Map<String, Object>) ((List<Object>) host.server.data.get("contentPeople")).get(0);
		((Map<String, Object>) ((Map<String, Object>) ada.get("emailContacts")).get("emailContact")).put("type", "");
		// The e-mail type was blanked in the server's data just before this search, so the detail
		// page is built from the edited record; two people match.
		search(dir, "byrne");
		assertEquals(2, people.getAdapter().getCount());
		// performItemClick needs a row view, so getView(0, null, people) builds one from the
		// adapter.
		people.performItemClick(people.getAdapter().getView(0, null, people), 0, 0);
		host.settle();
		DirectoryDetail detail = find(home, DirectoryDetail.class);
		assertEquals("Dr Ada Byrne", ((TextView) detail.getView().findViewById(R.id.tvContactName)).getText().toString());
		ArrayList<View> rows = new ArrayList<>();
		// FIND_VIEWS_WITH_TEXT matches part of a view's text, so the e-mail row is found by its
		// start, and its full text shows no "()" because the type is empty.
		detail.getView().findViewsWithText(rows, "a.byrne@", View.FIND_VIEWS_WITH_TEXT);
		assertEquals("a.byrne@example.ac.uk", ((TextView) rows.get(0)).getText().toString());
		tapMenu(detail, R.id.action_add_contact);
		// The add-to-contacts action starts an insert activity, which the shadow app records
		// instead of launching.
		Intent add = shadowOf(host.app).getNextStartedActivity();
		assertEquals("Lecturer in Biology", add.getStringExtra(ContactsContract.Intents.Insert.JOB_TITLE));
		assertEquals("School of Life Sciences", add.getStringExtra(ContactsContract.Intents.Insert.COMPANY));

		// With the server stopped, the next search fails and shows the error toast rather than a
		// result list.
		host.server.stop();
		search(dir, "lee");
		assertEquals("Unable to search the directory", ShadowToast.getTextOfLatestToast());
	}
}
