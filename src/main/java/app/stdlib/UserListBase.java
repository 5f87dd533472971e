/*
 * Empty abstract base for mutable lists built on Kotlin's AbstractMutableList.
 */
package app.stdlib;

public abstract class UserListBase extends kotlin.collections.AbstractMutableList {
}
