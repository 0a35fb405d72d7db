package com.belvilor.android.framework.store.model;

/**
 * An ad row of a list: a banner that downloads the advertised app.
 */
public class Ad {

	/** The advertised app's name. */
	public String app;

	public String bannerImage;

	/** "widthxheight". */
	public String bannerImageSize;

	/** Where the app's apk is downloaded from. */
	public String apkUrl;
}
