/*
 * Decodes glucose measurement and glucose context payloads into values stored on a shared
 * BluetoothLeApi instance. parseGlucoseMeasurementData reads a flag byte, a sequence number, a
 * timestamp, an optional time offset and a packed glucose value. It fills both the mg/dL and
 * mmol/L fields and stores a GlucoseMeasurements object under its sequence number.
 * parseGlucoseMeasurementContextData reads the sequence number from the same position and stores
 * only a meal-timing code under that key in a separate map, so the two results can be matched by
 * sequence number. Each method catches any exception, logs it and stores nothing.
 */
package com.dalnenor.bleapi;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import com.dalnenor.bleapi.enums.GlucoseMealTiming;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlucoseUtilities {

	/**
	 * Owner of the collections that both parsers write into, supplied once through the
	 * constructor.
	 */
	private BluetoothLeApi mBluetoothLeApi;
	private static final String	TAG = "GlucoseUtilities";
	private final Logger log = LoggerFactory.getLogger("api_log");

	public GlucoseUtilities(BluetoothLeApi bluetoothLeApi) {
		mBluetoothLeApi = bluetoothLeApi;
	}

	/**
	 * Method to parse Glucose data
	 * @param gatt
	 * @param data
	 */
	public void parseGlucoseMeasurementData(BluetoothGatt gatt, byte[] data, String deviceSerialNo){
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			GlucoseMeasurements glucoseMeasurements=new GlucoseMeasurements();

			byte[] lByteArr = new byte[4];
			lByteArr[0] = 0; lByteArr[1] = 0; lByteArr[2] = 0; lByteArr[3] = 0;
			// Starts as mmol/L and becomes mg/dL only when flag bit 2 is clear, so the unit branch
			// below always takes one of its two arms.
			String glucosUnit = "mmol/L";
			// An empty array throws here, and the exception is only logged.
			byte flagbyte = data[0];

			boolean bEnabled = false;
			boolean cEnabled = false;
			boolean contextInfoFollows = false;
			// parsing value
			for(int k = 0 ; k < 8 ; k ++) {
				// Tests one bit per pass: bit 0 means a time offset is present, bit 1 sets
				// cEnabled, a clear bit 2 selects mg/dL and bit 4 marks following context data.
				// Example: flag 0x11 sets bits 0 and 4 with bit 2 clear, which gives an offset,
				// mg/dL and context data.
				int f = (int) (flagbyte & (1L << k));
				if(f != 0 && k == 0) {
					bEnabled = true;
				}
				if(f != 0 && k == 1) {
					cEnabled = true;
				}
				if(f == 0 && k == 2){
					glucosUnit = "mg/dL";
				}
				if(f != 0 && k == 4) {
					contextInfoFollows = true;
				}
			}
			// gett sequence number
			lByteArr[2] = data[2]; lByteArr[3] = data[1];
			glucoseMeasurements.setContextInformationFollows(contextInfoFollows);
			// Bytes 1 and 2 fill the last two slots with byte 2 first; the year and the time
			// offset below use the same slot order.
			int sNumber = BleUtilities.convertBytesToInt(lByteArr);
			glucoseMeasurements.setSequenceNumber(sNumber);

			// get date
			lByteArr[0] = 0;
			lByteArr[1] = 0;
			lByteArr[2] = data[4];
			lByteArr[3] = data[3];

			// The year comes from bytes 3 and 4, and month through second come from bytes 5 to 9,
			// one byte each.
			int year = BleUtilities.convertBytesToInt(lByteArr);
			int month = BleUtilities.convertByteToInt(data[5]);
			int  date = BleUtilities.convertByteToInt(data[6]);
			int  hour = BleUtilities.convertByteToInt(data[7]);
			int  min = BleUtilities.convertByteToInt(data[8]);
			int  sec = BleUtilities.convertByteToInt(data[9]);
			// Builds text from unpadded numbers, which the pattern still parses. The lenient
			// default formatter rolls an out-of-range month or day into a neighbouring period
			// rather than rejecting it. The default time zone applies.
			Date measurementDate = format.parse(year + "-" +month + "-" +date + " " +hour + ":" + min + ":" + sec);

			glucoseMeasurements.setMeasurementDate(measurementDate);
			glucoseMeasurements.setMeasurementTimeWithDate(measurementDate);

			byte [] timeOffset = new byte [4];
			timeOffset[0]=0;timeOffset[1]=0;timeOffset[2]=0;timeOffset[3]=0;
			int _sugardataIndx = 0;
			// Packets with the time offset flag carry a two-byte time offset at 10-11, which moves the
			// value to index 12. The offset (signed minutes) is added to the measurement date, the one
			// Date both date fields hold.
			if(bEnabled){

				if(bEnabled){
					timeOffset[2] = data[11];
					timeOffset[3] = data[10];
					// The (short) cast makes the offset signed: a raw 0xFFFF becomes -1 and moves
					// the date back 60000 ms.
					measurementDate.setTime(measurementDate.getTime() + (short) BleUtilities.convertBytesToInt(timeOffset) * 60000L);
				}
				_sugardataIndx = 12;
			}else{
				_sugardataIndx = 10;
			}

			// sugar value: low nibble of the following byte (sign extended) and the byte at the index
			byte[] sugarBytes = new byte[4];
			sugarBytes[0] = 0; sugarBytes[1] = 0; sugarBytes[2] = 0; sugarBytes[3] = 0;
			// Shifting left then right sign-extends the low nibble: 0x03 stays 0x03, while 0x0F
			// becomes 0xF0 and then -1.
			sugarBytes[2] = (byte) (data[_sugardataIndx + 1] << 4);
			sugarBytes[2] = (byte) (sugarBytes[2] >> 4);
			sugarBytes[3] = data[_sugardataIndx];
			// The glucose byte sits in the last slot with the sign-extended nibble just before it.
			float sugerLevel1 = BleUtilities.convertBytesToInt(sugarBytes);

			if(glucosUnit.equals("mg/dL")) {
				glucoseMeasurements.setSugarLevelMgDL(sugerLevel1);
				double sugerLevel12 = BleUtilities.convertMgdlToMmol(glucoseMeasurements.getSugarLevelMgDL());
				// The mg/dL value is kept as read, and the mmol/L value is rounded to one decimal:
				// a converted 5.55 becomes 56 and then 5.6.
				glucoseMeasurements.setSugarLevelMMOLL(Math.round( sugerLevel12 * 10.0) / 10.0);
			}else if(glucosUnit.equals("mmol/L")){
				// The raw value is read as tenths of mmol/L: a raw 55 gives 55.0, rounds to 55 and
				// becomes 5.5.
				glucoseMeasurements.setSugarLevelMMOLL(Math.round(sugerLevel1 / 10.0F * 10.0F) / 10.0);
				glucoseMeasurements.setSugarLevelMgDL(BleUtilities.convertMmolToMgdl(glucoseMeasurements.getSugarLevelMMOLL()));
			}

			if(cEnabled) {
				data[_sugardataIndx + 1] = (byte) (data[_sugardataIndx + 1] << 4);
				BleUtilities.convertByteToInt((byte) (data[_sugardataIndx + 1] >> 4));
			}

			int HP = data.length;

			glucoseMeasurements.setSerialNumber(deviceSerialNo);
			Log.d(TAG, String.format("SequenceNumber: %d, Date: %s, GlucoseUnit:%s, SugerLevel(mgdL): %d, SugerLevel(mmol/L): %.5f",
					glucoseMeasurements.getSequenceNumber(),format.format(measurementDate), glucosUnit,
					(int)glucoseMeasurements.getSugarLevelMgDL(),glucoseMeasurements.getSugarLevelMMOLL()));
			// Keyed by the sequence number, the same key parseGlucoseMeasurementContextData uses
			// for its marking.
			mBluetoothLeApi.glucoseMeasurementsList.put(sNumber, glucoseMeasurements);

		}catch (Exception exception){
			Log.d(TAG, "Error parsing Glucose data", exception);
			log.debug("Error parsing Glucose data", exception);
		}
	}

	/**
	 * Method to parse Glucose Context data
	 * @param gatt
	 * @param data
	 */
	public void parseGlucoseMeasurementContextData( BluetoothGatt gatt, byte[] data){
		try {
			//setting for get seq num
			byte [] lByteArr = new byte [4];
			lByteArr[0] = 0; lByteArr[1] = 0; lByteArr[2] = 0; lByteArr[3] = 0;


			int count = 0 ;
			byte flagbyte = data[0];

			boolean dEnabled = false;
			boolean bEnabled = false;
			boolean eEnabled = false;
			// Bit 0 means 3 bytes to skip, bit 1 means a meal byte is present, and bit 7 means 1
			// more byte to skip.
			for(int k = 0 ; k < 8 ; k ++) {
				int f = (int) (flagbyte & (1L << k));
				if(f != 0 && k == 0) {
					bEnabled = true;
				}
				if(f != 0 && k == 1) {
					dEnabled = true;
				}
				if(f != 0 && k == 7) {
					eEnabled = true;
				}
			}

			lByteArr[2] = data[2];lByteArr[3] = data[1];
			// The sequence number sits in bytes 1 and 2 and is assembled in the same slot order as
			// in the measurement parser.
			int sNumber = BleUtilities.convertBytesToInt(lByteArr);

			if(eEnabled){
				count = count + 1;
			}
			if(bEnabled){
				// Only the sum of the skips matters. Example: flag 0x83 gives a count of 4, so the
				// meal byte is read at data[7].
				count = count + 3; // skip these bytes, they are not read
			}
			int Marking = 0;
			if(dEnabled){
				int byteMarking = BleUtilities.convertByteToInt(data[3+count]);

				// Only the values 0, 1, 2 and 4 are mapped; any other value leaves Marking at 0.
				if(byteMarking == 0){
					Marking = GlucoseMealTiming.NONE.getMealTiming();
				}
				if(byteMarking == 1){
					Marking = GlucoseMealTiming.PRE.getMealTiming();
				}
				if(byteMarking == 2){
					Marking = GlucoseMealTiming.POST.getMealTiming();
				}
				if(byteMarking == 4){
					Marking = GlucoseMealTiming.GENERAL_MARK.getMealTiming();
				}


			}
			Log.d(TAG, String.format("SequenceNumber : %d, Marking: %d", sNumber, Marking));
			// A marking is stored even when flag bit 1 is clear, with the value 0.
			mBluetoothLeApi.glucoseMeasurementContextMap.put(sNumber, Marking);
		}catch (Exception excetion){
			Log.d(TAG, "Error parsing Glucose data", excetion);
			log.debug("Error parsing Glucose data", excetion);
		}
	}
}
