package com.pelnobex.campusm.control;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.pelnobex.campusm.cbscampus.R;

/**
 * SlidingPaneLayout that only starts a slide from touches within a limited edge width
 * and that can have sliding switched off.
 */
public class RecentsPane extends SlidingPaneLayout
{
	private boolean isSlidingEnabled = true;
	private float touchWidth = 0;
	
	public RecentsPane(Context context)
	{
		super(context);
		setDimensions(context);
	}

	public RecentsPane(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		setDimensions(context);
	}

	public RecentsPane(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		setDimensions(context);
	}
	
	/** Create the dimension data for the class */
	private void setDimensions(Context context)
	{
		// The width is in pixels, so the x comparison in onInterceptTouchEvent uses the same unit
		// as MotionEvent coordinates.
		touchWidth = context.getResources().getDimension(R.dimen.sliding_panel_touch_width);
	}
	
	/**
	 * Only down events or touches within the touch width may be intercepted; when sliding is disabled every such event is intercepted.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) 
	{
		boolean onInterceptSuperTouchEvent = false;
	
		// Non-down events starting right of the touch width are never intercepted, so children
		// keep moves and ups there; down events always reach the superclass so it can record where
		// a drag began.
		if((ev.getAction() != MotionEvent.ACTION_DOWN) && (ev.getX() > touchWidth))
		{
			return false;
		}

		try
		{
			// Exceptions from the superclass intercept are printed and treated as "do not
			// intercept" instead of escaping.
			onInterceptSuperTouchEvent = super.onInterceptTouchEvent(ev);
		}
		catch(Exception e){e.printStackTrace();}
		
		// With sliding disabled every event reaching here is intercepted, so it arrives in
		// onTouchEvent and is forwarded to the second child.
		return !isSlidingEnabled || onInterceptSuperTouchEvent;
	}
	
	/**
	 * When sliding is disabled the touch event is dispatched straight to the second child so it can handle it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) 
	{
		if(!isSlidingEnabled)
		{
			// This assumes at least two children; with fewer, getChildAt returns null and this
			// throws. The event is always reported as consumed.
			getChildAt(1).dispatchTouchEvent(ev);
			
			return true;
		}
		else 
		{
			return super.onTouchEvent(ev);
		}
	}

	/**
	 * @return the isSlidingEnabled
	 */
	public boolean isSlidingEnabled() 
	{
		return isSlidingEnabled;
	}

	/**
	 * @param isSlidingEnabled the isSlidingEnabled to set
	 */
	public void setSlidingEnabled(boolean isSlidingEnabled) 
	{
		this.isSlidingEnabled = isSlidingEnabled;
	}
	
}
