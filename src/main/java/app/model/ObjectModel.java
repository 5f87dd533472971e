/*
 * Holds the shared object-type name that stored objects fall back to when none is given.
 */
package app.model;

/**
 * Names used for stored objects.
 */
public abstract class ObjectModel {

    public static abstract class Type {
        /** The type given to objects stored without one. */
        public static final String DEFAULT_TYPE = "content";
    }
}
