/*
 * Reads localized product catalogue content. getProductCategoryList returns the categories, and
 * getProductOverviewItemList returns the products for one category's overview value. Both match
 * Constants.LANGUAGE case-insensitively, skip deleted rows whether IsDeleted holds "false" or 0,
 * and sort by Sequence. They return null, not an empty list, when nothing matches or the query
 * fails. Each call opens the database through DatabaseManager and releases it in finally.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

import android.database.Cursor;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.json.ProductOverview;
import com.obbetia.connect.healthmanager.core.json.ProductOverviewDetails;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import java.util.ArrayList;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class ProductOverviewDataHelper {

    private static final String TAG = ProductOverviewDataHelper.class.getSimpleName();

    public ArrayList<ProductOverview> getProductCategoryList() {
        // Opening happens outside the try, so a failure here reaches the caller instead of the
        // log.
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        ArrayList<ProductOverview> productOverviewList = null;

        String[] columns = new String[]{"ProductCategoryName", "ImageName",
                "ProductOverviewValue"};
        try {
            // UPPER on Culture plus an upper-cased argument makes the match case-insensitive:
            // "en-us" matches "EN-US". The two IsDeleted arguments cover text and numeric storage.
            cursor = sqLiteDatabase.query("ProductOverview", columns,
                    "UPPER(Culture)=? and (IsDeleted=? or IsDeleted=?)",
                    new String[]{Constants.LANGUAGE.toUpperCase(), "false", "0"}, null, null, "Sequence", null);

            if (cursor != null && cursor.getCount() > 0) {
                productOverviewList = new ArrayList<>();
                while (cursor.moveToNext()) {
                    ProductOverview productOverview = new ProductOverview();
                    productOverview.setProductCategoryName(cursor.getString(cursor.getColumnIndex(columns[0])));
                    productOverview.setImageName(cursor.getString(cursor.getColumnIndex(columns[1])));
                    // The value is read as text and parsed. A non-numeric entry throws, ends the
                    // loop, and the list built so far is still returned, because it was assigned
                    // before the loop.
                    productOverview.setProductOverviewValue(Integer.parseInt(cursor.getString(cursor.getColumnIndex(columns[2]))));
                    productOverviewList.add(productOverview);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getProductCategoryList() : " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (sqLiteDatabase.isOpen() && sqLiteDatabase != null) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return productOverviewList;
    }

    /**
     * overviewValue is bound as a string and compared with ProductOverviewValue, so it should hold
     * the category's number in decimal form.
     */
    public ArrayList<ProductOverviewDetails> getProductOverviewItemList(String overviewValue) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        ArrayList<ProductOverviewDetails> productOverviewItemList = null;
        String[] columns = new String[]{"ProductName", "ShortDescription",
                "SmallImageName", "DetailDescription"};
        try {
            // The five placeholders bind in order to overviewValue, the upper-cased language,
            // "false", "0" and "1", so only rows with IsActive equal to 1 are returned.
            cursor = sqLiteDatabase.query("ProductOverviewDetails", columns,
                    "ProductOverviewValue=? and UPPER(Culture)=? and (IsDeleted=? or IsDeleted=?) and IsActive = ?",
                    new String[]{overviewValue, Constants.LANGUAGE.toUpperCase(), "false",
                            String.valueOf(0), String.valueOf(1)}, null, null, "Sequence", null);

            // With no matching rows the list stays null. Callers must check for null before
            // iterating.
            if (cursor != null && cursor.getCount() > 0) {
                productOverviewItemList = new ArrayList<>();
                while (cursor.moveToNext()) {
                    ProductOverviewDetails productOverviewItem = new ProductOverviewDetails();
                    productOverviewItem.setProductName(cursor.getString(cursor.getColumnIndex(columns[0])));
                    productOverviewItem.setShortDescription(cursor.getString(cursor.getColumnIndex(columns[1])));
                    productOverviewItem.setSmallImageName(cursor.getString(cursor.getColumnIndex(columns[2])));
                    productOverviewItem.setDetailDescription(cursor.getString(cursor.getColumnIndex(columns[3])));
                    productOverviewItemList.add(productOverviewItem);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getProductOverviewItemList() : " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (sqLiteDatabase.isOpen() && sqLiteDatabase != null) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return productOverviewItemList;
    }
}
