package com.dalnenor.bleapi.enums;

/**
 * Used to interpret the weight threshold of the scale
 * (Sensitive, Normal, Generous).
 */
public enum WeightThreshold {
    /**
     * The codes run from 1 to 3, so 0 matches no constant.
     */
    UD_Sensitive(1),
    UD_Normal(2),
    UD_Generous(3);

    private int value;

    WeightThreshold(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
