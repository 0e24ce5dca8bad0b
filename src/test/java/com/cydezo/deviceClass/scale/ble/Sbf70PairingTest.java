/*
 * Pairs the model through pairSbf70 and checks what the pairing leaves behind: the trusted
 * relationship row, the scale user's details, one stored weight, the trusted-device check and the
 * current user in Constants.
 */
package com.cydezo.deviceClass.scale.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydezo.settings.DeviceScreensTestBase;
import com.dalnenor.bleapi.BleUtilities;
import com.obbetia.connect.healthmanager.core.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Sbf70PairingTest extends DeviceScreensTestBase {

    @Test
    public void pairsTheScaleCreatesTheUserAndStoresTheLiveWeighedMeasurement() throws Exception {
        pairSbf70();

        // Each union all part returns one row, so the list reads in query order: device id 4 for
        // user 1, the scale's address, then IsTrusted 1.
        assertEquals(Arrays.asList("4", "AA:00:00:00:00:70", "1"),
                column("Select DeviceId from DeviceClientRelationship where UserId = 1 union all Select UDID from DeviceClientRelationship"
                        + " union all Select IsTrusted from DeviceClientRelationship"));
        assertEquals(Arrays.asList("1001", "ABC"), column("Select UUID from DeviceClientDetails"
                + " union all Select Initial from DeviceClientDetails"));
        // The live weight is stored for user 1 under device 4, the same id as the relationship
        // row.
        assertEquals(Arrays.asList("70.25"), column("Select WeightKg from ScaleMeasurements where UserId = 1 and DeviceId = 4"));
        assertTrue(BleUtilities.isTrustedDeviceSBF70(RuntimeEnvironment.getApplication(), "SANITAS SBF70", "SBF70"));
        // UUID 1001 matches the UUID stored in DeviceClientDetails above.
        assertEquals(1001, Constants.currentBF800User.getUuid());
    }
}
