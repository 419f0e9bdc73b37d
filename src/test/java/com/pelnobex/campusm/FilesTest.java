package com.pelnobex.campusm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.dialog.FileBrowserDialog;
import com.pelnobex.campusm.filemanager.FileData;
import com.pelnobex.campusm.fragment.FileViewer;
import com.pelnobex.campusm.fragment.HomeWeb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
	private AppHost host;
	/**
	 * Null until a test calls toHomeAsGuest; every page helper below reads it.
	 */
	private FragmentHolder home;

	@Before
	public void start() throws Exception {
		host = new AppHost(0);
	}

	@After
	public void stop() {
		host.stop();
	}

	/** Job 1: My Files from the home page; import a device file, open it, rename, upload with the prompted login, search, delete. */
	@Test
	public void fileManager() throws Exception {
		// The file is written before the home page opens, so the import browser lists it.
		File device = write(new File(Environment.getExternalStorageDirectory(), "notes.txt"), "lecture notes");
		home = host.toHomeAsGuest();
		FileViewer files = (FileViewer) open("campusm://menu?menucode=5001");
		ListView list = (ListView) files.getView().findViewById(R.id.list);
		// The empty view shows before anything has been imported.
		assertEquals(View.VISIBLE, files.getView().findViewById(R.id.emptyResult).getVisibility());

		menu(R.id.action_import);
		// The import browser is a child dialog fragment of the viewer, found by its tag.
		FileBrowserDialog browser = (FileBrowserDialog) files.getChildFragmentManager().findFragmentByTag("FILE_IMPORTER");
		tapRow((ListView) browser.getView().findViewById(R.id.list), device.getName());
		assertEquals(1, list.getAdapter().getCount());
		FileData file = (FileData) list.getAdapter().getItem(0);
		// Imported files go under the root folder, so the device's notes.txt becomes
		// /root/notes.txt.
		assertEquals("/root/notes.txt", file.getPath());

		// A null view is enough for performItemClick here; the tap hands the file to a viewer
		// activity, which the shadow records.
		list.performItemClick(null, 0, 0);
		Intent view = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		// The viewer gets a content URI rather than a file path, and reading it through the
		// resolver gives back the imported text.
		assertEquals("content", view.getData().getScheme());
		assertEquals("lecture notes", new String(home.getContentResolver().openInputStream(view.getData()).readAllBytes()));

		// In these tests action 2 renames, 3 uploads and 1 deletes a file; each index follows the
		// order of the long-press dialog's entries.
		longPressChoose(list, 0, 2);
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		// The rename field is the first EditText found in the dialog's view tree.
		EditText input = NewsTest.findView(rename.getWindow().getDecorView(), EditText.class);
		input.setText("week1.txt");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		// The renamed file stays at row 0 under its new name.
		assertEquals("week1.txt", ((FileData) list.getAdapter().getItem(0)).getFileName());

		// The search item lives on the activity's toolbar and is expanded first, as a user's tap
		// would do, before its SearchView gets text.
		MenuItem search = toolbar().getMenu().findItem(R.id.action_search);
		MenuItemCompat.expandActionView(search);
		SearchView query = (SearchView) MenuItemCompat.getActionView(search);
		// submit false: the list filters as the text changes, with no submit.
		query.setQuery("week", false);
		host.settle();
		assertEquals("week1.txt", ((FileData) list.getAdapter().getItem(0)).getFileName());
		query.setQuery("essay", false);
		host.settle();
		// "essay" matches nothing, so the list empties and the empty view now shows the
		// search-empty string.
		assertEquals(0, list.getAdapter().getCount());
		TextView empty = (TextView) files.getView().findViewById(R.id.emptyResult);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(files.getString(R.string.file_search_empty), empty.getText().toString());
		// Collapsed so the following actions work on the unfiltered list, where row 0 is the
		// renamed file.
		MenuItemCompat.collapseActionView(search);

		longPressChoose(list, 0, 3);
		AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
		// The login dialog's fields sit in one LinearLayout; the first EditText's parent gives
		// both of them, child 0 for the user name and child 1 for the password.
		LinearLayout fields = (LinearLayout) NewsTest.findView(login.getWindow().getDecorView(), EditText.class).getParent();
		((EditText) fields.getChildAt(0)).setText("jsmith");
		((EditText) fields.getChildAt(1)).setText("moodle1");
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		// Upload success is checked on the FileData looked up again through the file manager by
		// its path.
		assertTrue(host.app.getFileManager().getFile(file.getPath()).isHasUploaded());
		assertEquals("File successfully uploaded.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

		// Action 1 deletes, and the confirm dialog's positive button carries it out.
		longPressChoose(list, 0, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals(0, list.getAdapter().getCount());
		// Deletion removes both the cached copy on disk and the file manager's record.
		assertFalse(new File(file.getCachePath()).exists());
		assertNull(host.app.getFileManager().getFile(file.getPath()));
	}

	/** Job 1: Sort A-Z reorders the folder's files; "Attach to Email" sends a copy of the chosen file. */
	@Test
	public void sortAndAttachToEmail() throws Exception {
		// b is written and imported first, so the unsorted list starts with b.txt and the A-Z sort
		// has something to reorder.
		File b = write(new File(Environment.getExternalStorageDirectory(), "b.txt"), "second");
		File a = write(new File(Environment.getExternalStorageDirectory(), "a.txt"), "first");
		home = host.toHomeAsGuest();
		FileViewer files = (FileViewer) open("campusm://menu?menucode=5001");
		ListView list = (ListView) files.getView().findViewById(R.id.list);
		// Each import opens a new browser dialog, so the dialog is looked up again by tag on every
		// pass.
		for (File f : new File[] {b, a}) {
			menu(R.id.action_import);
			FileBrowserDialog browser = (FileBrowserDialog) files.getChildFragmentManager().findFragmentByTag("FILE_IMPORTER");
			tapRow((ListView) browser.getView().findViewById(R.id.list), f.getName());
		}
		assertEquals("b.txt", ((FileData) list.getAdapter().getItem(0)).getFileName());
		menu(R.id.action_sort);
		AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
		// Choice 0 of the sort dialog is A-Z in this test; the positive button applies it.
		sort.getListView().performItemClick(null, 0, 0);
		sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals("a.txt", ((FileData) list.getAdapter().getItem(0)).getFileName());
		assertEquals("b.txt", ((FileData) list.getAdapter().getItem(1)).getFileName());

		// Row 0 is a.txt after the sort, and choice 0 of its long-press dialog is Attach to Email
		// here.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
		choose.getListView().performItemClick(null, 0, 0);
		choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The share goes out as a chooser; the ACTION_SEND intent rides inside it as EXTRA_INTENT.
		Intent chooser = shadowOf(home).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		android.net.Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme());
		// The stream reads back as a.txt's content, so the copy is of the first row after sorting.
		assertEquals("first", new String(home.getContentResolver().openInputStream(stream).readAllBytes()));
	}

	/** Job 4: Updates from the action bar; the resources row runs its update, then View Previous Updates lists it. */
	@SuppressWarnings("unchecked")
	@Test
	public void downloads() throws Exception {
		home = host.toHomeAsGuest();
		// The server publishes newer resources; the app's next start-up call learns of them.
		java.lang.reflect.Field data = host.server.getClass().getDeclaredField("data");
		data.setAccessible(true);
		((Map<String,Object>) data.get(host.server)).put("startup.resourcesLastUpd", "2026-02-01T09:00:00+00:00");
		// doStartup runs on its own thread and join waits for it, so the start-up call has
		// finished before the updates list is opened.
		Thread startup = new Thread(() -> host.app.doStartup(home, false, false));
		startup.start();
		startup.join();
		menu(R.id.action_download);
		ListView rows = (ListView) visible().getView().findViewById(R.id.lvList);
		// tapRow matches the end of each item's string form, so "Resources" finds the row ending
		// in that word.
		tapRow(rows, "Resources");
		// The update downloaded the handbook file from the server's base URL.
		assertTrue(host.app.hasResourceDownloaded(host.server.getBaseURL() + "/files/handbook.pdf"));
		// Once its update has run, no row equals "Resources" any more.
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			assertFalse(rows.getAdapter().getItem(i).equals("Resources"));
		}
		tapRow(rows, "View Previous Updates");
		ListView previous = (ListView) visible().getView().findViewById(R.id.lvList);
		// one date title, the first start's resources and this update
		assertEquals(3, previous.getAdapter().getCount());
		// Row 2 is this update, whose title begins with the version taken from the new stamp.
		View row = previous.getAdapter().getView(2, null, previous);
		assertTrue(((TextView) row.findViewById(R.id.item)).getText().toString().startsWith("Resources Version 01/02/2026"));
	}

	/** Job 3: file links of a page: a file-store file is downloaded into its folders and opened; a listed resource opens; its folder is deleted with its subfolder. */
	@Test
	public void fileLinks() throws Exception {
		home = host.toHomeAsGuest();
		// The filestore link carries both the target path and the download URL; the app downloads
		// the file and builds /root/Course/Maths along the way.
		follow("campusm://filestore?path=/Course/Maths/timetable.txt&url=" + host.server.getBaseURL() + "/files/timetable.txt");
		// The viewer starts only after the download ends, so waitForStart polls for it instead of
		// relying on one settle.
		Intent view = waitForStart();
		assertEquals("text/plain", view.getType());
		FileData file = host.app.getFileManager().getFile("/root/Course/Maths/timetable.txt");
		// The viewer is handed the cached copy, whose path equals the intent's data path.
		assertEquals(view.getData().getPath(), file.getCachePath());
		// A file downloaded from the file store has permission 0.
		assertEquals(0, file.getPermission());

		// The resource link opens an entry of the server's resource list, here its PDF handbook.
		follow("campusm://resource?id=7001");
		view = waitForStart();
		assertEquals("application/pdf", view.getType());
		assertTrue(view.getData().getPath().endsWith("handbook.pdf"));

		FileViewer files = (FileViewer) open("campusm://menu?menucode=5001");
		ListView list = (ListView) files.getView().findViewById(R.id.list);
		// Row 0 of the root is the Course folder; tapping it opens a page whose path text is
		// /root/Course.
		list.performItemClick(null, 0, 0);
		host.settle();
		assertEquals("/root/Course", ((TextView) visible().getView().findViewById(R.id.tvFilePath)).getText().toString());

		// Deleting /root/Course takes its subfolder Maths with it.
		files = (FileViewer) open("campusm://menu?menucode=5001");
		list = (ListView) files.getView().findViewById(R.id.list);
		// On this folder row, action 0 is delete, confirmed by the positive button.
		longPressChoose(list, 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		// A search for Maths then finds nothing, which shows the subfolder went along with its
		// parent.
		MenuItem search = toolbar().getMenu().findItem(R.id.action_search);
		MenuItemCompat.expandActionView(search);
		((SearchView) MenuItemCompat.getActionView(search)).setQuery("Maths", false);
		host.settle();
		assertEquals(0, list.getAdapter().getCount());
	}

	/** Job 5: a web app page asks for an image; the gallery answers, the crop page's Done sends the cropped image to the page. */
	@Test
	public void imagePickerAndCrop() throws Exception {
		// A 300x200 PNG is written where the gallery's answer will point.
		File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/photo.png");
		picked.getParentFile().mkdirs();
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(picked)) {
			android.graphics.Bitmap.createBitmap(300, 200, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		home = host.toHomeAsGuest();
		com.pelnobex.campusm.fragment.WebApp app = (com.pelnobex.campusm.fragment.WebApp) open("campusm://menu?menucode=9003");
		WebView page = (WebView) app.getView().findViewById(R.id.webview);
		// pick asks the page's picker for a 120x100 PNG, then taps the existing-image button and
		// returns the gallery intent.
		Intent pick = pick(page, R.id.btnUseExisting);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The gallery's answer is fed back as an activity result carrying the file URI.
		shadowOf(home).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picked)));
		host.settle();
		// Once the result arrives the picker fragment is gone and the crop page is on top.
		assertNull(home.getSupportFragmentManager().findFragmentByTag("_IMAGEPICKER"));
		assertTrue(visible() instanceof com.pelnobex.campusm.fragment.ImageCropFragment);
		toolbar().findViewById(R.id.actionbar_done).performClick();
		host.settle();
		String js = shadowOf(page).getLastLoadedUrl();
		// The cropped image reaches the page as a javascript: call to the cb name, with a base64
		// PNG data URI.
		String prefix = "javascript:gotImage(\"complete\",{\"image\":\"data:image/png;base64,";
		assertTrue(js, js.startsWith(prefix));
		// The base64 runs from the end of the prefix to the next double quote; flag 0 is
		// Base64.DEFAULT.
		byte[] png = android.util.Base64.decode(js.substring(prefix.length(), js.indexOf('"', prefix.length())), 0);
		android.graphics.Bitmap cropped = android.graphics.BitmapFactory.decodeByteArray(png, 0, png.length);
		// The output has the requested 120x100 size, although the source was 300x200.
		assertEquals(120, cropped.getWidth());
		assertEquals(100, cropped.getHeight());
		// Done returns to the same web app page.
		assertTrue(visible() == app);
	}

	/** Job 5: the camera's picture is read from the file the app named (the camera returns no data); Cancel on the crop page or in the camera tells the page "cancel". */
	@Test
	public void imagePickerCameraAndCancel() throws Exception {
		home = host.toHomeAsGuest();
		WebView page = (WebView) open("campusm://menu?menucode=9003").getView().findViewById(R.id.webview);
		Intent camera = pick(page, R.id.btnTakePicture);
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
		// The app names the output file in EXTRA_OUTPUT; the test writes the photo there because
		// the camera's result carries no data.
		android.net.Uri photo = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo.getPath())) {
			android.graphics.Bitmap.createBitmap(200, 200, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		}
		// RESULT_OK with a null intent, as a camera that wrote to EXTRA_OUTPUT returns it.
		shadowOf(home).receiveResult(camera, android.app.Activity.RESULT_OK, null);
		host.settle();
		assertTrue(visible() instanceof com.pelnobex.campusm.fragment.ImageCropFragment);
		// Cancel on the crop page goes back to the web app without loading any gotImage call.
		toolbar().findViewById(R.id.actionbar_cancel).performClick();
		host.settle();
		assertTrue(visible() instanceof com.pelnobex.campusm.fragment.WebApp);
		// String.valueOf keeps the check working when no URL was loaded and the shadow gives null.
		assertFalse(String.valueOf(shadowOf(page).getLastLoadedUrl()).contains("gotImage"));

		// A cancelled camera result makes the page receive the "cancel" callback.
		shadowOf(home).receiveResult(pick(page, R.id.btnTakePicture), android.app.Activity.RESULT_CANCELED, null);
		host.settle();
		assertEquals("javascript:gotImage(\"cancel\");", shadowOf(page).getLastLoadedUrl());
	}

	/** The page asks for an image and the given button of the picker is tapped; returns the intent it starts. */
	private Intent pick(WebView page, int button) throws Exception {
		// The link's cb, width, height and format parameters set the callback name and the crop
		// size that are used later.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "campusm://imagePicker?cb=gotImage&width=120&height=100&format=png");
		host.settle();
		// The picker's buttons are found in the view of the _IMAGEPICKER fragment.
		home.getSupportFragmentManager().findFragmentByTag("_IMAGEPICKER").getView().findViewById(button).performClick();
		return shadowOf(home).getNextStartedActivity();
	}

	private void follow(String url) {
		// The link goes straight to the home page's WebViewClient, as a tap on it would send it.
		WebView web = (WebView) fragment(HomeWeb.class).getView().findViewById(R.id.webview);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	/** Runs the main looper until the app starts an activity (the viewer of a file), and returns its intent. */
	private Intent waitForStart() throws Exception {
		// Polls for up to 20 seconds: each pass idles the main looper, checks the app for a
		// started activity, then sleeps 20 ms; returns null if none comes in time.
		long end = System.currentTimeMillis() + 20000;
		Intent next = null;
		while (next == null && System.currentTimeMillis() < end) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			next = shadowOf(host.app).getNextStartedActivity();
			Thread.sleep(20);
		}
		return next;
	}

	/** Job 2: a file shared from another app goes through the SEND filter to the importer and is placed in the root folder. */
	@Test
	public void sharedFile() throws Exception {
		// The shared file sits outside the app, under Download.
		File shared = write(new File(Environment.getExternalStorageDirectory(), "Download/essay.txt"), "my essay");
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(shared));
		// The SEND intent is resolved as the system would resolve it, and setup runs that
		// activity's create, start and resume with it.
		android.content.pm.ResolveInfo target = host.app.getPackageManager().resolveActivity(send, 0);
		send.setClassName(target.activityInfo.packageName, target.activityInfo.name);
		android.support.v7.app.AppCompatActivity input = (android.support.v7.app.AppCompatActivity) org.robolectric.Robolectric
				.buildActivity(Class.forName(target.activityInfo.name).asSubclass(android.app.Activity.class), send).setup().get();
		android.support.v4.app.DialogFragment importer = (android.support.v4.app.DialogFragment) input.getSupportFragmentManager().findFragmentByTag("FILE_IMPORTER");
		// Tapping btnCancel still leaves the shared file in the root folder, as the assertions
		// below show.
		importer.getView().findViewById(R.id.btnCancel).performClick();
		host.settle();
		FileData file = host.app.getFileManager().getFile("/root/essay.txt");
		assertEquals("my essay", new String(java.nio.file.Files.readAllBytes(new File(file.getCachePath()).toPath())));
		// The receiving activity finishes after the import.
		assertTrue(input.isFinishing());
	}

	/** Follows a campusm:// link of the home page as a tap on it would, and returns the page it opens. */
	private Fragment open(String url) throws Exception {
		follow(url);
		host.settle();
		return visible();
	}

	/** Taps an item of the action bar's menu. */
	private void menu(int id) throws Exception {
		// Settled before and after, so the menu is current when the item fires and the action's
		// effects have landed when this returns.
		host.settle();
		toolbar().getMenu().performIdentifierAction(id, 0);
		host.settle();
	}

	private Toolbar toolbar() {
		return (Toolbar) home.findViewById(android.support.v7.appcompat.R.id.action_bar);
	}

	/**
	 * Returns the last visible fragment in the manager's list, skipping HomeWeb so the home page
	 * is never returned; null if none is visible.
	 */
	private Fragment visible() {
		Fragment top = null;
		for (Fragment f : home.getSupportFragmentManager().getFragments()) {
			if (f != null && f.isVisible() && !(f instanceof HomeWeb)) {
				top = f;
			}
		}
		return top;
	}

	/**
	 * Returns the first fragment of the type, visible or not; null if there is none.
	 */
	private <T extends Fragment> T fragment(Class<T> type) {
		for (Fragment f : home.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		return null;
	}

	/**
	 * Long-presses a row, clicks the action at the given index in the dialog, confirms it with the
	 * positive button and settles.
	 */
	private void longPressChoose(ListView list, int row, int action) throws Exception {
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, 0);
		AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
		choose.getListView().performItemClick(null, action, 0);
		choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
	}

	/**
	 * Taps the first row whose item's string form ends with text, and throws if no row does.
	 */
	private void tapRow(ListView list, String text) throws Exception {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (String.valueOf(list.getAdapter().getItem(i)).endsWith(text)) {
				list.performItemClick(null, i, 0);
				host.settle();
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/**
	 * Creates the parent folders, writes text in the default charset and returns f, so the call
	 * can sit inside an expression.
	 */
	private static File write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(f)) {
			w.write(text);
		}
		return f;
	}
}
