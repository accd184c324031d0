/*
 * Turns a hex string into bytes and decrypts them with RC4 under the key's UTF-8 bytes, giving
 * UTF-8 text or null on any error.
 */
package org.sytavik.wbpalmstar.plugin.uexmam.mam;

public class Rc4Encrypt {

	/**
	 * RC4解密
	 * 
	 * @param hexData 十六进制的密文
	 * @param key 密钥
	 * @return 明文
	 */
	public static String decry_RC4(String hexData, String key) {
		try {
			// Two hex digits make each byte; an odd last digit is dropped, and a non-hex pair
			// throws, giving null.
			byte[] data = new byte[hexData.length() / 2];
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) Integer.parseInt(hexData.substring(2 * i, 2 * i + 2), 16);
			}
			byte[] k = key.getBytes("UTF-8");
			int[] s = new int[256];
			for (int i = 0; i < 256; i++) {
				s[i] = i;
			}
			// The key repeats over the 256 state slots; an empty key divides by zero here and
			// yields null.
			for (int i = 0, j = 0; i < 256; i++) {
				j = (j + s[i] + (k[i % k.length] & 0xff)) & 0xff;
				int t = s[i];
				s[i] = s[j];
				s[j] = t;
			}
			// Each step swaps two state slots and XORs the data byte with the slot their sum
			// picks.
			for (int n = 0, i = 0, j = 0; n < data.length; n++) {
				i = (i + 1) & 0xff;
				j = (j + s[i]) & 0xff;
				int t = s[i];
				s[i] = s[j];
				s[j] = t;
				data[n] ^= s[(s[i] + s[j]) & 0xff];
			}
			return new String(data, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
