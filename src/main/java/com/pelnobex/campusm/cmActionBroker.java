package com.pelnobex.campusm;

import android.net.Uri;
import android.os.Bundle;

import java.util.Locale;

/**
 * Legacy campusm:// parser: turns a URL into the Bundle that HomeWeb.doAction reads, with
 * "action" set to the lower-cased operation (openurl, menu, pocketguide, loadaek, uniloc, message,
 * alerts, posturl, ...).
 */
public class cmActionBroker {

	/**
	 * The URL must not be null, since Uri.parse is given it directly.
	 */
	public static Bundle getBundleFromURL(String url) {
		Bundle bundle = new Bundle();
		Uri uri = Uri.parse(url);
		// A URL without a host gives an empty action. Locale.US keeps the lower-casing the same on
		// every device, so "MENU" always becomes "menu".
		String action = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.US);

		bundle.putString("action", action);
		bundle.putString("action_desc", "");

		// Without a query string no parameters are copied, even for a known operation.
		if (uri.getQuery() == null) {
			return bundle;
		}

		// Each branch copies only the parameters it names, through putParam, which skips any that
		// is absent.
		if ("openurl".equals(action)) {
			putParam(bundle, "action_url", uri, "url");
		} else if ("posturl".equals(action)) {
			putParam(bundle, "action_url", uri, "_cm_url_");
		} else if ("menu".equals(action)) {
			putParam(bundle, "action_menucode", uri, "menucode");
		} else if ("pocketguide".equals(action)) {
			putParam(bundle, "action_menucode", uri, "menu_code");
			putParam(bundle, "action_pg_code", uri, "pg_code");
		} else if ("loadaek".equals(action)) {
			putParam(bundle, "action_toolbar", uri, "toolbar");
			putParam(bundle, "action_sid", uri, "sid");

			// Every other parameter except the screen is handed on to the web app.
			StringBuilder extra = new StringBuilder();
			for (String pair : uri.getEncodedQuery().split("&")) {
				int eq = pair.indexOf('=');
				String name = Uri.decode(eq < 0 ? pair : pair.substring(0, eq));
				if (!name.equals("toolbar") && !name.equals("sid") && !name.equals("screen")) {
					if (extra.length() > 0) {
						extra.append("&");
					}
					extra.append(pair);
				}
			}
			// Set even when nothing is left, as an empty string.
			bundle.putString("action_extra_params", extra.toString());
		} else if ("uniloc".equals(action)) {
			putParam(bundle, "posCode", uri, "posCode");
		} else if ("message".equals(action)) {
			putParam(bundle, "action_type", uri, "type");
			putParam(bundle, "action_setState", uri, "setState");
		} else if ("alerts".equals(action)) {
			putParam(bundle, "selectedAlert", uri, "selectIndex");
		}

		return bundle;
	}

	/**
	 * getQueryParameter decodes the value; a parameter that is not present leaves the key unset
	 * rather than empty.
	 */
	private static void putParam(Bundle bundle, String key, Uri uri, String param) {
		String value = uri.getQueryParameter(param);
		if (value != null) {
			bundle.putString(key, value);
		}
	}
}
