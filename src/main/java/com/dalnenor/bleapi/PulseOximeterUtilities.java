/*
 * Turns a pulse oximeter byte buffer into POMeasurements records, one for each complete 24-byte
 * block. getModelData cuts the buffer into blocks held in listByteArr. addChunkByteToArray then
 * decodes the first block, removes it and calls itself for the next one until the list is empty.
 * Each block yields start and end timestamps as zero-padded text, plus SpO2 and pulse maximum,
 * minimum and average. Records are appended to the dataArray field, which nothing here clears, so
 * records from earlier calls stay in the returned list.
 */
package com.dalnenor.bleapi;

import android.util.Log;

import com.dalnenor.bleapi.enums.POMeasurements;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/*
 * Utilities to parse Pulse Oximeter byte array data to POMeasurements
 */
public class PulseOximeterUtilities {
    /**
     * Every call returns this same list instance.
     */
    ArrayList<POMeasurements> dataArray=new ArrayList<>();
    /**
     * Replaced by each getModelData call and consumed from the front by addChunkByteToArray.
     */
    ArrayList<byte[]> listByteArr=null;

    public ArrayList<POMeasurements> getModelData(byte[] bMyByteArr) {
        listByteArr=new ArrayList<>();
        byte[] copy = null;
        int dataLength = bMyByteArr.length;
        copy = new byte[dataLength];
        System.arraycopy(bMyByteArr, 0, copy, 0, dataLength);
        // Steps by 24 and skips a remainder shorter than 24. Example: 50 bytes give blocks at 0
        // and 24, and the last 2 bytes are dropped.
        for (int i = 0; i < dataLength; i=i+24 )
        {

            Log.e("datalength","datalength => "+dataLength+" chuncksize => " + i);
            if ((dataLength-i)>=24) {
                Log.e("InsideAddChunk" , "InsideAddChunk" );
                byte[] info_data = new byte[24];
                System.arraycopy(copy, i, info_data, 0, info_data.length);
                listByteArr.add(info_data);
            }
        }
        Log.e("SIZE OF TOTAL>>",listByteArr.size()+"");
        if(listByteArr.size()>0){
            // Only the first block is passed here; the recursion reaches the rest.
            return addChunkByteToArray(listByteArr.get(0));
        }else{
            // An input under 24 bytes adds nothing and returns dataArray unchanged.
            return dataArray;
        }
    }

    /**
     * Decodes one 24-byte block. It needs listByteArr to be non-null and chunk to be its element
     * 0, because that element is removed before recursing. Recursion depth grows with the number
     * of blocks. Only bytes 2 to 13 and 17 to 22 are read.
     */
    public ArrayList<POMeasurements> addChunkByteToArray(byte[] chunk) {
        POMeasurements poMeasurements=new POMeasurements();

        // The year byte is stored as an offset from 2000, and bytes 3 to 7 give month, day, hour,
        // minute and second.
        int startYear = BleUtilities.convertByteToInt(chunk[2]) + 2000;
        Log.e("Year :", " byte " + chunk[2] + " Original  " + startYear);

        int startMonth = BleUtilities.convertByteToInt(chunk[3]);
        Log.e("Month :", " byte " + chunk[3] + " Original  " + startMonth);

        int startDate = BleUtilities.convertByteToInt(chunk[4]);
        Log.e("Start Day :", " byte " + chunk[4] + " Original  " + BleUtilities.convertByteToInt(chunk[4]));

        int startHour = BleUtilities.convertByteToInt(chunk[5]);
        Log.e("Start Hour :", " byte " + chunk[5] + " Original  " + BleUtilities.convertByteToInt(chunk[5]));

        int startMinutes = BleUtilities.convertByteToInt(chunk[6]);
        Log.e("Start Minutes :", " byte " + chunk[6] + " Original  " + BleUtilities.convertByteToInt(chunk[6]));

        int startSeconds = BleUtilities.convertByteToInt(chunk[7]);
        Log.e("Start Seconds :", " byte " + chunk[7] + " Original  " + BleUtilities.convertByteToInt(chunk[7]));

        // The end timestamp in bytes 8 to 13 uses the same layout as the start timestamp.
        int endYear = BleUtilities.convertByteToInt(chunk[8]) + 2000;
        Log.e("End Year :", " byte " + chunk[8] + " Original  " + endYear);

        int endMonth = BleUtilities.convertByteToInt(chunk[9]);
        Log.e("End Month :", " byte " + chunk[9] + " Original  " + BleUtilities.convertByteToInt(chunk[9]));

        int endDate = BleUtilities.convertByteToInt(chunk[10]);
        Log.e("End Day :", " byte " + chunk[10] + " Original  " + BleUtilities.convertByteToInt(chunk[10]));

        int endHour = BleUtilities.convertByteToInt(chunk[11]);
        Log.e("End Hour :", " byte " + chunk[11] + " Original  " + BleUtilities.convertByteToInt(chunk[11]));

        int endMinutes = BleUtilities.convertByteToInt(chunk[12]);
        Log.e("End Minutes :", " byte " + chunk[12] + " Original  " + BleUtilities.convertByteToInt(chunk[12]));

        int endSeconds = BleUtilities.convertByteToInt(chunk[13]);
        Log.e("End Seconds :", " byte " + chunk[13] + " Original  " + BleUtilities.convertByteToInt(chunk[13]));


        // Bytes 17 to 19 hold SpO2 maximum, minimum and average, and bytes 20 to 22 hold pulse
        // maximum, minimum and average.
        poMeasurements.setSPO2MaxVal(BleUtilities.convertByteToInt(chunk[17]));
        Log.e("Sp02 Max :", " byte " + chunk[17] + " Original  " + BleUtilities.convertByteToInt(chunk[17]));

        poMeasurements.setSPO2MinVal(BleUtilities.convertByteToInt(chunk[18]));
        Log.e("SpO2 Min :", " byte " + chunk[18] + " Original  " + BleUtilities.convertByteToInt(chunk[18]));

        poMeasurements.setSPO2AvgVal(BleUtilities.convertByteToInt(chunk[19]));
        Log.e("Sp02 Avg :", " byte " + chunk[19] + " Original  " + BleUtilities.convertByteToInt(chunk[19]));

        poMeasurements.setPulseMaxVal(BleUtilities.convertByteToInt(chunk[20]));
        Log.e("PRMax val :", " byte " + chunk[20] + " Original  " + BleUtilities.convertByteToInt(chunk[20]));

        poMeasurements.setPulseMinVal(BleUtilities.convertByteToInt(chunk[21]));
        Log.e("Pr min val :", " byte " + chunk[21] + " Original  " + BleUtilities.convertByteToInt(chunk[21]));

        poMeasurements.setPulseAvgVal(BleUtilities.convertByteToInt(chunk[22]));
        Log.e("Pr avg :", " byte " + chunk[22] + " Original  " + BleUtilities.convertByteToInt(chunk[22]));


        // Full start timestamp with two-digit fields, so month 3 and minute 7 appear as 03 and 07.
        String stTime = "" + getDigitWithPrefixZero(startYear) +"-"+ getDigitWithPrefixZero(startMonth) + "-" + getDigitWithPrefixZero(startDate) +" "+ getDigitWithPrefixZero(startHour) + ":" +
                getDigitWithPrefixZero(startMinutes) + ":" + getDigitWithPrefixZero(startSeconds);

        // The start day alone, with its time fixed at midnight.
        String stDate = "" + getDigitWithPrefixZero(startYear) + "-" + getDigitWithPrefixZero(startMonth) + "-" + getDigitWithPrefixZero(startDate) + " 00:00:00";
        poMeasurements.setStartDate(stDate);
        poMeasurements.setStartTime(stTime);

        String enDate = "" + getDigitWithPrefixZero(endYear) + "-" + getDigitWithPrefixZero(endMonth) + "-" + getDigitWithPrefixZero(endDate) + " 00:00:00";
        String enTime = "" + getDigitWithPrefixZero(endYear) +"-"+getDigitWithPrefixZero(endMonth) + "-" + getDigitWithPrefixZero(endDate)+" "+ getDigitWithPrefixZero(endHour) + ":" +
                getDigitWithPrefixZero(endMinutes) + ":" + getDigitWithPrefixZero(endSeconds);
        poMeasurements.setEndDate(enDate);
        poMeasurements.setEndTime(enTime);
        poMeasurements.setComment("");
        poMeasurements.setIncludeInGraph(true);
        poMeasurements.setIsAddedManually(false);
        poMeasurements.setIsUpdatedManually(false);
        // One Date feeds both the created and global fields, so they carry identical text.
        Date dtCurrentTime =new Date();
        poMeasurements.setCreatedDate(getDateFromString(dtCurrentTime));
        poMeasurements.setGlobalTime(getDateFromString(dtCurrentTime));
        poMeasurements.setRevision(0);
        poMeasurements.setIsDeleted(false);
        poMeasurements.setUpdatedSource("");
        poMeasurements.setDeviceClientRelationshipSource("");
        // Removing before recursing makes get(0) return the next block. The recursive result is
        // ignored because it is this same dataArray.
        listByteArr.remove(0);
        dataArray.add(poMeasurements);
        if(listByteArr.size()>0){
            addChunkByteToArray(listByteArr.get(0));
        }

        return dataArray;

    }


    /**
     * A null input returns null. Otherwise the date is formatted with the default locale and time
     * zone.
     */
    public String getDateFromString(Date dtDate) {
        String dateB = null;
        if (dtDate != null) {
            try {
                dateB = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dtDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dateB;
    }

    public String getDateFromString(String stDate) {
        String dateB = null;
        // A null or empty input returns null without formatting.
        if (stDate != null && !stDate.equalsIgnoreCase("")) {
            try {
                dateB = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(stDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dateB;
    }

    /**
     * Values below 10 get a leading zero: 7 gives 07 and 12 gives 12, and years are never padded.
     */
    public String getDigitWithPrefixZero(int _dataDigit) {
        String _tempStringDigit = "";
        if (_dataDigit < 10) {
            _tempStringDigit = "0" + _dataDigit;
        } else {
            _tempStringDigit = String.valueOf(_dataDigit);
        }

        return _tempStringDigit;
    }
}
