package app.query;

/**
 * Stand-in for the query type of the library that app/filter comes from (not identified, so not
 * served): what a filter Factory resolves a filter for.
 */
public interface Query {
}
