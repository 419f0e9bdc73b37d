/*
 * Static helpers for building a location-enabled Google API client, copying and closing streams,
 * and logging heap usage.
 */
package com.pelnobex.campusm.util;

import android.content.Context;
import android.os.Debug;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.pelnobex.campusm.Dbg;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

public class Utils
{

	/**
	 * Synchronized on the class. The client is only built here; the caller still has to connect
	 * it.
	 */
	public static synchronized GoogleApiClient buildGoogleApiClient(Context context, GoogleApiClient.ConnectionCallbacks callback, GoogleApiClient.OnConnectionFailedListener failListener)
	{
		return new GoogleApiClient.Builder(context)
										.addConnectionCallbacks(callback)
										.addOnConnectionFailedListener(failListener)
										.addApi(LocationServices.API)
										.build();
	}

	public static void CopyStream(InputStream is, OutputStream os)
	{
		try
		{
			final int buffer_size = 1024;
			byte[] bytes = new byte[buffer_size];
			for(;;)
			{
				// A read can return fewer than 1024 bytes, so only count bytes are written; -1
				// ends the copy. Neither stream is closed.
				int count = is.read(bytes, 0, buffer_size);
				if(count == -1) break;
				os.write(bytes, 0, count);
			}
		}
		catch(Exception ex)
		{
			// Checked I/O failures are rethrown unchecked, so callers need no throws clause.
			throw new RuntimeException(ex);
		}
	}

	public static void closeQuietly(Closeable c)
	{
		if(c == null) return;
		try
		{
			// Any failure while closing is swallowed.
			c.close();
		}
		catch(Exception ignored)
		{
		}
	}

	public static void logHeap(Class<?> c)
	{
		// Dividing bytes by 1048576 gives MiB; e.g. 3145728 bytes prints as 3.00.
		Double allocated = Double.valueOf(Debug.getNativeHeapAllocatedSize()) / 1048576.0;
		Double available = Double.valueOf(Debug.getNativeHeapSize()) / 1048576.0;
		Double free = Double.valueOf(Debug.getNativeHeapFreeSize()) / 1048576.0;
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);

		Dbg.d("HEAP","==== LOG HEAP ====");
		Dbg.d("HEAP", "debug.heap native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free) in [" + c.getName() + "]");
		Dbg.d("HEAP", "debug.memory: allocated: " + df.format(Double.valueOf(Runtime.getRuntime().totalMemory() / 1048576.0)) + "MB of " + df.format(Double.valueOf(Runtime.getRuntime().maxMemory() / 1048576.0)) + "MB (" + df.format(Double.valueOf(Runtime.getRuntime().freeMemory() / 1048576.0)) + "MB free)");
		// Garbage collection is requested only after logging, so the logged figures show memory
		// before any collection.
		System.gc();
	}
}
