package com.dalnenor.bleapi.enums;

/**
 * Secondary commands received from the service when something happen.
 * The command could be sent based on the command theat you have sent or to let the activity know
 * about new update.
 */
public enum ReceivedBF800Command {
    didGetLiveWeight, //to get the live weight
    didConnect,//When a device gets connected
    didDisconnect,//when the device get disconnected
    pairingCompletedForScale,//When the pairing is finished
    didGetFirmwareInfo,//When you get the firmware info
    didGetScaleStatusWithBatteryLevel,//When you get the battery level
    didGetUserWithStatus,//get user with status command will cause this command to be received
    didGetUserListOfUUIDs,//get list of user ids command will cause this command to be received to get list of user ids from the scale
    didGetUserMeasurementsOfTimestamps,//when you request a list of user measurements, will receive this command which has a list of timestamps
    didGetUnknownMeasurementsOfIDs,//when you get the list of the unknown measurements
    /**
     * Sent after a measurement from the given timestamp has been assigned to a user.
     */
    didAssignMeasurementFromTimestamp,
    didFinishMeasurementOnTimestamp, // this command will be sent when the measurement of a user is finished
    /**
     * Carries the sleep status of the scale.
     */
    didGetScaleSleepWithStatus,
    didGetUserInfoOfInitials, // using this to get user info for guest
    didGetModuleVersion, //when you request for the module version
    restartingBT, // when you request to disable and re enabled the BT
    didGetRemoteTimeStamp, // to get the remote time stamp
    /**
     * Has the same name as SentBF800Command.getUserMeasurements, but the two are distinct types
     * and never compare equal.
     */
    getUserMeasurements // when you request to get the measurements
}
