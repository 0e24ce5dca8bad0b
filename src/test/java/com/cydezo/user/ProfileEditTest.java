/*
 * Robolectric tests that drive the profile screen the way a user does, then check both the app
 * database and the dashboard's drawer header. The first test opens the screen from the dashboard's
 * drawer and fills the name fields and the date, gender and height dialogs. It then runs a gallery
 * pick through the cropper, saves, and checks the User and UserProfilePicture rows and the header
 * once the dashboard resumes. The second test switches the unit system to imperial first and
 * checks that feet and inches are stored alongside a centimetre value. The static helpers
 * reproduce swipes, dialog taps and content-provider reads, while waiting and queries come from
 * DrawerTestBase.
 */
package com.cydezo.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.cydezo.common.utility.extendedControls.SHCStringPickerDialog;
import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.cydezo.healthcoach.settings.UnitSelectionScreen;
import com.cydezo.user.UserProfileCropHelper.SHCUserProfileCropper;

import de.elmetix.healthcoach.R;
import de.elmetix.healthcoach.testing.DrawerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

/** Edit profile: drawer, user settings, new name, birth date, gender, height and a cropped gallery photo. */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest extends DrawerTestBase {

    /** Turns the picker to the given index, as the user's swipe does. */
    public static void turn(NumberPicker picker, int index) {
        // setValue alone fires no change listener, so the old value is read first to hand the
        // listener both values, as a real swipe reports them.
        int old = picker.getValue();
        picker.setValue(index);
        // Calls the listener the screen registered on the picker by hand, so the screen reacts as
        // it would to the user's gesture.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, index);
    }

    /** Taps the height field and sets feet and inches in its dialog, as an imperial user does. */
    public static void setHeightInFeet(ProfileUpdateScreen profile, int feet, int inches) {
        // No idling happens between this click and getLatestDialog, so the height dialog must be
        // shown by the click itself.
        profile.findViewById(R.id.ed_profile_height).performClick();
        Dialog height = ShadowDialog.getLatestDialog();
        // number_picker1 takes the feet and number_picker2 the inches; 5 and 9 make the field read
        // 5' 9" in the imperial test.
        turn(height.findViewById(R.id.number_picker1), feet);
        turn(height.findViewById(R.id.number_picker2), inches);
        // Set confirms the dialog as the user's last tap does; the imperial test reads the field
        // text only after this.
        height.findViewById(R.id.buttonSet).performClick();
    }

    /** Lets the content resolver open the file, as the gallery's provider and the file system do on a device. */
    private static void serve(File file) {
        // The shadow content resolver answers openInputStream for exactly this file URI, and the
        // supplier runs on each request, so every read gets a fresh stream from the start of the
        // file.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(Uri.fromFile(file), () -> {
            try {
                return new FileInputStream(file);
            } catch (java.io.FileNotFoundException e) {
                // The supplier cannot throw the checked FileNotFoundException, so a vanished file
                // becomes an AssertionError that fails the test.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void editedProfileIsStoredAndShownInTheDrawerHeader() throws Exception {
        // The dashboard is kept as a controller so it can be paused, stopped and later restarted
        // like a real activity.
        ActivityController<TabbedActivity> dashboard = dashboard();
        openFromDrawer(dashboard.get(), R.string.Settings_lbl_UserSettings);
        // The drawer tap only records the profile screen's intent; the test builds the screen from
        // that intent itself.
        Intent open = shadowOf(dashboard.get()).getNextStartedActivity();
        // Pausing and stopping the dashboard before the profile screen is created mirrors it
        // leaving the foreground; restart().resume() at the end brings it back.
        dashboard.pause().stop();
        ProfileUpdateScreen profile = Robolectric.buildActivity(ProfileUpdateScreen.class, open).setup().get();

        ((EditText) profile.findViewById(R.id.etFirstName)).setText("Carla");
        ((EditText) profile.findViewById(R.id.etSureName)).setText("Dorn");
        profile.findViewById(R.id.ed_profile_dob).performClick();
        // The date dialog may only appear once the looper runs, so the test idles until the latest
        // dialog is a DatePickerDialog before the cast.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate counts months from 0, so 2 is March and the stored DOB reads 1985-03-15
        // below.
        date.updateDate(1985, 2, 15);
        // The positive button hands the chosen date to the screen's date-set listener.
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        profile.findViewById(R.id.spGender).performClick();
        SHCStringPickerDialog gender = (SHCStringPickerDialog) ShadowDialog.getLatestDialog();
        // Index 0 of the gender picker is chosen; the query below expects it stored as Gender 1.
        turn(gender.getShcNumberPicker(), 0);
        gender.findViewById(R.id.buttonSet).performClick();
        profile.findViewById(R.id.ed_profile_height).performClick();
        Dialog height = ShadowDialog.getLatestDialog();
        ((NumberPicker) height.findViewById(R.id.number_picker1)).setValue(182);
        height.findViewById(R.id.buttonSet).performClick();

        profile.findViewById(R.id.ivProfileAddIcon).performClick();
        // The chooser's gallery option is what starts the pick for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvSelectOptionGallary).performClick();
        // getNextStartedActivityForResult removes the entry it returns, so the later call at the
        // crop step sees only the cropper's request.
        Intent gallery = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // A real 120 by 80 PNG in the cache gives the screen a non-square image to decode; the
        // square check at the end depends on that shape.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Registering the file lets the screen open the returned URI through the content resolver.
        serve(photo);
        // RESULT_OK with the file URI as data answers the gallery request the way a gallery app
        // does.
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // One background wait plus a 100 ms looper step lets the screen handle the result and
        // start the cropper.
        idleUntil(() -> true);
        Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(SHCUserProfileCropper.class.getName(), crop.getComponent().getClassName());
        SHCUserProfileCropper cropper = Robolectric.buildActivity(SHCUserProfileCropper.class, crop).setup().get();
        // The cropper gets one idle round to load the image before Done is tapped.
        idleUntil(() -> true);
        cropper.findViewById(R.id.croppingDone).performClick();
        // The result code and intent are read only once the cropper is finishing, after Done has
        // set them.
        idleUntil(cropper::isFinishing);
        // The cropper returns a path string rather than a served URI, so that file must be
        // registered too before the profile screen reads it.
        serve(new File(shadowOf(cropper).getResultIntent().getStringExtra("CroppedImageUriString")));
        // Forwards the cropper's own result code and intent under the crop request, linking the
        // two screens by hand.
        shadowOf(profile).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        profile.findViewById(R.id.btnSaveProfile).performClick();
        // Waiting for the screen to finish, with background work settled, makes sure the save has
        // run before the query.
        idleUntil(profile::isFinishing);
        // One union-all query yields the six checks in order: first name, last name, gender,
        // height in cm, the DOB stored in milliseconds (divided by 1000 into seconds for SQLite's
        // date and shown in local time) and the picture row count for user 1.
        assertEquals(Arrays.asList("Carla", "Dorn", "1", "182", "1985-03-15", "1"),
                column("Select FirstName from User union all Select LastName from User union all Select Gender from User"
                        + " union all Select HeightCM from User union all Select date(DOB / 1000, 'unixepoch', 'localtime') from User"
                        + " union all Select count(*) from UserProfilePicture where UserId = 1"));

        // The dashboard comes back through restart and resume, and one idle round runs before the
        // header is read.
        dashboard.restart().resume();
        idleUntil(() -> true);
        TabbedActivity shown = dashboard.get();
        assertEquals("Carla", ((TextView) shown.findViewById(R.id.tvFirstName)).getText().toString());
        assertEquals("Dorn", ((TextView) shown.findViewById(R.id.tvLastName)).getText().toString());
        ImageView picture = shown.findViewById(R.id.ivProfileImage);
        assertEquals(View.VISIBLE, picture.getVisibility());
        Bitmap header = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        // The gallery image was 120 by 80, so equal width and height show that the cropped image,
        // not the original, reaches the header.
        assertEquals("cropped square", header.getWidth(), header.getHeight());
    }

    @Test
    public void anImperialUserSetsTheHeightInFeetAndInches() throws Exception {
        ActivityController<TabbedActivity> dashboard = dashboard();
        // the user picks imperial units in the settings
        openFromDrawer(dashboard.get(), R.string.action_settings);
        // The unit selection screen is reached through the settings list row and built from the
        // dashboard's next intent.
        tap(dashboard.get().findViewById(R.id.list), dashboard.get().getString(R.string.Settings_lbl_UnitSelection));
        UnitSelectionScreen units = Robolectric.buildActivity(UnitSelectionScreen.class, shadowOf(dashboard.get()).getNextStartedActivity()).setup().get();
        // tap matches the whole row text and takes the last matching row.
        tap(units.findViewById(R.id.systemSettingListView), "Imperial (lb, ft)");
        idleUntil(() -> true);
        // Finishing the unit screen returns to the dashboard before the profile screen is opened.
        units.finish();
        openFromDrawer(dashboard.get(), R.string.Settings_lbl_UserSettings);
        ProfileUpdateScreen profile = Robolectric.buildActivity(ProfileUpdateScreen.class, shadowOf(dashboard.get()).getNextStartedActivity()).setup().get();

        setHeightInFeet(profile, 5, 9);
        // The field shows the feet and inches straight after Set, before anything is saved.
        assertEquals("5' 9\"", ((TextView) profile.findViewById(R.id.ed_profile_height)).getText().toString());
        profile.findViewById(R.id.btnSaveProfile).performClick();
        idleUntil(profile::isFinishing);
        // HeightCM follows from feet and inches: 5 × 12 + 9 = 69 in, and 69 × 2.54 = 175.26 cm,
        // stored as 175.0 next to 5.0 and 9.0.
        assertEquals(Arrays.asList("5.0|9.0|175.0"), column("Select HeightFeet||'|'||HeightInch||'|'||HeightCM from User"));
    }
}
