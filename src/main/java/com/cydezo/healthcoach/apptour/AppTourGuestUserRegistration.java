/*
 * Shows a guest user a two-page pager of title and description text, with a "later" button and a
 * "now" button, and sends them on to the data privacy screen. onCreate fills two parallel string
 * lists, hands them to the pager's adapter and binds the dot indicator. After the first layout it
 * adds a page listener that keeps currentPage up to date. onClick reads currentPage: "later" on
 * the first page moves to the second page, and on the second page it leaves. "Now" clears the
 * guest flag and leaves at once. Each exit passes a different origin extra, and every finish sets
 * the shared new-task flag.
 */
package com.cydezo.healthcoach.apptour;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.viewpagerindicator.CirclePageIndicator;

import com.cydezo.common.legalInformation.DataPrivacyActivity;
import de.elmetix.healthcoach.R;

import java.util.ArrayList;

//this class is showmessage registration or later while accessing as guest user.
public class AppTourGuestUserRegistration extends FragmentActivity implements View.OnClickListener {

    private ViewPager pagerAppTourRegistration = null;
    private PagerAdapter adapter = null;
    private CirclePageIndicator myPagerIndicator = null;

    /**
     * Parallel lists where index i holds page i's title and description, so both must have the
     * same length; getCount uses only the size of titles.
     */
    private ArrayList<String> titles = null, descriptions = null;
    private Button btnRegisterLater, btnRegisterNow;
    /**
     * Index of the page on screen, changed only by the indicator's page listener; it starts at 0,
     * which is the pager's first page.
     */
    private int currentPage = 0;
    private LinearLayout mainContent = null;

    /**
     * Extra key under which the next screen is told which button led to it.
     */
    private static final String IS_COMING_FROM = "isComingFrom";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apptour_guestuser_registration);
        pagerAppTourRegistration = (ViewPager) findViewById(R.id.viewPagerRegisterText);
        titles = new ArrayList<String>();
        titles.add(getString(R.string.app_tour_explore));
        titles.add(getString(R.string.app_tour_one_account));
        descriptions = new ArrayList<String>();
        descriptions.add(getString(R.string.app_tour_free_registraion));
        descriptions.add(getString(R.string.app_tour_get_started));
        btnRegisterLater = (Button) findViewById(R.id.btnRegisterLater);
        btnRegisterNow = (Button) findViewById(R.id.btnRegisterNow);
        btnRegisterLater.setOnClickListener(this);
        btnRegisterNow.setOnClickListener(this);
        // Both fields start null and onCreate runs once per instance, so these blocks run on every
        // creation.
        if (adapter == null) {
            adapter = new MyPagerAdapter(getApplicationContext(), titles, descriptions);
            pagerAppTourRegistration.setAdapter(adapter);
            // With one page kept on each side, both of the two pages stay inflated.
            pagerAppTourRegistration.setOffscreenPageLimit(1);
        }
        if (myPagerIndicator == null) {
            myPagerIndicator = (CirclePageIndicator) findViewById(R.id.pageIndicator);
        }
        // The indicator drives the pager's page events, so the page listener is later attached to
        // the indicator and not to the pager.
        myPagerIndicator.setViewPager(pagerAppTourRegistration);
        mainContent = (LinearLayout) findViewById(R.id.layoutOverviewContainer);
        mainContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // Removed on its first call, so the page listener is added once and not again on
                // each later layout pass.
                mainContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                myPagerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageScrollStateChanged(int arg0) {

                    }

                    @Override
                    public void onPageScrolled(int arg0, float arg1, int arg2) {
                    }

                    @Override
                    public void onPageSelected(int arg0) {
                        // For example, swiping to the second page sets currentPage to 1, so the
                        // next "later" tap leaves the screen instead of paging.
                        currentPage = arg0;
                    }
                });

            }
        });

        displayToolbar();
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

    /**
     * Builds each page as a newly inflated layout showing the title and description at that index.
     */
    public class MyPagerAdapter extends PagerAdapter {

        Context context;
        ArrayList<String> titles, descriptions;
        LayoutInflater inflater;

        public MyPagerAdapter(Context context, ArrayList<String> titles, ArrayList<String> descriptions) {
            this.context = context;
            this.titles = titles;
            this.descriptions = descriptions;
        }

        @Override
        public int getCount() {
            // Two entries are added in onCreate, so the pager has two pages.
            return titles.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself as the key, so an identity check
            // matches a view to its key.
            return arg0 == ((LinearLayout) arg1);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with attachToRoot false, so it is added to the container by hand just
            // below.
            View pageView = inflater.inflate(R.layout.activity_message_register_or_later_fragment, container, false);
            TextView tvExplore = (TextView) pageView.findViewById(R.id.tvExplore);
            TextView tvFreeRegistration = (TextView) pageView.findViewById(R.id.tvFreeRegistration);
            tvExplore.setText(titles.get(position));
            tvFreeRegistration.setText(descriptions.get(position));
            ((ViewPager) container).addView(pageView);
            return pageView;
        }

        /**
         * Removes the same view that instantiateItem added for this position.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((LinearLayout) object);
        }
    }

    @Override
    public void onClick(View arg0) {
        switch (arg0.getId()) {
            case R.id.btnRegisterLater:
                // Page 0 moves to page 1 with animation. Page 1 opens the privacy screen, and any
                // other value does nothing.
                if (currentPage == 0) {
                    pagerAppTourRegistration.setCurrentItem(1, true);

                } else if (currentPage == 1) {
                    Intent intent = new Intent(getApplicationContext() , DataPrivacyActivity.class);
                    // "Later" marks this origin, while "now" passes a different value under the
                    // same key.
                    intent.putExtra(IS_COMING_FROM , "ContWithoutGuestLater");
                    startActivity(intent);
                    finish();

                }
                break;

            case R.id.btnRegisterNow:
                // The guest flag is cleared only on this path; "later" leaves it unchanged.
                Constants.IS_GUEST = false;
                Intent intent = new Intent(getApplicationContext() , DataPrivacyActivity.class);
                intent.putExtra(IS_COMING_FROM , "ContWithoutGuestReg");
                startActivity(intent);
                finish();
                break;

            default:
                break;
        }
    }



    @Override
    public void finish() {
        super.finish();
        // Runs after every finish, including both exits from onClick.
        Constants.IS_NEW_TASK = true;

    }

    /**
     * Back press is ignored, so the buttons are the only way off this screen.
     */
    @Override
    public void onBackPressed() {

    }

}
