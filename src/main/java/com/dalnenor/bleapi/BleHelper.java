/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.dalnenor.bleapi;

public class BleHelper {
}
