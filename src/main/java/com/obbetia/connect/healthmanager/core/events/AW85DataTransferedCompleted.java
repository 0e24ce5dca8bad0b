/*
 * Fieldless marker class; only its type carries any meaning.
 */
package com.obbetia.connect.healthmanager.core.events;

public class AW85DataTransferedCompleted {
}
