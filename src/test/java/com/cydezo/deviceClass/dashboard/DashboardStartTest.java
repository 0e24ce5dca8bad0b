package com.cydezo.deviceClass.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obbetia.connect.healthmanager.core.util.Constants;

import de.elmetix.healthcoach.LaunchChain;
import de.elmetix.healthcoach.R;
import de.elmetix.healthcoach.testing.DrawerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Start with a known user: launcher, splash, then the dashboard with the latest reading on each card. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class DashboardStartTest extends DrawerTestBase {

    @Test
    public void knownUserReachesTheOverviewCards() throws Exception {
        insert("ScaleMeasurements", "UserId", 1, "MeasurementDate", "2024-05-10", "MeasurementTime", "2024-05-10 07:30:00",
                "WeightKg", 72.5, "IsDeleted", 0, "IncludeInGraph", 1, "Source", "A3.0DEV1SCM1");
        insert("Measurements", "UserId", 1, "MeasurementDate", "2024-05-10", "MeasurementTime", "2024-05-10 08:00:00",
                "Systolic", 121, "Diastolic", 79, "Pulse", 60, "IsDeleted", 0, "IncludeInGraph", 1, "Source", "A3.0DEV1MEA1");
        insert("ASMeasurements", "UserId", 1, "MeasurementDate", "2024-05-10 00:00:00", "TotalSteps", 8400, "IsDeleted", 0, "Source", "A3.0DEV1ASM1");
        insert("SleepMaster", "UserId", 1, "Date", "2024-05-10 00:00:00", "TotalSleep", 450, "IsDeleted", 0, "IncludeInGraph", 1, "Source", "A3.0DEV1SLM1");

        insert("ASSettings", "UserId", 1, "GoalSteps", 9000, "StrideWalkCm", 70, "IsDeleted", 0, "Source", "A3.0DEV1ASS1");
        insert("WeightSettings", "UserId", 1, "TargetWeightKg", 68, "IsDeleted", 0, "Source", "A3.0DEV1WES1");

        LaunchChain chain = new LaunchChain(false).start(6000);

        TabbedActivity dashboard = (TabbedActivity) chain.last();
        RecyclerView cards = dashboard.findViewById(R.id.recyclerView);
        assertEquals(4, cards.getChildCount());
        assertEquals("121", ((TextView) dashboard.findViewById(R.id.tvBloodPressureDataSys)).getText().toString());
        assertEquals("79", ((TextView) dashboard.findViewById(R.id.tvBloodPressureDataDia)).getText().toString());
        assertEquals("72.5", ((TextView) dashboard.findViewById(R.id.tvWeightData)).getText().toString());
        assertEquals("8,400", ((TextView) dashboard.findViewById(R.id.tvActivityData)).getText().toString());
        assertEquals("7:30", ((TextView) dashboard.findViewById(R.id.tvSleepData)).getText().toString());
        for (int i = 0; i < cards.getChildCount(); i++) {
            assertNotNull("card " + i + "'s image", ((ImageView) cards.getChildAt(i).findViewById(R.id.imageViewModule)).getDrawable());
        }
        // the drawer opens on its first section's header, in words
        ListView drawer = dashboard.findViewById(R.id.left_drawer);
        assertEquals("General", ((TextView) drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.txtItemText)).getText().toString());
        // the splash loaded the user's activity and weight settings on the way
        assertEquals(9000, Constants.currentUserActivitySensorSettings.getGoalSteps());
        assertEquals(68f, Constants.currentUserWeightSettings.getTargetWeightKg(), 0f);
    }
}
