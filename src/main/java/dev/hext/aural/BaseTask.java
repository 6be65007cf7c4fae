/*
 * Declares an empty abstract class with no fields or methods.
 */
package dev.hext.aural;

public abstract class BaseTask {}
