package com.belvilor.android.framework;

/**
 * The client's fixed settings.
 */
public class Config {

	/** Client tag carried in the request paths. */
	public static final String CLIENT_TAG = "szhj";

	public static final String PACKAGE_ID = "vertical_szhj";

	public static final String DEFAULT_DATABASE = "szhj.db";

	/** Where the recorded analytics events are posted. */
	public static final String LOG_URL = "http://log.host.example/log";

	/** Message polling interval in milliseconds. */
	public static final long POLLING_INTERVAL = 30 * 60 * 1000L;
}
