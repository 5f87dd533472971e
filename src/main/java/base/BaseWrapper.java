/*
 * Declares an abstract subclass of Base that adds no members of its own.
 */
package base;

import core.Base;

public abstract class BaseWrapper extends Base {
}
