// Stand-in for the autowire library's @SaveInstance (com.cardinalsolutions.android.arch.autowire), not served by Maven Central.
package com.cardinalsolutions.android.arch.autowire;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A field kept in the saved-instance Bundle (its value must be Serializable or Parcelable). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SaveInstance {
}
