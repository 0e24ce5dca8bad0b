/*
 * Empty marker class with no fields; its type alone is the signal.
 */
package com.obbetia.connect.healthmanager.core.events;

public class DairyMedicationAddEvent {
}
