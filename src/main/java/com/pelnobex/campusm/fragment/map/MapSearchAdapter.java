/*
 * Backs the map search list with two row kinds that build their own views; the adapter passes
 * getView and the view type on to each Item. ListItem reports type 0 and HeaderItem reports type
 * 1, which matches getViewTypeCount of 2. Because of that, the ListView hands a convertView only
 * to an item of the same type, and each getTag cast gets the holder class it expects. The static
 * inflater is shared by the static nested item classes and is set by the latest constructor call.
 */
package com.pelnobex.campusm.fragment.map;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.localSearch.cmSearchResultData;

import java.util.ArrayList;

public class MapSearchAdapter extends BaseAdapter {


    /**
     * Static so the static nested Item classes can inflate rows; each new adapter overwrites it.
     */
    private static LayoutInflater inflater = null;

    private ArrayList<Item> searchResults = null;

    public MapSearchAdapter(ArrayList<Item> searchResults, LayoutInflater inflater) {
        this.searchResults = searchResults;

        MapSearchAdapter.inflater = inflater;
    }

    /**
     * Only swaps the list reference; the caller must call notifyDataSetChanged for the ListView to
     * redraw.
     */
    public void setData(ArrayList<Item> searchResults) {
        this.searchResults = searchResults;
    }

    @Override
    public int getCount() {
        return searchResults.size();
    }

    @Override
    public Object getItem(int position) {
        return searchResults.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable across setData calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return searchResults.get(position).getView(convertView, position);
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getViewType returns (0 and 1), each of which must be below this
        // count.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return searchResults.get(position).getViewType();
    }


    public static abstract class Item {
        public abstract View getView(View convertView, int position);

        public abstract int getViewType();
    }

    public static class HeaderItem extends Item {
        String title;

        public HeaderItem(String title) {
            this.title = title;

        }

        @Override
        public View getView(View convertView, int position) {
            HeaderHolder holder;
            if (convertView == null) {

                holder = new HeaderHolder();
                convertView = inflater.inflate(R.layout.listitem_search_header, null);

                holder.title = (TextView) convertView.findViewById(R.id.tvTitle);

                ImageView icon = (ImageView) convertView.findViewById(R.id.ivIcon);
                // The header layout's icon is hidden, so a header shows only its title.
                icon.setVisibility(View.GONE);

                convertView.setTag(holder);
            } else {
                holder = (HeaderHolder) convertView.getTag();
            }

            holder.title.setText(title);

            return convertView;
        }

        @Override
        public int getViewType() {
            return 1;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        private class HeaderHolder {
            public TextView title;
        }
    }

    public static class ListItem extends Item {
        private cmSearchResultData data;

        public ListItem(cmSearchResultData data) {

            this.data = data;
        }

        @Override
        public View getView(View convertView, int position) {
            // reuse views
            ListHolder holder;
            if (convertView == null) {

                holder = new ListHolder();
                convertView = inflater.inflate(R.layout.listitem_mapitem, null);

                holder.title = (TextView) convertView.findViewById(R.id.detail);


                convertView.setTag(holder);
            } else {
                holder = (ListHolder) convertView.getTag();
            }


            // The row shows only the description; data stays reachable through getData so a tap
            // can run its actions.
            holder.title.setText(data.getDesc());

            return convertView;
        }

        @Override
        public int getViewType() {
            return 0;
        }


        public cmSearchResultData getData() {
            return data;
        }

        private class ListHolder {
            public TextView title;
        }

    }
}
