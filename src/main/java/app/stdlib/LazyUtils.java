/*
 * Checks the initializer for null, then returns a SynchronizedLazyImpl whose value is computed on
 * first access.
 */
package app.stdlib;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

abstract class LazyUtils {
    public static kotlin.Lazy lazy(Function0 initializer) {
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        return new SynchronizedLazyImpl(initializer, null, 2, null);
    }
}
