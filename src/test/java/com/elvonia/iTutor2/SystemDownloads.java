package com.elvonia.iTutor2;

import android.app.DownloadManager;
import android.content.Context;
import android.util.Pair;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Plays Android's download service, which Robolectric's DownloadManager only records: every
 * request the app queues is fetched over HTTP (with its headers) into its destination file and
 * then marked successful, or failed when the server does not answer 2xx.
 */
public final class SystemDownloads implements Runnable {

    private final ShadowDownloadManager downloads;
    private final Set<Long> done = new HashSet<>();
    private final Thread thread = new Thread(this, "system-downloads");

    private SystemDownloads() {
        thread.setDaemon(true);
        DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        downloads = Shadow.extract(manager);
    }

    public static SystemDownloads start() {
        SystemDownloads service = new SystemDownloads();
        service.thread.start();
        return service;
    }

    public void stop() {
        thread.interrupt();
    }

    @Override
    public void run() {
        while (!thread.isInterrupted()) {
            try {
                for (long id = 0; id <= downloads.getRequestCount() + done.size(); id++) {
                    DownloadManager.Request request = downloads.getRequest(id);
                    if (request != null && done.add(id))
                        fetch(Shadow.extract(request));
                }
            } catch (RuntimeException e) {
                // the app queued a request while the requests were read: read them again
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void fetch(ShadowDownloadManager.ShadowRequest request) {
        int status = DownloadManager.STATUS_FAILED;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
            for (Pair<String, String> header : request.getRequestHeaders())
                connection.addRequestProperty(header.first, header.second);
            if (connection.getResponseCode() / 100 == 2) {
                try (InputStream in = connection.getInputStream()) {
                    Files.copy(in, new File(request.getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                status = DownloadManager.STATUS_SUCCESSFUL;
            }
        } catch (Exception e) {
            // the request stays failed
        }
        request.setStatus(status);
    }
}
