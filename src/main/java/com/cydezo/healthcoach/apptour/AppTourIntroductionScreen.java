/*
 * Shows an introduction message before the app tour, then forwards the launch extras to AppTour
 * when "next" is tapped. onCreate reads "From", "ACTION" and "ACTION_URL" from the intent, or
 * keeps its defaults when there are no extras. It picks the message text from the shared guest
 * flag and "From". The next tap starts AppTour with the same three values and finishes this
 * screen, which sets the new-task flag.
 */
package com.cydezo.healthcoach.apptour;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.cydezo.healthcoach.more.AppTour;
import com.cydezo.deviceClass.dashboard.BaseActivity;

import de.elmetix.healthcoach.R;

//this class shows an introduction message before starting the app tour.
public class AppTourIntroductionScreen extends BaseActivity {

    private LinearLayout layoutTourIntroductionBtnNext = null;
    /**
     * from stays 0 and action stays 0 when the intent has no extras. When extras exist but lack
     * "ACTION", action becomes AppTour.ACTION_GOTO_NO_WHERE.
     */
    private int from = 0, action = 0;
    /**
     * "home/" is used both when there are no extras and when extras lack "ACTION_URL".
     */
    private String appTourUrl = "home/";

    private TextView tvIntroductionMessage = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_tour_introduction);
        displayToolbar();
        Bundle appTourDataProvided = getIntent().getExtras();
        if (appTourDataProvided != null) {
            from = appTourDataProvided.getInt("From", 0);
            action = appTourDataProvided.getInt("ACTION", AppTour.ACTION_GOTO_NO_WHERE);
            appTourUrl = appTourDataProvided.getString("ACTION_URL", "home/");
        }

        tvIntroductionMessage = (TextView) findViewById(R.id.tvIntroductionMessage);
        // Only a guest with From equal to 0 sees the guest text. For example, a guest with From 2,
        // or any non-guest, gets the general message.
        if (Constants.IS_GUEST) {
            if (from == 0) {
                tvIntroductionMessage.setText(this.getResources().getString(R.string.app_tour_introduction_message_guest));
            } else {
                tvIntroductionMessage.setText(this.getResources().getString(R.string.app_tour_introduction_message));
            }
        } else {
            tvIntroductionMessage.setText(this.getResources().getString(R.string.app_tour_introduction_message));
        }

        layoutTourIntroductionBtnNext = (LinearLayout) findViewById(R.id.layoutTourIntroductionBtnNext);
        layoutTourIntroductionBtnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both branches build the same intent with the three values, so guest status does
                // not change where the tap leads.
                if (Constants.IS_GUEST) {
                    Intent iExplore = new Intent(AppTourIntroductionScreen.this, AppTour.class);
                    iExplore.putExtra("From", from);
                    iExplore.putExtra("ACTION", action);
                    iExplore.putExtra("ACTION_URL", appTourUrl);
                    startActivity(iExplore);
                    // Finishing takes this screen off the back stack and, through the finish
                    // override, sets the new-task flag.
                    finish();
                } else {
                    Intent iExplore = new Intent(AppTourIntroductionScreen.this, AppTour.class);
                    iExplore.putExtra("From", from);
                    iExplore.putExtra("ACTION", action);
                    iExplore.putExtra("ACTION_URL", appTourUrl);
                    startActivity(iExplore);
                    finish();
                }
            }
        });
    }

    /**
     * Shows the toolbar with an empty title and hides its info icon and save text.
     */
    private void displayToolbar() {
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");

        ImageView imageViewInfo = (ImageView)toolbar.findViewById(R.id.ivInfo);
        imageViewInfo.setVisibility(View.GONE);

        TextView tvSave = (TextView)toolbar.findViewById(R.id.tvSave);
        tvSave.setVisibility(View.GONE);
    }

    @Override
    public void finish() {
        super.finish();
        Constants.IS_NEW_TASK = true;

    }

    @Override
    public void onBackPressed() {

    }


}
