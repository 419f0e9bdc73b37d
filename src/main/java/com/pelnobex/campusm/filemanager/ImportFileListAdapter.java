/*
 * Shows FolderData rows with only a name and an icon: the moodle icon for a folder named "moodle"
 * in any case, and the directory icon otherwise. Row views are recycled through a FileHolder tag,
 * and the date and upload views are hidden once, when a row is inflated.
 */
package com.pelnobex.campusm.filemanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnobex.campusm.cbscampus.R;

import java.util.ArrayList;

public class ImportFileListAdapter extends ArrayAdapter<FolderData> {
	private LayoutInflater inflater;

	private ArrayList<FolderData> files;
	
	public ImportFileListAdapter(Context context, int textViewResourceId,
			ArrayList<FolderData> objects) {
		super(context, textViewResourceId, objects);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Same list the caller owns and mutates; the caller must call notifyDataSetChanged after
		// changing it.
		files = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FolderData tmpFile = files.get(position);
		FileHolder holder;

		if (convertView == null) {
			holder = new FileHolder();
			convertView = inflater.inflate(R.layout.listitem_file, null);
			holder.fileName = (TextView) convertView
					.findViewById(R.id.tvFileName);
			holder.date = (TextView) convertView.findViewById(R.id.tvDate);
			holder.date.setVisibility(View.GONE);
			holder.icon = (ImageView) convertView.findViewById(R.id.ivIcon);
			holder.upload = (ImageView) convertView
					.findViewById(R.id.ivUpload);
			// The date and upload views are hidden only here, and getView never shows them again,
			// so recycled rows keep them hidden.
			holder.upload.setVisibility(View.GONE);
			holder.date.setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (FileHolder) convertView.getTag();
		}


		if (tmpFile.getName().equalsIgnoreCase("moodle")) {
			holder.icon.setImageResource(R.drawable.file_moodle);
		} else {
			holder.icon.setImageResource(R.drawable.file_directory);
		}

		holder.fileName.setText(tmpFile.getName());


		return convertView;
	}

	private class FileHolder {
		public TextView fileName;
		public TextView date;
		public ImageView upload;
		public ImageView icon;
	}

}
