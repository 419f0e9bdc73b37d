/*
 * Runs the scan button. A click starts the ZXing scan activity in QR mode and registers a result
 * listener on the hosting FragmentHolder; when no app handles the scan intent, it offers the
 * scanner's store page instead. The listener acts only on its own request code and removes itself
 * on the first such result. On a successful result it pulls the action id out of the scanned text
 * and stores it as a recent touch point, with the current profile id and the current time, through
 * the app's RecentManager. The activity must be a FragmentHolder whose application is a cmApp,
 * since both are cast without checks.
 */
package com.pelnobex.campusm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.recent.RecentTouchPoint;
import com.pelnobex.campusm.util.DataHelper;

/**
 * Starts the ZXing scanner. FragmentHolder.onActivityResult runs the scanned code; this class
 * records the code's location reference (its "actionid") as a recent touch point of the profile.
 */
public class QRButtonActioner implements View.OnClickListener {
	private static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";
	/**
	 * Request code that touchPointRecorder matches against; results carrying any other code are
	 * left to other listeners.
	 */
	private static final int REQUEST_SCAN = 49374;
	private static final String SCANNER_STORE_URL = "https://play.google.com/store/apps/details?id=com.google.zxing.client.android";

	private final Activity activity;

	public QRButtonActioner(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(SCAN_ACTION);
		intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		try {
			// The listener is registered only after startActivityForResult returns, so a launch
			// that throws ActivityNotFoundException leaves no listener behind.
			activity.startActivityForResult(intent, REQUEST_SCAN);
			((FragmentHolder) activity).addOnActivityResultListener(touchPointRecorder);
		} catch (ActivityNotFoundException e) {
			Dbg.e("QRBUTTON", "No scanner installed");
			new AlertDialog.Builder(activity)
				.setMessage(DataHelper.getDatabaseString("A barcode scanner is needed to scan codes. Install one now?"))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SCANNER_STORE_URL)));
					}
				})
				.setNegativeButton(android.R.string.no, null)
				.show();
		}
	}

	/**
	 * One listener instance per actioner, so removeOnActivityResultListener(this) below removes
	 * exactly the instance that was added.
	 */
	private final FragmentHolder.OnActivityResultListener touchPointRecorder = new FragmentHolder.OnActivityResultListener() {
		@Override
		public void onActiviyResult(int requestCode, int resultCode, Intent intent) {
			// Other requests' results also reach this listener; it ignores them and stays
			// registered.
			if (requestCode != REQUEST_SCAN) {
				return;
			}
			((FragmentHolder) activity).removeOnActivityResultListener(this);
			// The listener is already removed at this point, so a cancelled scan or a missing
			// result intent ends the wait with nothing recorded.
			if (resultCode != Activity.RESULT_OK || intent == null) {
				return;
			}
			// A scan whose text holds no action id records nothing.
			String locRef = getActionId(intent.getStringExtra("SCAN_RESULT"));
			if (locRef != null) {
				cmApp app = (cmApp) activity.getApplication();
				RecentTouchPoint touchPoint = new RecentTouchPoint();
				touchPoint.setProfileID(app.profileId);
				touchPoint.setLocRef(locRef);
				touchPoint.setCreateDate(System.currentTimeMillis());
				app.getRecentManager().insertRecentTouchPoint(touchPoint);
			}
		}
	};

	/**
	 * The action id sits either in a path segment "actionid=X" or in the query, as
	 * ActionBroker.parseNFCQRAction reads it.
	 */
	private static String getActionId(String scanResult) {
		// Path segments are tried first, in order, and the first one that splits on '=' into
		// exactly two parts with the action-id name wins; a segment such as "a=b=c" gives three
		// parts and is skipped.
		if (scanResult == null) {
			return null;
		}
		Uri uri = Uri.parse(scanResult);
		for (String segment : uri.getPathSegments()) {
			String[] pair = segment.split("=");
			if (pair.length == 2 && pair[0].equals(ActionBroker.URL_NFCQR_ACTIONID)) {
				return pair[1];
			}
		}
		// getQueryParameter throws UnsupportedOperationException on an opaque URI such as
		// "mailto:x", so those give null instead.
		return uri.isHierarchical() ? uri.getQueryParameter(ActionBroker.URL_NFCQR_ACTIONID) : null;
	}
}
