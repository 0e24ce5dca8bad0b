package com.dalnenor.bleapi.enums;

/**
 * Commands that get sent to the service
 */
public enum SentBF800Command {
    enableBT,//To enable bluetooth and start service
    forceConnect, // To connect to new device
    getTrustedList, //  To get All Trusted scale
    clearTrustedList, // To Clear All Trusted Scale
    removeFromTrustedList, // To remove the scale from the trusted list
    disableBT,//To Disable Bluetooth
    disconnect,//To disconnect scale
    getFirmwareInfo, // To get Firmware Info of scale
    updateFirmware,// To Update scale Firmware
    getTxPower,// To get TXPower of scale
    setSlowAdvInt, // To Set Slow Advertising Int
    getSlowAdvInt,// To Get Slow Advertising Int
    getModuleVersion, // To get module version
    checkUserExists,// To Check user exists or not
    createUser,// To Create User
    deleteUser,// To Delete User
    getUserList,// To get user list
    updateUser,// To update User
    takeUserMeasurement, //to take user measurement
    getUserMeasurements,// Take user measurements with timeStamp
    deleteUserMeasurements, // to delete user measurements of a user
    setUserWeight,// To Set User Weight
    getUserWeightAndBf,//To Get User Weight and Body fat
    getUnknownMeasurements,// To get Unknown Measurement
    saveAsUnknownMeasurementWithtimestamp,// to save as unknown measurements
    deleteUnknownMeasurement,//  to delete unknown measurement
    assignMeasurementToUser,//to assign measurements to user
    takeGuestMeasurementWithInitials,//to take guest measurement with initials
    setDateTime,// to set the date and time of a scale
    setUnit,// to set the unit of a scale
    /**
     * Uses the threshold levels defined in WeightThreshold.
     */
    setReferDefinitionToWeightThreshold,
    getRemoteTimeStamp, // to get the remote time stamp of a scale
    getScaleStatusForUser,//to get the scale status for a user
    /**
     * Moves a user from the old id to a new one when needed.
     */
    changeUserFromOldUUID,//to change the user from old id to new id if there is a need
    getUserInfo//to get the info of a user
}
