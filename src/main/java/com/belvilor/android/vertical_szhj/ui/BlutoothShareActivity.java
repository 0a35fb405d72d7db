/*
 * Builds one ACTION_SEND intent with the installed apk file as its stream and starts it straight
 * away. It then logs an analytics event and finishes, so the activity never shows a screen of its
 * own.
 */
package com.belvilor.android.vertical_szhj.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.share.Sharer;

import java.io.File;

/**
 * Sends the app's own apk to a nearby phone over Bluetooth, then closes; without a Bluetooth
 * sender the system chooser offers the other senders.
 */
public class BlutoothShareActivity extends Activity {

	public static void invoke(Context context) {
		context.startActivity(new Intent(context, BlutoothShareActivity.class));
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("application/vnd.android.package-archive");
		send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(getApplicationInfo().sourceDir)));
		Intent target = Intent.createChooser(send, getString(R.string.share_bluetooth));
		// The test is a substring match on the package name, and the first match wins.
		// setClassName turns send into an explicit intent, which then replaces the chooser as the
		// intent started.
		for (ResolveInfo ri : getPackageManager().queryIntentActivities(send, 0)) {
			if (ri.activityInfo.packageName.contains("bluetooth")) {
				send.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
				target = send;
				break;
			}
		}
		startActivity(target);
		Analytics.getInstance().event("sv", "target:" + Sharer.SHARE_TYPE_BLUTOOTH);
		finish();
	}
}
