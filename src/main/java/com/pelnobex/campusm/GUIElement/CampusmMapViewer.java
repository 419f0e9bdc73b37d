package com.pelnobex.campusm.GUIElement;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.pelnobex.campusm.fragment.map.ICampusMapClickListener;

/**
 * The campus map image: dragged to pan and pinched to zoom through its image Matrix. The scale
 * stays between the scale that shows the whole map and MAX_SCALE, and the map is kept on screen.
 * The start centre point (in map pixels) and the saved scale place the map when it is laid out.
 * After every change the listener gets the matrix, so the pins drawn over the map can follow.
 */
public class CampusmMapViewer extends ImageView {

	private static final float MAX_SCALE = 3f;

	private Matrix matrix = new Matrix();
	private float saveScale = 1f;
	private Point startCenterPoint;
	private ICampusMapClickListener mapClickInterface;

	private ScaleGestureDetector scaleDetector;
	private float lastX;
	private float lastY;
	private int activePointerId = -1;

	public CampusmMapViewer(Context context) {
		super(context);
		initialize(context);
	}

	public CampusmMapViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	private void initialize(Context context) {
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = Math.max(getMinScale(), Math.min(getMaxScale(), saveScale * detector.getScaleFactor()));
				float factor = scale / saveScale;
				saveScale = scale;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				updateMatrix();
				return true;
			}
		});
	}

	public void setMapClickInterface(ICampusMapClickListener mapClickInterface) {
		this.mapClickInterface = mapClickInterface;
	}

	public float getSaveScale() {
		return saveScale;
	}

	public void setSaveScale(float saveScale) {
		this.saveScale = saveScale;
		centerOnStartPoint();
	}

	public void setStartCenterPoint(Point startCenterPoint) {
		this.startCenterPoint = startCenterPoint;
		centerOnStartPoint();
	}

	/**
	 * The scale at which the whole map fits the view; 1 while the view or the image has no size.
	 */
	public float getMinScale() {
		Drawable d = getDrawable();
		if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return 1f;
		}
		return Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
	}

	public float getMaxScale() {
		return Math.max(MAX_SCALE, getMinScale());
	}

	public void setMatrix(Matrix newMatrix) {
		matrix.set(newMatrix);
		float[] values = new float[9];
		matrix.getValues(values);
		saveScale = values[Matrix.MSCALE_X];
		updateMatrix();
	}

	/**
	 * Pans so that the w by h item at (x, y), in map coordinates at the current scale, sits in the
	 * middle of the view.
	 */
	public void panToCurrentLocation(int x, int y, int w, int h) {
		float[] values = new float[9];
		matrix.getValues(values);
		matrix.postTranslate(getWidth() / 2f - (x + w / 2f) - values[Matrix.MTRANS_X],
				getHeight() / 2f - (y + h / 2f) - values[Matrix.MTRANS_Y]);
		updateMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		centerOnStartPoint();
	}

	/**
	 * Puts the start point (the middle of the map when none is set) in the middle of the view at
	 * the saved scale; waits until the view and the image have a size.
	 */
	private void centerOnStartPoint() {
		Drawable d = getDrawable();
		if (d == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		saveScale = Math.max(getMinScale(), Math.min(getMaxScale(), saveScale));
		float cx = startCenterPoint != null ? startCenterPoint.x : d.getIntrinsicWidth() / 2f;
		float cy = startCenterPoint != null ? startCenterPoint.y : d.getIntrinsicHeight() / 2f;
		matrix.setScale(saveScale, saveScale);
		matrix.postTranslate(getWidth() / 2f - cx * saveScale, getHeight() / 2f - cy * saveScale);
		updateMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			activePointerId = event.getPointerId(0);
			break;
		case MotionEvent.ACTION_MOVE:
			int index = event.findPointerIndex(activePointerId);
			if (index < 0) {
				break;
			}
			float x = event.getX(index);
			float y = event.getY(index);
			if (!scaleDetector.isInProgress()) {
				matrix.postTranslate(x - lastX, y - lastY);
				updateMatrix();
			}
			lastX = x;
			lastY = y;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The drag carries on with a finger that is still down.
			if (event.getPointerId(event.getActionIndex()) == activePointerId) {
				int newIndex = event.getActionIndex() == 0 ? 1 : 0;
				lastX = event.getX(newIndex);
				lastY = event.getY(newIndex);
				activePointerId = event.getPointerId(newIndex);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			activePointerId = -1;
			break;
		}
		return true;
	}

	/**
	 * Keeps the map on screen (centred along a side where it is smaller than the view), applies
	 * the matrix and tells the listener.
	 */
	private void updateMatrix() {
		Drawable d = getDrawable();
		if (d != null && getWidth() > 0 && getHeight() > 0) {
			float[] values = new float[9];
			matrix.getValues(values);
			float mapWidth = d.getIntrinsicWidth() * values[Matrix.MSCALE_X];
			float mapHeight = d.getIntrinsicHeight() * values[Matrix.MSCALE_Y];
			matrix.postTranslate(fix(values[Matrix.MTRANS_X], getWidth(), mapWidth),
					fix(values[Matrix.MTRANS_Y], getHeight(), mapHeight));
		}
		setImageMatrix(matrix);
		invalidate();
		if (mapClickInterface != null) {
			mapClickInterface.adjustPan(getImageMatrix());
		}
	}

	/**
	 * The shift that brings the map edge at trans back within a view side of the given length.
	 */
	private float fix(float trans, float viewSize, float mapSize) {
		if (mapSize <= viewSize) {
			return (viewSize - mapSize) / 2f - trans;
		}
		if (trans > 0) {
			return -trans;
		}
		if (trans + mapSize < viewSize) {
			return viewSize - mapSize - trans;
		}
		return 0;
	}
}
