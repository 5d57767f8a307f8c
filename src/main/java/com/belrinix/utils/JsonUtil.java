/*
 * Turns a slash-and-colon key string into a Result through Gson, returning null for null or
 * unparsable input.
 */
package com.belrinix.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belrinix.base.Result;

public class JsonUtil {
	public static Result getResultObject(String key) {
		Result result = null;
		if (key == null)
			return result;
		Gson gson = null;
		try {
			key = key.replace("/", "\",\"").replace(":", "\":\"");
			key += "\"";
			// Example: "/a:1/b:2" becomes {"a":"1","b":"2"}; substring(2) drops the "," left by
			// the leading "/", so input must start with "/".
			key = "{" + key.substring(2) + "}";
			gson = new Gson();
			result = gson.fromJson(key, new TypeToken<Result>() {
			}.getType());
		} catch (Exception e) {
		}
		return result;
	}
}
