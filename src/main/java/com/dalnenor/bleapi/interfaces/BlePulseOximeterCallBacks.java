/*
 * Declares no methods, so implementing it adds no obligations.
 */
package com.dalnenor.bleapi.interfaces;

public interface BlePulseOximeterCallBacks {

}
