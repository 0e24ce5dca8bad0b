/*
 * Builds the byte commands written to a body-composition scale over Bluetooth LE and decodes the
 * notifications the scale sends back, reporting results through BleScaleCallbacks and
 * UpdateContentListener. Each static builder returns a new array. Its first byte is chosen by a
 * case-insensitive match of the device name against one model string, and it is followed by a
 * command byte and fields such as an 8-byte user UUID, scaled weights or big-endian timestamps.
 * The two parse methods mirror each other for the two prefix sets. Each one dispatches on the
 * first byte of a packet and, for data replies, on the second byte. Multi-packet replies are
 * assembled across calls in the instance's fixed-size raw arrays, each packet is acknowledged
 * through BluetoothLeApi, and a callback fires when the packet whose position equals the total
 * arrives. Those arrays, waterByte, mMaximumUsers and didFinishMeasurementStatus are shared by
 * every flow, so one multi-packet reply has to finish before another starts.
 */
package com.dalnenor.bleapi;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.util.Log;

import com.dalnenor.bleapi.interfaces.BleScaleCallbacks;
import com.dalnenor.bleapi.interfaces.UpdateContentListener;

import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the parse state for one stream of packets: the raw arrays and carried bytes persist
 * between parse calls, so one instance serves one scale connection at a time.
 */
public class ScaleUtilities {

    /**
     * Tag for the Android Log lines. Some lines in the stored-measurement branches log under a
     * different literal tag instead.
     */
    private static final String TAG = ScaleUtilities.class.getSimpleName();
    /**
     * Every built command and every parsed packet is traced to the slf4j logger named "api_log",
     * separately from the Android Log output.
     */
    private static final Logger log = LoggerFactory.getLogger("api_log");
    /**
     * A compile-time true constant, so every guarded Log.d call runs in addition to the slf4j
     * line. Setting it to false removes only those Android log lines.
     */
    private static final boolean DEBUG_MODE = true;
    /**
     * Used to write commands and send acknowledgements. The parsers dereference it without a null
     * check, so it has to be set before any packet is parsed.
     */
    private BluetoothLeApi mBluetoothLeApi = null;
    /**
     * May be null. Every callback site checks it first, so without a listener the parsers still
     * fill the raw arrays and acknowledge packets.
     */
    private BleScaleCallbacks mBleScaleCallbacks = null;
    /**
     * Receives the plain status strings for device ready and the pairing outcome. Null is allowed
     * and skipped.
     */
    private UpdateContentListener mUpdateContentListener = null;

    /**
     * Eight slots for the user list assembled from 0x34 packets, indexed by the packet's 1-based
     * position minus one. Slot 0 is also reused by the 0x59 finished-measurement flow to hold the
     * measured user's UUID.
     */
    private long[] rawListOfUuids = new long[8];
    /**
     * Initials parallel to rawListOfUuids: three characters per user, taken from bytes 12–14 of
     * each list packet.
     */
    private String[] rawUserListInitials = new String[8];
    /**
     * The 50-slot arrays hold one measurement per slot while a 0x42, 0x47, 0x59 or 0x4C reply is
     * being assembled. They are never cleared, so a slot not rewritten by the current reply keeps
     * its earlier value. Callbacks receive new arrays trimmed to the reported count.
     */
    private float[] rawBmiArray = new float[50];
    private float[] rawBodyFatArray = new float[50];
    private float[] rawWaterArray = new float[50];
    private float[] rawMuscleArray = new float[50];
    private float[] rawBoneMassArray = new float[50];
    private int[] rawBmrArray = new int[50];
    private int[] rawAmrArray = new int[50];
    /**
     * Raw 4-byte timestamps as received. They are converted with getTimeStampInMilliSeconds only
     * when copied out for a callback.
     */
    private int[] rawTimeStampArray = new int[50];
    /**
     * Impedance words as received (high byte times 256 plus low byte), with no scaling.
     */
    private int[] rawImpedanceArray = new int[50];
    /**
     * Filled only by the 0x47 unknown-measurement packets, one byte per entry.
     */
    private int[] rawMeasurementIdArray = new int[50];
    /**
     * Weights are stored already divided by 20, so they hold the decoded value rather than the raw
     * word.
     */
    private double[] rawWeightArray = new double[50];
    /**
     * Set from byte 5 of the acknowledgement to command 0x33 and reported later with the completed
     * 0x34 user list. It stays 0 until that acknowledgement has been parsed.
     */
    private int mMaximumUsers = 0;
    /**
     * Status byte from part 1 of a 0x59 reply, held until part 3 passes it to
     * didFinishMeasurementOnTimestamp.
     */
    private int didFinishMeasurementStatus = 0;
    /**
     * High byte of the water value. It arrives as byte 14 of a first-half packet and is combined
     * with byte 4 of the next second-half packet, so the halves must arrive in order with nothing
     * in between that rewrites it.
     */
    private byte waterByte;

    /**
     * Only stores the three references. No parse state is reset here, and the raw arrays start
     * zeroed.
     */
    public ScaleUtilities(BluetoothLeApi pBluetoothLeApi, UpdateContentListener updateContentListener, BleScaleCallbacks pBleScaleCallbacks) {
        this.mBluetoothLeApi = pBluetoothLeApi;
        this.mBleScaleCallbacks = pBleScaleCallbacks;
        this.mUpdateContentListener = updateContentListener;
    }

    /**
     * Turns two hexadecimal digit characters into one byte, high digit first. Digits, A–F and a–f
     * are mapped to 0–15 by subtracting their ASCII offsets 48, 55 and 87. For example ('3','A')
     * gives 3*16+10 = 58, and ('f','f') gives 255, which the byte cast stores as -1. Any other
     * character keeps its raw code and enters the sum unchanged.
     */
    public static byte getAdvertisementByte(char firstCharacter, char secondCharacter) {
        log.debug("getAdvertisementByte-->firstCharacter : " + firstCharacter
                + ", secondCharacter : " + secondCharacter);
        // Each char is narrowed to its low 8 bits before the range tests, which is enough for the
        // ASCII ranges checked below.
        byte bytes[] = {(byte) firstCharacter, (byte) secondCharacter};

        for (int j = 0; j < 2; j++) {
            if ((bytes[j] >= 48) && (bytes[j] <= 57)) {
                bytes[j] -= 48;
            } else if ((bytes[j] >= 65) && (bytes[j] <= 70)) {
                bytes[j] -= 55;
            } else if ((bytes[j] >= 97) && (bytes[j] <= 102)) {
                bytes[j] -= 87;
            }
        }

        // The multiply and add run in int. The cast keeps the low 8 bits, so results from 128 to
        // 255 become negative bytes.
        return (byte) (bytes[0] * 16 + bytes[1]);
    }

    /**
     * Two-byte request with command byte 0x33. Its acknowledgement is where the parsers read the
     * maximum user count, and the entries then arrive as 0x34 packets. deviceName must not be
     * null, because equalsIgnoreCase is invoked on it.
     */
    public static byte[] getUserListBytesData(String deviceName) {
        log.debug("getUserListBytesData");
        byte[] bytes = new byte[2];

        // The prefix depends only on this comparison. Every builder that takes deviceName
        // therefore has to be given the name of the device it will be written to: 0xE7 for the
        // matched model, 0xF7 for any other name.
        if (deviceName.equalsIgnoreCase("SANITAS SBF70"))
            bytes[0] = (byte) 0xE7;
        else
            bytes[0] = (byte) 0xF7;

        bytes[1] = (byte) 0x33;
        return bytes;

    }

    /**
     * Ten bytes: prefix, 0x4F, then the eight bytes convertLongToBytes yields for the UUID. A 0x4F
     * reply is what the parsers turn into didGetScaleStatusWithBatteryLevel.
     */
    public static byte[] getScaleStatusForUserBytesData(long pUuid, String deviceName) {
        log.debug("getScaleStatusForUserBytesData-->uuid : " + pUuid);
        byte[] bytes = new byte[10];

        if (deviceName.equalsIgnoreCase("SANITAS SBF70"))
            bytes[0] = (byte) 0xE7;
        else
            bytes[0] = (byte) 0xF7;

        bytes[1] = (byte) 0x4F;

        // Only the first eight bytes of the helper's result are copied, in the order the helper
        // returns them. Every UUID-carrying builder uses the same helper, so the UUID byte order
        // is the same in all commands.
        byte[] data = BleUtilities.convertLongToBytes(pUuid);

        for (int j = 0; j < 8; j++)
            bytes[j + 2] = data[j];

        return bytes;
    }

    /**
     * Uses the 0xEC/0xFC pair instead of 0xE7/0xF7. parseData reports a 0xFC reply through
     * didGetTxPower, while the other parser ignores 0xEC.
     */
    public static byte[] getTxPowerBytesData(String deviceName) {
        log.debug("getTxPowerBytesData");
        byte[] bytes = new byte[2];

        if (deviceName.equalsIgnoreCase("SANITAS SBF70"))
            bytes[0] = (byte) 0xEC;
        else
            bytes[0] = (byte) 0xFC;

        bytes[1] = (byte) 0x02;
        return bytes;
    }

    /**
     * When isSet is true, the second byte carries the interval narrowed to one byte, so 300 would
     * be sent as 44. Otherwise a different prefix is sent with a fixed 0x02, and the interval is
     * ignored. parseData decodes a 0xFE reply into didGetSlowAdvertisementInterval.
     */
    public static byte[] getSlowAdvertisementBytesData(boolean isSet, int interval, String deviceName) {
        log.debug("getSlowAdvertisementBytesData-->isSet : " + isSet + ", interval : " + interval);
        byte[] bytes = new byte[2];

        if (isSet) {
            if (deviceName.equalsIgnoreCase("SANITAS SBF70"))
                bytes[0] = (byte) 0xED;
            else
                bytes[0] = (byte) 0xFD;
            // The cast keeps only the low 8 bits of the interval, so the meaningful range is
            // 0–255.
            bytes[1] = (byte) interval;
        } else {
            if (deviceName.equalsIgnoreCase("SANITAS SBF70"))
                bytes[0] = (byte) 0xEE;
            else
                bytes[0] = (byte) 0xFE;
            bytes[1] = (byte) 0x02;
        }
        return bytes;
    }

    /**
     * Ten-byte command 0x30 carrying the UUID. Both branches set the same second byte and differ
     * only in the prefix. The answer comes back as an echoed-command acknowledgement that goes to
     * scaleAcknowledgedCommand with its status byte.
     */
    public static byte[] getCheckUserExistsBytesData(long pUUID, String deviceName) {
        log.debug("getCheckUserExistsBytesData-->uuid : " + pUUID);
        byte[] uuid_byte;
        int j;
        byte[] bytes = new byte[10];

        if (deviceName.equalsIgnoreCase("SANITAS SBF70")) {
            bytes[0] = (byte) 0xE7;
            bytes[1] = (byte) 0x30;
        } else {
            bytes[0] = (byte) 0xF7;
            bytes[1] = (byte) 0x30;
        }

        uuid_byte = BleUtilities.convertLongToBytes(pUUID);

        for (j = 0; j < 8; j++)
            bytes[j + 2] = uuid_byte[j];

        return bytes;
    }

    /**
     * Eighteen bytes: prefix and 0x31, the UUID in bytes 2–9, initials from byte 10, birth date in
     * 13–15, height in 16 and a combined gender/activity byte in 17. The 0x36 user-info reply
     * carries the same fields at different offsets.
     */
    public static byte[] getCreateUserBytesData(long pUuid, String pInitial, int[] pBirthDate, int pHeight, char pGender, int pActivityIndex, String deviceName) {
        log.debug("getCreateUserBytesData-->uuid : " + pUuid + ", initial : " + pInitial + ", birthDate : " + Arrays.toString(pBirthDate) + ", height : " + pHeight + ", gender : " + pGender + ", activityIndex : " + pActivityIndex);
        byte[] bytes = new byte[18];
        byte byteGenderAndActivity;
        byte[] uuid_byte = BleUtilities.convertLongToBytes(pUuid);
        // Gender sets the top bit: 'M' adds 128, any other char adds 0, and the activity index is
        // added below it. Activity 3 for 'M' gives 131, stored as 0x83. The parsers undo this by
        // testing for 128 and above and subtracting 128, so the activity index must stay below
        // 128.
        byteGenderAndActivity = (byte) ((byte) ((pGender == 'M') ? 128 : 0) + pActivityIndex);
        // Each char is narrowed to its low byte when copied, so only the low 8 bits of a non-ASCII
        // initial reach the scale.
        char c[] = pInitial.toCharArray();

        if (deviceName.equalsIgnoreCase("SANITAS SBF70")) {
            bytes[0] = (byte) 0xE7;
            bytes[1] = (byte) 0x31;
        } else {
            bytes[0] = (byte) 0xF7;
            bytes[1] = (byte) 0x31;
        }

        for (int j = 0; j < 8; j++)
            bytes[j + 2] = uuid_byte[j];

        // pInitial is expected to hold at most three characters, which fill bytes 10–12. A shorter
        // string leaves the remaining bytes at 0.
        for (int j = 0; j < c.length; j++)
            bytes[j + 10] = (byte) c[j];

        // The year is sent as an offset from 1900 and the other two entries as given, so
        // pBirthDate needs at least three entries. {1985, 7, 14} becomes 85, 7, 14, and the
        // parsers add 1900 back when decoding.
        for (int i = 0; i < 3; i++)
            bytes[i + 13] = (byte) (i == 0 ? pBirthDate[i] - 1900 : pBirthDate[i]);

        // Height is narrowed to one byte, so only 0–255 survives. For example, 180 is sent as
        // 0xB4.
        bytes[16] = (byte) pHeight;
        bytes[17] = byteGenderAndActivity;
        return bytes;
    }

    /**
     * Command 0x32 with the UUID. Its acknowledgement goes through the generic
     * scaleAcknowledgedCommand path.
     */
    public static byte[] getDeleteUserBytesData(long pUuid, String deviceName) {
        log.debug("getDeleteUserBytesData-->uuid : " + pUuid);
        byte[] bytes = new byte[10];
        byte[] uuid_byte = BleUtilities.convertLongToBytes(pUuid);

        if (deviceName.equalsIgnoreCase("SANITAS SBF70")) {
            bytes[0] = (byte) 0xE7;
            bytes[1] = (byte) 0x32;
        } else {
            bytes[0] = (byte) 0xF7;
            bytes[1] = (byte) 0x32;
        }
        for (int j = 0; j < 8; j++)
            bytes[j + 2] = uuid_byte[j];

        return bytes;
    }

    /**
     * Command 0x40 with the UUID. The echoed 0x40 acknowledgement falls into the generic
     * scaleAcknowledgedCommand branch of the parsers.
     */
    public static byte[] getTakeUserMeasurementBytesData(long pUuid, String deviceName) {
        log.debug("getTakeUserMeasurementBytesData-->uuid : " + pUuid);
        byte[] bytes = new byte[10];
        byte[] uuid_byte = BleUtilities.convertLongToBytes(pUuid);

        if (deviceName.equalsIgnoreCase("SANITAS SBF70")) {
            bytes[0] = (byte) 0xE7;
            bytes[1] = (byte) 0x40;
        } else {
            bytes[0] = (byte) 0xF7;
            bytes[1] = (byte) 0x40;
        }
        for (int j = 0; j < 8; j++)
            bytes[j + 2] = uuid_byte[j];

        return bytes;
    }

    /**
     * Command 0x41. An acknowledgement with status 0 is reported as an empty measurement list. Any
     * other status leaves the parser waiting for 0x42 packets, which feed the same callback two
     * packets per measurement.
     */
    public static byte[] getUserMeasurementsBytesData(long pUuid, String deviceName) {
        log.debug("getUserMeasurementsBytesData-->uuid : " + pUuid);
        byte[] bytes = new byte[10];
        byte[] uuid_byte = BleUtilities.convertLongToBytes(pUuid);

        if (deviceName.equalsIgnoreCase("SANITAS SBF70")) {
            bytes[0] = (byte) 0xE7;
            bytes[1] = (byte) 0x41;
        } else {
            bytes[0] = (byte) 0xF7;
            bytes[1] = (byte) 0x41;
        }

        for (int j = 0; j < 8; j++)
            bytes[j + 2] = uuid_byte[j];

        return bytes;
    }

    /**
     * Command 0x43 with the UUID. Its acknowledgement is reported generically through
     * scaleAcknowledgedCommand.
     */
    public static byte[] getDeleteUserMeasurementsBytesData(long pUuid, String deviceName) {
        log.debug("getDeleteUserMeasurementsBytesData-->uuid : " + pUuid);
        byte[] bytes = new byte[10];
        byte[] uuid_byte = BleUtilities.convertLongToBytes(pUuid);

        if (deviceName.equalsIgnoreCase("SANITAS SBF70")) {
            bytes[0] = (byte) 0xE7;
            bytes[1] = (byte) 0x43;
        } else {
            bytes[0] = (byte) 0xF7;
            bytes[1] = (byte) 0x43;
        }

        for (int j = 0; j < 8; j++)
            bytes[j + 2] = uuid_byte[j];

        return bytes;
    }

    /**
     * Eighteen bytes: prefix and 0x44, the UUID, the weight word in bytes 10–11, the body-fat word
     * in 12–13 and a 4-byte big-endian timestamp in 14–17.
     */
    public static byte[] getSetUserWeightBytesData(long pUuid, float pWeight, float pBodyFat, long pTimeStamp, String deviceName) {
        log.debug("getSetUserWeightBytesData-->uuid : " + pUuid + ", weight : " + pWeight + ", bodyFat : " + pBodyFat + ", timeStamp : " + pTimeStamp);
        byte[] bytes = new byte[18];
        int timeStamp;
        byte[] uuid_byte = BleUtilities.convertLongToBytes(pUuid);

        if (deviceName.equalsIgnoreCase("SANITAS SBF70")) {
            bytes[0] = (byte) 0xE7;
            bytes[1] = (byte) 0x44;
        } else {
            bytes[0] = (byte) 0xF7;
            bytes[1] = (byte) 0x44;
        }

        for (int j = 0; j < 8; j++)
            bytes[j + 2] = uuid_byte[j];

        // Weight is sent in units of 1/20. For 70.5 the value is 1410: the high byte is 1410/256 =
        // 5 and the low byte is 1410 & 0xFF = 130, giving 0x05 0x82. The high byte wraps from
        // 3276.8 upward.
        pWeight = pWeight * 20.0f;
        bytes[10] = (byte) (int) (pWeight / 256.0f);
        bytes[11] = (byte) (int) pWeight;
        // Body fat uses tenths in the same way: 22.5 becomes 225, with high byte 0 and low byte
        // 225. The int cast truncates, so finer fractions are dropped rather than rounded.
        pBodyFat = pBodyFat * 10.0f;
        bytes[12] = (byte) (int) (pBodyFat / 256.0f);
        bytes[13] = (byte) (int) pBodyFat;
        // The long is first reduced through getTimeStampInSeconds. The loop then writes the int
        // most significant byte first, so 0x01020304 is sent as 01 02 03 04.
        timeStamp = BleUtilities.getTimeStampInSeconds(pTimeStamp);

        for (int i = 0; i < 4; i++)
            bytes[i + 14] = (byte) (timeStamp >> ((3 - i) * 8));

        return bytes;
    }

    /**
     * Command 0x45. The parsers decode its answer, the 0x45 echo, into didGetUserWithStatus, with
     * zero values when that packet is shorter than five bytes.
     */
    public static byte[] getUserWeightAndBodyFatBytesData(long pUuid, String deviceName) {
        log.debug("getUserWeightAndBodyFatBytesData-->uuid : " + pUuid);
        byte[] bytes = new byte[10];
        byte[] uuid_byte = BleUtilities.convertLongToBytes(pUuid);

        if (deviceName.equalsIgnoreCase("SANITAS SBF70")) {
            bytes[0] = (byte) 0xE7;
            bytes[1] = (byte) 0x45;
        } else {
            bytes[0] = (byte) 0xF7;
            bytes[1] = (byte) 0x45;
        }

        for (int j = 0; j < 8; j++)
            bytes[j + 2] = uuid_byte[j];

        return bytes;
    }

    /**
     * Two-byte command 0x46 with no arguments. An acknowledgement status of 1 is reported as an
     * empty unknown-measurement list. Other statuses leave the entries to arrive as 0x47 packets.
     */
    public static byte[] getUnknownMeasurementsBytesData(String deviceName) {
        log.debug("getUnknownMeasurementsBytesData");
        byte[] bytes = new byte[2];

        if (deviceName.equalsIgnoreCase("SANITAS SBF70")) {
            bytes[0] = (byte) 0xE7;
            bytes[1] = (byte) 0x46;
        } else {
            bytes[0] = (byte) 0xF7;
            bytes[1] = (byte) 0x46;
        }

        return bytes;
    }

    /**
     * Ten bytes: prefix and 0x48, the timestamp in bytes 2–5, the weight word in 6–7 and the
     * impedance word in 8–9.
     */
    public static byte[] getSaveAsUnknownMeasurementWithtimestampBytesData(int pTimeStamp, float pWeight, int pImpedance, String deviceName) {
        log.debug("getSaveAsUnknownMeasurementWithtimestampBytesData-->timeStamp : " + pTimeStamp + ", weight : " + pWeight + ", impedance : " + pImpedance);
        byte[] bytes = new byte[10];

        if (deviceName.equalsIgnoreCase("SANITAS SBF70")) {
            bytes[0] = (byte) 0xE7;
            bytes[1] = (byte) 0x48;
        } else {
            bytes[0] = (byte) 0xF7;
            bytes[1] = (byte) 0x48;
        }

        // The int timestamp is written big-endian exactly as given, without the
        // getTimeStampInSeconds step used by getSetUserWeightBytesData.
        for (int i = 0; i < 4; i++)
            bytes[i + 2] = (byte) (pTimeStamp >> ((3 - i) * 8));

        pWeight = pWeight * 20.0f;
        bytes[6] = (byte) (int) (pWeight / 256.0f);
        bytes[7] = (byte) (int) pWeight;
        // Impedance is sent as a big-endian word: 500 gives 500/256 = 1 and 500 & 0xFF = 244. Only
        // 0–65535 fits the two bytes.
        bytes[8] = (byte) (pImpedance / 256);
        bytes[9] = (byte) pImpedance;
        return bytes;
    }

    /**
     * Three bytes: prefix, 0x49 and the measurement id narrowed to one byte. This is the same
     * one-byte id the 0x47 packets deliver.
     */
    public static byte[] getDeleteUnknownMeasurementBytesData(int pMeasurementId, String deviceName) {
        log.debug("getDeleteUnknownMeasurementBytesData-->measurementId : " + pMeasurementId);
        byte[] bytes = new byte[3];

        if (deviceName.equalsIgnoreCase("SANITAS SBF70")) {
            bytes[0] = (byte) 0xE7;
            bytes[1] = (byte) 0x49;
            bytes[2] = (byte) pMeasurementId;
        } else {
            bytes[0] = (byte) 0xF7;
            bytes[1] = (byte) 0x49;
            bytes[2] = (byte) pMeasurementId;
        }

        return bytes;
    }

    /**
     * Eleven bytes: prefix and 0x4A, three initials, birth date, height, the gender/activity byte
     * and the unit. Birth date, height and the gender/activity byte use the same encoding as
     * getCreateUserBytesData.
     */
    public static byte[] getTakeGuestMeasurementWithInitialsBytesData(String pStrInitial, int[] pBirthDate, int pHeight, char pChGender, int pActivityIndex, int pUnit, String deviceName) {
        log.debug("getTakeGuestMeasurementWithInitialsBytesData-->initial : " + pStrInitial + ", birthDate : " + Arrays.toString(pBirthDate) + ", height : " + pHeight + ", gender : " + pChGender + ", activityIndex : " + pActivityIndex + ", unit : " + pUnit);
        byte[] bytes = new byte[11];
        byte byteGenderAndActivity;
        byteGenderAndActivity = (byte) ((byte) ((pChGender == 'M') ? 128 : 0) + pActivityIndex);
        char c[] = pStrInitial.toCharArray();

        if (deviceName.equalsIgnoreCase("SANITAS SBF70")) {
            bytes[0] = (byte) 0xE7;
            bytes[1] = (byte) 0x4A;
        } else {
            bytes[0] = (byte) 0xF7;
            bytes[1] = (byte) 0x4A;
        }
        // Exactly three characters are read, so a shorter initials string throws
        // ArrayIndexOutOfBoundsException, and any extra characters are dropped.
        for (int j = 0; j < 3; j++)
            bytes[j + 2] = (byte) c[j];

        for (int i = 0; i < 3; i++)
            bytes[i + 5] = (byte) (i == 0 ? pBirthDate[i] - 1900 : pBirthDate[i]);

        bytes[8] = (byte) pHeight;
        bytes[9] = byteGenderAndActivity;
        // The unit is narrowed to one byte, as in getSetUnitBytesData.
        bytes[10] = (byte) pUnit;
        return bytes;
    }

    /**
     * Five bytes with no command byte: the prefix (0xE9 or 0xF9) is followed directly by the
     * current time.
     */
    public static byte[] getSetDateTimeBytesData(String deviceName) {
        log.debug("getSetDateTimeBytesData");
        byte[] bytes = new byte[5];

        if (deviceName.equalsIgnoreCase("SANITAS SBF70")) {
            bytes[0] = (byte) 0xE9;
        } else {
            bytes[0] = (byte) 0xF9;
        }

        // The current wall-clock milliseconds are reduced by getTimeStampInSeconds and split by
        // convertIntToBytes. The scale therefore receives that helper's byte order, rather than
        // the explicit shift loops used by the other builders.
        byte[] timeStampInBytes = BleUtilities.convertIntToBytes(BleUtilities.getTimeStampInSeconds(new Date().getTime()));

        for (int i = 0; i < 4; i++)
            bytes[i + 1] = timeStampInBytes[i];

        return bytes;
    }

    /**
     * Nineteen bytes: prefix and 0x4B, the UUID in 2–9, the big-endian timestamp in 10–13, the
     * weight word (x20) in 14–15, the impedance word in 16–17 and the one-byte measurement id in
     * 18. These are the fields a 0x47 packet carries, plus a user UUID.
     */
    public static byte[] getAssignMeasurementToUserBytesData(long pUuid, int pTimeStamp, float pWeight, int pImpedance, int pMeasurementId, String deviceName) {
        log.debug("getAssignMeasurementToUserBytesData-->uuid : " + pUuid + ", timeStamp : " + pTimeStamp + ", weight : " + pWeight + ", impedance : " + pImpedance + ", measurementId : " + pMeasurementId);
        byte[] bytes = new byte[19];
        byte[] uuid_byte = BleUtilities.convertLongToBytes(pUuid);

        if (deviceName.equalsIgnoreCase("SANITAS SBF70")) {
            bytes[0] = (byte) 0xE7;
            bytes[1] = (byte) 0x4B;
        } else {
            bytes[0] = (byte) 0xF7;
            bytes[1] = (byte) 0x4B;
        }

        for (int j = 0; j < 8; j++)
            bytes[j + 2] = uuid_byte[j];

        for (int i = 0; i < 4; i++)
            bytes[i + 10] = (byte) (pTimeStamp >> ((3 - i) * 8));

        pWeight = pWeight * 20.0f;
        bytes[14] = (byte) (int) (pWeight / 256.0f);
        bytes[15] = (byte) (int) pWeight;
        bytes[16] = (byte) (pImpedance / 256);
        bytes[17] = (byte) pImpedance;
        bytes[18] = (byte) pMeasurementId;
        return bytes;
    }

    /**
     * Three bytes: prefix, 0x4D and the unit narrowed to one byte. The two branches differ only in
     * the prefix.
     */
    public static byte[] getSetUnitBytesData(int pUnit, String deviceName) {
        log.debug("getSetUnitBytesData-->unit : " + pUnit);
        byte[] bytes = new byte[3];

        if (deviceName.equalsIgnoreCase("SANITAS SBF70")) {
            bytes[0] = (byte) 0xE7;
            bytes[1] = (byte) 0x4D;
            bytes[2] = (byte) pUnit;
        } else {
            bytes[0] = (byte) 0xF7;
            bytes[1] = (byte) 0x4D;
            bytes[2] = (byte) pUnit;
        }

        return bytes;
    }

    /**
     * Four bytes: prefix, 0x4E and the two thresholds.
     */
    public static byte[] getSetReferDefinitionToWeightThresholdBytesData(float pWeightThreshold, float pBodyFatThreshold, String deviceName) {
        log.debug("getSetReferDefinitionToWeightThresholdBytesData-->weightThreshold : " + pWeightThreshold + ", bodyFatThreshold : " + pBodyFatThreshold);

        byte[] bytes = new byte[4];

        if (deviceName.equalsIgnoreCase("SANITAS SBF70")) {
            bytes[0] = (byte) 0xE7;
        } else {
            bytes[0] = (byte) 0xF7;
        }

        bytes[1] = (byte) 0x4E;
        // Each threshold is multiplied by 10, truncated and stored in a single byte, so 1.5
        // becomes 15 and only 0–25.5 keeps its value.
        bytes[2] = (byte) (int) (pWeightThreshold * 10.0f);
        bytes[3] = (byte) (int) (pBodyFatThreshold * 10.0f);
        return bytes;
    }

    /**
     * Eighteen bytes: prefix and 0x56, the old UUID in bytes 2–9 and the new one in 10–17, both
     * produced by convertLongToBytes.
     */
    public static byte[] getChangeUserFromOldUUID(long pOldUuid, long pNewUuid, String deviceName) {
        log.debug("getChangeUserFromOldUUID-->oldUuid : " + pOldUuid + ", newUuid : " + pNewUuid);
        byte[] bytes = new byte[18];

        if (deviceName.equalsIgnoreCase("SANITAS SBF70")) {
            bytes[0] = (byte) 0xE7;
            bytes[1] = (byte) 0x56;
        } else {
            bytes[0] = (byte) 0xF7;
            bytes[1] = (byte) 0x56;
        }

        byte[] oldUuid_byte = BleUtilities.convertLongToBytes(pOldUuid);

        for (int j = 0; j < 8; j++)
            bytes[j + 2] = oldUuid_byte[j];

        byte[] newUuid_byte = BleUtilities.convertLongToBytes(pNewUuid);

        for (int i = 0; i < 8; i++)
            bytes[i + 10] = newUuid_byte[i];

        return bytes;
    }

    /**
     * Same 18-byte layout and encoding as getCreateUserBytesData, with command 0x35 in place of
     * 0x31. A change to one layout needs the same change in the other.
     */
    public static byte[] getUpdateUserBytesDate(long pUuid, String pInitial, int[] pBirthDate, int pHeight, char pGender, int pActivityIndex, String deviceName) {
        log.debug("getUpdateUserBytesDate-->uuid : " + pUuid + ", initial : " + pInitial + ", birthDate : " + Arrays.toString(pBirthDate) + ", height : " + pHeight + ", gender : " + pGender + ", activityIndex : " + pActivityIndex);
        byte[] bytes = new byte[18];
        byte byteGenderAndActivity;
        byte[] uuid_byte = BleUtilities.convertLongToBytes(pUuid);
        byteGenderAndActivity = (byte) ((byte) ((pGender == 'M') ? 128 : 0) + pActivityIndex);
        char c[] = pInitial.toCharArray();

        if (deviceName.equalsIgnoreCase("SANITAS SBF70")) {
            bytes[0] = (byte) 0xE7;
            bytes[1] = (byte) 0x35;
        } else {
            bytes[0] = (byte) 0xF7;
            bytes[1] = (byte) 0x35;
        }

        for (int j = 0; j < 8; j++)
            bytes[j + 2] = uuid_byte[j];

        for (int j = 0; j < c.length; j++)
            bytes[j + 10] = (byte) c[j];

        for (int i = 0; i < 3; i++)
            bytes[i + 13] = (byte) (i == 0 ? pBirthDate[i] - 1900 : pBirthDate[i]);

        bytes[16] = (byte) pHeight;
        bytes[17] = byteGenderAndActivity;
        return bytes;
    }

    /**
     * Two bytes ending in 0x02. Here the prefixes are reversed compared with the other builders:
     * the matched model gets 0xF0 and others get 0xE0. parseData decodes 0xE0, and the other
     * parser 0xF0, into didGetScaleSleepWithStatus.
     */
    public static byte[] getScaleSleepStatusBytesData(String deviceName) {
        log.debug("getScaleSleepStatusBytesData");
        byte[] bytes = new byte[2];

        if (deviceName.equalsIgnoreCase("SANITAS SBF70")) {
            bytes[0] = (byte) 0xF0;
            bytes[1] = (byte) 0x02;
        } else {
            bytes[0] = (byte) 0xE0;
            bytes[1] = (byte) 0x02;
        }

        return bytes;
    }

    public static byte[] getUserInfoBytesData(long pUuid, String deviceName) {
        log.debug("getUserInfoBytesData-->uuid : " + pUuid);
        byte[] bytes = new byte[10];
        byte[] uuid_byte = BleUtilities.convertLongToBytes(pUuid);

        if (deviceName.equalsIgnoreCase("SANITAS SBF70")) {
            bytes[0] = (byte) 0xE7;
            bytes[1] = (byte) 0x36;
        } else {
            bytes[0] = (byte) 0xF7;
            bytes[1] = (byte) 0x36;
        }

        for (int j = 0; j < 8; j++)
            bytes[j + 2] = uuid_byte[j];

        return bytes;
    }

    /**
     * Same reversed prefix pattern: 0xF2 for the matched model, 0xE2 otherwise. The reply carries
     * a 4-byte timestamp in bytes 1–4.
     */
    public static byte[] getRemoteTimeStampBytesData(String deviceName) {
        log.debug("getRemoteTimeStampBytesData");
        byte[] bytes = new byte[2];

        if (deviceName.equalsIgnoreCase("SANITAS SBF70")) {
            bytes[0] = (byte) 0xF2;
            bytes[1] = (byte) 0x02;
        } else {
            bytes[0] = (byte) 0xE2;
            bytes[1] = (byte) 0x02;
        }

        return bytes;
    }

    /**
     * Reversed pattern again (0xF1/0xE1). The parsers report byte 1 of the reply through
     * didGetModuleVersion.
     */
    public static byte[] getModuleVersionBytesData(String deviceName) {
        log.debug("getModuleVersionBytesData");
        byte[] bytes = new byte[2];

        if (deviceName.equalsIgnoreCase("SANITAS SBF70")) {
            bytes[0] = (byte) 0xF1;
        } else {
            bytes[0] = (byte) 0xE1;
        }

        bytes[1] = (byte) 0x02;
        return bytes;
    }

    /**
     * Two bytes, 0xEA or 0xFA followed by 0x02. Both parsers send this right after a successful
     * pairing result, choosing the prefix from the connected device's own name.
     */
    public static byte[] getForceDisconnectBytesData(String deviceName) {
        log.debug("getForceDisconnectBytesData");
        byte[] bytes = new byte[2];

        if (deviceName.equalsIgnoreCase("SANITAS SBF70")) {
            bytes[0] = (byte) 0xEA;
        } else {
            bytes[0] = (byte) 0xFA;
        }

        bytes[1] = (byte) 0x02;
        return bytes;
    }

    /**
     * True only for 0 <= index < length. The packet handlers use it to drop a packet whose
     * position would fall outside the fixed arrays, including position 0, which maps to -1.
     */
    private static boolean isIndexInRange(int index, int length) {
        return index >= 0 && index < length;
    }

    /**
     * Decodes one notification from the scale. The first byte selects the message kind, and for
     * 0xF7 packets the second byte selects the reply type. Results either go straight to a
     * callback or accumulate in the raw arrays until the last packet of a series. Packets with an
     * unknown first byte are ignored. Most branches index recievedData without a length check, so
     * it must hold every field its branch reads.
     */
    public void parseData(BluetoothGatt mBluetoothGatt, byte[] recievedData, byte mAdvertisementByte) {
        log.debug("parseData-->recievedData : " +
                Arrays.toString(recievedData) + ", advertisementByte : " + mAdvertisementByte);
        // Every comparison masks with 0xFF because Java bytes are signed: the raw byte 0xF0 is -16
        // and would never equal the int 0xF0 (240) without the mask.
        if ((recievedData[0] & 0xFF) == 0xF0) {
            //Acknowledge Data, ignored
        } else if ((recievedData[0] & 0xFF) == 0xF6) {
            log.debug("Device Ready!");
            if (DEBUG_MODE) {
                Log.d(TAG, "Device Ready!");
            }
            // The listener gets readable status text independently of the callbacks, and either
            // one may be null.
            if (null != mUpdateContentListener) {
                mUpdateContentListener.onUpdateContent("Device Ready!");
            }
            // The test uses the signed byte, so values of 0x80 and above are negative and fail.
            // Only 6 and 15–127 trigger didConnect with status 7.
            if (recievedData[2] >= 15 || recievedData[2] == 6) {
                if (mBleScaleCallbacks != null) {
                    mBleScaleCallbacks.didConnect(mBluetoothGatt.getDevice().getName(), mBluetoothGatt.getDevice().getAddress(), 7);
                }
            }
            // This runs whether or not didConnect fired. When the caller's advertisement byte is
            // 4, a pairing command is written, and replies starting with 0xF8 are decoded by the
            // next branch.
            if (mAdvertisementByte == 4) {
                log.debug("Start pairing");
                if (DEBUG_MODE) {
                    Log.d(TAG, "Start pairing");
                }
                if (null != mUpdateContentListener) {
                    mUpdateContentListener.onUpdateContent("Start pairing");
                }
                // This command does not go through a builder, so its 0xF8 prefix does not vary
                // with the device name. It is written to the fixed service and characteristic
                // UUIDs below.
                byte[] pairingBytes = {(byte) 0xF8, (byte) 0x01};
                mBluetoothLeApi.writeCharacteristics(pairingBytes, UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
            }
        } else if ((recievedData[0] & 0xFF) == 0xF8) {
            // Only the exact bytes 0xFE 0xBB 0xEF in positions 1–3 count as success, reported with
            // status 11. Any other values are reported as failure with status 12.
            if ((recievedData[1] & 0xFF) == 0xFE && (recievedData[2] & 0xFF) == 0xBB && (recievedData[3] & 0xFF) == 0xEF) {
                log.debug("Pairing Completed Successfully.");
                if (DEBUG_MODE) {
                    Log.d(TAG, "Pairing Completed Successfully.");
                }
                if (mBleScaleCallbacks != null) {
                    // The callback and listener see the result before addDeviceToTrustedList and
                    // the disconnect write run.
                    mBleScaleCallbacks.pairingCompletedForScale(mBluetoothGatt.getDevice().getName(), mBluetoothGatt.getDevice().getAddress(), 11);
                }
                if (null != mUpdateContentListener) {
                    mUpdateContentListener.onUpdateContent("Pairing Completed Successfully.");
                }

                //trust the device, then force a disconnect
                BleUtilities.addDeviceToTrustedList(mBluetoothLeApi.mContext, mBluetoothGatt.getDevice().getName(), mBluetoothGatt.getDevice().getAddress());
                // The disconnect prefix comes from the connected device's name, not from which
                // parser is running. A null name makes the builder throw NullPointerException,
                // since it calls equalsIgnoreCase on the name.
                byte[] forceDisconnectBytes = getForceDisconnectBytesData(mBluetoothGatt.getDevice().getName());
                mBluetoothLeApi.writeCharacteristics(forceDisconnectBytes, UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));

            } else {
                log.debug("Pairing Completed Unsuccessfully.");
                if (DEBUG_MODE) {
                    Log.d(TAG, "Pairing Completed Unsuccessfully.");
                }
                if (mBleScaleCallbacks != null) {
                    mBleScaleCallbacks.pairingCompletedForScale(mBluetoothGatt.getDevice().getName(), mBluetoothGatt.getDevice().getAddress(), 12);
                }
                if (null != mUpdateContentListener) {
                    mUpdateContentListener.onUpdateContent("Pairing Completed Unsuccessfully.");
                }
            }

        } else if ((recievedData[0] & 0xFF) == 0xFC) {
            if (mBleScaleCallbacks != null) {
                // Byte 1 is passed through convertByteToInt as the tx power value. No other byte
                // is read.
                mBleScaleCallbacks.didGetTxPower(BleUtilities.convertByteToInt(recievedData[1]));
            }

        } else if ((recievedData[0] & 0xFF) == 0xFE) {
            if (mBleScaleCallbacks != null) {
                mBleScaleCallbacks.didGetSlowAdvertisementInterval(BleUtilities.convertByteToInt(recievedData[1]));
            }

        } else if ((recievedData[0] & 0xFF) == 0xE0) {
            // Any non-zero byte 1 is reported as asleep.
            boolean mBoolIsSleep = (recievedData[1] != 0x00);
            if (mBleScaleCallbacks != null) {

                mBleScaleCallbacks.didGetScaleSleepWithStatus(mBluetoothGatt.getDevice().getName(), mBoolIsSleep);
            }

        } else if ((recievedData[0] & 0xFF) == 0xE1) {
            if (mBleScaleCallbacks != null) {
                mBleScaleCallbacks.didGetModuleVersion(mBluetoothGatt.getDevice().getName(), BleUtilities.convertByteToInt(recievedData[1]));
            }

        } else if ((recievedData[0] & 0xFF) == 0xE2) {

            // Bytes 1–4 hold the remote timestamp (the copyOfRange end index is exclusive). They
            // are combined by convertBytesToInt and converted with getTimeStampInMilliSeconds.
            byte[] mTimeStampInByte = Arrays.copyOfRange(recievedData, 1, 5);

            long currentTimeInMilis = BleUtilities.getTimeStampInMilliSeconds(BleUtilities.convertBytesToInt(mTimeStampInByte));
            if (mBleScaleCallbacks != null) {
                mBleScaleCallbacks.didGetRemoteTimeStamp(currentTimeInMilis);
            }
        } else if ((recievedData[0] & 0xFF) == 0xF7) {
            //intermediate response from scale
            if ((recievedData[1] & 0xFF) == 0xF0) {
                // Byte 2 echoes a command code. This list holds every command the E7/F7 builders
                // send except 0x45 and 0x4F, whose echoes carry data and are decoded by the
                // branches after this one.
                if ((recievedData[2] & 0xFF) == 0x30 || (recievedData[2] & 0xFF) == 0x31 || (recievedData[2] & 0xFF) == 0x32 || (recievedData[2] & 0xFF) == 0x33 || (recievedData[2] & 0xFF) == 0x40
                        || (recievedData[2] & 0xFF) == 0x41 || (recievedData[2] & 0xFF) == 0x43 || (recievedData[2] & 0xFF) == 0x44 || (recievedData[2] & 0xFF) == 0x46 || (recievedData[2] & 0xFF) == 0x48
                        || (recievedData[2] & 0xFF) == 0x49 || (recievedData[2] & 0xFF) == 0x4A || (recievedData[2] & 0xFF) == 0x4B || (recievedData[2] & 0xFF) == 0x4D || (recievedData[2] & 0xFF) == 0x4E
                        || (recievedData[2] & 0xFF) == 0x56 || (recievedData[2] & 0xFF) == 0x35 || (recievedData[2] & 0xFF) == 0x36) {
                    if ((recievedData[2] & 0xFF) == 0x33) {
                        // Byte 5 is kept in mMaximumUsers for the later user-list callback. When
                        // byte 4 is 0, an empty list is reported at once. Otherwise nothing is
                        // reported here, and the entries are expected as 0x34 packets.
                        mMaximumUsers = BleUtilities.convertByteToInt(recievedData[5]);
                        if (recievedData[4] == 0) {
                            //return blank list
                            if (mBleScaleCallbacks != null) {
                                mBleScaleCallbacks.didGetUUIDsListOfUsers(mBluetoothGatt.getDevice().getName(), null, null, 0, mMaximumUsers);
                            }
                        }

                    } else if ((recievedData[2] & 0xFF) == 0x36) {
                        int[] dateofBirthInt = new int[3];
                        char[] initialChar = new char[3];
                        String initialString;
                        int mIntHeight;
                        int mIntGender;
                        int mIntActivityIndex;

                        // Byte 3 is passed as the last callback argument. Bytes 4–6 are the
                        // initials, 7–9 the birth date, 10 the height and 11 the gender/activity
                        // byte.
                        int mUuidIndex = BleUtilities.convertByteToInt(recievedData[3]);

                        for (int i = 0; i < 3; i++) {
                            dateofBirthInt[i] = BleUtilities.convertByteToInt(recievedData[i + 7]);
                        }

                        // Undoes the year-minus-1900 encoding used by the create and update
                        // builders, so 85 becomes 1985.
                        dateofBirthInt[0] += 1900;


                        // A value of 128 or above means the top bit is set and decodes as 'M'
                        // (0x4D); otherwise the result is 'F' (0x46). The activity index is the
                        // same byte with 128 removed, so 131 gives 'M' and 3.
                        if (BleUtilities.convertByteToInt(recievedData[11]) >= BleUtilities.convertByteToInt((byte) 0x80)) {
                            mIntGender = (char) 0x4D;
                        } else {
                            mIntGender = (char) 0x46;
                        }
                        mIntHeight = BleUtilities.convertByteToInt(recievedData[10]);
                        if (BleUtilities.convertByteToInt(recievedData[11]) >= BleUtilities.convertByteToInt((byte) 0x80)) {
                            mIntActivityIndex = BleUtilities.convertByteToInt(recievedData[11]) - BleUtilities.convertByteToInt((byte) 0x80);
                        } else {
                            mIntActivityIndex = BleUtilities.convertByteToInt(recievedData[11]);
                        }
                        for (int j = 0; j < 3; j++) {
                            // Each byte is sign-extended into the char, so bytes of 0x80 and above
                            // become chars in the 0xFF80–0xFFFF range rather than their unsigned
                            // value.
                            initialChar[j] = (char) recievedData[j + 4];
                        }
                        initialString = new String(initialChar);
                        if (mBleScaleCallbacks != null) {

                            mBleScaleCallbacks.didGetUserInfoOfInitials(mBluetoothGatt.getDevice().getName(), initialString, dateofBirthInt, mIntHeight, (char) mIntGender, mIntActivityIndex, mUuidIndex);
                        }

                    } else if ((recievedData[2] & 0xFF) == 0x41) {
                        // Status 0 means an empty list: all ten array arguments are null and the
                        // count is 0. Any other status reports nothing here.
                        if (recievedData[3] == 0) {
                            if (mBleScaleCallbacks != null) {

                                mBleScaleCallbacks.didGetUserMeasurementsTimeStamps(mBluetoothGatt.getDevice().getName(), null, null, null, null, null, null, null, null, null, null, 0);
                            }
                        }
                    } else if ((recievedData[2] & 0xFF) == 0x46) {
                        // Status 1 (not 0 as for 0x41) reports an empty unknown-measurement list.
                        // This call is also skipped when the GATT, its device or its name is null.
                        if (recievedData[3] == 1) {
                            if (mBleScaleCallbacks != null) {
                                if (mBluetoothGatt != null && mBluetoothGatt.getDevice() != null && mBluetoothGatt.getDevice().getName() != null) {
                                    mBleScaleCallbacks.didGetUnknownMeasurementsIDs(mBluetoothGatt.getDevice().getName(), null, null, null, null, 0);
                                }
                            }
                        }

                    } else {
                        // Every other echoed command reaches scaleAcknowledgedCommand with the
                        // command code and byte 3 as its status.
                        if (mBleScaleCallbacks != null) {
                            mBleScaleCallbacks.scaleAcknowledgedCommand(mBluetoothGatt.getDevice().getName(), BleUtilities.convertByteToInt(recievedData[2]), BleUtilities.convertByteToInt(recievedData[3]));
                        }
                    }

                } else if ((recievedData[2] & 0xFF) == 0x45 && recievedData.length >= 5) {
                    int uuidIndex = BleUtilities.convertByteToInt(recievedData[3]);
                    byte[] mTimeStampInByte = Arrays.copyOfRange(recievedData, 4, 8);
                    long currentTimeInMilis = BleUtilities.getTimeStampInMilliSeconds(BleUtilities.convertBytesToInt(mTimeStampInByte));
                    double kgsReceived = (BleUtilities.convertBytesToInt(new byte[]{0x00, 0x00, recievedData[8], recievedData[9]})) / 20.0;
                    float mFloatBodyFat = ((float) (BleUtilities.convertByteToInt(recievedData[10]) * 256.0) + BleUtilities.convertByteToInt(recievedData[11])) / 10.0f;
                    if (mBleScaleCallbacks != null) {
                        mBleScaleCallbacks.didGetUserWithStatus(uuidIndex, currentTimeInMilis, kgsReceived, mFloatBodyFat);
                    }
                } else if ((recievedData[2] & 0xFF) == 0x45 && recievedData.length < 5) {
                    int uuidIndex = BleUtilities.convertByteToInt(recievedData[3]);
                    if (mBleScaleCallbacks != null) {
                        mBleScaleCallbacks.didGetUserWithStatus(uuidIndex, 0, 0.0, 0);
                    }
                } else if ((recievedData[2] & 0xFF) == 0x4F && recievedData.length >= 5) {
                    // Status layout: battery in byte 4, bytes 5 and 6 each divided by 10, the unit
                    // in byte 7, three flags in bytes 8–10 and the scale status in byte 11. For
                    // example, a byte 5 of 235 gives 23.5.
                    float mFloatTemperatureCelsius = BleUtilities.convertByteToInt(recievedData[5]) / 10.0f;
                    float mFloatHeightCelsius = BleUtilities.convertByteToInt(recievedData[6]) / 10.0f;
                    float mIntBatteryStatus = BleUtilities.convertByteToInt(recievedData[4]);
                    int mIntStatusOfScale = BleUtilities.convertByteToInt(recievedData[11]);
                    int mIntWeightUnit = BleUtilities.convertByteToInt(recievedData[7]);

                    boolean isOverweight = false;
                    boolean isImpedance = false;
                    boolean isBodyFat = false;
                    // Each flag is true when its byte is zero and false for any other value.
                    if (recievedData[8] == 0x00) {
                        isOverweight = true;
                    }

                    if (recievedData[9] == 0x00) {
                        isImpedance = true;
                    }

                    if (recievedData[10] == 0x00) {
                        isBodyFat = true;
                    }
                    if (mBleScaleCallbacks != null) {
                        mBleScaleCallbacks.didGetScaleStatusWithBatteryLevel(mBluetoothGatt.getDevice().getName(), mIntBatteryStatus, mFloatTemperatureCelsius, mFloatHeightCelsius, mIntWeightUnit, isOverweight, isImpedance, isBodyFat, mIntStatusOfScale);
                    }

                }
            } else if ((recievedData[1] & 0xFF) == 0x34) {
                // A user-list entry: byte 2 is the total, byte 3 the 1-based position, bytes 4–11
                // the UUID and 12–14 the initials. Packets shorter than 15 bytes, or with a
                // position outside 1–8, are dropped without an acknowledgement.
                if (recievedData.length < 15 || !isIndexInRange(BleUtilities.convertByteToInt(recievedData[3]) - 1, rawListOfUuids.length)) {
                    return;
                }
                int mIntTotalUsers = BleUtilities.convertByteToInt(recievedData[2]);

                byte[] uuid_byte = new byte[8];
                char[] initialChar = new char[3];
                for (int j = 0; j < 8; j++)
                    uuid_byte[j] = recievedData[j + 4];

                // Position 3 fills slot 2. The UUID bytes go through convertBytesToLong, the
                // counterpart of the helper the builders use.
                rawListOfUuids[BleUtilities.convertByteToInt(recievedData[3]) - 1] = BleUtilities.convertBytesToLong(uuid_byte);
                for (int j = 0; j < 3; j++) {
                    initialChar[j] = (char) recievedData[j + 12];
                }
                rawUserListInitials[BleUtilities.convertByteToInt(recievedData[3]) - 1] = new String(initialChar);

                //acknowledge
                mBluetoothLeApi.send_acknowledgement(recievedData);

                // The packet whose position equals the total closes the list. The position has
                // already passed the 1–8 check, so the total is at most 8 and the copy stays
                // inside the arrays. Slots no packet of this list filled keep whatever an earlier
                // list left there.
                if (recievedData[2] == recievedData[3]) {

                    // New trimmed arrays are handed out, so later packets that overwrite the raw
                    // arrays do not change what the callback received.
                    long[] rawListOfUuids1 = new long[mIntTotalUsers];

                    String[] rawUserListInitials1 = new String[mIntTotalUsers];
                    for (int j = 0; j < mIntTotalUsers; j++) {
                        rawListOfUuids1[j] = rawListOfUuids[j];
                        rawUserListInitials1[j] = rawUserListInitials[j];
                    }
                    if (mBleScaleCallbacks != null) {

                        mBleScaleCallbacks.didGetUUIDsListOfUsers(mBluetoothGatt.getDevice().getName(), rawListOfUuids1, rawUserListInitials1, mIntTotalUsers, mMaximumUsers);
                    }
                }
            } else if ((recievedData[1] & 0xFF) == 0x42) {
                // Stored measurements arrive as pairs of packets of 15 or more bytes: odd
                // positions are first halves and even positions second halves. The slot is
                // position/2 for odd and position/2 - 1 for even, so positions 5 and 6 both fill
                // slot 2. Position 0 maps to -1 and positions above 100 map past slot 49, so both
                // are dropped.
                if (recievedData.length < 15) {
                    return;
                }
                int mIntIndex = BleUtilities.convertByteToInt(recievedData[3]);
                if (!isIndexInRange((mIntIndex % 2 == 1) ? mIntIndex / 2 : (mIntIndex / 2) - 1, rawTimeStampArray.length)) {
                    return;
                }
                if (mIntIndex % 2 == 1) {
                    //First part messasge
                    Log.d("TTT", "First part message");

                    // Hex dump of the first-half packet for the slf4j log. %X prints a negative
                    // byte as its unsigned two-digit value, so 0xF7 appears as F7.
                    StringBuilder builder = new StringBuilder();
                    builder.append("Measurement data length : " + recievedData.length);
                    builder.append("Data : ");
                    for (int i = 0; i < recievedData.length; i++) {
                        builder.append(String.format("%X, ", recievedData[i]));
                    }
                    log.info(builder.toString());

                    // First half: timestamp in bytes 4–7, weight word 8–9 divided by 20, impedance
                    // word 10–11, body-fat word 12–13 divided by 10, and byte 14 kept as the high
                    // byte of water.
                    int mIntNotInUse = mIntIndex / 2;
                    byte[] mTimeStampInByte = Arrays.copyOfRange(recievedData, 4, 8);
                    rawTimeStampArray[mIntNotInUse] = BleUtilities.convertBytesToInt(mTimeStampInByte);
                    int mIntWeight = BleUtilities.convertBytesToInt(new byte[]{0x00, 0x00, recievedData[8], recievedData[9]});
                    rawWeightArray[mIntNotInUse] = mIntWeight / 20.0;
                    rawImpedanceArray[mIntNotInUse] = (BleUtilities.convertByteToInt(recievedData[10]) * 256 + BleUtilities.convertByteToInt(recievedData[11]));
                    rawBodyFatArray[mIntNotInUse] = (BleUtilities.convertByteToInt(recievedData[12]) * 256 + BleUtilities.convertByteToInt(recievedData[13])) / 10.0f;
                    waterByte = recievedData[14];
                    // Each half is acknowledged when it arrives, before the callback for the
                    // series fires.
                    mBluetoothLeApi.send_acknowledgement(recievedData);

                } else if (mIntIndex % 2 == 0) {
                    //Second Part message
                    Log.d("TTT", "Second part message");

                    int mIntNotInUse = (mIntIndex / 2) - 1;
                    // Second half: water combines the carried waterByte as high byte with byte 4,
                    // in tenths. Muscle (5–6) and BMI (13–14) are in tenths, bone mass (7–8) in
                    // twentieths, and the words in 9–10 and 11–12 are whole numbers. For example,
                    // bone bytes 0x00 0x3C give 60/20 = 3.0.
                    rawWaterArray[mIntNotInUse] = (waterByte * 256 + BleUtilities.convertByteToInt(recievedData[4])) / 10.0f;
                    rawMuscleArray[mIntNotInUse] = (BleUtilities.convertByteToInt(recievedData[5]) * 256 + BleUtilities.convertByteToInt(recievedData[6])) / 10.0f;
                    rawBoneMassArray[mIntNotInUse] = (BleUtilities.convertByteToInt(recievedData[7]) * 256 + BleUtilities.convertByteToInt(recievedData[8])) / 20.0f;

                    rawBmrArray[mIntNotInUse] = (BleUtilities.convertByteToInt(recievedData[9]) * 256) + BleUtilities.convertByteToInt(recievedData[10]);
                    rawAmrArray[mIntNotInUse] = (BleUtilities.convertByteToInt(recievedData[11]) * 256) + BleUtilities.convertByteToInt(recievedData[12]);

                    rawBmiArray[mIntNotInUse] = (BleUtilities.convertByteToInt(recievedData[13]) * 256 + BleUtilities.convertByteToInt(recievedData[14])) / 10.0f;
                    mBluetoothLeApi.send_acknowledgement(recievedData);

                    // A series ends on the second half whose position equals the total packet
                    // count, so the measurement count is total/2. A total of 6 yields 3
                    // measurements from slots 0–2. Timestamps are converted to milliseconds only
                    // in these copies.
                    if (recievedData[2] == recievedData[3]) {
                        Log.d("TTT", "Last Packet->count->" + BleUtilities.convertByteToInt(recievedData[2]));
                        int mIntTotalUsers = BleUtilities.convertByteToInt(recievedData[2]);
                        float[] rawBmiArray1 = new float[mIntTotalUsers / 2];
                        float[] rawBodyFatArray1 = new float[mIntTotalUsers / 2];
                        float[] rawWaterArray1 = new float[mIntTotalUsers / 2];
                        float[] rawMuscleArray1 = new float[mIntTotalUsers / 2];
                        float[] rawBoneMassArray1 = new float[mIntTotalUsers / 2];
                        int[] rawBmrArray1 = new int[mIntTotalUsers / 2];
                        int[] rawAmrArray1 = new int[mIntTotalUsers / 2];
                        int[] rawImpedanceArray1 = new int[mIntTotalUsers / 2];
                        long[] rawTimeStampArray1 = new long[mIntTotalUsers / 2];
                        double[] rawWeightArray1 = new double[mIntTotalUsers / 2];
                        for (int i = 0; i < mIntTotalUsers / 2; i++) {
                            rawTimeStampArray1[i] = BleUtilities.getTimeStampInMilliSeconds(rawTimeStampArray[i]);
                            rawWeightArray1[i] = rawWeightArray[i];
                            rawImpedanceArray1[i] = rawImpedanceArray[i];
                            rawBmiArray1[i] = rawBmiArray[i];
                            rawBodyFatArray1[i] = rawBodyFatArray[i];
                            rawWaterArray1[i] = rawWaterArray[i];
                            rawMuscleArray1[i] = rawMuscleArray[i];
                            rawBoneMassArray1[i] = rawBoneMassArray[i];
                            rawBmrArray1[i] = rawBmrArray[i];
                            rawAmrArray1[i] = rawAmrArray[i];
                        }
                        if (mBleScaleCallbacks != null) {

                            mBleScaleCallbacks.didGetUserMeasurementsTimeStamps(mBluetoothGatt.getDevice().getName(), rawTimeStampArray1, rawWeightArray1, rawImpedanceArray1, rawBmiArray1, rawBodyFatArray1, rawWaterArray1, rawMuscleArray1, rawBoneMassArray1, rawBmrArray1, rawAmrArray1, mIntTotalUsers / 2);
                        }
                    }
                }
            } else if ((recievedData[1] & 0xFF) == 0x47) {
                // Unknown measurements arrive as one packet per entry, at least 13 bytes long. The
                // range check below admits positions 1–50.
                if (recievedData.length < 13) {
                    return;
                }
                //index from header[b3]
                int index = BleUtilities.convertByteToInt(recievedData[3]) - 1;
                if (!isIndexInRange(index, rawMeasurementIdArray.length)) {
                    return;
                }

                //measurement id [b4]
                rawMeasurementIdArray[index] = BleUtilities.convertByteToInt(recievedData[4]);

                //timeStamp [b[5-8]]
                byte[] mTimeStampInByte = Arrays.copyOfRange(recievedData, 5, 9);
                rawTimeStampArray[index] = BleUtilities.convertBytesToInt(mTimeStampInByte);

                //weight [b[9-10]]
                int mIntWeight = BleUtilities.convertBytesToInt(new byte[]{0x00, 0x00, recievedData[9], recievedData[10]});
                // Same divide-by-20 scale as every other weight field, so the word 1410 is stored
                // as 70.5.
                rawWeightArray[index] = mIntWeight / 20.0;

                //impedance [b[11-12]]
                rawImpedanceArray[index] = (BleUtilities.convertByteToInt(recievedData[11]) * 256) + BleUtilities.convertByteToInt(recievedData[12]);

                //acknowledge the data
                mBluetoothLeApi.send_acknowledgement(recievedData);

                int mIntTotalUsers = BleUtilities.convertByteToInt(recievedData[2]);
                // As with the user list, the entry whose position equals the total ends the
                // series, and totals above 50 cannot get here. The timestamp, weight and impedance
                // arrays are shared with the 0x42 flow, so the two series must not overlap.
                if (recievedData[2] == recievedData[3]) {
                    int[] rawMeasurementIdArray1 = new int[mIntTotalUsers];
                    int[] rawImpedanceArray1 = new int[mIntTotalUsers];
                    long[] rawTimeStampArray1 = new long[mIntTotalUsers];
                    double[] rawWeightArray1 = new double[mIntTotalUsers];
                    for (int i = 0; i < mIntTotalUsers; i++) {
                        rawTimeStampArray1[i] = BleUtilities.getTimeStampInMilliSeconds(rawTimeStampArray[i]);

                        rawMeasurementIdArray1[i] = rawMeasurementIdArray[i];

                        rawImpedanceArray1[i] = rawImpedanceArray[i];

                        rawWeightArray1[i] = rawWeightArray[i];
                    }

                    if (mBleScaleCallbacks != null) {

                        mBleScaleCallbacks.didGetUnknownMeasurementsIDs(mBluetoothGatt.getDevice().getName(), rawMeasurementIdArray1, rawTimeStampArray1, rawWeightArray1, rawImpedanceArray1, mIntTotalUsers);
                    }
                }
            } else if ((recievedData[1] & 0xFF) == 0x59) {
                // A finished measurement arrives in three parts selected by byte 3. Part 1 stores
                // status byte 4 and the UUID from bytes 5–12 in slot 0 of rawListOfUuids, the same
                // array that holds the user list. Every 0x59 packet is acknowledged after this
                // chain, including one with an unrecognised part number, and for part 3 only after
                // the callback.
                if ((recievedData[3] & 0xFF) == 0x01) {
                    byte[] uuid_byte = new byte[8];
                    for (int j = 0; j < 8; j++)
                        uuid_byte[j] = recievedData[j + 5];

                    rawListOfUuids[0] = BleUtilities.convertBytesToLong(uuid_byte);

                    didFinishMeasurementStatus = BleUtilities.convertByteToInt(recievedData[4]);
                } else if ((recievedData[3] & 0xFF) == 0x02) {

                    // Part 2 uses the same field offsets as the first half of a 0x42 pair, writing
                    // only slot 0.
                    int mTimeStamp1 = BleUtilities.convertBytesToInt(Arrays.copyOfRange(recievedData, 4, 8));
                    rawTimeStampArray[0] = mTimeStamp1;

                    int mIntWeight = BleUtilities.convertBytesToInt(new byte[]{0x00, 0x00, recievedData[8], recievedData[9]});
                    rawWeightArray[0] = mIntWeight / 20.0;
                    rawImpedanceArray[0] = (BleUtilities.convertByteToInt(recievedData[10]) * 256) + BleUtilities.convertByteToInt(recievedData[11]);
                    rawBodyFatArray[0] = (float) (BleUtilities.convertByteToInt(recievedData[12]) * 256 + BleUtilities.convertByteToInt(recievedData[13])) / 10.0f;

                    waterByte = recievedData[14];

                } else if ((recievedData[3] & 0xFF) == 0x03) {
                    // Part 3 completes the values with the second-half offsets and reports slot 0
                    // together with the UUID and status kept since part 1. The parts must arrive
                    // in order, because nothing ties parts 1 and 2 to this measurement.
                    rawWaterArray[0] = (BleUtilities.convertByteToInt(waterByte) * 256 + BleUtilities.convertByteToInt(recievedData[4])) / 10.0f;
                    rawMuscleArray[0] = (BleUtilities.convertByteToInt(recievedData[5]) * 256 + BleUtilities.convertByteToInt(recievedData[6])) / 10.0f;
                    rawBoneMassArray[0] = (BleUtilities.convertByteToInt(recievedData[7]) * 256 + BleUtilities.convertByteToInt(recievedData[8])) / 20.0f;

                    rawBmrArray[0] = (BleUtilities.convertByteToInt(recievedData[9]) * 256) + BleUtilities.convertByteToInt(recievedData[10]);
                    rawAmrArray[0] = (BleUtilities.convertByteToInt(recievedData[11]) * 256) + BleUtilities.convertByteToInt(recievedData[12]);
                    rawBmiArray[0] = (float) (BleUtilities.convertByteToInt(recievedData[13]) * 256 + BleUtilities.convertByteToInt(recievedData[14])) / 10.0f;
                    if (mBleScaleCallbacks != null) {
                        long finalTimeStamp = BleUtilities.getTimeStampInMilliSeconds(rawTimeStampArray[0]);
                        mBleScaleCallbacks.didFinishMeasurementOnTimestamp(mBluetoothGatt.getDevice().getName(), finalTimeStamp, rawWeightArray[0], rawImpedanceArray[0], rawBmiArray[0], rawBodyFatArray[0], rawWaterArray[0], rawMuscleArray[0], rawBoneMassArray[0], rawBmrArray[0], rawAmrArray[0], rawListOfUuids[0], didFinishMeasurementStatus);
                    }
                }
                //acknowledge the data
                mBluetoothLeApi.send_acknowledgement(recievedData);
            } else if ((recievedData[1] & 0xFF) == 0x4C) {

                // An assigned measurement arrives in two parts. Part 1 carries the first-half
                // fields and part 2 the second-half ones, and each is acknowledged. Unlike 0x59,
                // any other part number is neither stored nor acknowledged.
                if ((recievedData[3] & 0xFF) == 0x01) {

                    int mTimeStamp1 = BleUtilities.convertBytesToInt(Arrays.copyOfRange(recievedData, 4, 8));

                    rawTimeStampArray[0] = mTimeStamp1;

                    int mIntWeight = BleUtilities.convertBytesToInt(new byte[]{0x00, 0x00, recievedData[8], recievedData[9]});

                    rawWeightArray[0] = mIntWeight / 20.0;
                    rawImpedanceArray[0] = (BleUtilities.convertByteToInt(recievedData[10]) * 256) + BleUtilities.convertByteToInt(recievedData[11]);
                    rawBodyFatArray[0] = (float) (BleUtilities.convertByteToInt(recievedData[12]) * 256 + BleUtilities.convertByteToInt(recievedData[13])) / 10.0f;

                    waterByte = recievedData[14];
                    mBluetoothLeApi.send_acknowledgement(recievedData);

                } else if ((recievedData[3] & 0xFF) == 0x02) {

                    // waterByte here comes from the preceding part 1.
                    rawWaterArray[0] = (BleUtilities.convertByteToInt(waterByte) * 256 + BleUtilities.convertByteToInt(recievedData[4])) / 10.0f;
                    rawMuscleArray[0] = (BleUtilities.convertByteToInt(recievedData[5]) * 256 + BleUtilities.convertByteToInt(recievedData[6])) / 10.0f;
                    rawBoneMassArray[0] = (BleUtilities.convertByteToInt(recievedData[7]) * 256 + BleUtilities.convertByteToInt(recievedData[8])) / 20.0f;

                    rawBmrArray[0] = (BleUtilities.convertByteToInt(recievedData[9]) * 256) + BleUtilities.convertByteToInt(recievedData[10]);
                    rawAmrArray[0] = (BleUtilities.convertByteToInt(recievedData[11]) * 256) + BleUtilities.convertByteToInt(recievedData[12]);

                    rawBmiArray[0] = (float) (BleUtilities.convertByteToInt(recievedData[13]) * 256 + BleUtilities.convertByteToInt(recievedData[14])) / 10.0f;
                    mBluetoothLeApi.send_acknowledgement(recievedData);

                    if (mBleScaleCallbacks != null) {
                        // Converted to milliseconds just before the call. Slot 0 is shared with
                        // the 0x59 and list flows, so a packet of those kinds arriving between the
                        // two parts changes the values reported here.
                        long finalTimeStamp = BleUtilities.getTimeStampInMilliSeconds(rawTimeStampArray[0]);

                        mBleScaleCallbacks.didAssignMeasurementFromtimeStamp(mBluetoothGatt.getDevice().getName(), finalTimeStamp, rawWeightArray[0], rawImpedanceArray[0], rawBmiArray[0], rawBodyFatArray[0], rawWaterArray[0], rawMuscleArray[0], rawBoneMassArray[0], rawBmrArray[0], rawAmrArray[0]);
                    }
                }

            } else if ((recievedData[1] & 0xFF) == 0x58) {
                // Live weight: a byte 2 of 1 is reported as not stabilized and any other value as
                // stabilized. Bytes 3–4 hold the weight word, so 0x05 0x82 gives 70.5. The packet
                // is acknowledged after the callback.
                boolean mIntStabilizedWeight = (recievedData[2] != 0x01);

                double mIntWeight = (BleUtilities.convertBytesToInt(new byte[]{0x00, 0x00, recievedData[3], recievedData[4]})) / 20.0;
                Log.d(TAG, "Weight->" + mIntWeight);
                if (mBleScaleCallbacks != null) {
                    mBleScaleCallbacks.didGetLiveWeight(mBluetoothGatt.getDevice().getName(), mIntWeight, mIntStabilizedWeight);
                }
                //intermediate resposne to send ack to scale
                mBluetoothLeApi.send_acknowledgement(recievedData);
            }
        }
    }

    /**
     * Same decoding as parseData for the other prefix set: data replies start with 0xE7, and
     * status replies use 0xE0–0xE8 and 0xF0–0xF2. It differs from parseData in four ways. It uses
     * a higher ready threshold, writes no pairing command on ready, ignores tx power and interval
     * replies, and delays the 0x47 and 0x59 acknowledgements by 10 ms on the main looper.
     */
    public void parseDataForGS485(BluetoothGatt mBluetoothGatt, byte[] recievedData, byte mAdvertisementByte) {
        log.debug("parseDataForGS485-->recievedData : " + Arrays.toString(recievedData) + ", advertisementByte : " + mAdvertisementByte);
        // Masked comparisons as in parseData. Here 0xE0 is the ignored acknowledgement and 0xF0
        // further down is the sleep reply, the reverse of parseData.
        if ((recievedData[0] & 0xFF) == 0xE0) {
            //Acknowledge Data, ignored
        } else if ((recievedData[0] & 0xFF) == 0xE6) {
            log.debug("Device Ready!");
            if (DEBUG_MODE) {
                Log.d(TAG, "Device Ready!");
            }
            if (null != mUpdateContentListener) {
                mUpdateContentListener.onUpdateContent("Device Ready!");
            }
            // Stricter than parseData: only 6 or 26–127 (as a signed byte) trigger didConnect, and
            // no pairing command is written here whatever the advertisement byte.
            if (recievedData[2] > 25 || recievedData[2] == 6) {
                if (mBleScaleCallbacks != null) {
                    mBleScaleCallbacks.didConnect(mBluetoothGatt.getDevice().getName(), mBluetoothGatt.getDevice().getAddress(), 7);
                }
            }
        } else if ((recievedData[0] & 0xFF) == 0xE8) {
            // Same success pattern and status codes 11 and 12 as parseData, under the 0xE8 prefix.
            if ((recievedData[1] & 0xFF) == 0xFE && (recievedData[2] & 0xFF) == 0xBB && (recievedData[3] & 0xFF) == 0xEF) {
                log.debug("Pairing Completed Successfully.");
                if (DEBUG_MODE) {
                    Log.d(TAG, "Pairing Completed Successfully.");
                }
                if (mBleScaleCallbacks != null) {
                    mBleScaleCallbacks.pairingCompletedForScale(mBluetoothGatt.getDevice().getName(), mBluetoothGatt.getDevice().getAddress(), 11);
                }
                if (null != mUpdateContentListener) {
                    mUpdateContentListener.onUpdateContent("Pairing Completed Successfully.");
                }

                //trust the device, then force a disconnect
                BleUtilities.addDeviceToTrustedList(mBluetoothLeApi.mContext, mBluetoothGatt.getDevice().getName(), mBluetoothGatt.getDevice().getAddress());
                // The builder still picks its prefix from the device name, so a name matching the
                // model string yields 0xEA.
                byte[] forceDisconnectBytes = getForceDisconnectBytesData(mBluetoothGatt.getDevice().getName());
                mBluetoothLeApi.writeCharacteristics(forceDisconnectBytes, UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));

            } else {
                log.debug("Pairing Completed Unsuccessfully.");
                if (DEBUG_MODE) {
                    Log.d(TAG, "Pairing Completed Unsuccessfully.");
                }
                if (mBleScaleCallbacks != null) {
                    mBleScaleCallbacks.pairingCompletedForScale(mBluetoothGatt.getDevice().getName(), mBluetoothGatt.getDevice().getAddress(), 12);
                }
                if (null != mUpdateContentListener) {
                    mUpdateContentListener.onUpdateContent("Pairing Completed Unsuccessfully.");
                }
            }
        } else if ((recievedData[0] & 0xFF) == 0xEC || (recievedData[0] & 0xFF) == 0xEE) {
            //Tx power and advertisement interval responses are not handled

        } else if ((recievedData[0] & 0xFF) == 0xF0) {
            // 0xF0 is the prefix getScaleSleepStatusBytesData gives the matched model, and any
            // non-zero byte 1 counts as asleep.
            boolean mBoolIsSleep = (recievedData[1] != 0x00);
            if (mBleScaleCallbacks != null) {

                mBleScaleCallbacks.didGetScaleSleepWithStatus(mBluetoothGatt.getDevice().getName(), mBoolIsSleep);
            }

        } else if ((recievedData[0] & 0xFF) == 0xF1) {
            if (mBleScaleCallbacks != null) {
                mBleScaleCallbacks.didGetModuleVersion(mBluetoothGatt.getDevice().getName(), BleUtilities.convertByteToInt(recievedData[1]));
            }

        } else if ((recievedData[0] & 0xFF) == 0xF2) {

            // Bytes 1–4 are combined and converted exactly as in parseData's 0xE2 branch.
            byte[] mTimeStampInByte = Arrays.copyOfRange(recievedData, 1, 5);

            long currentTimeInMilis = BleUtilities.getTimeStampInMilliSeconds(BleUtilities.convertBytesToInt(mTimeStampInByte));
            if (mBleScaleCallbacks != null) {
                mBleScaleCallbacks.didGetRemoteTimeStamp(currentTimeInMilis);
            }
        } else if ((recievedData[0] & 0xFF) == 0xE7) {
            //intermediate response from scale
            if ((recievedData[1] & 0xFF) == 0xF0) {
                // Same echoed-command list as parseData. 0x45 and 0x4F again fall through to the
                // data branches below.
                if ((recievedData[2] & 0xFF) == 0x30 || (recievedData[2] & 0xFF) == 0x31 || (recievedData[2] & 0xFF) == 0x32 || (recievedData[2] & 0xFF) == 0x33 || (recievedData[2] & 0xFF) == 0x40
                        || (recievedData[2] & 0xFF) == 0x41 || (recievedData[2] & 0xFF) == 0x43 || (recievedData[2] & 0xFF) == 0x44 || (recievedData[2] & 0xFF) == 0x46 || (recievedData[2] & 0xFF) == 0x48
                        || (recievedData[2] & 0xFF) == 0x49 || (recievedData[2] & 0xFF) == 0x4A || (recievedData[2] & 0xFF) == 0x4B || (recievedData[2] & 0xFF) == 0x4D || (recievedData[2] & 0xFF) == 0x4E
                        || (recievedData[2] & 0xFF) == 0x56 || (recievedData[2] & 0xFF) == 0x35 || (recievedData[2] & 0xFF) == 0x36) {
                    if ((recievedData[2] & 0xFF) == 0x33) {
                        // Writes the same mMaximumUsers field as parseData. Byte 4 equal to 0
                        // reports an empty list immediately.
                        mMaximumUsers = BleUtilities.convertByteToInt(recievedData[5]);
                        if (recievedData[4] == 0) {
                            //return blank list
                            if (mBleScaleCallbacks != null) {
                                mBleScaleCallbacks.didGetUUIDsListOfUsers(mBluetoothGatt.getDevice().getName(), null, null, 0, mMaximumUsers);
                            }
                        }

                    } else if ((recievedData[2] & 0xFF) == 0x36) {
                        int[] dateofBirthInt = new int[3];
                        char[] initialChar = new char[3];
                        String initialString;
                        int mIntHeight;
                        int mIntGender;
                        int mIntActivityIndex;

                        // Same offsets as parseData's 0x36 decode: index in 3, initials 4–6, birth
                        // date 7–9, height 10, gender/activity 11.
                        int mUuidIndex = BleUtilities.convertByteToInt(recievedData[3]);

                        for (int i = 0; i < 3; i++) {
                            dateofBirthInt[i] = BleUtilities.convertByteToInt(recievedData[i + 7]);
                        }

                        // The stored year offset is turned back into a full year, so 90 becomes
                        // 1990.
                        dateofBirthInt[0] += 1900;


                        // Top-bit test: 0x95 (149) gives 'M' with activity 149 - 128 = 21.
                        if (BleUtilities.convertByteToInt(recievedData[11]) >= BleUtilities.convertByteToInt((byte) 0x80)) {
                            mIntGender = (char) 0x4D;
                        } else {
                            mIntGender = (char) 0x46;
                        }
                        mIntHeight = BleUtilities.convertByteToInt(recievedData[10]);
                        if (BleUtilities.convertByteToInt(recievedData[11]) >= BleUtilities.convertByteToInt((byte) 0x80)) {
                            mIntActivityIndex = BleUtilities.convertByteToInt(recievedData[11]) - BleUtilities.convertByteToInt((byte) 0x80);
                        } else {
                            mIntActivityIndex = BleUtilities.convertByteToInt(recievedData[11]);
                        }
                        for (int j = 0; j < 3; j++) {
                            initialChar[j] = (char) recievedData[j + 4];
                        }
                        initialString = new String(initialChar);

                        if (mBleScaleCallbacks != null) {

                            mBleScaleCallbacks.didGetUserInfoOfInitials(mBluetoothGatt.getDevice().getName(), initialString, dateofBirthInt, mIntHeight, (char) mIntGender, mIntActivityIndex, mUuidIndex);
                        }

                    } else if ((recievedData[2] & 0xFF) == 0x41) {
                        if (recievedData[3] == 0) {
                            if (mBleScaleCallbacks != null) {

                                mBleScaleCallbacks.didGetUserMeasurementsTimeStamps(mBluetoothGatt.getDevice().getName(), null, null, null, null, null, null, null, null, null, null, 0);
                            }
                        }
                    } else if ((recievedData[2] & 0xFF) == 0x46) {

                        // Status 1 reports an empty unknown-measurement list with null arrays and
                        // count 0.
                        if (recievedData[3] == 1) {
                            if (mBleScaleCallbacks != null) {

                                mBleScaleCallbacks.didGetUnknownMeasurementsIDs(mBluetoothGatt.getDevice().getName(), null, null, null, null, 0);
                            }
                        }

                    } else {
                        // Generic acknowledgement path with the command code and the byte 3
                        // status, as in parseData.
                        if (mBleScaleCallbacks != null) {
                            mBleScaleCallbacks.scaleAcknowledgedCommand(mBluetoothGatt.getDevice().getName(), BleUtilities.convertByteToInt(recievedData[2]), BleUtilities.convertByteToInt(recievedData[3]));
                        }
                    }

                } else if ((recievedData[2] & 0xFF) == 0x45 && recievedData.length >= 5) {
                    // A data-bearing 0x45 echo with the same field layout and scales as in
                    // parseData.
                    int uuidIndex = BleUtilities.convertByteToInt(recievedData[3]);
                    byte[] mTimeStampInByte = Arrays.copyOfRange(recievedData, 4, 8);
                    long currentTimeInMilis = BleUtilities.getTimeStampInMilliSeconds(BleUtilities.convertBytesToInt(mTimeStampInByte));
                    double kgsReceived = (BleUtilities.convertBytesToInt(new byte[]{0x00, 0x00, recievedData[8], recievedData[9]})) / 20.0;
                    float mFloatBodyFat = ((float) (BleUtilities.convertByteToInt(recievedData[10]) * 256.0) + BleUtilities.convertByteToInt(recievedData[11])) / 10.0f;
                    if (mBleScaleCallbacks != null) {

                        mBleScaleCallbacks.didGetUserWithStatus(uuidIndex, currentTimeInMilis, kgsReceived, mFloatBodyFat);
                    }
                } else if ((recievedData[2] & 0xFF) == 0x45 && recievedData.length < 5) {
                    int uuidIndex = BleUtilities.convertByteToInt(recievedData[3]);
                    if (mBleScaleCallbacks != null) {

                        mBleScaleCallbacks.didGetUserWithStatus(uuidIndex, 0, 0.0, 0);
                    }
                } else if ((recievedData[2] & 0xFF) == 0x4F && recievedData.length >= 5) {

                    // Status reply fields as in parseData. The flags in bytes 8–10 are true only
                    // when the byte is zero.
                    float mFloatTemperatureCelsius = BleUtilities.convertByteToInt(recievedData[5]) / 10.0f;
                    float mFloatHeightCelsius = BleUtilities.convertByteToInt(recievedData[6]) / 10.0f;
                    float mIntBatteryStatus = BleUtilities.convertByteToInt(recievedData[4]);
                    int mIntStatusOfScale = BleUtilities.convertByteToInt(recievedData[11]);
                    int mIntWeightUnit = BleUtilities.convertByteToInt(recievedData[7]);

                    boolean isOverweight = false;
                    boolean isImpedance = false;
                    boolean isBodyFat = false;
                    if (recievedData[8] == 0x00) {
                        isOverweight = true;
                    }

                    if (recievedData[9] == 0x00) {
                        isImpedance = true;
                    }

                    if (recievedData[10] == 0x00) {
                        isBodyFat = true;
                    }
                    if (mBleScaleCallbacks != null) {

                        mBleScaleCallbacks.didGetScaleStatusWithBatteryLevel(mBluetoothGatt.getDevice().getName(), mIntBatteryStatus, mFloatTemperatureCelsius, mFloatHeightCelsius, mIntWeightUnit, isOverweight, isImpedance, isBodyFat, mIntStatusOfScale);
                    }

                }
            } else if ((recievedData[1] & 0xFF) == 0x34) {
                // User-list packets follow parseData exactly: at least 15 bytes, positions 1–8,
                // acknowledged immediately, and reported when the position equals the total.
                if (recievedData.length < 15 || !isIndexInRange(BleUtilities.convertByteToInt(recievedData[3]) - 1, rawListOfUuids.length)) {
                    return;
                }
                int mIntTotalUsers = BleUtilities.convertByteToInt(recievedData[2]);

                byte[] uuid_byte = new byte[8];
                char[] initialChar = new char[3];
                for (int j = 0; j < 8; j++)
                    uuid_byte[j] = recievedData[j + 4];

                rawListOfUuids[BleUtilities.convertByteToInt(recievedData[3]) - 1] = BleUtilities.convertBytesToLong(uuid_byte);
                for (int j = 0; j < 3; j++) {
                    initialChar[j] = (char) recievedData[j + 12];
                }

                rawUserListInitials[BleUtilities.convertByteToInt(recievedData[3]) - 1] = new String(initialChar);

                //acknowledge
                mBluetoothLeApi.send_acknowledgement(recievedData);

                if (recievedData[2] == recievedData[3]) {

                    long[] rawListOfUuids1 = new long[mIntTotalUsers];

                    String[] rawUserListInitials1 = new String[mIntTotalUsers];
                    for (int j = 0; j < mIntTotalUsers; j++) {
                        rawListOfUuids1[j] = rawListOfUuids[j];
                        rawUserListInitials1[j] = rawUserListInitials[j];
                    }
                    if (mBleScaleCallbacks != null) {

                        mBleScaleCallbacks.didGetUUIDsListOfUsers(mBluetoothGatt.getDevice().getName(), rawListOfUuids1, rawUserListInitials1, mIntTotalUsers, mMaximumUsers);
                    }
                }
            } else if ((recievedData[1] & 0xFF) == 0x42) {
                // Paired stored-measurement packets of at least 15 bytes, with the same odd/even
                // slot mapping as parseData.
                if (recievedData.length < 15) {
                    return;
                }
                // For example, position 7 maps to 7/2 = 3 and position 8 to 8/2 - 1 = 3, so both
                // halves fill slot 3.
                int mIntIndex = BleUtilities.convertByteToInt(recievedData[3]);
                if (!isIndexInRange((mIntIndex % 2 == 1) ? mIntIndex / 2 : (mIntIndex / 2) - 1, rawTimeStampArray.length)) {
                    return;
                }
                if (mIntIndex % 2 == 1) {
                    //First part messasge
                    Log.d(TAG, "First part message");

                    StringBuilder builder = new StringBuilder();
                    builder.append("Measurement data length : " + recievedData.length);
                    builder.append("Data : ");
                    for (int i = 0; i < recievedData.length; i++) {
                        builder.append(String.format("%X, ", recievedData[i]));
                    }
                    log.info(builder.toString());

                    // First-half offsets as in parseData. Byte 14 is carried in waterByte for the
                    // following second half.
                    int mIntNotInUse = mIntIndex / 2;
                    byte[] mTimeStampInByte = Arrays.copyOfRange(recievedData, 4, 8);
                    rawTimeStampArray[mIntNotInUse] = BleUtilities.convertBytesToInt(mTimeStampInByte);
                    int mIntWeight = BleUtilities.convertBytesToInt(new byte[]{0x00, 0x00, recievedData[8], recievedData[9]});
                    rawWeightArray[mIntNotInUse] = mIntWeight / 20.0;
                    rawImpedanceArray[mIntNotInUse] = (BleUtilities.convertByteToInt(recievedData[10]) * 256 + BleUtilities.convertByteToInt(recievedData[11]));
                    rawBodyFatArray[mIntNotInUse] = (BleUtilities.convertByteToInt(recievedData[12]) * 256 + BleUtilities.convertByteToInt(recievedData[13])) / 10.0f;
                    waterByte = recievedData[14];
                    mBluetoothLeApi.send_acknowledgement(recievedData);

                } else if (mIntIndex % 2 == 0) {
                    //Second Part message
                    Log.d("TTT", "Second part message");

                    // Completes the slot its first half opened. waterByte must still hold that
                    // first half's byte 14.
                    int mIntNotInUse = (mIntIndex / 2) - 1;
                    rawWaterArray[mIntNotInUse] = (waterByte * 256 + BleUtilities.convertByteToInt(recievedData[4])) / 10.0f;
                    rawMuscleArray[mIntNotInUse] = (BleUtilities.convertByteToInt(recievedData[5]) * 256 + BleUtilities.convertByteToInt(recievedData[6])) / 10.0f;
                    rawBoneMassArray[mIntNotInUse] = (BleUtilities.convertByteToInt(recievedData[7]) * 256 + BleUtilities.convertByteToInt(recievedData[8])) / 20.0f;

                    rawBmrArray[mIntNotInUse] = (BleUtilities.convertByteToInt(recievedData[9]) * 256) + BleUtilities.convertByteToInt(recievedData[10]);
                    rawAmrArray[mIntNotInUse] = (BleUtilities.convertByteToInt(recievedData[11]) * 256) + BleUtilities.convertByteToInt(recievedData[12]);

                    rawBmiArray[mIntNotInUse] = (BleUtilities.convertByteToInt(recievedData[13]) * 256 + BleUtilities.convertByteToInt(recievedData[14])) / 10.0f;
                    mBluetoothLeApi.send_acknowledgement(recievedData);
                    // A position equal to the total ends the series. total/2 measurements are
                    // copied out, with timestamps converted to milliseconds.
                    if (recievedData[2] == recievedData[3]) {
                        Log.d("TTT", "Last Packet->count->" + BleUtilities.convertByteToInt(recievedData[2]));
                        int mIntTotalUsers = BleUtilities.convertByteToInt(recievedData[2]);
                        float[] rawBmiArray1 = new float[mIntTotalUsers / 2];
                        float[] rawBodyFatArray1 = new float[mIntTotalUsers / 2];
                        float[] rawWaterArray1 = new float[mIntTotalUsers / 2];
                        float[] rawMuscleArray1 = new float[mIntTotalUsers / 2];
                        float[] rawBoneMassArray1 = new float[mIntTotalUsers / 2];
                        int[] rawBmrArray1 = new int[mIntTotalUsers / 2];
                        int[] rawAmrArray1 = new int[mIntTotalUsers / 2];
                        int[] rawImpedanceArray1 = new int[mIntTotalUsers / 2];
                        long[] rawTimeStampArray1 = new long[mIntTotalUsers / 2];
                        double[] rawWeightArray1 = new double[mIntTotalUsers / 2];
                        for (int i = 0; i < mIntTotalUsers / 2; i++) {
                            rawTimeStampArray1[i] = BleUtilities.getTimeStampInMilliSeconds(rawTimeStampArray[i]);
                            rawWeightArray1[i] = rawWeightArray[i];
                            rawImpedanceArray1[i] = rawImpedanceArray[i];
                            rawBmiArray1[i] = rawBmiArray[i];
                            rawBodyFatArray1[i] = rawBodyFatArray[i];
                            rawWaterArray1[i] = rawWaterArray[i];
                            rawMuscleArray1[i] = rawMuscleArray[i];
                            rawBoneMassArray1[i] = rawBoneMassArray[i];
                            rawBmrArray1[i] = rawBmrArray[i];
                            rawAmrArray1[i] = rawAmrArray[i];
                        }
                        if (mBleScaleCallbacks != null) {

                            mBleScaleCallbacks.didGetUserMeasurementsTimeStamps(mBluetoothGatt.getDevice().getName(), rawTimeStampArray1, rawWeightArray1, rawImpedanceArray1, rawBmiArray1, rawBodyFatArray1, rawWaterArray1, rawMuscleArray1, rawBoneMassArray1, rawBmrArray1, rawAmrArray1, mIntTotalUsers / 2);
                        }
                    }
                }
            } else if ((recievedData[1] & 0xFF) == 0x47) {
                // Unknown-measurement entries use the same offsets and the same 1–50 position
                // check as parseData.
                if (recievedData.length < 13) {
                    return;
                }
                //index from header[b3]
                int index = BleUtilities.convertByteToInt(recievedData[3]) - 1;
                if (!isIndexInRange(index, rawMeasurementIdArray.length)) {
                    return;
                }

                //measurement id [b4]
                rawMeasurementIdArray[index] = BleUtilities.convertByteToInt(recievedData[4]);

                //timeStamp [b[5-8]]
                byte[] mTimeStampInByte = Arrays.copyOfRange(recievedData, 5, 9);
                rawTimeStampArray[index] = BleUtilities.convertBytesToInt(mTimeStampInByte);

                //weight [b[9-10]]
                int mIntWeight = BleUtilities.convertBytesToInt(new byte[]{0x00, 0x00, recievedData[9], recievedData[10]});
                rawWeightArray[index] = mIntWeight / 20.0;

                //impedance [b[11-12]]
                rawImpedanceArray[index] = (BleUtilities.convertByteToInt(recievedData[11]) * 256) + BleUtilities.convertByteToInt(recievedData[12]);

                // The acknowledgement is posted to run 10 ms later on the main looper of
                // mBluetoothLeApi.mContext instead of being sent inline. finalRecievedData refers
                // to the same array, not a copy, so its contents must stay unchanged until the
                // post runs.
                final byte[] finalRecievedData = recievedData;
                Handler handler = new Handler(mBluetoothLeApi.mContext.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the field when the Runnable runs, which is after this method has
                        // returned.
                        if (mBluetoothLeApi != null) {
                            //acknowledge the data
                            mBluetoothLeApi.send_acknowledgement(finalRecievedData);
                        }
                    }
                }, 10);

                // The series callback runs immediately, before the delayed acknowledgement of this
                // last packet has been sent.
                int mIntTotalUsers = BleUtilities.convertByteToInt(recievedData[2]);
                if (recievedData[2] == recievedData[3]) {
                    int[] rawMeasurementIdArray1 = new int[mIntTotalUsers];
                    int[] rawImpedanceArray1 = new int[mIntTotalUsers];
                    long[] rawTimeStampArray1 = new long[mIntTotalUsers];
                    double[] rawWeightArray1 = new double[mIntTotalUsers];
                    for (int i = 0; i < mIntTotalUsers; i++) {
                        rawTimeStampArray1[i] = BleUtilities.getTimeStampInMilliSeconds(rawTimeStampArray[i]);

                        rawMeasurementIdArray1[i] = rawMeasurementIdArray[i];

                        rawImpedanceArray1[i] = rawImpedanceArray[i];

                        rawWeightArray1[i] = rawWeightArray[i];
                    }

                    if (mBleScaleCallbacks != null) {

                        mBleScaleCallbacks.didGetUnknownMeasurementsIDs(mBluetoothGatt.getDevice().getName(), rawMeasurementIdArray1, rawTimeStampArray1, rawWeightArray1, rawImpedanceArray1, mIntTotalUsers);
                    }
                }
            } else if ((recievedData[1] & 0xFF) == 0x59) {
                // Three-part finished measurement with the same parts, offsets and slot 0 use as
                // parseData.
                if ((recievedData[3] & 0xFF) == 0x01) {
                    byte[] uuid_byte = new byte[8];
                    for (int j = 0; j < 8; j++)
                        uuid_byte[j] = recievedData[j + 5];

                    rawListOfUuids[0] = BleUtilities.convertBytesToLong(uuid_byte);

                    didFinishMeasurementStatus = BleUtilities.convertByteToInt(recievedData[4]);
                } else if ((recievedData[3] & 0xFF) == 0x02) {

                    int mTimeStamp1 = BleUtilities.convertBytesToInt(Arrays.copyOfRange(recievedData, 4, 8));
                    rawTimeStampArray[0] = mTimeStamp1;

                    int mIntWeight = BleUtilities.convertBytesToInt(new byte[]{0x00, 0x00, recievedData[8], recievedData[9]});
                    rawWeightArray[0] = mIntWeight / 20.0;
                    rawImpedanceArray[0] = (BleUtilities.convertByteToInt(recievedData[10]) * 256) + BleUtilities.convertByteToInt(recievedData[11]);
                    rawBodyFatArray[0] = (float) (BleUtilities.convertByteToInt(recievedData[12]) * 256 + BleUtilities.convertByteToInt(recievedData[13])) / 10.0f;

                    waterByte = recievedData[14];

                } else if ((recievedData[3] & 0xFF) == 0x03) {
                    rawWaterArray[0] = (BleUtilities.convertByteToInt(waterByte) * 256 + BleUtilities.convertByteToInt(recievedData[4])) / 10.0f;
                    rawMuscleArray[0] = (BleUtilities.convertByteToInt(recievedData[5]) * 256 + BleUtilities.convertByteToInt(recievedData[6])) / 10.0f;
                    rawBoneMassArray[0] = (BleUtilities.convertByteToInt(recievedData[7]) * 256 + BleUtilities.convertByteToInt(recievedData[8])) / 20.0f;

                    rawBmrArray[0] = (BleUtilities.convertByteToInt(recievedData[9]) * 256) + BleUtilities.convertByteToInt(recievedData[10]);
                    rawAmrArray[0] = (BleUtilities.convertByteToInt(recievedData[11]) * 256) + BleUtilities.convertByteToInt(recievedData[12]);
                    rawBmiArray[0] = (float) (BleUtilities.convertByteToInt(recievedData[13]) * 256 + BleUtilities.convertByteToInt(recievedData[14])) / 10.0f;
                    if (mBleScaleCallbacks != null) {
                        long finalTimeStamp = BleUtilities.getTimeStampInMilliSeconds(rawTimeStampArray[0]);
                        mBleScaleCallbacks.didFinishMeasurementOnTimestamp(mBluetoothGatt.getDevice().getName(), finalTimeStamp, rawWeightArray[0], rawImpedanceArray[0], rawBmiArray[0], rawBodyFatArray[0], rawWaterArray[0], rawMuscleArray[0], rawBoneMassArray[0], rawBmrArray[0], rawAmrArray[0], rawListOfUuids[0], didFinishMeasurementStatus);
                    }
                }
                // Every 0x59 packet, including one with an unrecognised part number, is
                // acknowledged through the same 10 ms delayed post. For part 3 the callback
                // therefore runs before the acknowledgement.
                final byte[] finalRecievedData = recievedData;
                Handler handler = new Handler(mBluetoothLeApi.mContext.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mBluetoothLeApi != null) {
                            //acknowledge the data
                            mBluetoothLeApi.send_acknowledgement(finalRecievedData);
                        }
                    }
                }, 10);

            } else if ((recievedData[1] & 0xFF) == 0x4C) {
                // Prints both bytes as signed decimal values, so 0x4C appears as 76.
                Log.d(TAG, "recievedData[1] : " + recievedData[1] + " : recievedData[3] : " + recievedData[3]);
                // Assign-measurement parts are acknowledged inline here, unlike the delayed 0x47
                // and 0x59 acknowledgements of this parser.
                if ((recievedData[3] & 0xFF) == 0x01) {

                    int mTimeStamp1 = BleUtilities.convertBytesToInt(Arrays.copyOfRange(recievedData, 4, 8));

                    rawTimeStampArray[0] = mTimeStamp1;

                    int mIntWeight = BleUtilities.convertBytesToInt(new byte[]{0x00, 0x00, recievedData[8], recievedData[9]});

                    rawWeightArray[0] = mIntWeight / 20.0;
                    rawImpedanceArray[0] = (BleUtilities.convertByteToInt(recievedData[10]) * 256) + BleUtilities.convertByteToInt(recievedData[11]);
                    rawBodyFatArray[0] = (float) (BleUtilities.convertByteToInt(recievedData[12]) * 256 + BleUtilities.convertByteToInt(recievedData[13])) / 10.0f;

                    waterByte = recievedData[14];
                    mBluetoothLeApi.send_acknowledgement(recievedData);

                } else if ((recievedData[3] & 0xFF) == 0x02) {

                    rawWaterArray[0] = (BleUtilities.convertByteToInt(waterByte) * 256 + BleUtilities.convertByteToInt(recievedData[4])) / 10.0f;
                    rawMuscleArray[0] = (BleUtilities.convertByteToInt(recievedData[5]) * 256 + BleUtilities.convertByteToInt(recievedData[6])) / 10.0f;
                    rawBoneMassArray[0] = (BleUtilities.convertByteToInt(recievedData[7]) * 256 + BleUtilities.convertByteToInt(recievedData[8])) / 20.0f;

                    rawBmrArray[0] = (BleUtilities.convertByteToInt(recievedData[9]) * 256) + BleUtilities.convertByteToInt(recievedData[10]);
                    rawAmrArray[0] = (BleUtilities.convertByteToInt(recievedData[11]) * 256) + BleUtilities.convertByteToInt(recievedData[12]);

                    rawBmiArray[0] = (float) (BleUtilities.convertByteToInt(recievedData[13]) * 256 + BleUtilities.convertByteToInt(recievedData[14])) / 10.0f;
                    mBluetoothLeApi.send_acknowledgement(recievedData);

                    // Reports slot 0 once part 2 has filled the second-half fields and been
                    // acknowledged.
                    if (mBleScaleCallbacks != null) {
                        long finalTimeStamp = BleUtilities.getTimeStampInMilliSeconds(rawTimeStampArray[0]);

                        mBleScaleCallbacks.didAssignMeasurementFromtimeStamp(mBluetoothGatt.getDevice().getName(), finalTimeStamp, rawWeightArray[0], rawImpedanceArray[0], rawBmiArray[0], rawBodyFatArray[0], rawWaterArray[0], rawMuscleArray[0], rawBoneMassArray[0], rawBmrArray[0], rawAmrArray[0]);
                    }
                }


            } else if ((recievedData[1] & 0xFF) == 0x58) {
                // Live weight is decoded as in parseData and acknowledged inline after the
                // callback.
                boolean mIntStabilizedWeight = (recievedData[2] != 0x01);

                double mIntWeight = (BleUtilities.convertBytesToInt(new byte[]{0x00, 0x00, recievedData[3], recievedData[4]})) / 20.0;
                Log.d(TAG, "Weight->" + mIntWeight);
                if (mBleScaleCallbacks != null) {
                    mBleScaleCallbacks.didGetLiveWeight(mBluetoothGatt.getDevice().getName(), mIntWeight, mIntStabilizedWeight);
                }
                //intermediate resposne to send ack to scale
                mBluetoothLeApi.send_acknowledgement(recievedData);
            }
        }
    }

}
