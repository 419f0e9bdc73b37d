/*
 * Builds list rows for a list of File objects, each with an icon picked from a static
 * extension-to-drawable table and the file name, plus a size-and-date line for regular files.
 * getView reuses recycled rows through a holder stored in the row's tag, so each call only binds
 * the File at the given position. Rows are read by position from the list passed to the
 * constructor, so changes to that list show once the adapter is notified.
 */
package com.pelnobex.campusm.filemanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class SDCardFileListAdapter extends ArrayAdapter<File> {

	private LayoutInflater inflater;
	private  ArrayList<File> modelList = null;
	cmApp app;
	Context context;

	/**
	 * Maps a lowercase extension to a drawable; "unknow" and "folder" are not extensions but the
	 * fallback and directory entries, looked up by those exact keys in getView.
	 */
	static private HashMap<String,Integer> iconTable = new HashMap<String,Integer>();
	static{
		//audio
		iconTable.put("wma",R.drawable.file_audio);
		iconTable.put("3gp",R.drawable.file_audio);
		iconTable.put("aac",R.drawable.file_audio);
		iconTable.put("aiff",R.drawable.file_audio);
		iconTable.put("m4a",R.drawable.file_audio);
		iconTable.put("m4c",R.drawable.file_audio);
		iconTable.put("mp3",R.drawable.file_audio);
		iconTable.put("wav",R.drawable.file_audio);
		//picture
		iconTable.put("jpeg",R.drawable.file_picture);
		iconTable.put("jpg",R.drawable.file_picture);
		iconTable.put("png",R.drawable.file_picture);
		iconTable.put("gif",R.drawable.file_picture);
		iconTable.put("doc",R.drawable.file_doc);
		iconTable.put("docx",R.drawable.file_doc);
		//video
		iconTable.put("dv",R.drawable.file_video);
		iconTable.put("h264",R.drawable.file_video);
		iconTable.put("m4e",R.drawable.file_video);
		iconTable.put("m4u",R.drawable.file_video);
		iconTable.put("m4v",R.drawable.file_video);
		iconTable.put("mov",R.drawable.file_video);
		iconTable.put("mp4",R.drawable.file_video);
		iconTable.put("xvid",R.drawable.file_video);
		//doc
		iconTable.put("keynote",R.drawable.file_doc);
		iconTable.put("numbers",R.drawable.file_doc);
		iconTable.put("rtf",R.drawable.file_doc);
		iconTable.put("xls",R.drawable.file_doc);
		iconTable.put("xlsx",R.drawable.file_doc);
		iconTable.put("zip",R.drawable.file_compressed);
		iconTable.put("pdf",R.drawable.file_doc);
		iconTable.put("ppt",R.drawable.file_doc);
		iconTable.put("pptx",R.drawable.file_doc);
		iconTable.put("page",R.drawable.file_doc);
		//moodle
		iconTable.put("moodle",R.drawable.file_moodle);
		//unknow
		iconTable.put("unknow", R.drawable.file_none);

		//directory
		iconTable.put("folder",R.drawable.file_directory);

	}
	
	/**
	 * Keeps the same list object the ArrayAdapter base gets. The application context must be a
	 * cmApp, or the cast throws ClassCastException.
	 */
	public SDCardFileListAdapter(Context context,int textViewResourceId,
			ArrayList<File> objects) {
		super(context, textViewResourceId, objects);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		modelList = objects;
		app = (cmApp) context.getApplicationContext();
		this.context = context;
	}
	
@Override
	  public View getView(int position, View convertView, ViewGroup parent) {
		FileHolder holder;
		  final File tmpFile = modelList.get(position);
		  
		  // A row is inflated only when no recycled view is passed in; the holder caches the four
		  // child views so later calls skip findViewById. The upload image is hidden only here and
		  // never shown again by this adapter, so recycled rows keep it hidden.
		  if (convertView == null) {
			holder = new FileHolder();
			convertView = inflater.inflate(R.layout.listitem_file, null);
			holder.fileName = (TextView) convertView.findViewById(R.id.tvFileName);
			holder.date     = (TextView) convertView.findViewById(R.id.tvDate);
			holder.icon		= (ImageView) convertView.findViewById(R.id.ivIcon);
			holder.upload   = (ImageView) convertView.findViewById(R.id.ivUpload);
			holder.upload.setVisibility(View.GONE);
			convertView.setTag(holder);
		  } else {
		  	holder = (FileHolder) convertView.getTag();
		  }
		
		  // A file sets icon, name and size/date text, and a directory sets icon and name and
		  // clears the date text.
		  if(tmpFile.isFile()){
			  //deal with extend name
			  String extendName = null;
			  int extendIndex = tmpFile.getPath().lastIndexOf('.');
			  // The check is > 0 rather than >= 0, so a leading dot gives no extension. For
			  // example "/sdcard/a.MP3" has its last dot at index 9 and yields "mp3", which maps
			  // to the audio icon.
			  if(extendIndex > 0)
			  {
				  // The extension is taken from the full path, so a name with no dot but a dotted
				  // parent folder yields a segment containing a slash, which matches no key and
				  // falls back to the "unknow" icon. Lookup uses the lowercase extension, so "JPG"
				  // matches "jpg".
				  extendName = tmpFile.getPath().substring(extendIndex+1).toLowerCase(Locale.ROOT);
			  }
				  
			  //deal with icon
			  Integer iconResourceID = iconTable.get("unknow");
			  if(extendName != null)
			  {
				  Integer tmp = iconTable.get(extendName);
				  if(tmp != null)
					  iconResourceID = tmp;
			  }
			  holder.icon.setImageResource(iconResourceID);

			  holder.fileName.setText(tmpFile.getName());

			  //calc size in KB or MB
			  String fileSizeUnit;
			  // Below 1 MiB the size is rounded to whole KB: 1536 bytes gives 1.5 and shows "2
			  // KB", 512 bytes shows "1 KB", and anything under 512 bytes shows "0 KB". From 1 MiB
			  // up, 1572864 bytes shows "1.5 MB", with the default locale's decimal separator.
			  if(tmpFile.length() < 1024*1024){
				  int size = Math.round(tmpFile.length()/1024f);
				  fileSizeUnit = String.format("%d KB",size);
			  }
			  else{
				  float size = tmpFile.length()/(1024*1024f);
				  fileSizeUnit = String.format("%.1f MB",size);
			  }
			  
			  //date
			   Calendar calendar = Calendar.getInstance();
			  calendar.setTimeInMillis(tmpFile.lastModified());
			  
			  // Formatted with the app's "timeDateFormat" and shown after the size, as in "2 KB "
			  // followed by the date.
			  String date = app.getDateFormat("timeDateFormat", new Date(tmpFile.lastModified()), context);
			  
			  holder.date.setText(fileSizeUnit + " "+ date);
		  }
		  
		// A path that is neither a file nor a directory runs no branch, so a recycled row keeps
		// whatever it showed before.
		if(tmpFile.isDirectory()){
			holder.icon.setImageResource(iconTable.get("folder"));
			holder.fileName.setText(tmpFile.getName());
			holder.date.setText("");
		}
		
		  return convertView;
	  }

	private class FileHolder{
		public TextView fileName ;
		public TextView date;
		public ImageView icon;
		public ImageView upload;
	}
}
