package com.pelnobex.campusm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pelnobex.campusm.activity.FragmentHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
	private AppHost host;

	@Before
	public void start() throws Exception {
		host = new AppHost(0);
	}

	@After
	public void stop() {
		host.stop();
	}

	/** Job 1, guest: Visitors → guest set up → tutorial → home with profile 101's menu. */
	@Test
	public void guestReachesHome() throws Exception {
		FragmentHolder home = host.toHomeAsGuest();
		assertNotNull(home);
		assertEquals("101", host.app.profileId);
		assertEquals(2, host.app.menu.size());
	}
}
