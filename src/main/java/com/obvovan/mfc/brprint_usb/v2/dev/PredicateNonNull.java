package com.obvovan.mfc.brprint_usb.v2.dev;

import com.google.common.base.Predicate;

/**
 * property != null を判定したい場合に使用する。
 *
 */
public interface PredicateNonNull<T> extends Predicate<T> {
}
