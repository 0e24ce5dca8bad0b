/*
 * Implements DialogClickCallBacks with cancel and yes handlers that do nothing when called.
 */
package com.cydezo.user

import com.cydezo.common.utility.helperClass.callbacks.DialogClickCallBacks

class ShowErrorDialogCallbacks internal constructor() : DialogClickCallBacks {

    override fun clickDialogButtonCancel() {
    }

    override fun clickDialogButtonYes() {
    }

}
