package com.pelnobex.campusm;

import android.os.Bundle;
import android.os.Handler;

import com.pelnobex.campusm.activity.FragmentHolder;

/**
 * Opened from the "New Updates Available" notification (NotificationHelper): the app's shell with
 * the Downloads page on top of the home screen.
 */
public class DownloadsNotification extends FragmentHolder {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null && getIntent().getBooleanExtra("updateNotification", false)) {
			// Posted, like FragmentHolder's launchCode, so the shell's own fragments are in place first.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					navigate(PAGE_DOWNLOADS, null);
				}
			});
		}
	}
}
