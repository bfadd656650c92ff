// Stand-in for the coolerfall download manager's OkHttpDownloader: the same Downloader over HttpURLConnection.
package com.coolerfall.download;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class OkHttpDownloader implements Downloader {
    private HttpURLConnection connection;

    private OkHttpDownloader() {
    }

    public static OkHttpDownloader create() {
        return new OkHttpDownloader();
    }

    @Override
    public int start(String url) throws IOException {
        // Uses HttpURLConnection with 25-second timeouts instead of an OkHttp client, and each
        // call replaces the connection the other methods read.
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(25000);
        connection.setReadTimeout(25000);
        return connection.getResponseCode();
    }

    @Override
    public long contentLength() {
        return connection.getContentLengthLong();
    }

    @Override
    public InputStream byteStream() throws IOException {
        return connection.getInputStream();
    }

    @Override
    public void close() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
