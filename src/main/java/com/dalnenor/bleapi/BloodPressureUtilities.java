/*
 * Decodes one blood pressure notification per call into a BloodPressureMeasurement by reading
 * fixed byte positions: a flags byte at 0, three two-byte pressure values at 1 to 6, an optional
 * seven-byte timestamp, and then pulse, a user byte and a status byte. Flag bit 0x01 makes the
 * pressures scale from kPa to mmHg. Flag bit 0x02 inserts the timestamp and moves every later
 * field seven bytes further on. The only state an instance keeps is the BluetoothLeApi given to
 * the constructor. Each call appends its result to that object's list only after every read has
 * succeeded; otherwise it logs the exception and drops the notification.
 */
package com.dalnenor.bleapi;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns raw measurement notifications into BloodPressureMeasurement objects and appends them to
 * the list held by the BluetoothLeApi passed in. The four parse methods share one layout and
 * differ only in how the trailing pulse is read.
 */
public class BloodPressureUtilities {
    /**
     * Named "api_log" rather than after the class, so these failures go to a shared log; every
     * failure is written both here and to the Android log under TAG.
     */
    private final Logger log = LoggerFactory.getLogger("api_log");
    private static final String TAG = BloodPressureUtilities.class.getSimpleName();

    /**
     * Set once by the constructor; the parse methods only append to its bloodPressureMeasurements
     * list and never read or clear it.
     */
    private BluetoothLeApi mBluetoothLeApi;

    public BloodPressureUtilities(BluetoothLeApi bluetoothLeApi){
        mBluetoothLeApi=bluetoothLeApi;
    }

    /**
     * Needs at least 11 bytes without a timestamp, or 18 with one, because the two pulse bytes,
     * the user byte and the status byte all follow the variable part.
     */
    public void parseData(BluetoothGatt gatt, byte[] values) {
        try {
            // Stays 0 for the fixed header, so the flags byte is always values[0] and the pressure
            // fields are at fixed positions.
            int offset = 0;
            BloodPressureMeasurement bloodPressureMeasurement=new BloodPressureMeasurement();
            // A new formatter is made on each call, so no formatter state is shared between calls;
            // it parses in the device's default time zone and is lenient by default.
            SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // Slots 0 and 1 are never written and stay zero. Slots 2 and 3 are overwritten before
            // every two-byte read, so no value carries over from one field into the next when the
            // buffer is reused.
            byte[] a = new byte[]{0, 0, 0, 0};

            // The byte is sign-extended, so 0x83 becomes -125; the low bits are unchanged, which
            // keeps the 0x01 and 0x02 mask tests correct.
            long flag = values[offset];


            if ((1L & flag) != 0) {
                //if flag is -- KPa
                a[2] = values[offset + 2];
                a[3] = values[offset + 1];
                // The cast truncates toward zero: a value of 16 gives 120.0098..., stored as 120,
                // and a value of 17 gives 127.51..., stored as 127.
                bloodPressureMeasurement.setSystolic((int) (BleUtilities.convertBytesToInt(a) * 7.50061683));

                a[2] = values[offset + 4];
                a[3] = values[offset + 3];
                bloodPressureMeasurement.setDiastolic((int) (BleUtilities.convertBytesToInt(a) * 7.50061683));

                a[2] = values[offset + 6];
                a[3] = values[offset + 5];
                // The mean value is converted to mmHg like systolic and diastolic.
                bloodPressureMeasurement.setMad((int) (BleUtilities.convertBytesToInt(a) * 7.50061683));
            } else {
                // Without bit 0x01 the three values are stored as read, with no scaling.
                a[2] = values[offset + 2];
                a[3] = values[offset + 1];
                bloodPressureMeasurement.setSystolic(BleUtilities.convertBytesToInt(a));

                a[2] = values[offset + 4];
                a[3] = values[offset + 3];
                bloodPressureMeasurement.setDiastolic(BleUtilities.convertBytesToInt(a));

                a[2] = values[offset + 6];
                a[3] = values[offset + 5];
                bloodPressureMeasurement.setMad(BleUtilities.convertBytesToInt(a));
            }

            // Set absolutely rather than incremented: the flags byte plus three two-byte values
            // fill bytes 0 to 6.
            offset = 7;

            // The timestamp takes bytes 7 to 13: a two-byte year, then month, day, hour, minute
            // and second as one byte each.
            if ((2L & flag) != 0) {

                a[2] = values[offset + 1];
                a[3] = values[offset];

                // Fields are joined without zero padding, so a month of 5 appears as "5"; parsing
                // still works because the separators mark where each field ends.
                String measurementDateInString=BleUtilities.convertBytesToInt(a)+"-"
                        +BleUtilities.convertByteToInt(values[offset + 2])+"-"
                        +BleUtilities.convertByteToInt(values[offset + 3])+" "
                        +BleUtilities.convertByteToInt(values[offset + 4])+":"
                        +BleUtilities.convertByteToInt(values[offset + 5])+":"
                        +BleUtilities.convertByteToInt(values[offset + 6]);


                Date date= null;

                    // A malformed string throws ParseException, which is caught below. Because the
                    // formatter is lenient, out-of-range fields roll over instead of failing: a
                    // minute of 75 becomes 15 minutes into the next hour.
                    date = simpleDateFormat.parse(measurementDateInString);

                bloodPressureMeasurement.setMeasurementDate(date);

                // The offset becomes 14, so the pulse is read from 14 and 15, the user byte from
                // 16 and the status from 17. Without a timestamp these are 7 and 8, 9 and 10.
                offset += 7;
            }

            // Pulse is 2 bytes, low byte first, like the pressure values.
            a[2] = values[offset + 1];
            a[3] = values[offset];

            bloodPressureMeasurement.setPulse(BleUtilities.convertBytesToInt(a));

            // The user byte always follows the two pulse positions at offset + 2, even in the
            // parsers that read only one pulse byte.
            bloodPressureMeasurement.setUserOnMemory(BleUtilities.convertByteToInt(values[offset + 2]));

            // The status is read from its low byte at offset + 3, as in the SBM67, SBM37 and SBC53
            // parsers.
            flag = values[offset + 3];

            // Stored sign-extended, so a status byte of 0x84 is saved as -124, while the bit tests
            // below still see 0x04.
            bloodPressureMeasurement.setMeasurementStatus((int) flag);

            // Bit 0x04 of the status byte sets the rhythm flag; every other bit except 0x40 is
            // kept only in the raw status.
            if ((4L & flag) != 0) {
                // Heart rhythm disorder
                bloodPressureMeasurement.setHeartRhythmDisorder(true);
            } else {
                bloodPressureMeasurement.setHeartRhythmDisorder(false);
            }

            if ((0x40L & flag) != 0) {
                // Resting Indicator
                bloodPressureMeasurement.setRestingIndicator(true);
            } else {
                bloodPressureMeasurement.setRestingIndicator(false);
            }

            // The append is the last statement in the try block, so a failure at any earlier read
            // leaves the list unchanged and no partly filled measurement is ever added.
            mBluetoothLeApi.bloodPressureMeasurements.add(bloodPressureMeasurement);
        } catch (Exception e) {
            // Every exception, including an index error from a short array or a ParseException,
            // ends here. It is logged and not rethrown, so the caller gets no signal that the
            // notification was dropped.
            Log.d(TAG, "Error parsing blood pressure data", e);
            log.debug("Error parsing blood pressure data",e);
        }

    }

    /**
     * Same layout as parseData, except pulse is the single byte at offset.
     */
    public void parseDataForSBM67(BluetoothGatt gatt, byte[] values) {
        try {
            int offset = 0;
            BloodPressureMeasurement bloodPressureMeasurement=new BloodPressureMeasurement();
            SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            byte[] a = new byte[]{0, 0, 0, 0};

            long flag = values[offset];


            if ((1L & flag) != 0) {
                //if flag is -- KPa
                a[2] = values[offset + 2];
                a[3] = values[offset + 1];
                bloodPressureMeasurement.setSystolic((int) (BleUtilities.convertBytesToInt(a) * 7.50061683));

                a[2] = values[offset + 4];
                a[3] = values[offset + 3];
                bloodPressureMeasurement.setDiastolic((int) (BleUtilities.convertBytesToInt(a) * 7.50061683));

                a[2] = values[offset + 6];
                a[3] = values[offset + 5];
                bloodPressureMeasurement.setMad((int) (BleUtilities.convertBytesToInt(a) * 7.50061683));
            } else {
                a[2] = values[offset + 2];
                a[3] = values[offset + 1];
                bloodPressureMeasurement.setSystolic(BleUtilities.convertBytesToInt(a));

                a[2] = values[offset + 4];
                a[3] = values[offset + 3];
                bloodPressureMeasurement.setDiastolic(BleUtilities.convertBytesToInt(a));

                a[2] = values[offset + 6];
                a[3] = values[offset + 5];
                bloodPressureMeasurement.setMad(BleUtilities.convertBytesToInt(a));
            }

            offset = 7;

            if ((2L & flag) != 0) {

                a[2] = values[offset + 1];
                a[3] = values[offset];

                String measurementDateInString=BleUtilities.convertBytesToInt(a)+"-"
                        +BleUtilities.convertByteToInt(values[offset + 2])+"-"
                        +BleUtilities.convertByteToInt(values[offset + 3])+" "
                        +BleUtilities.convertByteToInt(values[offset + 4])+":"
                        +BleUtilities.convertByteToInt(values[offset + 5])+":"
                        +BleUtilities.convertByteToInt(values[offset + 6]);


                Date date= null;

                date = simpleDateFormat.parse(measurementDateInString);

                bloodPressureMeasurement.setMeasurementDate(date);

                offset += 7;
            }

            // Pulse is read from its low byte at offset only, not from both bytes as in parseData.
            bloodPressureMeasurement.setPulse(BleUtilities.convertByteToInt(values[offset]));

            // Only one pulse byte is read, but the user and status bytes are still taken at offset
            // + 2 and offset + 3, so this method needs as many bytes as parseData.
            bloodPressureMeasurement.setUserOnMemory(BleUtilities.convertByteToInt(values[offset + 2]));

            flag = values[offset + 3];

            bloodPressureMeasurement.setMeasurementStatus((int) flag);

            if ((4L & flag) != 0) {
                // Heart rhythm disorder
                bloodPressureMeasurement.setHeartRhythmDisorder(true);
            } else {
                bloodPressureMeasurement.setHeartRhythmDisorder(false);
            }

            if ((0x40L & flag) != 0) {
                // Resting Indicator
                bloodPressureMeasurement.setRestingIndicator(true);
            } else {
                bloodPressureMeasurement.setRestingIndicator(false);
            }

            mBluetoothLeApi.bloodPressureMeasurements.add(bloodPressureMeasurement);
        } catch (Exception e) {
            Log.d(TAG, "Error parsing blood pressure data for SBM67", e);
            log.debug("Error parsing blood pressure data for SBM67",e);
        }

    }


    /**
     * Decodes the same bytes as parseDataForSBM67, with a one-byte pulse at offset and offset + 1
     * skipped; only the log text differs.
     */
    public void parseDataForSBM37(BluetoothGatt gatt, byte[] values) {
        try {
            int offset = 0;
            BloodPressureMeasurement bloodPressureMeasurement=new BloodPressureMeasurement();
           SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            byte[] a = new byte[]{0, 0, 0, 0};

            long flag = values[offset];


            if ((1L & flag) != 0) {
                //if flag is -- KPa
                a[2] = values[offset + 2];
                a[3] = values[offset + 1];
                bloodPressureMeasurement.setSystolic((int) (BleUtilities.convertBytesToInt(a) * 7.50061683));

                a[2] = values[offset + 4];
                a[3] = values[offset + 3];
                bloodPressureMeasurement.setDiastolic((int) (BleUtilities.convertBytesToInt(a) * 7.50061683));

                a[2] = values[offset + 6];
                a[3] = values[offset + 5];
                bloodPressureMeasurement.setMad((int) (BleUtilities.convertBytesToInt(a) * 7.50061683));
            } else {
                a[2] = values[offset + 2];
                a[3] = values[offset + 1];
                bloodPressureMeasurement.setSystolic(BleUtilities.convertBytesToInt(a));

                a[2] = values[offset + 4];
                a[3] = values[offset + 3];
                bloodPressureMeasurement.setDiastolic(BleUtilities.convertBytesToInt(a));

                a[2] = values[offset + 6];
                a[3] = values[offset + 5];
                bloodPressureMeasurement.setMad(BleUtilities.convertBytesToInt(a));
            }

            offset = 7;

            if ((2L & flag) != 0) {

                a[2] = values[offset + 1];
                a[3] = values[offset];

                String measurementDateInString=BleUtilities.convertBytesToInt(a)+"-"
                        +BleUtilities.convertByteToInt(values[offset + 2])+"-"
                        +BleUtilities.convertByteToInt(values[offset + 3])+" "
                        +BleUtilities.convertByteToInt(values[offset + 4])+":"
                        +BleUtilities.convertByteToInt(values[offset + 5])+":"
                        +BleUtilities.convertByteToInt(values[offset + 6]);


                // Declared and parsed in one step; a ParseException still leaves the measurement
                // unappended, as in the other parsers.
                Date date = simpleDateFormat.parse(measurementDateInString);

                bloodPressureMeasurement.setMeasurementDate(date);

                offset += 7;
            }

            bloodPressureMeasurement.setPulse(BleUtilities.convertByteToInt(values[offset]));

            bloodPressureMeasurement.setUserOnMemory(BleUtilities.convertByteToInt(values[offset + 2]));

            flag = values[offset + 3];

            bloodPressureMeasurement.setMeasurementStatus((int) flag);

            if ((4L & flag) != 0) {
                // Heart rhythm disorder
                bloodPressureMeasurement.setHeartRhythmDisorder(true);
            } else {
                bloodPressureMeasurement.setHeartRhythmDisorder(false);
            }

            if ((0x40L & flag) != 0) {
                // Resting Indicator
                bloodPressureMeasurement.setRestingIndicator(true);
            } else {
                bloodPressureMeasurement.setRestingIndicator(false);
            }

            mBluetoothLeApi.bloodPressureMeasurements.add(bloodPressureMeasurement);
        } catch (Exception e) {
            Log.d(TAG, "Error parsing blood pressure data for SBM37", e);
            log.debug("Error parsing blood pressure data for SBM37",e);
        }

    }

    /**
     * Byte for byte the same decoding as parseDataForSBM37, including kPa scaling, the optional
     * timestamp and a single pulse byte; the four methods share no helper, so a layout change has
     * to be made in each copy.
     */
    public void parseDataForSBC53(BluetoothGatt gatt, byte[] values) {
        try {
            int offset = 0;
            BloodPressureMeasurement bloodPressureMeasurement=new BloodPressureMeasurement();
            SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            byte[] a = new byte[]{0, 0, 0, 0};

            long flag = values[offset];


            if ((1L & flag) != 0) {
                //if flag is -- KPa
                a[2] = values[offset + 2];
                a[3] = values[offset + 1];
                bloodPressureMeasurement.setSystolic((int) (BleUtilities.convertBytesToInt(a) * 7.50061683));

                a[2] = values[offset + 4];
                a[3] = values[offset + 3];
                bloodPressureMeasurement.setDiastolic((int) (BleUtilities.convertBytesToInt(a) * 7.50061683));

                a[2] = values[offset + 6];
                a[3] = values[offset + 5];
                bloodPressureMeasurement.setMad((int) (BleUtilities.convertBytesToInt(a) * 7.50061683));
            } else {
                a[2] = values[offset + 2];
                a[3] = values[offset + 1];
                bloodPressureMeasurement.setSystolic(BleUtilities.convertBytesToInt(a));

                a[2] = values[offset + 4];
                a[3] = values[offset + 3];
                bloodPressureMeasurement.setDiastolic(BleUtilities.convertBytesToInt(a));

                a[2] = values[offset + 6];
                a[3] = values[offset + 5];
                bloodPressureMeasurement.setMad(BleUtilities.convertBytesToInt(a));
            }

            offset = 7;

            if ((2L & flag) != 0) {

                a[2] = values[offset + 1];
                a[3] = values[offset];

                String measurementDateInString=BleUtilities.convertBytesToInt(a)+"-"
                        +BleUtilities.convertByteToInt(values[offset + 2])+"-"
                        +BleUtilities.convertByteToInt(values[offset + 3])+" "
                        +BleUtilities.convertByteToInt(values[offset + 4])+":"
                        +BleUtilities.convertByteToInt(values[offset + 5])+":"
                        +BleUtilities.convertByteToInt(values[offset + 6]);


                Date date = simpleDateFormat.parse(measurementDateInString);

                bloodPressureMeasurement.setMeasurementDate(date);

                offset += 7;
            }

            bloodPressureMeasurement.setPulse(BleUtilities.convertByteToInt(values[offset]));

            bloodPressureMeasurement.setUserOnMemory(BleUtilities.convertByteToInt(values[offset + 2]));

            flag = values[offset + 3];

            bloodPressureMeasurement.setMeasurementStatus((int) flag);

            if ((4L & flag) != 0) {
                // Heart rhythm disorder
                bloodPressureMeasurement.setHeartRhythmDisorder(true);
            } else {
                bloodPressureMeasurement.setHeartRhythmDisorder(false);
            }

            if ((0x40L & flag) != 0) {
                // Resting Indicator
                bloodPressureMeasurement.setRestingIndicator(true);
            } else {
                bloodPressureMeasurement.setRestingIndicator(false);
            }

            // As in the other parsers, this append is the only write to state outside the method,
            // and it comes last.
            mBluetoothLeApi.bloodPressureMeasurements.add(bloodPressureMeasurement);
        } catch (Exception e) {
            Log.d(TAG, "Error parsing blood pressure data for SBC53", e);
            log.debug("Error parsing blood pressure data for SBC53",e);
        }

    }
}
