package com.obbetia.connect.healthmanager.data.datahelper;

import static com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;
import com.obbetia.connect.healthmanager.core.json.MasterMedication;
import com.obbetia.connect.healthmanager.core.json.MeasurementMedicationRef;
import com.obbetia.connect.healthmanager.core.json.ProductOverview;
import com.obbetia.connect.healthmanager.core.json.ProductOverviewDetails;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes server sync payloads into the local tables: medication masters, medication-to-measurement
 * links and product overview entries. Each public method opens the database once for its whole
 * list and hands it back to DatabaseManager in its finally block.
 */
public class SynchronizationDataHelper {

    //Static Strings
    private static final String TAG;

    //Debugging ( Logs )
    private final Logger log = LoggerFactory.getLogger(DeviceDataHelper.class);

    /**
     * These hold table names. sync_MasterMedication is "MedicationMaster", which is the table the
     * existence query above reads.
     */
    private String sync_MasterMedication = "MedicationMaster";
    private String sync_MeasurementMedicationRef = "MeasurementMedicationRef";
    private String sync_ProductOverview = "ProductOverview";
    private String sync_ProductOverviewDetails = "ProductOverviewDetails";

    /**
     * Upserts master medications keyed by MasterMedicationId. Items are handled in list order, and
     * there is no transaction, so rows written before an exception stay written.
     */
    public void insertMasterMedication(ArrayList<MasterMedication> mastermedicationinfo) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {

            for (int i = 0; i < mastermedicationinfo.size(); i++) {

                MasterMedication mastermedications = mastermedicationinfo.get(i);

                ContentValues masterMedication_cv = new ContentValues();
                masterMedication_cv.put("MasterMedicationId",
                        mastermedications.getMedicationId());
                masterMedication_cv.put("MedicationName",
                        mastermedications.getMedicationName());
                masterMedication_cv.put("CreatedDate",
                        mastermedications.getCreatedDate());
                masterMedication_cv.put("UpdatedDate",
                        mastermedications.getUpdatedDate());
                masterMedication_cv.put("Revision",
                        mastermedications.getRevision());
                masterMedication_cv.put("DeletedDate",
                        mastermedications.getDeletedDate());
                masterMedication_cv.put("IsDeleted",
                        mastermedications.getIsDeleted());

                String query = "select * from MedicationMaster where MasterMedicationId=" + mastermedications.getMedicationId();
                Cursor cursor = db.rawQuery(query, null);

                // The row is updated whenever it already exists, whatever its revision. A deleted
                // remote entry therefore only sets IsDeleted and DeletedDate on the local row and
                // does not remove it.
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    db.update(sync_MasterMedication,
                            masterMedication_cv,
                            "MasterMedicationId" + "=" + mastermedications.getMedicationId(),
                            null);
                } else {
                    // A deleted master with no local row is skipped, so deletions never create
                    // rows.
                    if (!mastermedications.getIsDeleted()) {
                        db.insert(sync_MasterMedication, null, masterMedication_cv);
                    }
                }
                cursor.close();

            }
        } catch (Exception e) {
            Log.e(TAG, "insertMasterMedication : " + e);
            log.error(TAG + ":" + "insertMasterMedication", e);
        }finally {
            // The database is handed back only if it is still open, which pairs this close with
            // the open at the top.
            if (db != null) {
                if (db.isOpen()) {
                    DatabaseManager.getInstance().closeDatabase();
                }
            }
        }
    }


    /**
     * Upserts medication/measurement links. An existing row is overwritten only when the remote
     * GlobalTime is strictly later than the stored one.
     */
    public void insertMeasurementMedicationRef(ArrayList<MeasurementMedicationRef> info) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {

            for (int i = 0; i < info.size(); i++) {

                MeasurementMedicationRef infodetails = info.get(i);

                // Existing links are matched by their Source string rather than by a numeric id.
                // If several rows share a Source, the update below changes all of them.
                String query = "Select * from MeasurementMedicationRef where Source=?";
                Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(infodetails.getSource())});

                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    Date entityDateRemote = null;
                    Date entityDateExist = null;

                    // If either timestamp fails to parse, its date stays null and the update below
                    // is skipped, so the local row is kept unchanged.
                    try {
                        String entityDate = cursor.getString(cursor.getColumnIndex("GlobalTime"));

                        // Only the first 19 characters of the stored GlobalTime are parsed, so any
                        // trailing part is ignored. For example, "2020-01-02T03:04:05.123" becomes
                        // "2020-01-02T03:04:05". A stored value shorter than 19 characters throws
                        // outside this inner ParseException catch, so the outer catch handles it
                        // and the rest of the list is skipped.
                        entityDateExist = Constants.getDateStringToDateFormationParse(entityDate.substring(0, 19), FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
                        entityDateRemote = Constants.getDateStringToDateFormationParse(infodetails.getGlobalTime(), FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);

                    } catch (ParseException e) {
                        Log.e(TAG, "insertMeasurementMedicationRef()", e);
                        log.error("insertMeasurementMedicationRef() - ", e);
                    }

                    // Only overwrite the local row when the remote one is newer
                    if (entityDateRemote != null && entityDateExist != null
                            && entityDateRemote.getTime() > entityDateExist.getTime()) {
                        // Equal timestamps count as not newer, so resending the same record
                        // changes nothing.
                        ContentValues DoctorConnect_cv = insertMeasurementMedicationRefDetails(infodetails);
                        db.update(sync_MeasurementMedicationRef,
                                DoctorConnect_cv,
                                "Source" + "=?",
                                new String[]{String.valueOf(infodetails.getSource())});
                    }
                } else {
                    // A remote record already marked deleted that has no local counterpart is
                    // never inserted. An existing row, by contrast, is updated, which carries the
                    // IsDeleted flag over.
                    if (!infodetails.isIsDeleted()) {
                        ContentValues DoctorConnect_cv = insertMeasurementMedicationRefDetails(infodetails);
                        db.insert(sync_MeasurementMedicationRef, null, DoctorConnect_cv);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "insertMeasurementMedicationRef : " + e);
            log.error(TAG + ":" + "insertMeasurementMedicationRef", e);
        }finally {
            if (db != null) {
                if (db.isOpen()) {
                    DatabaseManager.getInstance().closeDatabase();
                }
            }
        }
    }

    /**
     * Builds the column values for a link row. Measurement columns whose source string is empty or
     * null are left out, so on update they keep their current value.
     */
    private ContentValues insertMeasurementMedicationRefDetails(MeasurementMedicationRef details) {
        ContentValues db = new ContentValues();

        // A positive remote MedicationId is not stored as it is. It is replaced by the local
        // MedicationId of the Medication row whose Source equals MedicationRecordSource. If no row
        // matches, 0 is stored. A remote id of 0 or less is stored as 0.
        db.put("MedicationId", details.getMedicationId() > 0 ?
                getMedicationID(
                        details.getMedicationRecordSource()) : 0);

        // Every linked measurement is resolved to its local id through its record Source string.
        // If no local row matches, the column is still written, with the value 0. The glucose, BP
        // and scale sources are read without a null check, so they must be non-null (an empty
        // string skips the column). The pulse oximeter, AS and sleep sources may be null.
        if (details.getGlucoseMeasurementRecordSource().length() > 0) {

            db.put("GlucoseMeasurementId",
                    getGlucoseMeasurementID(details.getGlucoseMeasurementRecordSource()));
        }

        if (details.getPulseOximeterRecordSource() != null && details.getPulseOximeterRecordSource().length() > 0) {
            db.put("POMeasurementId",
                    getPOMeasurementID(details.getPulseOximeterRecordSource()));
        }

        if (details.getBPMeasurementsRecordSource().length() > 0) {
            db.put("MeasurementID",
                    getBPMeasurementID(details.getBPMeasurementsRecordSource()));
        }
        if (details.getScaleMeasurementRecordSource().length() > 0) {
            db.put("ScaleMeasurementID",
                    getScaleMeasurementID(details.getScaleMeasurementRecordSource()));
        }

        if (details.getASMeasurementDetailsRecordSource() != null && details.getASMeasurementDetailsRecordSource().length() > 0) {
            db.put("ASMeasurementDetailID",
                    getASMeasurementDetailID(details.getASMeasurementDetailsRecordSource()));
        }

        if (details.getSleepMasterRecordSource() != null && details.getSleepMasterRecordSource().length() > 0) {
            db.put("SleepMasterId",
                    getSleepMeasurementID(details.getSleepMasterRecordSource()));
        }




        // UserId is taken from the current Constants.USER_ID, not from the payload, so every
        // synced link row belongs to the signed-in user.
        db.put("UserId", Constants.USER_ID);

        db.put("Dose",
                details.getDose());
        db.put("DoseUnit",
                details.getDoseUnit());
        db.put("HowOftenTaken",
                details.getHowOftenTaken());
        db.put("CreatedDate",
                details.getCreatedDate());
        db.put("UpdatedDate",
                details.getUpdatedDate());
        db.put("UpdatedSource",
                details.getUpdatedSource());
        db.put("DeletedDate",
                details.getDeletedDate());
        db.put("IsDeleted",
                details.isIsDeleted());
        db.put("Source",
                details.getSource());
        db.put("GlobalTime",
                details.getGlobalTime());
        db.put("Revision",
                details.getRevision());
        db.put("IsNewRecord",
                details.isIsNewRecord());

        return db;
    }

    /**
     * Returns the local MedicationId of the first Medication row with this Source. It returns 0
     * when there is no match or when the query fails. Each lookup opens and closes the database on
     * its own.
     */
    private int getMedicationID(String Source) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int Glucose_last_id = 0;
        try {

            String query = "Source=?";
            String Columns[] = new String[]{"MedicationId"};
            Cursor cursor = db.query("Medication", Columns, query, new String[]{Source}, null, null, null);

            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    Glucose_last_id = cursor.getInt(cursor.getColumnIndex("MedicationId"));
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "getMedicationID : " + e);
            log.error(TAG + ":" + "getMedicationID", e);
        }finally {
            if (db != null) {
                if (db.isOpen()) {
                    DatabaseManager.getInstance().closeDatabase();
                }
            }
        }
        return Glucose_last_id;
    }

    /**
     * Same pattern as getMedicationID, against ScaleMeasurements. The result is 0 when there is no
     * match or on error.
     */
    private int getScaleMeasurementID(String Source) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int Glucose_last_id = 0;
        try {

            String query = "Source=?";
            String Columns[] = new String[]{"ScaleMeasurementID"};
            Cursor cursor = db.query("ScaleMeasurements", Columns, query, new String[]{Source}, null, null, null);

            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    Glucose_last_id = cursor.getInt(cursor.getColumnIndex("ScaleMeasurementID"));
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "getScaleMeasurementID : " + e);
            log.error(TAG + ":" + "getScaleMeasurementID", e);
        }finally {
            if (db != null) {
                if (db.isOpen()) {
                    DatabaseManager.getInstance().closeDatabase();
                }
            }
        }
        return Glucose_last_id;
    }

    /**
     * Same pattern against ASMeasurementDetails. The result is 0 when there is no match or on
     * error.
     */
    private int getASMeasurementDetailID(String Source) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int Glucose_last_id = 0;
        try {

            String query = "Source=?";
            String Columns[] = new String[]{"ASMeasurementDetailId"};
            Cursor cursor = db.query("ASMeasurementDetails", Columns, query, new String[]{Source}, null, null, null);

            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    Glucose_last_id = cursor.getInt(cursor.getColumnIndex("ASMeasurementDetailId"));
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "getASMeasurementDetailID : " + e);
            log.error(TAG + ":" + "getASMeasurementDetailID", e);
        }finally {
            if (db != null) {
                if (db.isOpen()) {
                    DatabaseManager.getInstance().closeDatabase();
                }
            }
        }
        return Glucose_last_id;
    }

    /**
     * Same pattern against SleepMaster. The result is 0 when there is no match or on error.
     */
    private int getSleepMeasurementID(String Source) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int Glucose_last_id = 0;
        try {

            String query = "Source=?";
            String Columns[] = new String[]{"SleepMasterId"};
            Cursor cursor = db.query("SleepMaster", Columns, query, new String[]{Source}, null, null, null);

            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    Glucose_last_id = cursor.getInt(cursor.getColumnIndex("SleepMasterId"));
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "getSleepMeasurementID : " + e);
            log.error(TAG + ":" + "getSleepMeasurementID", e);
        }finally {
            if (db != null) {
                if (db.isOpen()) {
                    DatabaseManager.getInstance().closeDatabase();
                }
            }
        }
        return Glucose_last_id;
    }

    /**
     * Same pattern against POMeasurements. The result is 0 when there is no match or on error.
     */
    private int getPOMeasurementID(String Source) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int Glucose_last_id = 0;
        try {

            String query = "Source=?";
            String Columns[] = new String[]{"POMeasurementID"};
            Cursor cursor = db.query("POMeasurements", Columns, query, new String[]{Source}, null, null, null);

            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    Glucose_last_id = cursor.getInt(cursor.getColumnIndex("POMeasurementID"));
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "getPOMeasurementID : " + e);
            log.error(TAG + ":" + "getPOMeasurementID", e);
        }finally {
            if (db != null) {
                if (db.isOpen()) {
                    DatabaseManager.getInstance().closeDatabase();
                }
            }
        }
        return Glucose_last_id;
    }

    /**
     * Same pattern against Measurements, which holds the BP rows. The result is 0 when there is no
     * match or on error.
     */
    private int getBPMeasurementID(String Source) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int Glucose_last_id = 0;
        try {

            String query = "Source=?";
            String Columns[] = new String[]{"MeasurementID"};
            Cursor cursor = db.query("Measurements", Columns, query, new String[]{Source}, null, null, null);

            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    Glucose_last_id = cursor.getInt(cursor.getColumnIndex("MeasurementID"));
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "getBPMeasurementID : " + e);
            log.error(TAG + ":" + "getBPMeasurementID", e);
        }finally {
            if (db != null) {
                if (db.isOpen()) {
                    DatabaseManager.getInstance().closeDatabase();
                }
            }
        }
        return Glucose_last_id;
    }

    /**
     * Same pattern against GlucoseMeasurements. The result is 0 when there is no match or on
     * error.
     */
    private int getGlucoseMeasurementID(String Source) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int Glucose_last_id = 0;
        try {

            String query = "Source=?";
            String Columns[] = new String[]{"GlucoseMeasurementID"};
            Cursor cursor = db.query("GlucoseMeasurements", Columns, query, new String[]{Source}, null, null, null);

            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    Glucose_last_id = cursor.getInt(cursor.getColumnIndex("GlucoseMeasurementID"));
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "getGlucoseMeasurementID : " + e);
            log.error(TAG + ":" + "getGlucoseMeasurementID", e);
        }finally {
            if (db != null) {
                if (db.isOpen()) {
                    DatabaseManager.getInstance().closeDatabase();
                }
            }
        }
        return Glucose_last_id;
    }

    /**
     * Upserts product overview entries keyed by ProductOverviewId. Culture is stored as a plain
     * column and is not part of the key, so ids must be unique across cultures.
     */
    public void insertProductOverview(ArrayList<ProductOverview> info) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {

            for (int i = 0; i < info.size(); i++) {

                ProductOverview productoverview = info.get(i);

                ContentValues productOverview_cv = new ContentValues();
                productOverview_cv.put("ProductOverviewValue", productoverview.getProductOverviewValue());
                productOverview_cv.put("ProductCategoryName", productoverview.getProductCategoryName());
                productOverview_cv.put("ImageName", productoverview.getImageName());
                productOverview_cv.put("Culture", productoverview.getCulture());
                productOverview_cv.put("CreatedDate", productoverview.getCreatedDate());
                productOverview_cv.put("UpdatedDate", productoverview.getUpdatedDate());
                productOverview_cv.put("Revision", productoverview.getRevision());
                productOverview_cv.put("DeletedDate", productoverview.getDeletedDate());
                productOverview_cv.put("IsDeleted", productoverview.isIsDeleted());
                productOverview_cv.put("CreatedBy", productoverview.getCreatedBy());
                productOverview_cv.put("UpdatedBy", productoverview.getUpdatedBy());
                productOverview_cv.put("Sequence", productoverview.getSequence());

                Cursor cursor = db.query(sync_ProductOverview, null, "ProductOverviewId" + "=" + productoverview.getProductOverviewId(), null, null, null, null);

                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    db.update(sync_ProductOverview,
                            productOverview_cv,
                            "ProductOverviewId" + "=" + productoverview.getProductOverviewId(),
                            null);
                } else {
                    // As with medications, an entry arriving already deleted is inserted only if
                    // it exists locally, and in that case it is updated instead.
                    if (!productoverview.isIsDeleted()) {
                        // The id column is added only for the insert. On update it is used only in
                        // the where clause, so the key is never rewritten.
                        productOverview_cv.put("ProductOverviewId", productoverview.getProductOverviewId());
                        db.insert(sync_ProductOverview, null, productOverview_cv);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "insertProductOverview : " + e);
            log.error(TAG + ":" + "insertProductOverview", e);
        }finally {
            if (db != null) {
                if (db.isOpen()) {
                    DatabaseManager.getInstance().closeDatabase();
                }
            }
        }
    }

    /**
     * Upserts product overview details keyed by Id, following the same insert and delete rules as
     * insertProductOverview.
     */
    public void insertProductOverviewDetails(ArrayList<ProductOverviewDetails> info) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {

            for (int i = 0; i < info.size(); i++) {

                ProductOverviewDetails productOvwDetails = info.get(i);

                ContentValues productOvwDetails_cv = new ContentValues();
                productOvwDetails_cv.put("ProductOverviewValue", productOvwDetails.getProductOverviewValue());
                productOvwDetails_cv.put("ProductName", productOvwDetails.getProductName());
                productOvwDetails_cv.put("ShortDescription", productOvwDetails.getShortDescription());
                productOvwDetails_cv.put("DetailDescription", productOvwDetails.getDetailDescription());
                productOvwDetails_cv.put("Culture", productOvwDetails.getCulture());
                productOvwDetails_cv.put("IsActive", productOvwDetails.isIsActive());
                productOvwDetails_cv.put("SmallImageName", productOvwDetails.getSmallImageName());
                productOvwDetails_cv.put("BigImageName", productOvwDetails.getBigImageName());
                productOvwDetails_cv.put("CreatedDate", productOvwDetails.getCreatedDate());
                productOvwDetails_cv.put("UpdatedDate", productOvwDetails.getUpdatedDate());
                productOvwDetails_cv.put("Revision", productOvwDetails.getRevision());
                productOvwDetails_cv.put("DeletedDate", productOvwDetails.getDeletedDate());
                productOvwDetails_cv.put("IsDeleted", productOvwDetails.isIsDeleted());
                productOvwDetails_cv.put("CreatedBy", productOvwDetails.getCreatedBy());
                productOvwDetails_cv.put("UpdatedBy", productOvwDetails.getUpdatedBy());
                productOvwDetails_cv.put("Sequence", productOvwDetails.getSequence());

                Cursor cursor = db.query(
                        sync_ProductOverviewDetails, null, "Id" + "=" + productOvwDetails.getId(), null, null, null, null);

                if (cursor.getCount() > 0 && cursor.moveToFirst()) {

                    // Here the Id is also written on update. It equals the value in the where
                    // clause, so the key stays the same.
                    productOvwDetails_cv.put("Id", productOvwDetails.getId());

                    db.update(sync_ProductOverviewDetails,
                            productOvwDetails_cv,
                            "Id" + "=" + productOvwDetails.getId(),
                            null);
                } else {

                    if (!productOvwDetails.isIsDeleted()) {
                        productOvwDetails_cv.put("Id", productOvwDetails.getId());

                        db.insert(sync_ProductOverviewDetails, null, productOvwDetails_cv);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "insertProductOverviewDetails : " + e);
            log.error(TAG + ":" + "insertProductOverviewDetails", e);
        }finally {
            if (db != null) {
                if (db.isOpen()) {
                    DatabaseManager.getInstance().closeDatabase();
                }
            }
        }
    }

}
