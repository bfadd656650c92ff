// Stand-in for the coolerfall download manager's Downloader: one HTTP GET at a time.
package com.coolerfall.download;

import java.io.IOException;
import java.io.InputStream;

public interface Downloader {
    // Sends the GET and returns the HTTP status code.
    int start(String url) throws IOException;

    // -1 when the server sends no Content-Length.
    long contentLength();

    InputStream byteStream() throws IOException;

    void close();
}
