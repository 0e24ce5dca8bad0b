/*
 * Shows the management screen for one already-paired scale, whose model comes from the Device
 * passed in the intent, and keeps a BLE connection to it while the screen is open. Creating the
 * screen or pressing search shows a progress dialog with a 20-second timeout, resets the BLE state
 * and starts scanning. A found-scale event connects when the trust rules allow, connection events
 * show the user and settings cards, and a connection-completed event requests the scale's user
 * list. onGetUserList parses that list into DeviceClientDetails on the model's static device
 * configuration in Constants. The rows open other screens, the remove button hands off to
 * BleApi.removeDevice, and mHandler's timeout Runnable is shared by the search, found, user-list
 * and pause paths.
 */
package com.cydezo.deviceClass.scale.ble

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView

import com.obbetia.connect.healthmanager.core.json.Device
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.Enumeration
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper
import com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
import com.dalnenor.bleapi.BleConstants
import com.dalnenor.bleapi.BluetoothLeApi
import com.dalnenor.bleapi.events.DeviceDisconnected
import com.dalnenor.bleapi.events.GetUserList
import com.dalnenor.bleapi.events.SBF72ConnectionCompleted
import com.dalnenor.bleapi.events.SBF72DeviceConnected
import com.dalnenor.bleapi.events.SBF72DeviceDisconnected
import com.dalnenor.bleapi.events.SBF72ScaleFound
import com.dalnenor.bleapi.events.SBF73ConnectionCompleted
import com.dalnenor.bleapi.events.SBF73DeviceConnected
import com.dalnenor.bleapi.events.SBF73DeviceDisconnected
import com.dalnenor.bleapi.events.SBF73ScaleFound
import com.dalnenor.bleapi.events.ScaleBatteriesEmpty
import com.dalnenor.bleapi.events.ScaleConnectionStatus
import com.dalnenor.bleapi.exceptions.BleNotEnableException
import com.dalnenor.bleapi.exceptions.BleNotSupportedException
import com.cydezo.application.ApplicationMgmt
import com.cydezo.common.utility.Utility
import com.cydezo.common.utility.extendedControls.SHCButton
import com.cydezo.common.utility.extendedControls.SHCProgressDialog
import com.cydezo.common.utility.extendedControls.SHCTextView
import com.cydezo.common.utility.extendedControls.ToolbarManagement
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack
import com.cydezo.deviceClass.ble.BleApi
import com.cydezo.deviceClass.dashboard.BaseActivity
import com.cydezo.deviceClass.dashboard.BaseFragmentActivity
import com.cydezo.healthcoach.scale.SBF72DeviceInformation
import com.cydezo.healthcoach.scale.SBF72UserSettings
import com.cydezo.healthcoach.scale.sbf73.SBF73DeviceInformation
import com.cydezo.healthcoach.scale.sbf73.SBF73UserSettings
import com.squareup.otto.Subscribe

import de.elmetix.healthcoach.R

import java.io.Serializable
import java.util.Calendar
import java.util.Date

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class SBF7xRemoveDevice : BaseActivity(), View.OnClickListener {

   private lateinit var btnRemoveDeviceSBF7x: SHCButton
   private lateinit var btnSearchDevice: SHCButton
   private lateinit var tvUserAssignment: SHCTextView
   private lateinit var tvLastConnectedDate: SHCTextView
   private lateinit var tvUserSetting: SHCTextView
   private lateinit var tvUnKnownMeasurement: SHCTextView
   private lateinit var tvUnit: SHCTextView
   private lateinit var divider2: View

   private lateinit var tvCategoryName: SHCTextView
   private lateinit var tvDeviceInfo: SHCTextView
   private lateinit var cardViewDeviceNotFound: CardView
   private lateinit var cardViewSettings: CardView
   private lateinit var cardViewUser: CardView

   private lateinit var deviceImage: ImageView
   /**
    * Required. It is read with !! in onCreate, onResume and most handlers, so the launching intent
    * must carry a Device under "device", or the first dereference throws.
    */
   private var device: Device? = null
   private lateinit var log: Logger
   /**
    * lateinit, set only when BleApi.getInstance succeeds in onCreate. onPause, the event handlers
    * and the timeout Runnable all use it without a check.
    */
   private lateinit var mBleApi: BleApi
   /**
    * Created lazily by showScaleSearchingProgressDialog and then reused for every later search, so
    * the connected and user-list handlers can dismiss the same instance.
    */
   private var shcProgressDialog: SHCProgressDialog? = null
   /**
    * Holds the recreate-user dialog, so sbf73ReCreateUserFlow can dismiss a dialog that is still
    * showing before it builds a new one.
    */
   private var alertDialog: AlertDialog? = null
   /**
    * Assigned in onCreate from the "ConnectionPreferences" file. The battery dialog writes to it
    * only if it is non-null.
    */
   private var sharedPreferences: SharedPreferences? = null
   /**
    * Read only by the timeout Runnable. If it has no entries when the timeout fires, the not-found
    * card is shown and the BLE link is dropped.
    */
   private var allDevicesForSelectedCategory: ArrayList<DeviceClientRelationship> = ArrayList()
   private lateinit var deviceDataHelper: DeviceDataHelper
   private var bluetoothDevice: BluetoothDevice? = null
   /**
    * Checked before showing the search dialog and before the timeout acts. While true, neither the
    * progress dialog nor the not-found handling happens.
    */
   private var isAlertDialogVisible = false

   /**
    * Rebuilt as an empty list on each user-list event. It is only consulted to skip user records
    * whose index already appears in it.
    */
   private var usersList: ArrayList<UserListItem>? = null

   private var allDevicesForCurrentUser: List<DeviceClientRelationship> = ArrayList<DeviceClientRelationship>()
   var deviceClient: DeviceClientRelationship? = null
   /**
    * Created during field initialisation on the main thread, so the posted timeout runs on the
    * main looper and may touch views directly.
    */
   private val mHandler: Handler = Handler()
   /**
    * Registered in onStart and unregistered in onDestroy, so it keeps receiving Bluetooth state
    * changes while the activity is stopped.
    */
   private val bluetoothStateChangeReceiver = BluetoothStateChangeReceiver()

   companion object {
      const val TAG = "SBF7xRemoveDevice"
   }

   /**
    * Listens for Bluetooth adapter state changes. On the first "on" transition on a BLE-capable
    * device it obtains BleApi and starts scanning. It keeps its own BleApi reference, separate
    * from the activity's.
    */
   private class BluetoothStateChangeReceiver : BroadcastReceiver() {
      private var mBleApi: BleApi? = null
      private val log: Logger = LoggerFactory.getLogger(SBF7xRemoveDevice::class.java)

      override fun onReceive(context: Context, intent: Intent) {
         val action = intent.action

         if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
            Log.d(
               TAG,
               "Bluetooth State Changed"
            )

            // Reads the system "bluetooth_on" value with a default of 0. Any positive value is
            // treated as Bluetooth being on, and 0 or a missing setting counts as off.
            @Suppress("DEPRECATION") val state = Settings.System.getInt(
               context.contentResolver,
               "bluetooth_on", 0
            )

            if (state > 0) {
               Log.d(
                  TAG,
                  "Bluetooth on"
               )
               val cw = ContextWrapper(context)
               if (cw.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                  try {
                     // Scanning is started only while this receiver's own mBleApi is still null.
                     // Once getInstance has succeeded, later on-transitions skip the scan setup
                     // and only re-register for notifications.
                     if (null == mBleApi) {
                        mBleApi = BleApi.getInstance(context)
                        mBleApi!!.setScaleDataTransferMode(1)
                        mBleApi!!.startScanning()
                     }
                  } catch (e: BleNotEnableException) {
                     log.error("SBF7xRemoveDeviceBle feature is not enabled.$e")
                  } catch (e: BleNotSupportedException) {
                     log.error("SBF7xRemoveDeviceBle feature is not supported.$e")
                  }
                  // Runs on every on-transition when BLE is supported, even if getInstance or
                  // startScanning threw one of the two caught exceptions above.
                  BleApi.registerForNotifications(context)
               }
            } else {
               Log.d(
                  TAG,
                  "Bluetooth off"
               )
            }
         }
      }
   }

   /**
    * Order matters here. init must bind the views before the timestamp and category lines write to
    * them, and the progress dialog is shown before scanning so its 20-second timeout covers the
    * whole search.
    */
   public override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      setContentView(R.layout.activity_sbf70_remove_device)
      init()
      sharedPreferences = getSharedPreferences("ConnectionPreferences", MODE_PRIVATE)
      // When no timestamp was saved, the default 0 produces Date(0), the epoch, which is then
      // formatted as the last connection time.
      val lastConnectionTimeInMilliSec =
         sharedPreferences!!.getLong("LastConnectionTimeStamp", 0)
      tvLastConnectedDate.text =
         Utility.getFormattedConnectionStatusTime(Date(lastConnectionTimeInMilliSec), true)

      deviceDataHelper = DeviceDataHelper(this)

      val bundle = intent.extras
      if (bundle != null) {
         from =
            bundle.getInt("From")

         // From TIRAMISU on, the typed getSerializable overload is used. Older releases go through
         // the serializable extension, which does its own version check and casts with as?, so a
         // wrong type yields null.
         device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            bundle.getSerializable(
               "device",
               Device::class.java
            )
         } else {
            @Suppress("DEPRECATION") intent.serializable(
               "device"
            )
         }
      }

      deviceImage = findViewById(R.id.imageViewCategory) as ImageView

      // Only "SBF72" and "SBF73" set a title and image. Any other deviceName leaves tvCategoryName
      // and the image at their layout defaults.
      if (device!!.deviceName.equals("SBF72")) {
         tvCategoryName.text = getResources().getString(com.dalnenor.bleapi.R.string.DeviceList_Device_SBF72)
         deviceImage.setImageResource(R.drawable.icon_sbf72)
         divider2.visibility = View.GONE
      } else if (device!!.deviceName.equals("SBF73")) {
         tvCategoryName.text = getResources().getString(com.dalnenor.bleapi.R.string.DeviceList_Device_SBF73)
         deviceImage.setImageResource(R.drawable.icon_sbf73)
      }

      tvUnKnownMeasurement.visibility = View.GONE
      divider2.visibility = View.GONE

      displayToolbar()

      try {

         showScaleSearchingProgressDialog()

         // The order of these calls matters. forceDisconnect drops any existing link, and clearing
         // allScaleList empties the shared list of found scales. updateTrustedList then runs
         // before startScanning, so the found-scale handlers compare against fresh trust data.
         mBleApi = BleApi.getInstance(this)
         mBleApi.forceDisconnect()
         mBleApi.setScaleDataTransferMode(1)

         BleApi.allScaleList.clear()

         mBleApi.updateTrustedList()
         mBleApi.startScanning()
      } catch (e: BleNotEnableException) {
         log.error(" SBF7xRemoveDevice onCreate BleNotEnableException Error.", e)
      } catch (e: BleNotSupportedException) {
         log.error(" SBF7xRemoveDevice onCreate BleNotSupportedException Error.", e)
      } catch (e: Exception) {
         log.error(" SBF7xRemoveDevice onCreate Error : $e")
      }

      // Runs whether or not the BLE setup above succeeded.
      ApplicationMgmt.setSbf7xRemoveDevice(this)
   }

   /**
    * Reads a Serializable extra of type T. It uses the typed API from TIRAMISU on, and otherwise
    * uses the untyped API with a safe cast, so a missing key or a type mismatch returns null.
    */
   private inline fun <reified T : Serializable> Intent.serializable(key: String): T? {
      return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getSerializableExtra(
         key,
         T::class.java
      ) else @Suppress("DEPRECATION") getSerializableExtra(key) as? T
   }

   private fun displayToolbar() {
      // Requires the layout to contain R.id.titlebarInc. The cast result is forced with !! in the
      // next call. Of the callbacks, only back does anything: it finishes the activity.
      val toolbar = findViewById(R.id.titlebarInc) as Toolbar?
      val toolbarManagement = ToolbarManagement(this)
      toolbarManagement.showToolbar(
         this, toolbar!!,
         true, true,
         true, getResources().getString(com.dalnenor.bleapi.R.string.menu_lbl_MyDevices), false, false,
         object : ToolBarClickCallBack {
            override fun clickInfoButton() {}
            override fun clickBackButton() {
               finish()
            }

            override fun clickSaveButton() {}
         }
      )
   }

   override fun onStart() {
      super.onStart()
      if (null != bluetoothStateChangeReceiver) {
         val intentFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
         // onStart can run more than once in the activity's life, and each run registers the
         // receiver again.
         registerReceiver(bluetoothStateChangeReceiver, intentFilter)
      }
   }

   public override fun onDestroy() {
      super.onDestroy()
      if (null != bluetoothStateChangeReceiver) {
         try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. The catch turns that into a log entry instead of a crash during
            // destruction.
            unregisterReceiver(bluetoothStateChangeReceiver)
         } catch (e: Exception) {
            log.error(" SBF7xRemoveDevice onDestroy Error $e")
         }
      }
   }

   // Add event for scale found
   @Subscribe
   fun onSBF72ScaleFound(scaleFoundEvent: SBF72ScaleFound?) {
      // Acts only when this screen manages the SBF72. Because && binds tighter than ||, it
      // connects when the configuration is untrusted, or when it is trusted and its udid equals
      // the scan address ignoring case. For example, a trusted udid "AA:BB" matches a scan address
      // "aa:bb". Scanning is stopped before forceConnect. This path leaves the search timeout
      // pending, so it is cleared later by onGetUserList or onPause.
      if (device!!.deviceName.equals("SBF72")) {
         runOnUiThread(Runnable {
            bluetoothDevice = scaleFoundEvent!!.bluetoothDevice
            if (bluetoothDevice != null
               && bluetoothDevice!!.address != null
            ) {
               if (Constants.SBF72DeviceConfiguration!!.isTrusted
                  && Constants.SBF72DeviceConfiguration!!.udid.equals(bluetoothDevice!!.address, ignoreCase = true) || !Constants.SBF72DeviceConfiguration!!.isTrusted
               ) {
                  mBleApi.stopScanning()
                  //Connect to scale
                  mBleApi.forceConnect(bluetoothDevice)
               }
            }
         })
      }
   }

   // Add event for scale found
   @Subscribe
   fun onSBF73ScaleFound(scaleFoundEvent: SBF73ScaleFound?) {
      // SBF73 variant of the handler above. It connects when the configuration is untrusted, or
      // has no udid, or its udid equals the scan address ignoring case. After connecting it
      // cancels every pending post of the search timeout, so the not-found card cannot appear once
      // a scale is connecting.
      if (device!!.deviceName.equals("SBF73")) {
         log.debug("SBF7xRemoveDevice _onSBF73ScaleFound--> ${device!!.getDeviceId()}")
         runOnUiThread(Runnable {
            bluetoothDevice = scaleFoundEvent!!.bluetoothDevice
            if (bluetoothDevice != null
               && bluetoothDevice!!.address != null &&
               (!Constants.SBF73DeviceConfiguration!!.isTrusted
                  || Constants.SBF73DeviceConfiguration!!.udid == null
                  || bluetoothDevice!!.address == null
                  || Constants.SBF73DeviceConfiguration!!.udid.equals(
                  bluetoothDevice!!.address,
                  ignoreCase = true
               ))
            ) {
                  mBleApi.stopScanning()
                  //Connect to scale
                  mBleApi.forceConnect(bluetoothDevice)
                  mHandler.removeCallbacks(hideScaleSearchProgressDialogOnRequestTimeOut)
            }
         })
      }
   }

   // Add event for no scale found
   @Subscribe
   fun onScaleConnectionStatus(scaleConnectionStatus: ScaleConnectionStatus) {
      // A true status shows the user and settings cards. A false status shows the not-found card
      // and stops scanning, but leaves any existing connection and the pending timeout as they
      // are.
      runOnUiThread {
         if (scaleConnectionStatus.scaleConnectionStatus) {
            cardViewDeviceNotFound.visibility = View.GONE
            cardViewUser.visibility = View.VISIBLE
            cardViewSettings.visibility = View.VISIBLE
         } else {
            cardViewDeviceNotFound.visibility = View.VISIBLE

            mBleApi.stopScanning()

            cardViewUser.visibility = View.GONE
            cardViewSettings.visibility = View.GONE
         }
      }
   }

   /**
    * Resets BleApi.IsUserListReceived and registers for notifications on every resume. onPause
    * reverses the registration, so events are only expected while the screen is in the foreground.
    * allDevicesForCurrentUser is reloaded from the database for the current user and this device
    * id.
    */
   override fun onResume() {
      super.onResume()
      BleApi.IsUserListReceived = false
      BleApi.registerForNotifications(this)
      btnRemoveDeviceSBF7x.setOnClickListener(this)
      allDevicesForCurrentUser = deviceDataHelper.getAllDeviceClientRelationshipForUserId(
         Constants.USER_ID,
         device!!.getDeviceId()
      )
   }

   /**
    * Dismisses the search dialog if it is showing and reveals the user and settings cards. Any
    * exception from the views is logged rather than rethrown.
    */
   @Subscribe
   fun onSBF72Connected(DeviceConnected: SBF72DeviceConnected) {
      runOnUiThread {
         try {
            if (shcProgressDialog != null && shcProgressDialog!!.isShowing) shcProgressDialog!!.dismiss()

            cardViewDeviceNotFound.visibility = View.GONE
            cardViewUser.visibility = View.VISIBLE
            cardViewSettings.visibility = View.VISIBLE
         } catch (ex: Exception) {
            log.error("SBF7xRemoveDevice onSBF72Connected Error $ex")
         }
      }
   }

   /**
    * Same as onSBF72Connected, for the SBF73 connected event.
    */
   @Subscribe
   fun onSBF73Connected(DeviceConnected: SBF73DeviceConnected) {
      runOnUiThread {
         try {
            if (shcProgressDialog != null && shcProgressDialog!!.isShowing) shcProgressDialog!!.dismiss()
            cardViewDeviceNotFound.visibility = View.GONE
            cardViewUser.visibility = View.VISIBLE
            cardViewSettings.visibility = View.VISIBLE
         } catch (ex: Exception) {
            log.error("SBF7xRemoveDevice onSBF73Connected Error $ex")
         }
      }
   }

   @Subscribe
   fun onSBF72Disconnected(deviceDisconnected: SBF72DeviceDisconnected?) {
      runOnUiThread {
      }
   }

   @Subscribe
   fun onSBF73Disconnected(deviceDisconnected: SBF73DeviceDisconnected?) {
      runOnUiThread {
         log.debug("SBF7xRemoveDevice onSBF73Disconnected called")
      }
   }

   /**
    * Marks in Constants that Bluetooth devices were added, then asks the scale for its user list.
    * onGetUserList handles the GetUserList event that carries that list.
    */
   @Subscribe
   fun onConnectionCompleted(event: SBF72ConnectionCompleted) {
      runOnUiThread {
         log.debug("SBF7xRemoveDevice onConnectionCompleted called")
         Constants.isBluetoothDevicesAdded = true
         mBleApi.readUserList(Constants.SBF72)
      }
   }

   /**
    * The SBF73 connection-completed event follows the same path, asking for the SBF73 user list.
    */
   @Subscribe
   fun onConnectionCompleted(event: SBF73ConnectionCompleted) {
      runOnUiThread {
         log.debug("SBF7xRemoveDevice onConnectionCompleted called")
         Constants.isBluetoothDevicesAdded = true
         mBleApi.readUserList(Constants.SBF73)
      }
   }

   /**
    * Any disconnect forces the link closed and starts scanning again. The found-scale handlers
    * then reconnect when the scale shows up.
    */
   @Subscribe
   fun onDeviceDisconnect(deviceDisconnected: DeviceDisconnected?) {
      runOnUiThread {
         log.debug("SBF7xRemoveDevice onDeviceDisconnect called")
         mBleApi.forceDisconnect()
         mBleApi.startScanning()
      }
   }

   /**
    * Cancels the search timeout so it cannot fire while the screen is in the background, then
    * stops scanning and unregisters from notifications. onResume registers again, but scanning
    * only restarts through onCreate, the search button or a disconnect event.
    */
   override fun onPause() {
      super.onPause()
      try {
         mHandler.removeCallbacks(hideScaleSearchProgressDialogOnRequestTimeOut)
      } catch (e: Exception) {
         log.error(" SBF7xRemoveDevice onPause Error $e")
      }
      mBleApi.stopScanning()
      BleApi.unRegisterForNotifications(this)
   }

   /**
    * IS_NEW_TASK is set after super.finish on every finish call, including the toolbar back
    * button.
    */
   public override fun finish() {
      super.finish()
      Constants.IS_NEW_TASK = true
   }


   /**
    * Binds every view and attaches this activity as click listener to the button and text rows
    * that onClick dispatches on. It must run before any other view access.
    */
   private fun init() {
      btnRemoveDeviceSBF7x =
         findViewById(R.id.btnRemoveDevice) as SHCButton
      btnSearchDevice = findViewById(R.id.btnSearchDevice) as SHCButton
      tvUserAssignment = findViewById(R.id.tvUserAssignment) as SHCTextView
      tvLastConnectedDate = findViewById(R.id.tvLastConnectedDate) as SHCTextView
      tvUserSetting = findViewById(R.id.tvUserSetting) as SHCTextView
      tvUnKnownMeasurement = findViewById(R.id.tvUnKnownMeasurement) as SHCTextView
      tvUnit = findViewById(R.id.tvUnit) as SHCTextView
      divider2 = findViewById(R.id.divider2)
      tvCategoryName = findViewById(R.id.tvCategoryName) as SHCTextView
      tvDeviceInfo = findViewById(R.id.tvDeviceInfo) as SHCTextView
      cardViewDeviceNotFound = findViewById(R.id.cardViewDeviceNotFound) as CardView
      cardViewSettings = findViewById(R.id.cardViewSettings) as CardView
      cardViewUser = findViewById(R.id.cardViewUser) as CardView
      log = LoggerFactory.getLogger(SBF7xRemoveDevice::class.java)
      btnRemoveDeviceSBF7x.setOnClickListener(this)
      btnSearchDevice!!.setOnClickListener(this)
      tvUserAssignment.setOnClickListener(this)
      tvUserSetting.setOnClickListener(this)
      tvUnit.setOnClickListener(this)
      tvDeviceInfo.setOnClickListener(this)
   }

   /**
    * Skipped once the activity is finishing. Any deviceName other than "SBF72" takes the SBF73
    * branch, passing BluetoothLeApi's connected flag for that model. Exceptions from removeDevice
    * are only logged.
    */
   private fun removeSBF7x() {
      log.debug("SBF7xRemoveDevice removeSBF72 click remove Device Pop-up open")

      if (!isFinishing) {
         try {
            if (device!!.deviceName == "SBF72") {
               mBleApi.removeDevice(
                  this@SBF7xRemoveDevice,
                  BluetoothLeApi.isSBF72Connected,
                  "SBF72"
               )
            } else {
               mBleApi.removeDevice(
                  this@SBF7xRemoveDevice,
                  BluetoothLeApi.isSBF73Connected,
                  "SBF73"
               )
            }
         } catch (e: Exception) {
            log.error("SBF7xRemoveDevice :  Error : ${e.message}")
         }
      }
   }

   /**
    * Opens the unit and allocation-limit screen with mode 2, forwarding the From value and the
    * current device.
    */
   private fun startUnitAndUserAllocationLimitProcessSBF7x() {
      log.debug("SBF7xRemoveDevice startUnitSelectionProcessSBF7x click move to SBF7xUnitAndUserAllocationLimitScreen")
      val intent =
         Intent(this, SBF7xUnitAndUserAllocationLimitScreen::class.java)
      intent.putExtra("From", from)
      intent.putExtra("device", device)
      intent.putExtra("mode", 2)
      startActivity(intent)
   }

   /**
    * Picks the user-settings screen by deviceName: "SBF72" gets the SBF72 screen and any other
    * value gets the SBF73 one. It opens with mode 0.
    */
   private fun startUserSettingProcessSBF7x() {
      log.debug("SBF7xRemoveDevice startUserSettingProcessSBF7x click move to the user settings")
      val userSettingIntent = Intent(this,
         if (device!!.deviceName == "SBF72") SBF72UserSettings::class.java else SBF73UserSettings::class.java)
      userSettingIntent.putExtra("mode", 0)
      userSettingIntent.putExtra("From", from)
      userSettingIntent.putExtra("device", device)

      startActivity(userSettingIntent)
   }

   /**
    * Chooses the device-information screen the same way as the user settings and passes only the
    * device.
    */
   private fun startDeviceInfoProcessSBF7x() {
      log.debug("SBF7xRemoveDevice startDeviceInfoProcessSBF7x click move to the device information")
      val deviceIntent = Intent(this,
         if (device!!.deviceName == "SBF72") SBF72DeviceInformation::class.java else SBF73DeviceInformation::class.java)
      deviceIntent.putExtra("device", device)
      startActivity(deviceIntent)
   }

   /**
    * Opens the user-assignment screen with mode 1, together with the From value and the device.
    */
   private fun startUserAssignmentProcessSBF7x() {
      log.debug("SBF7xRemoveDevice startUserAssignmentProcessSBF7x click move to SBF7xUserAllocation")
      val userAssignmentIntent = Intent(this, SBF7xUserAssignment::class.java)
      userAssignmentIntent.putExtra("mode", 1)
      userAssignmentIntent.putExtra("From", from)
      userAssignmentIntent.putExtra("device", device)
      startActivity(userAssignmentIntent)
   }

   override fun onClick(v: View) {
      when (v.id) {
         R.id.btnRemoveDevice -> removeSBF7x()
         // Repeats the onCreate search sequence in the same order, and also re-registers for
         // notifications first, since onPause may have unregistered them. Each press shows the
         // dialog and posts another timeout.
         R.id.btnSearchDevice -> try {
            showScaleSearchingProgressDialog()
            BleApi.registerForNotifications(this)
            mBleApi.forceDisconnect()
            mBleApi.setScaleDataTransferMode(1)
            BleApi.allScaleList.clear()
            mBleApi.updateTrustedList()
            mBleApi.startScanning()

         } catch (e: BleNotEnableException) {
            log.error(" SBF7xRemoveDevice onCreate BleNotEnableException Error.", e)
         } catch (e: BleNotSupportedException) {
            log.error(" SBF7xRemoveDevice onCreate BleNotSupportedException Error.", e)
         } catch (e: Exception) {
            log.error(" SBF7xRemoveDevice onCreate Error : $e")
         }
         R.id.tvDeviceInfo -> startDeviceInfoProcessSBF7x()
         R.id.tvUnit -> startUnitAndUserAllocationLimitProcessSBF7x()
         R.id.tvUserAssignment -> startUserAssignmentProcessSBF7x()
         R.id.tvUserSetting -> startUserSettingProcessSBF7x()
      }
   }

   /**
    * Holds one parsed scale user. It is only used to look up already-seen user indexes in
    * usersList.
    */
   private class UserListItem {
      var deviceClientDetails: DeviceClientDetails? = null
   }

   /**
    * The dialog is non-cancelable, so it stays until a connected or user-list event, or the
    * timeout, dismisses it.
    */
   private fun showScaleSearchingProgressDialog() {
      if (null == shcProgressDialog) {
         shcProgressDialog = SHCProgressDialog()
         shcProgressDialog!!.setMessage(getResources().getString(com.dalnenor.bleapi.R.string.lblScale_Pairing_searchScale))
         shcProgressDialog!!.setCancelable(false)
      }
      if (!isAlertDialogVisible) {
         shcProgressDialog!!.show(
            supportFragmentManager,
            TAG,
            true
         )
         // A second call before the first timeout fires queues another run of the same Runnable.
         // Handler.removeCallbacks clears all pending runs of it at once.
         mHandler.postDelayed(hideScaleSearchProgressDialogOnRequestTimeOut, 20 * 1000)
      }
   }

   /**
    * Fires 20,000 ms after the search dialog is shown, unless a scale-found, user-list or pause
    * path has cancelled it. It always dismisses the dialog, but switches to the not-found state,
    * stops scanning and disconnects only when allDevicesForSelectedCategory is empty and no alert
    * is flagged.
    */
   private val hideScaleSearchProgressDialogOnRequestTimeOut: Runnable = Runnable {
      if (null != shcProgressDialog) {
         if (shcProgressDialog!!.isShowing) {
            shcProgressDialog!!.dismiss()
         }
      }
      if (allDevicesForSelectedCategory.size == 0 && !isAlertDialogVisible) {
         cardViewDeviceNotFound.visibility = View.VISIBLE
         cardViewUser.visibility = View.GONE
         cardViewSettings.visibility = View.GONE
         mBleApi.stopScanning()
         mBleApi.forceDisconnect()
         Log.d(TAG, "After 20 Second Scale Not Found")
      }
   }

   /**
    * Branches on this screen's model, not on the event. For the SBF72 it cancels the search
    * timeout. For both models it dismisses the progress dialog, and then rebuilds the device
    * configuration's user list only when the event says the user is on the scale and is an app
    * user.
    */
   @Subscribe
   fun onGetUserList(getUserList: GetUserList) {
      runOnUiThread {
         if (device!!.deviceName == "SBF72") {
            try {
               mHandler.removeCallbacks(hideScaleSearchProgressDialogOnRequestTimeOut)
            } catch (e: Exception) {
               log.error("SBF7xRemoveDevice onGetUserList() for SBF72 $e")
            }
            if (shcProgressDialog != null && shcProgressDialog!!.isShowing) {
               shcProgressDialog!!.dismiss()
            }

            if (getUserList.isUserExitOnScale && getUserList.isAppUser) {
               // Reconnects the user's service only with a known current user whose userIndex and
               // consentCode are both greater than 0.
               if (Constants.currentSBF72User != null && Constants.currentSBF72User.userIndex > 0 && Constants.currentSBF72User.consentCode > 0) {
                  mBleApi.reconnectService(
                     Constants.currentSBF72User.userIndex,
                     Constants.currentSBF72User.consentCode
                  )
               }

               log.debug("SBF7xRemoveDeviceSBF72 readUserList response User on scale : ${getUserList.userArrayList.size}")

               usersList = ArrayList<UserListItem>()
               // The user count comes from the raw list size, before any records are skipped as
               // duplicates. The configuration is given the empty list now and the same list again
               // after it is filled.
               Constants.SBF72DeviceConfiguration!!.setUserOnDevice(getUserList.userArrayList.size)
               val userList1: MutableList<DeviceClientDetails> = ArrayList()
               Constants.SBF72DeviceConfiguration!!.setUsersOnDevices(userList1)



               var isExistInDatabase = false

               // Add the user into model class

               if (getUserList.userArrayList.size > 0) {
                  val list = ArrayList<Any>()
                  list.addAll(getUserList.userArrayList)
                  // Each entry must be a ByteArray of at least 12 bytes. A different type fails
                  // the cast and a shorter array fails the indexing.
                  for (item in list) {
                     // create byte array
                     val byteArray = item as ByteArray
                     val userDetail = Calendar.getInstance()
                     // Byte 1 is masked with 0xFF to read it unsigned. A byte of -1 gives index
                     // 255, and the same value is stored as both the user id and the user index.
                     val userIndexDatabase = byteArray[1].toInt() and 0xFF
                     for (index in usersList!!.indices) {
                        val user = usersList!![index]
                        if (user.deviceClientDetails!!.getUserIndex() == userIndexDatabase) {
                              isExistInDatabase = true
                           break
                        }
                     }

                     if (isExistInDatabase) {
                        isExistInDatabase = false
                        continue
                     }


                     // The year is little-endian in bytes 5 and 6. For example, 0xC6 and 0x07 give
                     // 0x07C6, which is 1990. Byte 7 holds the month from 1, so 3 becomes Calendar
                     // value 2. The Calendar starts at the current moment, so the time of day in
                     // dob is the time of parsing.
                     userDetail[Calendar.YEAR] = byteArray[5].toInt() and 0xFF or (byteArray[6].toInt() shl 8 and 0xFF00)
                     userDetail[Calendar.MONTH] = (byteArray[7].toInt() and 0xFF) - 1// offset 1 to byte month
                     userDetail[Calendar.DATE] = byteArray[8].toInt() and 0xFF
                     val dob = userDetail.time

                     /*
                               0x00 - Gender unknown
                               0x01 - Male
                               0x02 - Female
                     */
                     val gender = if ((byteArray[10].toInt() and 0xFF) == 0x01) 2 else 1


                     // Get the activity and height
                     val activity = byteArray[11].toInt() and 0xFF
                     // Height is byte 9 and activity is byte 11, each read unsigned in the range 0
                     // to 255.
                     val height = byteArray[9].toInt() and 0xFF

                     var initial = ""
                     // Three 0xFF bytes mean no initials and give an empty string. Any other
                     // combination of bytes 2 to 4 is decoded as UTF-8.
                     if (byteArray[2] == 0xFF.toByte() && byteArray[3] == 0xFF.toByte() && byteArray[4] == 0xFF.toByte()) initial =
                        "" else {
                        val initialArray = byteArrayOf(byteArray[2], byteArray[3], byteArray[4])
                        initial = String(initialArray, Charsets.UTF_8)
                     }

                     // The parsed record is added only to userList1, not to usersList, and
                     // userList1 is stored on the configuration after the loop.
                     val userListItem = UserListItem()
                     userListItem.deviceClientDetails = DeviceClientDetails()
                     userListItem.deviceClientDetails!!.setUserId(userIndexDatabase)
                     userListItem.deviceClientDetails!!.setUserIndex(userIndexDatabase)
                     userListItem.deviceClientDetails!!.setDob(
                        FORMATTER_HELPER.getDfymdthmsssDash().format(dob)
                     )
                     userListItem.deviceClientDetails!!.setGender(gender)
                     userListItem.deviceClientDetails!!.setActivityLevel(activity)
                     userListItem.deviceClientDetails!!.setHeight(height)
                     userListItem.deviceClientDetails!!.setInitial(initial)
                     userList1.add(userListItem.deviceClientDetails!!)
                  }
               }
               Constants.SBF72DeviceConfiguration!!.setUsersOnDevices(userList1)
            } else {
               // For the SBF72, a user who is not on the scale is only logged. The SBF73 branch
               // below offers to recreate the user instead.
               log.error("SBF7xRemoveDevice onGetUserList : User not on scale UserIndex : ${Constants.currentSBF72User?.userIndex}")
            }
         } else {
            // The SBF73 branch does not cancel the search timeout. It otherwise mirrors the SBF72
            // parsing above, byte for byte.
            if (shcProgressDialog != null && shcProgressDialog!!.isShowing) {
               shcProgressDialog!!.dismiss()
            }
            if (getUserList.isUserExitOnScale && getUserList.isAppUser) {

               if (Constants.currentSBF73User != null && Constants.currentSBF73User.userIndex > 0 && Constants.currentSBF73User.consentCode > 0) {
                  mBleApi.reconnectService(
                     Constants.currentSBF73User.userIndex,
                     Constants.currentSBF73User.consentCode
                  )
               }

               log.debug("SBF7xRemoveDevice SBF73 readUserList response User on scale : ${getUserList.userArrayList.size}")

               usersList = ArrayList<UserListItem>()
               // As with the SBF72, the count is the raw list size, and userList1 is stored before
               // and after it is filled.
               Constants.SBF73DeviceConfiguration!!.setUserOnDevice(getUserList.userArrayList.size)
               val userList1: MutableList<DeviceClientDetails> = ArrayList()
               Constants.SBF73DeviceConfiguration!!.setUsersOnDevices(userList1)



               var isExistInDatabase = false

               // Add the user into model class

               if (getUserList.userArrayList.size > 0) {
                  val list = ArrayList<Any>()
                  list.addAll(getUserList.userArrayList)

                  // Each entry must be a ByteArray with at least 12 bytes. Records whose index is
                  // already in usersList are skipped.
                  for (item in list) {

                     // create byte array
                     val byteArray = item as ByteArray
                     val userDetail = Calendar.getInstance()
                     val userIndexDatabase = byteArray[1].toInt() and 0xFF
                     for (index in usersList!!.indices) {
                        val user = usersList!![index]
                        if (user.deviceClientDetails!!.getUserIndex() == userIndexDatabase) {
                              isExistInDatabase = true
                           break
                        }
                     }

                     if (isExistInDatabase) {
                        isExistInDatabase = false
                        continue
                     }

                     // Get the birthday year, month and day of month


                     userDetail[Calendar.YEAR] = byteArray[5].toInt() and 0xFF or (byteArray[6].toInt() shl 8 and 0xFF00)
                     userDetail[Calendar.MONTH] = (byteArray[7].toInt() and 0xFF) - 1// offset 1 to byte month
                     userDetail[Calendar.DATE] = byteArray[8].toInt() and 0xFF
                     val dob = userDetail.time

                     /*
                               0x00 - Gender unknown
                               0x01 - Male
                               0x02 - Female
                     */
                     val gender = if ((byteArray[10].toInt() and 0xFF) == 0x01) 2 else 1


                     // Get the activity and height
                     val activity = byteArray[11].toInt() and 0xFF
                     val height = byteArray[9].toInt() and 0xFF

                     var initial = ""
                     // Initials are empty when bytes 2, 3 and 4 are all 0xFF, and otherwise are
                     // the UTF-8 text of those three bytes.
                     if (byteArray[2] == 0xFF.toByte() && byteArray[3] == 0xFF.toByte() && byteArray[4] == 0xFF.toByte()) initial =
                        "" else {
                        val initialArray = byteArrayOf(byteArray[2], byteArray[3], byteArray[4])
                        initial = String(initialArray, Charsets.UTF_8)
                     }

                     val userListItem = UserListItem()
                     userListItem.deviceClientDetails = DeviceClientDetails()
                     userListItem.deviceClientDetails!!.setUserId(userIndexDatabase)
                     userListItem.deviceClientDetails!!.setUserIndex(userIndexDatabase)
                     userListItem.deviceClientDetails!!.setDob(
                        FORMATTER_HELPER.getDfymdthmsssDash().format(dob)
                     )
                     userListItem.deviceClientDetails!!.setGender(gender)
                     userListItem.deviceClientDetails!!.setActivityLevel(activity)
                     userListItem.deviceClientDetails!!.setHeight(height)
                     userListItem.deviceClientDetails!!.setInitial(initial)
                     userList1.add(userListItem.deviceClientDetails!!)
                  }
               }
               Constants.SBF73DeviceConfiguration!!.setUsersOnDevices(userList1)
            } else {
                  log.error("SBF7xRemoveDevice onGetUserList : User not on scale : ${if (Constants.currentSBF73User == null) "Constants.currentSBF73User is null" else "UserIndex:${Constants.currentSBF73User.userIndex}, Consent code:${Constants.currentSBF73User.consentCode}"}")
                  // Only the SBF73 offers the recreate-user dialog when its user is missing from
                  // the scale.
                  sbf73ReCreateUserFlow()
            }
         }
      }
   }

   /**
    * Shows the recreate-user dialog only for the scale that was last connected. It reloads the
    * SBF73 configuration from the database when it is missing or has an id of 0 or less. It
    * returns after logging if the configuration is still null or its udid differs, ignoring case,
    * from BleConstants.lastConnectSBF73UUId.
    */
   private fun sbf73ReCreateUserFlow() {
      try {
         if (Constants.SBF73DeviceConfiguration == null || Constants.SBF73DeviceConfiguration!!.id <= 0) {
            log.info("SBF7xRemoveDevice SBF73RecreateUserFlow Constants.SBF73DeviceConfiguration is null or it's Id is not valid")
            Constants.SBF73DeviceConfiguration = deviceDataHelper.getDeviceClientRelationshipForUserId(
               Constants.USER_ID,
               Enumeration.HealthCoachDeviceId.SBF73.value
            )
         }

         val udid = Constants.SBF73DeviceConfiguration?.udid
         if (Constants.SBF73DeviceConfiguration == null || !BleConstants.lastConnectSBF73UUId.equals(udid, true)) {
            val message = StringBuilder()
            message.append("SBF7xRemoveDevice SBF73RecreateUserFlow Constants.SBF73DeviceConfiguration is null or it's udid not valid - BleConstants.lastConnectSBF73UUId:${BleConstants.lastConnectSBF73UUId}")
            if (Constants.SBF73DeviceConfiguration != null) {
               message.append(", Constants.SBF73DeviceConfiguration.getUdid:${Constants.SBF73DeviceConfiguration?.udid}, Constants.SBF73DeviceConfiguration.getId:${Constants.SBF73DeviceConfiguration?.id}")
            }
            log.info(message.toString())
            return
         }
         val alertDialogBuilder =
            AlertDialog.Builder(this)
         // Reuses the consent-code alert layout. The PIN field and its label are hidden, and the
         // OK and remove labels are replaced, turning it into a recreate-or-remove choice.
         val dialogView: View = layoutInflater.inflate(R.layout.alert_scale_incorrect_consentcode, null)
         alertDialogBuilder.setView(dialogView)
         val etPopupTextField = dialogView
            .findViewById<View>(R.id.et_PIN)
         etPopupTextField.visibility = View.GONE
         dialogView
            .findViewById<View>(R.id.txtEnterPin).visibility = View.GONE
         val tvOk = dialogView.findViewById<View>(R.id.tvOK)
         val tvRemove = dialogView
            .findViewById<View>(R.id.Remove)
         val tvRemoveDevice = dialogView.findViewById<View>(R.id.tvRemove)
         (tvOk as TextView).text = this@SBF7xRemoveDevice.resources.getString(com.dalnenor.bleapi.R.string.Scale_lbl_RecreateUser)
         // Dismisses any dialog from an earlier call before building the new one, so repeated
         // user-list events do not stack dialogs.
         if (alertDialog != null && alertDialog!!.isShowing) {
            alertDialog!!.dismiss()
         }

         alertDialog = alertDialogBuilder.create()
         alertDialog!!.setCancelable(false)
         alertDialog!!.show()
         (tvRemove as TextView).text = this@SBF7xRemoveDevice.resources.getString(com.dalnenor.bleapi.R.string.Scale_lbl_RecreateUserInfo_SBF72).replace("SBF72", "SBF73")

         // On click Ok button
         tvOk.setOnClickListener {
            // OK sets From to 0 and raises the recreate and primary-process flags, then starts the
            // create-user screen, which sets them again before launching.
            alertDialog!!.dismiss()

            val device = Device()
            device.setDeviceClassId(Enumeration.DeviceClasses.DiagnosticScaleClass.value)
            device.setDeviceId(Enumeration.HealthCoachDeviceId.SBF73.value)
            device.setDeviceName("SBF73")
            from = 0
            BaseFragmentActivity.isRecreateUserFlow = true
            BleConstants.isPrimaryProcessFinish = true
            startCreateUserProcessSbf73()

         }
         // On click Remove button
         tvRemoveDevice.setOnClickListener {
            // Remove simulates a tap on the remove button, so it follows the same removeSBF7x
            // path, including the isFinishing guard.
            alertDialog!!.dismiss()
            btnRemoveDeviceSBF7x!!.performClick()
         }
      } catch (e: Exception) {
         log.error("SBF7xRemoveDevice SBF73RecreateUserFlow - error:${Log.getStackTraceString(e)}")
      }
   }

   /**
    * Builds a fresh SBF73 Device instead of forwarding this screen's device. It sets the recreate
    * flags, then opens the user-settings screen with From 0. Any exception is only logged.
    */
   private fun startCreateUserProcessSbf73() {
      try {

         val device = Device()
         device.setDeviceClassId(Enumeration.DeviceClasses.DiagnosticScaleClass.value)
         device.setDeviceId(Enumeration.Device.SBF73.value)
         device.setDeviceName("SBF73")

         from = 0
         BaseFragmentActivity.isRecreateUserFlow = true
         BleConstants.isPrimaryProcessFinish = true

         val intent =
            Intent(this, SBF73UserSettings::class.java)
         // Mode 1 opens SBF73UserSettings for creating a user, unlike mode 0 used from the
         // settings row.
         intent.putExtra("mode", 1)
         intent.putExtra("From", from)
         intent.putExtra("device", device)
         startActivity(intent)
      } catch (ex: Exception) {
         log.error("SBF7xRemoveDevice : startCreateUserProcessSbf73 : $ex")
      }
   }

   /**
    * The static flag is set before the dialog is queued on the UI thread, so other code sees it as
    * visible slightly before it appears. It is cleared only by the OK button, because the dialog
    * cannot be cancelled.
    */
   @Subscribe
   fun onScaleBatteriesEmpty(scaleBatteriesEmpty: ScaleBatteriesEmpty?) {
      Constants.isScaleBatteryDialogVisible = true
      runOnUiThread {
         val dialog =
            AlertDialog.Builder(this, R.style.AlertDialogTheme)
         dialog.setTitle(com.dalnenor.bleapi.R.string.Alert_Header)
         dialog.setCancelable(false)
         dialog.setMessage(com.dalnenor.bleapi.R.string.Scale_Battery_Level_Very_Low_Message)
               dialog.setPositiveButton(com.dalnenor.resourceslibrary.R.string.lbl_OK) { di, which ->
                  Constants.isScaleBatteryDialogVisible = false
                  // Records that the battery message was shown. commit writes synchronously and is
                  // skipped when sharedPreferences has not been assigned yet.
                  if (sharedPreferences != null) {
                     val scaleEditor = sharedPreferences!!.edit()
                     scaleEditor.putBoolean("ScaleBattriesMsgShowAlready", true)
                     scaleEditor.commit()
                  }
                  di.dismiss()
               }

         val alertDialog = dialog.create()
         alertDialog.show()
      }
   }
}
