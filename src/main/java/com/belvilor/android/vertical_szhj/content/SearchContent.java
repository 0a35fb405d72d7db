package com.belvilor.android.vertical_szhj.content;

import com.belvilor.android.framework.store.model.Ad;
import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.framework.store.model.Video;

import java.util.List;

/**
 * A page of search results: {"datas":[...],"last_pos":N,"topics":[...],"ads":[...]}. last_pos is
 * the start of the next page; topics are the topics the results fall in.
 */
public class SearchContent {

	public List<Video> datas;

	public int last_pos;

	public List<Topic> topics;

	public List<Ad> ads;

	public List<Ad> getAds() {
		return ads;
	}
}
