/*
 * Empty abstract type with no fields or methods for subclasses to inherit.
 */
package com.elvonia.core.activity;

public abstract class ActivityBase {
	
}
