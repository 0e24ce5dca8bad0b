package com.cydezo.deviceClass;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.cydezo.deviceClass.dashboard.OverviewScreenNew;
import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.obbetia.connect.healthmanager.core.util.Constants;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import de.elmetix.healthcoach.R;
import de.elmetix.healthcoach.testing.DrawerTestBase;

/** The signed-in user's dashboard, from whose overview the measurement screens open. */
public abstract class MeasureTestBase extends DrawerTestBase {

    /** Overview card types: weight, blood pressure, activity, sleep. */
    public static final int WEIGHT = 0, BLOOD_PRESSURE = 1, ACTIVITY = 3, SLEEP = 4;

    @Before
    public void profile() {
        Constants.DOB = "1990-05-10";
        // screens of earlier tests may have asked the dashboard to jump somewhere
        Constants.isGotoBloodPressure = Constants.isGotoScale = Constants.isGotoActivity = Constants.isGotoSleep = false;
        Constants.isEditModeChanged = false;
    }

    /** "yyyy-MM-dd HH:00:00", daysAgo days before today. */
    protected static String at(int daysAgo, int hour) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -daysAgo);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime()) + String.format(Locale.US, " %02d:00:00", hour);
    }

    /** Starts the dashboard and taps the overview card of the given type, as the user does. */
    protected static TabbedActivity openFromOverview(int cardType) throws Exception {
        TabbedActivity dashboard = Robolectric.buildActivity(TabbedActivity.class).setup().get();
        idleUntil(() -> card(dashboard, cardType) != null);
        card(dashboard, cardType).findViewById(R.id.rootLayout).performClick();
        idleUntil(() -> !(dashboard.getSupportFragmentManager().findFragmentById(R.id.container) instanceof OverviewScreenNew));
        return dashboard;
    }

    /** The dashboard overview's card of the given type, null while it is not shown. */
    public static View card(TabbedActivity dashboard, int cardType) {
        RecyclerView cards = layout(dashboard).findViewById(R.id.recyclerView);
        for (int i = 0; cards != null && i < cards.getChildCount(); i++) {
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
        root.measure(View.MeasureSpec.makeMeasureSpec(size.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, size.widthPixels, size.heightPixels);
        return root;
    }

    /** Draws the window into target/screens/<name>.png. */
    protected static void screenshot(Activity activity, String name) throws Exception {
        DisplayMetrics size = activity.getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(size.widthPixels, size.heightPixels, Bitmap.Config.ARGB_8888);
        layout(activity).draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
