/*
 * Helpers and one test for the target screen reached from the profile. pick opens a row's picker
 * dialog and sets any number of its pickers by displayed text before confirming. targets taps My
 * target on a profile screen and builds the target screen from the started intent. The test saves
 * weight, steps and sleep targets, then reopens the screen to switch the activity goal to
 * calories. It finally reads the stored values straight from the database.
 */
package com.cydezo.targetSettings;

import static com.cydezo.user.ProfileEditTest.turn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.NumberPicker;

import androidx.recyclerview.widget.RecyclerView;

import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.cydezo.user.ProfileUpdateScreen;

import de.elmetix.healthcoach.R;
import de.elmetix.healthcoach.testing.DrawerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** Set targets: profile, My target, then weight, activity (steps, then calories) and sleep are stored for the user. */
@RunWith(RobolectricTestRunner.class)
public class TargetSettingTest extends DrawerTestBase {

    /** Opens the row's picker, turns each given picker to the given value and confirms. */
    public static void pick(TargetSettingScreen targets, int row, Object... pickersAndValues) throws Exception {
        RecyclerView list = targets.findViewById(R.id.rvTargetList);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so a row
        // off screen fails here with a NullPointerException.
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.etAddDataTarget).performClick();
        idleUntil(() -> true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Arguments come in pairs of picker id and displayed text, hence the step of 2. An odd
        // count makes pickersAndValues[i + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pickersAndValues.length; i += 2) {
            NumberPicker picker = dialog.findViewById((Integer) pickersAndValues[i]);
            int index = Arrays.asList(picker.getDisplayedValues()).indexOf(pickersAndValues[i + 1]);
            // A text the picker does not offer fails the test and lists the texts it does offer,
            // instead of turning to index -1.
            if (index < 0) throw new AssertionError(Arrays.toString(picker.getDisplayedValues()));
            turn(picker, index);
        }
        dialog.findViewById(R.id.buttonSet).performClick();
        idleUntil(() -> true);
    }

    /** From the profile, taps My target: the target screen. */
    public static TargetSettingScreen targets(ProfileUpdateScreen profile) throws Exception {
        profile.findViewById(R.id.tvMyTarget).performClick();
        Intent open = shadowOf(profile).getNextStartedActivity();
        TargetSettingScreen targets = Robolectric.buildActivity(TargetSettingScreen.class, open).setup().get();
        idleUntil(() -> true);
        return targets;
    }

    @Test
    public void targetsAreStoredForTheUser() throws Exception {
        TabbedActivity dashboard = dashboard().get();
        openFromDrawer(dashboard, R.string.Settings_lbl_UserSettings);
        ProfileUpdateScreen profile = Robolectric.buildActivity(ProfileUpdateScreen.class,
                shadowOf(dashboard).getNextStartedActivity()).setup().get();

        TargetSettingScreen targets = targets(profile);
        pick(targets, 0, R.id.number_picker1, "68");
        pick(targets, 1, R.id.number_picker1, "9000");
        // Hours 07 and minutes 30 are stored as 7 × 60 + 30 = 450, the last value checked below.
        pick(targets, 2, R.id.number_picker1, "07", R.id.number_picker2, "30");
        targets.findViewById(R.id.btnSave).performClick();
        targets = targets(profile);
        // On the reopened screen, the activity row's unit picker is switched to calories and its
        // value to 2500, while GoalSteps keeps the 9000 saved before.
        pick(targets, 1, R.id.text_picker, targets.getString(R.string.ActivityDataList_Calories), R.id.number_picker1, "2500");
        targets.findViewById(R.id.btnSave).performClick();

        // There is one expected value per select, so each select must return exactly one row for
        // the lists to match. GoalUnit must read 1 after the switch to calories.
        assertEquals(Arrays.asList("68", "9000", "2500", "1", "450"),
                column("Select TargetWeightKg from WeightSettings union all Select GoalSteps from ASSettings"
                        + " union all Select CalorieGoal from ASSettings union all Select GoalUnit from ASSettings"
                        + " union all Select GoalSleep from ASSettings"));
    }
}
