// Stand-in for ActionBar-PullToRefresh's PullToRefreshAttacher: one per activity, keeping its
// refreshable views; setRefreshing(true) starts a refresh of the views on screen, calling their
// listeners, until setRefreshComplete(). There is no pull gesture and no header is drawn.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PullToRefreshAttacher {

	public interface OnRefreshListener {
		void onRefreshStarted(View view);
	}

	// Would tell a pull gesture whether a view is ready for it; there is no gesture here, so it is
	// never asked.
	public interface ViewDelegate {
	}

	private static final Map<Activity, PullToRefreshAttacher> attachers = new HashMap<Activity, PullToRefreshAttacher>();

	// Kept per activity, and let go of when the activity is destroyed.
	public static synchronized PullToRefreshAttacher get(final Activity activity) {
		PullToRefreshAttacher attacher = attachers.get(activity);
		if (attacher == null) {
			attacher = new PullToRefreshAttacher(activity);
			attachers.put(activity, attacher);
			final Application application = activity.getApplication();
			application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
				@Override
				public void onActivityDestroyed(Activity destroyed) {
					if (destroyed == activity) {
						synchronized (PullToRefreshAttacher.class) {
							attachers.remove(activity);
						}
						application.unregisterActivityLifecycleCallbacks(this);
					}
				}

				@Override
				public void onActivityCreated(Activity a, Bundle state) {
				}

				@Override
				public void onActivityStarted(Activity a) {
				}

				@Override
				public void onActivityResumed(Activity a) {
				}

				@Override
				public void onActivityPaused(Activity a) {
				}

				@Override
				public void onActivityStopped(Activity a) {
				}

				@Override
				public void onActivitySaveInstanceState(Activity a, Bundle state) {
				}
			});
		}
		return attacher;
	}

	private final View headerView;
	private final Map<View, OnRefreshListener> refreshableViews = new LinkedHashMap<View, OnRefreshListener>();
	private boolean refreshing;

	private PullToRefreshAttacher(Activity activity) {
		// The header holds the child that the app styles, under the app's own ptr_content id.
		FrameLayout header = new FrameLayout(activity);
		View content = new FrameLayout(activity);
		content.setId(activity.getResources().getIdentifier("ptr_content", "id", activity.getPackageName()));
		header.addView(content);
		headerView = header;
	}

	public View getHeaderView() {
		return headerView;
	}

	public void addRefreshableView(View view, OnRefreshListener listener) {
		refreshableViews.put(view, listener);
	}

	public void addRefreshableView(View view, ViewDelegate delegate, OnRefreshListener listener) {
		addRefreshableView(view, listener);
	}

	public void removeRefreshableView(View view) {
		refreshableViews.remove(view);
	}

	// Starting a refresh calls the listener of each refreshable view that is on screen; one already
	// under way is left alone.
	public void setRefreshing(boolean refreshing) {
		if (!refreshing || this.refreshing) {
			this.refreshing = refreshing;
			return;
		}
		this.refreshing = true;
		for (Map.Entry<View, OnRefreshListener> entry : new ArrayList<Map.Entry<View, OnRefreshListener>>(refreshableViews.entrySet())) {
			if (entry.getKey().isShown()) {
				entry.getValue().onRefreshStarted(entry.getKey());
			}
		}
	}

	public void setRefreshComplete() {
		refreshing = false;
	}
}
