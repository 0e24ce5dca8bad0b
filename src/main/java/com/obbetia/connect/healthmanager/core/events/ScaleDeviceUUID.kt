/*
 * Mutable holder for one integer identifier, which stays zero until assigned.
 */
package com.obbetia.connect.healthmanager.core.events

class ScaleDeviceUUID {
    var uuid: Int = 0
}
