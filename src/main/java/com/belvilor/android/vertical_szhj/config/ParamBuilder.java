/*
 * Wraps each name and value in a BasicNameValuePair and keeps them in one list, which getParamList
 * returns directly. Appends made later still show up in a list that was already returned.
 */
package com.belvilor.android.vertical_szhj.config;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the query parameters of a request, in the order appended.
 */
public class ParamBuilder {

	private final List<NameValuePair> mParams = new ArrayList<NameValuePair>();

	public void append(String name, String value) {
		mParams.add(new BasicNameValuePair(name, value));
	}

	public void append(String name, long value) {
		append(name, String.valueOf(value));
	}

	public List<NameValuePair> getParamList() {
		return mParams;
	}
}
