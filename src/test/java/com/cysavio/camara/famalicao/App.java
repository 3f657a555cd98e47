package com.cysavio.camara.famalicao;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app started as Android starts it, driven as its JavaScript drives the Tag plugin through
 * Cordova's bridge; what the plugin answers is read from Cordova's native-to-JS message queue.
 */
public class App {
    /** One message to a JavaScript callback: "S" or "F", keep-callback, status, and payload */
    public static class Message {
        public final String callbackId, payload;
        public final boolean success, keep;
        public final int status;

        Message(String encoded) {
            String[] parts = encoded.split(" ", 3);
            success = parts[0].charAt(0) == 'S';
            keep = parts[0].charAt(1) == '1';
            status = Integer.parseInt(parts[0].substring(2));
            callbackId = parts[1];
            payload = parts.length > 2 ? parts[2] : "";
        }

        public JSONObject json() throws JSONException {
            return new JSONObject(payload);
        }
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final CordovaWebView webView;
    private final NativeToJsMessageQueue queue;
    private final List<Message> messages = new ArrayList<>();
    private int calls;

    public App() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = (CordovaWebView) field(CordovaActivity.class, "appView").get(activity);
        shadowOf((WebView) webView.getView()).performSuccessfulPageLoadClientCallbacks();
        queue = (NativeToJsMessageQueue) field(CordovaWebViewImpl.class, "nativeToJsMessageQueue").get(webView);
        queue.setBridgeMode(0);
        exec("channel", "[]");
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A call of the plugin as the JavaScript bridge makes it; gives the callback id */
    public String exec(String action, String args) {
        String callbackId = "Tag" + ++calls;
        webView.getPluginManager().exec("Tag", action, callbackId, args);
        return callbackId;
    }

    /** "execute" with ["name", options] */
    public String request(String name, JSONObject options) {
        return exec("execute", new JSONArray().put(name).put(options).toString());
    }

    /** A tag held to the phone: the intent that Android's foreground dispatch delivers */
    public void tap(Tag tag) {
        controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
    }

    /** Every message sent so far to the callback, after the main looper has run */
    public List<Message> messages(String callbackId) {
        shadowOf(Looper.getMainLooper()).idle();
        for (String encoded; (encoded = queue.popAndEncode(false)) != null; ) {
            while (!encoded.isEmpty()) {
                int space = encoded.indexOf(' ');
                int end = space + 1 + Integer.parseInt(encoded.substring(0, space));
                messages.add(new Message(encoded.substring(space + 1, end)));
                encoded = encoded.substring(end);
            }
        }
        List<Message> found = new ArrayList<>();
        for (Message message : messages) {
            if (message.callbackId.equals(callbackId)) found.add(message);
        }
        return found;
    }

    /** The first message to the callback, waiting up to 10 s for background work (HTTP) to answer */
    public Message await(String callbackId) throws InterruptedException {
        for (int i = 0; i < 1000 && messages(callbackId).isEmpty(); i++) Thread.sleep(10);
        List<Message> found = messages(callbackId);
        if (found.isEmpty()) throw new AssertionError("no answer to " + callbackId);
        return found.get(0);
    }

    /** The JSON messages of one type on the channel */
    public List<JSONObject> channel(String type) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (Message message : messages("Tag1")) {
            JSONObject json = message.json();
            if (type.equals(json.optString("type"))) found.add(json);
        }
        return found;
    }
}
