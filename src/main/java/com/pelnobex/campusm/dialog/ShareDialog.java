/*
 * Shares either a screenshot of the current screen or a message about the app, in two steps: the
 * first buttons choose what to share and reveal the second set, which chooses email or social
 * networks. The choice sets useValueType, which selects text records from app.dh. For email, the
 * subject and body are picked by value code, and for social the first record's content is used.
 * Either path ends by opening the system share chooser and posting a dismiss of this dialog.
 */
package com.pelnobex.campusm.dialog;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DataHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ShareDialog extends DialogFragment {
	private Handler handler;

	/**
	 * Records what the first step chose; the second-step buttons read it to decide between
	 * shareApp and shareScreen.
	 */
	private int useType = TYPE_APP;
	private int messageType = MESSAGE_SOCIAL;

	public static final int TYPE_APP = 0;
	public static final int TYPE_SCREEN = 1;

	public static final int MESSAGE_SOCIAL = 0;
	public static final int MESSAGE_EMAIL = 1;

	/**
	 * Values for the ARG_SKIPTO argument that jump straight to the second step with the share type
	 * already chosen.
	 */
	public static final int ARG_SKIPTO_SCREEN = 0;
	public static final int ARG_SKIPTO_APP = 1;
	public static final String ARG_SKIPTO = "skipToAction";

	private cmApp app;

	private View v;

	private Button btnShareScreen;
	private Button btnShareApp;
	private Button btnMessageSocial;
	private Button btnMessageEmail;
	/**
	 * Record type passed to app.dh.getValidValueByType, set by the second-step buttons just before
	 * sharing.
	 */
	private String useValueType = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		v = inflater.inflate(R.layout.dialog_share, null);

		app = (cmApp) getActivity().getApplication();
		handler = new Handler();
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		btnShareScreen = (Button) v.findViewById(R.id.btnShareScreen);
		btnShareScreen.setText(DataHelper.getDatabaseString(getString(R.string.share_screen)));
		btnShareScreen.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				useType = TYPE_SCREEN;
				showMessageTypeOptions();
			}
		});

		btnShareApp = (Button) v.findViewById(R.id.btnShareApp);
		btnShareApp.setText(DataHelper.getDatabaseString(getString(R.string.share_app)));
		btnShareApp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				useType = TYPE_APP;
				showMessageTypeOptions();
			}
		});

		btnMessageEmail = (Button) v.findViewById(R.id.btnMessageEmail);
		btnMessageEmail.setText(DataHelper.getDatabaseString("Via Email"));
		btnMessageEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				messageType = MESSAGE_EMAIL;
				if (useType == TYPE_APP) {
					useValueType = "EMAIL_APP";
					shareApp();
				} else {
					useValueType = "EMAIL_PAGE";
					shareScreen();
				}
			}
		});

		btnMessageSocial = (Button) v.findViewById(R.id.btnMessageSocial);
		btnMessageSocial.setText(DataHelper.getDatabaseString("Via Social Networks"));
		btnMessageSocial.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				messageType = MESSAGE_SOCIAL;
				if (useType == TYPE_APP) {
					useValueType = "TWITTER_APP";
					shareApp();
				} else {
					useValueType = "TWITTER_PAGE";
					shareScreen();
				}
			}
		});

		if (getArguments() != null) {
			// A missing key gives -1, which matches neither constant, so the dialog opens on the
			// first step.
			int getSkip = getArguments().getInt(ARG_SKIPTO, -1);
			if (getSkip == ARG_SKIPTO_SCREEN) {
				useType = TYPE_SCREEN;
				showMessageTypeOptions();
			}
			if (getSkip == ARG_SKIPTO_APP) {
				useType = TYPE_APP;
				showMessageTypeOptions();
			}
		}

        app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Share with others");

		return v;
	}

	/**
	 * Swaps the first set of buttons for the email and social choices inside the inflated view.
	 */
	private void showMessageTypeOptions() {
		v.findViewById(R.id.llMessage).setVisibility(View.GONE);
		v.findViewById(R.id.llMessageType).setVisibility(View.VISIBLE);
	}

	private void shareScreen() {
		// Without a root-view bitmap nothing is shared, and the dialog stays open because the
		// dismiss is only posted inside this branch.
		if (((FragmentHolder) getActivity()).getRootViewBitmap() != null) {
			try {
				ArrayList<HashMap<String, String>> shareItems = app.dh.getValidValueByType(useValueType);
				String message = "";
				String subject = "";
				if (messageType == MESSAGE_EMAIL) {
					for (int i = 0; i < shareItems.size(); i++) {
						HashMap<String, String> shareItem = shareItems.get(i);
						// Scans every record, so the last one with each value code wins, and a
						// missing code leaves the subject or body empty.
						if (shareItem.get("valuecode").equals("EM_PAGE_SUBJECT")) {
							subject = shareItem.get("content");
						}
						if (shareItem.get("valuecode").equals("EM_PAGE_BODY")) {
							message = shareItem.get("content");
						}
					}
				} else {
					// For social sharing only the first record's content is used, and no subject
					// is set.
					if (!shareItems.isEmpty()) {
						message = shareItems.get(0).get("content");
					}
				}

				Bitmap bmp = ((FragmentHolder) getActivity()).getRootViewBitmap();
				// The JPEG is written to external storage under a name built from the app name, so
				// each share overwrites the previous one.
				String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + (app.appName + "screen.jpg");
				// write the screen capture to a temporary file
				FileOutputStream out = new FileOutputStream(filePath);
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
				out.close();
				// insertImage copies the JPEG into the media store and returns a content URI
				// string, and the intent shares that URI; this is why the file on disk can be
				// deleted right after the chooser starts.
				String path = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), filePath, app.appName + "_screen_"
						+ System.currentTimeMillis(), "Screenshot of the " + app.appName + " app.");

				Intent shareScreen = new Intent(Intent.ACTION_SEND, Uri.parse(path));
				shareScreen.setType("image/jpeg");
				shareScreen.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
				shareScreen.putExtra(Intent.EXTRA_SUBJECT, subject);
				// The stored text is HTML, so it is converted to styled text before being
				// attached.
				shareScreen.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));

				shareScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				startActivity(Intent.createChooser(shareScreen, DataHelper.getDatabaseString("Share")));
				File tempFile = new File(filePath);
				if (tempFile.delete()) {
					Dbg.d("SHARE", "Temporary file deleted.");
				} else {
					Dbg.d("SHARE", "Temporary file NOT deleted.");
				}
			} catch (Exception e) {
				Toast.makeText(getActivity(), "Could not share your screen.", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			} finally {
				// Runs after both success and failure, so the dialog always closes once a
				// screenshot has been attempted.
				handler.post(new Runnable() {

					@Override
					public void run() {
						dismiss();
					}
				});
			}
		}
	}

	private void shareApp() {
		ArrayList<HashMap<String, String>> shareItems = app.dh.getValidValueByType(useValueType);
		String message = "";
		String subject = "";
		// The email MIME type is kept for email, while social sharing switches to plain text
		// below, which changes which apps the chooser offers.
		String messageMime = "message/rfc822";
		if (messageType == MESSAGE_EMAIL) {
			for (int i = 0; i < shareItems.size(); i++) {
				HashMap<String, String> shareItem = shareItems.get(i);
				if (shareItem.get("valuecode").equals("EM_APP_SUBJECT")) {
					subject = shareItem.get("content");
				}
				if (shareItem.get("valuecode").equals("EM_APP_BODY")) {
					message = shareItem.get("content");
				}
			}
		} else {
			if (!shareItems.isEmpty()) {
				message = shareItems.get(0).get("content");
			}
			messageMime = "text/plain";
		}

		Intent shareApp = new Intent(Intent.ACTION_SEND);
		shareApp.putExtra(Intent.EXTRA_SUBJECT, subject);
		shareApp.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));
		shareApp.setType(messageMime);
		startActivity(Intent.createChooser(shareApp, DataHelper.getDatabaseString("Share")));

		handler.post(new Runnable() {

			@Override
			public void run() {
				dismiss();
			}
		});
	}

}
