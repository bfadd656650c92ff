/*
 * Runs one POST request to a named endpoint off the UI thread and hands the raw reply text back on
 * the UI thread. The constructor fixes the server base address, the endpoint name, the form fields
 * and the listener. doInBackground encodes the fields with getEncodedData, sends them and reads
 * the reply. onPostExecute passes that reply, or "error" on any exception, to
 * TaskListener.onCompleted together with the same field map.
 */
package com.norvizo.whitemerakcomic.data;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.norvizo.whitemerakcomic.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class ApiConnect extends AsyncTask<String, Void, String> {
    /**
     * Filled from the database_address string resource in the constructor; the request URL is this
     * value, then "/api/", then apiName.
     */
    private String SERVER_ADDRESS = "";
    private String apiName;
    private Context context;
    private TaskListener taskListener;
    private Map<String, String> dataToSend;
    private Boolean isDebugMode = false;

    public ApiConnect(Context context, String apiName, Map<String, String> dataToSend, TaskListener taskListener) {
        this.context = context;
        this.SERVER_ADDRESS = context.getResources().getString(R.string.database_address);
        this.apiName = apiName;
        this.dataToSend = dataToSend;
        this.taskListener = taskListener;
    }

    @Override
    protected void onPreExecute() { }

    /**
     * The varargs given to execute are not read; all input comes from the constructor fields, and
     * a null map sends an empty body.
     */
    @Override
    protected String doInBackground(String... strings) {
        String getResult = "";
        String toGoDataString = "";

        if (dataToSend != null) {
            toGoDataString = getEncodedData(dataToSend);
            if (isDebugMode) Log.e("api_send", dataToSend.toString());
        }

        try {
            URL url = new URL(SERVER_ADDRESS + "/api/" + apiName);
            if (isDebugMode) Log.e("api_url", url.toString());
            HttpURLConnection con = (HttpURLConnection) url.openConnection();

            con.setRequestMethod("POST");
            con.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
            wr.write(toGoDataString);
            wr.flush();

            StringBuilder sb = new StringBuilder();
            // Lines are joined with no separator, so a reply of "a\nb" comes back as "ab".
            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
            getResult += sb.toString();

            return getResult;

        }
        catch (Exception error) {
            if (isDebugMode) Log.e("api_error", error.toString());
            // Any exception, including the IOException that getInputStream throws for an HTTP
            // error status, yields the literal "error", which listeners must test for.
            return new String("error");
        }
    }

    /**
     * Builds a form body, e.g. {a=1, b="x y"} gives "a=1&b=x+y": only values go through
     * URLEncoder, keys are appended as given, and pair order follows the map's key iteration.
     */
    private String getEncodedData(Map<String, String> data) {
        StringBuilder sb = new StringBuilder();
        for(String key : data.keySet()) {
            String value = null;
            try {
                value = URLEncoder.encode(data.get(key), "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // "&" goes before every pair but the first, so an empty map gives "".
            if(sb.length()>0) sb.append("&");
            sb.append(key + "=" + value);
        }
        return sb.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        if (isDebugMode) Log.e("api_result", result);
        this.cancel(true);

        // The listener also gets the request's own map, so one callback can tell which request
        // finished.
        if (taskListener != null)
            taskListener.onCompleted(result, dataToSend);
    }

    public interface TaskListener {
        void onCompleted(String result, Map<String, String> dataToSend);
    }
}
