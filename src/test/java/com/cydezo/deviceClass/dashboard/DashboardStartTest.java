/*
 * Builds a cloud account holding one weight, blood pressure, step and sleep reading, plus raised
 * step and weight targets, then launches the app as a returning user and checks what the dashboard
 * shows. onTheCloud turns each record into a TableName/RecordData item through the two upload
 * helpers and sends them all in one request. The test runs the launch chain, reads the overview
 * card views and the first drawer row, and then checks the settings that the splash left in
 * Constants.
 */
package com.cydezo.deviceClass.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obbetia.connect.healthmanager.core.util.Constants;

import de.elmetix.healthcoach.LaunchChain;
import de.elmetix.healthcoach.R;
import de.elmetix.healthcoach.testing.DrawerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import vendor.cloud.CloudState;

/** Start with a known user: launcher, splash, then the dashboard with the latest reading on each card. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class DashboardStartTest extends DrawerTestBase {

    /** What the user's other phone uploaded: a reading of each kind and new activity and weight targets. */
    @Override
    protected void onTheCloud(CloudState.Account account) {
        // Every record for this account goes into this one array, so the cloud receives all
        // readings and settings in a single upload.
        JsonArray records = new JsonArray();
        upload(records, "ScaleMeasurements", "MeasurementDate", "2024-05-10", "MeasurementTimeWithDate", "2024-05-10T07:30:00",
                "WeightKg", 72.5, "IsDeleted", 0, "IncludeInGraph", 1, "Source", "A3.0DEV9SCM1");
        upload(records, "Measurements", "MeasurementDate", "2024-05-10", "MeasurementTimeWithDate", "2024-05-10T08:00:00",
                "Systolic", 121, "Diastolic", 79, "Pulse", 60, "DeviceDuration", "RESTOFTHEDAY", "IsDeleted", 0, "IncludeInGraph", 1, "Source", "A3.0DEV9MEA1");
        // The step total and its detail row below share ASMeasurementID 1. The detail row also
        // names this row's Source in ASMeasurementSource, which links the two.
        upload(records, "ASMeasurements", "ASMeasurementID", 1, "MeasurementDate", "2024-05-10 00:00:00", "TotalSteps", 8400, "IsDeleted", 0, "Source", "A3.0DEV9ASM1");
        upload(records, "ASMeasurementDetails", "ASMeasurementID", 1, "MeasurementDate", "2024-05-10 00:00:00", "MeasurementTimeWithDate", "2024-05-10T00:00:00",
                "StepWalked", 8400, "IsDeleted", 0, "IncludeInGraph", 1, "Source", "A3.0DEV9ASD1", "ASMeasurementSource", "A3.0DEV9ASM1");
        // TotalSleep 450, read as minutes, is the value behind the 7:30 that the sleep card must
        // show: 450 / 60 = 7 hours with 30 minutes left over.
        upload(records, "SleepMaster", "Date", "2024-05-10 00:00:00", "TotalSleep", 450, "IsDeleted", 0, "IncludeInGraph", 1, "Source", "A3.0DEV9SLM1");
        // The existing settings rows are deep-copied, so every column they already hold goes up
        // again and only the target column changes. Editing the stored JsonObject in place would
        // change the account's state without any upload.
        JsonObject activity = account.tables.get("ASSettings").get(0).data.deepCopy(), weight = account.tables.get("WeightSettings").get(0).data.deepCopy();
        activity.addProperty("GoalSteps", 9000);
        weight.addProperty("TargetWeightKg", 68);
        upload(records, "ASSettings", activity);
        upload(records, "WeightSettings", weight);
        JsonObject request = new JsonObject();
        request.add("jsonDataRecordsList", records);
        // The records travel under the jsonDataRecordsList property of one request object, which
        // is the shape passed to the cloud state's upload.
        cloud.state().upload(account, request);
    }

    /**
     * Reads columnsAndValues as alternating column name and value. An odd count throws
     * ArrayIndexOutOfBoundsException at i + 1, and a name that is not a String throws
     * ClassCastException. Gson.toJsonTree keeps each value's JSON type: 72.5 becomes a number and
     * "2024-05-10" becomes a string.
     */
    private static void upload(JsonArray records, String table, Object... columnsAndValues) {
        JsonObject record = new JsonObject();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            record.add((String) columnsAndValues[i], new Gson().toJsonTree(columnsAndValues[i + 1]));
        }
        upload(records, table, record);
    }

    /**
     * Wraps one record as {TableName, RecordData} and appends it to the shared array, so records
     * reach the cloud in call order.
     */
    private static void upload(JsonArray records, String table, JsonObject record) {
        JsonObject item = new JsonObject();
        item.addProperty("TableName", table);
        item.add("RecordData", record);
        records.add(item);
    }

    /** The user starts the app again: launcher, splash, then the dashboard with the readings downloaded at the sign-in. */
    @Test
    public void knownUserReachesTheOverviewCards() throws Exception {
        // chain.last() must be the dashboard. If the chain ends on another screen, the cast on the
        // next line throws ClassCastException.
        LaunchChain chain = new LaunchChain(false).start(6000);

        TabbedActivity dashboard = (TabbedActivity) chain.last();
        RecyclerView cards = dashboard.findViewById(R.id.recyclerView);
        // Four cards, one for each kind of reading uploaded in onTheCloud.
        assertEquals(4, cards.getChildCount());
        assertEquals("121", ((TextView) dashboard.findViewById(R.id.tvBloodPressureDataSys)).getText().toString());
        assertEquals("79", ((TextView) dashboard.findViewById(R.id.tvBloodPressureDataDia)).getText().toString());
        assertEquals("72.5", ((TextView) dashboard.findViewById(R.id.tvWeightData)).getText().toString());
        // The 8400 uploaded steps are shown with a thousands separator, as 8,400.
        assertEquals("8,400", ((TextView) dashboard.findViewById(R.id.tvActivityData)).getText().toString());
        assertEquals("7:30", ((TextView) dashboard.findViewById(R.id.tvSleepData)).getText().toString());
        for (int i = 0; i < cards.getChildCount(); i++) {
            // Every card, whatever its kind, must have an image set on its module ImageView.
            assertNotNull("card " + i + "'s image", ((ImageView) cards.getChildAt(i).findViewById(R.id.imageViewModule)).getDrawable());
        }
        // the drawer opens on its first section's header, in words
        ListView drawer = dashboard.findViewById(R.id.left_drawer);
        // getView is called on the adapter directly with no convertView, so row 0 is built fresh
        // even though the ListView is never laid out.
        assertEquals("General", ((TextView) drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.txtItemText)).getText().toString());
        // the splash loaded the user's activity and weight settings on the way
        assertEquals(9000, Constants.currentUserActivitySensorSettings.getGoalSteps());
        // A delta of 0 makes the float comparison exact. The 68 was uploaded as an integer and
        // must come back as 68f.
        assertEquals(68f, Constants.currentUserWeightSettings.getTargetWeightKg(), 0f);
    }
}
