/*
 * Robolectric test of the right-of-access page opened from the dashboard's drawer. Before any
 * request, only the export button shows. A tap submits the request and swaps the button for a
 * success message, and reopening the page shows the request as already in process with a
 * last-export date. Every check waits on view visibility through idleUntil, because the page
 * changes only after background work.
 */
package com.cydezo.user;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cydezo.deviceClass.dashboard.TabbedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.elmetix.healthcoach.R;
import de.elmetix.healthcoach.testing.DrawerTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class RightOfAccessTest extends DrawerTestBase {
    /**
     * requireView throws while the fragment has no view, so callers must know the view exists; the
     * reopened page is therefore checked for a view first.
     */
    private static boolean shown(Fragment fragment, int view) {
        return fragment.requireView().findViewById(view).getVisibility() == View.VISIBLE;
    }

    @Test
    public void noRequestYetThenSubmittedThenShownAsOpenWithItsDate() throws Exception {
        TabbedActivity dashboard = dashboard().get();
        openFromDrawer(dashboard, R.string.menu_lbl_RightOfAccess);
        // The drawer places the page in the container, which is where the fragment is looked up.
        Fragment roa = dashboard.getSupportFragmentManager().findFragmentById(R.id.container);
        idleUntil(() -> shown(roa, R.id.btnRoaExport));
        assertFalse(shown(roa, R.id.tvRoaLastExportDate));

        roa.requireView().findViewById(R.id.btnRoaExport).performClick();
        idleUntil(() -> shown(roa, R.id.tvRoaExportSucceed));
        assertFalse(shown(roa, R.id.btnRoaExport));
        // After the submit, the request date recorded for the account is no longer empty.
        assertEquals(false, account.rightOfAccessDate.isEmpty());

        dashboard.onBackPressed();
        // Back must actually remove the page before reopening; otherwise the next lookup would
        // return the old fragment.
        idleUntil(() -> !(dashboard.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RightOfAccessFragment));
        openFromDrawer(dashboard, R.string.menu_lbl_RightOfAccess);
        Fragment again = dashboard.getSupportFragmentManager().findFragmentById(R.id.container);
        // The new fragment's view may not exist yet, hence the null check before shown.
        idleUntil(() -> again.getView() != null && shown(again, R.id.tvRoaRequestAlreadyProcessed));
        assertFalse(shown(again, R.id.btnRoaExport));
        assertFalse(((TextView) again.requireView().findViewById(R.id.tvRoaLastExportDateData)).getText().toString().isEmpty());
    }
}
