package com.cydezo.healthcoach.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Log;
import com.obbetia.connect.healthmanager.core.json.BPInfo;
import com.obbetia.connect.healthmanager.core.json.GlucoseInfo;
import com.obbetia.connect.healthmanager.core.json.LookUpMaster;
import com.obbetia.connect.healthmanager.core.json.LookupDetails;
import com.obbetia.connect.healthmanager.core.json.MeasurementMedicationRef;
import com.obbetia.connect.healthmanager.core.json.ProductOverview;
import com.obbetia.connect.healthmanager.core.json.ProductOverviewDetails;
import com.obbetia.connect.healthmanager.core.json.ProductOverviewImages;
import com.obbetia.connect.healthmanager.core.json.ScaleInfo;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the lists of records received from sync into the local SQLite tables. Each list is
 * upserted by its own key, and product overview images are downloaded and saved.
 */
public class Synchronization {

    private final Logger log = LoggerFactory.getLogger(Synchronization.class);
    private final String TAG;

    /**
     * context of the current application
     */
    private Context context;

    /**
     * The name of table used to store lookup master.
     */
    private String sync_LookUpMaster;

    /**
     * The name of table used to store lookup details.
     */
    private String sync_LookupDetails;

    /**
     * The name of table used to store measurement medication references.
     */
    private String sync_MeasurementMedicationRef;

    /**
     * The name of table used to store bp info.
     */
    private String sync_BPInfo;

    /**
     * The name of table used to store glucose info.
     */
    private String sync_GlucoseInfo;

    /**
     * The name of table used to store scale info.
     */
    private String sync_ScaleInfo;

    /**
     * The name of table used to store product overview.
     */
    private String sync_ProductOverview;

    /**
     * The name of table used to store product overview details.
     */
    private String sync_ProductOverviewDetails;

    /**
     * This method is used to insert lookup master entities details into database
     */
    private void insertLookupMaster(ArrayList<LookUpMaster> lookUpMasters) {
        // Every open here is paired with the closeDatabase call at the end of the method. Each row
        // is written on its own, with no transaction around the loop. An empty list still opens
        // and closes the database.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < lookUpMasters.size(); i++) {
            LookUpMaster lookupMaster = lookUpMasters.get(i);
            ContentValues values = new ContentValues();

            values.put("LookupMasterId", lookupMaster.getLookupMasterId());
            values.put("Name", lookupMaster.getName());
            values.put("Description", lookupMaster.getDescription());
            values.put("ValueFormat", lookupMaster.getValueFormat());
            values.put("CreatedDate", lookupMaster.getCreatedDate());
            values.put("UpdatedDate", lookupMaster.getUpdatedDate());
            values.put("Revision", lookupMaster.getRevision());
            values.put("DeletedDate", lookupMaster.getDeletedDate());
            values.put("IsDeleted", lookupMaster.getIsDeleted());

            // The existing row is matched by Name and not by LookupMasterId, so Name acts as the
            // unique key for this table. String.valueOf turns a null name into the text "null".
            Cursor cursor = database.rawQuery("select * from LookUpMaster where Name=?",
                    new String[] {String.valueOf(lookupMaster.getName())});
            // An existing row is updated even when the received record is deleted, which keeps the
            // IsDeleted flag. A deleted record is inserted only if no row exists yet, and in that
            // case it is skipped.
            if (cursor.getCount() > 0) {
                database.update(sync_LookUpMaster, values, "Name=?",
                        new String[] {String.valueOf(lookupMaster.getName())});
            } else if (!lookupMaster.getIsDeleted()) {
                database.insert(sync_LookUpMaster, null, values);
            }
            // The cursor is closed for every record, so cursors do not pile up across a long list.
            cursor.close();
        }
        // The close must match the open above. The lookup helpers also open and close the
        // database, and this works only if DatabaseManager counts those calls.
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * This method is used to insert lookup details entities details into database
     */
    private void insertLookupDetails(
            ArrayList<LookupDetails> lookUpDetails) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < lookUpDetails.size(); i++) {
            LookupDetails lookupDetails = lookUpDetails.get(i);
            ContentValues values = new ContentValues();

            values.put("LookupDetailsId", lookupDetails.getLookupDetailsId());
            values.put("LookupMasterId", lookupDetails.getLookupMasterId());
            values.put("Culture", lookupDetails.getCulture());
            values.put("Description", lookupDetails.getDescription());
            values.put("Value", lookupDetails.getValue());
            values.put("DisplayText", lookupDetails.getDisplayText());
            values.put("PrintText", lookupDetails.getPrintText());
            values.put("Sequence", lookupDetails.getSequence());
            values.put("IsDefault", lookupDetails.getIsDefault());
            values.put("CreatedDate", lookupDetails.getCreatedDate());
            values.put("UpdatedDate", lookupDetails.getUpdatedDate());
            values.put("Revision", lookupDetails.getRevision());
            values.put("DeletedDate", lookupDetails.getDeletedDate());
            values.put("IsDeleted", lookupDetails.getIsDeleted());

            // The existence check matches on both LookupDetailsId and LookupMasterId. Unlike the
            // other tables, a record marked deleted is still inserted when no row exists.
            Cursor cursor = database.query(sync_LookupDetails, null,
                    "LookupDetailsId=? AND LookupMasterId=?",
                    new String[] {"" + lookupDetails.getLookupDetailsId(),
                            "" + lookupDetails.getLookupMasterId()}, null, null, null);
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                // The update filters on LookupDetailsId alone, and that id is written directly
                // into the SQL text.
                database.update(sync_LookupDetails, values,
                        "LookupDetailsId=" + lookupDetails.getLookupDetailsId(), null);
            } else {
                database.insert(sync_LookupDetails, null, values);
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * This method is used to insert measurement medication entities details into database
     */
    private void insertMeasurementMedicationRef(
            ArrayList<MeasurementMedicationRef> measurementMedicationRefs) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < measurementMedicationRefs.size(); i++) {
            ContentValues values;
            MeasurementMedicationRef measurementMedicationRef = measurementMedicationRefs
                    .get(i);

            Cursor cursor = database.rawQuery(
                    "Select * from MeasurementMedicationRef where Source=?",
                    new String[] {String.valueOf(measurementMedicationRef.getSource())});

            // A row already keyed by this Source is updated only when the received record is
            // newer. If no row exists, the record is inserted unless it is marked deleted, so a
            // deletion for an unknown Source leaves no trace in the table.
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                Date cachedDate = null;
                String dbCreatedDate = cursor.getString(cursor.getColumnIndex("GlobalTime"));

                // A new formatter is built for each matching record, because SimpleDateFormat
                // keeps mutable state. Locale.getDefault() affects only how digits are read, since
                // the pattern holds no month or day names.
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date responseGlobalTime = null;
                try {
                    // The stored GlobalTime is cut to its first 19 characters, exactly the length
                    // of the pattern, so any fractional seconds or zone suffix after
                    // "yyyy-MM-ddTHH:mm:ss" is dropped; for example "2020-01-02T03:04:05.123Z" is
                    // read as 03:04:05 UTC. A stored value shorter than 19 characters throws
                    // StringIndexOutOfBoundsException, which this catch does not handle.
                    cachedDate = fmt.parse(dbCreatedDate.substring(0, 19));
                    // The received GlobalTime is parsed whole; SimpleDateFormat.parse stops at the
                    // end of the pattern, so a trailing fraction or suffix is ignored here as
                    // well. If either parse fails, its date stays null and the stored row is left
                    // unchanged.
                    responseGlobalTime = fmt.parse(measurementMedicationRef.getGlobalTime());
                } catch (ParseException e) {
                    Log.e(TAG, "insertMeasurementMedicationRef()", e);
                    log.error("insertMeasurementMedicationRef() - ", e);
                }

                // only overwrite the stored record when the received one is newer
                if (responseGlobalTime != null && cachedDate != null
                        && responseGlobalTime.getTime() > cachedDate.getTime()) {
                    values = insertMeasurementMedicationRefDetails(measurementMedicationRef);
                    database.update(sync_MeasurementMedicationRef, values, "Source=?",
                            new String[] {String.valueOf(measurementMedicationRef.getSource())});
                }
            } else if (!measurementMedicationRef.isIsDeleted()) {
                values = insertMeasurementMedicationRefDetails(measurementMedicationRef);
                database.insert(sync_MeasurementMedicationRef, null, values);
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * this is used to build the content values of a measurement medication reference for the db
     */
    private ContentValues insertMeasurementMedicationRefDetails(MeasurementMedicationRef measurementMedicationRef){
        ContentValues values = new ContentValues();
        int medication_id = 0;
        // The medication link is looked up by MedicationRecordSource, not by the received
        // MedicationId. The id only decides whether to look it up: when it is zero or negative,
        // MedicationId is stored as 0. A Source that is not found also gives 0.
        if (measurementMedicationRef.getMedicationId() > 0) {
            medication_id = getMedicationID(measurementMedicationRef
                    .getMedicationRecordSource());

        }
        values.put("MedicationId", medication_id);

        // Each measurement link is resolved from its record Source into the local row id. A null
        // or empty Source leaves the column out of the ContentValues, so an update keeps whatever
        // value the column held before. A Source with no matching local row stores 0.
        if (measurementMedicationRef.getGlucoseMeasurementRecordSource() != null && measurementMedicationRef.getGlucoseMeasurementRecordSource().length() > 0) {

            int glucoseId = getGlucoseMeasurementID(measurementMedicationRef
                    .getGlucoseMeasurementRecordSource());
            values.put("GlucoseMeasurementId", glucoseId);
        }
        if (measurementMedicationRef.getBPMeasurementsRecordSource() != null && measurementMedicationRef.getBPMeasurementsRecordSource().length() > 0) {

            int measurementId = getBPMeasurementID(measurementMedicationRef
                    .getBPMeasurementsRecordSource());
            values.put("MeasurementID", measurementId);
        }
        if (measurementMedicationRef.getScaleMeasurementRecordSource() != null && measurementMedicationRef.getScaleMeasurementRecordSource().length() > 0) {

            int scaleMeasurementId = getScaleMeasurementID(measurementMedicationRef
                    .getScaleMeasurementRecordSource());
            values.put("ScaleMeasurementID", scaleMeasurementId);
        }
        if (measurementMedicationRef.getASMeasurementDetailsRecordSource() != null && measurementMedicationRef.getASMeasurementDetailsRecordSource().length() > 0) {

            int ASmeasurementDetailsId = getASMeasurementDetailID(measurementMedicationRef
                    .getASMeasurementDetailsRecordSource());
            values.put("ASMeasurementDetailID", ASmeasurementDetailsId);
        }
        if (measurementMedicationRef.getSleepMasterRecordSource() != null  && measurementMedicationRef.getSleepMasterRecordSource().length() > 0) {

            int sleepMasterId = getSleepMeasurementID(measurementMedicationRef
                    .getSleepMasterRecordSource());
            values.put("SleepMasterId", sleepMasterId);
        }

        // UserId always comes from Constants.USER_ID and never from the received record.
        values.put("UserId", Constants.USER_ID);
        values.put("Dose", measurementMedicationRef.getDose());
        values.put("DoseUnit", measurementMedicationRef.getDoseUnit());
        values.put("HowOftenTaken", measurementMedicationRef.getHowOftenTaken());
        values.put("CreatedDate", measurementMedicationRef.getCreatedDate());
        values.put("UpdatedDate", measurementMedicationRef.getUpdatedDate());
        values.put("UpdatedSource", measurementMedicationRef.getUpdatedSource());
        values.put("DeletedDate", measurementMedicationRef.getDeletedDate());
        values.put("IsDeleted", measurementMedicationRef.isIsDeleted());
        values.put("Source", measurementMedicationRef.getSource());
        values.put("GlobalTime", measurementMedicationRef.getGlobalTime());
        values.put("Revision", measurementMedicationRef.getRevision());
        values.put("IsNewRecord", measurementMedicationRef.isIsNewRecord());
        return values;
    }

    /**
     * this is used to get the medication id for sending to db
     */
    private int getMedicationID(String source) {
        int id = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // The Source is passed as a bound argument, so it needs no quoting.
        Cursor measurementCursor = database.query("Medication", new String[]{"MedicationId"},
                "Source=?", new String[]{source}, null, null, null);
        if (measurementCursor.getCount() > 0 && measurementCursor.moveToFirst()) {
            id = measurementCursor.getInt(measurementCursor.getColumnIndex("MedicationId"));

        }
        measurementCursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return id;
    }

    /**
     * this is used to get the scale measurement id for sending to db
     */
    private int getScaleMeasurementID(String source) {
        int id = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor measurementCursor = database.query("ScaleMeasurements",
                new String[]{"ScaleMeasurementID"}, "Source=?", new String[]{source}, null,
                null, null);

        if (measurementCursor.getCount() > 0 && measurementCursor.moveToFirst()) {
            id = measurementCursor.getInt(measurementCursor.getColumnIndex("ScaleMeasurementID"));

        }
        measurementCursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return id;
    }

    /**
     * this is used to get the AS measurement id for sending to db
     */
    private int getASMeasurementDetailID(String source) {
        int id = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor measurementCursor = database.query("ASMeasurementDetails",
                new String[]{"ASMeasurementDetailId"}, "Source=?", new String[]{source}, null,
                null, null);

        if (measurementCursor.getCount() > 0 && measurementCursor.moveToFirst()) {
            id = measurementCursor.getInt(measurementCursor.getColumnIndex("ASMeasurementDetailId"));

        }
        measurementCursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return id;
    }

    /**
     * this is used to get the sleep measurement id for sending to db
     */
    private int getSleepMeasurementID(String source) {
        int id = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor measurementCursor = database.query("SleepMaster",
                new String[]{"SleepMasterId"}, "Source=?", new String[]{source}, null,
                null, null);

        if (measurementCursor.getCount() > 0 && measurementCursor.moveToFirst()) {
            id = measurementCursor.getInt(measurementCursor.getColumnIndex("SleepMasterId"));

        }
        measurementCursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return id;
    }

    /**
     * this is used to get the BP measurement id for sending to db
     */
    private int getBPMeasurementID(String source) {
        int id = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor measurementCursor = database.query("Measurements",
                new String[]{"MeasurementID"}, "Source=?", new String[]{source}, null,
                null, null);

        if (measurementCursor.getCount() > 0 && measurementCursor.moveToFirst()) {
            id = measurementCursor.getInt(measurementCursor.getColumnIndex("MeasurementID"));

        }
        measurementCursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return id;
    }

    /**
     * this is used to get the glucose measurement id for sending to db
     */
    private int getGlucoseMeasurementID(String source) {
        int id = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor measurementCursor = database.query("GlucoseMeasurements",
                new String[]{"GlucoseMeasurementID"}, "Source=?", new String[]{source}, null,
                null, null);
        if (measurementCursor.getCount() > 0 && measurementCursor.moveToFirst()) {
            id = measurementCursor.getInt(measurementCursor.getColumnIndex("GlucoseMeasurementID"));
        }
        measurementCursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return id;
    }

    /**
     * This method is used to update product overview entities details in database
     */
    private void insertProductOverview(
            ArrayList<ProductOverview> productOverViews) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < productOverViews.size(); i++) {
            ProductOverview productOverView = productOverViews.get(i);
            ContentValues values = new ContentValues();

            values.put("ProductOverviewValue", productOverView.getProductOverviewValue());
            values.put("ProductCategoryName", productOverView.getProductCategoryName());
            values.put("ImageName", productOverView.getImageName());
            values.put("Culture", productOverView.getCulture());
            values.put("CreatedDate", productOverView.getCreatedDate());
            values.put("UpdatedDate", productOverView.getUpdatedDate());
            values.put("Revision", productOverView.getRevision());
            values.put("DeletedDate", productOverView.getDeletedDate());
            values.put("CreatedBy", productOverView.getCreatedBy());
            values.put("UpdatedBy", productOverView.getUpdatedBy());
            values.put("Sequence", productOverView.getSequence());

            // ProductOverviewId is written directly into the SQL text, so it must be numeric.
            Cursor cursor = database.query(sync_ProductOverview, null, "ProductOverviewId="
                    + productOverView.getProductOverviewId(), null, null, null, null);
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                database.update(sync_ProductOverview, values, "ProductOverviewId="
                        + productOverView.getProductOverviewId(), null);
            } else {
                // ProductOverviewId is added only on this branch, so the update branch never
                // rewrites the key.
                values.put("ProductOverviewId", productOverView.getProductOverviewId());
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * This method is used to update product overview details entities details in database
     */
    private void insertProductOverviewDetails(
            ArrayList<ProductOverviewDetails> productOverViewDetails) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < productOverViewDetails.size(); i++) {
            ProductOverviewDetails productOverViewDetail = productOverViewDetails.get(i);
            ContentValues values = new ContentValues();

            values.put("ProductOverviewValue", productOverViewDetail.getProductOverviewValue());
            values.put("ProductName", productOverViewDetail.getProductName());
            values.put("ShortDescription", productOverViewDetail.getShortDescription());
            values.put("DetailDescription", productOverViewDetail.getDetailDescription());
            values.put("Culture", productOverViewDetail.getCulture());
            values.put("SmallImageName", productOverViewDetail.getSmallImageName());
            values.put("BigImageName", productOverViewDetail.getBigImageName());
            values.put("CreatedDate", productOverViewDetail.getCreatedDate());
            values.put("UpdatedDate", productOverViewDetail.getUpdatedDate());
            values.put("Revision", productOverViewDetail.getRevision());
            values.put("DeletedDate", productOverViewDetail.getDeletedDate());
            values.put("CreatedBy", productOverViewDetail.getCreatedBy());
            values.put("UpdatedBy", productOverViewDetail.getUpdatedBy());
            values.put("Sequence", productOverViewDetail.getSequence());

            Cursor cursor = database.query(sync_ProductOverviewDetails, null, "Id="
                    + productOverViewDetail.getId(), null, null, null, null);
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                // Only rows already present are changed; a detail whose Id is not stored is
                // ignored.
                values.put("Id", productOverViewDetail.getId());
                database.update(sync_ProductOverviewDetails, values,
                        "Id=" + productOverViewDetail.getId(), null);
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * This method is used to insert bp info entities details into database
     */
    private void insertBPInfo(ArrayList<BPInfo> bpInfos) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < bpInfos.size(); i++) {
            BPInfo bpInfo = bpInfos.get(i);
            ContentValues values = new ContentValues();

            values.put("Id", bpInfo.getId());
            values.put("Info", bpInfo.getInfo());
            values.put("Culture", bpInfo.getCulture());
            values.put("CreatedDate", bpInfo.getCreatedDate());
            values.put("UpdatedDate", bpInfo.getUpdatedDate());
            values.put("Revision", bpInfo.getRevision());
            values.put("DeletedDate", bpInfo.getDeletedDate());
            values.put("IsDeleted", bpInfo.getIsDeleted());
            values.put("CreatedBy", bpInfo.getCreatedBy());
            values.put("UpdatedBy", bpInfo.getUpdatedBy());
            values.put("DeletedBy", bpInfo.getDeletedBy());

            // The Id is written directly into the query text rather than bound. Only a row that
            // already exists is updated; a new record is inserted only if it is not marked
            // deleted.
            Cursor cursor = database.rawQuery(
                    "select * from BPInfo where Id=" + bpInfo.getId(), null);
            if (cursor.getCount() > 0) {
                database.update(sync_BPInfo, values, "Id=" + bpInfo.getId(), null);
            } else if (!bpInfo.getIsDeleted()) {
                database.insert(sync_BPInfo, null, values);
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * This method is used to insert glucose info into database
     */
    private void insertGlucoseInfo(ArrayList<GlucoseInfo> glucoseInfos) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < glucoseInfos.size(); i++) {
            GlucoseInfo glucoseInfo = glucoseInfos.get(i);
            ContentValues values = new ContentValues();

            values.put("Id", glucoseInfo.getId());
            values.put("Info", glucoseInfo.getInfo());
            values.put("Culture", glucoseInfo.getCulture());
            values.put("Type", glucoseInfo.getType());
            values.put("CreatedDate", glucoseInfo.getCreatedDate());
            values.put("UpdatedDate", glucoseInfo.getUpdatedDate());
            values.put("Revision", glucoseInfo.getRevision());
            values.put("DeletedDate", glucoseInfo.getDeletedDate());
            values.put("IsDeleted", glucoseInfo.getIsDeleted());
            values.put("CreatedBy", glucoseInfo.getCreatedBy());
            values.put("UpdatedBy", glucoseInfo.getUpdatedBy());
            values.put("DeletedBy", glucoseInfo.getDeletedBy());

            // Follows the same rule as BPInfo: an existing Id is updated, and a missing Id is
            // inserted only when the record is not deleted.
            Cursor cursor = database.rawQuery(
                    "select * from GlucoseInfo where Id=" + glucoseInfo.getId(), null);
            if (cursor.getCount() > 0) {
                database.update(sync_GlucoseInfo, values, "Id=" + glucoseInfo.getId(), null);
            } else if (!glucoseInfo.getIsDeleted()) {
                database.insert(sync_GlucoseInfo, null, values);
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * This method is used to insert scale info into database
     */
    private void insertScaleInfo(ArrayList<ScaleInfo> scaleInfos) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < scaleInfos.size(); i++) {
            ScaleInfo scaleInfo = scaleInfos.get(i);
            ContentValues values = new ContentValues();

            values.put("Id", scaleInfo.getId());
            values.put("Info", scaleInfo.getInfo());
            values.put("Culture", scaleInfo.getCulture());
            values.put("Type", scaleInfo.getType());
            values.put("CreatedDate", scaleInfo.getCreatedDate());
            values.put("UpdatedDate", scaleInfo.getUpdatedDate());
            values.put("Revision", scaleInfo.getRevision());
            values.put("DeletedDate", scaleInfo.getDeletedDate());
            values.put("IsDeleted", scaleInfo.getIsDeleted());
            values.put("CreatedBy", scaleInfo.getCreatedBy());
            values.put("UpdatedBy", scaleInfo.getUpdatedBy());
            values.put("DeletedBy", scaleInfo.getDeletedBy());

            // Follows the same rule as BPInfo: an existing Id is updated, and a missing Id is
            // inserted only when the record is not deleted.
            Cursor cursor = database.rawQuery(
                    "select * from ScaleInfo where Id=" + scaleInfo.getId(), null);
            if (cursor.getCount() > 0) {
                database.update(sync_ScaleInfo, values, "Id=" + scaleInfo.getId(), null);
            } else if (!scaleInfo.getIsDeleted()) {
                database.insert(sync_ScaleInfo, null, values);
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * This method is used to download product overview images and save their bitmaps
     */
    private void insertProductOverviewImageList(ArrayList<String> imageList) {
        for (int i = 0; i < imageList.size(); i++) {
            ProductOverviewImages productOverviewImages = new ProductOverviewImages();
            Bitmap bitmap = null;
            String url;
            String fileName;
            url = imageList.get(i);
            // The ".png" suffix is added only when the text appears nowhere in the URL. A URL that
            // already contains ".png", even in the middle, is used as it is.
            if (!url.contains(".png")) {
                url = url.concat(".png");
            }
            // A failed download is logged and leaves the bitmap null, so that image is skipped and
            // the loop goes on with the next URL.
            try {
                bitmap = productOverviewImages.getBitmapFromURL(url);
            } catch (Exception e) {
                Log.e(TAG, "insertProductOverviewImageList()", e);
                log.error("insertProductOverviewImageList() - ", e);
            }
            // The file name is the text after the last slash, ".png" included. For example,
            // "a/b/pic" becomes "pic.png". If the URL has no slash, the whole URL is used as the
            // name.
            int index = url.lastIndexOf('/');
            fileName = url.substring(index + 1);
            // Only downloaded bitmaps are saved, under the "ProductOverviewImages" folder name.
            if (bitmap != null) {
                productOverviewImages.saveBitmap(context, bitmap, fileName,
                        "ProductOverviewImages");
            }
        }
    }

}
