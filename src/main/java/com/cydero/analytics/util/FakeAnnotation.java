package com.cydero.analytics.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marker with no meaning of its own, put on the Callback parameter of an asynchronous retrofit
 * method so that every parameter carries an annotation. Retrofit ignores it (the Callback is not
 * a request parameter).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface FakeAnnotation {
}
