package com.belvilor.android.framework.utils;

import com.belvilor.android.framework.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The app's folders and the videos stored in them. A stored video is the folder
 * &lt;dir&gt;/&lt;wid&gt;/ holding its segments 0.mp4, 1.mp4, ... in play order; it is present in
 * a dir when that folder holds at least one segment.
 */
public class FileHelper {

	private static final String SEGMENT_SUFFIX = ".mp4";

	/**
	 * The app's root folder (external files dir, or the internal one when there is no external).
	 */
	public static String getRootDirectory() {
		File root = Application.getInstance().getExternalFilesDir(null);
		if (root == null) {
			root = Application.getInstance().getFilesDir();
		}
		root.mkdirs();
		return root.getAbsolutePath();
	}

	private static String getSubDir(String name) {
		File dir = new File(getRootDirectory(), name);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public static String getImagesDir() {
		return getSubDir("images");
	}

	public static String getOfflineDir() {
		return getSubDir("offline");
	}

	public static String getPreviewDir() {
		return getSubDir("preview");
	}

	public static String getDownloadingDir() {
		return getSubDir("downloading");
	}

	/** The folder of the real (kept) downloads. */
	public static String getRealDownloadsDir() {
		return getSubDir("downloads");
	}

	/**
	 * The segments of the video stored in dir, in play order; empty when there are none.
	 */
	public static List<File> getVideoSegments(String wid, String dir) {
		List<File> segments = new ArrayList<File>();
		if (StringUtil.isNull(dir)) {
			return segments;
		}
		File[] files = new File(dir, wid).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile() && f.getName().matches("\\d+\\" + SEGMENT_SUFFIX)) {
					segments.add(f);
				}
			}
		}
		Collections.sort(segments, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				return Integer.valueOf(segmentIndex(f1)).compareTo(segmentIndex(f2));
			}
		});
		return segments;
	}

	private static int segmentIndex(File f) {
		String name = f.getName();
		return Integer.parseInt(name.substring(0, name.length() - SEGMENT_SUFFIX.length()));
	}

	private static boolean existsIn(String wid, String dir) {
		return !getVideoSegments(wid, dir).isEmpty();
	}

	/** Whether the video is stored in the offline folder. */
	public static boolean downloadOfflineVideo(String wid) {
		return existsIn(wid, getOfflineDir());
	}

	/** Whether the video is stored in the real downloads folder. */
	public static boolean downloadRealDownVideo(String wid) {
		return existsIn(wid, getRealDownloadsDir());
	}

	/** Whether the video is stored locally at all. */
	public static boolean downloadVideo(String wid) {
		return downloadRealDownVideo(wid) || downloadOfflineVideo(wid);
	}

	/**
	 * The folder (downloads first, then offline) that holds the video, or null.
	 */
	public static String getVideoExistsDir(String wid) {
		if (downloadRealDownVideo(wid)) {
			return getRealDownloadsDir();
		}
		if (downloadOfflineVideo(wid)) {
			return getOfflineDir();
		}
		return null;
	}

	/**
	 * The bytes of the locally stored video's segments, 0 when it is not stored.
	 */
	public static long getVideoLength(String wid) {
		long length = 0;
		for (File f : getVideoSegments(wid, getVideoExistsDir(wid))) {
			length += f.length();
		}
		return length;
	}

	public static void deleteVideoForDir(String wid, String dir) {
		deleteDir(new File(dir, wid).getAbsolutePath());
	}

	/**
	 * Deletes the folder and all it holds.
	 */
	public static void deleteDir(String path) {
		delete(new File(path));
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/**
	 * The bytes of all files under the folder.
	 */
	public static long getDirSize(File dir) {
		File[] children = dir.listFiles();
		if (children == null) {
			return dir.length();
		}
		long size = 0;
		for (File child : children) {
			size += getDirSize(child);
		}
		return size;
	}

	/**
	 * Bytes as text: "512B", "1.5K", "12.3M", "1.1G".
	 */
	public static String formatFileSize(long size) {
		DecimalFormat df = new DecimalFormat("0.0");
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return df.format(size / 1024d) + "K";
		} else if (size < 1024 * 1024 * 1024) {
			return df.format(size / (1024d * 1024)) + "M";
		}
		return df.format(size / (1024d * 1024 * 1024)) + "G";
	}

	/**
	 * Copies every entry of srcDir into dstDir; with deleteSrc the source entries are removed
	 * after copying (a move).
	 */
	public static void copyDir(String srcDir, String dstDir, boolean deleteSrc) {
		File[] children = new File(srcDir).listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			copyVideoFile(srcDir, dstDir, child.getName(), deleteSrc);
		}
	}

	/**
	 * Copies the video's folder from srcDir to dstDir; with deleteSrc the source is removed
	 * after copying (a move).
	 */
	public static void copyVideoFile(String srcDir, String dstDir, String wid, boolean deleteSrc) {
		File src = new File(srcDir, wid);
		if (copy(src, new File(dstDir, wid)) && deleteSrc) {
			delete(src);
		}
	}

	private static boolean copy(File src, File dst) {
		try {
			if (src.isDirectory()) {
				dst.mkdirs();
				File[] children = src.listFiles();
				for (File child : children) {
					if (!copy(child, new File(dst, child.getName()))) {
						return false;
					}
				}
				return true;
			}
			if (!src.isFile()) {
				return false;
			}
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				in.close();
				out.close();
			}
			return true;
		} catch (IOException e) {
			LogUtil.e(e);
			return false;
		}
	}
}
