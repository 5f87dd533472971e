/*
 * Attaches one throwable as suppressed to another by delegating to Kotlin's platform
 * implementations object, after null checks on both.
 */
package app.stdlib;

import kotlin.jvm.internal.Intrinsics;
import kotlin.internal.PlatformImplementationsKt;

abstract class ExceptionUtils {
    /**
     * Adds the specified exception to the exceptions suppressed by the given throwable.
     * <p>
     * This method does nothing if both arguments are the same instance.
     *
     * @param exception the exception to be added to the list of suppressed
     *            exceptions
     */
    public static void addSuppressed(Throwable throwable, Throwable exception) {
        // Kotlin intrinsic checks throw on a null argument and report the parameter name, before
        // any delegation happens.
        Intrinsics.checkNotNullParameter(throwable, "<this>");
        Intrinsics.checkNotNullParameter(exception, "exception");
        // This compares identity, not equals. It skips self-suppression, which
        // Throwable.addSuppressed rejects.
        if (throwable != exception)
            PlatformImplementationsKt.IMPLEMENTATIONS.addSuppressed(throwable, exception);
    }

}
