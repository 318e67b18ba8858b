package com.obvovan.mfc.phoenix.generic;

/**
 * Accepts the items whose name string equals the given name exactly (prefix included).
 */
public class StringNameChecker<T extends StringNameChecker.StringNameInterface> implements Utility.Checker<T> {

    public interface StringNameInterface {
        String getNameString();
    }

    private final String name;

    public StringNameChecker(final String name) {
        this.name = name;
    }

    @Override
    public boolean check(final T item) {
        return name != null && name.equals(item.getNameString());
    }
}
