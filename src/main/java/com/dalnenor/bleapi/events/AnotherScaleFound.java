package com.dalnenor.bleapi.events;

import android.bluetooth.BluetoothDevice;

/**
 * Event carrying another scale that was found
 */
    public class AnotherScaleFound {
        /**
         * The device as passed in. It is not checked for null.
         */
        private BluetoothDevice device;
        /// Triggered when another scale is found
        public AnotherScaleFound(BluetoothDevice device) {
            this.device = device;
        }

        public BluetoothDevice getDevice() {
            return device;
        }
    }
