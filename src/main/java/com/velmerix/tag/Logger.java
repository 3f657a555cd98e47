/*
 * A static relay that sends logs, state notes, errors, successes and events to JS through one
 * stored Cordova callback. CPlugin's "channel" action sets channelCallback, and every send depends
 * on it having been set first. Each result is marked keep-callback, so the same JS callback
 * receives many messages. Messages are JSON objects whose "type" field separates log, state,
 * state_error, error, success and plugin event types.
 */
package com.velmerix.tag;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public class Logger {
    protected static final String CHANNEL = "channel";
    protected static final String TAG = "Logger";
    /**
     * Set by CPlugin's "channel" action; every send method depends on it.
     */
    protected static CallbackContext channelCallback;

    public static void sendChannel(JSONObject data) {
        PluginResult result = new PluginResult(PluginResult.Status.OK,data);
        // Keeping the callback lets later messages reuse this JS callback instead of ending it
        // after one result.
        result.setKeepCallback(true);
        channelCallback.sendPluginResult(result);

    }
    public static void sendChannel(JsonMap data) {
        PluginResult result = new PluginResult(PluginResult.Status.OK,data.toJson());
        result.setKeepCallback(true);
        channelCallback.sendPluginResult(result);

    }

    /**
     * Sends a log message to the channel
     * @param logs
     */
    public static <E> void e(E... logs) {
        // Variadic values are joined by arrayToString, e.g. e("TAG","x",3) sends message "TAG, x,
        // 3".
        sendChannel(JsonMap.create().put("message",arrayToString(logs)).put("type","log"));
    }

    /**
     * Statements instructing the front-end UI what to LOG
     * @param logs
     */
    public static <E> void state(E... logs) {
        sendChannel(JsonMap.create().put("message",arrayToString(logs)).put("type","state"));
    }
    
    public static <E> void stateError(E... logs) {
        sendChannel(JsonMap.create().put("message",arrayToString(logs)).put("type","state_error"));
    }

    public static void sendError(String message) {
        // Missing tag and data become empty objects so the JS side always sees both keys.
        sendError(message,new JSONObject(),new JSONObject());
    }

    public static void sendError(String message,JSONObject tag) {
        sendError(message,tag,new JSONObject());
    }

    /**
     * Sends an error message to the channel
     * @param message
     */
    public static void sendError(String message,JSONObject tag,JSONObject data) {
        // Envelope is {type:"error", message, data, tag}, matching the shape of CPlugin.sendEvent.
        sendChannel(JsonMap.create().put("type","error").put("message",message).put("data",data).put("tag",tag));
    }

    public static void sendSuccess(JSONObject tag,JSONObject data) {
        sendChannel(JsonMap.create().put("type","success").put("message","success callback").put("data",data).put("tag",tag));
    }

    /**
     * Stack trace as a string, used to log exceptions on the channel.
     */
    public static String toString(Exception e) {
        StringWriter errors = new StringWriter();
        e.printStackTrace(new PrintWriter(errors));
        return errors.toString();
    }

    /**
     * Joins items with ", ", e.g. [a, b] gives "a, b"; a null item is written "null".
     */
    public static<E> String arrayToString(E[] a) {


        String output = "";
        try {
            // A null array throws here and is caught, giving "".
            for (E str : a)
            {
                output += str + ", ";
            }
            // Drops the final ", " separator; an empty array leaves "" untouched.
            if(output != null && output.length() > 0)
                output = output.substring(0,output.length() - 2);
        }catch (NullPointerException e){

        }

        return output;


    }
}
