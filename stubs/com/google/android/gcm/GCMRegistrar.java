// Stand-in for Google Cloud Messaging's GCMRegistrar: no push service to reach, so nothing is
// registered remotely; register() stores a generated registration id on the device.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	private static final String PREFS = "gcm_registrar_stand_in";
	private static final String KEY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	// Every device can take part here.
	public static void checkDevice(Context context) {
	}

	// No manifest entries are needed by the stand-in.
	public static void checkManifest(Context context) {
	}

	// "" until register has been called.
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		if (getRegistrationId(context).length() == 0) {
			prefs(context).edit().putString(KEY_REG_ID, "standin-" + UUID.randomUUID()).commit();
		}
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
