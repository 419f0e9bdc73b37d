package com.pelnobex.campusm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnobex.campusm.activity.CriticalError;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.login.HomeViewProfileAvailableProfile;
import com.pelnobex.campusm.activity.login.HomeViewProfileGroups;
import com.pelnobex.campusm.activity.login.LoginFromAnonUser;
import com.pelnobex.campusm.activity.login.RegisterAnonUser;
import com.pelnobex.campusm.activity.login.TermAndConditionUse;
import com.pelnobex.campusm.activity.profile.AvailableProfile;
import com.pelnobex.campusm.activity.profile.GetLocalInformation;
import com.pelnobex.campusm.activity.profile.ListAnonymouseProfiles;
import com.pelnobex.campusm.activity.profile.LoginTermsOfUseForProfile;
import com.pelnobex.campusm.activity.profile.SelectProfileGroup;
import com.pelnobex.campusm.activity.profile.SetupCredentialsSSOViewController;
import com.pelnobex.campusm.activity.profile.SetupUniversityCredentials;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.fragment.GuideList;
import com.pelnobex.campusm.fragment.Settings;
import com.pelnobex.campusm.recent.RecentMenuItem;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.startup.LoginForgottenPassword;
import com.pelnobex.campusm.startup.LoginNativeSetupUser;
import com.pelnobex.campusm.startup.LoginTermsOfUse;
import com.pelnobex.campusm.startup.LoginUserInput;
import com.pelnobex.campusm.startup.TutorialPage;
import com.pelnobex.campusm.util.SwitchProfileHelper;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;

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
		LinearLayout list = (LinearLayout) a.findViewById(R.id.profilelist);
		list = list != null ? list : (LinearLayout) a.findViewById(R.id.availableprofile_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString())) {
				list.getChildAt(i).performClick();
			}
		}
		host.settle();
	}

	/** Fills the e-mail/username and password fields and taps the screen's login button (no password: the forgotten-password button); the last dialog's text. */
	private String logIn(Activity a, String user, String password) throws Exception {
		((EditText) a.findViewById(R.id.email)).setText(user);
		if (password != null) {
			((EditText) a.findViewById(R.id.password)).setText(password);
		}
		a.findViewById(password == null ? R.id.forgotten : R.id.login).performClick();
		host.settle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	/** The home menu's item texts. */
	private String menu() {
		StringBuilder b = new StringBuilder();
		for (Object item : host.app.menu) {
			b.append(((java.util.Map<?,?>) item).get("desc")).append('|');
		}
		return b.toString();
	}

	/** Job 1, guest: Visitors → guest set up → tutorial → home with profile 101's menu. */
	@Test
	public void guestReachesHome() throws Exception {
		host.toHomeAsGuest();
		assertEquals("101", host.app.profileId);
		assertTrue(menu().contains("Visitor information") && !menu().contains("Student hub"));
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
		assertTrue(menu().contains("Student hub") && !menu().contains("Visitor information"));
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
		LoginUserInput login = applicantLogin();
		assertEquals("The e-mail address or password is not correct.", logIn(login, "ann@example.ac.uk", "nope"));
		logIn(login, "ann@example.ac.uk", "secret1");
		host.waitFor(FragmentHolder.class);
		assertEquals("1001", host.app.personId);
		assertEquals("301", host.app.profileId);
	}

	/**
	 * Job 10: an app update makes Main run doUpgrade (current profile, /startup, tutorial); on Wi-Fi
	 * that start-up fetches the resources the server published since; the next start goes home from the stored state.
	 */
	@Test
	public void restartAsKnownUser() throws Exception {
		host.toHomeAsGuest();
		String person = host.app.personId;
		host.app.doneUpgrade = false;
		host.app.saveState();
		cmApp.hasShowTutorialPage = Boolean.FALSE;
		host.server.data.put("startup.resourcesLastUpd", "2026-02-01T09:00:00+00:00");
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		host.launch();
		host.throughTutorial();
		assertEquals(true, host.app.doneUpgrade);
		assertEquals("2026-02-01T09:00:00+00:00", host.app.startupData.get("currentResourcesLastUpdated"));
		host.app.startupData = null;
		cmApp.hasShowTutorialPage = Boolean.FALSE;
		host.launch();
		FragmentHolder home = host.waitFor(FragmentHolder.class);
		assertEquals(person, host.app.personId);
		assertTrue(menu().contains("Visitor information"));
		assertEquals("2026-01-06T10:00:00+00:00", host.app.startupData.get("webUIToolBarLastUpdated"));
		// in this process no tutorial is shown: a profile change still reaches the home screen
		changeProfileTo(home, "Residents");
		host.waitFor(FragmentHolder.class);
		assertEquals("401", host.app.profileId);
	}

	/** Settings → Change Profile → the group titled so. */
	private void changeProfileTo(FragmentHolder home, String group) throws Exception {
		shadowOf(home).clickMenuItem(R.id.action_settings);
		host.settle();
		home.findViewById(R.id.llProfileProfile).performClick();
		tapRow(host.waitFor(HomeViewProfileGroups.class), group);
	}

	/**
	 * Jobs 9, 11: the guest switches to a second profile from Settings; after the password is
	 * changed elsewhere, switching back runs /startup, which says "Not authorised.": the prompt
	 * logs the guest out to the profile groups.
	 */
	@Test
	public void switchProfileThenNotAuthorised() throws Exception {
		changeProfileTo(host.toHomeAsGuest(), "Residents");
		FragmentHolder home = host.waitFor(FragmentHolder.class);
		assertEquals("401", host.app.profileId);
		assertTrue(menu().contains("Report a problem") && !menu().contains("Visitor information"));
		String reply = post("forgottenPassword", "<forgottenPassword><orgCode>CBS</orgCode><emailAddress>" + host.app.email + "</emailAddress></forgottenPassword>");
		assertTrue(reply.contains("<type>S</type>"));
		changeProfileTo(home, "Visitors");
		host.waitFor(FragmentHolder.class);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please log in again.", shadowOf(prompt).getMessage().toString());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.waitFor(SelectProfileGroup.class);
		assertNull(host.app.personId);
	}

	/** Job 9: a staff-only account switches back to its university group: the one profile its roles allow (Staff), not the group's first. */
	@Test
	public void switchBackToGroupTakesTheAllowedProfile() throws Exception {
		host.launch();
		tapRow(host.waitFor(SelectProfileGroup.class), "Students and Staff");
		host.waitFor(LoginTermsOfUseForProfile.class).findViewById(R.id.acceptcontactContainer).performClick();
		host.settle();
		logIn(host.waitFor(SetupUniversityCredentials.class), "jstaff", "unipass");
		FragmentHolder home = host.waitFor(FragmentHolder.class);
		assertEquals("202", host.app.profileId);
		changeProfileTo(home, "Residents");
		home = host.waitFor(FragmentHolder.class);
		assertEquals("401", host.app.profileId);
		changeProfileTo(home, "Students and Staff");
		host.waitFor(FragmentHolder.class);
		assertEquals("202", host.app.profileId);
	}

	/**
	 * Job 9 by link: a profile set up earlier whose group the app no longer lists shows the switch
	 * error; a profile ID is matched whole, not inside a longer one.
	 */
	@Test
	public void switchProfileLinkToAProfileNoLongerListed() throws Exception {
		changeProfileTo(host.toHomeAsGuest(), "Residents");
		changeProfileTo(host.waitFor(FragmentHolder.class), "Visitors");
		FragmentHolder home = host.waitFor(FragmentHolder.class);
		assertEquals("101", host.app.profileId);
		host.app.profileGroups.removeIf(g -> "G4".equals(((java.util.Map<?,?>) g).get("groupId")));
		WebView page = (WebView) home.getSupportFragmentManager().findFragmentById(R.id.fvHome).getView().findViewById(R.id.webview);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "campusm://switchprofile?profile_id=401&show_profile_switch_error_message=Y");
		host.settle();
		assertEquals("Cannot switch profile", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("101", host.app.profileId);
		java.util.HashMap<String,Object> alumni = new java.util.HashMap<>(java.util.Map.of("groupId", "G9", "type", "OTHER",
				"profiles", new java.util.ArrayList<>(java.util.List.of(new java.util.HashMap<>(java.util.Map.of("profileId", "10"))))));
		host.app.profileGroups.add(alumni);
		assertTrue(alumni == new SwitchProfileHelper(home).getProfileGroup("10"));
	}

	/**
	 * Shell job 3: after switching profile, the Recents pane lists the first profile's items;
	 * tapping one switches back to that profile and opens the item.
	 */
	@Test
	public void recentsSwitchBackToAnotherProfilesItem() throws Exception {
		FragmentHolder home = host.toHomeAsGuest();
		WebView page = (WebView) home.getSupportFragmentManager().findFragmentById(R.id.fvHome).getView().findViewById(R.id.webview);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "campusm://menu?menucode=9001");
		host.settle();
		changeProfileTo(home, "Residents");
		home = host.waitFor(FragmentHolder.class);
		assertEquals("401", host.app.profileId);
		Spinner profiles = (Spinner) home.findViewById(R.id.spnProfile);
		assertEquals("Visitor", ((RecentProfile) profiles.getAdapter().getItem(1)).getDesc());
		profiles.setSelection(1);
		host.settle();
		GridView items = (GridView) home.findViewById(R.id.gvItems);
		RecentMenuItem guide = (RecentMenuItem) items.getAdapter().getItem(1);
		assertEquals("Campus guide", guide.getDesc());
		items.performItemClick(null, 1, 1);
		host.settle();
		assertTrue(home.isFinishing() && host.current != home);
		assertEquals("101", host.app.profileId);
		Fragment opened = ((FragmentHolder) host.current).getSupportFragmentManager().findFragmentById(R.id.fvContent);
		assertTrue(String.valueOf(opened), opened instanceof GuideList);
	}

	/** Another client's request to the server. */
	private String post(String op, String xml) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(host.server.getBaseURL() + "/" + op).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(xml.getBytes("UTF-8"));
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	/** Job 12: from Settings, the introduction again (two tutorial pages, then back) and the terms dialog. */
	@Test
	public void settingsTutorialAndTerms() throws Exception {
		FragmentHolder home = host.toHomeAsGuest();
		shadowOf(home).clickMenuItem(R.id.action_settings);
		host.settle();
		home.findViewById(R.id.llHelpTutorial).performClick();
		TutorialPage tutorial = host.waitFor(TutorialPage.class);
		ViewPager pages = (ViewPager) tutorial.findViewById(R.id.viewpager);
		assertEquals(2, pages.getAdapter().getCount());
		View next = tutorial.getSupportActionBar().getCustomView().findViewById(R.id.tvNext);
		next.performClick();
		assertEquals(1, pages.getCurrentItem());
		next.performClick();
		assertTrue(tutorial.isFinishing());
		home.findViewById(R.id.btnTermsOfUse).performClick();
		host.settle();
		DialogFragment terms = null;
		for (Fragment f : home.getSupportFragmentManager().getFragments()) {
			if (f instanceof Settings) {
				terms = (DialogFragment) f.getChildFragmentManager().findFragmentByTag("_TERMSOFUSE");
			}
		}
		WebView page = (WebView) terms.getView().findViewById(R.id.webview);
		assertEquals(host.server.getBaseURL() + "/terms?orgCode=CBS", shadowOf(page).getLastLoadedUrl());
		terms.getView().findViewById(R.id.btnOK).performClick();
		host.settle();
		assertNull(terms.getDialog());
	}

	/** Job 12: a login that cannot reach the server shows CriticalError; its retry starts Main again. */
	@Test
	public void connectionErrorRetries() throws Exception {
		LoginUserInput login = applicantLogin();
		int port = host.server.getPort();
		host.server.stop();
		logIn(login, "ann@example.ac.uk", "secret1");
		CriticalError error = host.waitFor(CriticalError.class);
		assertEquals("Connection Error", ((TextView) error.findViewById(R.id.tvTitle)).getText().toString());
		StandInServer again = StandInServer.start(port);
		try {
			error.findViewById(R.id.tvRetry).performClick();
			host.settle();
			host.waitFor(SelectProfileGroup.class);
		} finally {
			again.stop();
		}
	}

	/** The e-mail login screen of the first applicant profile. */
	private LoginUserInput applicantLogin() throws Exception {
		host.launch();
		tapRow(host.waitFor(SelectProfileGroup.class), "Applicants");
		tapRow(host.waitFor(AvailableProfile.class), "Undergraduate applicant");
		return host.waitFor(LoginUserInput.class);
	}

	/** Job 5: Register → terms → new account (a known e-mail is refused) → home. */
	@Test
	public void registerNativeAccount() throws Exception {
		applicantLogin().findViewById(R.id.register).performClick();
		host.settle();
		host.waitFor(LoginTermsOfUse.class).findViewById(R.id.acceptcontactContainer).performClick();
		host.settle();
		LoginNativeSetupUser setup = host.waitFor(LoginNativeSetupUser.class);
		((EditText) setup.findViewById(R.id.firstname)).setText("Bea");
		((EditText) setup.findViewById(R.id.lastname)).setText("Cole");
		((EditText) setup.findViewById(R.id.password)).setText("beapass");
		((EditText) setup.findViewById(R.id.email)).setText("ann@example.ac.uk");
		setup.findViewById(R.id.setup).performClick();
		host.settle();
		assertEquals("This e-mail address is already registered.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		((EditText) setup.findViewById(R.id.email)).setText("bea@example.com");
		setup.findViewById(R.id.setup).performClick();
		host.waitFor(FragmentHolder.class);
		assertEquals("bea@example.com", host.app.email);
		assertEquals("301", host.app.profileId);
	}

	/** Job 6: Forgotten password: an empty e-mail is caught, an unknown one refused, a known one gets a new password. */
	@Test
	public void forgottenPassword() throws Exception {
		applicantLogin().findViewById(R.id.forgotten).performClick();
		host.settle();
		LoginForgottenPassword forgotten = host.waitFor(LoginForgottenPassword.class);
		assertEquals(forgotten.getString(R.string.login_forgotten_password_error), logIn(forgotten, "", null));
		assertEquals("No account has this e-mail address.", logIn(forgotten, "nobody@example.com", null));
		assertTrue(logIn(forgotten, "ann@example.ac.uk", null).startsWith("A message containing a new password"));
		assertTrue(post("userLogin", "<userLoginRequest><emailAddress>ann@example.ac.uk</emailAddress><password>secret1</password></userLoginRequest>").contains("<type>E</type>"));
	}

	/** The guest's Settings → Change Profile → Applicants → Undergraduate applicant: the guest's login screen. */
	private LoginFromAnonUser guestToApplicant() throws Exception {
		changeProfileTo(host.toHomeAsGuest(), "Applicants");
		tapRow(host.waitFor(HomeViewProfileAvailableProfile.class), "Undergraduate applicant");
		return host.waitFor(LoginFromAnonUser.class);
	}

	/** Job 7: the guest logs in to a real account for a profile guests can't have. */
	@Test
	public void guestLogsInToAccount() throws Exception {
		logIn(guestToApplicant(), "ann@example.ac.uk", "secret1");
		host.waitFor(FragmentHolder.class);
		assertEquals("1001", host.app.personId);
		assertEquals("301", host.app.profileId);
	}

	/** Job 7: the guest registers (terms, /updatePerson) and is set up for the profile. */
	@Test
	public void guestRegisters() throws Exception {
		guestToApplicant().findViewById(R.id.register).performClick();
		host.settle();
		host.waitFor(TermAndConditionUse.class).findViewById(R.id.acceptcontactContainer).performClick();
		host.settle();
		RegisterAnonUser register = host.waitFor(RegisterAnonUser.class);
		String person = host.app.personId;
		register.findViewById(R.id.register).performClick();
		assertEquals("Please enter a value in every box.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		((EditText) register.findViewById(R.id.firstname)).setText("Cy");
		((EditText) register.findViewById(R.id.lastname)).setText("Dale");
		((EditText) register.findViewById(R.id.email)).setText("cy@example.com");
		((EditText) register.findViewById(R.id.newpassword)).setText("cypass");
		register.findViewById(R.id.register).performClick();
		host.waitFor(FragmentHolder.class);
		assertEquals(person, host.app.personId);
		assertEquals("301", host.app.profileId);
		assertTrue(post("userLogin", "<userLoginRequest><emailAddress>cy@example.com</emailAddress><password>cypass</password></userLoginRequest>").contains("<personId>" + person + "</personId>"));
	}

	/** Job 8 (with CouncilTest's device geocoder): an address group: postcode → an address whose roles match two profiles → ListAnonymouseProfiles → one → home (flows sent). */
	@Test
	@Config(shadows = CouncilTest.DeviceGeocoder.class)
	public void addressProfile() throws Exception {
		host.launch();
		tapRow(host.waitFor(SelectProfileGroup.class), "Services at your address");
		GetLocalInformation local = host.waitFor(GetLocalInformation.class);
		local.findViewById(R.id.btnStepYes).performClick();
		host.settle();
		View postcode = ((DialogFragment) local.getSupportFragmentManager().findFragmentByTag("_ADDRESSDIALOG")).getView();
		((EditText) postcode.findViewById(R.id.etSearch)).setText("PX1 4AB");
		postcode.findViewById(R.id.ibSearch).performClick();
		host.settle();
		ListView found = (ListView) postcode.findViewById(R.id.lvList);
		found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
		host.settle();
		tapRow(host.waitFor(ListAnonymouseProfiles.class), "Garden waste");
		host.waitFor(FragmentHolder.class);
		assertEquals("502", host.app.profileId);
		assertEquals("PX1 4AB", host.app.getUserPostcode());
	}

	/**
	 * Job 3: a single sign-on group: the gateway first serves its sign-in page; once the page has
	 * signed in (its script stores the session cookie) and the web view comes back to the gateway,
	 * the XML loginResponse sets up the alumni profile → home.
	 */
	@Test
	public void singleSignOn() throws Exception {
		host.launch();
		tapRow(host.waitFor(SelectProfileGroup.class), "Alumni");
		host.waitFor(LoginTermsOfUseForProfile.class).findViewById(R.id.acceptcontactContainer).performClick();
		host.settle();
		SetupCredentialsSSOViewController sso = host.waitFor(SetupCredentialsSSOViewController.class);
		WebView web = (WebView) sso.findViewById(R.id.webView);
		String gateway = host.server.getBaseURL() + "/sso";
		assertEquals(gateway, shadowOf(web).getLastLoadedUrl());
		String page = new String(new URL(host.server.getBaseURL() + "/ssoGatewayLogin?username=alum&password=alumpass").openStream().readAllBytes(), "UTF-8");
		CookieManager.getInstance().setCookie(gateway, page.replaceAll("(?s).*document.cookie='([^']*)'.*", "$1"));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, gateway);
		host.waitFor(FragmentHolder.class);
		assertEquals("601", host.app.profileId);
		assertEquals("a.lum@example.org", host.app.email);
	}
}
