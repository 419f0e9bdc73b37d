/*
 * Browses device storage so the user can pick a file to import into the file manager, the dialog
 * form of SDCardFileExplorer. It starts at the external storage root and hides the app's own
 * cmCacheFileDir. A directory tap lists that directory in place and the up button climbs one
 * segment until the root; a file tap keeps the file's absolute path, closes the dialog and tells
 * the listener, which reads the path back with getSelectedFilePath.
 */
package com.pelnobex.campusm.dialog;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.filemanager.SDCardFileListAdapter;
import com.pelnobex.campusm.util.DataHelper;

import java.io.File;
import java.util.ArrayList;

public class FileBrowserDialog extends DialogFragment {

	private final String rootPath = Environment.getExternalStorageDirectory().getPath();
	private String currentPath = rootPath;
	private String selectedFilePath = null;

	private ArrayList<File> files = new ArrayList<File>();
	private SDCardFileListAdapter adapter;

	private TextView tvEmpty;
	private TextView tvFilePath;
	private Button btnParentDirectory;

	public static abstract class OnFileSelectedListener {
		public abstract void onFileSelected();
	}

	private OnFileSelectedListener onFileSelectedListener;

	public FileBrowserDialog() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Shown as a page (26) the fragment has no dialog of its own.
		if (getDialog() != null) {
			getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		View v = inflater.inflate(R.layout.activity_file_list, container, false);

		LinearLayout actionBar = (LinearLayout) v.findViewById(R.id.llDialogActionBar);
		actionBar.setVisibility(View.VISIBLE);
		TextView tvTitle = (TextView) v.findViewById(R.id.tvDialogTitle);
		tvTitle.setText(DataHelper.getDatabaseString("Select file to import"));
		Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
		btnCancel.setText(DataHelper.getDatabaseString("Cancel"));
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				close();
			}
		});

		tvEmpty = (TextView) v.findViewById(R.id.emptyResult);
		tvFilePath = (TextView) v.findViewById(R.id.tvFilePath);
		btnParentDirectory = (Button) v.findViewById(R.id.btnParentDirectory);
		btnParentDirectory.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Removes the last segment, e.g. "/storage/emulated/0/Music" becomes
				// "/storage/emulated/0".
				listDirectory(currentPath.substring(0, currentPath.lastIndexOf("/")));
			}
		});

		ListView list = (ListView) v.findViewById(R.id.list);
		adapter = new SDCardFileListAdapter(getActivity(), -1, files);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File selectFile = files.get(position);
				if (selectFile.isDirectory()) {
					listDirectory(selectFile.getAbsolutePath());
				} else if (selectFile.isFile()) {
					selectedFilePath = selectFile.getAbsolutePath();
					close();
					if (onFileSelectedListener != null) {
						onFileSelectedListener.onFileSelected();
					}
				}
			}
		});

		listDirectory(currentPath);
		return v;
	}

	/**
	 * Refills the list with the contents of path, leaving out the app's cache folder.
	 */
	private void listDirectory(String path) {
		currentPath = path;
		files.clear();
		File[] fileArray = new File(path).listFiles();
		if (fileArray != null) {
			for (File tmp : fileArray) {
				if (tmp.getName().equalsIgnoreCase("cmCacheFileDir"))
					continue;
				files.add(tmp);
			}
		}
		adapter.notifyDataSetChanged();

		tvFilePath.setText(currentPath);
		tvEmpty.setVisibility(files.size() == 0 ? View.VISIBLE : View.GONE);
		btnParentDirectory.setVisibility(currentPath.equalsIgnoreCase(rootPath) ? View.GONE : View.VISIBLE);
	}

	private void close() {
		if (getDialog() != null) {
			dismiss();
		} else {
			getActivity().onBackPressed();
		}
	}

	public void setOnFileSelectedListener(OnFileSelectedListener onFileSelectedListener) {
		this.onFileSelectedListener = onFileSelectedListener;
	}

	public String getSelectedFilePath() {
		return selectedFilePath;
	}

	@Override
	public String toString() {
		// The back-stack name FragmentHolder.removeFileImporterInstances pops.
		return "FILE_EXPORTER";
	}
}
