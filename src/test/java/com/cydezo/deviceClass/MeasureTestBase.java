/*
 * Helpers for tests that drive the signed-in user's dashboard: opening overview cards, the
 * add-measurement flow, entering a weight or a night of sleep, picking a date, and laying out or
 * drawing the window. Each flow follows the user's taps. The dashboard's add button opens a bottom
 * sheet, which starts ActivityAddMeasurement. A category row there starts an entry screen for
 * result, and the entry activity is built from that started intent. leave then hands the entry's
 * result back. layout runs before any RecyclerView row is read, so that the rows exist.
 */
package com.cydezo.deviceClass;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cydezo.common.utility.extendedControls.BottomsheetAddMeasurementOrDevice;
import com.cydezo.deviceClass.dashboard.ActivityAddMeasurement;
import com.cydezo.deviceClass.dashboard.OverviewScreenNew;
import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.cydezo.deviceClass.scale.WeightUpdateData;
import com.cydezo.deviceClass.sleep.SleepUpdateData;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import de.elmetix.healthcoach.R;
import de.elmetix.healthcoach.testing.DrawerTestBase;

import static org.robolectric.Shadows.shadowOf;

/** The signed-in user's dashboard, from whose overview the measurement screens open. */
public abstract class MeasureTestBase extends DrawerTestBase {

    /** Overview card types: weight, blood pressure, activity, sleep. */
    public static final int WEIGHT = 0, BLOOD_PRESSURE = 1, ACTIVITY = 3, SLEEP = 4;

    /** "yyyy-MM-dd HH:00:00", daysAgo days before today. */
    protected static String at(int daysAgo, int hour) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -daysAgo);
        // For example, at(1, 7) gives yesterday's date followed by " 07:00:00", since %02d pads
        // the hour to two digits.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime()) + String.format(Locale.US, " %02d:00:00", hour);
    }

    /** Taps the signed-in user's dashboard's overview card of the given type, as the user does. */
    protected static TabbedActivity openFromOverview(int cardType) throws Exception {
        return openFromOverview(dashboard().get(), cardType);
    }

    /** Taps the dashboard's overview card of the given type. */
    protected static TabbedActivity openFromOverview(TabbedActivity dashboard, int cardType) throws Exception {
        // The test waits for the card, taps its rootLayout, and waits until the container no
        // longer holds OverviewScreenNew. The card's screen replaces it as a fragment, so the same
        // dashboard activity is returned.
        idleUntil(() -> card(dashboard, cardType) != null);
        card(dashboard, cardType).findViewById(R.id.rootLayout).performClick();
        idleUntil(() -> !(dashboard.getSupportFragmentManager().findFragmentById(R.id.container) instanceof OverviewScreenNew));
        return dashboard;
    }

    /** Rows of the add-measurement screen's categories. */
    protected static final int WEIGHT_ROW = 0, BLOOD_PRESSURE_ROW = 1, ACTIVITY_ROW = 2, SLEEP_ROW = 3;

    /** Taps the overview's add button, then "add measurement" in its bottom sheet: the screen listing the categories. */
    protected static ActivityAddMeasurement addMeasurement(TabbedActivity dashboard) {
        dashboard.findViewById(R.id.ivInfo).performClick();
        Fragment[] sheet = new Fragment[1];
        // The sheet is found by its type among the dashboard's fragments. The array hands it out
        // of the lambda.
        idleUntil(() -> (sheet[0] = dashboard.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof BottomsheetAddMeasurementOrDevice).findFirst().orElse(null)) != null);
        sheet[0].requireView().findViewById(R.id.btnAddMeasurementSheet).performClick();
        return Robolectric.buildActivity(ActivityAddMeasurement.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
    }

    /** Taps a category's row on the add-measurement screen: the intent of the entry screen it opens. */
    protected static Intent category(ActivityAddMeasurement add, int row) {
        RecyclerView categories = layout(add).findViewById(R.id.rvcategory);
        // findViewHolderForAdapterPosition returns null for a row that has not been laid out,
        // which is why layout(add) runs first.
        categories.findViewHolderForAdapterPosition(row).itemView.performClick();
        // The entry screens are started for result. The intent is returned so the caller can build
        // the entry from it and later pass the same intent to leave.
        return shadowOf(add).getNextStartedActivityForResult().intent;
    }

    /** The saved entry's result goes back to the add-measurement screen, which the user then leaves. */
    protected static void leave(ActivityAddMeasurement add, Intent open, Activity entry) {
        // receiveResult delivers the entry's result code and intent to the add screen, paired with
        // the intent it started, much as the system would.
        shadowOf(add).receiveResult(open, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
        add.finish();
    }

    /** The user adds a weigh-in from the overview: add, weight, the day daysAgo days back (picked unless today), the weight, activity level 3, save. */
    protected static void weigh(int daysAgo, String kg) {
        weigh(addMeasurement(dashboard().get()), daysAgo, kg);
    }

    /** The same from the add-measurement screen the user already opened. */
    protected static void weigh(ActivityAddMeasurement add, int daysAgo, String kg) {
        Intent open = category(add, WEIGHT_ROW);
        WeightUpdateData entry = Robolectric.buildActivity(WeightUpdateData.class, open).setup().get();
        if (daysAgo > 0) {
            pickDay(entry.findViewById(R.id.edupdate_gewicht_date), daysAgo);
        }
        ((EditText) entry.findViewById(R.id.edupdate_gewicht_weight)).setText(kg);
        // the user taps the activity level field and types 3 on the keyboard
        entry.findViewById(R.id.edupdate_gewicht_Activitylevel).requestFocus();
        // The field was focused first, so both key events, down and then up, reach it and type
        // "3".
        entry.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3));
        entry.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_3));
        entry.findViewById(R.id.gewicht_update).performClick();
        // The test waits until the entry finishes itself after saving. Its result code and intent
        // are then set when leave reads them.
        idleUntil(entry::isFinishing);
        leave(add, open, entry);
    }

    /** On the sleep entry screen the user enters the night daysAgo days back (picked unless today): sleep, awake time, save. */
    protected static void night(SleepUpdateData entry, int daysAgo, int hours, int minutes, int awakeMinutes) {
        if (daysAgo > 0) {
            pickDay(entry.findViewById(R.id.etDate), daysAgo);
        }
        // onTimeSet is called directly instead of going through a time picker. The awake minutes
        // are split into hours and minutes: 75 becomes 1 and 15.
        entry.onTimeSet(hours, minutes, (EditText) entry.findViewById(R.id.etTotalSleep));
        entry.onTimeSet(awakeMinutes / 60, awakeMinutes % 60, (EditText) entry.findViewById(R.id.etAwake));
        entry.findViewById(R.id.btnUpdate).performClick();
    }

    /** Taps the date field and picks the day daysAgo days before today in the date picker. */
    protected static void pickDay(View dateField, int daysAgo) {
        // The dialog that was latest before the tap is remembered, so the wait accepts only a
        // newly shown DatePickerDialog and not one left over from before.
        Dialog before = ShadowDialog.getLatestDialog();
        dateField.performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -daysAgo);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH counts from 0, as updateDate does, so the month is passed as it is.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The test waits until the picker has closed, so the date set by the positive button is in
        // place before the next step.
        idleUntil(() -> !picker.isShowing());
    }

    /** The dashboard overview's card of the given type, null while it is not shown. */
    public static View card(TabbedActivity dashboard, int cardType) {
        RecyclerView cards = layout(dashboard).findViewById(R.id.recyclerView);
        // While another screen is shown, the overview's list may not be in the window. The null
        // check then ends the loop, and the method returns null.
        for (int i = 0; cards != null && i < cards.getChildCount(); i++) {
            // Cards are matched by their view type rather than by position, so their order on the
            // overview does not matter.
            if (cards.getChildViewHolder(cards.getChildAt(i)).getItemViewType() == cardType) {
                return cards.getChildAt(i);
            }
        }
        return null;
    }

    /** Lays the window out at its display size, so list rows exist. */
    protected static View layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        DisplayMetrics size = activity.getResources().getDisplayMetrics();
        // EXACTLY specs at the display's pixel size give the window a full screen's size.
        root.measure(View.MeasureSpec.makeMeasureSpec(size.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, size.widthPixels, size.heightPixels);
        return root;
    }

    /** Draws the window into target/screens/<name>.png. */
    protected static void screenshot(Activity activity, String name) throws Exception {
        DisplayMetrics size = activity.getResources().getDisplayMetrics();
        // The bitmap has the display's size. A PNG is lossless, so the quality value of 100 has no
        // effect on it.
        Bitmap bitmap = Bitmap.createBitmap(size.widthPixels, size.heightPixels, Bitmap.Config.ARGB_8888);
        layout(activity).draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // mkdirs creates target/screens relative to the working directory, if it does not exist
        // yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
