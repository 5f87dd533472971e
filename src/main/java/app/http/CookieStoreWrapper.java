/*
 * Delegates every CookieStore call to a private store while holding that store's monitor, so
 * callers on different threads take turns. Only add, get and getCookies look at the calling
 * thread's name; the other three calls act the same on every thread.
 */
package app.http;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

// Cookies are neither stored nor returned on the background thread.
public class CookieStoreWrapper implements CookieStore {
    /**
     * A new CookieManager's in-memory store, so cookies kept here stay apart from other managers'
     * stores.
     */
    private final CookieStore cookieStore = new CookieManager().getCookieStore();

    @Override
    public void add(URI uri, HttpCookie cookie) {
        synchronized (cookieStore) {
            if (!Thread.currentThread().getName().equals("BACKGROUND_THREAD")) {
                cookieStore.add(uri, cookie);
            }
        }
    }

    @Override
    public List get(URI uri) {
        synchronized (cookieStore) {
            if (!Thread.currentThread().getName().equals("BACKGROUND_THREAD")) {
                return cookieStore.get(uri);
            }
        }
        // Background callers get a new empty list, never null.
        return new ArrayList();
    }

    @Override
    public List getCookies() {
        synchronized (cookieStore) {
            if (!Thread.currentThread().getName().equals("BACKGROUND_THREAD")) {
                return cookieStore.getCookies();
            }
        }
        return new ArrayList();
    }

    @Override
    public List getURIs() {
        synchronized (cookieStore) {
            return cookieStore.getURIs();
        }
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        synchronized (cookieStore) {
            return cookieStore.remove(uri, cookie);
        }
    }

    @Override
    public boolean removeAll() {
        synchronized (cookieStore) {
            return cookieStore.removeAll();
        }
    }
}
