/*
 * Renders each row of a mixed list whose items are FileData or FolderData, reusing recycled row
 * views through a FileHolder kept as the view's tag. File rows get an icon looked up from the
 * static extension table, an upload marker, and a line joining a size string with the modification
 * time. Folder rows hide those extras and show a directory or moodle icon. The constructor's list
 * is the one getView reads, so callers change it in place and then notify the adapter.
 */
package com.pelnobex.campusm.filemanager;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class FileViewListAdapter extends ArrayAdapter<Object> {
	private LayoutInflater inflater;
	

	/**
	 * Same list instance given to the superclass; getView indexes it directly by position.
	 */
	private ArrayList<Object> fileDataLists = null;
	
	/**
	 * Maps lower-case extensions, plus the keys for unknown files, folders and moodle, to drawable
	 * ids; it is filled once when the class loads and shared by every instance. Lookup uses the
	 * lower-case extension, so an extension such as "PDF" matches "pdf".
	 */
	private static HashMap<String, Integer> iconTable;

	/**
	 * Key of the fallback icon; getView starts from this entry and replaces it only when the
	 * extension has its own entry.
	 */
	private static String DEFAULT_ICON_NAME = "unknow";

	static {
		
		iconTable = new HashMap<String, Integer>();
		iconTable.put("wma", R.drawable.file_audio);
		iconTable.put("3gp", R.drawable.file_audio);
		iconTable.put("aac", R.drawable.file_audio);
		iconTable.put("aiff", R.drawable.file_audio);
		iconTable.put("m4a", R.drawable.file_audio);
		iconTable.put("m4c", R.drawable.file_audio);
		iconTable.put("mp3", R.drawable.file_audio);
		iconTable.put("wav", R.drawable.file_audio);
		iconTable.put("jpeg", R.drawable.file_picture);
		iconTable.put("jpg", R.drawable.file_picture);
		iconTable.put("png", R.drawable.file_picture);
		iconTable.put("gif", R.drawable.file_picture);
		iconTable.put("doc", R.drawable.file_doc);
		iconTable.put("docx", R.drawable.file_doc);
		iconTable.put("dv", R.drawable.file_video);
		iconTable.put("h264", R.drawable.file_video);
		iconTable.put("m4e", R.drawable.file_video);
		iconTable.put("m4u", R.drawable.file_video);
		iconTable.put("m4v", R.drawable.file_video);
		iconTable.put("mov", R.drawable.file_video);
		iconTable.put("mp4", R.drawable.file_video);
		iconTable.put("xvid", R.drawable.file_video);
		iconTable.put("keynote", R.drawable.file_doc);
		iconTable.put("numbers", R.drawable.file_doc);
		iconTable.put("rtf", R.drawable.file_doc);
		iconTable.put("xls", R.drawable.file_doc);
		iconTable.put("xlsx", R.drawable.file_doc);
		iconTable.put("zip", R.drawable.file_compressed);
		iconTable.put("pdf", R.drawable.file_doc);
		iconTable.put("ppt", R.drawable.file_doc);
		iconTable.put("pptx", R.drawable.file_doc);
		iconTable.put("page", R.drawable.file_doc);
		iconTable.put("moodle", R.drawable.file_moodle);
		iconTable.put(DEFAULT_ICON_NAME, R.drawable.file_none);
		
		iconTable.put("folder", R.drawable.file_directory);
	}
	
	cmApp app;
	Context mContext;
	
	public FileViewListAdapter(Context context, int textViewResourceId,
			Activity activity, ArrayList<Object> item) {
		super(context, textViewResourceId, item);

		inflater = (LayoutInflater) activity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		fileDataLists = item;
		
		// The application object formats the modification date for file rows, with mContext passed
		// along to it.
		app = (cmApp) activity.getApplication();
		
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object tmpObject = fileDataLists.get(position);
		
		FileHolder holder;
		// Child views are inflated and looked up only for a fresh row; a recycled row already
		// carries its FileHolder as tag.
		if (convertView == null) {
			holder = new FileHolder();
			convertView = inflater.inflate(R.layout.listitem_file, null);
			holder.fileName = (TextView) convertView
					.findViewById(R.id.tvFileName);
			holder.date = (TextView) convertView.findViewById(R.id.tvDate);
			holder.icon = (ImageView) convertView.findViewById(R.id.ivIcon);
			holder.upload = (ImageView) convertView
					.findViewById(R.id.ivUpload);
			convertView.setTag(holder);
		} else {
			holder = (FileHolder) convertView.getTag();
		}
		
		if (tmpObject instanceof FileData) {
			
			FileData fileData = (FileData) tmpObject;
			
			// icon is chosen by the extension of the cached file
			int lastDot = fileData.getCachePath().lastIndexOf('.');
			String extendName = null;
			// A dot at index 0, or no dot at all, leaves extendName null, so ".hidden" gets the
			// unknown icon while "a/b/report.pdf" yields "pdf".
			if (lastDot > 0)
				extendName = fileData.getCachePath().substring(lastDot + 1).toLowerCase(Locale.ROOT);
			Integer iconResourceID = iconTable.get(DEFAULT_ICON_NAME);
			if (extendName != null) {
				Integer tmp = iconTable.get(extendName);
				if (tmp != null)
					iconResourceID = tmp;
			}
			
			if (fileData.isHasUploaded())
				holder.upload.setVisibility(View.VISIBLE);
			else
				holder.upload.setVisibility(View.GONE);

			holder.icon.setImageResource(iconResourceID);
			holder.fileName.setText(fileData.getFileName());
			String fileSizeUnit;
			// Sizes under 1 MiB show as rounded kilobytes and larger ones as megabytes with one
			// decimal: 1536 bytes gives 1.5, rounded to "2kb", and 1572864 bytes gives "1.5mb".
			if (fileData.getFileSize() < 1024 * 1024) {
				int size = Math.round((float) fileData.getFileSize() / 1024);
				fileSizeUnit = String.format("%dkb", size);
			} else {
				float size = (float) fileData.getFileSize() / (1024 * 1024);
				fileSizeUnit = String.format("%.1fmb", size);
			}
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(fileData.getFileMadifyTime());

			String date = app.getDateFormat("timeDateFormat", calendar.getTime(), mContext);
			// Folder rows hide the date view, so a recycled row must make it visible again before
			// it shows file details.
			holder.date.setVisibility(View.VISIBLE);
			holder.date.setText(fileSizeUnit + " " + date);
		} 
		if (tmpObject instanceof FolderData) {
			FolderData folder = (FolderData) tmpObject;
			holder.date.setVisibility(View.GONE);
			holder.upload.setVisibility(View.GONE);
			// A folder named "moodle" in any letter case gets the moodle icon; every other folder
			// gets the directory icon.
			if (folder.getName().compareToIgnoreCase("moodle") == 0)
				holder.icon.setImageResource(iconTable.get("moodle"));
			else
				holder.icon.setImageResource(iconTable.get("folder"));
			holder.fileName.setText(folder.getName());

		}
		return convertView;
	}
	
	/**
	 * Holds the child views found once at inflation, so later getView calls on a recycled row skip
	 * the lookups.
	 */
	private class FileHolder {
		public TextView fileName;
		public TextView date;
		public ImageView upload;
		public ImageView icon;
	}
}
