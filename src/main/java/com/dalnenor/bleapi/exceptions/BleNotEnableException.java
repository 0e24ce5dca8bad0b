/*
 * Checked exception, so callers must catch or declare it; carries only a message.
 */
package com.dalnenor.bleapi.exceptions;

public class BleNotEnableException extends Exception {

    public BleNotEnableException(String msg) {
        super(msg);
    }
}
