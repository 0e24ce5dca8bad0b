/*
 * Carries one address string, set at construction and returned by getAddress.
 */
package com.dalnenor.bleapi.events;

    public class PairingCompleted {
        private String mMacAddress;

        public PairingCompleted(String macAddress) {
            mMacAddress = macAddress;
        }

        public String getAddress() {
            return mMacAddress;
        }
    }
