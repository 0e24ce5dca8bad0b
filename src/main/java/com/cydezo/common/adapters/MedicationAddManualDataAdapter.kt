/*
 * Shows each Medication in medicationList as a chip labelled with its name. onCreateViewHolder
 * inflates the row and keeps the parent context in contex. onBindViewHolder hands that context,
 * the item and baseActivity to bindItems, which only sets the chip text.
 */
package com.cydezo.common.adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.obbetia.connect.healthmanager.data.datahelper.Medication
import com.google.android.material.chip.Chip
import com.cydezo.deviceClass.dashboard.BaseActivity

import de.elmetix.healthcoach.R

class MedicationAddManualDataAdapter(val medicationList: ArrayList<Medication>, val baseActivity: BaseActivity)
    : RecyclerView.Adapter<MedicationAddManualDataAdapter.ViewHolder>() {
    private lateinit var contex: Context

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        /**
         * Looked up once when the holder is built; the type is non-null, so a layout without this
         * id fails at construction.
         */
        val chipSymptomsItem: Chip = itemView.findViewById(R.id.chipSymptomsItem)


        fun bindItems(contex: Context, medName: Medication, act: BaseActivity) {
            try{
                // A failure here is logged under an empty tag and the chip keeps its previous
                // text.
                chipSymptomsItem.setText(medName!!.getMedicationName())
            }catch (e: Exception){
                Log.e("", "bindItems: "+e.message)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // RecyclerView always creates a holder before binding it, so this lateinit is set before
        // onBindViewHolder reads it.
        contex = parent.context
        val v = LayoutInflater.from(parent.context).inflate(R.layout.layout_add_measurement_medicaton, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return medicationList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Unlike bindItems, the list lookup is not inside a try block, so a position outside
        // medicationList throws.
        return holder.bindItems(contex, medicationList[position], baseActivity)
    }
}
