/*
 * Builds a lowercase hex MD5 of the given strings joined in order, or null if hashing fails.
 */
package org.sytavik.wbpalmstar.plugin.uexmam.analytics;

import java.security.MessageDigest;

public class AnalyticsUtility {

	/**
	 * 按顺序连接各值后计算MD5
	 * 
	 * @return 小写十六进制的MD5
	 */
	public static String getMD5Code(String... values) {
		StringBuilder text = new StringBuilder();
		for (String value : values) {
			text.append(value);
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					text.toString().getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns byte -1 into 255, printed ff, and %02x pads 10 to 0a, so the
				// result is always 32 characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
