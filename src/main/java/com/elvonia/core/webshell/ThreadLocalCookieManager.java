package com.elvonia.core.webshell;

import java.net.CookieManager;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThreadLocalCookieManager extends CookieManager {
    private final android.webkit.CookieManager androidCookieManager;
    public ThreadLocalCookieManager() {
        androidCookieManager = android.webkit.CookieManager.getInstance();
    }
    @Override public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) {

        Map<String, List<String>> _map = new HashMap<>();
        synchronized (androidCookieManager) {
            boolean _blnIsWorkerThread = Thread.currentThread().getName().equals("BACKGROUND_THREAD");
            if(_blnIsWorkerThread)
                return _map;
            String cookie = androidCookieManager.getCookie(uri.getHost());
            if (cookie != null) {
                _map.put("Cookie", Collections.singletonList(cookie));
            }
        }
        return _map;
    }
    @Override public void put(URI uri, Map<String, List<String>> responseHeaders) {
        synchronized (androidCookieManager){
            boolean _blnIsWorkerThread = Thread.currentThread().getName().equals("BACKGROUND_THREAD");
            if(_blnIsWorkerThread)
                return;
            String host = uri.getHost();
            for (String key: responseHeaders.keySet()
            ) {
                if (key.equals("Set-Cookie")) {
                    List<String> temp = responseHeaders.get(key);
                    for (String ck : temp) {
                        androidCookieManager.setCookie(host,ck);
                    }
                }
            }
        }
    }
}
