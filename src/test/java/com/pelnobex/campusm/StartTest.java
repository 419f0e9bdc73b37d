/*
 * Checks that launching reaches the profile group screen on a fresh install and after database
 * upgrades from schema version 1 and from a version 10 layout. There is no @Before: each test
 * builds its own host, and stop expects it to be set. The database tests prepare cmdata.db before
 * building the host, so the app opens the prepared file and must upgrade it.
 */
package com.pelnobex.campusm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnobex.campusm.activity.profile.SelectProfileGroup;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.util.DataHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private AppHost host;

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void freshInstallShowsTheProfileGroups() throws Exception {
		host = new AppHost(0);
		host.launch();
		// The list holds six children, and the second is titled Students and Staff.
		SelectProfileGroup select = host.waitFor(SelectProfileGroup.class);
		LinearLayout list = (LinearLayout) select.findViewById(R.id.profilelist);
		assertEquals(6, list.getChildCount());
		assertEquals("Students and Staff", ((TextView) list.getChildAt(1).findViewById(R.id.tvTitle)).getText().toString());
		assertTrue(((TextView) select.findViewById(R.id.universityname)).getText().toString().contains("Campus"));
	}

	/** A phone that kept the app's first database (schema version 1): the upgrade rebuilds it and the app starts. */
	@Test
	public void startsAfterAnUpgradeFromTheFirstSchema() throws Exception {
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		// The file is deleted first, so openOrCreateDatabase makes a new one that holds only a
		// minimal startupData table.
		app.deleteDatabase("cmdata.db");
		android.database.sqlite.SQLiteDatabase db = app.openOrCreateDatabase("cmdata.db", 0, null);
		db.execSQL("CREATE TABLE startupData(id INTEGER PRIMARY KEY, profileid TEXT)");
		// Marked as version 1, so the app's open sees an old schema to upgrade.
		db.setVersion(1);
		db.close();
		host = new AppHost(0);
		host.launch();
		assertEquals(6, ((LinearLayout) host.waitFor(SelectProfileGroup.class).findViewById(R.id.profilelist)).getChildCount());
	}

	/** A version 10 database whose positionAction lacks displayDes, displayImg and poscode: the upgrade adds them and the app starts. */
	@Test
	public void startsAfterAnUpgradeFromVersion10() throws Exception {
		// Databases are closed first, so the DataHelper below opens the file again.
		AppHost.closeDatabases();
		android.database.sqlite.SQLiteDatabase db = new DataHelper(org.robolectric.RuntimeEnvironment.getApplication()).getDb();
		// What versions 11 to 17 add goes, and positionAction's three columns.
		for (String drop : new String[] {"ALTER TABLE startupData DROP COLUMN distanceSetting", "ALTER TABLE menuitems DROP COLUMN excludeFromSearch",
				"ALTER TABLE startupFlows DROP COLUMN profileId", "ALTER TABLE maps DROP COLUMN hidecampusmap", "DROP TABLE uploadQueue", "DROP TABLE uploadAttendance",
				"DROP TABLE beaconLastSeen", "DROP TABLE _attendanceNotificationRecord", "DROP TABLE attendanceAutoCheckIn",
				"ALTER TABLE positionAction DROP COLUMN displayDes", "ALTER TABLE positionAction DROP COLUMN displayImg", "ALTER TABLE positionAction DROP COLUMN poscode"}) {
			db.execSQL(drop);
		}
		// Set after the drops, so the app's next open sees version 10 and upgrades from it.
		db.setVersion(10);
		host = new AppHost(0);
		host.launch();
		assertEquals(6, ((LinearLayout) host.waitFor(SelectProfileGroup.class).findViewById(R.id.profilelist)).getChildCount());
	}
}
