/*
 * Browses device storage so the user can choose a file to import. It starts from the "path" extra
 * when the intent has extras, and otherwise from the external storage root. A directory tap
 * relists the shared files list in place, and a file tap opens ImportFileViewController with that
 * file's absolute path. Back climbs one path segment at a time until the storage root, and the
 * action bar home button does the same.
 */
package com.pelnobex.campusm.filemanager;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;

import java.io.File;
import java.util.ArrayList;

public class SDCardFileExplorer extends ActionBarActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Read once when the class loads; onBackPressed closes the screen only when currentPath equals
	 * this path, ignoring case.
	 */
	private final static String DEFULT_PATH = Environment.getExternalStorageDirectory().getPath(); 
	private String currentPath = null;
	
	private SDCardFileListAdapter adapter;
	private ArrayList<File> files = new ArrayList<File>();
	TextView tvEmpty;
	TextView tvFilePath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getIntent().getExtras() != null) {
			currentPath = getIntent().getExtras().getString("path");
		} else {
			currentPath = DEFULT_PATH;
		}

		setContentView(R.layout.activity_file_list);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		tvEmpty = (TextView) findViewById(R.id.emptyResult);
		tvFilePath = (TextView) findViewById(R.id.tvFilePath);
		ListView fileList = (ListView) findViewById(R.id.list);

		File mfile = new File(currentPath);

		// listFiles returns null when the path cannot be listed, which reflashFileOnFileArray
		// turns into an empty list that shows the empty-result text.
		File[] list = mfile.listFiles();
		reflashFileOnFileArray(list);

		adapter = new SDCardFileListAdapter(this, -1, files);
		fileList.setAdapter(adapter);
		fileList.setOnItemClickListener(this);

		setTitle(DataHelper.getDatabaseString("Select file to import"));
		
		updateTextViews();
	}

	private void updateTextViews() {
		if (files.size() == 0)
			tvEmpty.setVisibility(View.VISIBLE);
		else
			tvEmpty.setVisibility(View.GONE);

		tvFilePath.setText(currentPath);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int selectIndex,
			long id) {

		File selectFile = files.get(selectIndex);
		if (selectFile.isDirectory()) {
			currentPath = selectFile.getAbsolutePath();
			File mfile = new File(selectFile.getAbsolutePath());

			File[] list = mfile.listFiles();
			reflashFileOnFileArray(list);
			adapter.notifyDataSetChanged();
			updateTextViews();
		} else if (selectFile.isFile()) {
			Intent i = new Intent(this, ImportFileViewController.class);
			i.putExtra("path", selectFile.getAbsolutePath());
			startActivity(i);
		}

	}

	@Override
	public  void onBackPressed() {
		if (currentPath.equalsIgnoreCase(DEFULT_PATH)) {
			this.finish();
		} else { 
			// Removes the last segment, e.g. "/storage/emulated/0/Music" becomes
			// "/storage/emulated/0".
			int lastSp = currentPath.lastIndexOf("/");
			currentPath = currentPath.substring(0, lastSp);
			
			File mfile = new File(currentPath);

			File[] list = mfile.listFiles();
			reflashFileOnFileArray(list);
			adapter.notifyDataSetChanged();
			updateTextViews();
		}

	}

	// the app's own cache folder is hidden from the listing
	public void reflashFileOnFileArray(File[] fileArray) {
		// Refills the adapter's own list in place, so callers must then call notifyDataSetChanged,
		// except in onCreate, where the adapter is created afterwards.
		files.clear();
		if(fileArray != null){
			for (File tmp : fileArray) {
				if(tmp.getName().equalsIgnoreCase("cmCacheFileDir"))
					continue;
				
				files.add(tmp);
			}
		}
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			this.onBackPressed();
			break;

		default:
			break;

		}
		return true;
	}

}
