// Stand-in for DragSortListView: a ListView that, while dragging is enabled, reports a row pressed
// and released over another row as a drop from the one to the other. No floating row is drawn.
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class DragSortListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private boolean dragEnabled = true;
	private DropListener dropListener;
	private int dragFrom = INVALID_POSITION;

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragEnabled(boolean enabled) {
		dragEnabled = enabled;
		dragFrom = INVALID_POSITION;
	}

	public boolean isDragEnabled() {
		return dragEnabled;
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	// Moves the row at adapter position from to position to (headers not counted): tells the drop
	// listener, when dragging is enabled and the positions are rows and differ.
	public boolean drop(int from, int to) {
		int rows = getCount() - getHeaderViewsCount() - getFooterViewsCount();
		if (!dragEnabled || dropListener == null || from == to || from < 0 || to < 0 || from >= rows || to >= rows) {
			return false;
		}
		dropListener.drop(from, to);
		return true;
	}

	// While dragging is enabled the list takes every touch, so rows are neither clicked nor scrolled.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return dragEnabled || super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!dragEnabled) {
			return super.onTouchEvent(event);
		}
		int row = pointToPosition((int) event.getX(), (int) event.getY());
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				dragFrom = row;
				break;
			case MotionEvent.ACTION_UP:
				if (dragFrom != INVALID_POSITION && row != INVALID_POSITION) {
					drop(dragFrom - getHeaderViewsCount(), row - getHeaderViewsCount());
				}
				dragFrom = INVALID_POSITION;
				break;
			case MotionEvent.ACTION_CANCEL:
				dragFrom = INVALID_POSITION;
				break;
		}
		return true;
	}
}
