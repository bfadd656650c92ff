package com.norvizo.whitemerakcomic.lib;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking form POST for UploadImage. Run it off the UI thread.
 */
public class UploadImageRequest {

    /**
     * The reply body with its line breaks dropped, as ApiConnect reads it, or null on any
     * failure.
     */
    public static String post(String link, String body) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(link).openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
            wr.write(body);
            wr.flush();
            wr.close();

            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
            br.close();
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
