package core;

/**
 * Stand-in for the base class of the library that base/BaseWrapper comes from (not identified, so
 * not served). BaseWrapper uses no member of it.
 */
public abstract class Base {
}
