/*
 * Fax capability marker that adds nothing to ConstrainedCaps and is implemented by BdiFax.
 */
package com.obvovan.mfc.phoenix.capabilities;

public interface FaxCaps extends ConstrainedCaps {
}
