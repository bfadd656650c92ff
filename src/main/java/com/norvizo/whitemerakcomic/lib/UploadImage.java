/*
 * Uploads a bitmap on a background thread and returns the server's reply to the UI thread.
 * doInBackground compresses the image to JPEG, Base64-encodes it, form-encodes it with the user
 * id, upload link and last image, and posts it to the API command under the configured database
 * address. onPostExecute then hands the result, or null on any failure, to the listener.
 */
package com.norvizo.whitemerakcomic.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Base64;

import com.norvizo.whitemerakcomic.R;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class UploadImage extends AsyncTask<Void, Void, String> {
    private Context context;
    private String userId;
    private String apilink;
    private String uploadLink;
    private String lastImage;
    private Bitmap image;
    private TaskListener taskListener;
    private int picQty = 100;

    public UploadImage(Context context, Bitmap image, String userId, String command, String link, String lastImage, TaskListener taskListener) {
        this.context = context;
        this.image = image;
        this.userId = userId;
        this.taskListener = taskListener;
        this.apilink = command;
        this.uploadLink = link;
        this.lastImage = lastImage;
    }

    @Override
    protected String doInBackground(Void... params) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG setting, giving the largest payload.
        image.compress(Bitmap.CompressFormat.JPEG, picQty, byteArrayOutputStream);
        byte[] imageBytes = byteArrayOutputStream.toByteArray();
        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);

        HashMap<String, String> data = new HashMap<>();
        data.put("userid",userId);
        data.put("uploadlink", uploadLink);
        data.put("image", encodedImage);
        data.put("last",lastImage);

        String link = null;
        // Any exception here, including the NullPointerException that URLEncoder throws for a null
        // field value, yields a null result instead of a crash.
        try {
            String body = hashMapToUrl(data);
            link = context.getString(R.string.database_address) + "/api/" + apilink;
            link = UploadImageRequest.post(link, body);
        } catch (Exception e) {
            e.printStackTrace();
            link = null;
        }
        return link;
    }

    /**
     * Builds an application/x-www-form-urlencoded body: for example {"userid" = "a b"} becomes
     * "userid=a+b". The order of pairs follows HashMap iteration, so it is not fixed.
     */
    private String hashMapToUrl(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for(Map.Entry<String, String> entry : params.entrySet()){
            if (first) first = false;
            else result.append("&");
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * Runs on the UI thread, so the listener may touch views directly.
     */
    @Override
    protected void onPostExecute(String result) {
        if (taskListener != null) {
            taskListener.onCompleted(result);
        }
    }

    public interface TaskListener {
        void onCompleted(String result);
    }
}
