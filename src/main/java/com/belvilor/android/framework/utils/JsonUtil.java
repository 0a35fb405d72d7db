/*
 * Converts JSON text to and from objects through one shared Gson instance. Both fromJson overloads
 * end in the Type one, which turns blank input and parse errors into null.
 */
package com.belvilor.android.framework.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * JSON through Gson; reading bad or empty text gives null.
 */
public class JsonUtil {

	private static final Gson mGson = new Gson();

	public static <T> T fromJson(String json, Class<T> cls) {
		return fromJson(json, (Type) cls);
	}

	public static <T> T fromJson(String json, Type type) {
		if (StringUtil.isNull(json)) {
			return null;
		}
		try {
			return mGson.fromJson(json, type);
		} catch (JsonParseException e) {
			LogUtil.e(e);
			return null;
		}
	}

	public static String toJson(Object obj) {
		return mGson.toJson(obj);
	}
}
