/*
 * Checked exception, so callers must catch or declare it; carries only a message.
 */
package com.dalnenor.bleapi.exceptions;

public class BleNotSupportedException extends Exception {

    public BleNotSupportedException(String msg) {
        super(msg);
    }
}
