/*
 * Combines an exact-name check with an optional bdi:type filter, for use with Utility.findAll over
 * general books.
 */
package com.obvovan.mfc.phoenix.capabilities.model;

import com.obvovan.mfc.phoenix.generic.StringNameChecker;
import com.obvovan.mfc.phoenix.generic.Utility;

/**
 * Accepts general books by name and, when a type is given, by their bdi:type too.
 */
class GeneralBookChecker implements Utility.Checker<Utility.NameBdiTypeInterface<String>> {

    private final StringNameChecker<Utility.NameBdiTypeInterface<String>> nameChecker;
    private final String bdiTypeName;

    GeneralBookChecker(final String name, final String bdiTypeName) {
        this.nameChecker = new StringNameChecker<>(name);
        this.bdiTypeName = bdiTypeName;
    }

    @Override
    public boolean check(final Utility.NameBdiTypeInterface<String> item) {
        // A null type skips the type test. With name "A" and type null, any item named "A" passes;
        // with type "T", an item named "A" of type "U" fails. A null name fails every item.
        return nameChecker.check(item) && (bdiTypeName == null || bdiTypeName.equals(item.getType()));
    }
}
