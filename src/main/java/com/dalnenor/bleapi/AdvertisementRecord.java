/*
 * Splits a BLE scan record into its length-type-data structures and pulls the scale's
 * pairing-state byte out of the first usable manufacturer-specific structure. parseScanRecord
 * builds the list that getAdvertisementByte then searches.
 */
package com.dalnenor.bleapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One AD structure of a BLE advertisement (length, type, data), as the scan record carries them.
 */
public class AdvertisementRecord {

    public static final int TYPE_COMPLETE_LOCAL_NAME = 0x09;
    public static final int TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    /**
     * This is the length byte as received. It counts the type byte plus the data, so for parsed
     * records data.length is always length - 1.
     */
    private final int length;
    private final int type;
    private final byte[] data;

    public AdvertisementRecord(int length, int type, byte[] data) {
        this.length = length;
        this.type = type;
        this.data = data;
    }

    public int getLength() {
        return length;
    }

    public int getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Splits raw scan record bytes into their AD structures; stops at the first zero length or at
     * a structure running past the end.
     */
    public static List<AdvertisementRecord> parseScanRecord(byte[] scanRecord) {
        List<AdvertisementRecord> records = new ArrayList<>();
        if (scanRecord == null) {
            return records;
        }
        int index = 0;
        while (index < scanRecord.length) {
            // Example: bytes 03 FF 41 42 at index 0 give length 3, type 0xFF and data 41 42
            // (copyOfRange 2..4), and the next structure starts at index 4. The break needs
            // scanRecord.length above index + length, so the structure's last byte lies inside the
            // array.
            int length = scanRecord[index] & 0xFF;
            if (length == 0 || index + length >= scanRecord.length) {
                break;
            }
            int type = scanRecord[index + 1] & 0xFF;
            byte[] data = Arrays.copyOfRange(scanRecord, index + 2, index + 1 + length);
            records.add(new AdvertisementRecord(length, type, data));
            index += length + 1;
        }
        return records;
    }

    /**
     * The pairing-state byte of a scale: the first two characters of its manufacturer data read as
     * a hex pair (see ScaleUtilities.getAdvertisementByte); 0 when there is none.
     */
    public static byte getAdvertisementByte(List<AdvertisementRecord> records) {
        if (records != null) {
            for (AdvertisementRecord record : records) {
                // Only the first manufacturer-specific structure with at least two data bytes is
                // used; any later ones are ignored.
                if (record.type == TYPE_MANUFACTURER_SPECIFIC_DATA && record.data.length >= 2) {
                    return ScaleUtilities.getAdvertisementByte((char) record.data[0], (char) record.data[1]);
                }
            }
        }
        return 0;
    }
}
