/*
 * Shows the local folders and files under one path and lets the user open, search, sort, delete,
 * rename, email and upload them. onCreate chooses between a plain listing and a system-search
 * result listing based on the launching intent. Both fill fileAndFolderArray from the app's file
 * manager and bind it through a FileViewListAdapter. A tap opens a folder in a new instance of
 * this activity, or hands a file to another app. A long press opens an action dialog, and the
 * chosen row is held in currentAlertID and currentSelectIndex until OK dispatches it. Uploading
 * first makes sure a token is stored in shared preferences, then streams the file in a background
 * task and reports the server's JSON reply.
 */
package com.pelnobex.campusm.filemanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.localSearch.cmSearchManager;
import com.pelnobex.campusm.object.HttpClientGenerator;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class used for the basic file viewing page
 */
public class FileViewController extends ActionBarActivity implements
		DialogInterface.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	/**
	 * Holds folders followed by files for currentPath. listAdapter is built on this same list
	 * object, so reflashTable and sorting change it in place and then notify the adapter rather
	 * than replacing it.
	 */
	private ArrayList<Object> fileAndFolderArray = null;
	// All the possible actions for the folder and file
	private static String[] actionStringForDirectory = {
			DataHelper.getDatabaseString("Delete"),
			DataHelper.getDatabaseString("Rename") };
	/**
	 * Actions for a file with permission 0. handleReadOnlyAlert treats index 0 as email and index
	 * 1 as delete, so the order here must match those switch cases.
	 */
	private static String[] actionStringForReadOnly = {
			DataHelper.getDatabaseString("Attach to Email"),
			DataHelper.getDatabaseString("Delete") };
	/**
	 * Actions for a file with permission 1. handleReadWriteAlert maps index 0 to email, 1 to
	 * delete, 2 to rename and 3 to upload, so reordering this array changes which action runs.
	 */
	private static String[] actionStringForReadAndWrite = {
			DataHelper.getDatabaseString("Attach to Email"),
			DataHelper.getDatabaseString("Delete"),
			DataHelper.getDatabaseString("Rename"),
			DataHelper.getDatabaseString("Upload") };

	// The constants used to save the alertID
	private static final int DIRECTORY_ALERT_ID = 0;
	/**
	 * Values stored in currentAlertID so that onClick knows which of the three action arrays the
	 * chosen row index refers to.
	 */
	private static final int FILE_READ_ONLY_ALERT_ID = 1;
	private static final int FILE_READ_WRITE_ALERT_ID = 2;
	/**
	 * Sent as the service field in the token request body.
	 */
	private static final String SERVICE = "moodle_mobile_app";
	/**
	 * Service name used to fetch the stored username and password and the token request URL from
	 * cmApp.
	 */
	private static final String SNAME_TOKEN = "MOODLE2_LOGIN";
	/**
	 * Service name used to look up the upload URL in HttpMultipartPost.
	 */
	private static final String SNAME_UPLOAD = "MOODLE2_UPLOAD";
	/**
	 * Key under the "CM" shared preferences where the upload token persists between uploads.
	 * requestToken writes or clears it, and UploadFile reads it.
	 */
	private static final String TOKEN_KEY = "upload_token";

	/**
	 * Index order is relied on by the comparator: 0 is name ascending, 1 is name descending, 2 is
	 * oldest first and 3 is newest first.
	 */
	private static String[] sortString = {
			DataHelper.getDatabaseString("A-Z"),
			DataHelper.getDatabaseString("Z-A"),
			DataHelper.getDatabaseString("Earliset first"),
			DataHelper.getDatabaseString("Latest first") };

	/**
	 * Title used when the launching intent has extras but no "title" extra.
	 */
	private static final String defaultTitle = DataHelper
			.getDatabaseString("My Local Files");

	// The view that contains all the information
	private ListView list = null;
	/**
	 * Adapter for the folder listing, rebuilt by setupNormalFileContents. searchAdapter is
	 * replaced each time a live search finishes.
	 */
	private FileViewListAdapter listAdapter;
	private FileViewListAdapter searchAdapter;

	/**
	 * Default used when no "path" extra is given. This path scopes the listing, both search kinds
	 * and the bundle passed to system search.
	 */
	private String currentPath = "/root";

	// Used to save current alert ID
	private int currentAlertID = -1;
	// used to save current select index
	private int currentSelectIndex = -1;
	// to save the popup dialog
	private AlertDialog actionDialog;
	// to save the popup error dialog
	private AlertDialog errorDialog;
	// to save sort dialog
	private AlertDialog sortDialog;
	// to save current sort dialog index
	private int currentSortIndex = -1;
	// to save temp sort select index
	private int tmpSortIndex = -1;
	// to save current selected file
	private FileData currentSelectFile = null;
	// to save current selected folder
	private FolderData currentSelectFolder = null;
	// CmApp
	private cmApp app;

	/**
	 * True only when started by ACTION_SEARCH. It is used to hide the import menu item.
	 */
	private boolean isSearch = false;
	private SearchView searchView;
	private MenuItem searchItem;
	/**
	 * Results of the latest live search. Item clicks index into this list while the search view is
	 * expanded, so it must be the list searchAdapter shows.
	 */
	private ArrayList<Object> searchResults = new ArrayList<Object>();
	private TextView tvEmpty, tvFilePath;

	/**
	 * Created on the UI thread in onCreate, so background tasks can post UI work such as starting
	 * another AsyncTask back to it.
	 */
	private Handler handler;

	/**
	 * Latest live search task, kept so that the next keystroke can interrupt it before starting a
	 * new one.
	 */
	private FileSearch fileSearch;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (cmApp) this.getApplication();
		setContentView(R.layout.activity_file_list);
		list = (ListView) findViewById(R.id.list);
		handler = new Handler();
		// Built up front over the empty searchResults list, before any search has run.
		searchAdapter = new FileViewListAdapter(app, -1, this, searchResults);
		getSupportActionBar().setIcon(
				getResources().getDrawable(R.drawable.ic_icon));
		tvEmpty = (TextView) findViewById(R.id.emptyResult);
		tvFilePath = (TextView) findViewById(R.id.tvFilePath);
		// Set the up button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		Intent intent = getIntent();
		// An ACTION_SEARCH intent comes from the system search that onSearchRequested starts. That
		// call puts the current path into the APP_DATA bundle, which initForSearchView reads back.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			initForSearchView(query);
			isSearch = true;
		} else {
			initForNormalFileView();
		}
	}

	private void initForNormalFileView() {
		// Check the path parameter
		if (getIntent().getExtras() != null) {
			// A missing "path" extra keeps the "/root" default; otherwise the extra replaces it.
			currentPath = getIntent().getExtras().getString("path") == null ? currentPath
					: getIntent().getExtras().getString("path");
			getSupportActionBar()
					.setTitle(
							getIntent().getExtras().getString("title") == null ? defaultTitle
									: getIntent().getExtras()
											.getString("title"));
		} else {
			getSupportActionBar().setTitle(
					DataHelper.getDatabaseString("My Local Files"));
		}

		tvFilePath.setText(currentPath);
		ArrayList<FileData> fileData = app.getFileManager()
				.getAllFileDataByPath(currentPath, null);
		ArrayList<FolderData> folderData = app.getFileManager()
				.getAllFolderByPath(currentPath, null);
		// Folders are added before files, so folders are listed first until the user picks a sort
		// order.
		fileAndFolderArray = new ArrayList<Object>();
		if (folderData != null)
			fileAndFolderArray.addAll(folderData);
		if (fileData != null)
			fileAndFolderArray.addAll(fileData);
		// Must run after the list is filled, because it decides visibility from its size.
		checkEmptyNoticeVisibility();
		setupNormalFileContents();
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
	}

	/**
	 * Shows the empty notice only when fileAndFolderArray has no entries. The text it shows is set
	 * elsewhere, for example by the search expand and collapse listeners.
	 */
	private void checkEmptyNoticeVisibility() {
		if (fileAndFolderArray.size() == 0) {
			tvEmpty.setVisibility(View.VISIBLE);
		} else {
			tvEmpty.setVisibility(View.GONE);
		}
	}

	/**
	 * Creates a new adapter over fileAndFolderArray on each call. The search collapse listener
	 * uses this to switch the list back from searchAdapter.
	 */
	private void setupNormalFileContents() {
		listAdapter = new FileViewListAdapter(this, -1, this, fileAndFolderArray);
		list.setAdapter(listAdapter);
		tvFilePath.setText(currentPath);
	}

	private void initForSearchView(String searchQery) {
		setTitle(DataHelper.getDatabaseString("Search Result"));
		// The path comes from the APP_DATA bundle built in onSearchRequested, so the search stays
		// scoped to the folder it started from.
		currentPath = getIntent().getBundleExtra(SearchManager.APP_DATA)
				.getString("path");
		ArrayList<FileData> fileData = app.getFileManager()
				.searchFileByCondition(searchQery, currentPath);
		ArrayList<FolderData> folderData = app.getFileManager()
				.searchFolderByCondition(searchQery, currentPath);
		fileAndFolderArray = new ArrayList<Object>();
		if (folderData != null)
			fileAndFolderArray.addAll(folderData);
		if (fileData != null)
			fileAndFolderArray.addAll(fileData);
		setupNormalFileContents();
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		TextView empty = (TextView) findViewById(R.id.emptyResult);
		empty.setText(DataHelper.getDatabaseString("No Results Found"));
		// The empty label is reused here with the "No Results Found" text and shown only when the
		// search produced nothing.
		if (fileAndFolderArray != null && fileAndFolderArray.size() != 0) {
			empty.setVisibility(View.GONE);
		} else {
			empty.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int arg2,
			long id) {
		// Closes any open action dialog first, so that only one dialog's row and button clicks
		// reach onClick and the state fields.
		if (actionDialog != null) {
			actionDialog.dismiss();
			actionDialog = null;
			currentAlertID = -1;
		}
		Object tmp;
		// While the search action view is expanded, the list shows searchResults, so the position
		// must index that list and not fileAndFolderArray.
		if (MenuItemCompat.isActionViewExpanded(searchItem)) {
			tmp = searchResults.get(arg2);
		} else {
			tmp = fileAndFolderArray.get(arg2);
		}
		if (tmp instanceof FolderData) {
			FolderData folder = (FolderData) tmp;
			currentSelectFolder = folder;
			// Only folders whose isMoodel returns true get an action dialog. For other folders the
			// long press is consumed and nothing is shown.
			if (folder.isMoodel()) {
				actionDialog = new AlertDialog.Builder(this)
						.setTitle(folder.getName())
						.setSingleChoiceItems(actionStringForDirectory, -1,
								this).setPositiveButton("OK", this)
						.setNegativeButton("Cancel", this).create();
				currentAlertID = DIRECTORY_ALERT_ID;
				actionDialog.show();
			}
		} else if (tmp instanceof FileData) {
			FileData fileDate = (FileData) tmp;
			currentSelectFile = fileDate;
			// Permission 0 gets the read-only actions and 1 gets the read-write actions. Any other
			// value shows no dialog.
			if (fileDate.getPermission() == 0) {
				actionDialog = new AlertDialog.Builder(this)
						.setTitle(fileDate.getFileName())
						.setSingleChoiceItems(actionStringForReadOnly, -1, this)
						.setPositiveButton("OK", this)
						.setNegativeButton("Cancel", this).create();
				currentAlertID = FILE_READ_ONLY_ALERT_ID;
				actionDialog.show();
			} else if (fileDate.getPermission() == 1) {
				actionDialog = new AlertDialog.Builder(this)
						.setSingleChoiceItems(actionStringForReadAndWrite, -1,
								this).setPositiveButton("OK", this)
						.setNegativeButton("Cancel", this).create();
				currentAlertID = FILE_READ_WRITE_ALERT_ID;
				actionDialog.show();
			}
		}
		// Returning true consumes the long press, so a normal item click does not also fire.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int arg2,
			long arg3) {
		Object tmp;
		if (MenuItemCompat.isActionViewExpanded(searchItem)) {
			tmp = searchResults.get(arg2);
		} else {
			tmp = fileAndFolderArray.get(arg2);
		}
		// Opening a folder starts a new instance of this activity with path and title extras, so
		// Back returns to the parent listing.
		if (tmp instanceof FolderData) {
			FolderData folderData = (FolderData) tmp;
			Intent i = new Intent(FileViewController.this,
					FileViewController.class);
			i.putExtra("path", folderData.getPath());
			i.putExtra("title", folderData.getName());
			startActivity(i);
		} else if (tmp instanceof FileData) {
			FileData fileData = (FileData) tmp;
			// Opens the locally cached copy, not a remote file.
			startQuickLook(fileData.getCachePath());
		}
	}

	/**
	 * Use Intent to get the compatible app
	 * 
	 * @param fileURL
	 */
	private void startQuickLook(String fileURL) {
		File file = new File(fileURL);
		if (file.exists()) {
			// The extension is the text after the last dot; for example "/c/Report.PDF" gives
			// "PDF", looked up as "pdf". With no dot, lastIndexOf returns -1 and the whole path
			// becomes the extension.
			int lastPot = fileURL.lastIndexOf('.');
			String fileEx = fileURL.substring(lastPot + 1, fileURL.length());
			// Builds a content URI through the FileProvider whose authority is the package name
			// plus ".fileprovider", so the receiving app can read the file through the granted URI
			// permission.
			Uri path = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			String value = FileManager.MIME_TABELE.get(fileEx
					.toLowerCase(Locale.UK));
			if (value != null) {
				intent.setDataAndType(path, value);
			} else {
				// An unknown extension falls back to application/<ext>; for example "xyz" becomes
				// "application/xyz".
				intent.setDataAndType(path, "application/"
						+ fileEx.toLowerCase(Locale.UK));
			}
			// setFlags replaces any earlier flags. The read grant is what lets the viewer open the
			// content URI.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				displayErrorDialogWithMessage(
						DataHelper.getDatabaseString("Error"),
						DataHelper
								.getDatabaseString("Can not find app to open this type of files."));
			}
		} else {
			displayErrorDialogWithMessage(
					DataHelper.getDatabaseString("Error"),
					DataHelper
							.getDatabaseString("Can not find the download file."));
		}
	}

	/**
	 * Dismisses any earlier error dialog, then builds the new one inside runOnUiThread. This lets
	 * background tasks and UI callbacks both call it.
	 */
	public void displayErrorDialogWithMessage(final String title,
			final String message) {

		if (errorDialog != null) {
			errorDialog.dismiss();
			errorDialog = null;
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				errorDialog = new AlertDialog.Builder(FileViewController.this)
						.setMessage(message).setTitle(title)
						.setPositiveButton("OK", null).show();
			}
		});
	}

	// Handle the Select item
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Non-negative values are row taps in the single-choice list; the dialog stays open and
		// only the index is recorded. The button constants are negative, so they fall to the later
		// branches.
		if (which >= 0) {
			this.currentSelectIndex = which;
		} else if (which == Dialog.BUTTON_POSITIVE) {
			// handle the Select
			switch (currentAlertID) {
			case DIRECTORY_ALERT_ID:
				handleDirecoryAlert(currentSelectFolder);
				break;
			case FILE_READ_ONLY_ALERT_ID:
				handleReadOnlyAlert();
				break;
			case FILE_READ_WRITE_ALERT_ID:
				handleReadWriteAlert();
				break;
			}
			// Reset only after dispatch, because the handlers read currentSelectIndex. If OK is
			// pressed with no row chosen, index -1 matches no case and nothing runs.
			this.currentSelectIndex = -1;
			actionDialog.dismiss();
			actionDialog = null;
		} else if (which == Dialog.BUTTON_NEGATIVE) {
			this.currentAlertID = -1;
			this.currentSelectIndex = -1;
			actionDialog.dismiss();
			actionDialog = null;
		}
	}

	/**
	 * Index 0 deletes and index 1 renames, following actionStringForDirectory. The folder is
	 * passed in and captured by the confirm callback.
	 */
	private void handleDirecoryAlert(final FolderData folder) {
		switch (currentSelectIndex) {
		case 0: {
			final cmApp app = (cmApp) this.getApplication();
			AlertDialog confirmDialog = new AlertDialog.Builder(this).create();
			confirmDialog.setTitle(DataHelper.getDatabaseString("Confirm"));
			confirmDialog.setMessage(DataHelper
					.getDatabaseString("Do you want to delete item?"));
			confirmDialog.setButton(Dialog.BUTTON_POSITIVE,
					DataHelper.getDatabaseString("YES"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The delete happens only on YES, and the listing is then reloaded
							// from the file manager.
							app.getFileManager().deleteFolder(folder.getPath());
							reflashTable();
						}
					});
			confirmDialog.setButton(Dialog.BUTTON_NEGATIVE,
					DataHelper.getDatabaseString("NO"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			confirmDialog.show();
		}
			break;
		case 1:
			// Passing true makes the rename dialog use currentSelectFolder.
			showRenameDialog(true);
			break;
		}
	}

	private void handleReadOnlyAlert() {
		switch (currentSelectIndex) {
		case 0:
			// email
			attachToEmail();
			break;
		case 1: {
			final cmApp app = (cmApp) this.getApplication();
			AlertDialog confirmDialog = new AlertDialog.Builder(this).create();
			confirmDialog.setTitle(DataHelper.getDatabaseString("Confirm"));
			confirmDialog.setMessage(DataHelper
					.getDatabaseString("Do you want to delete item?"));
			confirmDialog.setButton(Dialog.BUTTON_POSITIVE,
					DataHelper.getDatabaseString("YES"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// currentSelectFile is read when YES is pressed, not when the dialog
							// was built.
							app.getFileManager().deleteFile(
									currentSelectFile.getPath());
							reflashTable();
						}
					});
			confirmDialog.setButton(Dialog.BUTTON_NEGATIVE,
					DataHelper.getDatabaseString("NO"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			confirmDialog.show();
		}
			break;
		}
	}

	private void handleReadWriteAlert() {
		switch (currentSelectIndex) {
		case 0:
			// attach to email
			attachToEmail();
			break;
		case 1: {
			final cmApp app = (cmApp) this.getApplication();
			AlertDialog confirmDialog = new AlertDialog.Builder(this).create();
			confirmDialog.setTitle(DataHelper.getDatabaseString("Confirm"));
			confirmDialog.setMessage(DataHelper
					.getDatabaseString("Do you want to delete item?"));
			confirmDialog.setButton(Dialog.BUTTON_POSITIVE,
					DataHelper.getDatabaseString("YES"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							app.getFileManager().deleteFile(
									currentSelectFile.getPath());
							reflashTable();
						}
					});
			confirmDialog.setButton(Dialog.BUTTON_NEGATIVE,
					DataHelper.getDatabaseString("NO"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			confirmDialog.show();
		}
			break;
		case 2:
			// rename
			showRenameDialog(false);
			break;
		case 3:
			// upload
			final cmApp app = (cmApp) this.getApplication();
			// With no stored credentials, this branch only shows the app's password prompt and
			// does not start an upload. doDialogReturn is the public entry that starts one.
			HashMap<String, String> cred = app.getCredentialsForService(
					SNAME_TOKEN, this);
			if (cred == null) {
				app.createPasswordPromptForFileManager(SNAME_TOKEN, this);
			} else {
				uploadFile();
			}
			break;
		}
	}

	/**
	 * Call a web service to get the token
	 */
	private boolean requestToken() {
		// Runs on UploadFile's background thread and uses the stored credentials for the token
		// service.
		cmApp app = (cmApp) this.getApplication();
		HashMap<String, String> cred = app.getCredentialsForService(SNAME_TOKEN,
				this);
		String tokenURLString = app.getDetailsForService(SNAME_TOKEN).get(
				"serviceURL");

		// Builds a form-encoded body of username, password and service, each URL-encoded as UTF-8;
		// for example "a b&c" becomes "a+b%26c".
		String postData = "";
		try {
			postData += "username="
					+ URLEncoder.encode(cred.get("username"), "UTF-8");
			postData += "&password="
					+ URLEncoder.encode(cred.get("password"), "UTF-8");
			postData += "&service="
					+ URLEncoder.encode(SERVICE, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The login goes in the body of a POST, so that it stays out of the URL.
		String resp = getResponseStreamFromUrl(tokenURLString, postData);
		// A null response means the request or read threw, so no token is stored.
		if (resp == null) {
			return false;
		}
		try {
			JSONObject jObj = new JSONObject(resp);
			boolean success;
			try {
				// Only the presence of an "error" key decides failure. When it is missing,
				// getString throws and the catch looks for "token" instead.
				String errorString = jObj.getString("error");
				success = false;
			} catch (Exception e) {
				try {
					String token = jObj.getString("token");
					SharedPreferences settings = getSharedPreferences(
							"CM", 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(TOKEN_KEY, token);
					editor.commit();
					success = true;
				} catch (Exception e2) {
					// A reply with neither "error" nor "token" returns false and leaves any stored
					// token as it is.
					return false;
				}
			}
			if (!success) {
				try {
					SharedPreferences settings = getSharedPreferences(
							"CM", 0);
					SharedPreferences.Editor editor = settings.edit();
					// Putting null through the SharedPreferences editor removes the key, so the
					// next upload requests a fresh token.
					editor.putString(TOKEN_KEY, null);
					editor.commit();
					success = false;
				} catch (Exception e2) {
				}
			}
			return success;
		} catch (JSONException e) {
		}
		return false;
	}

	/**
	 * POSTs the form body and returns the whole reply with line breaks dropped by readLine. It
	 * returns null if any exception is caught.
	 */
	public String getResponseStreamFromUrl(String url, String postData) {
		HttpURLConnection connection = null;
		BufferedReader rd = null;
		try {
			connection = HttpClientGenerator
					.getHttpURLConnection(url, "POST");
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(postData.getBytes("UTF-8"));
			out.close();

			StringBuilder sb = new StringBuilder();

			// The reply is read only after the body has been written and its stream closed.
			rd = new BufferedReader(new InputStreamReader(
					connection.getInputStream(), "UTF-8"));

			String line;
			while ((line = rd.readLine()) != null) {
				sb.append(line);
			}
			return sb.toString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Utils.closeQuietly(rd);
			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;
	}

	/**
	 * Starts the token check and upload sequence. It is reached from the read-write upload action
	 * and from doDialogReturn.
	 */
	private void uploadFile() {
		UploadFile uf = new UploadFile();
		uf.execute();
	}

	/**
	 * Shows a spinner while making sure a token exists, then hands the actual upload to
	 * HttpMultipartPost.
	 */
	private class UploadFile extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = ProgressDialog.show(FileViewController.this,
					getString(R.string.generic_loading),
					getString(R.string.generic_wait), true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Uses the same "CM" preferences and mode 0 that requestToken writes to.
			SharedPreferences settings = getSharedPreferences("CM", 0);
			String token = settings.getString(TOKEN_KEY, null);
			boolean hasGotToken;
			if (token == null) {
				hasGotToken = requestToken();
				if (hasGotToken) {
					// Reads the value back from preferences, because requestToken stores the token
					// rather than returning it.
					token = settings.getString(TOKEN_KEY, null);
				} else {
					// When the token request fails, the password prompt must be shown on the UI
					// thread, so it is posted to the handler and no upload starts.
					handler.post(new Runnable(){

						@Override
						public void run() {
							final cmApp app = (cmApp) getApplication();
							app.createPasswordPromptForFileManager(SNAME_TOKEN, FileViewController.this);
						}
						
					});
					return null;
				}
			}
			final String uploadToken = token;
			// AsyncTask.execute has to be called on the UI thread, so the upload task is started
			// through the handler instead of from this background method.
			handler.post(new Runnable() {
				@Override
				public void run() {
					new HttpMultipartPost().execute(uploadToken);
				}
			});
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Dismisses only the token spinner. The upload shows its own progress dialog.
			dialog.dismiss();
		}
	}

	/**
	 * Reruns the listing queries into the same list object, so the existing listAdapter picks up
	 * the changes. It does not reapply the chosen sort order.
	 */
	private void reflashTable() {
		cmApp app = (cmApp) this.getApplication();
		ArrayList<FileData> fileData = app.getFileManager()
				.getAllFileDataByPath(currentPath, null);
		ArrayList<FolderData> folderData = app.getFileManager()
				.getAllFolderByPath(currentPath, null);
		fileAndFolderArray.clear();
		if (folderData != null)
			fileAndFolderArray.addAll(folderData);
		if (fileData != null)
			fileAndFolderArray.addAll(fileData);
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Copies the cached file into the app cache directory under its display name, then shares that
	 * copy through a FileProvider URI, so the attachment carries the readable file name.
	 */
	private void attachToEmail() {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/Message");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "");
		File file = new File(currentSelectFile.getCachePath());
		File newPathFile = new File(getCacheDir().getAbsolutePath() + "/"
				+ currentSelectFile.getFileName());
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			inputStream = new FileInputStream(file);
			outputStream = new FileOutputStream(newPathFile);
			copyFile(inputStream, outputStream);
			// The explicit closes run before the finally block, which closes both streams again
			// quietly.
			inputStream.close();
			outputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			displayErrorDialogWithMessage(
					DataHelper.getDatabaseString("Error"),
					DataHelper
							.getDatabaseString("Can not find the download file."));
			return;
		} catch (IOException e) {
			e.printStackTrace();
			displayErrorDialogWithMessage(
					DataHelper.getDatabaseString("Error"), e.getMessage());
			return;
		} finally {
			Utils.closeQuietly(inputStream);
			Utils.closeQuietly(outputStream);
		}
		// The URI read grant lets the mail app open the copied file.
		sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", newPathFile));
		sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		sendIntent.putExtra(Intent.EXTRA_TEXT, "");
		startActivity(Intent.createChooser(sendIntent, "Email:"));
	}

	/**
	 * Prefills an edit box with the current name. On Rename it calls the file manager with the
	 * selected item's path and the new text, then reloads the listing.
	 */
	private void showRenameDialog(final boolean isFolder) {
		final cmApp app = (cmApp) this.getApplication();
		final AlertDialog renameDialog = new AlertDialog.Builder(this).create();
		renameDialog.setTitle(isFolder ? DataHelper
				.getDatabaseString("Rename Folder") : DataHelper
				.getDatabaseString("Rename File"));
		final EditText input = new EditText(this);
		input.requestFocus();
		input.setText(isFolder ? currentSelectFolder.getName()
				: currentSelectFile.getFileName());
		renameDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		renameDialog.setView(input);
		renameDialog.setButton(Dialog.BUTTON_POSITIVE,
				DataHelper.getDatabaseString("Rename"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (isFolder) {
							app.getFileManager().renameFolder(
									currentSelectFolder.getPath(),
									input.getText().toString());
							// Clears the selection after renaming; the delete paths leave it set.
							currentSelectFolder = null;
						} else {
							app.getFileManager().renameFile(
									currentSelectFile.getPath(),
									input.getText().toString());
							currentSelectFile = null;
						}
						reflashTable();
					}
				});
		renameDialog.setButton(Dialog.BUTTON_NEGATIVE,
				DataHelper.getDatabaseString("Cancel"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		renameDialog.show();
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1. The caller owns both streams and closes
	 * them.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Sorts fileAndFolderArray in place according to currentSortIndex.
	 */
	private void sortFileAndFolderArray() {
		Collections.sort(fileAndFolderArray, new Comparator<Object>() {
			@Override
			public int compare(Object lhs, Object rhs) {
				int result = 0;
				switch (currentSortIndex) {
				case 0:
				case 1: {
					String name1;
					String name2;
					// Any entry that is not FileData is cast to FolderData.
					if (lhs instanceof FileData) {
						name1 = ((FileData) lhs).getFileName();
					} else {
						name1 = ((FolderData) lhs).getName();
					}

					if (rhs instanceof FileData) {
						name2 = ((FileData) rhs).getFileName();
					} else {
						name2 = ((FolderData) rhs).getName();
					}
					// The sign flips the name order: index 0 multiplies by 1, giving ascending
					// order, and index 1 by -1. For example, "b" against "A" compares positive, so
					// with index 1 "b" comes first.
					int tmpInt = currentSortIndex == 0 ? 1 : -1;
					result = tmpInt * name1.compareToIgnoreCase(name2);
				}
					break;
				// Handles 2, 3 and -1. OK with no choice leaves -1, which gives the same
				// multiplier as index 3, so newest first.
				default: {
					long time1;
					if (lhs instanceof FileData) {
						time1 = ((FileData) lhs).getFileMadifyTime();
					} else {
						time1 = ((FolderData) lhs).getFolderCreateTime();
					}
					long time2;
					if (rhs instanceof FileData) {
						time2 = ((FileData) rhs).getFileMadifyTime();
					} else {
						time2 = ((FolderData) rhs).getFolderCreateTime();
					}
					// Files use their modify time and folders their create time. With time1 5 and
					// time2 9 the base is -1, which index 2 keeps (older first) and index 3 flips
					// to 1.
					int intTmp = time1 > time2 ? 1 : (time1 == time2 ? 0 : -1);
					result = intTmp * (currentSortIndex == 2 ? 1 : -1);
				}
					break;
				}
				return result;
			}
		});
		// Only the folder listing is sorted; the search results keep their order.
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Public entry that starts the token check and upload for the currently selected file.
	 */
	public void doDialogReturn() {
		uploadFile();
	}

	@Override
	public boolean onSearchRequested() {
		Bundle appData = new Bundle();
		// The path travels in the app data bundle to the ACTION_SEARCH instance, which scopes its
		// search to this folder.
		appData.putString("path", currentPath);
		startSearch(null, false, appData, false);
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.file_basic, menu);
		if (isSearch) {
			menu.findItem(R.id.action_import).setVisible(false);
		}
		searchItem = menu.findItem(R.id.action_search);
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setQueryHint(this.getString(R.string.file_search_hint));
		MenuItemCompat.setOnActionExpandListener(searchItem,
				new MenuItemCompat.OnActionExpandListener() {

					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {
						// Expanding the search view only changes the empty-notice text; the list
						// keeps showing the folder until a query returns.
						tvEmpty.setText(getString(R.string.file_search_empty));
						return true;
					}

					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {
						tvEmpty.setText(getString(R.string.file_empty));
						// Collapsing rebinds the list to a new adapter over fileAndFolderArray and
						// restores the empty notice for it.
						setupNormalFileContents();
						checkEmptyNoticeVisibility();
						return true;
					}
				});
		searchView
				.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
					@Override
					public boolean onQueryTextSubmit(String arg0) {
						return true;
					}

					@Override
					public boolean onQueryTextChange(String newText) {
						// Each text change triggers a search, and pressing submit does nothing
						// extra.
						doSearch(newText);
						return true;
					}
				});
		return true;
	}

	/**
	 * Interrupts the previous search before starting another. An empty keyword only interrupts, so
	 * the last results stay on screen.
	 */
	private void doSearch(String keyword) {
		if (fileSearch != null) {
			fileSearch.sendInterruptMessage();
		}
		if (!keyword.equals("")) {
			fileSearch = new FileSearch();
			String[] key = { keyword };
			fileSearch.execute(key);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_sort:
			doSort();
			break;
		case R.id.action_import:
			doImport();
			break;
		}
		return true;
	}

	private void doSort() {
		if (sortDialog != null) {
			sortDialog.dismiss();
			sortDialog = null;
		}
		// start from the current choice so confirming without a change keeps it
		tmpSortIndex = currentSortIndex;
		sortDialog = new AlertDialog.Builder(this).setSingleChoiceItems(
				sortString, currentSortIndex, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						tmpSortIndex = which;
					}

				}).create();
		sortDialog.setButton(Dialog.BUTTON_POSITIVE,
				DataHelper.getDatabaseString("OK"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The temporary choice becomes current only on OK, and then the list is
						// sorted.
						currentSortIndex = tmpSortIndex;
						sortDialog.dismiss();
						tmpSortIndex = -1;
						sortFileAndFolderArray();
					}
				});
		sortDialog.setButton(Dialog.BUTTON_NEGATIVE,
				DataHelper.getDatabaseString("Cancel"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sortDialog.dismiss();
						tmpSortIndex = -1;
					}
				});
		sortDialog.show();
	}

	private void doImport() {
		Intent i = new Intent(this, SDCardFileExplorer.class);
		startActivity(i);
	}

	private class FileSearch extends AsyncTask<String, Void, ArrayList<Object>> {

		/**
		 * The interrupt flag is set on the UI thread by sendInterruptMessage and read in
		 * doInBackground and onPostExecute.
		 */
		cmSearchManager.InterruptHandler interrupt = new cmSearchManager.InterruptHandler();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ArrayList<Object> doInBackground(String... params) {
			String keyword = params[0];
			ArrayList<FileData> files = app.getFileManager()
					.searchFileByCondition(keyword, currentPath);
			ArrayList<FolderData> folders = app.getFileManager()
					.searchFolderByCondition(keyword, currentPath);
			ArrayList<Object> argh = new ArrayList<Object>();
			// Adds files before folders, the reverse of the normal listing, and skips adding once
			// interrupted.
			if (files != null && !interrupt.interrupted)
				argh.addAll(files);
			if (folders != null && !interrupt.interrupted)
				argh.addAll(folders);

			return argh;
		}

		@Override
		protected void onPostExecute(ArrayList<Object> result) {
			super.onPostExecute(result);
			// An interrupted search drops its result, so an older search cannot overwrite a newer
			// one.
			if (!interrupt.interrupted) {
				if (result != null && result.size() > 0) {
					// Replaces the searchResults reference, so the click handlers index the same
					// list that the new searchAdapter shows.
					searchResults = result;
					tvEmpty.setVisibility(View.GONE);
				} else {
					searchResults = new ArrayList<Object>();
					tvEmpty.setVisibility(View.VISIBLE);
				}
				searchAdapter = new FileViewListAdapter(app, -1,
						FileViewController.this, searchResults);
				list.setAdapter(searchAdapter);
				tvFilePath.setText(getString(R.string.file_search_dir));
			}
		}

		public void sendInterruptMessage() {
			interrupt.interrupted = true;
		}
	}

	/**
	 * Sends the selected file's raw bytes by POST to the upload service, with the token, a remote
	 * path of "/" and the file name in the query string. It then checks the JSON reply.
	 */
	private class HttpMultipartPost extends AsyncTask<String, Integer, Void> {
		/** ProgressDialog to show while uploading the file */
		ProgressDialog pd;

		/** Buffer size */
		final static private int bufferSize = 1024;

		long totalSize;

		final static private String remotePath = "/";

		String respondJsonString = null;

		Exception uploadError = null;

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(FileViewController.this);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setMessage(DataHelper.getDatabaseString("Uploading File..."));
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(String... token) {
			final cmApp app = (cmApp) getApplication();
			HashMap<String, String> credObj = app
					.getDetailsForService(SNAME_UPLOAD);
			String s = credObj.get("serviceURL");
			HttpURLConnection connection = null;
			OutputStream outputStream = null;
			FileInputStream fileInputStream = null;
			InputStream inputStream = null;
			try {
				// Builds a URL of the form <serviceURL>?token=<encoded
				// token>&filepath=/&filename=<encoded name>. The token and file name are
				// URL-encoded; the path is not.
				connection = HttpClientGenerator.getHttpURLConnection(s
						+ "?token=" + URLEncoder.encode(token[0], "UTF-8")
						+ "&filepath=" + remotePath + "&filename="
						+ URLEncoder.encode(currentSelectFile.getFileName(), "UTF-8"),
						"POST");
				outputStream = connection.getOutputStream();

				// Get the file we need to stream
				File file = new File(currentSelectFile.getCachePath());
				fileInputStream = new FileInputStream(file);
				// The whole cached file is loaded into memory before sending.
				byte[] bytes = new byte[(int) file.length()];
				fileInputStream.read(bytes);
				fileInputStream.close();

				int currentReadPosition = 0, dataCounter = bufferSize;
				while (currentReadPosition < bytes.length) {
					// Progress is published before each chunk. For 3000 bytes the positions are 0,
					// 1024 and 2048, giving 0, 34 and 68, and then 100 after the loop; the chunks
					// written are 1024, 1024 and 952 bytes.
					int progress = (int) (((float) currentReadPosition / bytes.length) * 100);
					publishProgress(Integer.valueOf(progress));
					if (bytes.length - currentReadPosition >= bufferSize) {
						dataCounter = bufferSize;
					} else {
						dataCounter = bytes.length - currentReadPosition;
					}
					outputStream.write(bytes, currentReadPosition, dataCounter);
					currentReadPosition += bufferSize;
				}
				publishProgress(Integer.valueOf(100));
				outputStream.close();
				outputStream.flush();
				outputStream.close();
				outputStream.flush();
				// Reads the server reply through HttpClientGenerator and collects it into one
				// string without line breaks.
				inputStream = HttpClientGenerator
						.openConnectionCheckRedirects(connection);
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream, "UTF-8"));
				StringBuilder result = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) { // Read line by line
					result.append(line);
				}
				respondJsonString = result.toString();

				inputStream.close();
			} catch (Exception e) {
				System.out.println(e);
				// Any failure is kept for onPostExecute, which shows it instead of parsing a
				// reply.
				uploadError = e;
			} finally {
				Utils.closeQuietly(fileInputStream);
				Utils.closeQuietly(outputStream);
				Utils.closeQuietly(inputStream);
				if (connection != null) {
					connection.disconnect();
				}
			}
			return null;
		}

		// called on the UI thread after publishProgress()
		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Runs on the UI thread and moves the horizontal bar to the published percentage.
			pd.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
			pd.dismiss();
			if (uploadError != null) {
				displayErrorDialogWithMessage(
						DataHelper.getDatabaseString("Error"),
						uploadError.toString());
				return;
			}
			try {
				// The reply must be a JSON array. The first element with an "error" key stops
				// processing and shows that message; a reply that is not an array shows the parse
				// error.
				JSONArray array = new JSONArray(respondJsonString);
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					if (obj.has("error") && obj.getString("error") != null) {
						displayErrorDialogWithMessage(
								DataHelper.getDatabaseString("Error"),
								obj.getString("error"));
						return;
					}
				}
				displayErrorDialogWithMessage(
						DataHelper.getDatabaseString("Success"),
						DataHelper
								.getDatabaseString("File successfully uploaded."));
				final cmApp app = (cmApp) getApplication();
				// On success the file is marked uploaded both in memory and through the file
				// manager, and then the listing adapter is refreshed.
				currentSelectFile.setHasUploaded(true);
				app.getFileManager().updateFileData(true,
						currentSelectFile.getPath());
				listAdapter.notifyDataSetChanged();

			} catch (JSONException e) {
				displayErrorDialogWithMessage(
						DataHelper.getDatabaseString("Error"), e.getMessage());
			} catch (Exception e) {
				displayErrorDialogWithMessage(
						DataHelper.getDatabaseString("Error"), e.getMessage());
			}
		}
	}
}
