/*
 * Supplies a Filter whose accept rejects every object and context, and a Factory whose resolve
 * ignores both the query and the debug flag. Both objects are created once, at class load.
 */
package app.filter;

import app.query.Query;

/**
 * Filter that never accepts anything. Its factory always hands out the shared instance.
 */
public class DefaultFilter implements Filter {

    /**
     * Package-private, so only code in this package reaches the shared filter directly.
     */
    static final DefaultFilter INSTANCE = new DefaultFilter();

    private static final Factory DEFAULT_FACTORY = new DefaultFactory();

    public static Factory getFactory() {
        return DEFAULT_FACTORY;
    }

    public static class DefaultFactory implements Factory {
        @Override
        public Filter resolve(Query query, boolean debug) {
            return DefaultFilter.INSTANCE;
        }
    }

    @Override
    public boolean accept(Object obj, Filter.Context context) {
        return false;
    }
}
