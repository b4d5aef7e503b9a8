/*
 * Downloads a URL to a file in the background through one OkHttp client and reports progress,
 * success or failure to a listener. download enqueues a GET request, and OkHttp then runs
 * DownloadCallback on a worker thread, so listener methods run off the caller's thread. The
 * callback creates saveDir if needed and streams the body into saveDir/fileName in reads of up to
 * 2048 bytes.
 */
package com.github.kr328.clash.banana.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class DownloadUtils {
    /**
     * Shared instance slot, assigned by the first getInstance().
     */
    public static DownloadUtils downloadUtil;
    /**
     * One client per instance; going through getInstance shares its connection and thread pools
     * across all downloads.
     */
    public final OkHttpClient okHttpClient = new OkHttpClient();

    /**
     * synchronized so two threads making the first call together cannot each create an instance.
     */
    public static synchronized DownloadUtils getInstance() {
        if (downloadUtil == null) {
            downloadUtil = new DownloadUtils();
        }
        return downloadUtil;
    }

    /** Downloads url into saveDir/fileName; DownloadCallback writes the file and reports to the listener. */
    public void download(String url, String saveDir, String fileName, OnDownloadListener listener) {
        okHttpClient.newCall(new Request.Builder().url(url).build())
                .enqueue(new DownloadCallback(listener, saveDir, fileName));
    }

    public interface OnDownloadListener {
        void onDownloadFailed();

        void onDownloadSuccess();

        void onDownloading(int progress);
    }

    /**
     * A new callback is made for each download call, so concurrent downloads share no path or
     * listener state.
     */
    private static final class DownloadCallback implements Callback {
        private final String fileName;
        private final OnDownloadListener listener;
        private final String saveDir;

        DownloadCallback(OnDownloadListener listener, String saveDir, String fileName) {
            this.listener = listener;
            this.saveDir = saveDir;
            this.fileName = fileName;
        }

        @Override
        public void onFailure(Call call, IOException iOException) {
            // Only reached when the call itself fails, such as no connection or a cancelled call;
            // OkHttp hands any HTTP response, whatever its status, to onResponse.
            this.listener.onDownloadFailed();
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            byte[] buffer = new byte[2048];
            File file = new File(this.saveDir);
            // mkdirs returns false when saveDir already exists, and createNewFile on that existing
            // directory then does nothing.
            if (!file.mkdirs()) {
                file.createNewFile();
            }
            String absolutePath = file.getAbsolutePath();
            InputStream byteStream = null;
            FileOutputStream fileOutputStream = null;
            try {
                byteStream = response.body().byteStream();
                long contentLength = response.body().contentLength();
                File file2 = new File(absolutePath, this.fileName);
                // Opened without append, so an existing file of the same name is truncated first.
                fileOutputStream = new FileOutputStream(file2);
                long downloaded = 0;
                while (true) {
                    int read = byteStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    fileOutputStream.write(buffer, 0, read);
                    downloaded = read + downloaded;
                    // progress as a percentage of the reported content length
                    int progress = (int) ((float) downloaded / contentLength * 100);
                    // Called once per chunk, so small chunks produce many callbacks. Example: 1024 of
                    // 4096 bytes gives 25. Without a content length (-1) no progress is reported.
                    if (contentLength > 0) this.listener.onDownloading(progress);
                }
                fileOutputStream.flush();
                // Still inside the try, so an exception thrown by onDownloadSuccess itself is
                // caught and followed by onDownloadFailed.
                this.listener.onDownloadSuccess();
            } catch (Exception e) {
                // Bytes written before the failure stay in the file; nothing here deletes it.
                this.listener.onDownloadFailed();
            } finally {
                // Each stream closes on its own with errors ignored, so a failed input close still
                // lets the output close.
                if (byteStream != null) {
                    try {
                        byteStream.close();
                    } catch (IOException ignored) {
                    }
                }
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }
}
