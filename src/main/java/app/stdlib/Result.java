/*
 * Represents an outcome as a plain Object. Callers tell the two cases apart with isFailure or
 * exceptionOrNull, so a success whose value is itself a Failure reads as a failure.
 */
package app.stdlib;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Holds either a successful value as is or a {@link Failure} wrapping a Throwable.
 */
public abstract class Result implements Serializable
{
    public static final Result.Companion Companion = new Result.Companion(null);

    /**
     * Returns the value unchanged; a success is never wrapped.
     */
    public static Object success(Object value) {
        return value;
    }

    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public static final class Failure implements Serializable {
        public final Throwable exception;

        public Failure(Throwable exception) {
            Intrinsics.checkNotNullParameter(exception, "exception");
            this.exception = exception;
        }

        public boolean equals(Object other) {
            // Two Failures are equal only when their throwables are equal; a Failure never equals
            // an unwrapped value.
            return other instanceof Result.Failure && Intrinsics.areEqual(this.exception, ((Result.Failure)other).exception);
        }

        public int hashCode() {
            return this.exception.hashCode();
        }

        public String toString() {
            return "Failure(" + this.exception + ')';
        }
    }

    /**
     * Every non-Failure result gives null, including a null success value.
     */
    public static final Throwable exceptionOrNull(Object result) {
        if (result instanceof Failure) {
            return ((Failure) result).exception;
        }
        else {
            return null;
        }
    }

    public static final boolean isFailure(Object result) {
        return result instanceof Failure;
    }

}
