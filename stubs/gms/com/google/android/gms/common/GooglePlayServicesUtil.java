// Stand-in for Google Play services (not served): only the members this app calls.
package com.google.android.gms.common;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

public class GooglePlayServicesUtil {
	public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

	/** Answers from the device: is the Play services package installed and enabled? */
	public static int isGooglePlayServicesAvailable(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					GOOGLE_PLAY_SERVICES_PACKAGE, PackageManager.GET_DISABLED_COMPONENTS);
			return info.enabled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
		} catch (PackageManager.NameNotFoundException e) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	/** An intent that opens the Play services package's store page. */
	public static PendingIntent getErrorPendingIntent(int errorCode, Context context, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + GOOGLE_PLAY_SERVICES_PACKAGE));
		return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
	}
}
