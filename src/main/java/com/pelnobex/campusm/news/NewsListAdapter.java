/*
 * Binds news feed rows, each a map with "desc" and "img", to a list. getView reuses or inflates
 * the row, sets the text and picture, and shows or hides the drag handle according to editMode.
 */
package com.pelnobex.campusm.news;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the user's news feeds (maps with "desc" and "img"); in edit mode each row shows the
 * handle by which DragSortListView lets it be dragged.
 */
public class NewsListAdapter extends ArrayAdapter<Object> {
	private final int layoutRes;
	private final Activity activity;
	private final LayoutInflater inflater;
	private final ImageLoader imageLoader;
	private boolean editMode = false;

	public NewsListAdapter(Context context, int layoutRes, Activity activity, ArrayList<Object> feeds) {
		super(context, layoutRes, feeds);
		this.layoutRes = layoutRes;
		this.activity = activity;
		this.inflater = LayoutInflater.from(context);
		this.imageLoader = new ImageLoader(activity, 50);
	}

	/**
	 * Affects only rows bound after the change. Rows already on screen update only when the list
	 * draws them again.
	 */
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows keep their old picture and tag until the code below overwrites them.
		if (convertView == null) {
			convertView = inflater.inflate(layoutRes, parent, false);
		}
		HashMap<String, Object> feed = (HashMap<String, Object>) getItem(position);

		((TextView) convertView.findViewById(R.id.desc)).setText((String) feed.get("desc"));
		ImageView feedImage = (ImageView) convertView.findViewById(R.id.img);
		if (feed.get("img") != null) {
			// The tag is set to the image URL before the load starts.
			feedImage.setTag(feed.get("img"));
			imageLoader.DisplayImage((String) feed.get("img"), activity, feedImage);
		} else {
			// A row without "img" has its picture and tag cleared, so a recycled row doesn't keep
			// another feed's image.
			feedImage.setTag("");
			feedImage.setImageDrawable(null);
		}
		convertView.findViewById(R.id.drag_handle).setVisibility(editMode ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
