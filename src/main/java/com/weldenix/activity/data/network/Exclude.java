/*
 * Field marker kept at runtime; it has no members and takes effect only through code that checks
 * for it by reflection.
 */
package com.weldenix.activity.data.network;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Exclude {
}
