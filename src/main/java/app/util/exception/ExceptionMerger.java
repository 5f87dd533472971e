package app.util.exception;

import cc.k;

import java.lang.reflect.Method;

import dc.b_2;
import dc.c_2;
import qb.f_2;

public abstract class ExceptionMerger {
    public c_2 createStrategy() {
        return new b_2();
    }

    public void addSuppressed(Throwable cause, Throwable exception) {
        Method method;
        k.e(cause, "cause");
        k.e(exception, "exception");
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
            k.b(methods);
            int length = methods.length;
            while (true) {
                if (i >= length) {
                    method = null;
                    break;
                }
                method = methods[i];
                if (k.a(method.getName(), "addSuppressed")) {
                    Class[] parameterTypes = method.getParameterTypes();
                    k.d(parameterTypes, "getParameterTypes(...)");
                    if (k.a(f_2.v(parameterTypes), Throwable.class)) {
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
                    if (k.a(method3.getName(), "getSuppressed")) {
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
