/*
 * Attaches one throwable to another as suppressed by calling Throwable.addSuppressed through a
 * reflected Method, which a nested holder looks up once. When no matching method is found,
 * addSuppressed quietly does nothing. createStrategy separately supplies a new Kotlin Random on
 * each call.
 */
package app.util.exception;

import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Method;

import kotlin.collections.ArraysKt;
import kotlin.random.FallbackThreadLocalRandom;
import kotlin.random.Random;

public abstract class ExceptionMerger {
    public Random createStrategy() {
        return new FallbackThreadLocalRandom();
    }

    /**
     * Both arguments must be non-null, or checkNotNullParameter throws. An exception from
     * addSuppressed itself, such as passing cause as its own exception, reaches the caller wrapped
     * by Method.invoke in InvocationTargetException.
     */
    public void addSuppressed(Throwable cause, Throwable exception) {
        Method method;
        Intrinsics.checkNotNullParameter(cause, "cause");
        Intrinsics.checkNotNullParameter(exception, "exception");
        method = SuppressedMethods.addSuppressedMethod;
        if (method == null) {
            return;
        }
        try {
            method.invoke(cause, exception);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // rethrows any throwable unchecked, so reflective failures propagate unchanged
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * The static initializer runs once, on first use of the holder's fields, and scans the public
     * methods of Throwable.
     */
    private static final class SuppressedMethods {

        public static final SuppressedMethods instance;
        public static final Method addSuppressedMethod;
        public static final Method getSuppressedMethod;

        static {
            Method method;
            Method method2;
            int i = 0;
            SuppressedMethods objSuppressedMethods = new SuppressedMethods();
            instance = objSuppressedMethods;
            Method[] methods = Throwable.class.getMethods();
            Intrinsics.checkNotNull(methods);
            int length = methods.length;
            while (true) {
                if (i >= length) {
                    method = null;
                    break;
                }
                method = methods[i];
                // singleOrNull yields null unless there is exactly one parameter, so only
                // addSuppressed(Throwable) matches; if none matches, method ends as null.
                if (Intrinsics.areEqual(method.getName(), "addSuppressed")) {
                    Class[] parameterTypes = method.getParameterTypes();
                    Intrinsics.checkNotNullExpressionValue(parameterTypes, "getParameterTypes(...)");
                    if (Intrinsics.areEqual(ArraysKt.singleOrNull(parameterTypes), Throwable.class)) {
                        break;
                    }
                }
                i++;
            }
            addSuppressedMethod = method;
            int length2 = methods.length;
            int i2 = 0;
            while (true) {
                if (i2 < length2) {
                    Method method3 = methods[i2];
                    // getSuppressed is matched by name alone, keeping the first such public
                    // method, or null.
                    if (Intrinsics.areEqual(method3.getName(), "getSuppressed")) {
                        method2 = method3;
                        break;
                    }
                    i2++;
                } else {
                    method2 = null;
                    break;
                }
            }
            getSuppressedMethod = method2;
        }
    }
}
