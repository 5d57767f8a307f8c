/*
 * Stores and reads three pieces of app state under fixed keys in one private SharedPreferences
 * file named by shareKey: a mobile and password pair, a rename string and a delete string. Each
 * save writes with commit, and each read returns the stored string or an empty string when the key
 * is absent.
 */
package com.belrinix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class ShareMessage {
	private static String shareKey = "chigoware_app_message";

	public static void saveMemberMessage(Context context, String mobile, String password) {
	SharedPreferences preferences = context.getSharedPreferences(shareKey, Activity.MODE_PRIVATE);
	try{
		Editor editor = preferences.edit();
		editor.putString("mobile", mobile);
		editor.putString("password", password);
		// commit writes to disk synchronously before returning, so a read right after a save sees
		// the new values.
		editor.commit();
		}catch(Exception e){
		}
	}

	public static String readShareMobile(Context context) {
		String seting = null;
		SharedPreferences preferences = context.getSharedPreferences(shareKey, Activity.MODE_PRIVATE);
		try{
			// Returns "" when nothing was saved, and null only if getString throws, for example
			// when the key holds a non-string value.
			seting= preferences.getString("mobile", "");
		}catch(Exception e){}
		return seting;
	}
	
	
	public static String readSharePassword(Context context) {
		String seting = null;
		SharedPreferences preferences = context.getSharedPreferences(shareKey, Activity.MODE_PRIVATE);
		try{
			 seting= preferences.getString("password", "");
		}catch(Exception e){}
		return seting;
	}
	
	/**
	 * Each save replaces whatever was stored under its key; passing null removes the key, so the
	 * matching read then returns "".
	 */
	public static void saveLocalRename(Context context, String str) {
		SharedPreferences preferences = context.getSharedPreferences(shareKey, Activity.MODE_PRIVATE);
	try{
		Editor editor = preferences.edit();
		editor.putString("rename_content", str);
		editor.commit();
		}catch(Exception e){
		}
	}
	
	public static String readLocalRename(Context context) {
		String seting = null;
		SharedPreferences preferences = context.getSharedPreferences(shareKey, Activity.MODE_PRIVATE);
		try{
			seting= preferences.getString("rename_content", "");
		}catch(Exception e){}
		return seting;
	}
	
	public static void saveLocalDelete(Context context, String str) {
		SharedPreferences preferences = context.getSharedPreferences(shareKey, Activity.MODE_PRIVATE);
	try{
		Editor editor = preferences.edit();
		editor.putString("delete_content", str);
		editor.commit();
		}catch(Exception e){
		}
	}
	
	public static String readLocalDelete(Context context) {
		String seting = null;
		SharedPreferences preferences = context.getSharedPreferences(shareKey, Activity.MODE_PRIVATE);
		try{
			seting= preferences.getString("delete_content", "");
		}catch(Exception e){}
		return seting;
	}
}
