/*
 * Holds a single DelegateClient, created on the first getDelegate call through the one INSTANCE
 * and returned unchanged on every later call.
 */
package app.resources;

import client.DelegateClient;

public class SharedClientHolder {
    public static final SharedClientHolder INSTANCE = new SharedClientHolder();
    private DelegateClient delegate;

    private SharedClientHolder() {}

    public DelegateClient getDelegate() {
        if (delegate == null) {
            delegate = new DelegateClient();
        }
        return delegate;
    }
}
