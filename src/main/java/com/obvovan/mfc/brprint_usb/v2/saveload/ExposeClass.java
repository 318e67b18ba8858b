/*
 * A marker that can be placed on types and is visible at run time, with a serialize flag that
 * defaults to true.
 */
package com.obvovan.mfc.brprint_usb.v2.saveload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ExposeClass {
    boolean serialize() default true;
}
