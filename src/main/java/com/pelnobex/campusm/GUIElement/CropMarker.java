package com.pelnobex.campusm.GUIElement;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Overlay of the image cropper: dims everything outside the highlight rect, so the part of the
 * image that will be cut out stays clear. It takes no touches, which go to the image below.
 */
public class CropMarker extends View {

	private Rect hightLightRect = new Rect();
	private Paint shadePaint = new Paint();

	public CropMarker(Context context) {
		super(context);
		shadePaint.setColor(0x99000000);
	}

	public CropMarker(Context context, AttributeSet attrs) {
		super(context, attrs);
		shadePaint.setColor(0x99000000);
	}

	public void setHightLightRect(Rect rect) {
		hightLightRect = new Rect(rect);
		invalidate();
	}

	public Rect getHightLightRect() {
		return hightLightRect;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		Rect r = hightLightRect;
		// above, below, left of and right of the rect
		canvas.drawRect(0, 0, w, r.top, shadePaint);
		canvas.drawRect(0, r.bottom, w, h, shadePaint);
		canvas.drawRect(0, r.top, r.left, r.bottom, shadePaint);
		canvas.drawRect(r.right, r.top, w, r.bottom, shadePaint);
	}
}
