/*
 * Base for Binder proxies that keeps the remote IBinder and its interface descriptor; asBinder
 * hands back that same binder, as IInterface requires.
 */
package app.phenotype;

import android.os.IBinder;
import android.os.IInterface;

public abstract class BaseServiceProxy implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    protected BaseServiceProxy(IBinder remote, String intfDescriptor) {
        this.binder = remote;
        this.descriptor = intfDescriptor;
    }

    @Override
    public IBinder asBinder() {
        return this.binder;
    }
}
