/*
 * Implements kotlin.Lazy with double-checked locking. getValue runs the initializer at most once
 * under the lock and afterwards serves the cached value without locking. UNINITIALIZED_VALUE marks
 * the not-yet-computed state, so null is a valid computed value.
 */
package app.stdlib;

import java.io.Serializable;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

final class SynchronizedLazyImpl implements kotlin.Lazy, Serializable
{
    /**
     * Set to null after the first successful run, so whatever it captures can be collected.
     */
    private Function0 initializer;
    /**
     * volatile so a value written inside the lock is seen by the unlocked first read in getValue.
     */
    private volatile Object value;
    private final Object lock;

    public SynchronizedLazyImpl(Function0 initializer, Object lock) {
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        this.initializer = initializer;
        this.value = kotlin.UNINITIALIZED_VALUE.INSTANCE;
        // With no lock given, the instance locks on itself.
        this.lock = lock == null ? this : lock;
    }

    public SynchronizedLazyImpl(Function0 initializer, Object lock, int mask, DefaultConstructorMarker marker) {
        // Default-argument form: when bit 2 of mask is set the lock argument is ignored; e.g. mask
        // 2 passes null, so the instance becomes its own lock.
        this(initializer, (mask & 2) != 0 ? null : lock);
    }

    public boolean isInitialized() {
        return this.value != kotlin.UNINITIALIZED_VALUE.INSTANCE;
    }

    public Object getValue() {
        Object result = this.value;
        if (result != kotlin.UNINITIALIZED_VALUE.INSTANCE) {
            return result;
        } else {
            synchronized(this.lock) {
                // Read again under the lock, because another thread may have finished initializing
                // between the first check and taking the lock.
                result = this.value;
                if (result == kotlin.UNINITIALIZED_VALUE.INSTANCE) {
                    Function0 init = this.initializer;
                    Intrinsics.checkNotNull(init);
                    // If invoke throws, value stays unset and initializer is kept, so the next
                    // getValue tries again.
                    result = init.invoke();
                    this.value = result;
                    this.initializer = null;
                }

                return result;
            }
        }
    }

    public String toString() {
        // Never triggers initialization: it checks first and prints the fixed message while
        // nothing is computed.
        return this.isInitialized() ? String.valueOf(this.getValue()) : "Lazy value not initialized yet.";
    }
}
