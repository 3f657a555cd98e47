package com.velmerix.tag;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpTask extends AsyncTask<String,Void,String> {
    private static final String TAG = "HttpTask";
    URL url;
    HttpListener listener;
    boolean failed = false;
    public HttpTask(String s,HttpListener listener) {
        try {
            this.listener = listener;
            url = new URL(s);
        } catch (Exception e) {
            error("403");
        }
    }

    @Override
    protected String doInBackground(String... params) {

        BufferedReader reader=null;
        String postData = params[0];
        Logger.e(TAG, url, "HTTPTASK Before send: "+postData);
        StringBuffer buffer = new StringBuffer();
        try {

            //Open a connection to the url using the POST method
            HttpURLConnection connection=(HttpURLConnection) url.openConnection();

            // 15 s applies to connecting only; reads have no timeout set here.
            connection.setConnectTimeout(15 * 1000);

            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");

            //Create a content writer object
            OutputStreamWriter requestWriter= new OutputStreamWriter(connection.getOutputStream());

            //Write the post data
            BufferedWriter bufferedWriter = new BufferedWriter(requestWriter);
            // The body is written with the platform default charset while the header declares
            // JSON.
            bufferedWriter.write(postData);


            bufferedWriter.flush();
            bufferedWriter.close();

            // The request is already sent once the output stream is used; this call has no further
            // effect then.
            connection.connect();

            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line = null;

            while ((line = reader.readLine()) != null) {
                // Append server response in string
                buffer.append(line);
            }

        }catch (Exception e){
            // Any failure reports "410" to the listener from the background thread; the partial
            // body is then not passed on as a success.
            error("410");
            e.printStackTrace();
        } finally {
            try {
                if (null != reader)
                    reader.close();
            } catch (Exception e) {
                error("410");
                e.printStackTrace();
            }
        }
        return buffer.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        Log.e(TAG, "onpostexecute:"+result);
        // An empty body, or a failure already reported to the listener, is not parsed; a reply
        // that fails to parse reports its own error and skips the success callback.
        if(!failed && !"".equals(result)){
            JsonMap response = response(result);
            if(!failed)listener.successHttp(response);
        }
    }

    public JsonMap response(String result){
        Logger.e(TAG, "response:", result);
        JsonMap response = JsonMap.create();

        try {
            JSONObject object = new JSONObject(result);
            // A missing "fault_code" counts as 0, which means success; any other value marks
            // status false.
            int code = object.optInt("fault_code", 0);

            response.put("data", object).put("code", code).put("status", code==0);

        }
        catch(JSONException e){
            // Malformed JSON reports "500", so onPostExecute skips successHttp.
            error();
        }

        return response;

    }

    public void error(){
        error("500");
    }

    public void error(String code){
        failed = true;
        listener.errorHttp(JsonMap.create().put("data").put("code", code).put("status", false));

    }
}
