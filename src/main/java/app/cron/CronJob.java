/*
 * Immutable value object that CronScheduler builds and reads back. The URL is kept as a
 * UrlQueryBuilder and turned into text only when the job is stored.
 */
package app.cron;

import app.net.query.UrlQueryBuilder;

/**
 * One scheduled form download: its id (also the event name of the download, e.g.
 * "objectsmodified-<uid>"), the request URL and the last sync timestamp the URL carries.
 */
public class CronJob {
    private final String id;
    private final UrlQueryBuilder url;
    /**
     * Boxed Long. schedule writes it with String.valueOf, so a null here is stored as the text
     * "null".
     */
    private final Long lastSyncTime;

    public CronJob(String id, UrlQueryBuilder url, Long lastSyncTime) {
        this.id = id;
        this.url = url;
        this.lastSyncTime = lastSyncTime;
    }

    public String getId() {
        return id;
    }

    public UrlQueryBuilder getUrl() {
        return url;
    }

    public Long getLastSyncTime() {
        return lastSyncTime;
    }
}
