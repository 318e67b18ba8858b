package com.obvovan.mfc.phoenix.serio.types;

/**
 * An option index offered to the user in JobStatusChanged. The device's option codes are not
 * known here, so every code maps to UNKNOWN.
 */
public enum UserOption {
    UNKNOWN(-1);

    private final int optionValue;
    UserOption(int optionValue) {
        this.optionValue = optionValue;
    }
    public int getOptionValue() { return optionValue; }
    /**
     * Unlisted codes return UNKNOWN instead of throwing.
     */
    public static UserOption valueOf(int optionValue) {
        for (UserOption option : UserOption.values()) {
            if (option.getOptionValue() == optionValue)
                return option;
        }
        return UNKNOWN;
    }
}
