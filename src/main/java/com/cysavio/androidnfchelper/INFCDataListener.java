package com.cysavio.androidnfchelper;

/**
 * Notified by AndroidNFCHelper once a tag has been processed
 */
public interface INFCDataListener
{
	/**
	 * @param data the request JSON encoded as text
	 */
	void onData (String data);
}
