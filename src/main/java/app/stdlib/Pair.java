/*
 * Immutable, serializable holder for two values with value-based equality. The getters and the
 * component accessors return the same fields, so either can be used to read a pair.
 */
package app.stdlib;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class Pair implements Serializable
{
    private final Object first;
    private final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public final Object getFirst() {
        return this.first;
    }

    public final Object getSecond() {
        return this.second;
    }

    public final Object component1() {
        return this.first;
    }

    public final Object component2() {
        return this.second;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof Pair)) {
            return false;
        } else {
            Pair otherPair = (Pair)other;
            // Intrinsics.areEqual treats two nulls as equal and otherwise uses equals, so (null,
            // 1) equals (null, 1).
            if (!Intrinsics.areEqual(this.first, otherPair.first)) {
                return false;
            } else {
                return Intrinsics.areEqual(this.second, otherPair.second);
            }
        }
    }

    public int hashCode() {
        Object value = this.first;
        // The hash is 31*h(first)+h(second), with null counting as 0; hashes 2 and 3 give 65.
        // Equal pairs therefore always hash alike.
        int result = (value == null ? 0 : value.hashCode()) * 31;
        value = this.second;
        return result + (value == null ? 0 : value.hashCode());
    }

    public String toString() {
        // Renders as "(a, b)", with a null field shown as "null".
        return "(" + this.first + ", " + this.second + ")";
    }
}
