package com.pelnobex.campusm.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.LruCache;
import android.widget.ImageView;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.fragment.map.CampusMapFragment;
import com.pelnobex.campusm.fragment.map.PositionDetailFragment;
import com.pelnobex.campusm.object.HttpClientGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from their URL through two caches: bitmaps in memory, and the downloaded files in
 * cmImageCacheDir on external storage (the app cache dir when there is none) named
 * String.valueOf(url.hashCode()), where the map screens also read their "XL" map images.
 * Bitmaps are decoded down to about the size given (in pixels).
 */
public class ImageLoader {

	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	};
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);

	private File cacheDir;
	private int size;
	private int placeholder;

	public ImageLoader(Context context, int size) {
		this(context, size, 0);
	}

	/** placeholder: drawable shown while the image loads (0 for none). */
	public ImageLoader(Context context, int size, int placeholder) {
		this.size = size;
		this.placeholder = placeholder;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(Environment.getExternalStorageDirectory(), "cmImageCacheDir");
		} else {
			cacheDir = context.getCacheDir();
		}
		cacheDir.mkdirs();
	}

	/**
	 * Shows the image in imageView, loading it in the background when it is not in memory. A view
	 * whose tag is set is only given the image of the URL it is tagged with (recycled list rows).
	 */
	public void DisplayImage(final String url, final Activity activity, final ImageView imageView) {
		Bitmap bitmap = memoryCache.get(url + "_" + size);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		if (placeholder != 0) imageView.setImageResource(placeholder);
		executor.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap loaded = LoadImage(url, size);
				if (loaded == null) return;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Object tag = imageView.getTag();
						if (tag == null || tag.equals(url)) imageView.setImageBitmap(loaded);
					}
				});
			}
		});
	}

	/**
	 * Returns the image at about the size given, from memory, the file cache or the network (this
	 * blocks); null if it cannot be had.
	 */
	public Bitmap LoadImage(String url, int size) {
		if (url == null || url.equals("")) return null;
		String key = url + "_" + size;
		Bitmap bitmap = memoryCache.get(key);
		if (bitmap != null) return bitmap;
		File file = getFile(url);
		if (!file.exists() && !download(url, file)) return null;
		bitmap = decodeFile(file, size);
		if (bitmap != null) memoryCache.put(key, bitmap);
		return bitmap;
	}

	public boolean isImageOnCache(String url) {
		return memoryCache.get(url + "_" + size) != null || getFile(url).exists();
	}

	public Bitmap getBitMapImage(String url) {
		return LoadImage(url, size);
	}

	/** Fetches a map pin into the cache, then has the position's map drawn again. */
	public void downloadPinImage(String url, PositionDetailFragment fragment) {
		if (download(url, getFile(url))) fragment.setupMapSection();
	}

	/** Fetches a map pin into the cache, then has the campus map's pins placed again. */
	public void downloadPinImageFromCampusmMapFragment(String url, CampusMapFragment fragment) {
		if (download(url, getFile(url))) fragment.resetupMapOnMainThread();
	}

	/** Fetches a campus map at full size into the cache, where the map screens read it (under url + "XL"). */
	public boolean cacheFullSize(String url) {
		return download(url, getFile(url + "XL"));
	}

	/** Removes the stored picture of the profile's home screen, so it is not shown out of date. */
	public void deleteHomeScreenShot(String profileId) {
		new File(cacheDir, "homeScreenShot_" + profileId).delete();
	}

	private File getFile(String url) {
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}

	/** Downloads url into file (through a temporary file, so the cache never holds a part). */
	private boolean download(String url, File file) {
		File tmp = new File(file.getPath() + "." + Thread.currentThread().getId() + ".part");
		InputStream in = null;
		OutputStream out = null;
		try {
			HttpURLConnection connection = HttpClientGenerator.getHttpURLConnection(url, "GET");
			in = HttpClientGenerator.openConnectionCheckRedirects(connection);
			out = new FileOutputStream(tmp);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			out.close();
			in.close();
			return tmp.renameTo(file);
		} catch (Exception e) {
			Dbg.e("IMAGE", "Cannot load " + url + ": " + e);
			Utils.closeQuietly(out);
			tmp.delete();
			return false;
		} finally {
			Utils.closeQuietly(out);
			Utils.closeQuietly(in);
		}
	}

	/** Decodes the file, halving its dimensions while both stay at least size. */
	private Bitmap decodeFile(File file, int size) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), bounds);
		int scale = 1;
		while (size > 0 && bounds.outWidth / (scale * 2) >= size && bounds.outHeight / (scale * 2) >= size) {
			scale *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}
}
