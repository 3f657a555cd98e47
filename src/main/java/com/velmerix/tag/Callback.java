package com.velmerix.tag;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONObject;

/**
 * Answers the JavaScript call whose callbackContext was kept last.
 */
public abstract class Callback extends CordovaPlugin {
    protected static final String TAG = "Tag";

    protected CallbackContext callbackContext;

    public void success(JSONObject data) {
        callbackContext.success(data);
    }

    public void success(JsonMap data) {
        success(data.toJson());
    }

    public void finishSuccess() {
        callbackContext.success();
    }
}
