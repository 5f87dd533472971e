package app.stdlib;

import java.io.Serializable;

import app.stdlib.functions.Function0;
import app.stdlib.internal.ConstructorMarker;
import app.stdlib.internal.Intrinsics;

final class SyncState2 implements SyncState, Serializable
{
    private Function0 initializer;
    private volatile Object value;
    private final Object lock;

    public SyncState2(Function0 initializer, Object lock) {
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        this.initializer = initializer;
        this.value = Uninitialized.VALUE;
        this.lock = lock == null ? this : lock;
    }

    public SyncState2(Function0 initializer, Object lock, int mask, ConstructorMarker marker) {
        this(initializer, (mask & 2) != 0 ? null : lock);
    }

    public boolean isInitialized() {
        return this.value != Uninitialized.VALUE;
    }

    public Object getValue() {
        Object result = this.value;
        if (result != Uninitialized.VALUE) {
            return result;
        } else {
            synchronized(this.lock) {
                result = this.value;
                if (result == Uninitialized.VALUE) {
                    Function0 init = this.initializer;
                    Intrinsics.checkNotNull(init);
                    result = init.invoke();
                    this.value = result;
                    this.initializer = null;
                }

                return result;
            }
        }
    }

    public String toString() {
        return this.isInitialized() ? String.valueOf(this.getValue()) : "Lazy value not initialized yet.";
    }
}
