/*
 * Key-value preference storage, with named accessors for session values such as uid, sync status,
 * pending URL, session token and theme.
 */
package app.config;

/**
 * Preference storage interface.
 */
public interface Preferences {

    String getString(String key);

    void putString(String key, String value);

    String getSyncStatus();

    void setPendingUrl(String url);

    String getUid();

    void setUid(String uid);

    String getPendingUrl();

    void setSessionToken(String token);

    void setActiveDbName(String name);

    void setFlag(String flag);

    void clearAll();

    boolean setAppState(String state);

    void remove(String key);

    String getStoredString(String key);

    void putValue(String key, String value);

    String getUserName();

    void setTheme(String theme);
}
