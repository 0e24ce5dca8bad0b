/*
 * Dialog callback whose yes and cancel handlers have empty bodies; the internal constructor limits
 * creation to this module.
 */
package com.cydezo.authentication.login

import com.cydezo.common.utility.helperClass.callbacks.DialogClickCallBacks

class ErrorDialogClickCallBack internal constructor() : DialogClickCallBacks {
    override fun clickDialogButtonYes() {

    }

    override fun clickDialogButtonCancel() {

    }
}
