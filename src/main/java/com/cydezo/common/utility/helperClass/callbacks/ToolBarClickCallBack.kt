/*
 * Receives taps on the toolbar's info, save and back buttons.
 */
package com.cydezo.common.utility.helperClass.callbacks

interface ToolBarClickCallBack {
    fun clickInfoButton()
    fun clickSaveButton()
    fun clickBackButton()
}
