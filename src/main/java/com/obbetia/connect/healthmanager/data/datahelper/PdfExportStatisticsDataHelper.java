/*
 * Keeps a per-visit-date count of PDF exports in the PdfExportStatistics table and queues each
 * changed row for synchronization. getPdfExportStatistics returns the row for a date or null.
 * insertDayExportCount creates a row with a count of 1, and updateDayExportCount stores one more
 * than the count of the object passed in, so that object should first be read for the same date.
 * Both writers pass the affected row id to insertIntoSyncQ on the still-open connection. Each
 * public method opens the database through the DatabaseManager singleton, releases it in finally,
 * and logs errors instead of throwing them.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.obbetia.connect.healthmanager.core.json.PdfExportStatistics;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.obbetia.connect.healthmanager.helperclasses.Constants;

import java.util.Date;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfExportStatisticsDataHelper {

    private final Logger log = LoggerFactory.getLogger(PdfExportStatisticsDataHelper.class);
    private final String TAG = PdfExportStatisticsDataHelper.class.getSimpleName();
    /**
     * Used only by insertIntoSyncQ, which needs it to turn a row into JSON.
     */
    private Context context;

    public PdfExportStatisticsDataHelper(Context context) {
        this.context = context;
    }

    public PdfExportStatistics getPdfExportStatistics(Date visitDate) {
        Cursor cursor = null;
        SQLiteDatabase sqLiteDatabase = null;
        PdfExportStatistics pdfExportStatistics = null;
        try {
            sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
            // The date is formatted as the dash-separated year-month-day text and quoted into the
            // where clause, so rows match on stored text; VisitDate must be written with the same
            // formatter, as both writers here do.
            cursor = sqLiteDatabase.query("PdfExportStatistics",
                    new String[]{"VisitDate", "TotalCount", "Id"},
                    String.format(Constants.FORMATTER_HELPER.getCentralLocale(), "%s = '%s'",
                            "VisitDate", Constants.FORMATTER_HELPER.getDfymdDash().format(visitDate)),
                    null, null, null, null, null);
            // Only the first matching row is read. An empty result leaves the method returning
            // null.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                pdfExportStatistics = new PdfExportStatistics();
                pdfExportStatistics.setVisitDate(cursor.getString(cursor.getColumnIndex("VisitDate")));
                pdfExportStatistics.setTotalCount(cursor.getInt(cursor.getColumnIndex("TotalCount")));
                pdfExportStatistics.setId(cursor.getInt(cursor.getColumnIndex("Id")));
            }
        } catch (Exception ex) {
            // A failure also returns null, which looks the same to the caller as a date with no
            // row.
            log.error(TAG + " getPdfExportStatistics - error:" + ex.getMessage() + ", " + ex.getCause());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return pdfExportStatistics;
    }

    public void updateDayExportCount(PdfExportStatistics pdfExportStatistics, int accountId, Date visitDate) {
        SQLiteDatabase sqLiteDatabase = null;
        try {
            sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
            ContentValues values = new ContentValues();
            // The new count comes from the passed object, not from a fresh read: a fetched
            // TotalCount of 4 is stored as 5.
            int newCount = pdfExportStatistics.getTotalCount() + 1;
            values.put("TotalCount", newCount);
            values.put("VisitDate", Constants.FORMATTER_HELPER.getDfymdDash().format(visitDate));
            Date currdate = new Date();
            // Only GlobalTime is refreshed on update; CreatedDate keeps the value set at insert.
            values.put("GlobalTime", Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().format(currdate));
            // update returns the number of rows changed by the same quoted-date match used in the
            // read.
            int update = sqLiteDatabase.update("PdfExportStatistics", values,
                    String.format(Constants.FORMATTER_HELPER.getCentralLocale(), "%s = '%s'",
                            "VisitDate", Constants.FORMATTER_HELPER.getDfymdDash().format(visitDate)),
                    null);
            if (update > 0) {
                // The sync entry uses the id carried by the passed object rather than one read
                // back from the updated row.
                insertIntoSyncQ(sqLiteDatabase, accountId, pdfExportStatistics.getId());
            } else {
                // Zero rows changed means no row had that date; no insert is attempted as a
                // fallback.
                log.info(TAG + " updateDayExportCount - unable to update record in DB" + " - visitDate:" + visitDate.toString());
            }
        } catch (Exception ex) {
            log.error(TAG + " updateDayExportCount - error:" + ex.getMessage() + ", " + ex.getCause());
        } finally {
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    public void insertDayExportCount(int accountId, Date visitDate) {
        SQLiteDatabase sqLiteDatabase = null;
        try {
            sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
            ContentValues values = new ContentValues();
            values.put("TotalCount", 1);
            values.put("VisitDate", Constants.FORMATTER_HELPER.getDfymdDash().format(visitDate));
            Date currdate = new Date();
            values.put("CreatedDate", Constants.FORMATTER_HELPER.getDfymdhmsDash().format(currdate));
            values.put("GlobalTime", Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().format(currdate));
            // insert returns the new row id, or -1 on failure, so the check separates the two; the
            // id is narrowed to int for the queue.
            long insertedId = sqLiteDatabase.insert("PdfExportStatistics", null, values);
            if (insertedId > 0) {
                // The open connection is handed over so the queue insert runs before finally
                // releases the database.
                insertIntoSyncQ(sqLiteDatabase, accountId, (int) insertedId);
            } else {
                log.info(TAG + " insertDayExportCount - unable to insert record in DB" + " - userId:" + accountId + ", visitDate:" + visitDate.toString());
            }
        } catch (Exception ex) {
            log.error(TAG + " insertDayExportCount - error:" + ex.getMessage() + ", " + ex.getCause());
        } finally {
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    // Queues the record for synchronization; only done for cloud or guest users
    public void insertIntoSyncQ(SQLiteDatabase db, int accountId, int recordId) {
        // These flags come from the core util Constants, not the helperclasses Constants imported
        // above.
        if (com.obbetia.connect.healthmanager.core.util.Constants.IS_CLOUD
                || com.obbetia.connect.healthmanager.core.util.Constants.IS_GUEST) {
            Cursor cursor = null;
            try {
                // All columns are selected so the queued JSON holds the whole row, including the
                // GlobalTime just written.
                cursor = db.query("PdfExportStatistics", null,
                        String.format(Constants.FORMATTER_HELPER.getCentralLocale(), "%s = %d", "Id", recordId),
                        null, null, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        // The cursor's current row is serialized by
                        // CommonDataHelper.getJSONString.
                        String recordJSONData = CommonDataHelper.getJSONString(context, cursor);
                        ContentValues syncDetailsPackage = new ContentValues();
                        syncDetailsPackage.put("UserId", accountId);
                        syncDetailsPackage.put("TableName", "PdfExportStatistics");
                        syncDetailsPackage.put("RecordData", recordJSONData);
                        // A failed queue insert only shows up as -1 in the log. The connection is
                        // left open because it belongs to the caller.
                        long result = db.insert("SynchronizationQueue", null, syncDetailsPackage);
                        log.info(TAG + " insertIntoSyncQ - " + result);
                    }
                }
            } catch (Exception ex) {
                log.error(TAG + " insertIntoSyncQ - error:" + ex.getMessage() + ", " + ex.getCause());
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
    }
}
