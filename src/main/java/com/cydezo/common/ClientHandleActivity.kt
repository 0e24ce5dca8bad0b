/*
 * Shows a confirmation screen whose title and instruction depend on the "fromWhere" extra, and
 * acts on its one button. When opened from "ProfileUpdateScreen", it asks the user to confirm the
 * registration, and the button leads to the login screen carrying the registration email. From
 * anywhere else, it asks the user to confirm the smartphone, and the button just closes the
 * screen.
 */
package com.cydezo.common

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.cydezo.authentication.login.LogInScreenNew
import com.cydezo.common.utility.extendedControls.SHCButton
import com.cydezo.common.utility.extendedControls.SHCTextView
import com.cydezo.deviceClass.dashboard.BaseActivity

import de.elmetix.healthcoach.R

class ClientHandleActivity : BaseActivity(), View.OnClickListener {
    companion object {
        const val TAG = "ClientHandleActivity"
    }

    private lateinit var fromWhere: String
    private lateinit var btnUnderstand: SHCButton
    private lateinit var tvClientHandleTitle: SHCTextView
    private lateinit var tvInstructionClientHandle: SHCTextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confirm_registration)
        // Required extra: a missing "fromWhere" throws here.
        fromWhere = intent.getStringExtra("fromWhere")!!

        btnUnderstand = findViewById(R.id.btnUnderstand)
        tvClientHandleTitle = findViewById(R.id.tvClientHandleTitle)
        tvInstructionClientHandle = findViewById(R.id.tvInstructionClientHandle)
        if (fromWhere == "ProfileUpdateScreen") {
            tvClientHandleTitle.text = resources.getString(com.dalnenor.bleapi.R.string.register_lbl_confirmRegistration)
            tvInstructionClientHandle.text = resources.getString(com.dalnenor.bleapi.R.string.register_lbl_confirmRegistrationInfo)
        } else {
            tvClientHandleTitle.text = resources.getString(com.dalnenor.bleapi.R.string.confirm_smartphone_title)
            tvInstructionClientHandle.text = resources.getString(com.dalnenor.bleapi.R.string.confirm_smartphone_msg)
        }

        btnUnderstand.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Only the button is handled; clicks from any other view do nothing.
        if (v == btnUnderstand) {
            if (fromWhere == "ProfileUpdateScreen") {
                startLogin()
            } else {
                finish()
            }
        }
    }

    private fun startLogin() {
        val intent = Intent(this@ClientHandleActivity, LogInScreenNew::class.java)
        // Tells the login screen it was opened from here, and passes on the email received at
        // registration.
        intent.putExtra("From", TAG)
        intent.putExtra(
                "EmailAfterRegistration",
                this.intent.getStringExtra("EmailAfterRegistration")
        )
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        // Closes this screen and the ones below it in its task, so pressing back does not return
        // here.
        finishAffinity()
    }
}
