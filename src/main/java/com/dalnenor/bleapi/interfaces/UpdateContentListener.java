/*
 * Single-method listener that receives one String content element per call.
 */
package com.dalnenor.bleapi.interfaces;

public interface UpdateContentListener {

	void onUpdateContent(String element);

}
