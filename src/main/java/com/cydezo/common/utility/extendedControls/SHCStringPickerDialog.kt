/*
 * A string picker dialog: an AlertDialog hosts a NumberPicker whose labels come from an ArrayList
 * or an Array of strings, and the list wins when both are set. A constructor calls dataPicker,
 * which inflates the layout, wires the Set and Cancel buttons to the DataSet callback and fills
 * the wheel. showDataPicker then preselects the entry that matches a TextView's text and shows the
 * dialog. selectedValue and selectedIndex are shared state: the wheel listener, the refreshValues
 * overloads and setSelection write them, and Set reports them.
 */
package com.cydezo.common.utility.extendedControls

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.view.Window
import android.widget.Button
import android.widget.NumberPicker
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import de.elmetix.healthcoach.R

class SHCStringPickerDialog : AlertDialog, NumberPicker.OnValueChangeListener {
    var shcNumberPicker: NumberPicker? = null
    var callBackDataSet: DataSet? = null
    var contextRefreance: Context? = null

    var stringArrayData: Array<String>? = null
    var stringArrayList: ArrayList<String>? = null


    var tvSelected: TextView? = null

    /**
     * The value and index that the Set button reports; onValueChange keeps them in step with the
     * wheel.
     */
    var selectedValue: String = ""
    var selectedIndex = 0

    /**
     * False once dataPicker gets a selection other than -1. While true, selectedIndex is looked up
     * from selectedValue and refreshValues picks the last entry; while false, the index is kept as
     * given.
     */
    var isDefaultSelection = true
    /**
     * When true, refreshValues leaves selectedValue and selectedIndex as they are instead of
     * recomputing them from the new data.
     */
    var keepPreviousValue = false

    /**
     * onDataSetConfirmWithTextView replaces onDataSetConfirm whenever tvSelected is non-null at
     * the time Set is pressed.
     */
    interface DataSet {
        fun onDataSetConfirm(selectedValue: String?, selectedValuePosition: Int)
        fun onDataSetCancel()
        fun onRefreshed(refreshedValue: String?, refreshedValuePosition: Int)
        fun onDataSetConfirmWithTextView(selectedValue: String?, selectedValuePosition: Int, textView: TextView)
    }

    /**
     * A selection of 2, for example, sets selectedIndex to 2 and turns off default selection, so
     * refreshes keep position 2 rather than jumping to the last entry.
     */
    constructor(contexts: Context, callBack: DataSet, data: ArrayList<String>?, tvSelected: TextView, isCancelable: Boolean, selection: Int) : this( contexts) {
        dataPicker(contexts, -1, callBack, data, null, tvSelected, isCancelable, selection)
    } // For Picker Dialog with default selection

    /**
     * Passes -1, so default selection applies.
     */
    constructor(context: Context, callBack: DataSet, data: ArrayList<String>?, tvSelected: TextView?, isCancelable: Boolean) : this(context) {
        dataPicker(context, -1, callBack, data, null, tvSelected, isCancelable, -1)
    }

    /**
     * With this constructor alone, shcNumberPicker stays null, and showDataPicker, the refresh
     * methods and setSelection would throw on it until dataPicker has run.
     */
    constructor(context: Context) : super(context)

    fun dataPicker(cText: Context, theme: Int, callBack: DataSet?, arrayListData: ArrayList<String>?, stringArrayData: Array<String>?, tvSelected: TextView?, isCancelable: Boolean, selection: Int) {

        // Requested before setView and before the dialog is shown, because Android rejects window
        // feature requests once content has been installed.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)

        this.callBackDataSet = callBack
        this.stringArrayList = arrayListData
        this.stringArrayData = stringArrayData
        this.tvSelected = tvSelected
        contextRefreance = cText

        if (selection != -1) {
            isDefaultSelection = false;
            selectedIndex = selection;
        } else {
            isDefaultSelection = true;
        }

        this.setCancelable(isCancelable)

        val llInflater = contextRefreance?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val llPickerView = llInflater.inflate(R.layout.layout_data_picker_dialog, null)
        setView(llPickerView)

        // Sizes the dialog window to the picker layout instead of the default dialog width.
        if (getWindow() != null) {
            window!!.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }

        val btnSet = llPickerView.findViewById<View>(R.id.buttonSet) as Button
        val btnCancel = llPickerView.findViewById<View>(R.id.buttonCancel) as Button

        btnSet.setOnClickListener {
            // The field, not the parameter, so a TextView given to refreshValues is reported.
            val currentTextView = this.tvSelected
            if (callBackDataSet != null && currentTextView != null) {
                callBackDataSet!!.onDataSetConfirmWithTextView(selectedValue, selectedIndex, currentTextView);
            } else if (callBackDataSet != null) {
                callBackDataSet!!.onDataSetConfirm(selectedValue, selectedIndex);
            }

            dismiss();
        };
        btnCancel.setOnClickListener {
            if (callBackDataSet != null) {
                callBackDataSet!!.onDataSetCancel()
            }

            dismiss()
        };

        // Must be assigned before setArrayListPicker or setStringArrayPicker runs, since both
        // dereference it with !!.
        shcNumberPicker = llPickerView.findViewById<View>(R.id.shcNumberPicker) as NumberPicker

        // The list takes precedence; the array is used only when no list was given.
        if (stringArrayList != null) {
            setArrayListPicker()
        } else if (this.stringArrayData != null) {
            setStringArrayPicker()
        }
    }

    /**
     * Indexing displayedValues by newVal works because minValue is always 0, so a wheel value
     * equals an array position.
     */
    override fun onValueChange(picker: NumberPicker, oldVal: Int, newVal: Int) {

        val value = picker.displayedValues.get(newVal)

        selectedValue = value
        selectedIndex = picker.value
    }

    /**
     * Shows nothing if both sources are null or empty. With ["A","B","C"], text "B" gives index 1;
     * empty text or "Z" gives "A" at index 0.
     */
    fun showDataPicker(tvDataFor: TextView) {
        if (stringArrayList != null && stringArrayList!!.isNotEmpty()) {

            selectedValue = tvDataFor.text.toString()

            if (selectedValue.isEmpty()) {
                selectedValue = stringArrayList!!.get(0)
            }

            // Text in the TextView that is not in the list falls back to the first entry, matching
            // minValue.
            selectedIndex = stringArrayList!!.indexOf(selectedValue)
            if (selectedIndex == -1) {
                selectedIndex = 0
                selectedValue = stringArrayList!!.get(0)
            }
            shcNumberPicker!!.value = selectedIndex
            show()
        } else if (stringArrayData != null && stringArrayData!!.isNotEmpty()) {

            selectedValue = tvDataFor.text.toString()

            if (selectedValue.isEmpty()) {
                selectedValue = stringArrayData!!.get(0)
            }

            selectedIndex = stringArrayData!!.indexOf(selectedValue)
            if (selectedIndex == -1) {
                selectedIndex = 0
                selectedValue = stringArrayData!!.get(0)
            }
            shcNumberPicker!!.value = selectedIndex
            show()
        }
    }

    /**
     * Convenience overloads that do nothing when the data or the TextView is null; otherwise they
     * refresh and notify onRefreshed.
     */
    fun refreshValues(updatedData: ArrayList<String>?, tvSelected: TextView?) {
        if (updatedData != null && tvSelected != null) {
            refreshValues(updatedData, tvSelected, true)
        }
    }

    fun refreshValues(updatedData: Array<String>?, tvSelected: TextView?) {
        if (updatedData != null && tvSelected != null) {
            refreshValues(updatedData, tvSelected, true)
        }
    }

    /**
     * A null list throws at the first assignment. An empty list is stored, but the selection and
     * the wheel are left untouched.
     */
    fun refreshValues(updatedData: ArrayList<String>?, tvSelected: TextView, shouldUpdateGUI: Boolean) {
        this.stringArrayList = updatedData!!
        this.tvSelected = tvSelected

        if (updatedData != null && updatedData.size > 0) {

            if (!keepPreviousValue) {
                // Default selection takes the last entry: for ["1","2","3"] that is "3", and
                // setArrayListPicker then finds it at index 2.
                if (isDefaultSelection) {
                    selectedValue = updatedData!!.get(updatedData!!.size - 1);
                } else {
                    // selectedIndex comes from the caller's selection or a prior pick; if the new
                    // list is shorter than that index, the last entry is used.
                    selectedIndex = selectedIndex.coerceAtMost(updatedData.size - 1)
                    selectedValue = updatedData!!.get(selectedIndex);
                }
            }

            setArrayListPicker();

            if (shouldUpdateGUI && callBackDataSet != null) {
                // The reported position is looked up by value, so a selectedValue kept by
                // keepPreviousValue that is absent from the new list is reported at position 0.
                var indexOfNewvalue = updatedData!!.indexOf(selectedValue)

                if (indexOfNewvalue == -1) {
                    indexOfNewvalue = 0
                }

                callBackDataSet!!.onRefreshed(selectedValue, indexOfNewvalue)
            }
        }
    }

    /**
     * Updates only stringArrayData. If stringArrayList is also set, showDataPicker and
     * setSelection keep using the list.
     */
    fun refreshValues(updatedData: Array<String>, tvSelected: TextView, shouldUpdateGUI: Boolean) {
        stringArrayData = updatedData
        this.tvSelected = tvSelected

        if (updatedData != null && updatedData.size > 0) {

            if (!keepPreviousValue) {
                if (isDefaultSelection) {
                    selectedValue = updatedData!!.get(updatedData!!.size - 1)
                } else {
                    selectedIndex = selectedIndex.coerceAtMost(updatedData.size - 1)
                    selectedValue = updatedData!!.get(selectedIndex)
                }
            }

            setStringArrayPicker()

            if (shouldUpdateGUI && callBackDataSet != null) {
                var indexOfNewvalue = stringArrayData!!.indexOf(selectedValue)

                if (indexOfNewvalue == -1) {
                    indexOfNewvalue = 0
                }
                callBackDataSet?.onRefreshed(selectedValue, indexOfNewvalue)
            }
        }
    }

    /**
     * Clearing displayedValues before the range changes keeps the picker from indexing the old
     * labels against the new size.
     */
    fun setStringArrayPicker() {
        if (stringArrayData!!.isNotEmpty()) {
            shcNumberPicker!!.displayedValues = null
            shcNumberPicker!!.minValue = 0
            shcNumberPicker!!.maxValue = stringArrayData!!.size - 1
            shcNumberPicker!!.displayedValues = stringArrayData
            shcNumberPicker!!.wrapSelectorWheel = false;
            shcNumberPicker!!.setOnValueChangedListener(this)
            
            // Only in default mode is the index recomputed from selectedValue; an explicit
            // selection keeps its stored index.
            if (isDefaultSelection) {
                selectedIndex = stringArrayData!!.indexOf(selectedValue)

                if (selectedIndex == -1) {
                    selectedIndex = 0
                }
            }
        }

        // Runs even for an empty array, applying the current selectedIndex to whatever range the
        // picker already has.
        shcNumberPicker!!.value = selectedIndex

    }

    /**
     * Same steps as setStringArrayPicker, except the value is set only inside the non-empty
     * branch, and the list is copied into an array for displayedValues.
     */
    fun setArrayListPicker() {
        if (stringArrayList!!.size > 0) {
            shcNumberPicker!!.displayedValues = null
            shcNumberPicker!!.minValue = 0
            shcNumberPicker!!.maxValue = stringArrayList!!.size - 1
            shcNumberPicker!!.displayedValues = stringArrayList!!.toTypedArray()
            shcNumberPicker!!.wrapSelectorWheel = false;
            shcNumberPicker!!.setOnValueChangedListener(this)

            if (isDefaultSelection) {
                selectedIndex = stringArrayList!!.indexOf(selectedValue)

                if (selectedIndex == -1) {
                    selectedIndex = 0
                }
            }

            shcNumberPicker!!.value = selectedIndex

        }
    }

    /**
     * Out-of-range positions are ignored; with three entries, 5 does nothing. selectedValue is
     * read from the list first, then from the array, and is updated and reported only when a
     * callback is set.
     */
    fun setSelection(graphModeSelection: Int) {
        if (graphModeSelection >= shcNumberPicker!!.minValue && graphModeSelection <= shcNumberPicker!!.maxValue) {
            shcNumberPicker!!.value = graphModeSelection

            if (callBackDataSet != null) {
                if (stringArrayList != null && stringArrayList!!.size > 0) {
                    selectedValue = stringArrayList!!.get(graphModeSelection)
                } else if (stringArrayData != null && stringArrayData!!.size > 0) {
                    selectedValue = stringArrayData!!.get(graphModeSelection)
                }
                
                callBackDataSet!!.onRefreshed(selectedValue, graphModeSelection)
            }

        }
    }


    /**
     * Collapses the wheel to a single unlabelled slot at 0. The stored data, selectedValue and
     * selectedIndex are not changed.
     */
    fun setEmptyArrayListPicker() {
        shcNumberPicker!!.displayedValues = null
        shcNumberPicker!!.minValue = 0
        shcNumberPicker!!.maxValue = 0
        shcNumberPicker!!.wrapSelectorWheel = false;
        shcNumberPicker!!.value = 0
    }
}
