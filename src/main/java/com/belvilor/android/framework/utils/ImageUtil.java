package com.belvilor.android.framework.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.belvilor.android.framework.image.ImageCache;
import com.belvilor.android.framework.store.model.Video;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images by URL into ImageViews through the ImageCache, off the main thread.
 */
public class ImageUtil {

	private static final String IMG_HOST = "http://img.host.example/";

	private static final ExecutorService mExecutor = Executors.newFixedThreadPool(3);

	private static final Handler mMainHandler = new Handler(Looper.getMainLooper());

	/**
	 * The thumbnail URL of a video: thumbnails/ab/cd/efg/abcdefgh.jpg for wid "abcdefgh".
	 */
	public static String getImgUrl(Video video) {
		String wid = video.wid;
		return IMG_HOST + "thumbnails/" + wid.substring(0, 2) + "/" + wid.substring(2, 4) + "/"
				+ wid.substring(4, 7) + "/" + wid + ".jpg";
	}

	public static void loadVideoImg(Video video, ImageView imageView) {
		loadImage(getImgUrl(video), imageView);
	}

	/**
	 * Shows the URL's image in the view. The view is cleared first; a view reused for another
	 * URL in the meantime is left alone.
	 */
	public static void loadImage(final String url, final ImageView imageView) {
		imageView.setTag(url);
		Bitmap cached = ImageCache.getFromMemory(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		imageView.setImageDrawable(null);
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = ImageCache.getBitmap(url);
				if (bitmap == null) {
					return;
				}
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}
}
