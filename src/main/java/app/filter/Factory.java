/*
 * Picks the Filter to apply for a query and passes the debug flag on to implementations.
 */
package app.filter;

import app.query.Query;

public interface Factory {
    Filter resolve(Query query, boolean debug);
}
