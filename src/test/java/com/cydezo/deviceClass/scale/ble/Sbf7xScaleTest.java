package com.cydezo.deviceClass.scale.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.cydezo.healthcoach.scale.SBF72DeviceInformation;
import com.cydezo.healthcoach.scale.SBF72PairingScaleSelectionList;
import com.cydezo.healthcoach.scale.SBF72SelectedScaleSettings;
import com.cydezo.healthcoach.scale.SBF72UserAllocation;
import com.cydezo.healthcoach.scale.SBF72UserSettings;
import com.cydezo.healthcoach.scale.sbf73.SBF73DeviceInformation;
import com.cydezo.healthcoach.scale.sbf73.SBF73UserAllocation;
import com.cydezo.healthcoach.scale.sbf73.SBF73UserSettings;
import com.cydezo.settings.ActivityMyDevices;
import com.cydezo.settings.ActivityMyDevicesCategory;
import com.cydezo.settings.DeviceScreensTestBase;
import com.dalnenor.bleapi.BleUtilities;
import com.dalnenor.bleapi.BluetoothLeApi;
import com.obbetia.connect.healthmanager.core.json.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import de.elmetix.healthcoach.R;

@RunWith(RobolectricTestRunner.class)
public class Sbf7xScaleTest extends DeviceScreensTestBase {

    private static Device sbf72() {
        return listed("SBF72");
    }

    /** The command that registered the user on the scale (its consent code in bytes 1 and 2). */
    private byte[] register;

    /**
     * No user on the scale yet: a new user, unit and limits as they are, then its activity level; the scale creates it
     * and the user's data goes to it. The reference measurement screen that follows.
     */
    private SBF72UserAllocation createTheUserOnTheScale() {
        SBF72UserSettings settings = newUsersSettings("SBF72", SBF72UserSettings.class);
        assertFalse(settings.findViewById(R.id.etInitials).isShown());   // the SBF72 takes no initials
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

    /** No user on the scale (the model's name) yet: a new user, unit and limits as they are; its user settings screen. */
    private <T extends Activity> T newUsersSettings(String model, Class<T> type) {
        SBF7xCreateNewUserScreen users = sbf7xUsers(model);
        send(gatt, BluetoothLeApi.SBF72_USER_LIST, 1);
        users.findViewById(R.id.btnNextSBF72).performClick();
        SBF7xUnitAndUserAllocationLimitScreen unit = next(users, SBF7xUnitAndUserAllocationLimitScreen.class);
        unit.findViewById(R.id.btn_next).performClick();
        return next(unit, type);
    }

    @Test
    public void pairsTheScaleCreatesTheUserOnItAndTakesTheReferenceMeasurement() throws Exception {
        // the signed-in user: the cloud numbers the scale user, above 1000000
        SBF72UserAllocation allocation = createTheUserOnTheScale();

        // the user's data went to the scale; the reference measurement ends on the dashboard
        started(allocation, TabbedActivity.class);
        int consentCode = (register[1] & 0xFF) | (register[2] & 0xFF) << 8;
        assertTrue(account.scaleUuid > 1000000);
        assertEquals(Arrays.asList(String.valueOf(sbf72().getDeviceId()), SBF72_ADDRESS, "1"), column("Select DeviceId from DeviceClientRelationship where UserId = 1"
                + " union all Select UDID from DeviceClientRelationship union all Select IsTrusted from DeviceClientRelationship"));
        assertEquals(Arrays.asList("2", String.valueOf(consentCode), "3", String.valueOf(account.scaleUuid), "0"), column("Select UserIndex from DeviceClientDetails"
                + " union all Select ConsentCode from DeviceClientDetails union all Select ActivityLevel from DeviceClientDetails"
                + " union all Select UUID from DeviceClientDetails union all Select OfflineUser from DeviceClientDetails"));
        assertTrue(BleUtilities.isTrustedDevice(RuntimeEnvironment.getApplication(), "SBF72", SBF72_ADDRESS));
    }

    @Test
    public void aNewSbf73UserLeftWithoutInitialsIsCreatedWithNoneAndReachesTheDashboard() throws Exception {
        SBF73UserSettings settings = newUsersSettings("SBF73", SBF73UserSettings.class);
        assertEquals("", ((TextView) settings.findViewById(R.id.etInitials)).getText().toString());   // the initials left empty
        settings.findViewById(R.id.btnCommonSbf72).performClick();
        idleUntil(() -> written(gatt)[0] == 0x01);
        send(gatt, BluetoothLeApi.USER_CONTROL_POINT, 0x20, 0x01, 0x01, 2);
        send(gatt, BluetoothLeApi.USER_CONTROL_POINT, 0x20, 0x02, 0x01);

        // the scale holds the user with no initials; its reference measurement ends on the dashboard
        assertArrayEquals(bytes(0xFF, 0xFF, 0xFF), gatt.getServices().get(0).getCharacteristic(BluetoothLeApi.SBF72_INITIALS).getValue());
        SBF73UserAllocation allocation = next(settings, SBF73UserAllocation.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertArrayEquals(bytes(0x00), written(gatt));
        started(allocation, TabbedActivity.class);
        assertEquals(Arrays.asList(SBF73_ADDRESS), column("Select UDID from DeviceClientRelationship where IsTrusted = 1"));
    }

    /** A new user created on the model's scale (SBF72 or SBF73); the reference measurement screen, before it asks the scale. */
    private <T extends Activity> T newUserOnTheScale(String model, Class<? extends Activity> settingsType, Class<T> allocationType) {
        Activity settings = newUsersSettings(model, settingsType);
        settings.findViewById(R.id.btnCommonSbf72).performClick();
        idleUntil(() -> written(gatt)[0] == 0x01);
        send(gatt, BluetoothLeApi.USER_CONTROL_POINT, 0x20, 0x01, 0x01, 2);
        send(gatt, BluetoothLeApi.USER_CONTROL_POINT, 0x20, 0x02, 0x01);
        return next(settings, allocationType);
    }

    /** The scale answers the screen's request for the reference measurement with an error: the restart dialog offers Cancel, which closes it. */
    private void refusedReferenceMeasurementCanBeCancelled(Activity allocation) {
        // the scale's answer, not the shadow's own (success at once)
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        BluetoothGattCharacteristic request = gatt.getServices().get(0).getCharacteristic(BluetoothLeApi.SBF72_TAKE_MEASUREMENT);
        assertArrayEquals(bytes(0x00), request.getValue());
        shadowOf(gatt).getGattCallback().onCharacteristicWrite(gatt, request, BluetoothGatt.GATT_FAILURE);
        idle();
        AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(restart.isShowing());
        assertTrue(restart.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        Button cancel = restart.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue("no Cancel", cancel.isShown());
        assertEquals(allocation.getString(R.string.Btn_Cancel), cancel.getText().toString());
        cancel.performClick();
        idle();
        assertFalse(restart.isShowing());
    }

    @Test
    public void theSbf72sRestartDialogOfARefusedReferenceMeasurementCanBeCancelled() throws Exception {
        refusedReferenceMeasurementCanBeCancelled(newUserOnTheScale("SBF72", SBF72UserSettings.class, SBF72UserAllocation.class));
    }

    @Test
    public void theSbf73sRestartDialogOfARefusedReferenceMeasurementCanBeCancelled() throws Exception {
        refusedReferenceMeasurementCanBeCancelled(newUserOnTheScale("SBF73", SBF73UserSettings.class, SBF73UserAllocation.class));
    }

    /** My devices, Add new device, the scales, the SBF72: its search goes on when the user comes back to it. */
    @Test
    public void aSearchTheUserStepsAwayFromAndComesBackToStillFindsTheScale() throws Exception {
        ActivityController<SBF7xPairingInstructionScreen> instructions = sbf7xSearch("SBF72");

        // the user looks at another app for a moment and comes back to the search
        instructions.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        BluetoothDevice scale = bondedSbf7x("SBF72");   // the scale is switched on
        advertise(scale, 2, 1, 6);
        assertFalse("the scale was not connected", shadowOf(scale).getBluetoothGatts().isEmpty());
        gatt = acceptSbf7x(scale);
        next(instructions.get(), SBF7xCreateNewUserScreen.class);
    }

    @Test
    public void aUserPairedOfflineTakesTheCloudsNumberWithTheNextSync() throws Exception {
        // the phone offline while the signed-in user pairs: the app numbers the scale user itself (from 1001)
        NetworkInfo network = ((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        SBF72UserAllocation allocation = createTheUserOnTheScale();
        assertEquals(Arrays.asList("1001", "1"), column("Select UUID from DeviceClientDetails union all Select OfflineUser from DeviceClientDetails"));

        // the network back, the dashboard the pairing ends on synchronises: the cloud gives the user its number
        shadowOf(network).setConnectionStatus(NetworkInfo.State.CONNECTED);
        open(TabbedActivity.class, started(allocation, TabbedActivity.class));
        idleUntil(() -> column("Select ID from SynchronizationQueue").isEmpty());
        // the stored user carries it, with the number it replaces
        assertTrue(account.scaleUuid > 1000000);
        assertEquals(Arrays.asList(String.valueOf(account.scaleUuid), "1001"), column("Select UUID from DeviceClientDetails union all Select OldUUID from DeviceClientDetails"));
    }

    @Test
    public void aUserOnTheScaleLogsInWithTheConsentCodeTheScaleShows() throws Exception {
        pairSbf7xAsItsUser1("SBF72");   // the scale shows the code, the user types it in

        // the scale with the detection limit it has (3), which the user left as it was; its user 1
        assertEquals(Arrays.asList(SBF72_ADDRESS, "3", "1", "1234", "4"), column("Select UDID from DeviceClientRelationship where UserId = 1 and IsTrusted = 1"
                + " union all Select UserDetectionLimit from DeviceClientRelationship union all Select UserIndex from DeviceClientDetails union all Select ConsentCode from DeviceClientDetails"
                + " union all Select ActivityLevel from DeviceClientDetails"));

        // its settings from My devices log the user in with that code; the scale found, they stay past the search's 20 s
        SBF7xRemoveDevice remove = sbf7xSettings("SBF72");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertTrue(remove.findViewById(R.id.cardViewUser).isShown() && remove.findViewById(R.id.cardViewSettings).isShown());
        assertFalse(remove.findViewById(R.id.cardViewDeviceNotFound).isShown());
        assertTrue(BluetoothLeApi.isSBF72Connected);

        // device information counts the scale's two users
        remove.findViewById(R.id.tvDeviceInfo).performClick();
        SBF72DeviceInformation info = next(remove, SBF72DeviceInformation.class);
        send(gatt, BluetoothLeApi.SBF72_SCALE_SETTING, 0, 3);   // the scale answers the screen's request
        assertEquals("2", ((TextView) info.findViewById(R.id.tvNoOfActiveUserData)).getText().toString());
    }

    /**
     * My devices, the model's row: its settings find the scale again (My devices dropped the link), connect it and ask
     * for its users; the scale answers its two users, and its user 1 logs in with its consent code.
     */
    private SBF7xRemoveDevice sbf7xSettings(String model) {
        ActivityController<ActivityMyDevices> myDevices = open(ActivityMyDevices.class, new Intent());
        RecyclerView devices = myDevices.get().findViewById(R.id.rvAddDevice);
        idleUntil(() -> devices.getAdapter().getItemCount() == 1);
        tapRow(devices, model);
        myDevices.pause();
        SBF7xRemoveDevice remove = next(myDevices.get(), SBF7xRemoveDevice.class);
        BluetoothDevice scale = bondedSbf7x(model);
        advertise(scale, 2, 1, 6);
        gatt = acceptSbf7x(scale);
        assertTrue(remove.findViewById(R.id.cardViewSettings).isShown());
        assertArrayEquals(bytes(0x00), written(gatt));
        send(gatt, BluetoothLeApi.SBF72_USER_LIST, 0, 1, 'A', 'B', 'C', 0xC6, 0x07, 5, 20, 180, 0, 4);
        send(gatt, BluetoothLeApi.SBF72_USER_LIST, 0, 2, 'D', 'E', 'F', 0xC1, 0x07, 3, 8, 165, 1, 2);
        send(gatt, BluetoothLeApi.SBF72_USER_LIST, 1);
        assertArrayEquals(bytes(0x02, 1, 0xD2, 0x04), written(gatt));
        send(gatt, BluetoothLeApi.USER_CONTROL_POINT, 0x20, 0x02, 0x01);
        return remove;
    }

    @Test
    public void thePairedSbf72sRowInTheSettingsFindsTheScaleAndShowsItsUserAndSettings() throws Exception {
        pairSbf7xAsItsUser1("SBF72");
        TabbedActivity home = open(TabbedActivity.class, new Intent(RuntimeEnvironment.getApplication(), TabbedActivity.class)).get();
        openFromDrawer(home, R.string.action_settings);
        tap(home.findViewById(R.id.list), home.getString(R.string.DeviceList_Device_SBF72));

        // its search: Next, the scale found and connected, then its settings, which ask for its users and log the user in
        SBF72PairingScaleSelectionList search = next(home, SBF72PairingScaleSelectionList.class);
        search.findViewById(R.id.btnCommonSbf72).performClick();
        BluetoothDevice scale = bondedSbf7x("SBF72");
        advertise(scale, 2, 1, 6);
        gatt = acceptSbf7x(scale);
        SBF72SelectedScaleSettings settings = next(search, SBF72SelectedScaleSettings.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertArrayEquals(bytes(0x00), written(gatt));
        send(gatt, BluetoothLeApi.SBF72_USER_LIST, 0, 1, 'A', 'B', 'C', 0xC6, 0x07, 5, 20, 180, 0, 4);
        send(gatt, BluetoothLeApi.SBF72_USER_LIST, 1);
        assertArrayEquals(bytes(0x02, 1, 0xD2, 0x04), written(gatt));
        assertEquals(Arrays.asList("User", "ABC(20.05.1990)", "Settings", "Unit Selection"),
                rows(settings.findViewById(R.id.UsersListView)).subList(0, 4));
    }

    @Test
    public void theSbf72sSearchLeftAndReturnedToSearchesAgainAndFindsTheScale() throws Exception {
        pairSbf7xAsItsUser1("SBF72");
        TabbedActivity home = open(TabbedActivity.class, new Intent(RuntimeEnvironment.getApplication(), TabbedActivity.class)).get();
        openFromDrawer(home, R.string.action_settings);
        tap(home.findViewById(R.id.list), home.getString(R.string.DeviceList_Device_SBF72));

        // its search started, the user leaves the screen and comes back to it
        ActivityController<SBF72PairingScaleSelectionList> search = open(SBF72PairingScaleSelectionList.class,
                started(home, SBF72PairingScaleSelectionList.class));
        search.get().findViewById(R.id.btnCommonSbf72).performClick();
        search.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // the search goes on: the scale found and connected, its settings follow
        BluetoothDevice scale = bondedSbf7x("SBF72");
        advertise(scale, 2, 1, 6);
        gatt = acceptSbf7x(scale);
        next(search.get(), SBF72SelectedScaleSettings.class);
    }

    @Test
    public void mySbf73sSettingsChangeUnitAndLimitShowTheBatteryAndRemovingDeletesItsUserAndTheScale() throws Exception {
        pairSbf7xAsItsUser1("SBF73");

        // My devices, the SBF73: its settings find the scale again, get its users and log the user in
        SBF7xRemoveDevice remove = sbf7xSettings("SBF73");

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
        SBF73DeviceInformation info = next(remove, SBF73DeviceInformation.class);
        // the scale answers the screen's request (the shadow answered at once, before the screen listened)
        send(gatt, BluetoothLeApi.SBF72_SCALE_SETTING, 1, 4);
        assertEquals("80.0", ((TextView) info.findViewById(R.id.tvBatteryLevelData)).getText().toString());
        assertEquals("2", ((TextView) info.findViewById(R.id.tvNoOfActiveUserData)).getText().toString());   // the scale's users
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // the user's activity level: a new one goes to the scale on the way back
        remove.findViewById(R.id.tvUserSetting).performClick();
        SBF73UserSettings settings = next(remove, SBF73UserSettings.class);
        assertTrue(settings.findViewById(R.id.etInitials).isShown());    // the SBF73 shows the user's initials
        ((SeekBar) settings.findViewById(R.id.sbActivityLevel)).setProgress(4);
        settings.onBackPressed();
        idle();
        assertArrayEquals(bytes(5), gatt.getServices().get(0).getCharacteristic(BluetoothLeApi.SBF72_ACTIVITY_LEVEL).getValue());

        // remove: the user is deleted from the scale (consent, then delete), the scale forgotten
        remove.findViewById(R.id.btnRemoveDevice).performClick();
        assertArrayEquals(bytes(0x02, 1, 0xD2, 0x04), written(gatt));
        send(gatt, BluetoothLeApi.USER_CONTROL_POINT, 0x20, 0x02, 0x01);
        assertArrayEquals(bytes(0x03), written(gatt));
        send(gatt, BluetoothLeApi.USER_CONTROL_POINT, 0x20, 0x03, 0x01);
        assertTrue(remove.isFinishing());
        assertEquals(Arrays.asList("0"), column("Select IsTrusted from DeviceClientRelationship"));
        assertFalse(BleUtilities.isTrustedDevice(RuntimeEnvironment.getApplication(), "SBF73", SBF73_ADDRESS));
        assertFalse(BluetoothLeApi.isSBF73Connected);
    }
}
