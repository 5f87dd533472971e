package app.stdlib;

import app.stdlib.functions.Function0;
import app.stdlib.internal.Intrinsics;

abstract class LazyUtils {
    public static SyncState lazy(Function0 initializer) {
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        return new SyncState2(initializer, null, 2, null);
    }
}
