/*
 * Creates and unwraps the Failure objects used by Result's plain-Object encoding.
 */
package app.stdlib;

import kotlin.jvm.internal.Intrinsics;

public abstract class ResultKt
{
    public static final Object createFailure(Throwable exception) {
        Intrinsics.checkNotNullParameter(exception, "exception");
        return new Result.Failure(exception);
    }

    public static final void throwOnFailure(Object result) {
        if (result instanceof Result.Failure) {
            // Rethrows the stored throwable itself, checked or not, without wrapping it. The throw
            // keyword only satisfies the compiler, because sneakyThrow never returns.
            throw ResultKt.<RuntimeException>sneakyThrow(((Result.Failure)result).exception);
        }
    }

    // Rethrows any Throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so it never fails and checked exceptions pass
        // through undeclared.
        throw (T) thrown;
    }
}
