package com.dalnenor.bleapi;

import java.util.Date;

/**
 * This object represents a received set of measurementData before parsing.
 */

public class ReceivedMeasurementPackage {
    /**
     * The fields are public and unset on construction. The byte arrays stay null until assigned.
     */
    public Date receivedTimeStamp;
    public byte[] weightMeasurementData;
    public byte[] bodyCompositionData;
    public byte[] obbetia1;
    public byte[] obbetia2;
    public byte[] obbetia3;
}
