/*
 * Loads the LookUp.json asset and parses it with Gson into a list of LookUpUpgrade entries.
 */
package com.obbetia.connect.healthmanager.core.util

import android.content.Context
import com.obbetia.connect.healthmanager.core.json.LookUpUpgrade
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.InputStreamReader

class LookupHandler {
    fun getLookUpArrayFromJson(context: Context): ArrayList<LookUpUpgrade> {
        val inputStream = context.assets.open("LookUp.json")
        val reader = InputStreamReader(inputStream)
        val gson = Gson()
        // The TypeToken subclass keeps the generic list type at runtime, so Gson builds
        // LookUpUpgrade objects instead of maps.
        val type = object : TypeToken<ArrayList<LookUpUpgrade?>?>() {}.type
        return gson.fromJson(reader, type)
    }
}
