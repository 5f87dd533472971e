package app.filter;

/**
 * Stand-in for the filter interface of the library that app/filter comes from (not identified, so
 * not served): a test on an object in a context. DefaultFilter is its never-accepting filter.
 */
public interface Filter {

    boolean accept(Object obj, Context context);

    /** What a filter is applied in. */
    interface Context {
    }
}
