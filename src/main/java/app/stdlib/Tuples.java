/*
 * Factory for Pair: to(a, b) gives the same result as new Pair(a, b).
 */
package app.stdlib;

public abstract class Tuples
{
    /**
     * Returns a Pair of the two given values.
     */
    public static final Pair to(Object first, Object second) {
        return new Pair(first, second);
    }
}
