/*
 * Receives a file sent from another app, resolves it to a filesystem path, and hands that path to
 * FileImporterDialog under the "path" argument. The intent's data URI is tried first, otherwise
 * its EXTRA_STREAM URI; content URIs are resolved through the MediaStore data column, other URIs
 * give their path directly. The activity finishes when the dialog is dismissed, after a toast when
 * a URI can't be resolved, or on any exception.
 */
package com.pelnobex.campusm.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.widget.Toast;

import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.dialog.FileImporterDialog;

@SuppressLint("InlinedApi")
public class FileInputActivity extends ActionBarActivity {


	FileImporterDialog fileImporterDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			if (getIntent()!=null) {
				String filePath;
				if (getIntent().getData() != null) {
					// A content data URI is resolved as in the EXTRA_STREAM branch; other data
					// URIs are used directly as a path.
					Uri dataUri = getIntent().getData();
					if ("content".equals(dataUri.getScheme())) {
						filePath = getRealPathFromURI(this, dataUri);
						if (filePath == null) {
							showUnsupportedError();
							return;
						}
					} else {
						filePath = dataUri.getPath();
					}

				} else {
					// With no EXTRA_STREAM or no scheme, the NullPointerException lands in the
					// catch below, which shows the app-named toast and finishes.
					Uri receivedUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
					
					if (receivedUri.getScheme().equals("file")) {
						filePath = receivedUri.getPath();
					} else if (receivedUri.getScheme().equals("content")) {
						filePath = getRealPathFromURI(this, receivedUri);
						if (filePath == null) {
							showUnsupportedError();
							return;
						}
					} else {
						showUnsupportedError();
						return;
					}
				}
				
				Bundle args = new Bundle();
				args.putString("path", filePath);
				fileImporterDialog = new FileImporterDialog();
				fileImporterDialog.setArguments(args);
				fileImporterDialog.setOnFileImportedListener(new FileImporterDialog.OnFileImportedListener() {
					
					@Override
					public void onFileImported() {
						Toast.makeText(getApplicationContext(), getString(R.string.file_imported), Toast.LENGTH_LONG).show();
					}
				});
				// Closing the dialog for any reason ends the activity.
				fileImporterDialog.setOnDismissListener(new FileImporterDialog.OnDismissListener() {
					
					@Override
					public void onDismiss() {
						finish();
					}
				});
				fileImporterDialog.show(getSupportFragmentManager(),"FILE_IMPORTER");
			}
		} catch(Exception e) {
			Toast.makeText(getApplication(), ((cmApp)getApplication()).appName + " could not import this file.", Toast.LENGTH_LONG).show();
			e.printStackTrace();
			finish();
		}
	}
	
	private void showUnsupportedError() {
		Toast.makeText(getApplicationContext(), getString(R.string.file_not_supported), Toast.LENGTH_LONG).show();
		finish();
	}
	
	/**
	 * Queries the URI for one data column and returns its value from the first row, or null if the
	 * query, the column lookup or the read throws; a null cursor or an empty result ends up there
	 * too. Both constants are the same inherited column name, so the index lookup matches the
	 * projected column on every SDK level.
	 */
	public String getRealPathFromURI(Context context, final Uri contentUri) {

		Cursor cursor = null;
		try { 
			String column = MediaStore.Images.Media.DATA;
			if (Build.VERSION.SDK_INT >= 11) {
				column = MediaStore.MediaColumns.DATA;
			}
			String[] proj = { column };
			cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// Closed on both the return and the exception path.
			if (cursor != null) cursor.close();
		}
		return null;
} 
}
