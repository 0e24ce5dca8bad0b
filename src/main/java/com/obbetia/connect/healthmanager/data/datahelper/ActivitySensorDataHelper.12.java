package com.obbetia.connect.healthmanager.data.datahelper;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import java.util.ArrayList;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivitySensorDataHelper
{
  private static final String TAG;
  private final Logger log = LoggerFactory.getLogger(ActivitySensorDataHelper.class);
  // get ActivitySensorMeasurement data list by measurementDateTime
  public ArrayList<ASMeasurement> getActivityMeasurmentListByMeasurementDate(int asMeasurementID, String measurementDate, int setLimit)
  {
    SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
    ArrayList<ASMeasurement> asmeasurementArr = new ArrayList<ASMeasurement>();
    try {
      String tableName = "ASMeasurements";
      String[] columns = {"ASMeasurementID", "UserId", "MeasurementDate", "DailyCalConsumption", "FatBurntGram", "FatBurntOunce", "SmileLevel", "TotalDuration", "TotalNormalDuration", "TotalIntensiveDuration", "TotalSteps", "TotalStepsWalked",
          "TotalStepsRun", "TotalDistanceKm", "TotalNormalDistanceKm", "TotalIntensiveDistanceKm", "TotalDistanceMiles", "TotalNormalDistanceMiles", "TotalIntensiveDistanceMiles", "StrideWalkCm", "StrideRunCm", "DeviceId", "BMR",
          "Goal", "GoalUnit", "CreatedDate", "UpdatedDate", "Revision", "DeletedDate", "IsDeleted", "GlobalTime", "Source", "UpdatedSource", "CalorieGoal", "IsPartiallyTransferData"};

      String filter = "";
      String[] filterArgs = null;
      // Without a date, the list is only bounded by setLimit and the excluded ID, not by time.
      if (measurementDate != null && !TextUtils.isEmpty(measurementDate)) {
        // The date is bound as a query argument, but the user ID and excluded measurement ID are
        // built into the SQL text as numbers.
        filter = "UserId = " + Constants.USER_ID + " AND ASMeasurementID != " + asMeasurementID + " AND ifnull(IsDeleted,0) = 0 AND" + " MeasurementDate <= ?";
        filterArgs = new String[] { measurementDate };
      } else {
        filter = "UserId = " + Constants.USER_ID + " AND ASMeasurementID != " + asMeasurementID + " AND ifnull(IsDeleted,0) = 0";
      }
      // MeasurementDate is sorted as text, so "latest first" relies on the stored dates sharing
      // one zero-padded year-first format; setLimit caps the rows returned.
      Cursor cursor = database.query(tableName, columns, filter, filterArgs, null, null, "MeasurementDate DESC", String.valueOf(setLimit));

      if (cursor != null && cursor.getCount() > 0) {
        while (cursor.moveToNext()) {
          ASMeasurement ASMeasurementsDO = new ASMeasurement();
          ASMeasurementsDO.setASMeasurementId(cursor.getInt(cursor.getColumnIndex(columns[0])));
          ASMeasurementsDO.setUserId(cursor.getInt(cursor.getColumnIndex(columns[1])));
          ASMeasurementsDO.setMeasurementDate(cursor.getString(cursor.getColumnIndex(columns[2])));
          // The timestamp is parsed from the same text as MeasurementDate, so it must use the
          // dash-separated year-month-day hour-minute-second form; a failed parse throws, and the
          // list is then returned with only the rows read so far.
          ASMeasurementsDO.setMeasurementTimeStamp(Constants.getDateStringToDateFormationParse(cursor.getString(cursor.getColumnIndex(columns[2])), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false).getTime());
          ASMeasurementsDO.setDailyCalConsumption(cursor.getDouble(cursor.getColumnIndex(columns[3])));
          ASMeasurementsDO.setFatBurntGram(cursor.getInt(cursor.getColumnIndex(columns[4])));
          ASMeasurementsDO.setFatBurntOunce(cursor.getInt(cursor.getColumnIndex(columns[5])));
          ASMeasurementsDO.setSmileLevel(cursor.getInt(cursor.getColumnIndex(columns[6])));
          ASMeasurementsDO.setTotalDuration(cursor.getInt(cursor.getColumnIndex(columns[7])));
          ASMeasurementsDO.setTotalNormalDuration(cursor.getInt(cursor.getColumnIndex(columns[8])));
          ASMeasurementsDO.setTotalIntensiveDuration(cursor.getInt(cursor.getColumnIndex(columns[9])));
          ASMeasurementsDO.setTotalSteps(cursor.getInt(cursor.getColumnIndex(columns[10])));
          ASMeasurementsDO.setTotalStepsWalked(cursor.getInt(cursor.getColumnIndex(columns[11])));
          ASMeasurementsDO.setTotalStepsRun(cursor.getInt(cursor.getColumnIndex(columns[12])));
          ASMeasurementsDO.setTotalDistanceKm(cursor.getDouble(cursor.getColumnIndex(columns[13])));
          ASMeasurementsDO.setTotalNormalDistanceKm(cursor.getInt(cursor.getColumnIndex(columns[14])));
          ASMeasurementsDO.setTotalIntensiveDistanceKm(cursor.getInt(cursor.getColumnIndex(columns[15])));
          ASMeasurementsDO.setTotalDistanceMiles(cursor.getDouble(cursor.getColumnIndex(columns[16])));
          ASMeasurementsDO.setTotalNormalDistanceMiles(cursor.getInt(cursor.getColumnIndex(columns[17])));
          ASMeasurementsDO.setTotalIntensiveDistanceMiles(cursor.getInt(cursor.getColumnIndex(columns[18])));
          ASMeasurementsDO.setStrideWalkCm(cursor.getInt(cursor.getColumnIndex(columns[19])));
          ASMeasurementsDO.setStrideRunCm(cursor.getInt(cursor.getColumnIndex(columns[20])));
          ASMeasurementsDO.setDeviceId(cursor.getInt(cursor.getColumnIndex(columns[21])));
          ASMeasurementsDO.setBMR(cursor.getInt(cursor.getColumnIndex(columns[22])));
          ASMeasurementsDO.setGoal(cursor.getInt(cursor.getColumnIndex(columns[23])));
          ASMeasurementsDO.setGoalUnit(cursor.getInt(cursor.getColumnIndex(columns[24])));
          // Created, updated, deleted and global-time dates are only set when the column is
          // non-null, so the object keeps its own default otherwise.
          if (cursor.getString(cursor.getColumnIndex(columns[25])) != null) ASMeasurementsDO.setCreatedDate(cursor.getString(cursor.getColumnIndex(columns[25])));
          if (cursor.getString(cursor.getColumnIndex(columns[26])) != null) ASMeasurementsDO.setUpdatedDate(cursor.getString(cursor.getColumnIndex(columns[26])));
          ASMeasurementsDO.setRevision(cursor.getInt(cursor.getColumnIndex(columns[27])));
          if (cursor.getString(cursor.getColumnIndex(columns[28])) != null) ASMeasurementsDO.setDeletedDate(cursor.getString(cursor.getColumnIndex(columns[28])));
          // Only the value 1 counts as true; null reads as 0 and any other number reads as false.
          ASMeasurementsDO.setIsDeleted(cursor.getInt(cursor.getColumnIndex(columns[29])) == 1 ? true : false);
          if (cursor.getString(cursor.getColumnIndex(columns[30])) != null) ASMeasurementsDO.setGlobalTime(cursor.getString(cursor.getColumnIndex(columns[30])));
          ASMeasurementsDO.setSource(cursor.getString(cursor.getColumnIndex(columns[31])));
          if (cursor.getString(cursor.getColumnIndex(columns[32])) != null) ASMeasurementsDO.setUpdatedSource(cursor.getString(cursor.getColumnIndex(columns[32])));
          ASMeasurementsDO.setCalorieGoal(cursor.getInt(cursor.getColumnIndex(columns[33])));
          ASMeasurementsDO.setIsPartiallyTransferData(cursor.getInt(cursor.getColumnIndex(columns[34])) == 1 ? true : false);
          asmeasurementArr.add(ASMeasurementsDO);
        }
      }
      cursor.close();
    } catch (Exception e) {
      Log.e(TAG, "getActivityMeasurmentListByMeasurementDate()", e);
      log.error("getActivityMeasurmentListByMeasurementDate() - ", e);
    } finally {
      // Each openDatabase call is paired with exactly one closeDatabase here, so the shared
      // manager's open count stays balanced even when the query throws.
      if (database != null && database.isOpen()) {
        DatabaseManager.getInstance().closeDatabase();
      }
    }
    // On any error the caller gets the rows collected before the failure, possibly an empty list,
    // never null.
    return asmeasurementArr;
  }
  // get measurement list count
  public int getMeasurementsCount() {
    SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
    int count = 0;
    try {
      String query = "SELECT COUNT(*) as count FROM ASMeasurements WHERE UserId = ? AND ifnull(IsDeleted,0) = 0";
      String args[] = new String[] { String.valueOf(Constants.USER_ID) };
      Cursor cursor = database.rawQuery(query, args);

      if (cursor != null && cursor.getCount() > 0) {
        if (cursor.moveToFirst()) {
          count = cursor.getInt(cursor.getColumnIndex("count"));
        }
      }
      if (cursor != null) {
        cursor.close();
      }
    } catch (Exception e) {
      Log.e(TAG, "getMeasurementsCount()", e);
      log.error("getMeasurementsCount() - ", e);
    } finally {
      if (database != null && database.isOpen()) {
        DatabaseManager.getInstance().closeDatabase();
      }
    }
    // Stays 0 when the query fails or finds nothing.
    return count;
  }
  // get last measurement
  public String getLastActivityMeasurementTimestamp() {
    String measurementTimestamp = "";
    final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
    try {
      final String TABLE_NAME = "ASMeasurements";
      final String[] COLUMNS = { "MeasurementDate" };
      // Unlike the other queries, this compares IsDeleted directly, so rows with a null IsDeleted
      // are left out here.
      final String SELECTION = "UserId= ? AND IsDeleted = 0";
      final String[] SELECTION_ARGS = { String.valueOf(Constants.USER_ID) };
      final String ORDER_BY = "MeasurementDate DESC";
      final String LIMIT = "1";
      final String GROUP_BY = null;
      Cursor cursor = database.query(TABLE_NAME, COLUMNS, SELECTION, SELECTION_ARGS, GROUP_BY, null, ORDER_BY, LIMIT);
      if (cursor != null && cursor.getCount() > 0) {
        if (cursor.moveToFirst()) {
          measurementTimestamp = cursor.getString(cursor.getColumnIndex(COLUMNS[0]));
        }
      }
      if (cursor != null) {
        cursor.close();
      }
    } catch (Exception e) {
      Log.e(TAG, "getLastActivityMeasurementTimestamp()", e);
      log.error("getLastActivityMeasurementTimestamp() - ", e);
    } finally {
      if (database != null && database.isOpen()) {
        DatabaseManager.getInstance().closeDatabase();
      }
    }
    return measurementTimestamp;
  }
  // get graph header dates
  public ArrayList<GraphData> getActivityGraphHeaderRanges(int UserId, String Tag) {
    ArrayList<GraphData> arrAciHeader = new ArrayList<>();
    final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
    try {
      final String tableName;
      final String[] columns;
      final String filter;
      final String orderBy;
      if (Tag.equals("Day")) {
        tableName = "ASMeasurementDetails";
        // One row is produced per detail row with no grouping, so the same day can appear many
        // times in the result.
        columns = new String[] { "strfTime('%Y-%m-%d', MeasurementDate)", "date(MeasurementDate)" };
        orderBy = "strfTime('%Y-%m-%d', MeasurementDate)";
      } else if (Tag.equals("Week")) {
        tableName = "ASMeasurementDetails";
        // 'weekday 6' moves forward to the next Saturday, or stays if the day is already Saturday;
        // minus 6 days then gives the Sunday that starts the week. For example, a measurement on
        // Wednesday 2024-01-10 gives a week from 2024-01-07 to 2024-01-13.
        columns = new String[] { "date(MeasurementDate, 'start of day', 'weekday 6', '-6 days')", "date(MeasurementDate, 'start of day', 'weekday 6')", "date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') as Date" };
        orderBy = "date(MeasurementDate, 'start of day', 'weekday 6', '-6 days')";
      } else if (Tag.equals("MONTH")) {
        tableName = "ASMeasurementDetails";
        // Pads the month to two digits and builds the first of that month, for example month 3 of
        // 2024 becomes 2024-03-01.
        columns = new String[] { "strfTime('%m', MeasurementDate)", "strfTime('%Y', MeasurementDate)", "date(strfTime('%Y', MeasurementDate) || '-' || substr('00' || strfTime('%m', MeasurementDate), -2, 2) || '-01') AS Date" };
        orderBy = "Date";
      } else if (Tag.equals("Year")) {
        tableName = "ASMeasurementDetails";
        columns = new String[] { "strfTime('%Y', MeasurementDate)", "date(strfTime('%Y', MeasurementDate) || '-01-01') as Date" };
        orderBy = "strfTime('%Y', MeasurementDate)";
      } else {
        tableName = "";
        columns = null;
        orderBy = "";
      }
      // Keeps only data from the start of the year ten years back, so with a current year of 2024
      // the earliest date kept is 2014-01-01.
      filter = "UserId=" + UserId + " AND strfTime('%Y-%m-%d', MeasurementDate) >= (SELECT date('now', 'start of year', '-10 year'))";
      final Cursor cursor = database.query(tableName, columns, filter, null, null, null, orderBy);
      // The cursor is not null-checked here; a null cursor throws and ends in the catch.
      if (cursor.getCount() > 0) {
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          GraphData rangeDO = new GraphData();
          if (Tag.equals("Day")) {
            rangeDO.setDate(cursor.getString(cursor.getColumnIndex(columns[0])));
          } else if (Tag.equals("Week")) {
            // Week, month and year rows are read by the "Date" alias, so each column list must
            // keep that alias.
            rangeDO.setDate(cursor.getString(cursor.getColumnIndex("Date")));
            rangeDO.setWeekStartDate(cursor.getString(cursor.getColumnIndex(columns[0])));
            rangeDO.setWeekEndDate(cursor.getString(cursor.getColumnIndex(columns[1])));
          } else if (Tag.equals("MONTH")) {
            rangeDO.setDate(cursor.getString(cursor.getColumnIndex("Date")));
            rangeDO.setMonth(cursor.getInt(cursor.getColumnIndex(columns[0])));
            rangeDO.setYear(cursor.getInt(cursor.getColumnIndex(columns[1])));
          } else if (Tag.equals("Year")) {
            rangeDO.setDate(cursor.getString(cursor.getColumnIndex("Date")));
            rangeDO.setYear(cursor.getInt(cursor.getColumnIndex(columns[0])));
          }
          arrAciHeader.add(rangeDO);
          cursor.moveToNext();
        }
      }
      cursor.close();
    } catch (Exception e) {
      Log.e(TAG, "getActivityGraphHeaderRanges()", e);
      log.error("getActivityGraphHeaderRanges() - ", e);
    } finally {
      if (database != null && database.isOpen()) {
        DatabaseManager.getInstance().closeDatabase();
      }
    }
    return arrAciHeader;
  }
  // get latest measurement
  public String selectLastASMeasurementsFordataTransferByUserIdDeviceId(int UserId, int DeviceId) {
    String sDate = "";
    try {
      // The central locale keeps %d producing plain ASCII digits that SQLite can read.
      String query = String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(),"Select * From ASMeasurements where UserId = %d AND ifNull(IsDeleted, 0) = 0  AND DeviceId = %d order by MeasurementDate desc", UserId, DeviceId);
      // The whole sorted table is queried but only the first row is read.
      final Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery(query, null);
      if (cursor != null && cursor.getCount() > 0) {
        if (cursor.moveToFirst()) {
          sDate = cursor.getString(cursor.getColumnIndex("MeasurementDate"));
          sDate = Constants.getDateFormatting(Constants.getDateStringToDateFormationParse(sDate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_yyMMdd_DASH(), false);
        }
      }
      cursor.close();
    } catch (Exception e) {
      Log.e(TAG, "selectLastASMeasurementsFordataTransferByUserIdDeviceId : " + e);
      log.error(TAG+":"+"selectLastASMeasurementsFordataTransferByUserIdDeviceId", e);
    } finally {
      // Closes unconditionally, matching the single openDatabase call above even when rawQuery
      // throws.
      DatabaseManager.getInstance().closeDatabase();
    }
    return sDate;
  }
}
