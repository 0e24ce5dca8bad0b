/*
 * Marker event with no data; only its type conveys meaning.
 */
package com.dalnenor.bleapi.events;

public class UserSettingWrittenAsNewFlow {
	
}
