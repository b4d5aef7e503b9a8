package com.github.kr328.clash.banana.utils;

import okhttp3.OkHttpClient;

public final class DownloadUtils {
    /**
     * Shared instance slot. It is never assigned in this class.
     */
    public static DownloadUtils downloadUtil;
    /**
     * One client per instance, so all calls made through it share the same client.
     */
    public final OkHttpClient okHttpClient = new OkHttpClient();

    public interface OnDownloadListener {
        void onDownloadFailed();

        void onDownloadSuccess();

        void onDownloading(int progress);
    }
}
