package com.belvilor.android.framework.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.utils.FileHelper;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Image cache: decoded bitmaps in memory, downloaded files on disk. The disk entry of a URL is
 * the file hashKeyForDisk(url) + ".0" in the images folder.
 */
public class ImageCache {

	private static final LruCache<String, Bitmap> mMemoryCache =
			new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					return bitmap.getRowBytes() * bitmap.getHeight();
				}
			};

	/**
	 * The disk key of a URL: the hex MD5 of it.
	 */
	public static String hashKeyForDisk(String url) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes());
			StringBuilder key = new StringBuilder();
			for (byte b : digest) {
				key.append(String.format("%02x", b & 0xff));
			}
			return key.toString();
		} catch (NoSuchAlgorithmException e) {
			return String.valueOf(url.hashCode());
		}
	}

	public static File getDiskFile(String url) {
		return new File(FileHelper.getImagesDir(), hashKeyForDisk(url) + ".0");
	}

	public static Bitmap getFromMemory(String url) {
		return mMemoryCache.get(url);
	}

	/**
	 * The image of the URL from memory, else from disk, else downloaded into the disk cache first.
	 * Blocking; null when it can't be had.
	 */
	public static Bitmap getBitmap(String url) {
		Bitmap bitmap = mMemoryCache.get(url);
		if (bitmap != null) {
			return bitmap;
		}
		File file = getDiskFile(url);
		if (!file.isFile()) {
			File tmp = new File(file.getPath() + ".tmp");
			if (!ServiceManager.getNetworkService().download(url, tmp) || !tmp.renameTo(file)) {
				return null;
			}
		}
		bitmap = BitmapFactory.decodeFile(file.getPath());
		if (bitmap != null) {
			mMemoryCache.put(url, bitmap);
		}
		return bitmap;
	}
}
