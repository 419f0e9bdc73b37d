/*
 * Resolves a content Uri to the file path stored in the MediaStore DATA column, returning null if
 * the lookup fails.
 */
package com.pelnobex.councilm.object;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class UriHelper {

	public static String getRealPathFromURI(Context context,Uri contentUri) {
		Cursor cursor = null;
		String ret = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			// The cursor should be closed on every path, so closing is done in the finally block
			// after the read.
			cursor.moveToFirst();
			ret = cursor.getString(column_index);
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(cursor!=null)
				cursor.close();
		}
		return ret;
	}

}
