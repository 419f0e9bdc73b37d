// Stand-in for CWAC MergeAdapter: one ListAdapter over the views and adapters added to it, in the
// order they were added. An added view is one row that cannot be clicked.
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MergeAdapter extends BaseAdapter {

	private final List<Object> pieces = new ArrayList<Object>();
	private final DataSetObserver forward = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};
	// The count a list asked for when it took this adapter; types past it are not recycled, so
	// pieces may still be added after setAdapter.
	private int reportedTypeCount = -1;

	public void addView(View view) {
		pieces.add(view);
		notifyDataSetChanged();
	}

	public void addAdapter(ListAdapter adapter) {
		pieces.add(adapter);
		adapter.registerDataSetObserver(forward);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		int count = 0;
		for (Object piece : pieces) {
			count += piece instanceof View ? 1 : ((ListAdapter) piece).getCount();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		Spot spot = find(position);
		return spot.view != null ? spot.view : spot.adapter.getItem(spot.local);
	}

	@Override
	public long getItemId(int position) {
		Spot spot = find(position);
		return spot.view != null ? position : spot.adapter.getItemId(spot.local);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Spot spot = find(position);
		return spot.view != null ? spot.view : spot.adapter.getView(spot.local, convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		int count = 0;
		for (Object piece : pieces) {
			if (piece instanceof ListAdapter) {
				count += ((ListAdapter) piece).getViewTypeCount();
			}
		}
		reportedTypeCount = Math.max(count, 1);
		return reportedTypeCount;
	}

	// Each adapter's types follow those of the adapters before it; added views are never recycled.
	@Override
	public int getItemViewType(int position) {
		Spot spot = find(position);
		if (spot.view != null) {
			return IGNORE_ITEM_VIEW_TYPE;
		}
		int type = spot.adapter.getItemViewType(spot.local);
		if (type < 0) {
			return type;
		}
		for (Object before : pieces) {
			if (before == spot.adapter) {
				break;
			}
			if (before instanceof ListAdapter) {
				type += ((ListAdapter) before).getViewTypeCount();
			}
		}
		return reportedTypeCount >= 0 && type >= reportedTypeCount ? IGNORE_ITEM_VIEW_TYPE : type;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		Spot spot = find(position);
		return spot.adapter != null && spot.adapter.isEnabled(spot.local);
	}

	// The piece holding a merged position: an added view, or an adapter and the position in it.
	private static final class Spot {
		View view;
		ListAdapter adapter;
		int local;
	}

	private Spot find(int position) {
		Spot spot = new Spot();
		int start = 0;
		for (Object piece : pieces) {
			if (piece instanceof View) {
				if (position == start) {
					spot.view = (View) piece;
					return spot;
				}
				start++;
			} else {
				ListAdapter adapter = (ListAdapter) piece;
				if (position < start + adapter.getCount()) {
					spot.adapter = adapter;
					spot.local = position - start;
					return spot;
				}
				start += adapter.getCount();
			}
		}
		throw new IndexOutOfBoundsException("position " + position + " of " + start);
	}
}
