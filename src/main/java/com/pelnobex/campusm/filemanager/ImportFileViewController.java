/*
 * Lets the user pick a destination folder in the app's file manager for a device file whose
 * absolute path arrives as the "path" extra. It then copies that file into a local cache directory
 * and registers it in the file manager. Navigation starts at "/root": a tap descends, back goes up
 * one segment, and the menu can create a folder or act as back. folderList is the adapter's own
 * list, so every refill happens in place and is followed by notifyDataSetChanged and
 * updateTextViews. On success, CopyFileTask registers the file and returns to FileViewController.
 */
package com.pelnobex.campusm.filemanager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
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
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ImportFileViewController extends ActionBarActivity implements
		AdapterView.OnItemClickListener {
	private final String DEFAULT_ROOT_PATH = "/root";
	private String currentPath = "/root";
	public final static String FILE_PATH_KEY = "path";
	private ArrayList<FolderData> folderList = new ArrayList<FolderData>();
	private ImportFileListAdapter adapter;
	private TextView tvFilePath;
	private TextView tvEmpty;
	private AlertDialog errorDialog;
	private String srcFilePath = "";
	private ProgressDialog progressDialog = null;

	@Override
	public void onCreate(Bundle saveInstance) {
		super.onCreate(saveInstance);

		// Requires the launching intent to carry extras; the value is the absolute path of the
		// file to import.
		srcFilePath = (String) getIntent().getExtras().getString(FILE_PATH_KEY);

		setContentView(R.layout.activity_file_list);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(
				R.layout.actionbar_custom_view_done);
		getSupportActionBar().getCustomView()
				.findViewById(R.id.actionbar_done)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						importFile();
					}
				});

		tvEmpty = (TextView) findViewById(R.id.emptyResult);
		tvFilePath = (TextView) findViewById(R.id.tvFilePath);
		ListView list = (ListView) findViewById(R.id.list);

		cmApp app = (cmApp) this.getApplication();

		// A null result from getAllFolderByPath is treated as an empty folder.
		ArrayList<FolderData> folderData = app
				.getFileManager().getAllFolderByPath(currentPath, null);
		if (folderData != null) {
			folderList.addAll(folderData);
		}

		updateTextViews();

		adapter = new ImportFileListAdapter(this, -1, folderList);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);

		setTitle(DataHelper.getDatabaseString("Select your destination"));

	}

	private void updateTextViews() {
		tvFilePath.setText(currentPath);

		if (folderList.size() == 0)
			tvEmpty.setVisibility(View.VISIBLE);
		else
			tvEmpty.setVisibility(View.GONE);
	}
	
	/**
	 * Builds a dialog that creates a subfolder of currentPath from the typed text, then reloads
	 * the listing so the new folder appears.
	 */
	private void showRenameDialog() {
		final cmApp app = (cmApp) ImportFileViewController.this.getApplication();
		AlertDialog renameDialog = new AlertDialog.Builder(this).create();
		renameDialog.setTitle(DataHelper
				.getDatabaseString("Input new folder name"));
		final EditText input = new EditText(this);
		input.requestFocus();
		input.setHint(DataHelper.getDatabaseString("New folder name"));
		renameDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		renameDialog.setView(input);
		renameDialog.setButton(AlertDialog.BUTTON_POSITIVE,
				DataHelper.getDatabaseString("Create"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "FMCreateFolder");
						// The new folder's path joins the current path and the typed name, so
						// "/root" and "Notes" give "/root/Notes"; currentPath is passed as its
						// parent.
						app.getFileManager().createFolder(
								currentPath + "/" + input.getText().toString(),
								currentPath, false);
						folderList.clear();
						ArrayList<FolderData> folderData = app.getFileManager()
								.getAllFolderByPath(currentPath, null);
						if (folderData != null) {
							folderList.addAll(folderData);
						}
						adapter.notifyDataSetChanged();
						updateTextViews();
					}
				});

		renameDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
				DataHelper.getDatabaseString("Cancel"),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		renameDialog.show();
	}
	
	private void importFile() {
		FileData file = new FileData();

		File srcFile = new File(srcFilePath);
		String srcFileName = srcFile.getName();
		int lastDoc = srcFileName.lastIndexOf('.');
		String fileExName;
		// The text after the last dot becomes the extension, so "report.pdf" gives "pdf"; a name
		// ending in a dot, or with no dot, gives an empty extension.
		if (lastDoc < 0 || lastDoc + 1 >= srcFileName.length()) {
			fileExName = "";
		} else {
			fileExName = srcFileName.substring(lastDoc + 1);
		}

		// copy target lives on external storage when mounted, else in the app cache
		File cacheDir;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED))
			cacheDir = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath(), "cmCacheFileDir");
		else
			cacheDir = ImportFileViewController.this.getCacheDir();
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		String cacheFolder = cacheDir.getAbsolutePath();

		// The current time in milliseconds keeps each cache file name distinct, and the kept
		// extension lets the file list choose an icon, e.g.
		// ".../cmCacheFileDir/campusm_file_<millis>.pdf".
		String cacheFileName = cacheFolder + "/campusm_file_" + System.currentTimeMillis() + "." + fileExName;
		file.setCachePath(cacheFileName);
		file.setFileIcon(fileExName);
		file.setFileMadifyTime(System.currentTimeMillis());
		file.setFileName(srcFile.getName());
		file.setFileSize((long) srcFile.length());
		// The file manager path is the chosen folder plus the original name, while the cache path
		// holds the copied bytes.
		file.setPath(currentPath + "/" + srcFile.getName());
		file.setPermission(1);

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(DataHelper.getDatabaseString("Copying.."));
        // A maximum of 100 matches the percentages that CopyFileTask publishes.
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        progressDialog.show();
		
		
		new CopyFileTask().execute(file);
	}

	private class CopyFileTask extends AsyncTask<FileData, Integer, Boolean> {

		/**
		 * Keeps the FileData handed to doInBackground, so onPostExecute can register it on the UI
		 * thread after a successful copy.
		 */
		private FileData insertFileData;

		@Override
		protected void onProgressUpdate(Integer... progress) {
			progressDialog.setProgress(progress[0]);
		}
		
		@Override
		protected Boolean doInBackground(FileData... fileData) {
			insertFileData = fileData[0];
			FileInputStream srcFileStream = null;
			FileOutputStream outFileStream = null;
			
			try {
				File srcFile = new File(srcFilePath);
				srcFileStream = new FileInputStream(srcFile);
				outFileStream = new FileOutputStream(new File(
						fileData[0].getCachePath()));

				// Float totals avoid integer division: after 1024 of 2048 bytes, 1024 / 2048 * 100
				// rounds to 50. An empty source ends the loop on its first read, so the zero size
				// is never divided by.
				float totalSize = srcFile.length();
				float totalDownloadSize = 0;
				
				byte[] buff = new byte[1024];
				int read;
				
				while ((read = srcFileStream.read(buff)) > 0) {
					outFileStream.write(buff, 0, read);
					
					totalDownloadSize += read;
					int progressValue = Math.round(totalDownloadSize / totalSize * 100);
					publishProgress(progressValue);
				}

				srcFileStream.close();
				outFileStream.close();
				
			} catch (Exception e) {
				return false;
			} finally {
				Utils.closeQuietly(srcFileStream);
				Utils.closeQuietly(outFileStream);
			}
			
			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (progressDialog != null)
				progressDialog.dismiss();
			
			if (result) {
				cmApp app = (cmApp) ImportFileViewController.this.getApplication();
				app.getFileManager().insertFileDataToFileManager(insertFileData,
						currentPath);
				// Closes this screen and starts FileViewController with FLAG_ACTIVITY_CLEAR_TOP,
				// so a running instance in the task is reused and the screens above it are
				// removed.
				ImportFileViewController.this.finish();
				Intent intent = new Intent(getApplicationContext(),
						FileViewController.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				ImportFileViewController.this.startActivity(intent);
				app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Copy");
			} else {
				new File(insertFileData.getCachePath()).delete();
				displayErrorDialogWithMessage(
						DataHelper.getDatabaseString("Error"),
						DataHelper.getDatabaseString("Unable to copy the file."));
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int selectIndex,
			long id) {
		// Descends into the tapped folder: its path becomes currentPath and its children replace
		// the list.
		FolderData selectFolderData = folderList.get(selectIndex);
		cmApp app = (cmApp) this.getApplication();
		ArrayList<FolderData> folderData = app
				.getFileManager()
				.getAllFolderByPath(selectFolderData.getPath(), null);
		folderList.clear();
		if (folderData != null) {
			folderList.addAll(folderData);
		}
		currentPath = selectFolderData.getPath();
		adapter.notifyDataSetChanged();
		updateTextViews();
	}

	@Override
	public void onBackPressed() {
		if (currentPath.equalsIgnoreCase(DEFAULT_ROOT_PATH)) {
			this.finish();
		} else {
			folderList.clear();
			cmApp app = (cmApp) this.getApplication();
			// Drops the last path segment, so "/root/a/b" becomes "/root/a"; at "/root" itself the
			// screen closes instead.
			int lastSp = currentPath.lastIndexOf("/");
			currentPath = currentPath.substring(0, lastSp);

			ArrayList<FolderData> folderData = app.getFileManager()
					.getAllFolderByPath(currentPath, null);

			if (folderData != null) {
				for (FolderData tmp : folderData) {
					folderList.add(tmp);
				}
			}

			adapter.notifyDataSetChanged();
			updateTextViews();
		}
	}

	public void displayErrorDialogWithMessage(final String title,
			final String message) {

		// A dialog still showing is dismissed first, so errorDialog holds at most one; the new
		// dialog is built on the UI thread, so callers on other threads can use this method.
		if (errorDialog != null) {
			errorDialog.dismiss();
			errorDialog = null;
		}

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				errorDialog = new AlertDialog.Builder(ImportFileViewController.this)
						.setMessage(message).setTitle(title)
						.setPositiveButton("OK", null).show();

			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.file_import, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_newfolder:
			showRenameDialog();
			break;
		case R.id.action_cancel:
			// Cancel acts like back: it goes up one folder, or closes the screen at the root.
			this.onBackPressed();
			break;
		default:
			break;
		}
		return true;
	}

}
