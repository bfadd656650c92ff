// Stand-in for the coolerfall download manager: runs its requests one after another on a background thread, reports on the main thread.
package com.coolerfall.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class DownloadManager {
    private static final AtomicInteger lastId = new AtomicInteger();

    private final Downloader downloader;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "DownloadManager");
            thread.setDaemon(true);
            return thread;
        }
    });

    private DownloadManager(Builder builder) {
        downloader = builder.downloader;
    }

    public int add(final DownloadRequest request) {
        final int id = lastId.incrementAndGet();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(id, request);
            }
        });
        return id;
    }

    // The first try plus retryTime retries, retryInterval apart; onFailure after the last one.
    private void download(final int id, final DownloadRequest request) {
        final DownloadCallback callback = request.downloadCallback;
        int statusCode = 0;
        String errMsg;
        for (int tried = 0; ; tried++) {
            try {
                statusCode = downloader.start(request.url);
                if (statusCode >= 200 && statusCode < 300) {
                    transfer(id, request);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(id, request.destinationFilePath);
                        }
                    });
                    return;
                }
                errMsg = "HTTP " + statusCode;
            } catch (IOException e) {
                errMsg = String.valueOf(e.getMessage());
            } finally {
                downloader.close();
            }
            if (tried >= request.retryTime) {
                break;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onRetry(id);
                }
            });
            try {
                Thread.sleep(request.retryIntervalMillis);
            } catch (InterruptedException e) {
                return;
            }
        }
        final int failedCode = statusCode;
        final String failedMsg = errMsg;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(id, failedCode, failedMsg);
            }
        });
    }

    // Writes to "<destination>.tmp" and moves it into place once complete.
    private void transfer(final int id, DownloadRequest request) throws IOException {
        final DownloadCallback callback = request.downloadCallback;
        final long totalBytes = downloader.contentLength();
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onStart(id, totalBytes);
            }
        });
        File destination = new File(request.destinationFilePath);
        File parent = destination.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        File temp = new File(destination.getPath() + ".tmp");
        InputStream in = downloader.byteStream();
        OutputStream out = new FileOutputStream(temp);
        try {
            byte[] buffer = new byte[8192];
            long written = 0;
            long lastProgress = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                written += read;
                long now = System.currentTimeMillis();
                if (now - lastProgress >= request.progressIntervalMillis) {
                    lastProgress = now;
                    final long bytesWritten = written;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onProgress(id, bytesWritten, totalBytes);
                        }
                    });
                }
            }
        } finally {
            out.close();
            in.close();
        }
        if (!temp.renameTo(destination)) {
            throw new IOException("Cannot move " + temp + " to " + destination);
        }
    }

    public static final class Builder {
        private Downloader downloader;

        /**
         * The context is dropped in this stub, while the coolerfall library's builder keeps it for
         * the manager it builds.
         */
        public Builder context(Context context) {
            return this;
        }

        public Builder downloader(Downloader downloader) {
            this.downloader = downloader;
            return this;
        }

        public DownloadManager build() {
            return new DownloadManager(this);
        }
    }
}
