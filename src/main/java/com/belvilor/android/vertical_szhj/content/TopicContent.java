package com.belvilor.android.vertical_szhj.content;

import com.belvilor.android.framework.store.model.Topic;

import java.util.List;

/**
 * A list of topics: {"datas":[...]}.
 */
public class TopicContent {

	public List<Topic> datas;
}
