package com.obbetia.connect.healthmanager.data;

import static org.junit.Assert.assertEquals;

import com.obbetia.connect.healthmanager.core.json.GlucoseSettings;
import com.obbetia.connect.healthmanager.core.json.Settings;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.SettingsDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends DbTestBase {

    private final SettingsDataHelper helper = new SettingsDataHelper(RuntimeEnvironment.getApplication());

    private static void exec(String sql, Object... args) {
        DatabaseManager.getInstance().openDatabase().execSQL(sql, args);
        DatabaseManager.getInstance().closeDatabase();
    }

    @Test
    public void unitsFormatsLanguageAndGlucoseTargetsAreKeptPerUser() {
        exec("Insert into Settings (UserId, Language, DateFormat, TimeFormat, MetricFormat, FirstDayOfWeek) values (?, ?, ?, ?, ?, ?)",
                1, "de-DE", "dd.MM.yyyy", "24-hours", "Metric", 1);
        exec("Insert into Settings (UserId, Language, DateFormat, TimeFormat, MetricFormat, FirstDayOfWeek) values (?, ?, ?, ?, ?, ?)",
                2, "en-US", "MM.dd.yyyy", "12-hours", "Imperial", 0);
        for (int user = 1; user <= 2; user++) {
            exec("Insert into GlucoseSettings (UserId, DisplayUnit, TargetStartValue_mgdl, TargetEndValue_mgdl, Source) values (?, 'mg/dL', 70, 180, ?)",
                    user, "AN030DEVGLS00000" + user);
        }

        Settings first = helper.getCurrentUserSettings(1);
        Settings second = helper.getCurrentUserSettings(2);
        assertEquals("de-DE|dd.MM.yyyy|24-hours|Metric|1",
                first.getLanguage() + "|" + first.getDateFormat() + "|" + first.getTimeFormat() + "|" + first.getMetricFormat() + "|" + first.getFirstDayOfWeek());
        assertEquals("en-US|MM.dd.yyyy|12-hours|Imperial|0",
                second.getLanguage() + "|" + second.getDateFormat() + "|" + second.getTimeFormat() + "|" + second.getMetricFormat() + "|" + second.getFirstDayOfWeek());

        Constants.USER_ID = 1;
        GlucoseSettings targets = helper.getGlucoseSettingsForUser();
        targets.setTargetStartValue_mgdl("80");
        targets.setTargetEndValue_mgdl("140");
        helper.updateGlucoseSettings(targets);

        assertEquals("80.0", helper.getGlucoseSettingsForUser().getTargetStartValue_mgdl());
        Constants.USER_ID = 2;
        assertEquals("70.0", helper.getGlucoseSettingsForUser().getTargetStartValue_mgdl());
        assertEquals(1, column("Select RecordData from SynchronizationQueue where TableName = 'GlucoseSettings'").size());
    }
}
