/*
 * Turns rows of the LookUp table into display lists. Each of the three query methods reads
 * non-deleted rows ordered by Sequence, treats each row's LookUpKey as the name of an Android
 * string resource, and keeps the row's Value as the item's value. When the query yields no rows,
 * they fall back to a lookup array parsed from JSON by LookupHandler, cached in
 * Constants.LOOKUP_JSON_ARRAY and shared between them. Each opens the database through
 * DatabaseManager at the start and closes it before returning. The selected flag marks the entry
 * whose Value equals the language this helper captured at construction.
 */
package com.obbetia.connect.healthmanager.data.datahelper

import android.content.Context
import android.content.res.Configuration
import android.database.Cursor
import android.text.TextUtils
import com.obbetia.connect.healthmanager.core.json.MedicationLocalization
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.Enumeration
import com.obbetia.connect.healthmanager.core.util.LookupHandler
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager
import com.obbetia.connect.healthmanager.helperclasses.Constants as HelperConstants
import org.slf4j.LoggerFactory
import java.util.Locale

class LookupDataHelper {

    private val log = LoggerFactory.getLogger(LookupDataHelper::class.java)
    private val TAG = LookupDataHelper::class.java.simpleName
    /**
     * Copied once when the helper is constructed, so a later change to Constants.LANGUAGE is not
     * seen by an existing instance; create a new helper after switching language.
     */
    private val currentLocale = Constants.LANGUAGE

    /**
     * get the values from the LookUp table for lookupName LANGUAGE
     */
    fun getLanguageValue(context: Context): ArrayList<String> {
        val listItems = ArrayList<ListItems>()
        val languageValue = ArrayList<String>()
        var cursor: Cursor?
        val database = DatabaseManager.getInstance().openDatabase()
        // The quote opened by the "Name='" prefix in the query closes here, so the full clause
        // reads Name='<language lookup name>' AND IsDeleted=0.
        val selection = Enumeration.LookUpName.LANGUAGE.value + "' AND IsDeleted=0" + " "
        cursor = database.query(
            "LookUp", null, "Name='$selection", null, null, null, "Sequence ASC"
        )
        // A null cursor and a zero-row result both take the JSON fallback; the count check also
        // ensures moveToFirst lands on a real row.
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val item = ListItems()
                val key = cursor.getString(cursor.getColumnIndex("LookUpKey"))
                val value = cursor.getString(cursor.getColumnIndex("Value"))
                // Resolved in the context's current configuration, not in the captured language;
                // getIdentifier gives 0 when no string has this name, and the row is then skipped
                // without logging.
                val id = context.resources.getIdentifier(key, "string", context.packageName)
                if (id != 0) {
                    try {
                        val str = context.getString(id)
                        item.text = str
                        item.selected = value == currentLocale
                        item.value = value
                        listItems.add(item)
                    } catch (ex: Exception) {
                        log.error("$TAG  Resource key not Found getLanguageValue() - $ex")
                    }
                }
                cursor.moveToNext()
            }
        } else {
            // read from the Json
            if (Constants.LOOKUP_JSON_ARRAY.isEmpty()) {
                val lh = LookupHandler()
                Constants.LOOKUP_JSON_ARRAY = lh.getLookUpArrayFromJson(context)
            }
            val array = Constants.LOOKUP_JSON_ARRAY
            // Mirrors the SQL filter on Name and IsDeleted, but keeps the array's own order, with
            // no sort on Sequence.
            val filteredLanguages = array.filter {
                it.name == Enumeration.LookUpName.LANGUAGE.value
                        && it.isDeleted == 0
            }
            for (i in 0 until filteredLanguages.size) {
                val item = ListItems()
                val obj = filteredLanguages[i]
                val key = obj.lookUpKey
                val value = obj.value

                val id = context.resources.getIdentifier(key, "string", context.packageName)

                if (id != 0) {
                    try {
                        val str = context.getString(id)
                        item.text = str

                        item.selected = value == currentLocale
                        item.value = value!!
                        listItems.add(item)
                    } catch (ex: Exception) {
                        log.error("$TAG  Resource key not Found getLanguageValue() - $ex")
                    }
                }
            }
        }

        // close Cursor
        cursor!!.close()
        val databaseManager = DatabaseManager.getInstance()
        // Pairs with the openDatabase call at the top of the method.
        databaseManager.closeDatabase()

        // Only the Value of each kept item is returned, in the order the rows were read.
        for (index in listItems) {
            languageValue.add(index.value)
        }
        return languageValue
    }

    /**
     * Returns one item per non-deleted row with the given Name whose key has a string, localised to
     * the configured language.
     */
    fun getLookUpData(lookupName: String, context: Context): ArrayList<ListItems> {
        val listItems = ArrayList<ListItems>()
        var cursor: Cursor?
        val database = DatabaseManager.getInstance().openDatabase()
        // The lookup name is bound as a query argument instead of being spliced into the clause as
        // in getLanguageValue.
        val selection = "Name=? AND IsDeleted=0" + " "
        cursor = database.query(
            "LookUp", null, selection, arrayOf(lookupName), null, null, "Sequence ASC"
        )
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val key = cursor.getString(cursor.getColumnIndex("LookUpKey"))
                // Recomputed for every row; the Locale from HelperConstants.SHC_LOCALE is passed
                // to getLocalizedString, so the text follows the captured language rather than the
                // device setting.
                val currentLocal: Locale = HelperConstants.SHC_LOCALE.getLocale(currentLocale)

                val text = getLocalizedString(context, key, currentLocal)
                val item = ListItems()
                try {
                    // A row whose key has no string resource is dropped, as in getLanguageValue, so
                    // every returned item has its text and value set.
                    if (!TextUtils.isEmpty(text)) {
                        item.text = text
                        item.value = cursor.getString(cursor.getColumnIndex("Value"))
                        // Case-insensitive, so a Value equal to the captured language in any
                        // letter case marks the item selected.
                        item.selected = item.value.equals(currentLocale, ignoreCase = true)
                        listItems.add(item)
                    }
                } catch (ex: Exception) {
                    log.error("$TAG  Resource key not Found getLookUpData() - $ex")
                }
                cursor.moveToNext()
            }

        } else {

            if (Constants.LOOKUP_JSON_ARRAY.isEmpty()) {
                val lh = LookupHandler()
                Constants.LOOKUP_JSON_ARRAY = lh.getLookUpArrayFromJson(context)
            }
            val array = Constants.LOOKUP_JSON_ARRAY
            val filteredLanguages = array.filter {
                it.name == lookupName
                        && it.isDeleted == 0
            }
            for (i in 0 until filteredLanguages.size) {
                val key = filteredLanguages[i].lookUpKey!!
                val text = getLocalizedString(context, key, HelperConstants.SHC_LOCALE.getLocale(currentLocale))
                try {
                    val item = ListItems()
                    try {
                        if (!TextUtils.isEmpty(text)) {
                            item.text = text
                            val value = filteredLanguages[i].value
                            item.value = value!!
                            item.selected = item.value.equals(currentLocale, ignoreCase = true)
                            listItems.add(item)
                        }
                    } catch (ex: Exception) {
                        log.error("$TAG  Resource key not Found getLookUpData() - $ex")
                    }
                } catch (ex: Exception) {
                    log.error("$TAG  Resource key not Found getLanguageValue() - $ex")
                }
            }

        }
        // Uses ?. so a null cursor is skipped when closing.
        cursor?.close()
        val databaseManager = DatabaseManager.getInstance()
        databaseManager.closeDatabase()
        return listItems
    }

    /**
     * get all non-deleted entries of the LookUp table and pack them into an Array of MedicationLocalization
     */

    fun dataMedicationLocalization(context: Context?): ArrayList<MedicationLocalization> {
        val listItems = ArrayList<MedicationLocalization>()
        var cursor: Cursor?
        val database = DatabaseManager.getInstance().openDatabase()
        // No Name condition: every non-deleted row of every lookup list comes back, ordered by
        // Sequence.
        cursor = database.query("LookUp", null, "IsDeleted=0" + " ", null, null, null, "Sequence ASC")
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                // get the key name
                val item = MedicationLocalization()
                val key = cursor.getString(cursor.getColumnIndex("LookUpKey"))
                val value = cursor.getString(cursor.getColumnIndex("Value"))

                val currentLocal: Locale = HelperConstants.SHC_LOCALE.getLocale(currentLocale)
                // context is declared nullable but must be non-null here, or !! throws
                // NullPointerException.
                val text = getLocalizedString(context!!, key, currentLocal)

                try {
                    if (!TextUtils.isEmpty(text)) {
                        item.medDisplayText = text
                        // Exact, case-sensitive comparison here, while the JSON branch below
                        // ignores case.
                        item.selected = value == this.currentLocale
                        item.medValue = value
                    }
                } catch (ex: Exception) {
                    log.error("$TAG  Resource key not Found getLanguageValue() - $ex")
                }
                // Added even when no string exists for the key; such an item keeps
                // MedicationLocalization's defaults for display text and value, so the result has
                // one entry per row, unlike getLookUpData.
                listItems.add(item)
                cursor.moveToNext()
            }

        } else {

            if (Constants.LOOKUP_JSON_ARRAY.isEmpty()) {
                val lh = LookupHandler()
                Constants.LOOKUP_JSON_ARRAY = lh.getLookUpArrayFromJson(context!!)
            }
            val array = Constants.LOOKUP_JSON_ARRAY
            // Same filter as the SQL query: only IsDeleted equal to 0, with no Name condition.
            val filteredLanguages = array.filter {
                it.isDeleted == 0
            }

            for (i in 0 until filteredLanguages.size) {
                val item = ListItems()
                val obj = filteredLanguages[i]
                val key = obj.lookUpKey
                val value = obj.value
                val text = getLocalizedString(context!!, key!!, HelperConstants.SHC_LOCALE.getLocale(currentLocale))
                try {
                    val medicationLocalization = MedicationLocalization()
                    try {
                        if (!TextUtils.isEmpty(text)) {
                            medicationLocalization.medDisplayText = text
                            medicationLocalization.medValue = obj.value!!
                            medicationLocalization.selected = medicationLocalization.medValue.equals(currentLocale, ignoreCase = true)
                        }
                    } catch (ex: Exception) {
                        log.error("$TAG  Resource key not Found getLookUpData() - $ex")
                    }
                    // Added whether or not text was found, matching the database branch.
                    listItems.add(medicationLocalization)
                } catch (ex: Exception) {
                    log.error("$TAG  Resource key not Found getLanguageValue() - $ex")
                }

            }
        }
        cursor!!.close()
        val databaseManager = DatabaseManager.getInstance()
        databaseManager.closeDatabase()
        return listItems
    }


    /**
     * Looks up keyName as a string resource in the given locale without changing the app's own
     * configuration: a copy of the current Configuration gets the locale, and a separate Context
     * built from it picks the translation. Returns an empty string when no resource has that name,
     * which getLookUpData takes as the signal to drop the row.
     */
    fun getLocalizedString(context: Context, keyName: String, locale: Locale): String {
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        val localizedContext = context.createConfigurationContext(config)

        // The original context's package name is used; the localized context only changes which
        // translation getString returns.
        val id = localizedContext.resources.getIdentifier(keyName, "string", context.packageName)
        return if (id != 0) {
            localizedContext.getString(id)
        } else {
            ""
        }
    }

    /**
     * text and value are lateinit; getLookUpData returns only items with both set.
     */
    class ListItems {
        lateinit var text: String
        lateinit var value: String
        /**
         * Set true only for the entry whose value matches the captured language; stays false for
         * all others.
         */
        var selected: Boolean = false
    }
}
