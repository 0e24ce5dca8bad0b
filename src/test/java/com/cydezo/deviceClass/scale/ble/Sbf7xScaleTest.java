package com.cydezo.deviceClass.scale.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.cydezo.healthcoach.scale.SBF72DeviceInformation;
import com.cydezo.healthcoach.scale.SBF72UserAllocation;
import com.cydezo.healthcoach.scale.SBF72UserSettings;
import com.cydezo.settings.DeviceScreensTestBase;
import com.dalnenor.bleapi.BleUtilities;
import com.dalnenor.bleapi.BluetoothLeApi;
import com.google.gson.JsonObject;
import com.obbetia.connect.healthmanager.core.json.Device;
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

import de.elmetix.healthcoach.R;
import vendor.cloud.CloudServer;
import vendor.cloud.CloudState;

@RunWith(RobolectricTestRunner.class)
public class Sbf7xScaleTest extends DeviceScreensTestBase {
    private static final String ADDRESS = "AA:00:00:00:00:72";

    private static Device sbf72() {
        return listed("SBF72");
    }

    /** The SBF72 the app connects to, bonded, with the characteristics the app uses. */
    private BluetoothGatt acceptScale(BluetoothDevice scale) {
        UUID[] characteristics = {BluetoothLeApi.SBF72_USER_LIST, BluetoothLeApi.USER_CONTROL_POINT, BluetoothLeApi.DATE_OF_BIRTH,
                BluetoothLeApi.GENDER, BluetoothLeApi.HEIGHT, BluetoothLeApi.SBF72_ACTIVITY_LEVEL, BluetoothLeApi.SBF72_INITIALS,
                BluetoothLeApi.DATABASE_CHANGE_INCREMENT, BluetoothLeApi.SBF72_TAKE_MEASUREMENT, BluetoothLeApi.SBF72_SCALE_SETTING,
                BluetoothLeApi.BATTERY_LEVEL};
        BluetoothGatt gatt = accept(scale, characteristics);
        gatt.getServices().get(0).getCharacteristic(BluetoothLeApi.SBF72_SCALE_SETTING).setValue(bytes(0, 3));
        gatt.getServices().get(0).getCharacteristic(BluetoothLeApi.BATTERY_LEVEL).setValue(bytes(80));
        idle();
        return gatt;
    }

    private BluetoothDevice bondedScale() {
        BluetoothDevice scale = device("SBF72", ADDRESS);
        shadowOf(scale).setBondState(BluetoothDevice.BOND_BONDED);
        return scale;
    }

    private BluetoothGatt gatt;
    private CloudServer cloud;

    /** The user logged in with an account on the replacement cloud, as the log-in leaves the app. */
    private void loggedIn() throws Exception {
        cloud = CloudServer.start(0);
        System.setProperty(CloudServer.SETTING, cloud.setting());
        CloudState.Account account = cloud.state().createAccount("anna@example.org", "Anna-Secret-2024", new JsonObject(), null);
        Constants.EMAIL_ID = account.email;
        Constants.encryptedPassword = CloudState.encryptPassword("Anna-Secret-2024");
        Constants.FINAL_IDENTIFIER = account.finalIdentifier;
        Constants.syncVersion = column("select SyncVersion from ReleaseVersionMasterTable").get(0);
        // the log-in's sync settings: automatic, over Wi-Fi and mobile data, every 30 seconds
        column("Insert into UserSyncSettings (UserId, IsAutoSync, SyncTimeInterval, IsDeleted, Wireless, MobileDataConnection, Roaming)"
                + " values (1, 1, 30, 0, 1, 1, 0)");
    }

    @After
    public void stopCloud() {
        if (cloud != null) cloud.stop();
        System.clearProperty(CloudServer.SETTING);
    }

    /** The pairing instructions, the search, the scale found and connected: its users' screen. */
    private SBF7xCreateNewUserScreen pairUpToTheUserList() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SBF7xPairingInstructionScreen.class)
                .putExtra("device", sbf72()).putExtra("From", 0);
        SBF7xPairingInstructionScreen instructions = open(SBF7xPairingInstructionScreen.class, intent).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // the user reads first
        instructions.findViewById(R.id.btnSearchSBF72).performClick();
        idle();
        BluetoothDevice scale = bondedScale();
        advertise(scale, 2, 1, 6);
        gatt = acceptScale(scale);
        SBF7xCreateNewUserScreen users = next(instructions, SBF7xCreateNewUserScreen.class);
        idle();
        return users;
    }

    /** The command that registered the user on the scale (its consent code in bytes 1 and 2). */
    private byte[] register;

    /**
     * No user on the scale yet: a new user, unit and limits as they are, then its activity level; the scale creates it
     * and the user's data goes to it. The reference measurement screen that follows.
     */
    private SBF72UserAllocation createTheUserOnTheScale() throws Exception {
        SBF7xCreateNewUserScreen users = pairUpToTheUserList();
        send(gatt, BluetoothLeApi.SBF72_USER_LIST, 1);
        users.findViewById(R.id.btnNextSBF72).performClick();
        SBF7xUnitAndUserAllocationLimitScreen unit = next(users, SBF7xUnitAndUserAllocationLimitScreen.class);
        unit.findViewById(R.id.btn_next).performClick();
        SBF72UserSettings settings = next(unit, SBF72UserSettings.class);
        settings.findViewById(R.id.btnCommonSbf72).performClick();
        idleUntil(() -> written(gatt)[0] == 0x01);
        register = written(gatt);
        assertEquals(0x01, register[0]);
        send(gatt, BluetoothLeApi.USER_CONTROL_POINT, 0x20, 0x01, 0x01, 2);      // created in slot 2
        send(gatt, BluetoothLeApi.USER_CONTROL_POINT, 0x20, 0x02, 0x01);         // logged in with its consent code
        SBF72UserAllocation allocation = next(settings, SBF72UserAllocation.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertArrayEquals(bytes(0x00), written(gatt));
        return allocation;
    }

    @Test
    public void pairsTheScaleCreatesTheUserOnItAndTakesTheReferenceMeasurement() throws Exception {
        // a logged-in user (the cloud numbers the scale user, above 1000000)
        loggedIn();
        SBF72UserAllocation allocation = createTheUserOnTheScale();

        // the user's data went to the scale; the reference measurement ends on the dashboard
        started(allocation, TabbedActivity.class);
        int consentCode = (register[1] & 0xFF) | (register[2] & 0xFF) << 8;
        assertEquals(Arrays.asList(String.valueOf(sbf72().getDeviceId()), ADDRESS, "1"), column("Select DeviceId from DeviceClientRelationship where UserId = 1"
                + " union all Select UDID from DeviceClientRelationship union all Select IsTrusted from DeviceClientRelationship"));
        assertEquals(Arrays.asList("2", String.valueOf(consentCode), "3", "1000001", "0"), column("Select UserIndex from DeviceClientDetails"
                + " union all Select ConsentCode from DeviceClientDetails union all Select ActivityLevel from DeviceClientDetails"
                + " union all Select UUID from DeviceClientDetails union all Select OfflineUser from DeviceClientDetails"));
        assertTrue(BleUtilities.isTrustedDevice(RuntimeEnvironment.getApplication(), "SBF72", ADDRESS));
    }

    @Test
    public void aUserPairedOfflineTakesTheCloudsNumberWithTheNextSync() throws Exception {
        // the phone offline while the logged-in user pairs: the app numbers the scale user itself (from 1001)
        loggedIn();
        NetworkInfo network = ((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        SBF72UserAllocation allocation = createTheUserOnTheScale();
        assertEquals(Arrays.asList("1001", "1"), column("Select UUID from DeviceClientDetails union all Select OfflineUser from DeviceClientDetails"));

        // the network back, the dashboard the pairing ends on synchronises: the cloud gives the user its number
        shadowOf(network).setConnectionStatus(NetworkInfo.State.CONNECTED);
        open(TabbedActivity.class, started(allocation, TabbedActivity.class));
        idleUntil(() -> column("Select ID from SynchronizationQueue").isEmpty());
        // the stored user and the app's current scale user carry it, the latter with the number it replaces
        assertEquals(Arrays.asList("1000001", "1001"), column("Select UUID from DeviceClientDetails union all Select OldUUID from DeviceClientDetails"));
        assertEquals(Arrays.asList(1000001L, 1001L), Arrays.asList(Constants.currentBF800User.getUuid(), Constants.currentBF800User.getOldUuid()));
        assertEquals(1000001, cloud.state().account("anna@example.org").scaleUuid);
    }

    @Test
    public void aUserOnTheScaleLogsInWithTheConsentCodeTheScaleShows() throws Exception {
        SBF7xCreateNewUserScreen users = pairUpToTheUserList();
        assertArrayEquals(bytes(0x00), written(gatt));                    // the users are asked for
        send(gatt, BluetoothLeApi.SBF72_USER_LIST, 0, 1, 'A', 'B', 'C', 0xC6, 0x07, 5, 20, 180, 0, 4);
        send(gatt, BluetoothLeApi.SBF72_USER_LIST, 1);
        RecyclerView list = users.findViewById(R.id.rvUserList);
        tapRow(list, "User - 1");
        list.getChildAt(0).findViewById(R.id.rlRootListItem).performClick();
        users.findViewById(R.id.btnNextSBF72).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // the scale shows the user's code, the user types it in
        SBF7xDeviceEnterPINExistingUserActivity pin = next(users, SBF7xDeviceEnterPINExistingUserActivity.class);
        assertArrayEquals(bytes(0x41, 1), written(gatt));
        int[] ids = {R.id.editText_enterPin_pin, R.id.editText_enterPin_pin2, R.id.editText_enterPin_pin3, R.id.editText_enterPin_pin4};
        for (int i = 0; i < 4; i++) {
            ((EditText) pin.findViewById(ids[i])).setText(String.valueOf(i + 1));
        }
        pin.findViewById(R.id.btnCommonSbf72).performClick();
        assertArrayEquals(bytes(0x02, 1, 0xD2, 0x04), written(gatt));
        send(gatt, BluetoothLeApi.USER_CONTROL_POINT, 0x20, 0x02, 0x01);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        SBF7xUnitAndUserAllocationLimitScreen unit = next(pin, SBF7xUnitAndUserAllocationLimitScreen.class);
        unit.findViewById(R.id.btn_next).performClick();
        next(unit, SBF7xUserAssignment.class);

        assertEquals(Arrays.asList(ADDRESS, "1", "1234", "4"), column("Select UDID from DeviceClientRelationship where UserId = 1 and IsTrusted = 1"
                + " union all Select UserIndex from DeviceClientDetails union all Select ConsentCode from DeviceClientDetails"
                + " union all Select ActivityLevel from DeviceClientDetails"));
    }

    @Test
    public void settingsChangeUnitAndLimitShowTheBatteryAndRemovingDeletesTheUserAndTheScale() throws Exception {
        DeviceDataHelper helper = new DeviceDataHelper(RuntimeEnvironment.getApplication());
        DeviceClientRelationship paired = new DeviceClientRelationship();
        paired.setUserId(1);
        paired.setDeviceId(sbf72().getDeviceId());
        paired.setDeviceName("SBF72");
        paired.setUdid(ADDRESS);
        paired.setTrusted(true);
        helper.insertIntoDeviceClientRelationship(paired);
        Constants.SBF72DeviceConfiguration = helper.getDeviceClientRelationshipForUserId(1, sbf72().getDeviceId());
        DeviceClientDetails user = new DeviceClientDetails();
        user.setDeviceClientRelationshipId(Constants.SBF72DeviceConfiguration.getId());
        user.setUserIndex(2);
        user.setConsentCode(1234);
        helper.insertIntoDeviceClientDetails(user);
        Constants.currentSBF72User = helper.getDeviceClientDetailsOnRelationshipId(Constants.SBF72DeviceConfiguration.getId());
        BleUtilities.addDeviceToTrustedList(RuntimeEnvironment.getApplication(), "SBF72", ADDRESS);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SBF7xRemoveDevice.class)
                .putExtra("device", sbf72()).putExtra("From", 1);
        SBF7xRemoveDevice remove = open(SBF7xRemoveDevice.class, intent).get();
        BluetoothDevice scale = bondedScale();
        advertise(scale, 2, 1, 6);
        gatt = acceptScale(scale);
        assertTrue(remove.findViewById(R.id.cardViewSettings).isShown());

        // unit pounds, the generous detection limit
        remove.findViewById(R.id.tvUnit).performClick();
        SBF7xUnitAndUserAllocationLimitScreen unit = next(remove, SBF7xUnitAndUserAllocationLimitScreen.class);
        idle();
        ((Spinner) unit.findViewById(R.id.edUnit)).setSelection(1);
        ((Spinner) unit.findViewById(R.id.edUserAssignment)).setSelection(2);
        unit.findViewById(R.id.btn_next).performClick();
        assertArrayEquals(bytes(1, 4), written(gatt));
        assertTrue(unit.isFinishing());
        assertEquals(Arrays.asList("1", "4"), column("Select Unit from DeviceClientRelationship union all Select UserDetectionLimit from DeviceClientRelationship"));

        // device information with the battery level the scale reports
        remove.findViewById(R.id.tvDeviceInfo).performClick();
        SBF72DeviceInformation info = next(remove, SBF72DeviceInformation.class);
        // the scale answers the screen's request (the shadow answered at once, before the screen listened)
        send(gatt, BluetoothLeApi.SBF72_SCALE_SETTING, 1, 4);
        assertEquals("80.0", ((TextView) info.findViewById(R.id.tvBatteryLevelData)).getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // the user's activity level: a new one goes to the scale on the way back
        remove.findViewById(R.id.tvUserSetting).performClick();
        SBF72UserSettings settings = next(remove, SBF72UserSettings.class);
        ((SeekBar) settings.findViewById(R.id.sbActivityLevel)).setProgress(4);
        settings.onBackPressed();
        idle();
        assertArrayEquals(bytes(5), gatt.getServices().get(0).getCharacteristic(BluetoothLeApi.SBF72_ACTIVITY_LEVEL).getValue());

        // remove: the user is deleted from the scale (consent, then delete), the scale forgotten
        remove.findViewById(R.id.btnRemoveDevice).performClick();
        assertArrayEquals(bytes(0x02, 2, 0xD2, 0x04), written(gatt));
        send(gatt, BluetoothLeApi.USER_CONTROL_POINT, 0x20, 0x02, 0x01);
        assertArrayEquals(bytes(0x03), written(gatt));
        send(gatt, BluetoothLeApi.USER_CONTROL_POINT, 0x20, 0x03, 0x01);
        assertTrue(remove.isFinishing());
        assertEquals(Arrays.asList("0"), column("Select IsTrusted from DeviceClientRelationship"));
        assertFalse(BleUtilities.isTrustedDevice(RuntimeEnvironment.getApplication(), "SBF72", ADDRESS));
        assertFalse(BluetoothLeApi.isSBF72Connected);
    }
}
