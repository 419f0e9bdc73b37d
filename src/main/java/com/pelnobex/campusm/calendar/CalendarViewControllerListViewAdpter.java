/*
 * Shows a list of CalendarRootPageData entries, one row each, with only the entry's desc text in
 * the row's title view. A new row is inflated only when no view is offered for reuse; its title
 * view is cached in a CategoryHolder stored as the view's tag, and reused rows fetch it back from
 * there.
 */
package com.pelnobex.campusm.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.control.TextView;

import java.util.ArrayList;

public class CalendarViewControllerListViewAdpter extends ArrayAdapter<CalendarRootPageData> {

	private ArrayList<CalendarRootPageData> data;
    private LayoutInflater inflater;

	public CalendarViewControllerListViewAdpter(Context context,
			int resource, int textViewResourceId,
			ArrayList<CalendarRootPageData> objects) {
		super(context, resource, textViewResourceId, objects);
		 inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	     // Keeps the list that was also passed to the superclass, so data.get(position) in getView
	     // indexes the same entries the adapter counts.
	     data = objects;
	}
	
	 @Override
     public View getView(int position, View convertView, ViewGroup parent) {
           CategoryHolder holder;
           // A recycled convertView is assumed to come from this method, since its tag is cast to
           // CategoryHolder.
           if(convertView == null){
                 holder = new CategoryHolder();

                 // Inflated with a null parent, so the row is not attached to the list here.
                 convertView = inflater.inflate(R.layout.listitem_calendar_view_row, null);
                 holder.title = (TextView) convertView.findViewById(R.id.rowtitle);
                 convertView.setTag(holder);
           }else{
                 holder = (CategoryHolder)convertView.getTag();
           }
           CalendarRootPageData tmp = data.get(position);
           holder.title.setText(tmp.getDesc());
           return convertView;
     }

     public class CategoryHolder{
           public TextView title;
     }

}
