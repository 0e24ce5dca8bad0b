/*
 * Signs in an account whose uploaded Settings row has been edited beforehand, then checks that
 * those values are read back for the user. It then changes the glucose targets through
 * SettingsDataHelper and checks the readback and the sync queue. The order matters: the uploaded
 * JSON must be changed before signIn for the new values to reach the local database.
 */
package com.obbetia.connect.healthmanager.data;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.obbetia.connect.healthmanager.core.json.GlucoseSettings;
import com.obbetia.connect.healthmanager.core.json.Settings;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.SettingsDataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vendor.cloud.CloudState;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends DbTestBase {

    private final SettingsDataHelper helper = new SettingsDataHelper(RuntimeEnvironment.getApplication());

    /**
     * The phone keeps one user (a second log-in asks to delete the first): the signed-in user's settings, as the account's
     * other phone uploaded them, come with the log-in; the user's glucose targets change and go into the queue.
     */
    @Test
    public void unitsFormatsLanguageAndGlucoseTargetsAreKeptForTheUser() throws Exception {
        CloudState.Account account = account(true);
        // This is the first Settings entry from the account's cloud tables; it is edited in place
        // so that signIn carries the changes.
        JsonObject uploaded = account.tables.get("Settings").get(0).data;
        uploaded.addProperty("DateFormat", "MM.dd.yyyy");
        uploaded.addProperty("TimeFormat", "12-hours");
        uploaded.addProperty("MetricFormat", "Imperial");
        uploaded.addProperty("FirstDayOfWeek", 0);
        signIn(account);

        Settings settings = helper.getCurrentUserSettings(Constants.USER_ID);
        // None of the properties set above touches the language, so "en-US" comes from the account
        // itself; FirstDayOfWeek 0 is the value set above.
        assertEquals("en-US|MM.dd.yyyy|12-hours|Imperial|0", settings.getLanguage() + "|" + settings.getDateFormat() + "|"
                + settings.getTimeFormat() + "|" + settings.getMetricFormat() + "|" + settings.getFirstDayOfWeek());

        GlucoseSettings targets = helper.getGlucoseSettingsForUser();
        // The starting target comes from the signed-in account and reads back with a decimal part.
        assertEquals("110.0", targets.getTargetStartValue_mgdl());
        targets.setTargetStartValue_mgdl("80");
        targets.setTargetEndValue_mgdl("140");
        helper.updateGlucoseSettings(targets);

        // The "80" written above reads back as "80.0", the same decimal form as the starting
        // value.
        assertEquals("80.0", helper.getGlucoseSettingsForUser().getTargetStartValue_mgdl());
        // One update adds exactly one queue row for GlucoseSettings.
        assertEquals(1, column("Select RecordData from SynchronizationQueue where TableName = 'GlucoseSettings'").size());
    }
}
