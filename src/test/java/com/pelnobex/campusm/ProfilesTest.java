package com.pelnobex.campusm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.profile.AvailableProfile;
import com.pelnobex.campusm.activity.profile.LoginTermsOfUseForProfile;
import com.pelnobex.campusm.activity.profile.SelectProfileGroup;
import com.pelnobex.campusm.activity.profile.SetupUniversityCredentials;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.startup.LoginUserInput;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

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

	/** Taps the row of a profile list (groups or profiles) whose title is the text. */
	private void tapRow(Activity a, String title) throws Exception {
		LinearLayout list = (LinearLayout) a.findViewById(a instanceof AvailableProfile ? R.id.availableprofile_list : R.id.profilelist);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString())) {
				list.getChildAt(i).performClick();
			}
		}
		host.settle();
	}

	/** Fills the e-mail/username and password fields and taps the screen's login button. */
	private String logIn(Activity a, String user, String password) throws Exception {
		((EditText) a.findViewById(R.id.email)).setText(user);
		((EditText) a.findViewById(R.id.password)).setText(password);
		a.findViewById(R.id.login).performClick();
		host.settle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	/** Job 1, guest: Visitors → guest set up → tutorial → home with profile 101's menu. */
	@Test
	public void guestReachesHome() throws Exception {
		host.toHomeAsGuest();
		assertEquals("101", host.app.profileId);
		assertEquals(2, host.app.menu.size());
	}

	/** Jobs 1, 2: a university group → terms → university login → its one profile → home; refusals first. */
	@Test
	public void universitySignIn() throws Exception {
		host.launch();
		tapRow(host.waitFor(SelectProfileGroup.class), "Students and Staff");
		host.waitFor(LoginTermsOfUseForProfile.class).findViewById(R.id.acceptcontactContainer).performClick();
		host.settle();
		SetupUniversityCredentials login = host.waitFor(SetupUniversityCredentials.class);
		assertEquals("Please enter your password", logIn(login, "jstudent", ""));
		assertEquals("Please try again", logIn(login, "jstudent", "wrong"));
		logIn(login, "jstudent", "unipass");
		host.waitFor(FragmentHolder.class);
		assertEquals("201", host.app.profileId);
		assertEquals("Student hub", ((java.util.HashMap<?,?>) host.app.menu.get(0)).get("desc"));
	}

	/** Job 2: roles matching two profiles → AvailableProfile lists both. */
	@Test
	public void universityUserWithTwoProfilesChooses() throws Exception {
		host.launch();
		tapRow(host.waitFor(SelectProfileGroup.class), "Students and Staff");
		host.waitFor(LoginTermsOfUseForProfile.class).findViewById(R.id.acceptcontactContainer).performClick();
		host.settle();
		logIn(host.waitFor(SetupUniversityCredentials.class), "tboth", "unipass");
		AvailableProfile choose = host.waitFor(AvailableProfile.class);
		assertEquals(2, ((LinearLayout) choose.findViewById(R.id.availableprofile_list)).getChildCount());
		tapRow(choose, "Staff");
		host.waitFor(FragmentHolder.class);
		assertEquals("202", host.app.profileId);
		assertEquals("t.both@example.ac.uk", host.app.email);
	}

	/** Jobs 1, 4: a group of several profiles → AvailableProfile → e-mail login; a wrong password shows the server's text. */
	@Test
	public void emailLogIn() throws Exception {
		host.launch();
		tapRow(host.waitFor(SelectProfileGroup.class), "Applicants");
		tapRow(host.waitFor(AvailableProfile.class), "Undergraduate applicant");
		LoginUserInput login = host.waitFor(LoginUserInput.class);
		assertEquals("The e-mail address or password is not correct.", logIn(login, "ann@example.ac.uk", "nope"));
		logIn(login, "ann@example.ac.uk", "secret1");
		host.waitFor(FragmentHolder.class);
		assertEquals("1001", host.app.personId);
		assertEquals("301", host.app.profileId);
	}

	/** Job 10: an app update makes Main run doUpgrade (current profile, /startup, tutorial); the next start goes home from the stored state. */
	@Test
	public void restartAsKnownUser() throws Exception {
		host.toHomeAsGuest();
		String person = host.app.personId;
		host.app.doneUpgrade = false;
		host.app.saveState();
		cmApp.hasShowTutorialPage = Boolean.FALSE;
		host.launch();
		host.throughTutorial();
		assertEquals(true, host.app.doneUpgrade);
		host.app.startupData = null;
		host.launch();
		host.waitFor(FragmentHolder.class);
		assertEquals(person, host.app.personId);
		assertEquals(2, host.app.menu.size());
		assertEquals("2026-01-06T10:00:00+00:00", host.app.startupData.get("webUIToolBarLastUpdated"));
	}
}
