package com.belvilor.android.framework.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.widget.Toast;

import java.util.Collection;

/**
 * Small helpers shared by the screens.
 */
public class CommonUtil {

	/** The request code the voice search result comes back with. */
	public static final int REQUEST_VOICE_RECOGNITION = 1;

	public static boolean isEmpty(Collection<?> list) {
		return list == null || list.isEmpty();
	}

	public static void showToast(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}

	public static void showToast(Context context, int resId, int duration) {
		Toast.makeText(context, resId, duration).show();
	}

	/**
	 * Opens the speech recognizer; its matches come back to the activity's onActivityResult
	 * with request code 1.
	 */
	public static void startVoiceRecognition(Activity activity) {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		try {
			activity.startActivityForResult(intent, REQUEST_VOICE_RECOGNITION);
		} catch (ActivityNotFoundException e) {
			LogUtil.e(e);
		}
	}

	/**
	 * The attribute part of a listed-video report: position, offlineable, keepable and
	 * autoOffline joined by "_", e.g. "3_1_0_0".
	 */
	public static String generalVideoAttr(int position, int offline, int keep, int autoOffline) {
		return position + "_" + offline + "_" + keep + "_" + autoOffline;
	}

	/**
	 * The host of a URL, "" for none.
	 */
	public static String getUrlHost(String url) {
		if (StringUtil.isNull(url)) {
			return "";
		}
		String host = Uri.parse(url).getHost();
		return host == null ? "" : host;
	}
}
