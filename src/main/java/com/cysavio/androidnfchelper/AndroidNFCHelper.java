package com.cysavio.androidnfchelper;

import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This a public class exported to be used in other projects.
 * It will help querying a MiFare UltraLight NFC tag.
 *
 */
public class AndroidNFCHelper
{
	
	/**
	 * Static and shared by every instance. setDebugMode turns on the Log.e calls guarded by it,
	 * but some errors are logged whether or not it is set.
	 */
	private static boolean DEBUG_MODE = false;
	
	private static final String TAG = "ACMENFC";
    
	/**
	 * Object used to be notified when the tag has been read
	 */
	private INFCDataListener nfcDataListener = null;
	
	/**
	 * Sizes follow the 128 bytes read by loadDataFromTag. tagData holds bytes 0..79 (pages 8..27,
	 * 20 pages of 4 bytes), tagDomainUUID holds bytes 80..111 (pages 28..35) and tagExtraData
	 * holds bytes 112..127 (pages 36..39). tagSN is set by verifytag from the tag id.
	 */
	private byte[]    tagData = new byte[80], tagSN, tagDomainUUID = new byte[32], tagExtraData = new byte[16];
	/**
	 * Once a load succeeds this stays true while the same tag is presented, so later processTagRead
	 * and processTagExtraRead calls reuse the buffers instead of reading the tag again. Another tag
	 * or a failed load clears it. The write and reset paths always reload.
	 */
	private boolean   hasCachedData = false;
	/**
	 * Shared by every operation. verifytag replaces it for each new tag, and the write and reset
	 * methods expect the connection that loadDataFromTag(true) left open.
	 */
	private NfcA 	  mNfca;
	
	/**
	 * Sent as "request_type" in the JSON passed to the listener, so the receiving side depends on
	 * these exact values.
	 */
	private static final int REQUEST_TYPE_READ        = 1;
	private static final int REQUEST_TYPE_WRITE       = 2;
	private static final int REQUEST_TYPE_RESET       = 3;
	private static final int REQUEST_TYPE_READ_EXTRA  = 4;
	private static final int REQUEST_TYPE_WRITE_EXTRA = 5;

	/**
	 * Return codes of the *WithResult methods. RESET_ERROR_NO_CONNECTION shares this number space
	 * and uses 4, so new codes must avoid 0, 1, 2, 4 and 10.
	 */
	public static final int WRITE_ERROR_SUCCESS             = 0;
	public static final int WRITE_ERROR_ON_AUTHENTICATION   = 1;
	public static final int WRITE_ERROR_IO_EXCEPTION        = 2;
	public static final int WRITE_ERROR_NAK                 = 10;
	
	public static final int RESET_ERROR_NO_CONNECTION       = 4;

	private int mLastError;
	
	/**
	 * Bit masks that can be OR-ed together into eventFlags. For example, a ticket plus minimum
	 * consumption gives 0x1 | 0x2 = 0x3.
	 */
	public static final long NFC_EVENT_FLAG_HAS_TICKET              = 0x0000000000000001l;
	public static final long NFC_EVENT_FLAG_HAS_MINIMUM_CONSUMPTION = 0x0000000000000002l;
	public static final long NFC_EVENT_FLAG_RESERVED_1              = 0x0000000000000004l;
	public static final long NFC_EVENT_FLAG_RESERVED_2              = 0x0000000000000008l;
	public static final long NFC_EVENT_FLAG_RESERVED_3              = 0x0000000000000010l;
	public static final long NFC_EVENT_FLAG_RESERVED_4              = 0x0000000000000020l;
	/**
	 * This is bit 31, kept apart from the low event bits so it can be combined with them without
	 * clashing.
	 */
	public static final long NFC_EVENT_FLAG_DO_NOT_CHANGE_FLAGS     = 0x0000000080000000l;
	
	/**
	 * The native methods nfcAuthentication and, in PrimumHostApduService, nativeApduCommandExecute
	 * come from this library. It must be loaded before either is called.
	 */
	static
    {
		System.loadLibrary("native-nfc");
    }
	
	/**
	 * Sets the object that will be notified once the NFC tag has been processed
	 * @param nfcDataListener
	 */
	public void setNfcDataListener (INFCDataListener nfcDataListener)
	{
		this.nfcDataListener = nfcDataListener;
	}
	
	/**
     * This method checks if the NFC tag is valid. It checks if it is a Mifare UltraLight NFC
     * with an NfcA interface able to transceive at least 16 bytes
     * @param detectedTag
     * @return
     */
    private boolean verifytag (Tag detectedTag)
    {
    	boolean     hasMifareUltralightInterface	= false;
    	
    	if (detectedTag == null)
    	{
    		return false;
    	}
    	
    	// The serial number is taken before any check, so tagSN reflects the last tag presented
    	// even when the tag is rejected. The buffers cached from another tag are not reused.
    	if (!Arrays.equals(tagSN, detectedTag.getId())) hasCachedData = false;
    	tagSN = detectedTag.getId();
		// Cleared so that an NfcA handle from a previous tag cannot satisfy the check below.
		mNfca = null;
    	
    	for( String tech: detectedTag.getTechList() )
    	{
    		if (tech.equals(MifareUltralight.class.getName())) 
    		{
				hasMifareUltralightInterface = true;
			}
            else if (tech.equals(NfcA.class.getName()))
            {
            	mNfca = NfcA.get(detectedTag);
            	
    			// Every read in loadDataFromTag must return 16 bytes, so a smaller transceive
    			// limit could never complete a load.
    			if (mNfca.getMaxTransceiveLength () < 16)
    			{
    				if (DEBUG_MODE) Log.e(TAG, "Buffer needs to have 16 bytes of minimum size");
    				return false;
    			}
            }
    	}
    	
    	if (!hasMifareUltralightInterface || mNfca == null)
		{
			if (DEBUG_MODE) Log.e(TAG, "Invalid tag");
			return false;
		}
    	
    	return true;
    }

	/**
	 * Sets the common JSON elements to all requests
	 * @param jsonObject the object where you would like to add the common elements
	 * @param requestType the requrest type (read=1, write=2, reset=3,...)
	 * @throws JSONException
	 */
	private void setCommonElements (JSONObject jsonObject, int requestType) throws JSONException
	{
		setCommonElements (jsonObject, requestType, false);
	}

	/**
	 * With writeExtraData set, "extra_data" replaces "card_data"; the two keys are never both
	 * present. Both requires tagSN and the data buffers to be filled already.
	 */
	private void setCommonElements (JSONObject jsonObject, int requestType, boolean writeExtraData) throws JSONException
	{
		jsonObject.put("request_type",requestType);
		jsonObject.put("serial_number", getHexSN());

		if (writeExtraData)
		{
			jsonObject.put("extra_data", getBase64ExtraData());
		}
		else
		{
			jsonObject.put("card_data", getBase64Data());
		}
	}

	/**
	 * This method adds the custom elements from addParams into jsonObject
	 * @param jsonObject the json that you would like to add a node
	 * @param addParams Map containing the new data for the new JSON nodes you would like to add
	 * @throws JSONException
	 */
	private void addExtraElements (JSONObject jsonObject, Map<String, String> addParams) throws JSONException
	{
		Iterator<String> keys = addParams.keySet().iterator();
		String           key  = "";

		while (keys.hasNext())
		{
			key = keys.next();
			jsonObject.put(key, addParams.get(key));
		}
	}

	/**
	 * This method adds the custom JSON object from additionalData into jsonObject
	 * @param jsonObject this is the target JSON object to where the data will be added
	 * @param additionalData this is the JSON that you would like to add to jsonObject
	 * @throws JSONException
	 */
	private void addExtraJsonObject (JSONObject jsonObject, JSONObject additionalData) throws JSONException
	{
		Iterator<String> keys = additionalData.keys();
		String key = "";

		while (keys.hasNext())
		{
			key = keys.next();
			jsonObject.put(key, additionalData.get(key));
		}
	}
	
	/**
	 * This method executes when a new tag has been detected in the Android Activity
	 * It will perform the READ operation
	 * Once the operation has been performed, the nfcDataListener will be called 
	 * @param detectedTag the NFC tag from your activity
	 * @return <b>true</b> operation has been performed. <b>false</b> on error
	 */
	public boolean processTagRead (Tag detectedTag)
	{
		return processTagRead (detectedTag, null, null);
	}
	
	/**
	 * This method executes when a new tag has been detected in the Android Activity
	 * It will add the parameters specified in addParams and perform the READ operation
	 * Once the operation has been performed, the nfcDataListener will be called 
	 * @param detectedTag the NFC tag from your activity
	 * @param addParams Map containing the new data for the new JSON nodes you would like to add to your request
	 * @return <b>true</b> operation has been performed. <b>false</b> on error
	 */
	public boolean processTagRead (Tag detectedTag, Map<String, String> addParams)
	{
		return processTagRead (detectedTag, addParams, null);
	}
	
	/**
	 * This method executes when a new tag has been detected in the Android Activity
	 * It will add the data specified in additionalData and perform the READ operation
	 * Once the operation has been performed, the nfcDataListener will be called 
	 * @param detectedTag the NFC tag from your activity
	 * @param additionalData JSONObject that you would like to add to your request
	 * @return <b>true</b> operation has been performed. <b>false</b> on error
	 */
	public boolean processTagRead (Tag detectedTag, JSONObject additionalData)
	{
		return processTagRead (detectedTag, null, additionalData);
	}
	
	/**
	 * This method executes when a new tag has been detected in the Android Activity
	 * It will add the parameters specified in addParams and additionalData and perform the READ operation
	 * Once the operation has been performed, the nfcDataListener will be called 
	 * @param detectedTag the NFC tag from your activity
	 * @param addParams Map containing the new data for the new JSON nodes you would like to add to your request
	 * @param additionalData JSONObject that you would like to add to your request
	 * @return <b>true</b> operation has been performed. <b>false</b> on error
	 */
	public boolean processTagRead (Tag detectedTag, Map<String, String> addParams, JSONObject additionalData)
	{
		if (!verifytag(detectedTag))
		{
			return false;
		}

		if (hasCachedData == false)
		{
			if (!loadDataFromTag())
			{
				Log.e(TAG, "Failed to read tag");
				return false;
			}
		}

		try
		{
			JSONObject json = new JSONObject ();

			setCommonElements (json, REQUEST_TYPE_READ);

			if (addParams != null && !addParams.isEmpty())
			{
				addExtraElements (json, addParams);
			}
			
			// The null and empty checks keep the helper from running for nothing. An empty
			// JSONObject would add no keys anyway.
			if (additionalData != null && additionalData.length() > 0)
			{
				addExtraJsonObject (json, additionalData);
			}

			// The listener is used without a null check, so setNfcDataListener must be called
			// first; without it the method answers false.
			nfcDataListener.onData (json.toString());
		}
		catch (Exception ignored)
		{
			return false;
		}
		
		return true;
	}

	/**
	 * This method executes when a new tag has been detected in the Android Activity
	 * It will perform the extra data READ operation
	 * Once the operation has been performed, the nfcDataListener will be called
	 * @param detectedTag the NFC tag from your activity
	 * @return <b>true</b> operation has been performed. <b>false</b> on error
	 */
	public boolean processTagExtraRead (Tag detectedTag)
	{
		return processTagExtraRead (detectedTag, null, null);
	}

	/**
	 * This method executes when a new tag has been detected in the Android Activity
	 * It will add the parameters specified in addParams and perform the extra data READ operation
	 * Once the operation has been performed, the nfcDataListener will be called
	 * @param detectedTag the NFC tag from your activity
	 * @param addParams Map containing the new data for the new JSON nodes you would like to add to your request
	 * @return <b>true</b> operation has been performed. <b>false</b> on error
	 */
	public boolean processTagExtraRead (Tag detectedTag, Map<String, String> addParams)
	{
		return processTagExtraRead (detectedTag, addParams, null);
	}

	/**
	 * This method executes when a new tag has been detected in the Android Activity
	 * It will add the data specified in additionalData and perform the extra data READ operation
	 * Once the operation has been performed, the nfcDataListener will be called
	 * @param detectedTag the NFC tag from your activity
	 * @param additionalData JSONObject that you would like to add to your request
	 * @return <b>true</b> operation has been performed. <b>false</b> on error
	 */
	public boolean processTagExtraRead (Tag detectedTag, JSONObject additionalData)
	{
		return processTagExtraRead (detectedTag, null, additionalData);
	}

	/**
	 * This method executes when a new tag has been detected in the Android Activity
	 * It will add the parameters specified in addParams and additionalData and perform the extra data READ operation
	 * Once the operation has been performed, the nfcDataListener will be called
	 * @param detectedTag the NFC tag from your activity
	 * @param addParams Map containing the new data for the new JSON nodes you would like to add to your request
	 * @param additionalData JSONObject that you would like to add to your request
	 * @return <b>true</b> operation has been performed. <b>false</b> on error
	 */
	public boolean processTagExtraRead (Tag detectedTag, Map<String, String> addParams, JSONObject additionalData)
	{
		if (!verifytag(detectedTag))
		{
			return false;
		}

		if (hasCachedData == false)
		{
			if (!loadDataFromTag())
			{
				Log.e(TAG, "Failed to read tag");
				return false;
			}
		}

		try
		{
			JSONObject json = new JSONObject ();

			setCommonElements (json, REQUEST_TYPE_READ_EXTRA, true);

			if (addParams != null && !addParams.isEmpty())
			{
				addExtraElements (json, addParams);
			}

			if (additionalData != null && additionalData.length() > 0)
			{
				addExtraJsonObject (json, additionalData);
			}

			nfcDataListener.onData (json.toString());
		}
		catch (Exception ignored)
		{
			return false;
		}

		return true;
	}

	/**
	 * This method executes when a new tag has been detected in the Android Activity
	 * It will request the WRITE operation with the data specified in newBalance and expirationDate
	 * Once the request has been built, the nfcDataListener will be called 
	 * @param detectedTag the NFC tag from your activity
	 * @param newBalance this is the balance that you want to write on the tag
	 * @param expirationDate this is the expiration date that you want to write on the tag
	 * @return <b>true</b> operation has been performed. <b>false</b> on error
	 */
	public boolean processTagWrite (Tag detectedTag, long newBalance, long expirationDate)
	{
		return processTagWrite(detectedTag, newBalance, expirationDate, null, null);
	}
	
	/**
	 * This method executes when a new tag has been detected in the Android Activity
	 * It will request the WRITE operation with the data specified in newBalance and expirationDate
	 * Once the request has been built, the nfcDataListener will be called 
	 * @param detectedTag the NFC tag from your activity
	 * @param newBalance this is the balance that you want to write on the tag
	 * @param expirationDate this is the expiration date that you want to write on the tag
	 * @param addParams Map containing the new data for the new JSON nodes you would like to add to your request
	 * @return <b>true</b> operation has been performed. <b>false</b> on error
	 */
	public boolean processTagWrite (Tag detectedTag, long newBalance, long expirationDate, Map<String, String> addParams)
	{
		return processTagWrite (detectedTag, newBalance, expirationDate, addParams, null);
	}
	
	/**
	 * This method executes when a new tag has been detected in the Android Activity
	 * It will request the WRITE operation with the data specified in newBalance and expirationDate
	 * Once the request has been built, the nfcDataListener will be called
	 * @param detectedTag the NFC tag from your activity
	 * @param newBalance this is the balance that you want to write on the tag
	 * @param expirationDate this is the expiration date that you want to write on the tag
	 * @param additionalData JSONObject that you would like to add to your request
	 * @return <b>true</b> operation has been performed. <b>false</b> on error
	 */
	public boolean processTagWrite (Tag detectedTag, long newBalance, long expirationDate, JSONObject additionalData)
	{
		return processTagWrite(detectedTag, newBalance, expirationDate, null, additionalData);
	}
	
	/**
	 * This method executes when a new tag has been detected in the Android Activity
	 * It will request the WRITE operation with the data specified in newBalance and expirationDate
	 * Once the request has been built, the nfcDataListener will be called 
	 * @param detectedTag the NFC tag from your activity
	 * @param newBalance this is the balance that you want to write on the tag
	 * @param expirationDate this is the expiration date that you want to write on the tag
	 * @param addParams Map containing the new data for the new JSON nodes you would like to add to your request
	 * @param additionalData JSONObject that you would like to add to your request
	 * @return <b>true</b> operation has been performed. <b>false</b> on error
	 */
	public boolean processTagWrite (Tag detectedTag, long newBalance, long expirationDate, Map<String, String> addParams, JSONObject additionalData)
	{
		if (!verifytag(detectedTag))
		{
			return false;
		}
		
		// this is a modification version. In this case, the data
		// in the tag MUST be updated, so no cache !!!
		if (!loadDataFromTag(true))
		{
			Log.e(TAG, "Failed to read tag");
			return false;
		}

		try
		{
			JSONObject json = new JSONObject ();
			
			setCommonElements (json, REQUEST_TYPE_WRITE);
			// The dates and balance are passed as plain longs; this class gives them no unit or
			// range.
			json.put("expiration_date", expirationDate);
			json.put("new_balance", newBalance);
			
			if (addParams != null && !addParams.isEmpty())
			{
				addExtraElements (json, addParams);
			}
			
			if (additionalData != null && additionalData.length() > 0)
			{
				addExtraJsonObject (json, additionalData);
			}			

			nfcDataListener.onData (json.toString());
		}
		catch (Exception ignored)
		{
			// No request went out, so the connection kept open for it is closed.
			try {mNfca.close();} catch (Exception closeError){}
			return false;
		}
		
		return true;
	}

	/**
	 * This method executes when a new tag has been detected in the Android Activity
	 * It will request the extra data WRITE operation with the data specified in lastChargeDate, eventFlags & ticketDate
	 * Once the request has been built, the nfcDataListener will be called
	 * @param detectedTag the NFC tag from your activity
	 * @param lastChargeDate this is the date where the last charge was executed
	 * @param eventFlags events that have happened. Use NFC_EVENT_FLAG_DO_NOT_CHANGE_FLAGS to leave the flags unchanged
	 * @param ticketDate this is the date when the event happened (only applicable when using the NFC_EVENT_FLAG_HAS_TICKET flag)
	 * @return <b>true</b> operation has been performed. <b>false</b> on error
	 */
	public boolean processTagExtraWrite (Tag detectedTag, long lastChargeDate, long eventFlags, long ticketDate)
	{
		return processTagExtraWrite(detectedTag, lastChargeDate, eventFlags, ticketDate, null, null);
	}

	/**
	 * This method executes when a new tag has been detected in the Android Activity
	 * It will request the extra data WRITE operation with the data specified in lastChargeDate, eventFlags & ticketDate
	 * Once the request has been built, the nfcDataListener will be called
	 * @param detectedTag the NFC tag from your activity
	 * @param lastChargeDate this is the date where the last charge was executed
	 * @param eventFlags events that have happened. Use NFC_EVENT_FLAG_DO_NOT_CHANGE_FLAGS to leave the flags unchanged
	 * @param ticketDate this is the date when the event happened (only applicable when using the NFC_EVENT_FLAG_HAS_TICKET flag)
	 * @param addParams Map containing the new data for the new JSON nodes you would like to add to your request
	 * @return <b>true</b> operation has been performed. <b>false</b> on error
	 */
	public boolean processTagExtraWrite (Tag detectedTag, long lastChargeDate, long eventFlags, long ticketDate, Map<String, String> addParams)
	{
		return processTagExtraWrite (detectedTag, lastChargeDate, eventFlags, ticketDate, addParams, null);
	}

	/**
	 * This method executes when a new tag has been detected in the Android Activity
	 * It will request the extra data WRITE operation with the data specified in lastChargeDate, eventFlags & ticketDate
	 * Once the request has been built, the nfcDataListener will be called
	 * @param detectedTag the NFC tag from your activity
	 * @param lastChargeDate this is the date where the last charge was executed
	 * @param eventFlags events that have happened. Use NFC_EVENT_FLAG_DO_NOT_CHANGE_FLAGS to leave the flags unchanged
	 * @param ticketDate this is the date when the event happened (only applicable when using the NFC_EVENT_FLAG_HAS_TICKET flag)
	 * @param additionalData JSONObject that you would like to add to your request
	 * @return <b>true</b> operation has been performed. <b>false</b> on error
	 */
	public boolean processTagExtraWrite (Tag detectedTag, long lastChargeDate, long eventFlags, long ticketDate, JSONObject additionalData)
	{
		return processTagExtraWrite (detectedTag, lastChargeDate, eventFlags, ticketDate, null, additionalData);
	}

	/**
	 * This method executes when a new tag has been detected in the Android Activity
	 * It will request the extra data WRITE operation with the data specified in lastChargeDate, eventFlags & ticketDate
	 * Once the request has been built, the nfcDataListener will be called
	 * @param detectedTag the NFC tag from your activity
	 * @param lastChargeDate this is the date where the last charge was executed
	 * @param eventFlags events that have happened. Use NFC_EVENT_FLAG_DO_NOT_CHANGE_FLAGS to leave the flags unchanged
	 * @param ticketDate this is the date when the event happened (only applicable when using the NFC_EVENT_FLAG_HAS_TICKET flag)
	 * @param addParams Map containing the new data for the new JSON nodes you would like to add to your request
	 * @param additionalData JSONObject that you would like to add to your request
	 * @return <b>true</b> operation has been performed. <b>false</b> on error
	 */
	public boolean processTagExtraWrite (Tag detectedTag, long lastChargeDate, long eventFlags, long ticketDate, Map<String, String> addParams, JSONObject additionalData)
	{
		if (!verifytag(detectedTag))
		{
			return false;
		}

		// this is a modification version. In this case, the data
		// in the tag MUST be updated, so no cache !!!
		if (!loadDataFromTag(true))
		{
			Log.e(TAG, "Failed to read tag");
			return false;
		}

		try
		{
			JSONObject json = new JSONObject ();

			setCommonElements (json, REQUEST_TYPE_WRITE_EXTRA, true);
			json.put("last_charge_date", lastChargeDate);
			json.put("event_flags", eventFlags);
			// ticket_date is always sent, even when eventFlags does not contain
			// NFC_EVENT_FLAG_HAS_TICKET.
			json.put("ticket_date", ticketDate);

			if (addParams != null && !addParams.isEmpty())
			{
				addExtraElements (json, addParams);
			}

			if (additionalData != null && additionalData.length() > 0)
			{
				addExtraJsonObject (json, additionalData);
			}

			nfcDataListener.onData (json.toString());
		}
		catch (Exception ignored)
		{
			// No request went out, so the connection kept open for it is closed.
			try {mNfca.close();} catch (Exception closeError){}
			return false;
		}

		return true;
	}

	/**
	 * This method executes when a new tag has been detected in the Android Activity
	 * It will request the RESET operation
	 * Once the request has been built, the nfcDataListener will be called 
	 * @param detectedTag the NFC tag from your activity
	 * @return <b>true</b> operation has been performed. <b>false</b> on error
	 */
	public boolean processTagReset (Tag detectedTag)
	{
		return processTagReset(detectedTag, null, null);
	}
	
	/**
	 * This method executes when a new tag has been detected in the Android Activity
	 * It will request the RESET operation
	 * Once the request has been built, the nfcDataListener will be called 
	 * @param detectedTag the NFC tag from your activity
	 * @param addParams Map containing the new data for the new JSON nodes you would like to add to your request
	 * @return <b>true</b> operation has been performed. <b>false</b> on error
	 */
	public boolean processTagReset (Tag detectedTag, Map<String, String> addParams)
	{
		return processTagReset (detectedTag, addParams, null);
	}
	
	/**
	 * This method executes when a new tag has been detected in the Android Activity
	 * It will request the RESET operation
	 * Once the request has been built, the nfcDataListener will be called
	 * @param detectedTag the NFC tag from your activity
	 * @param additionalData JSONObject that you would like to add to your request
	 * @return <b>true</b> operation has been performed. <b>false</b> on error
	 */
	public boolean processTagReset (Tag detectedTag, JSONObject additionalData)
	{
		return processTagReset (detectedTag, null, additionalData);
	}
	
	/**
	 * This method executes when a new tag has been detected in the Android Activity
	 * It will request the RESET operation
	 * Once the request has been built, the nfcDataListener will be called 
	 * @param detectedTag the NFC tag from your activity
	 * @param addParams Map containing the new data for the new JSON nodes you would like to add to your request
	 * @param additionalData JSONObject that you would like to add to your request
	 * @return <b>true</b> operation has been performed. <b>false</b> on error
	 */
	public boolean processTagReset (Tag detectedTag, Map<String, String> addParams, JSONObject additionalData)
	{
		if (!verifytag(detectedTag))
		{
			return false;
		}
		
		// this is a modification version. In this case, the data
		// in the tag MUST be updated, so no cache !!!
		if (!loadDataFromTag(true))
		{
			Log.e(TAG, "Failed to read tag");
			return false;
		}

		try
		{
			JSONObject json = new JSONObject ();
			
			setCommonElements (json, REQUEST_TYPE_RESET);
			
			if (addParams != null && !addParams.isEmpty())
			{
				addExtraElements (json, addParams);
			}
			
			if (additionalData != null && additionalData.length() > 0)
			{
				addExtraJsonObject (json, additionalData);
			}			

			nfcDataListener.onData (json.toString());
		}
		catch (Exception ignored)
		{
			// No request went out, so the connection kept open for it is closed.
			try {mNfca.close();} catch (Exception closeError){}
			return false;
		}
		
		return true;		
	}

	/**
	 * This method reads pages 8 to 39 of the tag (16 bytes per READ command) and closes the connection afterwards
	 * @return true if the data has been read into tagData, tagDomainUUID and tagExtraData
	 */
	private boolean loadDataFromTag ()
	{	
		return loadDataFromTag(false);
	}

	/**
	 * This method reads pages 8 to 39 of the tag (16 bytes per READ command)
	 * @param  keepConnectionOpen leaves the tag connected so that a write or reset can follow
	 * @return true if the data has been read into tagData, tagDomainUUID and tagExtraData
	 */
	private boolean loadDataFromTag (boolean keepConnectionOpen)
	{		
		// Two-byte command: the first byte is the command and the second is the start page, which
		// the loop below fills in.
		byte[] 	  sendApdu = new byte [] {(byte) 0x30, 0x00};
		// 128 bytes = 8 reads of 16 bytes each.
		byte[]    rcApdu,  dataBuffer = new byte [128];
		
		int idx;
		
		// Cleared before connecting, so after a failed load tagData is all zeros rather than the
		// previous tag's data, and no read answers from it until a load succeeds.
		for (idx = 0; idx < 80; idx++)
		{
			tagData[idx] = 0;
		}
		hasCachedData = false;
		
		try
		{
			mNfca.connect();
		}
		catch (IOException ignored)
		{
			if (DEBUG_MODE) Log.e(TAG, "Error opening tag: " + ignored.getMessage());
			return false;
		}
		
		int dataBufferIdx = 0;

		// The start page goes 8, 12, ..., 36, which is 8 reads. Each reply holds 4 pages (16
		// bytes), covering pages 8..39.
		for (idx = 8; idx < 40; idx += 4)
		{
			sendApdu[1] = (byte) idx;
			
			try
			{
				rcApdu = mNfca.transceive(sendApdu);
			}
			catch (IOException ignored)
			{
				if (DEBUG_MODE) Log.e(TAG, "IOException reading NFC tag: " + ignored.getMessage());
				try {mNfca.close();} catch (Exception closeError){}
				return false;
			}
			
			// Replies longer than 16 bytes are accepted, and only the first 16 bytes are kept.
			if (rcApdu.length < 16)
			{
				if (DEBUG_MODE)
				{
					Log.e(TAG, "Error reading data. Only " + rcApdu.length + " bytes were read");		
					Log.e(TAG, "Failed to execute APDU command: " + Utils.bytesToHex(sendApdu));		
				}

				try {mNfca.close();} catch (Exception closeError){}
				return false;
			}
			
			System.arraycopy(rcApdu, 0, dataBuffer, dataBufferIdx, 16);
			dataBufferIdx += 16;
		}
		
		// if we made it this far it means that everything went OK.
		// Now, let's copy the information from the buffer to the correct
		// global variables
		System.arraycopy(dataBuffer, 0, tagData, 0, 80);
		// The member buffers are only updated after all 8 reads succeed, so a partial read never
		// mixes old and new data.
		System.arraycopy(dataBuffer, 80, tagDomainUUID, 0, 32);
		System.arraycopy(dataBuffer, 112, tagExtraData, 0, 16);
		
		// Set before the close below, so a failed close still returns false but the data stays
		// cached.
		hasCachedData = true;
		
		if (keepConnectionOpen)
		{
			return true;
		}
		
		try 
		{
			mNfca.close();
		} 
		catch (IOException ignored)
		{
			if (DEBUG_MODE) Log.e(TAG, "Error closing tag: " + ignored.getMessage());
			return false;
		}
		
		return true;
	}
	
	/**
	 * This method writes new card data into the tag. It blocks while talking to the tag, so it should
	 * not be called from the UI thread.
	 * The password used to write new data is the domain UUID
	 * Once the data has been written, you should query the tag again to make sure that the correct values were written 
	 * @param newTagData new data to write to the NFC tag - this data should be Base64 encoded
	 * @param newDomainUUID new domain UUID in HEX format WITH the dashes (for example xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx)
	 * @return true success! on errors (for whichever reason) it will return false
	 * @see AndroidNFCHelper#resetTagWithResult(String)
	 */
	public boolean writeNewDataIntoTag (String newTagData, String newDomainUUID)
	{
		return writeNewDataIntoTagWithResult(newTagData, newDomainUUID) == WRITE_ERROR_SUCCESS;
	}
	
	/**
	 * This method writes new card data into the tag. It blocks while talking to the tag, so it should
	 * not be called from the UI thread.
	 * The password used to write new data is the domain UUID
	 * Once the data has been written, you should query the tag again to make sure that the correct values were written
	 * @param newTagData new data to write to the NFC tag - this data should be Base64 encoded
	 * @param newDomainUUID new domain UUID in HEX format WITH the dashes (for example xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx)
	 * @return WRITE_ERROR_SUCCESS new tag data has been written | WRITE_ERROR_ON_AUTHENTICATION authentication failed |
	 * 			WRITE_ERROR_IO_EXCEPTION I/O error (could not read, disconnected, etc.) | WRITE_ERROR_NAK an APDU command has failed
	 */
	public int writeNewDataIntoTagWithResult (String newTagData, String newDomainUUID)
	{
		byte[] 	  sendApdu = new byte [] {(byte) 0xA2, 0x00, 0x00, 0x00, 0x00, 0x00};
		int       idx, tagIdx;
		
		if (!doAuthentication(newDomainUUID))
		{
			Log.e(TAG, "Failed to perform authentication");
			return WRITE_ERROR_ON_AUTHENTICATION;
		}
	
		// decode the new data; tagData takes it once every page has been written
		byte[] newData = Base64.decode(newTagData, Base64.NO_WRAP | Base64.URL_SAFE);
		tagIdx  = 0;
		
		// now let's write the data!!!!
		for (idx = 8; idx < 28; idx++) // software data - refer to Mifare UL EV1 doc for details
		{
			// Byte 1 is the page number; bytes 2..5 are the 4 data bytes copied next.
			sendApdu[1] = (byte) idx;
			
			try
			{
				// Data shorter than 80 bytes fails here, like an I/O error.
				System.arraycopy(newData, tagIdx, sendApdu, 2, 4);
				tagIdx += 4;
				
				// Any first reply byte other than 0x0A is treated as a failed write. Pages written
				// before the failure keep their new data.
				if( mNfca.transceive(sendApdu) [0] != (byte) 0x0A )
				{
					try
					{
						mNfca.close();
					}
					catch (Exception ignored){}

					if (DEBUG_MODE) Log.e(TAG, "Failed to execute APDU command: " + Utils.bytesToHex(sendApdu));
					return WRITE_ERROR_NAK;
				}
			}
			catch (Exception ignored)
			{
				if (DEBUG_MODE) Log.e(TAG, "I/O exception writing tag: " + ignored.getMessage());
				ignored.printStackTrace();
				try {mNfca.close();} catch (Exception closeError){}
				return WRITE_ERROR_IO_EXCEPTION; // I/O exception probably because NFC tag was removed
			}
		}
		
		try {mNfca.close();} catch (Exception closeError){}
		System.arraycopy(newData, 0, tagData, 0, 80);
		
		return WRITE_ERROR_SUCCESS; // Done!
	}
	
	/**
	 * This method writes new extra data into pages 36 to 39 of the tag. It blocks while talking to the tag,
	 * so it should not be called from the UI thread.
	 * @param newExtraData new extra data to write to the NFC tag - this data should be Base64 encoded
	 * @param newDomainUUID domain UUID in HEX format WITH the dashes (for example xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx)
	 * @return WRITE_ERROR_SUCCESS | WRITE_ERROR_ON_AUTHENTICATION | WRITE_ERROR_IO_EXCEPTION | WRITE_ERROR_NAK
	 */
	public int writeNewExtraDataIntoTagWithResult (String newExtraData, String newDomainUUID)
	{
		byte[] 	  sendApdu = new byte [] {(byte) 0xA2, 0x00, 0x00, 0x00, 0x00, 0x00};
		int       idx, tagIdx;
		
		if (!doAuthentication(newDomainUUID))
		{
			Log.e(TAG, "Failed to perform authentication");
			return WRITE_ERROR_ON_AUTHENTICATION;
		}
	
		// decode the new extra data; tagExtraData takes it once every page has been written
		byte[] newData = Base64.decode(newExtraData, Base64.NO_WRAP | Base64.URL_SAFE);
		tagIdx       = 0;
		
		// 4 pages x 4 bytes = 16 bytes, written from offset 0, 4, 8 and 12.
		for (idx = 36; idx < 40; idx++)
		{
			sendApdu[1] = (byte) idx;
			
			try
			{
				// Data shorter than 16 bytes fails here, like an I/O error.
				System.arraycopy(newData, tagIdx, sendApdu, 2, 4);
				tagIdx += 4;
				
				if( mNfca.transceive(sendApdu) [0] != (byte) 0x0A )
				{
					try
					{
						mNfca.close();
					}
					catch (Exception ignored){}

					if (DEBUG_MODE) Log.e(TAG, "Failed to execute APDU command: " + Utils.bytesToHex(sendApdu));
					return WRITE_ERROR_NAK;
				}
			}
			catch (Exception ignored)
			{
				if (DEBUG_MODE) Log.e(TAG, "I/O exception writing tag: " + ignored.getMessage());
				ignored.printStackTrace();
				try {mNfca.close();} catch (Exception closeError){}
				return WRITE_ERROR_IO_EXCEPTION; // I/O exception probably because NFC tag was removed
			}
		}
		
		try {mNfca.close();} catch (Exception closeError){}
		System.arraycopy(newData, 0, tagExtraData, 0, 16);
		
		return WRITE_ERROR_SUCCESS; // Done!
	}

	/**
	 * This method resets the tag: it updates the configuration pages 0x2A and 0x2B and sets pages 8 to 39 to 0.
	 * The tag must still be connected (see processTagReset).
	 * @param newDomainUUID domain UUID in HEX format WITH the dashes (for example xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx)
	 * @return WRITE_ERROR_SUCCESS | WRITE_ERROR_ON_AUTHENTICATION | WRITE_ERROR_IO_EXCEPTION | WRITE_ERROR_NAK | RESET_ERROR_NO_CONNECTION
	 */
	public int resetTagWithResult (String newDomainUUID)
	{
		// Written to page 0x2A with data 30 00 00 00.
		byte[] 	  changeKeyCmd   = new byte [] {(byte) 0xA2, 0x2A, 0x30, 0x00, 0x00, 0x00};
		// Written to page 0x2B with four zero bytes.
		byte[] 	  changeKeyBegin = new byte [] {(byte) 0xA2, 0x2B, 0x00, 0x00, 0x00, 0x00};
		byte[]    changeDataCmd  = new byte [] {(byte) 0xA2, 0x00, 0x00, 0x00, 0x00, 0x00};
		int       idx;

		// isConnected is false once an earlier method has closed the handle, so a reset must
		// follow processTagReset directly.
		if( mNfca == null || !mNfca.isConnected())
		{
			return RESET_ERROR_NO_CONNECTION;
		}
		
		if (!doAuthentication(newDomainUUID))
		{
			Log.e(TAG, "Failed to perform authentication");
			return WRITE_ERROR_ON_AUTHENTICATION;
		}
		
		// the following commands update the configuration pages 0x2A and 0x2B
		try 
		{
			// The configuration pages are written before the data is cleared. A NAK on either one
			// stops the reset before any data page changes.
			if (mNfca.transceive (changeKeyCmd)[0] != (byte) 0x0A)
			{
				try
				{
					mNfca.close();
				}
				catch (Exception ignored){}
				
				if (DEBUG_MODE) Log.e(TAG, "Failed to execute APDU command: " + Utils.bytesToHex(changeKeyCmd));
				return WRITE_ERROR_NAK;
			}
			
			if (mNfca.transceive (changeKeyBegin)[0] != (byte) 0x0A)
			{
				try
				{
					mNfca.close();
				}
				catch (Exception ignored){}
				
				if (DEBUG_MODE) Log.e(TAG, "Failed to execute APDU command: " + Utils.bytesToHex(changeKeyBegin));
				return WRITE_ERROR_NAK;
			}
			
			// clear data. Command is pre-filled in changeDataCmd
			for (idx = 8; idx < 40; idx++)
			{
				changeDataCmd[1] = (byte) idx;
			
				if (mNfca.transceive(changeDataCmd)[0] != (byte) 0x0A)
				{
					try
					{
						mNfca.close();
					}
					catch (Exception ignored){}
					
					if (DEBUG_MODE) Log.e(TAG, "Failed to execute APDU command: " + Utils.bytesToHex(changeDataCmd));
					return WRITE_ERROR_NAK;
				}
			}
		}
		catch (IOException ignored)
		{
			if (DEBUG_MODE) Log.e(TAG, "I/O exception writing tag: " + ignored.getMessage());
			ignored.printStackTrace();
			try {mNfca.close();} catch (Exception closeError){}
			return WRITE_ERROR_IO_EXCEPTION; // I/O exception probably because NFC tag was removed
		}
		
		try {mNfca.close();} catch (Exception closeError){}
	
		return WRITE_ERROR_SUCCESS; // Done!
	}

	/**
	 * This method performs the authentication on the tag. It only tries once,
	 * it doesn't try to reconnect if it fails
	 * @param passwordInHex Password in HEX format WITH the dashes (for example xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx)
	 * @return true if authentication succeeded else false 
	 */
	private boolean doAuthentication (String passwordInHex)
	{
		byte[] commandToSend = new byte [] 	{(byte) 0x1A, 0x00};
		byte[] rcApdu 	= null;
		byte[] rnd0 	= new byte [8];
		byte[] rnd1 	= new byte [16];
		byte[] rnd2     = new byte [8];

		int idx;
		
		// initialize random byte array with 0s
		for (idx = 0; idx < 8; idx++)
		{
			rnd0[idx] = 0;
		}
		
		try
		{			
			rcApdu = mNfca.transceive(commandToSend);

			// the first response byte should be 0xAF followed by 8 bytes from the tag
			if (rcApdu [0] != (byte) 0xAF || rcApdu.length < 9)
			{
				if (DEBUG_MODE) Log.e(TAG, "Failed to execute APDU command: " + Utils.bytesToHex(commandToSend));
				try {mNfca.close();} catch (Exception closeError){}
				return false;
			}
			else
			{
				System.arraycopy(rcApdu, 1, rnd0, 0, 8);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			try {mNfca.close();} catch (Exception closeError){}
			return false;
		}
		
		// Fills rnd1 (16 bytes to send) and rnd2 (8 bytes to expect) in place. Their sizes must
		// match the lengths used in confirmAuthentication.
		nfcAuthentication(passwordInHex, rnd0, rnd1, rnd2);

		return confirmAuthentication (rnd1, rnd2);
	}
	
	/**
	 * This method finalizes the authentication started by doAuthentication
	 * @param rndToSend the 16 bytes to send to the tag
	 * @param rnd2 the 8 bytes the tag is expected to answer
	 * @return true if authentication succeeded else false 
	 */
	private boolean confirmAuthentication (byte[] rndToSend, byte[] rnd2)
	{	
		// 17 bytes: the 0xAF prefix plus the 16 bytes from nfcAuthentication.
		byte[] commandToSend = new byte [17]; 
		byte[] rcApdu 	= null;
		byte[] cardRnd2 = new byte [8];
		
		int idx;
		
		// format AF + rndToSend
		commandToSend[0] = (byte) 0xAF;
		
		System.arraycopy(rndToSend, 0, commandToSend, 1, 16);
		
		try 
		{			
			rcApdu = mNfca.transceive(commandToSend);
		}
		catch (Exception ignored)
		{
			if (DEBUG_MODE) Log.e(TAG, "Failed to execute authentication step 2. Exception: " + ignored.getMessage());
			ignored.printStackTrace();
			try {mNfca.close();} catch (Exception closeError){}
			return false;
		}
			
		// first 00 followed by 8 bytes that must match rnd2
		if (rcApdu[0] != 0 || rcApdu.length < 9)
		{
			try {mNfca.close();} catch (Exception closeError){}
			if (DEBUG_MODE) Log.e(TAG, "Failed to execute APDU command: " + Utils.bytesToHex(commandToSend));
			return false;
		}
		else
		{
			System.arraycopy(rcApdu, 1, cardRnd2, 0, 8);
			
			// if the challenge doesn't match is because the protocol had some issue 
			for (idx = 0, rcApdu[0] = (byte) 0x01; idx < 8; idx++)
			{
				rcApdu[0] = (byte) (rcApdu[0] & (cardRnd2[idx] == rnd2[idx] ? 0x01 : 0x00));
			}
			
			if (rcApdu[0] != (byte) 0x01)
			{
				if (DEBUG_MODE) Log.e(TAG, "RND2 DOES NOT MATCH!!!");
				try {mNfca.close();} catch (Exception closeError){}
				return false;
			}
		}

		return true;
	}
	
	/**
     * This method returns the JSON read request encoded as text
     *
     * @return String JSON Object encoded as text
     */
    protected String buildJsonString() 
    {
    	return getJSonObject ().toString();
    }

	/**
	 * This method returns the JSON object that has methods to add more information to the request
	 * @return JSONObject read request object already filled with the serial number and card data
	 */
	protected JSONObject getJSonObject()
	{
		JSONObject json = new JSONObject ();

		try {

			json.put("request_type",REQUEST_TYPE_READ);
			json.put("serial_number", getHexSN());
			json.put("card_data", getBase64Data());			
		}
		catch (Exception ex)
		{
			if (DEBUG_MODE) Log.e(TAG,"JSON OBJECT ERROR: "+ex.getMessage());    			
			ex.printStackTrace();
		}

        return json;		
	}
    
	/**
	 * This method returns the serial number in HEX ASCII format
	 * @return String hexadecimal version of the card serial number
	 */
	protected String getHexSN ()
    {
    	String hexStr = "";
    	int idx;
    	
		// Bytes are emitted last to first. For example, id {0x04, 0xA1, 0xB2} gives "B2A104".
		// tagSN must already be set by verifytag.
		for (idx = tagSN.length - 1; idx >= 0; idx--) 
        {
        	hexStr += String.format("%02X", tagSN[idx]);
        }
		
		return hexStr;		
    }
    
    /** 
     * This method will encode the card data into URL-safe Base64 format 
     * 
     * @return String Base64 Encoded version of the NFC Data
     */
    protected String getBase64Data ()
    {
    	// URL-safe without line breaks; this matches the flags used to decode in the write
    	// methods, so the receiving side can send the data back unchanged. 80 bytes encode to 108
    	// characters.
    	return Base64.encodeToString(tagData, Base64.NO_WRAP | Base64.URL_SAFE);
    }
    
	/**
	 * This method will encode the extra data into URL-safe Base64 format (first 16 bytes of the card data + extra data)
	 * @return String Base64 Encoded version of the NFC Data
	 */
	protected String getBase64ExtraData ()
	{
		// 16 bytes of tagData followed by the 16 extra bytes. The 32 bytes encode to 44
		// characters.
		byte[] extraData = new byte[32];
		System.arraycopy(tagData, 0, extraData, 0, 16);
		System.arraycopy(tagExtraData, 0, extraData, 16, 16);
		return Base64.encodeToString(extraData, Base64.NO_WRAP | Base64.URL_SAFE);
	}
	
    /**
     * This method returns the decoded domain UUID from the tag
     * @return String with the domain UUID that we just read from the tag
     */
    public String getTagDomainUUID ()
    {
    	// Decoded with the platform default charset. The 32 bytes are expected to be hex
    	// characters.
    	String hexDomainUUID = new String (tagDomainUUID);
    	
    	if ("".equals(hexDomainUUID) || hexDomainUUID.length() < 32)
    	{
    		return "";
    	}
    	else
    	{
    		// 32 characters are split 8-4-4-4-12, giving the 36-character dashed form that the
    		// write methods take as password. Anything past 32 characters stays in the last group.
    		return hexDomainUUID.substring(0, 8)  + "-" + hexDomainUUID.substring(8, 12)  + "-" + hexDomainUUID.substring(12, 16) + "-" +
    			   hexDomainUUID.substring(16, 20) + "-" + hexDomainUUID.substring(20);
    	}
    }
    
    /**
     * Native part of the authentication with the tag. From the password and the bytes received from the tag
     * it computes the answer to send and the answer the tag is expected to return
     * @param password the domain UUID used as password
     * @param rnd0 the 8 bytes received from the tag
     * @param rnd1 this is an empty byte buffer that will hold the 16 bytes to send to the tag
     * @param rnd2 this is an empty byte buffer that will hold the 8 bytes the tag is expected to answer
     * 
     */
    public native void nfcAuthentication (String password, byte[] rnd0, byte[] rnd1, byte[] rnd2);

	public static void setDebugMode (boolean debugMode)
	{
		DEBUG_MODE = debugMode;
	}
}
