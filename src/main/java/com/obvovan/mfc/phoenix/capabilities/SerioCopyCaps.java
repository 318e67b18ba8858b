/*
 * Copy capability marker on ConstrainedCaps, implemented by BdiCopy.
 */
package com.obvovan.mfc.phoenix.capabilities;

public interface SerioCopyCaps extends ConstrainedCaps {
}
