/*
 * Lowers the first hex byte of the string by two, wrapping within a byte, so "01ab" becomes
 * "ffab"; strings shorter than two characters give null.
 */
package com.belrinix.utils;

public class MacUtil {
	public static String MacChange(String str) {
		String result = null;
		if (str != null && str.length() >= 2) {
			String zhuMac = str.substring(0, 2);
			String ciMac = str.substring(2);
			int val = Integer.valueOf(zhuMac, 16);
			val = val - 2;
			zhuMac = String.format("%02x", val & 0xff);
			result = zhuMac + ciMac;
		}
		return result;
	}
}
