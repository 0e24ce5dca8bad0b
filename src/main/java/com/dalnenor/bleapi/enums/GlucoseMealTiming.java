/*
 * Maps four meal-timing constants to the int codes 0 to 3 in declaration order, returned by
 * getMealTiming.
 */
package com.dalnenor.bleapi.enums;

public enum GlucoseMealTiming {

    NONE(0),
    PRE(1),
    POST(2),
    GENERAL_MARK(3);

    private int mealTiming;

    GlucoseMealTiming(int meal) {
        this.mealTiming = meal;
    }

    public int getMealTiming() {
        return this.mealTiming;
    }

}
