/*
 * Lists ContactModel categories as rows of a title and a checkbox. Each row's selection is kept in
 * the model's isCategorySelected, so it survives view recycling and can be read back through
 * getItem.
 */
package com.cydezo.common.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obbetia.connect.healthmanager.core.json.ContactModel
import com.cydezo.common.utility.extendedControls.SHCCheckBox
import com.cydezo.common.utility.extendedControls.SHCTextView

import de.elmetix.healthcoach.R

import java.util.ArrayList

class ContactListAdapter(
    private var contactModelArrayList: ArrayList<ContactModel>,
    var context: Context
) : RecyclerView.Adapter<ContactListAdapter.ViewHolder>() {
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvTitleCategory: TextView
        var chkListCategory: CheckBox

        init {
            tvTitleCategory = itemView.findViewById<View>(R.id.tvTitleCategory) as TextView
            chkListCategory = itemView.findViewById<View>(R.id.chkListCategory) as CheckBox
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(
            context
        )
            .inflate(R.layout.layout_contact_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = contactModelArrayList[position]
        holder.tvTitleCategory.text = item.categoryName
        // The state is pushed into the checkbox before the listeners are attached. Click
        // listeners, unlike a checked-change listener, do not fire on this programmatic set, so
        // the value is not written back.
        holder.chkListCategory.isChecked = item.isCategorySelected
     holder.itemView.findViewById<SHCCheckBox>(R.id.chkListCategory).setOnClickListener(View.OnClickListener {
         // The checkbox has already toggled itself when the click arrives, so its new state is
         // copied into the model.
         item.isCategorySelected = holder.chkListCategory.isChecked
        })
        holder.itemView.findViewById<SHCTextView>(R.id.tvTitleCategory).setOnClickListener(View.OnClickListener {
            // A tap on the title inverts the current checkbox state and writes it to both the
            // model and the checkbox, so tapping either the title or the box toggles the
            // selection.
            item.isCategorySelected = !holder.chkListCategory.isChecked
            holder.chkListCategory.isChecked = item.isCategorySelected
        })
    }

    override fun getItemCount(): Int {
        return contactModelArrayList.size
    }

    fun getItem(position: Int): ContactModel {
        return contactModelArrayList[position]
    }
}
