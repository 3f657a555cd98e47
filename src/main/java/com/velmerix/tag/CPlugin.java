/*
 * A Cordova plugin base class that turns JavaScript calls into reflective calls on public
 * no-argument methods of the subclass. execute stores the latest callback context and attaches
 * itself as the web view's key listener. It then does one of three things: registers the shared
 * Logger channel, runs the subclass init, or parses the arguments into the args, request and url
 * fields. proccessRequest loads "params" from args and runs checkParams, then invokes a public
 * no-argument method whose name comes from request, prefixed with "process" when a url is present.
 * Logs and events all go through Logger's static channel callback, so a "channel" action has to be
 * handled before anything logs or sends an event.
 */
package com.velmerix.tag;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the web view's key listener, so hardware key presses reach JS as "volume" events.
 */
public abstract class CPlugin extends Callback implements View.OnKeyListener{

    /**
     * Reloaded from args "params" before every request check; paramsToJson wraps it under "data".
     */
    public JSONObject params = new JSONObject();
    /**
     * The INIT and EXECUTE action names are matched case-sensitively in execute, unlike "channel".
     */
    protected static final String INIT = "init";
    protected static final String EXECUTE = "execute";

    /**
     * Hook for the "init" action; the context it receives is also already stored in
     * callbackContext.
     */
    protected abstract void init(CallbackContext callbackContext);

    /**
     * Full Android permission names built by permitions(); hasPermisssion and requestPermissions
     * read this list.
     */
    protected ArrayList<String> permissions = new ArrayList<String>();
    /**
     * Use to intent filters for an activity
     */
    protected List<IntentFilter> intentFilters = new ArrayList<IntentFilter>();

    /**
     * Reset to an empty map by proccessRequest before the request method runs, so the invoked
     * method fills it and the "resp" flag can send it back.
     */
    protected JsonMap response = new JsonMap();

    /**
     * The object from the second JS argument, with "request" set from the first; read for request,
     * url, type, resp, params and permitions.
     */
    protected JSONObject args = new JSONObject();
    /**
     * An empty request makes proccessRequest return at once; a non-empty url switches dispatch to
     * the "process" prefixed method.
     */
    protected String request ="";
    protected String url ="";

    /**
     * Use to keep a pending intent
     * @type PendingIntent
     */
    protected PendingIntent pendingIntent = null;
    /**
     * Use to keep a saved intent.
     * @type Intent
     */
    protected Intent savedIntent = null;
    protected android.nfc.Tag tagCard = null;
    /**
     * Initiates the plugin.
     * @param cordova
     * @param webView
     */
    @Override
    public void initialize(final CordovaInterface cordova, final CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public Object onMessage(String id, Object data) {
        // Always returns null, whatever the superclass returned.
        super.onMessage(id, data);
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Logger.e(TAG, "onActivityResult", requestCode, resultCode, intent);
    }

    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
    }

    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
    }

    @Override
    public void onNewIntent(Intent intent) {
        Logger.e(TAG, "on new intent", intent);
        super.onNewIntent(intent);
    }

    /**
     * Dispatches the JS action: "channel" registers the channel callback,
     * "init" initialises the plugin and "execute" handles the request in args.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Stored before dispatch so later success and permission results answer the most recent JS
        // call.
        this.callbackContext = callbackContext;
        webView.getView().setOnKeyListener(this);

        // Keeps this context as the Logger channel and returns before init or request handling.
        if (action.equalsIgnoreCase("channel")){
            Logger.channelCallback = callbackContext;
            return true;
        }else if(action.equals(INIT)){
            this.init(callbackContext);
        }else if (action.equals(EXECUTE)) {
            args(args);
        } else {
            // Returning false lets Cordova report the action as invalid to JS.
            return false;
        }

        return true;
    }


    /** Hardware Key Handler: **/

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {

        // Only key-down is reported; keys other than the volume keys send their numeric keyCode,
        // e.g. {"key":24} never appears since 24 is volume up and becomes "up".
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                sendEvent("volume",JsonMap.create().put("key","up").toJson());
            }else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
                sendEvent("volume",JsonMap.create().put("key","down").toJson());
            }else{
                sendEvent("volume",JsonMap.create().put("key",keyCode).toJson());
            }
        }

        ///// IMPORTANT!
        ///// Returning false allows other special keys to be handled by the OS, e.g. Vol Up/Down, Power
        return false;
    }


    
    /** plugin specific: **/
    protected JSONObject paramsToJson(){
        // For example, params {"a":1} gives {"data":{"a":1}}.
        return JsonMap.create().put("data",params).toJson();
    }

    private boolean checkInternalParams(){


            // Reloaded on each check so an overridden checkParams sees the current request's
            // params and not a previous one.
            params = getData();






        return checkParams();
    }
    /**
     * Initiates the processRequest
     */
    protected void proccessRequest() {

        if("".equals(request)){
            return;
        }

        // A failed check sends a 403 result, and the request method below does not run.
        if(!checkInternalParams()) {
            response.put("code", "403").put("status", false);
            this.success(response);
            return;
        }



        // A fresh map per request, so values from an earlier request never leak into this reply.
        response = JsonMap.create();
        // With request "read": a non-empty url invokes processRead(); otherwise "resp":true
        // invokes read() and then sends response as success; otherwise read() runs alone and must
        // reply itself.
        if(!"".equals(url)){this.method("process",this.request);}
        else if(args.optBoolean("resp",false)){this.method(this.request);this.success(response.toJson());}
        else{this.method(this.request);}
    }

    /**
     * Default accepts everything; subclasses override it to reject a request with the 403 reply.
     */
    protected boolean checkParams(){
        return true;
    }

    /**
     * What do we do when we get an intent and it is valid?
     */
    protected void onValidIntent(String str) {
        Log.e(TAG, "tag::nfc:intent");
        // Announces the intent to JS with this plugin's TAG before running the stored request.
        sendEvent("intent",JsonMap.create().put("name",TAG).toJson());
        proccessRequest();
    }

    /**
     * Expects [request, object]; arrays with fewer than two items are ignored. For
     * ["read",{"type":"direct"}], args becomes {"type":"direct","request":"read"}, request is
     * "read", and call runs it at once. Other types only store the request, and a missing "type"
     * throws inside the try and is logged.
     */
    private void args(JSONArray args) throws JSONException {

        Logger.e(this.TAG, args);
        try {
            if(args.length()>1){
                this.args = JsonMap.create(args.getJSONObject(1)).put("request",args.getString(0)).toJson();
                request = this.args.optString("request","");
                url = this.args.optString("url","");
                if(this.args.getString("type").equals("direct")){
                    Logger.e(this.TAG, "tag::nfc:parseMsg"+request);
                    call(request);
                }
            }
        }catch (JSONException e){
            Logger.e(this.TAG, errors(e));
        }
    }

    /**
     * Gives an empty object when "params" is absent or not an object, so params is never null.
     */
    protected JSONObject getData(){
        try {
            if(args.has("params"))
                return args.getJSONObject("params");     
        }catch(Exception e){
        }

        return new JSONObject();
    }

    protected void call(String str) throws JSONException{
        // Runs the stored request immediately, then logs the given string on the channel.
        proccessRequest();
        Logger.e(this.TAG, "connect fail", "no intent:"+str);
    }

    protected Activity getActivity(){
        return cordova.getActivity();
    }

    protected Intent getIntent(){
        // Returns the activity's current intent, which setIntent replaces for later reads.
        return getActivity().getIntent();
    }

    protected void setIntent(Intent intent){
        getActivity().setIntent(intent);
    }


    protected IntentFilter[] getIntentFilters(){
        // An empty filter list gives a zero-length array.
        return intentFilters.toArray(new IntentFilter[intentFilters.size()]);
    }

    /**
     * Checks if the intent is from the normal flow, or if it was launched from history.
     * @param intent
     * @return false if normal flow, true if launched from history
     */
    protected Boolean recycledIntent(Intent intent){
        // false it's safe to process the intent
        // true recycled intent, requires more processing
        if((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY){
            Log.e(TAG, "Launched from history, killing recycled intent");
            return true;
        }

        return false;
    }

    /**
     * Returns the pending intent
     * @return
     */
    protected PendingIntent getPendingIntent(){
        return pendingIntent;
    }

    /**
     * Copies in order; an empty list gives a zero-length array.
     */
    public static String[] GetStringArray(ArrayList<String> arr)
    {

        // declaration and initialise String Array
        String str[] = new String[arr.size()];

        // ArrayList to Array Conversion
        for (int j = 0; j < arr.size(); j++) {

            // Assign each value to String array
            str[j] = arr.get(j);
        }

        return str;
    }

    public void requestPermissions(int requestCode)
    {
        Logger.e(TAG, "REQUEST OF PERMITIONS!");
        // Asks for every name built by permitions; the answer arrives in
        // onRequestPermissionResult.
        PermissionHelper.requestPermissions(this, requestCode, GetStringArray(permissions));
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException
    {

        Logger.e(TAG, "RESULTS OF PERMITIONS!");
        PluginResult result;
        // The first denial sends ILLEGAL_ACCESS_EXCEPTION to the stored context and stops; when
        // all are granted, or grantResults is empty, nothing is sent from here.
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                Logger.e(TAG, "Permission Denied!");
                result = new PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION);
                callbackContext.sendPluginResult(result);
                return;
            }
        }


    }

    public boolean hasPermisssion()
    {
        // True only when each listed permission is held; an empty list gives true.
        for(String p : permissions)
        {
            if(!cordova.hasPermission(p))
            {
                Logger.e(TAG, "HAS PERMITIONS FALSE!");
                return false;
            }
        }
        Logger.e(TAG, "HAS PERMITIONS TRUE!");
        return true;
    }

    public void sendError(String message) {
        // The sendError overloads and sendSuccess forward to Logger, which fills a missing tag or
        // data with empty objects.
        Logger.sendError(message);
    }

    public void sendError(String message,JSONObject tag) {
        Logger.sendError(message,tag);
    }

    public void sendError(String message,JSONObject tag,JSONObject data) {
        Logger.sendError(message,tag,data);
    }

    public void sendSuccess(JSONObject tag ,JSONObject data) {
        Logger.sendSuccess(tag,data);
    }

    public void sendEvent(String event ,JSONObject data) {
        // For example, volume up gives
        // {"type":"volume","message":"","data":{"key":"up"},"tag":{}}.
        Logger.sendChannel(JsonMap.create().put("type", event).put("message","").put("data", data).put("tag", JsonMap.create().toJson()));
    }

    protected void permitions()throws JSONException{

        Logger.e(TAG, "permitions", "args", args);
            // Replaced on each call, so names from an earlier request are dropped.
            permissions = new ArrayList<String>();
            // Names are prefixed, e.g. "CAMERA" becomes "android.permission.CAMERA". optJSONArray
            // gives null when the key is absent, which leaves the list empty.
            JSONArray names = args.optJSONArray("permitions");
            if(names != null && names.length()>0){
                for (int i=0;i<names.length();i++){
                    permissions.add("android.permission."+names.getString(i));
                }

            }

    }
    

    protected void method(String mt){
        // Same as method(mt,"") and then method(mt,new JSONObject()), which invokes mt itself.
        method(mt,"");
    }

    protected void method(String mt,String str){
        method(mt,str,new JSONObject());
    }
    protected void method(String mt,String str,JSONObject data){
        // Only the first character is upper-cased: ("process","read") gives "processRead", and
        // ("process","") leaves "process".
        if(str.length()>0)
            mt +=str.subSequence(0,1).toString().toUpperCase()+str.subSequence(1,str.length()).toString();
        method(mt,data);
    }
    protected void method(String mt,JSONObject data){
        try {
            // getMethod finds only public no-argument methods, inherited ones included.
            Method method = this.getClass().getMethod(mt);
            Logger.e(TAG, "INVOKING!::",mt);

            method.invoke(this);
        }catch(NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e){
            Method[] methods = this.getClass().getMethods();
            String methodNames ="";
            for(int i = 0; i < methods.length; i++){
                methodNames += methods[i].toString()+"\n";
            }
            Logger.e(TAG, "ERROR ON INVOKING!", this.getClass().getName(), errors(e),methodNames);
        }
    }

    /**
     * Lists each method signature on its own line.
     */
    private String dump(Method[] methods){
        String methodNames ="";
        for(int i = 0; i < methods.length; i++){
            methodNames += methods[i].toString()+"\n";
        }
        return methodNames;
    }

    private String dump(Field[] fields){
        String fieldNames ="";
        for(int i = 0; i < fields.length; i++){
            // Makes each field accessible before adding its description, one per line.
            fields[i].setAccessible(true);
            fieldNames += fields[i].toString()+"\n";
        }
        return fieldNames;
    }

    /**
     * Returns the full stack trace as text for channel logging.
     */
    private String errors(Exception e){
        StringWriter errors = new StringWriter();
        e.printStackTrace(new PrintWriter(errors));
        return errors.toString();
    }
}
