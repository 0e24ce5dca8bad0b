package com.dalnenor.bleapi.events;

/**
 * Used to get the live weight
 * from the scales
 */
    public class GetLiveWeight {
        private double weight;
        /**
         * Marks whether the weight has settled. Readings that are not fixed are live values still
         * changing.
         */
        private boolean fixed;

        public GetLiveWeight(double weight, boolean fixed) {
            this.weight = weight;
            this.fixed = fixed;
        }

        public double getWeight() {
            return weight;
        }

        public boolean isFixed() {
            return fixed;
        }
    }
