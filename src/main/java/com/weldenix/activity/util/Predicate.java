/*
 * A single-method test over a value of type T, returning true when it matches.
 */
package com.weldenix.activity.util;

public interface Predicate <T>
{
    boolean apply (T type);
}
