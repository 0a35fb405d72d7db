package com.belvilor.android.framework.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * The form parameters of a POST request.
 */
public class HttpRequester {

	private Map<String, String> mParams;

	public void setParams(Map<String, String> params) {
		mParams = params;
	}

	/**
	 * The parameters as an application/x-www-form-urlencoded body (UTF-8).
	 */
	public String getFormBody() {
		StringBuilder body = new StringBuilder();
		if (mParams != null) {
			try {
				for (Map.Entry<String, String> param : mParams.entrySet()) {
					if (body.length() > 0) {
						body.append("&");
					}
					body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append("=")
							.append(URLEncoder.encode(param.getValue(), "UTF-8"));
				}
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return body.toString();
	}
}
