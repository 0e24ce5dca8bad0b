package com.dalnenor.bleapi.events;

/**
 * This file is used by the scale when the new connection is made
 */
    public class BF800ConnectionCompleted {
        private int unknownmeasurementCount;

        /**
         * The count is stored as given. Zero means there are no unknown measurements to handle.
         */
        public BF800ConnectionCompleted(int unknownmeasurementCount) {
            this.unknownmeasurementCount = unknownmeasurementCount;
        }

        public int getUnknownmeasurementCount() {
            return unknownmeasurementCount;
        }
    }
