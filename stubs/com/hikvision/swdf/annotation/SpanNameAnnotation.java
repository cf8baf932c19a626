/*
 * Stand-in for the maker's trace SDK (com.hikvision.swdf), which no registry serves and which can't be had here.
 * Only the members that this project calls.
 */
package com.hikvision.swdf.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The span name recorded for a handler method.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SpanNameAnnotation {
    String name() default "";
}
