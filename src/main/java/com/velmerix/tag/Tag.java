/*
 * Concrete NFC plugin that reads, writes and resets a card and handles its extra flag data, each
 * in two phases. Every processX method hands the discovered tagCard and the params to the helper
 * and sends an error if the helper returns false; the helper later answers through onData, which
 * posts to the server. successHttp keeps a reply whose status is true in httpData and passes
 * "onData" and the current request to method, then clears httpData. The onDataX handlers either
 * report the server data to JavaScript or write it back to the card.
 */
package com.velmerix.tag;

import com.cysavio.androidnfchelper.AndroidNFCHelper;

import org.json.JSONException;
import org.json.JSONObject;


public class Tag extends Nfc {
	// -------------------------
	// INSTANCE


	public static final Object cordova = null;
	/**
	 * Set only while successHttp dispatches and null at every other time, so the onDataX handlers
	 * must read it during that dispatch.
	 */
	public JsonMap httpData = null;
	private String tag_id = "";
	// ---------------------------------
	// CONSTRUCT

	@Override
	protected boolean checkParams() {
		// check if id is set
		return !this.params.has("bracelet_number") || params.optString("bracelet_number", "").equals(tag.optString("id", ""));
	}

	@Override
	public void startNfc() {
		Logger.e(this.TAG, "start NFC with args", args);
		super.startNfc();
	}

	void settings(JSONObject data) {
		this.showSettings(callbackContext);
	}

	public void processRead() {
		// A false return means the helper did not start the read. The error names the method that
		// called this one, taken two frames up the stack trace.
		if(!mAndroidNFCHelper.processTagRead(tagCard, this.paramsToJson())) {
			this.sendError("Error on " + Thread.currentThread().getStackTrace()[2].getMethodName());
		}
	}
	public void onDataRead() throws JSONException {
		JSONObject data = httpData.getJSONObject("data");
		// The balance arrives in hundredths and is converted to units: 1250 becomes 12.5, and a
		// missing value becomes 0.0.
		data.put("card_balance", data.optInt("card_balance", 0) / 100.0);
		Logger.e(TAG, "leitura do cart\u00e3o", data);
		this.tagSuccess(httpData.put("data", data));

	}

	public void processWrite() {
		// Converts to hundredths, rounded to the nearest one. A balance of 12.5 becomes 1250.
		long amount = Math.round(this.args.optDouble("balance", 0) * 100);
		// A missing expirationDate is passed to the helper as 0.
		if(!mAndroidNFCHelper.processTagWrite(tagCard, amount, this.args.optLong("expirationDate", 0), this.paramsToJson())) {
			this.sendError("Error on " + Thread.currentThread().getStackTrace()[2].getMethodName());
		}
	}

	public void onDataWrite() {
		//conclui quando faz a escrita...
		JSONObject data = this.httpData.getJSONObject("data");
		// Writes the server's card_data to the card, and the helper returns a numeric result code.
		int result = mAndroidNFCHelper.writeNewDataIntoTagWithResult(data.optString("card_data", ""), data.optString("service_id", ""));
		
		Logger.e(TAG, "response plugin write", result, data.optString("card_data", ""), data.optString("service_id", ""));
		
		response.put("data", data);
		response.put("code", result);
		// status is true only for the helper's success code, so JavaScript gets the data, the code
		// and the outcome even when the write failed.
		response.put("status", result == AndroidNFCHelper.WRITE_ERROR_SUCCESS);
		this.tagSuccess(response);
		// On failure an error is also sent after tagSuccess, so both results go out for the same
		// request.
		if(result != AndroidNFCHelper.WRITE_ERROR_SUCCESS) { 
			this.sendError("Error on " + Thread.currentThread().getStackTrace()[2].getMethodName() + " resp: " + result);
		}
	}

	public void processReset() throws JSONException {
		if(!mAndroidNFCHelper.processTagReset(tagCard, this.paramsToJson())) {
			this.sendError("Error on " + Thread.currentThread().getStackTrace()[2].getMethodName());
		}
	}


	public void onDataReset() throws JSONException {
		
		JSONObject data = this.httpData.getJSONObject("data");
		Logger.e(TAG, "NFCAPI::" + data.toString());
		// Unlike the write handlers, a reset reports only one outcome: either success with the
		// data or an error with the code.
		data.put("card_balance", data.optInt("card_balance", 0) / 100.0);
		// getString throws JSONException when service_id is missing, and that exception leaves
		// this method.
		int result = mAndroidNFCHelper.resetTagWithResult(data.getString("service_id"));
		if(result == AndroidNFCHelper.WRITE_ERROR_SUCCESS) {
			this.tagSuccess(data);
		} else {
			this.sendError("error on reset:" + result);
		}
	}

	public void processExtraRead() {
		if(!mAndroidNFCHelper.processTagExtraRead(tagCard, this.paramsToJson())) {
			this.sendError("Error on " + Thread.currentThread().getStackTrace()[2].getMethodName());
		}
	}


	public void onDataExtraRead() {
		Logger.e(TAG, "leitura de flags", this.httpData);
		this.tagSuccess(httpData);
	}

	public void processExtraWrite() {
		JSONObject data = this.getData();
		Logger.e(TAG, "escrita de flags", this.args);
		// Missing args default to 0, except event_flags, which defaults to 0x80000000L.
		if(!mAndroidNFCHelper.processTagExtraWrite(tagCard, this.args.optLong("last_charge_date", 0), this.args.optLong("event_flags", 0x80000000L), this.args.optLong("ticket_date", 0), JsonMap.create().put("data", data).toJson())) {
			this.sendError("Error on " + Thread.currentThread().getStackTrace()[2].getMethodName());
		}
	}


	public void onDataExtraWrite() {
		JSONObject data = this.httpData.getJSONObject("data");

		// Follows the same reporting pattern as onDataWrite, but uses extra_data.
		int result = mAndroidNFCHelper.writeNewExtraDataIntoTagWithResult(data.optString("extra_data", ""), data.optString("service_id", ""));
		Logger.e(TAG, "escrita de flags", data, result);
		response.put("data", data);
		response.put("code", result);
		response.put("status", (result == AndroidNFCHelper.WRITE_ERROR_SUCCESS));
		this.tagSuccess(response);
		
		if(result != AndroidNFCHelper.WRITE_ERROR_SUCCESS) {
			this.sendError("Error on " + Thread.currentThread().getStackTrace()[2].getMethodName() + " resp: " + result);
		}
	}


	// ---------------------------------
	// DELIVER


	@Override
	public void successHttp(JsonMap response) {
		Logger.e(TAG, "success data:", response, response.get("status", false));
		// A reply whose status is false or missing goes straight to JavaScript as a success; only
		// a true status reaches the onDataX handlers.
		if(!(Boolean) response.get("status", false)) {
			this.success(response);
		} else {
			this.httpData = response;
			this.method("onData", this.request);
			// Clearing it keeps a later call from seeing a stale reply.
			this.httpData = null;
		}
	}

	@Override
	public void errorHttp(JsonMap response) {
		// HTTP errors also go to JavaScript through success, so the reply itself has to describe
		// the failure.
		this.success(response);
	}
}
