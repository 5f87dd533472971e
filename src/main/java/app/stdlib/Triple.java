/*
 * Immutable, serializable holder for three values, compared and hashed field by field.
 */
package app.stdlib;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class Triple implements Serializable
{
    private final Object first;
    private final Object second;
    private final Object third;

    public Triple(Object first, Object second, Object third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public final Object getFirst() {
        return this.first;
    }

    public final Object getSecond() {
        return this.second;
    }

    public final Object getThird() {
        return this.third;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof Triple)) {
            return false;
        } else {
            Triple otherTriple = (Triple)other;
            // Fields are compared in order with Intrinsics.areEqual, which stops at the first
            // mismatch. Two nulls count as equal.
            if (!Intrinsics.areEqual(this.first, otherTriple.first)) {
                return false;
            } else if (!Intrinsics.areEqual(this.second, otherTriple.second)) {
                return false;
            } else {
                return Intrinsics.areEqual(this.third, otherTriple.third);
            }
        }
    }

    public int hashCode() {
        // The hash folds as ((h1*31)+h2)*31+h3, with null counting as 0; hashes 1, 2 and 3 give
        // 1026.
        Object value = this.first;
        int result = (value == null ? 0 : value.hashCode()) * 31;
        value = this.second;
        result = (result + (value == null ? 0 : value.hashCode())) * 31;
        value = this.third;
        return result + (value == null ? 0 : value.hashCode());
    }

    public String toString() {
        // Renders as "(a, b, c)", with a null field shown as "null".
        return "(" + this.first + ", " + this.second + ", " + this.third + ")";
    }
}
