package com.belvilor.android.framework.parser;

import java.util.ArrayList;

/**
 * 视频某一清晰度的播放地址: 按播放顺序排列的分段地址
 */
public class VideoResolu {

	public ArrayList<String> urls;
}
