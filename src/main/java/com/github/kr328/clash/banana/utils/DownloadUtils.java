package com.github.kr328.clash.banana.utils;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class DownloadUtils {
    /**
     * Shared instance slot, assigned by the first getInstance().
     */
    public static DownloadUtils downloadUtil;
    /**
     * One client per instance, so all calls made through it share the same client.
     */
    public final OkHttpClient okHttpClient = new OkHttpClient();

    public static synchronized DownloadUtils getInstance() {
        if (downloadUtil == null) {
            downloadUtil = new DownloadUtils();
        }
        return downloadUtil;
    }

    /** Downloads url into saveDir/fileName; DownloadUtils$1 writes the file and reports to the listener. */
    public void download(String url, String saveDir, String fileName, OnDownloadListener listener) {
        okHttpClient.newCall(new Request.Builder().url(url).build())
                .enqueue(new DownloadUtils$1(this, listener, saveDir, fileName));
    }

    public interface OnDownloadListener {
        void onDownloadFailed();

        void onDownloadSuccess();

        void onDownloading(int progress);
    }
}
