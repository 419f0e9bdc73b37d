/*
 * Shows a dialog saying that an external app is not installed, built from strings returned by
 * DataHelper.getDatabaseString with the app name put in place of %@. With no store URL the dialog
 * offers only OK. Otherwise a YES button opens the URL with an ACTION_VIEW intent.
 */
package com.pelnobex.campusm.object;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.pelnobex.campusm.util.DataHelper;

public class LaunchExternalAppHelper {

    public static final String TAG_EXTRA_PROMPT = "prompt";
    public static final String TAG_EXTRA_APP_NAME = "app_name";
    public static final String TAG_EXTRA_APP_URL = "android_app_url";
    public static final String TAG_EXTRA_ANDROID_STORE_URL = "android_store_url";

    // show redirect dialog with url support!
    public static void showRedirectDialog(final Context context, String appName, final String playStoreURL) {

        AlertDialog redirectDialog;

        // replace swaps every %@ in the string, not just the first.
        String title = DataHelper.getDatabaseString("Can't Launch %@").replace("%@", appName);
        String msg = DataHelper.getDatabaseString("%@ is not installed, do you want to download it from the App Store?").replace("%@", appName);
        String msgEmptyURL = DataHelper.getDatabaseString("%@ is not installed.").replace("%@", appName);

        String noTitle = DataHelper.getDatabaseString("NO");
        String yesTitle = DataHelper.getDatabaseString("YES");
        String okTitle = DataHelper.getDatabaseString("OK");

        // Null and empty URLs are handled alike: the dialog gets no positive button, so nothing
        // can be launched from it.
        if (playStoreURL == null || playStoreURL.length() == 0) {
            redirectDialog = new AlertDialog.Builder(context).setTitle(title).setMessage(msgEmptyURL).setNegativeButton(okTitle, null).create();
        }
        else {
            redirectDialog = new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setNegativeButton(noTitle, null).setPositiveButton(yesTitle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The URL is parsed as given and opened by whatever app handles that URI.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(playStoreURL));
                    context.startActivity(i);
                }
            }).create();
        }

        redirectDialog.show();
    }

}
