package com.pelnobex.campusm.control;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.pelnobex.campusm.Dbg;

public class WebviewSwipeRefreshLayout extends SwipeRefreshLayout {

	private WebView mWebView;

	private final int yScrollBuffer = 5;
	
	public WebviewSwipeRefreshLayout(Context context) {
		super(context);
	}

	public WebviewSwipeRefreshLayout(Context context, AttributeSet attributSet) {
		super(context, attributSet);
	}

	public WebviewSwipeRefreshLayout(Context context, WebView webView) {
		super(context);
		if (!this.isInEditMode()) {
			mWebView = webView;
		}
	}

	@Override
	public boolean canChildScrollUp() {
		// When a WebView is known and scrolled past the buffer the check returns false, so the
		// child is reported as unable to scroll up; near the top the superclass decides.
		return checkScrollWithinBoundary() ? super.canChildScrollUp() : false;
	}

	// touch events are only intercepted while the scroll check passes
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Without a WebView, or with one scrolled near the top, the check returns true and the
		// superclass decides; otherwise interception is refused.
		return checkScrollWithinBoundary() ? super.onInterceptTouchEvent(event)
				: false;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// A WebView passed to the constructor takes precedence; otherwise only a first child that
		// is a WebView is adopted, and other layouts leave the field null.
		if (mWebView == null) {
			if (getChildCount() > 0) {
				if (getChildAt(0) instanceof WebView) {
					mWebView = (WebView) getChildAt(0);
				} else {
					Dbg.e("WEBVIEWSWIPE","Child at position 0 is not a WebView. Aborting.");
				}
			}
		}

	}

	public boolean checkScrollWithinBoundary() {
		if (mWebView != null)
		{
			View topmost = mWebView.getRootView();
			if (topmost != null)
			{
				Dbg.i("WEBVIEWSWIPE", "topmost wasn't null!");
				Dbg.i("WEBVIEWSWIPE", topmost.toString());
				Dbg.i("WEBVIEWSWIPE", "topmost: " + topmost.getClass().getName());
			}
			Dbg.i("WEBVIEWSWIPE", "Scroll position: " + mWebView.getScrollY());
			if (mWebView.getScrollY() > yScrollBuffer)
			{
				return false;
			}
			return true;
		}
		return true;
	}
}
