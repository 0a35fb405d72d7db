package com.belvilor.android.vertical_szhj.content;

import com.belvilor.android.framework.store.model.Ad;
import com.belvilor.android.framework.store.model.ScanVideo;

import java.util.List;

/**
 * A page of videos: {"datas":[...],"last_post":"...","ads":[...]}. last_post is the start of
 * the next page.
 */
public class VideosContent {

	public List<ScanVideo> datas;

	public String last_post;

	public List<Ad> ads;

	public List<Ad> getAds() {
		return ads;
	}
}
