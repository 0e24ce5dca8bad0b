/*
 * A modal dialog holds one NumberPicker whose entries come from the showDate strings of a
 * GraphDateClass list or from a plain string array, and the list wins when both are set.
 * dataPicker inflates the layout, wires the Set and Cancel buttons to the DataSet callback and
 * fills the picker. showDataPicker preselects the entry that matches a TextView's text and shows
 * the dialog. The refreshValues overloads swap in new data, choose a selection, rebuild the picker
 * and report through onRefreshed. selectedValue and selectedIndex are shared by scrolling,
 * refreshes and setSelection and read on Set, and dataPicker must run first because the other
 * methods use shcNumberPicker with !!.
 */
package com.cydezo.common.utility.extendedControls

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.NumberPicker
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.cydezo.common.utility.graphHelper.GraphDateClass

import de.elmetix.healthcoach.R

/**
 * The dialog is its own value-change listener, so each picker setter registers this instance.
 */
class SHCDataPickerDialog : AlertDialog, NumberPicker.OnValueChangeListener {
    var shcNumberPicker: NumberPicker? = null
    /**
     * Holds the text of the current entry; it is set by preselection, refreshes, setSelection or
     * scrolling, and Set reports it.
     */
    var selectedValue: String =""
    var callBackDataSet: DataSet? = null
    var stringArrayList: ArrayList<GraphDateClass>? = null
    var stringArrayData: Array<String>? = null
    /**
     * Stores the picker position, and also a selection passed by the caller that later refreshes
     * keep after clamping.
     */
    var selectedIndex: Int = 0
    var tvSelected: TextView? = null
    var contextRefreance: Context? = null
    /**
     * Stays true when the caller passed -1 as the selection; refreshes then jump to the last entry
     * of the new data.
     */
    var isDefaultSelection = true
    /**
     * When true, refreshes keep selectedValue and selectedIndex and only rebuild the picker.
     */
    var keepPreviousValue = false /// when we want to stick to previous selection

    /**
     * DataSet interface for callback
     */
    interface DataSet {
        /**
         * Called on Set when the dialog holds no TextView.
         */
        fun onDataSetConfirm(selectedValue: String, selectedValuePosition: Int)
        /**
         * Called after a refresh or setSelection, with the value and position now selected.
         */
        fun onRefreshed(refreshedValue: String, refreshedValuePosition: Int)
        fun onDataSetCancel()
        /**
         * Called on Set when a TextView is held, so the caller can write the value into it.
         */
        fun onDataSetConfirmWithTextView(selectedValue: String, selectedValuePosition: Int, textView: TextView)
    }

    /**
     * Constructor
     */
    constructor(context: Context) : super(context)
    /**
     * Passes no string array, so the picker is built from the list and starts at the given
     * selection.
     */
    constructor(
        contexts: Context,
        callBack: DataSet,
        data: ArrayList<GraphDateClass>?,
        tvSelected: TextView,
        isCancelable: Boolean,
        selection: Int
    ) : this(contexts) {
        dataPicker(contexts, -1, callBack, data, null, tvSelected, isCancelable, selection)
    }

    /**
     * Passing -1 as the selection leaves the default behaviour on, so refreshes pick the last
     * entry.
     */
    constructor(context: Context, callBack: DataSet, data: ArrayList<GraphDateClass>?, tvSelected: TextView?, isCancelable: Boolean) : this(context) {
        dataPicker(context, -1, callBack, data, null, tvSelected, isCancelable, -1)
    }

    /**
     * Initialization
     */
    fun dataPicker(cText: Context, theme: Int, callBack: DataSet?, arrListData: ArrayList<GraphDateClass>?, stringArrayData: Array<String>?, tvSelected: TextView?, isCancelable: Boolean, selection: Int) {
        // Window features must be requested before content is attached, so this runs before
        // setView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.callBackDataSet = callBack
        this.stringArrayList = arrListData
        this.stringArrayData = stringArrayData
        this.tvSelected = tvSelected
        this.contextRefreance = cText

        // For example, a selection of 3 turns the default off and stores index 3, which refreshes
        // then keep, clamped to the new size.
        if (selection != -1) {
            this.isDefaultSelection = false
            this.selectedIndex = selection
        } else {
            this.isDefaultSelection = true
        }
        
        setCancelable(isCancelable)
        val inflater = contextRefreance?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dataPickerLayout = inflater.inflate(R.layout.layout_data_picker_dialog, null)
        this.setView(dataPickerLayout)

        // The window may not exist yet, so the size is only applied when it does.
        if (this.window != null) {
            window!!.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        val buttonSet: Button = dataPickerLayout.findViewById(R.id.buttonSet)
        val buttonCancel: Button = dataPickerLayout.findViewById(R.id.buttonCancel)

        buttonSet.setOnClickListener {
            // Without a TextView the plain confirm callback is used.
            val currentTextView = this.tvSelected
            if (callBackDataSet != null) {
                if (currentTextView != null) callBackDataSet!!.onDataSetConfirmWithTextView(selectedValue, selectedIndex, currentTextView)
                else callBackDataSet!!.onDataSetConfirm(selectedValue, selectedIndex)
            }
            dismiss()
        }

        buttonCancel.setOnClickListener {
            if (callBackDataSet != null) callBackDataSet!!.onDataSetCancel()
            dismiss()
        }

        shcNumberPicker = dataPickerLayout.findViewById(R.id.shcNumberPicker)

        // A non-null list takes precedence, and the string array is used only when no list was
        // given.
        if (stringArrayList != null) {
            setArrayListPicker()
        } else if (this.stringArrayData != null) {
            setStringArrayPicker()
        }
    }

    /**
     * NumberPicker listener
     */
    override fun onValueChange(picker: NumberPicker, oldVal: Int, newVal: Int) {
        // minValue is always 0, so the picker value is also the index into displayedValues.
        selectedValue = picker.displayedValues[newVal]
        selectedIndex = picker.value
    }

    /**
     * Show data picker, preselecting the value shown in the given TextView
     */
    @SuppressLint("SetTextI18n")
    fun showDataPicker(tvDataFor: TextView) {
        // Becomes true only when one data source has entries; otherwise the dialog is not shown.
        var isShulNeedToShow = false

        if (stringArrayList != null && stringArrayList!!.size > 0) {
            isShulNeedToShow = true
            selectedValue = tvDataFor.text.toString()

            // An empty TextView falls back to the first entry.
            if (selectedValue.isEmpty()) selectedValue = stringArrayList!![0].showDate
            // When the TextView text matches no showDate, the first entry is selected instead.
            selectedIndex = stringArrayList?.indexOfFirst { it.showDate == selectedValue } ?: -1
            if (selectedIndex == -1) {
                selectedIndex = 0
                selectedValue = stringArrayList!![0].showDate
            }
            // Setting the value before show makes the wheel open on the matched entry.
            shcNumberPicker!!.value = selectedIndex
        } else if (stringArrayData != null && stringArrayData!!.isNotEmpty()) {
            isShulNeedToShow = true
            selectedValue = tvDataFor.text.toString()

            // As in the list branch, empty text falls back to the first string.
            if (selectedValue.isEmpty()) selectedValue = stringArrayData!![0]
            // As in the list branch, the index is looked up from the TextView text, falling back
            // to the first entry when the text matches none.
            selectedIndex = stringArrayData!!.indexOf(selectedValue)
            if (selectedIndex == -1) {
                selectedIndex = 0
                selectedValue = stringArrayData!![0]
            }
            shcNumberPicker!!.value = selectedIndex
        }

        // With no data in either source, nothing is shown and no callback fires.
        if (isShulNeedToShow) show()
    }

    /**
     * Refresh Values
     */
    fun refreshValues(updatedData: ArrayList<GraphDateClass>?, tvSelected: TextView?) {
        // If the data or the TextView is null, the call does nothing; otherwise it refreshes and
        // notifies through onRefreshed.
        if (updatedData != null && tvSelected != null) refreshValues(updatedData, tvSelected, true)
    }

    fun refreshValues(updatedData: Array<String>?, tvSelected: TextView?) {
        if (updatedData != null && tvSelected != null) refreshValues(updatedData, tvSelected, true)
    }

    @SuppressLint("SetTextI18n")
    fun refreshValues(updatedData: ArrayList<GraphDateClass>?, tvSelected: TextView, shouldUpdateGUI: Boolean) {
        // Replaces the list held by the dialog; the string array stays as it was.
        this.stringArrayList = updatedData!!
        this.tvSelected = tvSelected

        if (stringArrayList != null && stringArrayList!!.size > 0) {

            if (!keepPreviousValue) {
                if (isDefaultSelection) {
                    // With five entries, the value becomes entry 4's showDate and the index
                    // becomes 4.
                    selectedValue = stringArrayList!![stringArrayList!!.size - 1].showDate
                    selectedIndex = stringArrayList!!.size - 1
                } else {
                    // A stored index beyond the new list is clamped to its last entry before the
                    // lookup.
                    selectedIndex = selectedIndex.coerceIn(0, stringArrayList!!.size - 1)
                    selectedValue = stringArrayList!![selectedIndex].showDate
                }
            }

            setArrayListPicker()

            if (shouldUpdateGUI) {
                // A -1 index is reported as 0.
                callBackDataSet?.onRefreshed(selectedValue, if (selectedIndex == -1) 0 else selectedIndex)
            }
        }
    }

    fun refreshValues(updatedData: Array<String>, tvSelected: TextView, shouldUpdateGUI: Boolean) {
        // Replaces the array held by the dialog; the list stays as it was.
        this.stringArrayData = updatedData
        this.tvSelected = tvSelected

        if (stringArrayData != null && stringArrayData!!.isNotEmpty()) {

            if (!keepPreviousValue) {
                if (isDefaultSelection) {
                    // The newest entry, the last one, is picked for both value and index.
                    selectedValue = stringArrayData!![stringArrayData!!.size - 1]
                    selectedIndex = stringArrayData!!.size - 1
                } else {
                    // For example, a stored index of 7 with four new entries becomes 3.
                    selectedIndex = selectedIndex.coerceIn(0, stringArrayData!!.size - 1)
                    selectedValue = stringArrayData!![selectedIndex]
                }
            }

            setStringArrayPicker()

            if (shouldUpdateGUI && callBackDataSet != null) {
                // This local index shadows the field and is found again from the value. If
                // keepPreviousValue kept a value that is no longer in the array, the lookup gives
                // -1 and 0 is reported.
                val selectedIndex = stringArrayData!!.asList()
                    .indexOf(selectedValue)

                callBackDataSet?.onRefreshed(selectedValue, if (selectedIndex != -1) selectedIndex else 0)
            }
        }
    }

    /**
     * Setters
     */
    fun setStringArrayPicker() {
        if (stringArrayData!!.isNotEmpty()) {
            // The old labels are cleared before the range changes, so they never have to cover a
            // larger new range.
            shcNumberPicker!!.displayedValues = null
            shcNumberPicker!!.minValue = 0
            shcNumberPicker!!.maxValue = stringArrayData!!.size - 1
            shcNumberPicker!!.displayedValues = stringArrayData
            shcNumberPicker!!.wrapSelectorWheel = false
            shcNumberPicker!!.setOnValueChangedListener(this)

            // Only in default mode is a -1 index turned into 0.
            if (isDefaultSelection) {
                selectedIndex =
                    if (selectedIndex != -1) selectedIndex else 0
            }
        }

        // This runs even when the array is empty, pushing the stored index straight to the picker.
        shcNumberPicker!!.value = selectedIndex
    }

    /**
     * initialize array list picker with date
     */
    @SuppressLint("SetTextI18n")
    fun setArrayListPicker() {
        // The showDate texts are collected in list order, so picker position i matches list
        // element i.
        val data: ArrayList<String> = ArrayList()

        for (i in stringArrayList!!) {
            data.add(i.showDate)
        }

        if (stringArrayList!!.size > 0) {
            shcNumberPicker!!.displayedValues = null
            shcNumberPicker!!.minValue = 0
            shcNumberPicker!!.maxValue = stringArrayList!!.size - 1
            // Turns the collected texts into the array form that displayedValues requires.
            val arrayString: Array<String> = data.toArray(arrayOf())
            shcNumberPicker!!.displayedValues = arrayString
            shcNumberPicker!!.wrapSelectorWheel = false
            shcNumberPicker!!.setOnValueChangedListener(this)

            // Only in default mode is a -1 index turned into 0 before the wheel is positioned.
            if (isDefaultSelection) {
                selectedIndex =
                    if (selectedIndex != -1) selectedIndex else 0
            }

            shcNumberPicker!!.value = selectedIndex
        }
    }

    /**
     * To set selection automatically
     */
    fun setSelection(graphModeSelection: Int) {
        // Positions outside the picker's current range are ignored, and no callback is made for
        // them.
        if (graphModeSelection >= shcNumberPicker!!.minValue &&  graphModeSelection <= shcNumberPicker!!.maxValue) {
            shcNumberPicker!!.value = graphModeSelection

            // The value is looked up and reported only when a callback exists, using the list
            // first and the array second, as elsewhere. The stored selectedIndex is not changed
            // here.
            if (callBackDataSet != null) {
                if (stringArrayList != null && stringArrayList!!.size > 0) {
                    selectedValue = stringArrayList!![graphModeSelection].showDate
                } else if (stringArrayData != null && stringArrayData!!.isNotEmpty()) {
                    selectedValue = stringArrayData!![graphModeSelection]
                }
                callBackDataSet!!.onRefreshed(selectedValue, graphModeSelection)
            }
        }
    }

    /**
     * Leaves a single unlabeled slot at 0, with no data source touched and no callback made.
     */
    fun setEmptyArrayListPicker() {
        shcNumberPicker!!.displayedValues = null
        shcNumberPicker!!.minValue = 0
        shcNumberPicker!!.maxValue = 0
        shcNumberPicker!!.wrapSelectorWheel = false
        shcNumberPicker!!.value = 0
    }

}
