/*
 * Hosts a SleepTimeLineFragment and hands it the int extra "id" from the starting intent as its
 * argument.
 */
package com.cydezo.healthcoach.overview;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.cydezo.deviceClass.dashboard.BaseFragmentActivity;

import de.elmetix.healthcoach.R;

public class SleepTimeLine extends BaseFragmentActivity {

    private int id, position = 0;

    private SleepTimeLineFragment timeLineFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_timeline);
        if (getIntent() != null) {
            // Defaults to 0 when the extra is absent.
            id = getIntent().getIntExtra("id", 0);
        }
        // After recreation the fragment manager restores the earlier fragment, so adding one again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            Bundle bundle = new Bundle();
            bundle.putInt("id", id);
            timeLineFragment = new SleepTimeLineFragment();
            timeLineFragment.setArguments(bundle);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(com.dalnenor.bleapi.R.id.container, timeLineFragment);
            ft.commit();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Sets the static Constants.IS_NEW_TASK flag each time this activity is finished.
        Constants.IS_NEW_TASK = true;
    }
}
