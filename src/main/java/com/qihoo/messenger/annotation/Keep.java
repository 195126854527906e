package com.qihoo.messenger.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks the library's public API, which shrinkers must keep.
 */
@Retention(RetentionPolicy.CLASS)
public @interface Keep {
}
