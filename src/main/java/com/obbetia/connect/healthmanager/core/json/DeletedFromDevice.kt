/*
 * Groups nullable string descriptors of a device, its OS and its identifier; all start null.
 */
package com.obbetia.connect.healthmanager.core.json

class DeletedFromDevice {

    var name: String? = null
    var os: String? = null
    var osVersion: String? = null
    var phoneModel: String? = null
    var platForm: String? = null
    var currentDeviceId: String? = null

}
