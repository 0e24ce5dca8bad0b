package com.cydezo.common.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;
import com.obbetia.connect.healthmanager.core.json.AppConfig;
import com.obbetia.connect.healthmanager.core.json.BPInfo;
import com.obbetia.connect.healthmanager.core.json.GlucoseInfo;
import com.obbetia.connect.healthmanager.core.json.LegalInformation;
import com.obbetia.connect.healthmanager.core.json.MeasurementMedicationRef;
import com.obbetia.connect.healthmanager.core.json.ProductOverview;
import com.obbetia.connect.healthmanager.core.json.ProductOverviewDetails;
import com.obbetia.connect.healthmanager.core.json.ProductOverviewImages;
import com.obbetia.connect.healthmanager.core.json.ScaleInfo;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Synchronization {

    private final Logger log = LoggerFactory.getLogger(Synchronization.class);
    private final String TAG;
    private String sync_MeasurementMedicationRef;
    private String sync_BPInfo;
    private String sync_ProductOverview;
    private String sync_ProductOverviewDetails;
    private String sync_ScaleInfo;
    private String sync_GlucoseInfo;
    private Context context;


    /**
     * To insert MeasurementMedicationRef data into local database
     *
     * @param datas
     */
    private void insertMeasurementMedicationRef(ArrayList<MeasurementMedicationRef> datas) {
        final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < datas.size(); i++) {
            MeasurementMedicationRef measMedDosage = datas.get(i);
            Cursor cursorSrc = db.rawQuery("Select * from MeasurementMedicationRef where Source=?",
                    new String[]{measMedDosage.getSource()});

            // Rows are matched by Source rather than by id, because local ids differ from server
            // ids. If several rows share a Source, only the first is compared, but the update
            // below writes every row with that Source.
            if (cursorSrc.getCount() > 0 && cursorSrc.moveToFirst()) {
                Date dateTableGlobalTime = null, dateServerGlobalTime = null;
                try {
                    // The stored GlobalTime is cut to its first 19 characters before parsing, so
                    // the stored text must be at least that long. For example,
                    // "2020-01-02T03:04:05" is exactly 19 characters; anything after that, such as
                    // fractions or a zone suffix, is dropped. A shorter value throws
                    // StringIndexOutOfBoundsException, which the ParseException catch below does
                    // not handle.
                    dateTableGlobalTime = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().
                            parse(cursorSrc.getString(cursorSrc.getColumnIndex("GlobalTime"))
                                    .substring(0, 19));
                    // The server GlobalTime is parsed whole with the same formatter, so both dates
                    // must fit that pattern for the comparison below to run.
                    dateServerGlobalTime = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().
                            parse(measMedDosage.getGlobalTime());
                } catch (ParseException e) {
                    Log.e(TAG, "insertMeasurementMedicationRef()", e);
                    log.error("insertMeasurementMedicationRef() - " ,e);
                }
                // The local row is replaced only when the server time is strictly later. Equal
                // times keep the local row, so sending the same record twice does not rewrite it.
                if (dateServerGlobalTime != null && dateTableGlobalTime != null
                        && dateServerGlobalTime.getTime() > dateTableGlobalTime.getTime()) {
                    ContentValues contentValues = insertMeasurementMedicationRefDetails(measMedDosage);
                    db.update(sync_MeasurementMedicationRef, contentValues, "Source=?",
                            new String[]{measMedDosage.getSource()});
                }
            } else {
                // A record that is absent locally and already deleted on the server is not
                // inserted. A deleted record that exists locally still reaches the update branch
                // above, so the deletion flag is carried over.
                if (!measMedDosage.isIsDeleted()) {
                    ContentValues contentValues = insertMeasurementMedicationRefDetails(measMedDosage);
                    db.insert(sync_MeasurementMedicationRef, null, contentValues);
                }
            }
            cursorSrc.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Insert MeasurementMedicationRef data into content value
     *
     * @param measMedDosage
     * @return
     */
    private ContentValues insertMeasurementMedicationRefDetails(MeasurementMedicationRef measMedDosage) {
        ContentValues contentValues = new ContentValues();
        // A positive server MedicationId is only a signal that a medication is linked. The local
        // id is looked up through the medication's Source, and it becomes 0 when no local
        // Medication row has that Source. A zero or negative server id always stores 0.
        contentValues.put("MedicationId", measMedDosage.getMedicationId() > 0 ? getMedicationID(measMedDosage.getMedicationRecordSource()) : 0);
        // Each measurement link is written only when its Source is non-empty. A missing Source
        // leaves that column out, so an update keeps the existing link and an insert uses the
        // column default.
        if (measMedDosage.getGlucoseMeasurementRecordSource() != null && measMedDosage.getGlucoseMeasurementRecordSource().length() > 0)
            contentValues.put("GlucoseMeasurementId", getGlucoseMeasurementID(measMedDosage.getGlucoseMeasurementRecordSource()));
        if (measMedDosage.getBPMeasurementsRecordSource() != null && measMedDosage.getBPMeasurementsRecordSource().length() > 0)
            contentValues.put("MeasurementID", getBPMeasurementID(measMedDosage.getBPMeasurementsRecordSource()));
        if (measMedDosage.getScaleMeasurementRecordSource() != null && measMedDosage.getScaleMeasurementRecordSource().length() > 0)
            contentValues.put("ScaleMeasurementID", getScaleMeasurementID(measMedDosage.getScaleMeasurementRecordSource()));
        if (measMedDosage.getASMeasurementDetailsRecordSource() != null && measMedDosage.getASMeasurementDetailsRecordSource().length() > 0)
            contentValues.put("ASMeasurementDetailID", getASMeasurementDetailID(measMedDosage.getASMeasurementDetailsRecordSource()));
        if (measMedDosage.getSleepMasterRecordSource() != null && measMedDosage.getSleepMasterRecordSource().length() > 0)
            contentValues.put("SleepMasterId", getSleepMeasurementID(measMedDosage.getSleepMasterRecordSource()));
        // The owner is always the current user from Constants, whatever user the server record
        // carries.
        contentValues.put("UserId", Constants.USER_ID);
        contentValues.put("Dose", measMedDosage.getDose());
        contentValues.put("DoseUnit", measMedDosage.getDoseUnit());
        contentValues.put("HowOftenTaken", measMedDosage.getHowOftenTaken());
        contentValues.put("CreatedDate", measMedDosage.getCreatedDate());
        contentValues.put("UpdatedDate", measMedDosage.getUpdatedDate());
        contentValues.put("UpdatedSource", measMedDosage.getUpdatedSource());
        contentValues.put("DeletedDate", measMedDosage.getDeletedDate());
        contentValues.put("IsDeleted", measMedDosage.isIsDeleted());
        contentValues.put("Source", measMedDosage.getSource());
        contentValues.put("GlobalTime", measMedDosage.getGlobalTime());
        contentValues.put("Revision", measMedDosage.getRevision());
        contentValues.put("IsNewRecord", measMedDosage.isIsNewRecord());
        return contentValues;
    }

    /**
     * Get MedicationID using Medication source
     *
     * @param medicationSource
     * @return
     */
    private int getMedicationID(String medicationSource) {
        int medicationID = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursorSrc = db.query("Medication", new String[]{"MedicationId"},
                "Source=?", new String[]{medicationSource}, null, null, null);
        if (cursorSrc.getCount() > 0 && cursorSrc.moveToFirst()) {
            medicationID = cursorSrc.getInt(cursorSrc.getColumnIndex("MedicationId"));
        }
        cursorSrc.close();
        DatabaseManager.getInstance().closeDatabase();
        return medicationID;
    }

    /**
     * Get ScaleMeasurementID using Scale source
     *
     * @param scaleSource
     * @return
     */
    private int getScaleMeasurementID(String scaleSource) {
        int scaleMeasurementID = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursorSrc = db.query("ScaleMeasurements", new String[]{"ScaleMeasurementID"},
                "Source=?", new String[]{scaleSource}, null, null, null);
        if (cursorSrc.getCount() > 0 && cursorSrc.moveToFirst()) {
            scaleMeasurementID = cursorSrc.getInt(cursorSrc.getColumnIndex("ScaleMeasurementID"));
        }
        cursorSrc.close();
        DatabaseManager.getInstance().closeDatabase();
        return scaleMeasurementID;
    }

    /**
     * Get ASMeasurementDetailID using ASMeasurementDetails source
     *
     * @param ASMeasurementDetailSource
     * @return
     */
    private int getASMeasurementDetailID(String ASMeasurementDetailSource) {
        int ASMeasurementDetailID = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursorSrc = db.query("ASMeasurementDetails", new String[]{"ASMeasurementDetailId"},
                "Source=?", new String[]{ASMeasurementDetailSource}, null, null, null);
        if (cursorSrc.getCount() > 0 && cursorSrc.moveToFirst()) {
            ASMeasurementDetailID = cursorSrc.getInt(cursorSrc.getColumnIndex("ASMeasurementDetailId"));
        }
        cursorSrc.close();
        DatabaseManager.getInstance().closeDatabase();
        return ASMeasurementDetailID;
    }

    /**
     * Get SleepMeasurementID using sleepMaster source
     *
     * @param SleepMasterSource
     * @return
     */
    private int getSleepMeasurementID(String SleepMasterSource) {
        int SleepMeasurementID = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursorSrc = db.query("SleepMaster", new String[]{"SleepMasterId"},
                "Source=?", new String[]{SleepMasterSource}, null, null, null);
        if (cursorSrc.getCount() > 0 && cursorSrc.moveToFirst()) {
            SleepMeasurementID = cursorSrc.getInt(cursorSrc.getColumnIndex("SleepMasterId"));
        }
        cursorSrc.close();
        DatabaseManager.getInstance().closeDatabase();
        return SleepMeasurementID;
    }

    /**
     * Get BPMeasurementID using BPMonitor source
     *
     * @param measurementsSource
     * @return
     */
    private int getBPMeasurementID(String measurementsSource) {
        int measurementID = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursorSrc = db.query("Measurements", new String[]{"MeasurementID"},
                "Source=?", new String[]{measurementsSource}, null, null, null);
        if (cursorSrc.getCount() > 0 && cursorSrc.moveToFirst()) {
            measurementID = cursorSrc.getInt(cursorSrc.getColumnIndex("MeasurementID"));
        }
        cursorSrc.close();
        DatabaseManager.getInstance().closeDatabase();
        return measurementID;
    }

    /**
     * Get GlucoseMeasurementID using GM source
     *
     * @param glucoseMeasurementsSource
     * @return
     */
    private int getGlucoseMeasurementID(String glucoseMeasurementsSource) {
        int glucoseMeasurementID = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursorSrc = db.query("GlucoseMeasurements", new String[]{"GlucoseMeasurementID"},
                "Source=?", new String[]{glucoseMeasurementsSource}, null, null, null);
        if (cursorSrc.getCount() > 0 && cursorSrc.moveToFirst()) {
            glucoseMeasurementID = cursorSrc.getInt(cursorSrc.getColumnIndex("GlucoseMeasurementID"));
        }
        cursorSrc.close();
        DatabaseManager.getInstance().closeDatabase();
        return glucoseMeasurementID;
    }

    /**
     * To insert ProductOverview data into local database
     *
     * @param data
     */
    private void insertProductOverview(ArrayList<ProductOverview> data) {
        final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < data.size(); i++) {
            ProductOverview starterGuide = data.get(i);
            ContentValues statementTypeGuide = new ContentValues();
            statementTypeGuide.put("ProductOverviewValue", starterGuide.getProductOverviewValue());
            statementTypeGuide.put("ProductCategoryName", starterGuide.getProductCategoryName());
            statementTypeGuide.put("ImageName", starterGuide.getImageName());
            statementTypeGuide.put("Culture", starterGuide.getCulture());
            statementTypeGuide.put("CreatedDate", starterGuide.getCreatedDate());
            statementTypeGuide.put("UpdatedDate", starterGuide.getUpdatedDate());
            statementTypeGuide.put("Revision", starterGuide.getRevision());
            statementTypeGuide.put("DeletedDate", starterGuide.getDeletedDate());
            statementTypeGuide.put("CreatedBy", starterGuide.getCreatedBy());
            statementTypeGuide.put("UpdatedBy", starterGuide.getUpdatedBy());
            statementTypeGuide.put("Sequence", starterGuide.getSequence());
            // The id is concatenated into the selection, so it must be numeric for the WHERE
            // clause to parse.
            Cursor cursor = db.query(sync_ProductOverview, null,
                    "ProductOverviewId=" + starterGuide.getProductOverviewId(), null,
                    null, null, null);
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                db.update(sync_ProductOverview, statementTypeGuide, "ProductOverviewId=" + starterGuide.getProductOverviewId(), null);
            } else {
                statementTypeGuide.put("ProductOverviewId", starterGuide.getProductOverviewId());
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * To insert ProductOverviewDetails data into local database
     *
     * @param productOverviewDetails
     */
    private void insertProductOverviewDetails(ArrayList<ProductOverviewDetails> productOverviewDetails) {
        final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < productOverviewDetails.size(); i++) {
            ProductOverviewDetails overviewDetails = productOverviewDetails.get(i);
            ContentValues contentValues = new ContentValues();
            contentValues.put("ProductOverviewValue", overviewDetails.getProductOverviewValue());
            contentValues.put("ProductName", overviewDetails.getProductName());
            contentValues.put("ShortDescription", overviewDetails.getShortDescription());
            contentValues.put("DetailDescription", overviewDetails.getDetailDescription());
            contentValues.put("Culture", overviewDetails.getCulture());
            contentValues.put("SmallImageName", overviewDetails.getSmallImageName());
            contentValues.put("BigImageName", overviewDetails.getBigImageName());
            contentValues.put("CreatedDate", overviewDetails.getCreatedDate());
            contentValues.put("UpdatedDate", overviewDetails.getUpdatedDate());
            contentValues.put("Revision", overviewDetails.getRevision());
            contentValues.put("DeletedDate", overviewDetails.getDeletedDate());
            contentValues.put("CreatedBy", overviewDetails.getCreatedBy());
            contentValues.put("UpdatedBy", overviewDetails.getUpdatedBy());
            contentValues.put("Sequence", overviewDetails.getSequence());
            // One selection string serves both the existence check and the update, so both always
            // target the same row.
            String where = "Id=" + overviewDetails.getId();
            Cursor cursorSrc = db.query(sync_ProductOverviewDetails, null, where, null, null, null, null);
            if (cursorSrc.getCount() > 0 && cursorSrc.moveToFirst()) {
                contentValues.put("Id", overviewDetails.getId());
                db.update(sync_ProductOverviewDetails, contentValues, where, null);
            }
            cursorSrc.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * To insert BPInfo data into local database
     *
     * @param BPInfoData
     */
    private void insertBPInfo(ArrayList<BPInfo> BPInfoData) {
        final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < BPInfoData.size(); i++) {
            BPInfo bloodPressureInfo = BPInfoData.get(i);
            ContentValues contentValues = new ContentValues();
            contentValues.put("Id", bloodPressureInfo.getId());
            contentValues.put("Info", bloodPressureInfo.getInfo());
            contentValues.put("Culture", bloodPressureInfo.getCulture());
            contentValues.put("CreatedDate", bloodPressureInfo.getCreatedDate());
            contentValues.put("UpdatedDate", bloodPressureInfo.getUpdatedDate());
            contentValues.put("Revision", bloodPressureInfo.getRevision());
            contentValues.put("DeletedDate", bloodPressureInfo.getDeletedDate());
            contentValues.put("IsDeleted", bloodPressureInfo.getIsDeleted());
            contentValues.put("CreatedBy", bloodPressureInfo.getCreatedBy());
            contentValues.put("UpdatedBy", bloodPressureInfo.getUpdatedBy());
            contentValues.put("DeletedBy", bloodPressureInfo.getDeletedBy());
            Cursor cursorSrc = db.rawQuery("select * from BPInfo where Id="
                    + bloodPressureInfo.getId(), null);
            // Only the row count is checked, so the cursor is never moved and its contents are not
            // read.
            if (cursorSrc.getCount() > 0) {
                db.update(sync_BPInfo, contentValues, "Id=" + bloodPressureInfo.getId(), null);
            } else {
                if (!bloodPressureInfo.getIsDeleted())
                    db.insert(sync_BPInfo, null, contentValues);
            }
            cursorSrc.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * To insert GlucoseInfo data into local database
     *
     * @param GlucoseInfoData
     */
    private void insertGlucoseInfo(ArrayList<GlucoseInfo> GlucoseInfoData) {
        final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < GlucoseInfoData.size(); i++) {
            GlucoseInfo glucoseInfo = GlucoseInfoData.get(i);
            ContentValues contentValues = new ContentValues();
            contentValues.put("Id", glucoseInfo.getId());
            contentValues.put("Info", glucoseInfo.getInfo());
            contentValues.put("Culture", glucoseInfo.getCulture());
            contentValues.put("Type", glucoseInfo.getType());
            contentValues.put("CreatedDate", glucoseInfo.getCreatedDate());
            contentValues.put("UpdatedDate", glucoseInfo.getUpdatedDate());
            contentValues.put("Revision", glucoseInfo.getRevision());
            contentValues.put("DeletedDate", glucoseInfo.getDeletedDate());
            contentValues.put("IsDeleted", glucoseInfo.getIsDeleted());
            contentValues.put("CreatedBy", glucoseInfo.getCreatedBy());
            contentValues.put("UpdatedBy", glucoseInfo.getUpdatedBy());
            contentValues.put("DeletedBy", glucoseInfo.getDeletedBy());
            Cursor cursorSrc = db.rawQuery("select * from GlucoseInfo where Id="
                    + glucoseInfo.getId(), null);
            if (cursorSrc.getCount() > 0) {
                db.update(sync_GlucoseInfo, contentValues, "Id=" + glucoseInfo.getId(), null);
            } else {
                if (!glucoseInfo.getIsDeleted())
                    db.insert(sync_GlucoseInfo, null, contentValues);
            }
            cursorSrc.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * To insert ScaleInfo data into local database
     *
     * @param scaleInfoData
     */
    private void insertScaleInfo(ArrayList<ScaleInfo> scaleInfoData) {
        final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < scaleInfoData.size(); i++) {
            ScaleInfo scaleInfo = scaleInfoData.get(i);
            ContentValues contentValues = new ContentValues();
            contentValues.put("Id", scaleInfo.getId());
            contentValues.put("Info", scaleInfo.getInfo());
            contentValues.put("Culture", scaleInfo.getCulture());
            contentValues.put("Type", scaleInfo.getType());
            contentValues.put("CreatedDate", scaleInfo.getCreatedDate());
            contentValues.put("UpdatedDate", scaleInfo.getUpdatedDate());
            contentValues.put("Revision", scaleInfo.getRevision());
            contentValues.put("DeletedDate", scaleInfo.getDeletedDate());
            contentValues.put("IsDeleted", scaleInfo.getIsDeleted());
            contentValues.put("CreatedBy", scaleInfo.getCreatedBy());
            contentValues.put("UpdatedBy", scaleInfo.getUpdatedBy());
            contentValues.put("DeletedBy", scaleInfo.getDeletedBy());
            Cursor cursorSrc = db.rawQuery("select * from ScaleInfo where Id="
                    + scaleInfo.getId(), null);
            if (cursorSrc.getCount() > 0) {
                db.update(sync_ScaleInfo, contentValues, "Id=" + scaleInfo.getId(), null);
            } else {
                if (!scaleInfo.getIsDeleted())
                    db.insert(sync_ScaleInfo, null, contentValues);
            }
            cursorSrc.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * To store productoverview images into ProductOverviewImages folder
     *
     * @param productOverviewImages
     */
    private void insertProductOverviewImageList(ArrayList<String> productOverviewImages) {
        for (int productOverviewImage = 0; productOverviewImage < productOverviewImages.size(); productOverviewImage++) {
            ProductOverviewImages productOverviewImagesObj = new ProductOverviewImages();
            String imageName = productOverviewImages.get(productOverviewImage);
            // The name is tested with contains rather than endsWith, so a name holding ".png"
            // anywhere, even mid-path, is left unchanged.
            if (!imageName.contains(".png"))
                imageName = imageName + ".png";
            Bitmap productOverviewImagesBitmap = null;
            try {
                productOverviewImagesBitmap = productOverviewImagesObj.getBitmapFromURL(imageName);
            } catch (Exception e) {
                Log.e(TAG, "insertProductOverviewImageList()", e);
                log.error("insertProductOverviewImageList() - " ,e);
            }
            // Keeps only the part after the last slash. For example, "img/x.png" becomes "x.png".
            // A name with no slash gives lastIndexOf of -1, so the whole name is kept.
            String imageName1 = imageName.substring(imageName.lastIndexOf('/') + 1);
            if (productOverviewImagesBitmap != null)
                productOverviewImagesObj.saveBitmap(context, productOverviewImagesBitmap, imageName1, "ProductOverviewImages");
        }
    }

    /**
     * To store productoverviewDetails images into ProductOverviewDetailImages folder
     *
     * @param productOverviewDetailsImages
     */
    private void insertProductOverviewDetailsImageList(ArrayList<String> productOverviewDetailsImages) {
        for (int productOverviewDetailImage = 0; productOverviewDetailImage < productOverviewDetailsImages.size(); productOverviewDetailImage++) {
            ProductOverviewImages productOverviewDetailImagesObj = new ProductOverviewImages();
            String imageName = productOverviewDetailsImages.get(productOverviewDetailImage);
            if (!imageName.contains(".png"))
                imageName = imageName + ".png";
            Bitmap productOverviewDetailImagesBitmap = null;
            try {
                productOverviewDetailImagesBitmap = productOverviewDetailImagesObj.getBitmapFromURL(imageName);
            } catch (Exception e) {
                Log.e(TAG, "insertProductOverviewDetailsImageList()", e);
                log.error("insertProductOverviewDetailsImageList() - " ,e);
            }
            String imageName1 = imageName.substring(imageName.lastIndexOf('/') + 1);
            if (productOverviewDetailImagesBitmap != null)
                productOverviewDetailImagesObj.saveBitmap(context, productOverviewDetailImagesBitmap, imageName1, "ProductOverviewDetailImages");
        }
    }


    /**
     * To get sync Values for sync history table
     *
     * @return
     */
    private ContentValues getSyncContentValue() {
        String dateTime = Constants.getDateFormatting(new Date(),
                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(),
                true);
        ContentValues initialValues = new ContentValues();
        initialValues.put("SyncHistoryId", Constants.SYNC_HISTORY_ID);
        initialValues.put("UploadStartTime", dateTime);
        initialValues.put("UploadStatus", 1);
        return initialValues;
    }



    /**
     * Insert Legal Information
     *
     * @param legalInformationlist
     */
    private void insertLegalInformationList(ArrayList<LegalInformation> legalInformationlist) {
        final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < legalInformationlist.size(); i++) {
            LegalInformation legalInformation = legalInformationlist.get(i);

            ContentValues contentValues = new ContentValues();
            contentValues.put("Id", legalInformation.getId());
            contentValues.put("Info", legalInformation.getInfo());
            contentValues.put("Culture", legalInformation.getCulture());
            contentValues.put("Type", legalInformation.getType());
            contentValues.put("CreatedDate", legalInformation.getCreatedDate());
            contentValues.put("CreatedBy", legalInformation.getCreatedBy());
            contentValues.put("UpdatedDate", legalInformation.getUpdatedDate());
            contentValues.put("UpdatedBy", legalInformation.getUpdatedBy());
            contentValues.put("DeletedDate", legalInformation.getDeletedDate());
            contentValues.put("DeletedBy", legalInformation.getDeletedBy());
            contentValues.put("IsDeleted", legalInformation.isIsDeleted());
            contentValues.put("Revision", legalInformation.getRevision());
            contentValues.put("GlobalTime", legalInformation.getGlobalTime());

            Cursor cursorSrc = db.rawQuery("select * from " + "LegalInformation" + " where Id="
                    + legalInformation.getId(), null);
            if (cursorSrc.getCount() > 0) {
                db.update("LegalInformation", contentValues, "Id="
                        + legalInformation.getId(), null);
            } else {
                if (!legalInformation.isIsDeleted()) {
                    db.insert("LegalInformation", null, contentValues);
                }
            }
            cursorSrc.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }



    /**
     * insert app config settings
     *
     * @param appConfigSettings
     */
    private void insertAppConfigSettings(ArrayList<AppConfig> appConfigSettings) {
        final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < appConfigSettings.size(); i++) {
            AppConfig appConfig = appConfigSettings.get(i);
            ContentValues contentValues = getAppConfigContentValues(appConfig);
            Cursor cursor = db.rawQuery("select * from " + "AppConfig"
                    + " where AppConfigID=" + appConfig.getAppConfigID(), null);

            if (cursor.getCount() > 0)
                db.update("AppConfig", contentValues,
                        "AppConfigID=" + appConfig.getAppConfigID(), null);
            else {
                if (!appConfig.isIsDeleted())
                    db.insert("AppConfig", null, contentValues);
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * To insert sync history for particular sync
     *
     * @param initialValues
     */
    private void insertSyncHistoryDetail(ContentValues initialValues, String whereCondition) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Constants.SYNC_HISTORY_DETAIL_ID = (int) db.insert("SyncHistoryDetail", null, initialValues);
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Insert app config details
     *
     * @param appConfig
     * @return the ContentValues
     */
    private ContentValues getAppConfigContentValues(AppConfig appConfig) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("AppConfigID", appConfig.getAppConfigID());
        contentValues.put("Type", appConfig.getType());
        contentValues.put("Key", appConfig.getKey());
        contentValues.put("Value", appConfig.getValue());
        contentValues.put("IsDeleted", appConfig.isIsDeleted());
        return contentValues;
    }

    /**
     * To mark the current sync history entry as unsuccessful
     */
    private void updateSyncHistoryUnsuccess() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String dateTime = Constants.getDateFormatting(new Date(),
                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(),
                true);
        ContentValues contentValues = new ContentValues();
        contentValues.put("EndTime", dateTime);
        contentValues.put("Status", 4);
        db.update("SyncHistory", contentValues, "SyncHistoryId="
                + Constants.SYNC_HISTORY_ID, null);
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * get DeviceDurationId
     *
     * @param duration
     * @return
     */
    public int getDeviceDurationId(String duration) {
        int id = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // USER_ID is turned into a string because selection arguments must be strings.
        Cursor cursor = db.query("DeviceClassDurationSettings", null, "UserId=? AND Duration=?", new String[]{Constants.USER_ID + "", duration}, null, null, null);
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            id = cursor.getInt(cursor.getColumnIndex("DeviceClassDurationSettingId"));
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return id;
    }

    /**
     * get DeviceClientRelationshipId
     *
     * @return
     */
    private int getDeviceClientRelationshipId(String records) {
        int id = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.query("DeviceClientRelationship", null, "Source=?",
                new String[]{records}, null, null, null);
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            id = cursor.getInt(cursor.getColumnIndex("ID"));
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return id;
    }
}
