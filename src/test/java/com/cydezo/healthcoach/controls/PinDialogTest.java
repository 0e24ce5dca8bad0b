/*
 * Checks the new-PIN flow of the PIN dialog. The listener records each PIN passed to onOk, and
 * each PIN is typed one digit per box. A PIN is reported only after it is typed a second time; two
 * different entries report an empty string.
 */
package com.cydezo.healthcoach.controls;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import de.elmetix.healthcoach.R;

@RunWith(RobolectricTestRunner.class)
public class PinDialogTest {

    /**
     * JUnit builds a new instance for each test, so this list starts empty every time.
     */
    private final List<String> reported = new ArrayList<>();

    private PinDialog newLock() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PinDialog dialog = new PinDialog(activity, new PinDialog.PinDialogListener() {
            @Override
            public void onOk(Dialog dialog, String newPin) {
                reported.add(newPin);
            }

            @Override
            public void onCancel(Dialog dialog) {
            }
        }, false, true);
        dialog.show();
        return dialog;
    }

    private static void type(PinDialog dialog, String pin) {
        // These are the four boxes in order; pin needs at least four characters or substring
        // throws.
        int[] boxes = {R.id.etPinFirst, R.id.etPinSecond, R.id.etPinThird, R.id.etPinFourth};
        for (int i = 0; i < 4; i++) {
            ((EditText) dialog.findViewById(boxes[i])).setText(pin.substring(i, i + 1));
        }
    }

    @Test
    public void newPinIsSetOnlyWhenEnteredTwiceAlike() {
        PinDialog lock = newLock();
        type(lock, "1234");
        // The first entry alone reports nothing.
        assertEquals(0, reported.size());
        type(lock, "1234");
        PinDialog mistyped = newLock();
        type(mistyped, "5678");
        type(mistyped, "5679");
        // The matching pair reports "1234", while the mismatched pair reports an empty string
        // instead of either PIN.
        assertEquals(List.of("1234", ""), reported);
    }
}
