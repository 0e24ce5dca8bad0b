/*
 * Holds one graph point of sleep data: a Long date, Double values for deep sleep, light sleep and
 * awake, a sleep goal and a day mode.
 */
package com.obbetia.connect.healthmanager.data.datahelper

class SleepGraphDataKT {
    var date: Long = 0
    var deepSleepValue: Double = 0.toDouble()
    var lightSleepValue: Double = 0.toDouble()
    var awakeValue: Double = 0.toDouble()
    var sleepGoalValue = 0
    var dayMode = 0

    constructor(
        date: Long,
        deepSleepValue: Double,
        lightSleepValue: Double,
        awakeValue: Double,
        sleepGoal: Int
    ) {
        this.date = date
        this.deepSleepValue = deepSleepValue
        this.lightSleepValue = lightSleepValue
        this.awakeValue = awakeValue
        this.sleepGoalValue = sleepGoal
    }

    /**
     * Takes dayMode before sleepGoal; the five-argument form leaves dayMode at 0.
     */
    constructor(
        date: Long,
        deepSleepValue: Double,
        lightSleepValue: Double,
        awakeValue: Double,
        dayMode: Int,
        sleepGoal: Int
    ) {
        this.date = date
        this.deepSleepValue = deepSleepValue
        this.lightSleepValue = lightSleepValue
        this.awakeValue = awakeValue
        this.dayMode = dayMode
        this.sleepGoalValue = sleepGoal
    }
}
