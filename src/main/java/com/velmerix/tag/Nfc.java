/*
 * Abstract Cordova plugin base that turns Android NFC tag intents into JSON results and forwards
 * tag data to an HTTP endpoint. init builds the intent filters and calls startNfc, which enables
 * foreground dispatch on the UI thread so that tag scans come back through onNewIntent. parseMsg
 * then stores the intent and tag, replaces the helper with a fresh one wired back to this object,
 * builds the tag JSON and calls onValidIntent. When the helper reports data through onData, that
 * data is posted together with the tag's domain UUID and serial to url, and the reply returns
 * through the HttpListener callbacks.
 */
package com.velmerix.tag;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.util.Log;

import com.cysavio.androidnfchelper.INFCDataListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Nfc extends CPlugin implements INFCDataListener, HttpListener {

	// -------------------------
	// CONSTRUCT

	protected boolean androidNfcEnabled;

	protected NfcAdapter nfcAdapter;
	protected NdefMessage p2pMessage = null;
	/**
	 * Starts empty and is not filled here, so getTechLists returns a zero-length array unless a
	 * subclass adds entries.
	 */
	protected final ArrayList<String[]> techLists = new ArrayList<String[]>();

	/**
	 * parseMsg replaces this instance on every discovered tag intent and sets its listener; this
	 * initial instance has no listener set.
	 */
	protected NFCHelper mAndroidNFCHelper = new NFCHelper();
	private static String pathToStorage;
	/**
	 * JSON of the last discovered tag, with "id" and "types" keys as built by tagToJSON.
	 */
	public JSONObject tag = new JSONObject();
	// -------------------------
	// HTTPDELIVER
	@Override
	public void onData(String data) {
		Logger.e(TAG, "onData " + data + ":url:" + url);
		try {
			// Posting happens only when a target url is set, and clear resets it to empty. Any
			// exception, including one from a null url or from data that is not JSON, is
			// swallowed, so this callback never throws.
			if (!url.equals("")) {
				// The helper's payload is parsed as JSON and the tag identifiers are added under
				// its "data" object; the HttpTask then reports back to this object as the
				// HttpListener.
				JsonMap info = JsonMap.create(data);
				info.putJSONObject("data", "domain_uuid", mAndroidNFCHelper.getTagDomainUUID());
				info.putJSONObject("data", "tag_serial", mAndroidNFCHelper.getTag());

				new HttpTask(url, this).execute(info.toString());
			}
		} catch (Exception e) {
		}
	}

	// -------------------------
	// ANDROID

	public void onPause() {
		// Reads the multitasking flag from the current plugin args and uses false when it is
		// absent.
		onPause(args.optBoolean("multitasking", false));
	}

	@Override
	public void onPause(boolean multitasking) {
		Logger.e(TAG, "onPause " + getIntent(), getActivity());
		super.onPause(multitasking);
	}

	public void onResume() {
		onResume(args.optBoolean("multitasking", false));
	}

	@Override
	public void onResume(boolean multitasking) {
		Logger.e(TAG, "onResume " + getIntent(), getActivity());
		super.onResume(multitasking);
	}

	@Override
	public void onNewIntent(Intent intent) {
		Logger.e(TAG, "onNewIntent ", intent, intent.getAction(), getActivity());
		super.onNewIntent(intent);

		// Every intent delivered by foreground dispatch goes through parseMsg, which ignores any
		// action other than the three tag discovery ones.
		parseMsg(intent, intent.getAction());
	}


	protected void parseMsg(Intent savedIntent, String action) {
		if (action == null) return;

		Logger.e(TAG, "tag::nfc:parseMsg -::-" + action);

		// -------------------------
		// IS DISCOVERED?

		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) ) {
			// savedIntent and tagCard must be set before onValidIntent runs, because later calls
			// such as tagSuccess and check read savedIntent.
			this.savedIntent = savedIntent;

			// A new helper for each tag drops the state of the previous scan, so the listener has
			// to be set again on the new instance.
			mAndroidNFCHelper = new NFCHelper();
			mAndroidNFCHelper.setNfcDataListener(this);

			tagCard = savedIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

			Logger.e(TAG, "tag::renew tagcard");

			setIntent(savedIntent);
			tag = tagToJSON(this.savedIntent);

			// Success is sent only when the tag has an id; tagToJSON gives an empty id when the
			// intent carries no tag extra.
			if(!"".equals(tag.optString("id", ""))) sendSuccess(tag, new JSONObject());

			onValidIntent(action);
		}

	}

	// -------------------------
	// NFC ADAPTER

	@Override
	public void init(CallbackContext callbackContext) {
		Logger.e(TAG, "Enabling plugin ");

		// The list is rebuilt on each init, so repeated calls do not pile up duplicate filters.
		// Only tag and tech discovery are registered, not NDEF discovery.
		intentFilters = new ArrayList<IntentFilter>();
		addTagFilter();

		startNfc();
		callbackContext.success();
	}


	protected void addTagFilter() {
		this.intentFilters.add(new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED));
		this.intentFilters.add(new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED));
	}

	@SuppressWarnings("unused")
	protected void removeTagFilter() {
		// Removes only the filters whose first action is tag discovery and leaves the tech
		// discovery filter in place.
		Iterator<IntentFilter> iter = this.intentFilters.iterator();
		while(iter.hasNext()) {
			IntentFilter intentFilter = iter.next();
			if(NfcAdapter.ACTION_TAG_DISCOVERED.equals(intentFilter.getAction(0))) {
				iter.remove();
			}
		}
	}


	// -------------------------
	// API


	public void clear() {
		// With url empty, onData stops posting until a new url is set.
		this.request = "";
		this.url = "";
		this.args = new JSONObject();
	}

	public void restartNfc() {
		// With savedIntent and tagCard cleared, any tag result built before the next scan reports
		// an empty id.
		this.savedIntent = null;
		this.stopNfc();

		this.request = "";
		tagCard = null;

		try {
			// Failures while preparing permissions are ignored; the check below still decides
			// between requesting them and starting NFC.
			permitions();
		} catch (Exception e) {
		}

		Logger.state(TAG, "restartNfc", this.permissions.toString());

		if (!this.hasPermisssion()) this.requestPermissions(0);
		else this.startNfc();
	}

	@Override
	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
		super.onRequestPermissionResult(requestCode, permissions, grantResults);
		// NFC starts only once the permissions come back granted; if they are denied, nothing more
		// happens here.
		if (this.hasPermisssion()) this.startNfc();
	}

	public void startNfc() {
		// The pending intent is created once and then reused across restarts.
		this.createPendingIntent();
		this.getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Foreground dispatch is enabled on the UI thread. A null adapter, which means the
				// device has no NFC support, or a finishing activity skips it.
				Nfc.this.nfcAdapter = NfcAdapter.getDefaultAdapter(Nfc.this.getActivity());

				if (Nfc.this.nfcAdapter != null && !Nfc.this.getActivity().isFinishing()) {
					try {
						IntentFilter[] intentFilters = Nfc.this.getIntentFilters();
						String[][] techLists = Nfc.this.getTechLists();

						// When there are no filters and no tech lists, the dispatch call is
						// skipped.
						if (intentFilters.length > 0 || techLists.length > 0) {
							Nfc.this.nfcAdapter.enableForegroundDispatch(Nfc.this.getActivity(), Nfc.this.getPendingIntent(), intentFilters, techLists);
						}

						if (Nfc.this.p2pMessage != null) {
							Nfc.this.nfcAdapter.setNdefPushMessage(Nfc.this.p2pMessage, Nfc.this.getActivity());
						}

					} catch (IllegalStateException e) {
						Logger.stateError(TAG, "Illegal State Exception starting NFC. Assuming application is terminating.");
					}
				}
			}
		});
	}

	public void stopNfc() {
		Logger.state(TAG, "stopNfc");

		this.getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The adapter is looked up again instead of read from the field, so stopping works
				// even if startNfc never assigned it.
				NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(Nfc.this.getActivity());
				if (nfcAdapter != null) {
					try {
						nfcAdapter.disableForegroundDispatch(Nfc.this.getActivity());
					} catch (IllegalStateException e) {
						Logger.stateError(TAG, "Illegal State Exception stopping NFC. Assuming application is terminating.");
					}
				}
			}

		});
	}

	protected void createPendingIntent() {
		if (pendingIntent == null) {
			Activity activity = this.getActivity();
			Intent intent = new Intent(activity, activity.getClass());
			// SINGLE_TOP makes a scan reuse the running activity, so the intent arrives through
			// onNewIntent instead of starting a new instance.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP );
			pendingIntent = PendingIntent.getActivity(activity, 0, intent, 0);
		}
	}

	protected String[][] getTechLists() {
		return this.techLists.toArray(new String[0][0]);
	}

	@SuppressWarnings("deprecation")
	protected void showSettings(CallbackContext callbackContext) {
		// The NFC settings screen exists from Jelly Bean onward; older versions open the general
		// wireless settings instead.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			Intent intent = new Intent(android.provider.Settings.ACTION_NFC_SETTINGS);
			this.getActivity().startActivity(intent);
		}else{
			// Choose something, anything, for pre-Jelly Bean
			Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
			this.getActivity().startActivity(intent);
		}
		callbackContext.success();
	}

	/**
	 * Send a NFCTagData object back to javascript with the intent in case of success
	 * @param response Response data to which the tag and event are added before the success call
	 */
	public void tagSuccess(JSONObject response){
		try {
			// The tag JSON is rebuilt from savedIntent instead of read from the tag field. If args
			// has no "event", put receives null and no event key is added.
			response.put("tag", tagToJSON(savedIntent));
			response.put("event", args.optJSONObject("event"));
			this.success(response);
		}
		catch (JSONException e) {
			Log.e(TAG, "Failed to convert tag into json: " + tag.toString(), e);
		}
	}

	/**
	 * Send a NFCTagData object back to javascript with the intent in case of success
	 */
	public void tagSuccess(JsonMap response){
		response.put("tag", tagToJSON(savedIntent)).put("event", args.optJSONObject("event"));
		this.success(response.toJson());
	}

	@Override
	public void finishSuccess() {
		super.finishSuccess();
	}

	// -------------------------
	// COMMON HELPER

	/**
	 * Returns the action of the intent, or null if the intent is null.
	 */
	static String actionIntent(Intent intent) {
		// A null intent makes getAction throw NullPointerException, which is caught and turned
		// into a null result.
		try {
			return intent.getAction();
		} catch (NullPointerException e) {
			return null;
		}
	}

	/**
	 * Converts the tag carried by an intent to a JSONObject with its id and tech types
	 */
	static JSONObject tagToJSON(Intent intent) {
		JsonMap tag = JsonMap.create();

		// defaults
		String tagId = "";
		JSONArray techTypes = new JSONArray();


		// If the intent has no action or no tag extra, the result is {"id":"","types":[]}.
		if (actionIntent(intent) != null) {
			android.nfc.Tag tagcard = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			if (tagcard != null) {
				tagId = byteArrayToString(tagcard.getId());
				techTypes = new JSONArray(Arrays.asList(tagcard.getTechList()));
			}
		}

		tag.put("id", tagId).put("types", techTypes);
		return tag.toJson();
	}

	/**
	 * Each byte is stored as a signed number, so 0xFF appears as -1.
	 */
	static JSONArray byteArrayToJSON(byte[] bytes) {
		JSONArray json = new JSONArray();
		for (byte aByte : bytes) {
			json.put(aByte);
		}
		return json;
	}

	/**
	 * Get a hex string from a byte array, starting with the last byte
	 */
	static String byteArrayToString(byte[] bytes) {
		String id = "";
		// Bytes are read from last to first, each as two uppercase hex digits: {0x04, 0xA1, 0x3F}
		// gives "3FA104", and an empty array gives "".
		for(int i=bytes.length-1;i>=0;i--){
			id += String.format("%02X",bytes[i]);
		}
		return id;
	}

	@Override
	public void sendError(String error) {
		super.sendError(error, new JSONObject());
	}

	public void check() {
		Logger.e(TAG, "DIRECT EXECUTE CHECK");
		// Needs a discovered tag intent. The result is only stored in the shared response; nothing
		// is sent from here.
		MifareAdapter adapter = new MifareAdapter(this.savedIntent);
		response.put("check", adapter.check());
	}

	public void tag() {
		// Sends the last tag JSON together with the helper's tag serial.
		this.sendSuccess(tag, JsonMap.create().put("tag", mAndroidNFCHelper.getTag()).toJson());
	}

	@Override
	public void sendSuccess(JSONObject data, JSONObject response) {
		super.sendSuccess(data, response);
	}

	void sendPromise() {
		try {
			JSONObject data = new JSONObject();
			// Replies to the stored callback with an empty object; if that throws, the same
			// callback gets an error instead.
			this.callbackContext.success(data);
		}catch(Exception e){
			Logger.e(TAG,"Erro on check isenabled:" + e.getLocalizedMessage());
			this.callbackContext.error("Erro on check isenabled");
		}
	}

	public void sendTagError(String error, JSONObject data) {
		// Passes an extra data argument on top of the empty response that sendError uses.
		super.sendError(error, new JSONObject(), data);
	}
}
