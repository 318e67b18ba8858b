// Stand-in for the autowire library's @AndroidView (com.cardinalsolutions.android.arch.autowire), not served by Maven Central.
package com.cardinalsolutions.android.arch.autowire;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A field bound to the view with this id; a required view missing from the layout is an error. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AndroidView {
    int value();

    boolean required() default true;
}
