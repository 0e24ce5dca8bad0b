/*
 * Holds a scale's unit, detection limit and body-fat threshold, set by the constructor in public
 * mutable fields.
 */
package com.dalnenor.bleapi.events;

/**
 * This file is used to
 * to get the settings of a scale
 */
    public class GetScaleSetting {
        public int getUnit() {
            return unit;
        }

        public int getDetectionLimit() {
            return detectionLimit;
        }

        public double getBodyFatThreshold() {
            return bodyFatThreshold;
        }

        public int unit, detectionLimit;
        public double bodyFatThreshold;

        /**
         * The threshold argument comes second; a call like (1, 5, 10) still compiles, giving
         * threshold 5.0 and limit 10.
         */
        public GetScaleSetting(int unit,double bodyFatThreshold, int detectionLimit) {
            this.bodyFatThreshold = bodyFatThreshold;
            this.unit = unit;
            this.detectionLimit = detectionLimit;
        }
    }
