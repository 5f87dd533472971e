/*
 * Empty abstract base type with no members or behaviour of its own.
 */
package com.elvonia.core.webshell;

public abstract class WebShellBase {
}
