// Stand-in for the autowire library's @AndroidLayout (com.cardinalsolutions.android.arch.autowire), not served by Maven Central.
package com.cardinalsolutions.android.arch.autowire;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The layout resource of an activity, fragment or view class. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AndroidLayout {
    int value();
}
