package com.cysavio.androidnfchelper;

public class Utils
{
	/**
	 * Upper-case hex of the bytes in their order, e.g. {0xA2, 0x08} gives "A208"
	 */
	public static String bytesToHex (byte[] bytes)
	{
		StringBuilder hex = new StringBuilder();

		for (byte b : bytes)
		{
			hex.append(String.format("%02X", b));
		}

		return hex.toString();
	}
}
