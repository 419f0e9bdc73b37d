package com.pelnobex.campusm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnobex.campusm.activity.profile.SelectProfileGroup;
import com.pelnobex.campusm.cbscampus.R;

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
		SelectProfileGroup select = host.waitFor(SelectProfileGroup.class);
		LinearLayout list = (LinearLayout) select.findViewById(R.id.profilelist);
		assertEquals(4, list.getChildCount());
		assertEquals("Students and Staff", ((TextView) list.getChildAt(1).findViewById(R.id.tvTitle)).getText().toString());
		assertTrue(((TextView) select.findViewById(R.id.universityname)).getText().toString().contains("Campus"));
	}
}
