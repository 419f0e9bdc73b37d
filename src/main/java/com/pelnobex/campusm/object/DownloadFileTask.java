/*
 * Downloads one URL on a background thread and opens the saved file in a viewer app. onPreExecute
 * shows a progress dialog. doInBackground picks a folder and streams the response into a
 * timestamped file, publishing percentages as it goes. onPostExecute picks the MIME type from the
 * file's extension and starts a view intent, or shows an error dialog if the download or the
 * launch fails.
 */
package com.pelnobex.campusm.object;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.filemanager.FileManager;
import com.pelnobex.campusm.util.DataHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Locale;

/**
 * Downloads a document (with the cookies of the page that linked it) into cmCacheFileDir, like
 * ActionBroker's file-store download, and opens it with the app that views its type.
 */
public class DownloadFileTask extends AsyncTask<String, Integer, Boolean> {

	private Activity activity;
	private String cookies;
	private ProgressDialog progressDialog;
	private File file;

	public DownloadFileTask(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Only cookies set before execute() are sent with the request.
	 */
	public void setCookies(String cookies) {
		this.cookies = cookies;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(DataHelper.getDatabaseString("Downloading.."));
		progressDialog.setMax(100);
		progressDialog.show();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		File cacheDir;
		// Files go to the cmCacheFileDir folder on external storage when it is mounted, and to the
		// app's cache folder otherwise.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "cmCacheFileDir");
		} else {
			cacheDir = activity.getCacheDir();
		}
		cacheDir.mkdirs();
		String name = Uri.parse(params[0]).getLastPathSegment();
		// The extension is the text after the last dot of the URL's last path segment:
		// "report.pdf" gives "pdf". Without a dot it is "" and the file name ends in ".".
		String ext = (name != null && name.lastIndexOf('.') >= 0) ? name.substring(name.lastIndexOf('.') + 1) : "";
		// The millisecond timestamp keeps a new download from overwriting an earlier one.
		file = new File(cacheDir, "campusm_file_" + System.currentTimeMillis() + "." + ext);
		try {
			HttpURLConnection connection = HttpClientGenerator.getHttpURLConnection(params[0], "GET");
			if (cookies != null) connection.setRequestProperty("Cookie", cookies);
			InputStream in = HttpClientGenerator.openConnectionCheckRedirects(connection);
			try {
				// getContentLength gives -1 when the length is unknown. Progress is then never
				// published and the bar stays at 0.
				float total = connection.getContentLength();
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buf = new byte[8192];
					float done = 0;
					int n;
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
						done += n;
						// Example: 4096 of 8192 bytes publishes 50.
						if (total > 0) publishProgress(Math.round(done / total * 100));
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			return true;
		} catch (Exception e) {
			Dbg.e("DOWNLOAD", "Download of " + params[0] + " failed: " + e);
			return false;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		progressDialog.setProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// A failure to dismiss is ignored, so opening the file still goes ahead.
		try {
			progressDialog.dismiss();
		} catch (Exception e) {
		}
		if (!result) {
			showError(DataHelper.getDatabaseString("Can not find the download file."));
			return;
		}
		String path = file.getAbsolutePath();
		// The extension is lower-cased before the MIME lookup: "PDF" becomes "pdf". Unknown
		// extensions fall back to "application/" plus the extension.
		String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.UK);
		String type = FileManager.MIME_TABELE.get(ext);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), type != null ? type : "application/" + ext);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		try {
			((cmApp) activity.getApplication()).removeGoHomeListener();
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			showError(DataHelper.getDatabaseString("Can not find app to open this type of files."));
		}
	}

	private void showError(String message) {
		new AlertDialog.Builder(activity)
			.setTitle(DataHelper.getDatabaseString("Error"))
			.setMessage(message)
			.setPositiveButton(DataHelper.getDatabaseString("OK"), null)
			.show();
	}
}
