/*
 * Drives the device screens as a user would, on Robolectric with a simulated scale: listing paired
 * devices, adding one through a category and its pairing instructions, and surviving a rotation.
 * One long test pairs an SBF70, lets the dashboard synchronise, then answers the app's writes to
 * the scale characteristic byte by byte. Each step asserts the exact command the app wrote before
 * sending the scale's reply, so calls must come in protocol order. The test then checks the
 * database rows and static connection flags that the screens leave behind.
 */
package com.cydezo.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.cydezo.deviceClass.scale.ble.SBF70DeviceInformation;
import com.cydezo.deviceClass.scale.ble.SBF70PairingInstructionScreen;
import com.cydezo.deviceClass.scale.ble.SBF70RemoveDevice;
import com.dalnenor.bleapi.BleConstants;
import com.dalnenor.bleapi.BleUtilities;
import com.dalnenor.bleapi.BluetoothLeApi;
import com.obbetia.connect.healthmanager.core.json.Device;
import com.obbetia.connect.healthmanager.core.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.stream.IntStream;

import de.elmetix.healthcoach.R;

@RunWith(RobolectricTestRunner.class)
public class MyDevicesTest extends DeviceScreensTestBase {

    /**
     * Number of rows in the My devices list. Tests compare it inside idleUntil conditions, so the
     * list is read again after pending work runs.
     */
    private static int rows(ActivityMyDevices screen) {
        return ((RecyclerView) screen.findViewById(R.id.rvAddDevice)).getAdapter().getItemCount();
    }

    @Test
    public void listsThePairedDevicesAndAddsOneThroughItsCategoryAndPairingInstructions() throws Exception {
        // Two devices are paired before the screen opens, which is why the wait below is for
        // exactly 2 rows.
        pairSbf7xAsItsUser1("SBF72");
        pairMonitor();
        ActivityMyDevices myDevices = open(ActivityMyDevices.class, new Intent()).get();
        RecyclerView list = myDevices.findViewById(R.id.rvAddDevice);
        idleUntil(() -> rows(myDevices) == 2);
        tapRow(list, "SBM67");
        // Tapping the SBM67 row must start the blood pressure settings screen with the tapped
        // Device carried as the serializable "device" extra.
        assertEquals("SBM67", ((Device) next(myDevices, com.cydezo.deviceClass.bloodPressure.ble.SbXDeviceSettingsScreen.class)
                .getIntent().getSerializableExtra("device")).getDeviceName());

        // add: the categories, the scales, the SBF70's pairing instructions
        myDevices.findViewById(R.id.btnAddNewDevice).performClick();
        // The Add button starts the category screen, which is taken from the intents My devices
        // started.
        ActivityMyDevicesCategory category = next(myDevices, ActivityMyDevicesCategory.class);
        idle();
        tapRow(category.findViewById(R.id.rvcategory), "Scale");
        idle();
        RecyclerView scales = category.findViewById(R.id.rvCategoryDevice);
        // The Scale category lists three scale models.
        assertEquals(3, scales.getAdapter().getItemCount());
        tapRow(scales, "SBF70");
        SBF70PairingInstructionScreen pairing = next(category, SBF70PairingInstructionScreen.class);
        // Choosing SBF70 must leave its listed device id in the static Constants.currentDeviceId,
        // which the pairing screen relies on.
        assertEquals(listed("SBF70").getDeviceId(), Constants.currentDeviceId);
        // The default of -1 tells a missing "From" extra apart from the 0 the category screen
        // sends.
        assertEquals(0, pairing.getIntent().getIntExtra("From", -1));
    }

    @Test
    public void turningThePhoneKeepsTheAddDeviceCategoriesOpen() throws Exception {
        ActivityMyDevices myDevices = open(ActivityMyDevices.class, new Intent()).get();
        myDevices.findViewById(R.id.btnAddNewDevice).performClick();
        // Opened through its own controller from the intent My devices started, so that a
        // configuration change can be driven on it.
        ActivityController<ActivityMyDevicesCategory> category = open(ActivityMyDevicesCategory.class,
                started(myDevices, ActivityMyDevicesCategory.class));
        idle();
        // Copies the current configuration and changes only the orientation, so
        // configurationChange applies a pure rotation.
        Configuration landscape = new Configuration(category.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        category.configurationChange(landscape);
        idle();
        // After the rotation the screen must still be alive, and its category list must still open
        // the three scales.
        assertFalse(category.get().isFinishing());
        tapRow(category.get().findViewById(R.id.rvcategory), "Scale");
        idle();
        assertEquals(3, ((RecyclerView) category.get().findViewById(R.id.rvCategoryDevice)).getAdapter().getItemCount());
    }

    /** A command to the SBF70: its two bytes, then the users' numbers (8 bytes each, big endian). */
    private static byte[] command(int first, int second, long... uuids) {
        // Capacity is 2 + 8 per number, and ByteBuffer writes longs big endian by default. For
        // example, command(0xE7, 0x56, 1001, uuid) gives 18 bytes: E7 56, then 1001 as eight
        // bytes, then uuid. Casting to byte keeps only the low 8 bits of each int, so 0xE7 goes in
        // as one byte.
        ByteBuffer command = ByteBuffer.allocate(2 + 8 * uuids.length).put((byte) first).put((byte) second);
        for (long uuid : uuids) {
            command.putLong(uuid);
        }
        // The buffer is filled to capacity, so the backing array is exactly the command.
        return command.array();
    }

    @Test
    public void aPairedScaleComesBackItsUserTakesTheCloudsNumberAndRemovingItDeletesThatUserOnTheScaleAndForgetsIt() throws Exception {
        // The scale's Bluetooth address is used later to find its trust row in
        // DeviceClientRelationship.
        String address = "AA:00:00:00:00:70";
        pairSbf70();   // its scale user 1001, numbered by the app

        // the dashboard synchronises: the cloud gives the user its own number
        TabbedActivity dashboard = open(TabbedActivity.class, new Intent()).get();
        // The UUID is read only after the synchronisation queue is empty, so it is the number the
        // cloud assigned.
        idleUntil(() -> column("Select ID from SynchronizationQueue").isEmpty());
        long uuid = Long.parseLong(column("Select UUID from DeviceClientDetails").get(0));
        // A value above 1000000 tells the cloud's number apart from the app-assigned 1001.
        assertTrue(uuid > 1000000);

        // the scale wakes while the dashboard shows: ready, no unknown measurements, then its user 1001 takes the
        // cloud's number; the dashboard stays
        BluetoothDevice scale = device("SANITAS SBF70", address);
        // Simulated wake-up: the scale advertises, the app connects, and the scale's first replies
        // are sent in the order the app expects them.
        advertise(scale, 3, 0xFF, '0', '0');
        BluetoothGatt gatt = accept(scale, BluetoothLeApi.SCALE_CHARACTERISTIC);
        send(gatt, BluetoothLeApi.SCALE_CHARACTERISTIC, 0xE6, 0x00, 0x20);
        send(gatt, BluetoothLeApi.SCALE_CHARACTERISTIC, 0xE7, 0xF0, 0x46, 0x01);
        // The app must rename scale user 1001 to the cloud uuid, sending the old number first and
        // then the new one.
        assertArrayEquals(command(0xE7, 0x56, 1001, uuid), written(gatt));
        send(gatt, BluetoothLeApi.SCALE_CHARACTERISTIC, 0xE7, 0xF0, 0x56, 0x00);
        // Once the scale acknowledges the rename, OldUUID is reset to "0".
        assertEquals(Arrays.asList("0"), column("Select OldUUID from DeviceClientDetails"));
        assertFalse(dashboard.isFinishing());

        // My devices, the SBF70: its settings show when it connected, its device information, and remove it
        ActivityController<ActivityMyDevices> controller = open(ActivityMyDevices.class, new Intent());
        ActivityMyDevices myDevices = controller.get();
        idleUntil(() -> rows(myDevices) == 1);
        tapRow(myDevices.findViewById(R.id.rvAddDevice), "SBF70");
        // Pausing My devices drops the scale link, so the settings screen has to find and connect
        // the scale again.
        controller.pause();
        SBF70RemoveDevice settings = next(myDevices, SBF70RemoveDevice.class);
        String lastConnection = ((TextView) settings.findViewById(R.id.tvLastConnectedDate)).getText().toString();
        // The last-connected date must be filled in and must not be the 1970 epoch date that a
        // zero timestamp would produce.
        assertTrue(lastConnection, !lastConnection.isEmpty() && !lastConnection.contains("1970"));

        // the screen finds the scale again (My devices dropped the link) and connects it
        advertise(scale, 3, 0xFF, '0', '0');
        gatt = accept(scale, BluetoothLeApi.SCALE_CHARACTERISTIC);
        send(gatt, BluetoothLeApi.SCALE_CHARACTERISTIC, 0xE6, 0x00, 0x20);
        send(gatt, BluetoothLeApi.SCALE_CHARACTERISTIC, 0xE7, 0xF0, 0x46, 0x01);

        // connected, it asks for the scale's users and its user's status: the scale holds that one user, battery 80 %
        assertArrayEquals(command(0xE7, 0x4F, uuid), written(gatt));
        send(gatt, BluetoothLeApi.SCALE_CHARACTERISTIC, 0xE7, 0xF0, 0x33, 0x00, 0x01, 0x08);
        // The user record is 4 header bytes, the 8-byte uuid and 3 name bytes, 15 in total.
        byte[] user = ByteBuffer.allocate(15).put(bytes(0xE7, 0x34, 0x01, 0x01)).putLong(uuid).put(bytes('A', 'B', 'C')).array();
        // send takes ints, so the byte array is widened element by element. Bytes above 0x7F
        // become negative ints through sign extension.
        send(gatt, BluetoothLeApi.SCALE_CHARACTERISTIC, IntStream.range(0, user.length).map(i -> user[i]).toArray());
        // The 80 in this reply is what the information screen later shows as "Battery level: 80%".
        send(gatt, BluetoothLeApi.SCALE_CHARACTERISTIC, 0xE7, 0xF0, 0x4F, 0x00, 80, 0xC8, 0x00, 0x00, 0x01, 0x01, 0x01, 0x00);
        settings.findViewById(R.id.tvDeviceInfo).performClick();
        SBF70DeviceInformation info = next(settings, SBF70DeviceInformation.class);
        assertEquals("Battery level: 80%", ((TextView) info.findViewById(R.id.tvBatteryLevelData)).getText().toString());
        assertEquals("Users on the scale: 1", ((TextView) info.findViewById(R.id.tvNoOfActiveUserData)).getText().toString());
        // Going back returns to the settings screen, whose Remove button is used next.
        info.onBackPressed();

        settings.findViewById(R.id.btnRemoveDevice).performClick();
        // Removing the device first asks the scale to delete that user, identified by the cloud
        // uuid.
        assertArrayEquals(command(0xE7, 0x32, uuid), written(gatt));
        send(gatt, BluetoothLeApi.SCALE_CHARACTERISTIC, 0xE7, 0xF0, 0x32, 0x00);
        // The scale's acknowledgment makes the settings screen finish and clears the static
        // mIsScaleConnected flag.
        assertTrue(settings.isFinishing() && !BleConstants.mIsScaleConnected);
        // The device stays in the relationship table but is no longer trusted, and BleUtilities no
        // longer reports it as a trusted SBF70.
        assertEquals(Arrays.asList("0"), column("Select IsTrusted from DeviceClientRelationship where UDID = ?", address));
        assertFalse(BleUtilities.isTrustedDeviceSBF70(RuntimeEnvironment.getApplication(), "SANITAS SBF70", "SBF70"));
        // When My devices resumes, it reloads the list and the removed scale is gone.
        controller.resume();
        idleUntil(() -> rows(myDevices) == 0);
    }
}
