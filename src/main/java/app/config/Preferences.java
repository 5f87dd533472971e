package app.config;

/**
 * Preference storage interface.
 */
public interface Preferences {

    String getPreference(String key);

    void setPreference(String key, String value);

    /**
     * HttpHelper sets the HTTP timeouts only when this contains "completed".
     */
    String getSyncStatus();

    void setSyncStatus(String status);

    /**
     * Appended as uid unless the URL already contains "uid=".
     */
    String getUid();

    void setUid(String uid);

    String getSessionToken();

    void setSessionToken(String token);

    void setLocale(String locale);

    void setFlag(String flag);

    void clearAll();

    boolean contains(String key);

    void removeKey(String key);

    String getStoredString(String key);

    void putValue(String key, String value);

    String getUserName();

    void setTheme(String theme);
}
