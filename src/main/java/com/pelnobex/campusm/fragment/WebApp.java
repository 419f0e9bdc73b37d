/*
 * Shows a web app page in a WebView and connects it to the native app. onCreateView looks up the
 * page URL and an optional toolbar, and pageUrl joins the URL to the web host and adds the query
 * parameters. The WebViewClient sends special links to native handlers. Answers go back to the
 * page's JavaScript callbacks through loadData, which runs javascript: URLs. Image picking happens
 * in three steps: FragmentHolder opens a picker, the result comes back through
 * imageResultListener, and the crop page reports the finished image.
 */
package com.pelnobex.campusm.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.gson.JsonObject;
import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.GUIElement.IImagecropListener;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.util.DateHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * A web app page (page 16): AEK menu items and loadaek links. Args: "code" (the web UI component,
 * or the toolbar for loadaek), "desc", "serviceAccessId", "hasToolbar" (the menu item's toolbar
 * code or "N") and "extra_params". The page comes from app.webUIComponents ("code", "url"); a
 * toolbar from app.webUIToolbars ("code", "desc", "buttons" of {"desc", "url"}) is shown as a row
 * of buttons under it. Links to campusm:// go through ActionBroker; image picker results come back
 * through FragmentHolder's activity results and the crop page.
 */
public class WebApp extends Fragment implements PostActionBrokerInterface {
	/**
	 * Request codes for the image picker. onImagePicked reads a camera result from holder.picUri
	 * and a gallery result from the intent's data.
	 */
	private static final int REQUEST_CAMERA = 30;
	private static final int REQUEST_GALLERY = 40;

	private cmApp app;
	private Handler handler;
	private WebView webview;
	private ProgressBar pbLoading;
	private String title;

	/**
	 * Registered with FragmentHolder in onCreateView and removed in onDestroy. It reacts only to
	 * the two picker request codes, so results meant for other requesters pass through untouched.
	 */
	private final FragmentHolder.OnActivityResultListener imageResultListener = new FragmentHolder.OnActivityResultListener() {
		@Override
		public void onActiviyResult(int requestCode, int resultCode, Intent intent) {
			if (requestCode == REQUEST_CAMERA || requestCode == REQUEST_GALLERY) {
				onImagePicked(requestCode, resultCode, intent);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_webapp, container, false);
		app = (cmApp) getActivity().getApplication();
		handler = new Handler();
		pbLoading = (ProgressBar) v.findViewById(R.id.pbLoading);
		setupWebView((WebView) v.findViewById(R.id.webview));

		String code = getArguments().getString("code");
		// The title can be null here. In that case it falls back to the toolbar's "desc" further
		// down.
		title = getArguments().getString("desc");

		String url = null;
		// A component with no "url" leaves url null, which then lets the toolbar supply the page.
		HashMap<String, Object> component = findByCode(app.webUIComponents, code);
		if (component != null) {
			url = (String) component.get("url");
		}

		// The toolbar is looked up by "hasToolbar" first, then by the page's own code.
		HashMap<String, Object> toolbar = findByCode(app.webUIToolbars, getArguments().getString("hasToolbar"));
		if (toolbar == null) {
			toolbar = findByCode(app.webUIToolbars, code);
		}
		if (toolbar != null) {
			if (title == null) {
				title = (String) toolbar.get("desc");
			}
			// The toolbar's buttons are built even when a component URL exists. The first button's
			// URL is used only when there is no component. Example: no component, and buttons
			// [{desc "A", url "/a"}] makes the page load pageUrl("/a").
			String firstUrl = setupToolbar((LinearLayout) v.findViewById(R.id.llToolbar), toolbar);
			if (url == null) {
				url = firstUrl;
			}
		}

		// With neither a component nor a toolbar, the view stays blank and only a log line records
		// it.
		if (url != null) {
			webview.loadUrl(pageUrl(url));
		} else {
			Dbg.e("WEBAPP", "No web UI component or toolbar for " + code);
		}

		((FragmentHolder) getActivity()).addOnActivityResultListener(imageResultListener);
		// The hit is recorded with the title as resolved above, which may still be null.
		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, title);
		return v;
	}

	@Override
	public void onResume() {
		// The title is set again on each resume, because the action bar belongs to the activity.
		super.onResume();
		((FragmentHolder) getActivity()).getSupportActionBar().setTitle(title);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		((FragmentHolder) getActivity()).removeOnActivityResultListener(imageResultListener);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView(WebView view) {
		webview = view;
		// JavaScript must be on, because every answer to the page (credentials, images, broker
		// results) is delivered as a javascript: URL.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setDomStorageEnabled(true);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap icon) {
				pbLoading.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				pbLoading.setVisibility(View.GONE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Dbg.d("WEBAPP", "Url: " + url);
				if (url.contains("campusm://")) {
					doAction(url);
				} else if (NetworkHelper.isFileToDownload(url)) {
					NetworkHelper.downloadAndOpenFileWithURL(url, getActivity());
				} else if (url.startsWith("tel:")) {
					// removeGoHomeListener is called before each start of an outside activity,
					// here and in the mailto branch.
					app.removeGoHomeListener();
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
				} else if (MailTo.isMailTo(url)) {
					app.removeGoHomeListener();
					startActivity(Intent.createChooser(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)), "Send Email"));
				} else {
					// Pages of the web app stay in this view
					return false;
				}
				return true;
			}
		});
	}

	/**
	 * Fills the toolbar row with one button per toolbar entry and returns the first entry's URL.
	 */
	private String setupToolbar(LinearLayout llToolbar, HashMap<String, Object> toolbar) {
		// "buttons" is either a list of entries or a single map that holds one entry under
		// "button". Any other value leaves the list empty and the row hidden.
		Object buttons = toolbar.get("buttons");
		ArrayList<Object> items = new ArrayList<Object>();
		if (buttons instanceof ArrayList) {
			items = (ArrayList<Object>) buttons;
		} else if (buttons instanceof HashMap) {
			items.add(((HashMap<String, Object>) buttons).get("button"));
		}

		for (Object item : items) {
			// Each item is cast to a map. It is captured as final so the click reads its "url" at
			// tap time.
			final HashMap<String, Object> button = (HashMap<String, Object>) item;
			Button btn = new Button(getActivity());
			btn.setText((String) button.get("desc"));
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = (String) button.get("url");
					if (url.contains("campusm://")) {
						doAction(url);
					} else {
						webview.loadUrl(pageUrl(url));
					}
				}
			});
			// Width 0 with weight 1 shares the row equally: three buttons each take a third.
			llToolbar.addView(btn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		llToolbar.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
		return items.isEmpty() ? null : (String) ((HashMap<String, Object>) items.get(0)).get("url");
	}

	/**
	 * Returns null for a null list or code. Items that are not maps are skipped, and with
	 * duplicate codes the first match wins.
	 */
	private static HashMap<String, Object> findByCode(ArrayList<Object> list, String code) {
		if (list != null && code != null) {
			for (Object item : list) {
				if (item instanceof HashMap && code.equals(((HashMap<String, Object>) item).get("code"))) {
					return (HashMap<String, Object>) item;
				}
			}
		}
		return null;
	}

	/**
	 * Resolves a web app URL against the web host and adds the service access id and the extra
	 * parameters of the link that opened the page.
	 */
	private String pageUrl(String url) {
		// Any URL starting with "http" (so https too) is kept as it is. Otherwise it is joined to
		// webHost with exactly one slash: "app/x" and "/app/x" both become webHost + "/app/x".
		if (!url.startsWith("http")) {
			String webHost = app.startupData.get("webHost");
			url = webHost + (url.startsWith("/") ? "" : "/") + url;
		}
		// The parameters are built with a leading "&", which is dropped when they are attached.
		// Example: sid "7" and extra "a=1" give "&sid=7&a=1". A URL without "?" then gets
		// "?sid=7&a=1", and one that already has "?" gets "&sid=7&a=1".
		String params = "";
		if (getArguments().getString("serviceAccessId") != null) {
			params = "&sid=" + Uri.encode(getArguments().getString("serviceAccessId"));
		}
		String extra = getArguments().getString("extra_params");
		if (extra != null && extra.length() > 0) {
			params += extra.startsWith("&") ? extra : "&" + extra;
		}
		if (params.length() > 0) {
			url += (url.contains("?") ? "&" : "?") + params.substring(1);
		}
		return url;
	}

	private void doAction(String url) {
		ActionBroker actionBroker = new ActionBroker(getActivity());
		// The current URL format is parsed first and the legacy format only as a fallback. The
		// action is used without a null check after that.
		ActionBroker.ActionInstance action = actionBroker.parseUrlAction(url);
		if (action == null) {
			action = actionBroker.parseUrlActionLegacy(url);
		}
		// Credentials requests are answered here rather than by FragmentHolder. Every other action
		// passes this page, so its answer arrives through loadData.
		if (action.getType() == ActionBroker.ActionInstance.TYPE_REQUEST
				&& "credentials".equals(action.getExtras().getString("type"))) {
			sendCredentials(action.getExtras());
		} else {
			// This page gets the answers of the picker and address actions through loadData.
			((FragmentHolder) getActivity()).performAction(action, this);
		}
	}

	/**
	 * Answers campusm://request?type=credentials&callback=..&authID=..|serviceName=.. with the
	 * stored username and password, as HomeWeb does; only pages of the web host are answered.
	 */
	private void sendCredentials(Bundle request) {
		String webHost = app.startupData.get("webHost");
		// The page URL must both start with webHost and share its host. If not, the request is
		// dropped and the callback is never called.
		if (!webview.getUrl().startsWith(webHost) || !NetworkHelper.isSameHost(webview.getUrl(), webHost)) {
			return;
		}
		String authID = request.getString("authID");
		HashMap<String, String> credentials;
		// A non-empty authID selects the lookup by user id. Otherwise the lookup goes by
		// serviceName.
		if (authID != null && !authID.equals("")) {
			credentials = app.getCredentialsForServiceWithUserId(authID, getActivity());
		} else {
			credentials = app.getCredentialsForService(request.getString("serviceName"), getActivity());
		}
		JsonObject object = new JsonObject();
		// Missing credentials are sent as empty strings, so the callback still runs.
		object.addProperty("username", credentials != null ? credentials.get("username") : "");
		object.addProperty("password", credentials != null ? credentials.get("password") : "");
		// The callback name is put into the script as it stands. Example: callback "cb" runs
		// cb({"username":"u","password":"p"}).
		loadData("javascript:" + request.getString("callback") + "(" + object.toString() + ");");
	}

	/**
	 * A camera (30) or gallery (40) result for the image picker that FragmentHolder opened for
	 * this page: the picture goes to the crop page, whose result is sent to the page's callback.
	 */
	private void onImagePicked(int requestCode, int resultCode, Intent intent) {
		final FragmentHolder holder = (FragmentHolder) getActivity();
		// The callback comes from holder.imageBundle, which holds the picker's settings for this
		// request.
		final String callback = holder.imageBundle.getString(ImagePicker.TAG_EXTRA_CB);
		// Any result other than RESULT_OK, including the user backing out, calls
		// callback("cancel").
		if (resultCode != Activity.RESULT_OK) {
			loadData("javascript:" + callback + "(\"cancel\");");
			return;
		}
		Uri uri = requestCode == REQUEST_CAMERA ? holder.picUri : intent.getData();
		try {
			// A copy of the picker bundle, so the crop page gets the picker's settings plus the
			// bitmap, position and date.
			Bundle args = new Bundle(holder.imageBundle);
			args.putParcelable(ImageCropFragment.TAG_PENDING_CROP_IMAGE, MediaStore.Images.Media.getBitmap(holder.getContentResolver(), uri));

			double lat = 0;
			double lon = 0;
			// EXIF is read only from file paths. Content URIs, and photos without a GPS tag,
			// report 0, 0.
			if ("file".equals(uri.getScheme())) {
				float[] latLong = new float[2];
				if (new ExifInterface(uri.getPath()).getLatLong(latLong)) {
					lat = latLong[0];
					lon = latLong[1];
				}
			}
			args.putDouble("lat", lat);
			args.putDouble("lon", lon);
			// The date is the time of picking, not the time the photo was taken.
			args.putString("createDate", DateHelper.getTimeStamp(Calendar.getInstance()));

			ImageCropFragment crop = new ImageCropFragment();
			crop.setImageCropListener(new IImagecropListener() {
				@Override
				public void finishCroppingWithImage(byte[] data, double lat, double lon, String createDate) {
					String format = holder.imageBundle.getString(ImagePicker.TAG_EXTRA_FORMAT);
					// The MIME type is image/png only when the format mentions "png". Anything
					// else, including no format, is treated as JPEG.
					String mime = format != null && format.contains("png") ? "image/png" : "image/jpeg";
					JsonObject object = new JsonObject();
					// NO_WRAP keeps the base64 text on one line inside the javascript: URL.
					object.addProperty("image", "data:" + mime + ";base64," + Base64.encodeToString(data, Base64.NO_WRAP));
					object.addProperty("latitude", lat);
					object.addProperty("longitude", lon);
					object.addProperty("createDate", createDate);
					// The page receives callback("complete", {image, latitude, longitude,
					// createDate}).
					loadData("javascript:" + callback + "(\"complete\"," + object.toString() + ");");
				}
			});
			holder.navigate(FragmentHolder.PAGE_IMAGE_CROPPER, crop, args);
		} catch (Exception e) {
			Dbg.e("WEBAPP", "Image could not be read: " + e.getMessage());
			loadData("javascript:" + callback + "(\"cancel\");");
		}
	}

	@Override
	public void loadData(String javascriptUrl) {
		// Runs the script in the current page. ActionBroker results and this page's own answers
		// all come through here.
		webview.loadUrl(javascriptUrl);
	}

	/**
	 * Goes back in the page's history; at its start, leaves the page.
	 */
	public void onBackPressed() {
		if (webview.canGoBack()) {
			webview.goBack();
		} else {
			FragmentHolder holder = (FragmentHolder) getActivity();
			// The flag is set before the holder's back handling runs, so it is already in place
			// during that call.
			holder.setIgnoreWebViewBackRequest(true);
			holder.onBackPressed();
		}
	}

	public void correctWebViewRenderingError() {
		// Moves the view one pixel right, then 5 ms later one pixel left on the main handler. The
		// position ends where it started, but the view is drawn twice.
		webview.scrollTo(webview.getScrollX() + 1, webview.getScrollY());
		handler.postDelayed(new Runnable() {
			public void run() {
				webview.scrollTo(webview.getScrollX() - 1, webview.getScrollY());
			}
		}, 5);
	}
}
