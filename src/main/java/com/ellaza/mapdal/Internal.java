package com.ellaza.mapdal;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks API meant for the engine's and the SDK's own use, not for apps.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface Internal {
}
