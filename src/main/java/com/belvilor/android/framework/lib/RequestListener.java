package com.belvilor.android.framework.lib;

/**
 * Told on the main thread when an asynchronous request ends.
 */
public interface RequestListener {

	/**
	 * @param status the HTTP status, 0 when no answer came
	 * @param response the body, null when there is none
	 */
	void onComplete(int status, String response);
}
