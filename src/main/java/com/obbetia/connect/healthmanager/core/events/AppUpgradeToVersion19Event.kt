/*
 * Declares a listener interface whose implementers supply one no-argument upgrade callback.
 */
package com.obbetia.connect.healthmanager.core.events

interface AppUpgradeToVersion19Event {
    fun onAppUpgradeToVersion19()
}
