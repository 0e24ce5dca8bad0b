/*
 * Shows a swipeable tour of images and texts in a ViewPager, then sends the user to the next
 * screen when they tap the button on the tour's last page. onCreate reads the routing code and URL
 * from the intent and fills the shared image and text arrays for the current language. It then
 * builds one of two pager adapters, and both index those arrays by page position. The button calls
 * doNextClick, which saves preference flags and, depending on mGOTO, either opens the next screen
 * directly or first checks the user's GDPR flag in the User table. When that flag is not set, it
 * asks for consent through DataPrivacyActivity and finishes the routing in onActivityResult.
 * Before most onward screens, changeLocale reloads the language from the Settings table.
 */
package com.cydezo.healthcoach.more;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.UserDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.cydezo.appLaunch.SplashScreen;
import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.cydezo.appLaunch.WelcomeScreenNew;
import com.cydezo.application.ApplicationMgmt;
import com.cydezo.authentication.registration.DeviceInfoListScreen;
import com.cydezo.deviceClass.dashboard.BaseActivity;
import com.viewpagerindicator.CirclePageIndicator;
import com.cydezo.util.CrashDialog;

import com.cydezo.common.legalInformation.DataPrivacyActivity;
import de.elmetix.healthcoach.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * onBackPressed swallows back presses, so the tour is left only through its own button, the
 * JavaScript stop() call or the error path in onCreate.
 */
public class AppTour extends BaseActivity {

	/**
	 * tutorialArray holds each page's main image and tutorialArrayRight its second image. Either
	 * setSystemSettingsConstants or firstAppTour must fill them before an adapter is built,
	 * because the adapters keep these references and index them by page position.
	 */
	int[] tutorialArray, tutorialArrayRight;

	ViewPager viewPagerAppTour;
	private PagerAdapter adapter = null;

	/**
	 * This is the intent extra key for the int routing code that onCreate copies into mGOTO, and
	 * the constants below are its values as tested in doNextClick.
	 */
	public static final String ACTION = "ACTION";
	/**
	 * With this value, doNextClick either restarts the app at the splash screen or just finishes,
	 * depending on its flag.
	 */
	public static final int ACTION_GOTO_NO_WHERE = 0;
	public static final int ACTION_GOTO_TABACTIVITY = 1;
	public static final int ACTION_GOTO_WELCOMSCREEN = 2;
	public static final int ACTION_GOTO_DEVICELIST_SCREEN = 3;
	/**
	 * With this value, doNextClick only sets Constants.isGotoTabActivity and finishes, without
	 * starting any activity itself.
	 */
	public static final int ACTION_REDIRECT_TO_TABACTIVITY = 4;

	/**
	 * This is the intent extra key for the string that onCreate compares with
	 * ACTION_URL_MAIN_TOUR_CONTINUE_WITHOUT_DEVICES to choose the adapter and its button label.
	 */
	public static final String ACTION_URL = "ACTION_URL";
	public static final String ACTION_URL_INTRODUCTION = "home/";
	public static final String ACTION_URL_MAIN_TOUR_CONTINUE = "instructionstart/";
	/**
	 * When mUrl equals this value, MyPagerAdapter gets isNextButton false, so the last page's
	 * button keeps the text from its layout instead of lbl_next.
	 */
	public static final String ACTION_URL_MAIN_TOUR_CONTINUE_WITHOUT_DEVICES = "instructionstart/guest";

	public static final String GUEST = "/guest";

	/**
	 * The default applies when the intent carries no ACTION extra; doNextClick then falls through
	 * to its splash-or-finish branches.
	 */
	private int mGOTO = ACTION_GOTO_NO_WHERE;
	/**
	 * onCreate overwrites this default with the ACTION_URL extra whenever ACTION is present, so
	 * callers that pass ACTION must also pass ACTION_URL before mUrl.equals is reached.
	 */
	private String mUrl = ACTION_URL_INTRODUCTION;

	/**
	 * arrTitle and arrDetail hold the string ids for the six pages of MyPagerAdapter and are set
	 * in setSystemSettingsConstants; arrFirstTitle holds the three titles of MyFirstPagerAdapter
	 * and is set in firstAppTour.
	 */
	int[] arrTitle, arrDetail, arrFirstTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey(ACTION)) {
			mGOTO = bundle.getInt(ACTION);
			// Bundle.getString returns null for a missing key, so a null mUrl makes the equals
			// calls below throw, and the catch block then takes over.
			mUrl = bundle.getString(ACTION_URL);
		}

		// The locale is applied before setContentView so that the inflated layouts and the strings
		// the adapters set later resolve in Constants.LANGUAGE.
		Utilities.setLocale(Constants.LANGUAGE, AppTour.this);

		try {
			setContentView(R.layout.activity_app_tour);
			displayToolbar();

			// sysLan is only tested for being non-empty and never selects images itself. The image
			// set comes from Constants.LANGUAGE, which must look like "de-DE" to match a localized
			// branch, whereas Locale.toString gives the underscore form "de_DE".
			String sysLan = Locale.getDefault().toString();

			viewPagerAppTour = (ViewPager) findViewById(R.id.viewPagerAppTour);
			CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);

			// A non-empty default locale builds the six-page tour for Constants.LANGUAGE.
			// Otherwise the language is reset to Constants.SystemLanguage, and the tour shows
			// either the six-page version without the next label or the three-page first tour.
			if (sysLan != null && sysLan.length() > 0) {
				setSystemSettingsConstants(Constants.LANGUAGE);

				if (mUrl.equals(ACTION_URL_MAIN_TOUR_CONTINUE_WITHOUT_DEVICES)) {
					adapter = new MyPagerAdapter(AppTour.this, tutorialArray,
							tutorialArrayRight, false);
				} else {
					adapter = new MyPagerAdapter(AppTour.this, tutorialArray,
							tutorialArrayRight, true);
				}
			} else {
				Constants.LANGUAGE = Constants.SystemLanguage;
				Utilities.setLocale(Constants.LANGUAGE, AppTour.this);

				if (mUrl.equals(ACTION_URL_MAIN_TOUR_CONTINUE_WITHOUT_DEVICES)) {
					setSystemSettingsConstants(Constants.SystemLanguage);
					adapter = new MyPagerAdapter(AppTour.this, tutorialArray,
							tutorialArrayRight, false);

				} else {
					// firstAppTour must run before MyFirstPagerAdapter is built, because the
					// adapter reads tutorialArray here and arrFirstTitle in instantiateItem.
					firstAppTour();
					adapter = new MyFirstPagerAdapter(AppTour.this,
							tutorialArray);
				}
			}
			// The adapter must be attached before the indicator is bound, because
			// CirclePageIndicator reads the page count from the pager's adapter.
			viewPagerAppTour.setAdapter(adapter);
			indicator.setViewPager(viewPagerAppTour);

		} catch (Exception e) {
			// Any failure while building the tour is reported through the crash dialog. The app
			// then reloads the user's language and calls doNextClick(true), so the user is routed
			// onward instead of being left on a broken tour.
			CrashDialog
					.addDetails(
							AppTour.this,
							CrashDialog.getIntentExtraForCrashReportFile(
									null,
									getResources().getString(
											com.dalnenor.bleapi.R.string.app_name),
									"", e));
			changeLocale();
			doNextClick(true);
		}
	}

	/**
	 * Sets up the three-page first tour: a logo and two images, each with one title.
	 * MyFirstPagerAdapter shows its button only at position 2, so both arrays must keep three
	 * entries.
	 */
	private void firstAppTour() {
		tutorialArray = new int[] { R.drawable.splash_logo,
				R.drawable.slider_21, R.drawable.slider_3 };

		arrFirstTitle = new int[] { R.string.lbl_first_msg1,
				R.string.lbl_first_msg2, R.string.lbl_first_msg3 };
	}

	private String getDefaultLocale() {

		String lang = "";
		try {
			Resources systemResources = Resources.getSystem();
			Configuration sysConfig = systemResources.getConfiguration();
			Locale sysLocale = sysConfig.locale;
			lang = sysLocale.getLanguage() + "-" + sysLocale.getCountry();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lang;
	}

	/**
	 * Matches the language tag case-insensitively, so both "DE-de" and "de-DE" select the de_ set.
	 * Any tag not listed falls to the final else. Every set has six images per array, matching
	 * arrTitle, arrDetail and the six switch cases in MyPagerAdapter.
	 */
	private void setSystemSettingsConstants(String sysLan) {

		if (sysLan.equalsIgnoreCase("en-US")) {

			// In each localized set, slot four swaps the main and right images compared with the
			// default set. For example, en-US puts new_cult_slider4_right in tutorialArray and
			// new_cult_slider4 in tutorialArrayRight. Slot five uses the same image in both
			// arrays.
			tutorialArray = new int[] { R.drawable.new_cult_slider1,
					R.drawable.new_cult_slider2, R.drawable.new_cult_slider3,
					R.drawable.new_cult_slider4_right,
					R.drawable.new_cult_slider5, R.drawable.new_cult_slider6 };
			tutorialArrayRight = new int[] {
					R.drawable.new_cult_slider1_right,
					R.drawable.new_cult_slider2_right,
					R.drawable.new_cult_slider3_right,
					R.drawable.new_cult_slider4,
					R.drawable.new_cult_slider5,
					R.drawable.new_cult_slider6_right };

		} else if (sysLan.equalsIgnoreCase("de-DE")) {

			tutorialArray = new int[] { R.drawable.de_new_cult_slider1,
					R.drawable.de_new_cult_slider2,
					R.drawable.de_new_cult_slider3,
					R.drawable.de_new_cult_slider4_right,
					R.drawable.de_new_cult_slider5,
					R.drawable.de_new_cult_slider6 };
			tutorialArrayRight = new int[] {
					R.drawable.de_new_cult_slider1_right,
					R.drawable.de_new_cult_slider2_right,
					R.drawable.de_new_cult_slider3_right,
					R.drawable.de_new_cult_slider4,
					R.drawable.de_new_cult_slider5,
					R.drawable.de_new_cult_slider6_right };

		} else if (sysLan.equalsIgnoreCase("en-GB")) {

			tutorialArray = new int[] { R.drawable.en_new_cult_slider1,
					R.drawable.en_new_cult_slider2,
					R.drawable.en_new_cult_slider3,
					R.drawable.en_new_cult_slider4_right,
					R.drawable.en_new_cult_slider5,
					R.drawable.en_new_cult_slider6 };
			tutorialArrayRight = new int[] {
					R.drawable.en_new_cult_slider1_right,
					R.drawable.en_new_cult_slider2_right,
					R.drawable.en_new_cult_slider3_right,
					R.drawable.en_new_cult_slider4,
					R.drawable.en_new_cult_slider5,
					R.drawable.en_new_cult_slider6_right };

		} else if (sysLan.equalsIgnoreCase("es-ES")) {

			tutorialArray = new int[] { R.drawable.es_new_cult_slider1,
					R.drawable.es_new_cult_slider2,
					R.drawable.es_new_cult_slider3,
					R.drawable.es_new_cult_slider4_right,
					R.drawable.es_new_cult_slider5,
					R.drawable.es_new_cult_slider6 };
			tutorialArrayRight = new int[] {
					R.drawable.es_new_cult_slider1_right,
					R.drawable.es_new_cult_slider2_right,
					R.drawable.es_new_cult_slider3_right,
					R.drawable.es_new_cult_slider4,
					R.drawable.es_new_cult_slider5,
					R.drawable.es_new_cult_slider6_right };

		} else if (sysLan.equalsIgnoreCase("fr-FR")) {

			tutorialArray = new int[] { R.drawable.fr_new_cult_slider1,
					R.drawable.fr_new_cult_slider2,
					R.drawable.fr_new_cult_slider3,
					R.drawable.fr_new_cult_slider4_right,
					R.drawable.fr_new_cult_slider5,
					R.drawable.fr_new_cult_slider6 };
			tutorialArrayRight = new int[] {
					R.drawable.fr_new_cult_slider1_right,
					R.drawable.fr_new_cult_slider2_right,
					R.drawable.fr_new_cult_slider3_right,
					R.drawable.fr_new_cult_slider4,
					R.drawable.fr_new_cult_slider5,
					R.drawable.fr_new_cult_slider6_right };

		} else if (sysLan.equalsIgnoreCase("it-IT")) {

			tutorialArray = new int[] { R.drawable.it_new_cult_slider1,
					R.drawable.it_new_cult_slider2,
					R.drawable.it_new_cult_slider3,
					R.drawable.it_new_cult_slider4_right,
					R.drawable.it_new_cult_slider5,
					R.drawable.it_new_cult_slider6 };
			tutorialArrayRight = new int[] {
					R.drawable.it_new_cult_slider1_right,
					R.drawable.it_new_cult_slider2_right,
					R.drawable.it_new_cult_slider3_right,
					R.drawable.it_new_cult_slider4,
					R.drawable.it_new_cult_slider5,
					R.drawable.it_new_cult_slider6_right };

		} else if (sysLan.equalsIgnoreCase("nl-NL")) {

			tutorialArray = new int[] { R.drawable.nl_new_cult_slider1,
					R.drawable.nl_new_cult_slider2,
					R.drawable.nl_new_cult_slider3,
					R.drawable.nl_new_cult_slider4_right,
					R.drawable.nl_new_cult_slider5,
					R.drawable.nl_new_cult_slider6 };
			tutorialArrayRight = new int[] {
					R.drawable.nl_new_cult_slider1_right,
					R.drawable.nl_new_cult_slider2_right,
					R.drawable.nl_new_cult_slider3_right,
					R.drawable.nl_new_cult_slider4,
					R.drawable.nl_new_cult_slider5,
					R.drawable.nl_new_cult_slider6_right };

		} else if (sysLan.equalsIgnoreCase("sv-SE")) {

			tutorialArray = new int[] { R.drawable.sv_new_cult_slider1,
					R.drawable.sv_new_cult_slider2,
					R.drawable.sv_new_cult_slider3,
					R.drawable.sv_new_cult_slider4_right,
					R.drawable.sv_new_cult_slider5,
					R.drawable.sv_new_cult_slider6 };
			tutorialArrayRight = new int[] {
					R.drawable.sv_new_cult_slider1_right,
					R.drawable.sv_new_cult_slider2_right,
					R.drawable.sv_new_cult_slider3_right,
					R.drawable.sv_new_cult_slider4,
					R.drawable.sv_new_cult_slider5,
					R.drawable.sv_new_cult_slider6_right };

		} else if (sysLan.equalsIgnoreCase("bg-BG")) {

			tutorialArray = new int[] { R.drawable.bg_new_cult_slider1,
					R.drawable.bg_new_cult_slider2,
					R.drawable.bg_new_cult_slider3,
					R.drawable.bg_new_cult_slider4_right,
					R.drawable.bg_new_cult_slider5,
					R.drawable.bg_new_cult_slider6 };

			tutorialArrayRight = new int[] {
					R.drawable.bg_new_cult_slider1_right,
					R.drawable.bg_new_cult_slider2_right,
					R.drawable.bg_new_cult_slider3_right,
					R.drawable.bg_new_cult_slider4,
					R.drawable.bg_new_cult_slider5,
					R.drawable.bg_new_cult_slider6_right };

		} else if (sysLan.equalsIgnoreCase("cs-CZ")) {

			tutorialArray = new int[] { R.drawable.cs_new_cult_slider1,
					R.drawable.cs_new_cult_slider2,
					R.drawable.cs_new_cult_slider3,
					R.drawable.cs_new_cult_slider4_right,
					R.drawable.cs_new_cult_slider5,
					R.drawable.cs_new_cult_slider6 };

			tutorialArrayRight = new int[] {
					R.drawable.cs_new_cult_slider1_right,
					R.drawable.cs_new_cult_slider2_right,
					R.drawable.cs_new_cult_slider3_right,
					R.drawable.cs_new_cult_slider4,
					R.drawable.cs_new_cult_slider5,
					R.drawable.cs_new_cult_slider6_right };

		} else if (sysLan.equalsIgnoreCase("da-DK")) {

			tutorialArray = new int[] { R.drawable.da_new_cult_slider1,
					R.drawable.da_new_cult_slider2,
					R.drawable.da_new_cult_slider3,
					R.drawable.da_new_cult_slider4_right,
					R.drawable.da_new_cult_slider5,
					R.drawable.da_new_cult_slider6 };

			tutorialArrayRight = new int[] {
					R.drawable.da_new_cult_slider1_right,
					R.drawable.da_new_cult_slider2_right,
					R.drawable.da_new_cult_slider3_right,
					R.drawable.da_new_cult_slider4,
					R.drawable.da_new_cult_slider5,
					R.drawable.da_new_cult_slider6_right };

		} else if (sysLan.equalsIgnoreCase("el-GR")) {

			tutorialArray = new int[] { R.drawable.el_new_cult_slider1,
					R.drawable.el_new_cult_slider2,
					R.drawable.el_new_cult_slider3,
					R.drawable.el_new_cult_slider4_right,
					R.drawable.el_new_cult_slider5,
					R.drawable.el_new_cult_slider6 };

			tutorialArrayRight = new int[] {
					R.drawable.el_new_cult_slider1_right,
					R.drawable.el_new_cult_slider2_right,
					R.drawable.el_new_cult_slider3_right,
					R.drawable.el_new_cult_slider4,
					R.drawable.el_new_cult_slider5,
					R.drawable.el_new_cult_slider6_right };

		} else if (sysLan.equalsIgnoreCase("fi-FI")) {

			tutorialArray = new int[] { R.drawable.fi_new_cult_slider1,
					R.drawable.fi_new_cult_slider2,
					R.drawable.fi_new_cult_slider3,
					R.drawable.fi_new_cult_slider4_right,
					R.drawable.fi_new_cult_slider5,
					R.drawable.fi_new_cult_slider6 };

			tutorialArrayRight = new int[] {
					R.drawable.fi_new_cult_slider1_right,
					R.drawable.fi_new_cult_slider2_right,
					R.drawable.fi_new_cult_slider3_right,
					R.drawable.fi_new_cult_slider4,
					R.drawable.fi_new_cult_slider5,
					R.drawable.fi_new_cult_slider6_right };

		} else if (sysLan.equalsIgnoreCase("hu-HU")) {

			tutorialArray = new int[] { R.drawable.hu_new_cult_slider1,
					R.drawable.hu_new_cult_slider2,
					R.drawable.hu_new_cult_slider3,
					R.drawable.hu_new_cult_slider4_right,
					R.drawable.hu_new_cult_slider5,
					R.drawable.hu_new_cult_slider6 };

			tutorialArrayRight = new int[] {
					R.drawable.hu_new_cult_slider1_right,
					R.drawable.hu_new_cult_slider2_right,
					R.drawable.hu_new_cult_slider3_right,
					R.drawable.hu_new_cult_slider4,
					R.drawable.hu_new_cult_slider5,
					R.drawable.hu_new_cult_slider6_right };

		} else if (sysLan.equalsIgnoreCase("pl-PL")) {

			tutorialArray = new int[] { R.drawable.pl_new_cult_slider1,
					R.drawable.pl_new_cult_slider2,
					R.drawable.pl_new_cult_slider3,
					R.drawable.pl_new_cult_slider4_right,
					R.drawable.pl_new_cult_slider5,
					R.drawable.pl_new_cult_slider6 };

			tutorialArrayRight = new int[] {
					R.drawable.pl_new_cult_slider1_right,
					R.drawable.pl_new_cult_slider2_right,
					R.drawable.pl_new_cult_slider3_right,
					R.drawable.pl_new_cult_slider4,
					R.drawable.pl_new_cult_slider5,
					R.drawable.pl_new_cult_slider6_right };

		} else if (sysLan.equalsIgnoreCase("pt-PT")) {

			tutorialArray = new int[] { R.drawable.pt_new_cult_slider1,
					R.drawable.pt_new_cult_slider2,
					R.drawable.pt_new_cult_slider3,
					R.drawable.pt_new_cult_slider4_right,
					R.drawable.pt_new_cult_slider5,
					R.drawable.pt_new_cult_slider6 };

			tutorialArrayRight = new int[] {
					R.drawable.pt_new_cult_slider1_right,
					R.drawable.pt_new_cult_slider2_right,
					R.drawable.pt_new_cult_slider3_right,
					R.drawable.pt_new_cult_slider4,
					R.drawable.pt_new_cult_slider5,
					R.drawable.pt_new_cult_slider6_right };

		} else if (sysLan.equalsIgnoreCase("ro-RO")) {

			tutorialArray = new int[] { R.drawable.ro_new_cult_slider1,
					R.drawable.ro_new_cult_slider2,
					R.drawable.ro_new_cult_slider3,
					R.drawable.ro_new_cult_slider4_right,
					R.drawable.ro_new_cult_slider5,
					R.drawable.ro_new_cult_slider6 };

			tutorialArrayRight = new int[] {
					R.drawable.ro_new_cult_slider1_right,
					R.drawable.ro_new_cult_slider2_right,
					R.drawable.ro_new_cult_slider3_right,
					R.drawable.ro_new_cult_slider4,
					R.drawable.ro_new_cult_slider5,
					R.drawable.ro_new_cult_slider6_right };

		} else if (sysLan.equalsIgnoreCase("sk-SK")) {

			tutorialArray = new int[] { R.drawable.sk_new_cult_slider1,
					R.drawable.sk_new_cult_slider2,
					R.drawable.sk_new_cult_slider3,
					R.drawable.sk_new_cult_slider4_right,
					R.drawable.sk_new_cult_slider5,
					R.drawable.sk_new_cult_slider6 };

			tutorialArrayRight = new int[] {
					R.drawable.sk_new_cult_slider1_right,
					R.drawable.sk_new_cult_slider2_right,
					R.drawable.sk_new_cult_slider3_right,
					R.drawable.sk_new_cult_slider4,
					R.drawable.sk_new_cult_slider5,
					R.drawable.sk_new_cult_slider6_right };

		} else if (sysLan.equalsIgnoreCase("sl-SI")) {

			// The sl-SI tag maps to the drawables prefixed si_.
			tutorialArray = new int[] { R.drawable.si_new_cult_slider1,
					R.drawable.si_new_cult_slider2,
					R.drawable.si_new_cult_slider3,
					R.drawable.si_new_cult_slider4_right,
					R.drawable.si_new_cult_slider5,
					R.drawable.si_new_cult_slider6 };

			tutorialArrayRight = new int[] {
					R.drawable.si_new_cult_slider1_right,
					R.drawable.si_new_cult_slider2_right,
					R.drawable.si_new_cult_slider3_right,
					R.drawable.si_new_cult_slider4,
					R.drawable.si_new_cult_slider5,
					R.drawable.si_new_cult_slider6_right };

		} else if (sysLan.equalsIgnoreCase("hr-HR")) {

			tutorialArray = new int[] { R.drawable.hr_new_cult_slider1,
					R.drawable.hr_new_cult_slider2,
					R.drawable.hr_new_cult_slider3,
					R.drawable.hr_new_cult_slider4_right,
					R.drawable.hr_new_cult_slider5,
					R.drawable.hr_new_cult_slider6 };

			tutorialArrayRight = new int[] {
					R.drawable.hr_new_cult_slider1_right,
					R.drawable.hr_new_cult_slider2_right,
					R.drawable.hr_new_cult_slider3_right,
					R.drawable.hr_new_cult_slider4,
					R.drawable.hr_new_cult_slider5,
					R.drawable.hr_new_cult_slider6_right };

		} else {

			// This fallback set is also used for tags such as "en_US" or "", because they match no
			// branch above.
			tutorialArray = new int[] { R.drawable.new_cult_slider1,
					R.drawable.new_cult_slider2, R.drawable.new_cult_slider3,
					R.drawable.new_cult_slider4, R.drawable.new_cult_slider5,
					R.drawable.new_cult_slider6 };
			tutorialArrayRight = new int[] {
					R.drawable.new_cult_slider1_right,
					R.drawable.new_cult_slider2_right,
					R.drawable.new_cult_slider3_right,
					R.drawable.new_cult_slider4_right,
					R.drawable.new_cult_slider5,
					R.drawable.new_cult_slider6_right };
		}

		// The first two pages share the cockpit title. Entry i of arrTitle and arrDetail is shown
		// on page i, so six entries are needed to cover positions 0 to 5.
		arrTitle = new int[] { R.string.lbl_cockpit_title,
				R.string.lbl_cockpit_title, R.string.lbl_navigation_title,
				R.string.lbl_detailview_title, R.string.lbl_tour_title,
				R.string.lbl_adddevice_cockpit_title };

		arrDetail = new int[] { R.string.lbl_tour_msg1, R.string.lbl_tour_msg2,
				R.string.lbl_tour_msg3, R.string.lbl_tour_msg4,
				R.string.lbl_tour_msg5, R.string.lbl_tour_msg6 };
	}

	/**
	 * Shows the toolbar with an empty title and hides its info icon and save action, neither of
	 * which this screen uses.
	 */
	private void displayToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setVisibility(View.VISIBLE);

		toolbar.setTitle("");
		ImageView ivInfo = toolbar.findViewById(R.id.ivInfo);
		ivInfo.setVisibility(View.GONE);

		TextView tvSave = toolbar.findViewById(R.id.tvSave);
		tvSave.setVisibility(View.GONE);
	}

	/**
	 * Builds the six-page tour. getCount comes from tutorialarray, but instantiateItem also
	 * indexes tutorialarrayRightImg, arrTitle and arrDetail by position, so all four arrays must
	 * be at least that long.
	 */
	public class MyPagerAdapter extends PagerAdapter {

		LayoutInflater inflater;
		Context context;
		int[] tutorialarray, tutorialarrayRightImg;
		boolean isNextButton;

		/**
		 * When isNextButton is true, the last page's button text becomes lbl_next; when it is
		 * false, the layout's own text stays.
		 */
		public MyPagerAdapter(Context context, int[] tutorialarray,
				int[] tutorialarrayRightImg, boolean isNextButton) {
			this.context = context;
			this.tutorialarray = tutorialarray;
			this.tutorialarrayRightImg = tutorialarrayRightImg;
			this.isNextButton = isNextButton;
		}

		@Override
		public int getCount() {
			return tutorialarray.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page key is the inflated root view, which this cast requires to be a
			// RelativeLayout; destroyItem relies on the same cast.
			return view == ((RelativeLayout) object);
		}

		@Override
		public Object instantiateItem(final ViewGroup container, final int position) {
			// The view is inflated with attachToRoot false and added to the pager further down,
			// because PagerAdapter requires instantiateItem to add the view itself and return its
			// key.
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View itemView = inflater.inflate(
					R.layout.activity_app_tour_adapter, container, false);

			LinearLayout llRightImage = (LinearLayout) itemView
					.findViewById(R.id.llRightImage);
			LinearLayout llImage1245 = (LinearLayout) itemView
					.findViewById(R.id.llImage1245);
			LinearLayout llImage3 = (LinearLayout) itemView
					.findViewById(R.id.llImage3);
			LinearLayout llImage0 = (LinearLayout) itemView
					.findViewById(R.id.llImage0);

			ImageView imgImageTourRight0 = (ImageView) itemView
					.findViewById(R.id.imgImageTourRight0);
			ImageView imgImageTour0 = (ImageView) itemView
					.findViewById(R.id.imgImageTour0);
			ImageView imgImageTour1245 = (ImageView) itemView
					.findViewById(R.id.imgImageTour1245);
			ImageView imgImageTourRight124 = (ImageView) itemView
					.findViewById(R.id.imgImageTourRight124);

			ImageView imgImageTourRight3 = (ImageView) itemView
					.findViewById(R.id.imgImageTourRight3);
			ImageView imgImageTour3 = (ImageView) itemView
					.findViewById(R.id.imgImageTour3);

			TextView tvTitle0 = (TextView) itemView.findViewById(R.id.tvTitle0);
			TextView tvDetail0 = (TextView) itemView
					.findViewById(R.id.tvDetail0);
			TextView tvTitle1245 = (TextView) itemView
					.findViewById(R.id.tvTitle1245);
			TextView tvDetail1245 = (TextView) itemView
					.findViewById(R.id.tvDetail1245);

			TextView tvTitleAppTour3 = (TextView) itemView
					.findViewById(R.id.tvTitleAppTour3);
			TextView tvMsgAppTour3 = (TextView) itemView
					.findViewById(R.id.tvMsgAppTour3);
			TextView tvContinueWithDevice = (TextView) itemView
					.findViewById(R.id.tvContinueWithDevice);

			TextView tvSwipe = (TextView) itemView.findViewById(R.id.tvSwipe);
			TextView tvNext = (TextView) itemView.findViewById(R.id.tvNext);

			// The continue button and tvNext start hidden on every page, and only case 5 shows the
			// continue button again.
			tvContinueWithDevice.setVisibility(View.GONE);
			tvNext.setVisibility(View.GONE);

			// Each page uses one of three layout groups: llImage0 for position 0, llImage3 for
			// position 3, and llImage1245 for positions 1, 2, 4 and 5. A position above 5 matches
			// no case and keeps the layout's default visibility.
			switch (position) {

			case 0:
				llImage0.setVisibility(View.VISIBLE);
				llImage1245.setVisibility(View.GONE);
				llImage3.setVisibility(View.GONE);
				imgImageTourRight0.setImageResource(tutorialarrayRightImg[position]);
				imgImageTour0.setImageResource(tutorialarray[position]);
				tvTitle0.setText(arrTitle[position]);
				tvDetail0.setText(arrDetail[position]);
				break;

			// The last page is the only one that shows the continue button, which is the tour's
			// only way forward.
			case 5:
				llImage0.setVisibility(View.GONE);
				llImage1245.setVisibility(View.VISIBLE);
				llImage3.setVisibility(View.GONE);
				imgImageTourRight124.setVisibility(View.VISIBLE);
				imgImageTour1245.setImageResource(tutorialarray[position]);
				imgImageTourRight124.setImageResource(tutorialarrayRightImg[position]);
				tvTitle1245.setText(arrTitle[position]);
				tvDetail1245.setText(arrDetail[position]);
				tvContinueWithDevice.setVisibility(View.VISIBLE);
				break;

			// Position 4 hides the right-hand image here, and the check further down also hides
			// the whole llRightImage container.
			case 4:
				llImage0.setVisibility(View.GONE);
				llImage1245.setVisibility(View.VISIBLE);
				llImage3.setVisibility(View.GONE);
				imgImageTour1245.setImageResource(tutorialarray[position]);
				imgImageTourRight124.setImageResource(tutorialarrayRightImg[position]);
				imgImageTourRight124.setVisibility(View.GONE);
				tvTitle1245.setText(arrTitle[position]);
				tvDetail1245.setText(arrDetail[position]);
				break;

			case 3:
				llImage0.setVisibility(View.GONE);
				llImage1245.setVisibility(View.GONE);
				llImage3.setVisibility(View.VISIBLE);
				imgImageTour3.setImageResource(tutorialarray[position]);
				imgImageTourRight3.setImageResource(tutorialarrayRightImg[position]);
				tvTitleAppTour3.setText(arrTitle[position]);
				tvMsgAppTour3.setText(arrDetail[position]);
				break;

			case 1:
			case 2:
				llImage0.setVisibility(View.GONE);
				llImage1245.setVisibility(View.VISIBLE);
				llImage3.setVisibility(View.GONE);
				imgImageTour1245.setImageResource(tutorialarray[position]);
				imgImageTourRight124.setImageResource(tutorialarrayRightImg[position]);
				imgImageTourRight124.setVisibility(View.VISIBLE);
				tvTitle1245.setText(arrTitle[position]);
				tvDetail1245.setText(arrDetail[position]);
				break;
			}

			// The swipe hint appears only on the first page.
			if (position == 0) {
				tvSwipe.setVisibility(View.VISIBLE);
			} else {
				tvSwipe.setVisibility(View.GONE);
			}

			if (position == 4) {
				llRightImage.setVisibility(View.GONE);
			} else {
				llRightImage.setVisibility(View.VISIBLE);
			}

			if (isNextButton) {
				tvContinueWithDevice.setText(getResources().getString(R.string.lbl_next));
			}

			// The listener is attached on every page, but the button is only visible on position
			// 5. It passes true, so with mGOTO at ACTION_GOTO_NO_WHERE the app restarts at the
			// splash screen.
			tvContinueWithDevice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					doNextClick(true);
				}
			});

			((ViewPager) container).addView(itemView);
			// The returned root view is the key that isViewFromObject compares and that
			// destroyItem later removes.
			return itemView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((RelativeLayout) object);
		}

	}

	/**
	 * When called from JavaScript, stop() runs doNextClick(false). With mGOTO at
	 * ACTION_GOTO_NO_WHERE the activity then simply finishes instead of restarting at the splash
	 * screen.
	 */
	class MyJavaScriptInterface {
		@JavascriptInterface
		public void stop() {
			doNextClick(false);
		}

	}

	/**
	 * Builds the three-page first tour: page 0 shows the logo with the swipe hint, later pages
	 * show a full image, and only the last page shows the next button.
	 */
	public class MyFirstPagerAdapter extends PagerAdapter {

		LayoutInflater inflater;
		Context context;
		int[] tutorialarray;

		public MyFirstPagerAdapter(Context context, int[] tutorialarray) {
			this.context = context;
			this.tutorialarray = tutorialarray;
		}

		@Override
		public int getCount() {
			return tutorialarray.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((RelativeLayout) object);
		}

		@Override
		public Object instantiateItem(final ViewGroup container, final int position) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View viewLayout = inflater.inflate(
					R.layout.activity_first_app_tour_adapter, container, false);

			TextView tvNext = (TextView) viewLayout.findViewById(R.id.tvNext);
			TextView tvFirstAppTourTitle = viewLayout
					.findViewById(R.id.tvFirstAppTourTitle);
			TextView tvSwipe = (TextView) viewLayout.findViewById(R.id.tvSwipe);

			ImageView imgImageTourLog = (ImageView) viewLayout
					.findViewById(R.id.imgImageTourLog);
			ImageView imgImageTour = (ImageView) viewLayout
					.findViewById(R.id.imgImageTour);

			// arrFirstTitle is indexed by the same position as tutorialarray, so the two arrays
			// must have the same length.
			tvFirstAppTourTitle.setText(arrFirstTitle[position]);

			tvNext.setVisibility(View.GONE);

			if (position == 0) {
				imgImageTourLog.setImageResource(tutorialarray[position]);
				imgImageTourLog.setVisibility(View.VISIBLE);
				imgImageTour.setVisibility(View.GONE);
				tvSwipe.setVisibility(View.VISIBLE);

			} else {
				imgImageTour.setVisibility(View.VISIBLE);
				imgImageTour.setImageResource(tutorialarray[position]);
				imgImageTourLog.setVisibility(View.GONE);
				tvSwipe.setVisibility(View.GONE);
			}

			// The button's position is fixed at 2, matching the three entries that firstAppTour
			// sets; if those arrays change length, this index must change too.
			if (position == 2) {
				tvNext.setVisibility(View.VISIBLE);
			} else {
				tvNext.setVisibility(View.GONE);
			}

			tvNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					doNextClick(true);
				}
			});
			((ViewPager) container).addView(viewLayout);
			return viewLayout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((RelativeLayout) object);
		}

	}

	/**
	 * This override runs on every finish() call in this activity, so Constants.IS_NEW_TASK is set
	 * before the routing paths close the tour.
	 */
	@Override
	public void finish() {
		Constants.IS_NEW_TASK = true;
		super.finish();
	}

	/**
	 * finishAffinity also closes the activities below this one in the task, so the welcome screen
	 * opens with "From" set to 1 and nothing to go back to.
	 */
	private void startWelcomeActivity() {
		Intent welcomeActivity = new Intent(AppTour.this,
				WelcomeScreenNew.class);
		welcomeActivity.putExtra("From", 1);
		startActivity(welcomeActivity);
		finishAffinity();
	}

	/**
	 * The static isFromOtherActivity flag is set before startActivity so TabbedActivity can read
	 * it on creation. The callers shown here always pass true and 0 for the two extras.
	 */
	private void openTabbedActivity(boolean needToForceSync, long diffMills) {

		changeLocale();
		Intent tabbedActivity = new Intent(AppTour.this, TabbedActivity.class);
		TabbedActivity.isFromOtherActivity = true;
		tabbedActivity.putExtra("From", 1);
		tabbedActivity.putExtra("diffMills_EmailVerify", diffMills);
		tabbedActivity.putExtra("needToForceSync", needToForceSync);
		startActivity(tabbedActivity);
		finish();
	}

	/**
	 * Reads IsGDPRAccepted for Constants.USER_ID. A value of 1 routes straight on: request code
	 * 102 opens the dashboard and any other code opens the device list. A value of 0 opens the
	 * consent screen under the same request code, so onActivityResult can finish the routing. Any
	 * other value does nothing and leaves the tour open.
	 */
	private void checkGDPRThanOpenActivtiy(int requestCode) {

		changeLocale();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor cursor = db.rawQuery("Select * from User Where UserId="
				+ Constants.USER_ID, null);
		// With no User row, moveToFirst fails and getInt throws. doNextClick's empty catch
		// swallows that exception, so the user stays on the tour.
		cursor.moveToFirst();

		if (cursor != null) {
			int isAcceptedGDPR = cursor.getInt(cursor
					.getColumnIndex("IsGDPRAccepted"));
			if (isAcceptedGDPR == 1) {

				if (requestCode == 102) {
					openTabbedActivity(true, 0);
				} else {
					startDeviceListScreen();
				}

			} else if (isAcceptedGDPR == 0) {

				Intent dataPrivacyActivity = new Intent(getApplicationContext(),
						DataPrivacyActivity.class);
				dataPrivacyActivity.putExtra("isComingFrom", "LoggedInUser");
				startActivityForResult(dataPrivacyActivity, requestCode);
			}
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

	}

	/**
	 * Handles only request codes 102 and 103 from the consent screen. Result 1 records the
	 * acceptance and then routes like an already accepted user. Result 2 returns to the welcome
	 * screen and closes the dashboard. Other results are ignored, and any exception is printed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		try {

			if (requestCode == 102 || requestCode == 103) {

				if (resultCode == 1) {

					// The change is queued for sync only when the update changed at least one row,
					// so a missing user row produces no history entry.
					long success = updateUserDataInDatabase();
					if (success > 0) {
						manageHistory();
					}

					if (requestCode == 102) {
						openTabbedActivity(true, 0);
					} else if (requestCode == 103) {
						startDeviceListScreen();
					}

				} else if (resultCode == 2) {

					startActivity(new Intent(AppTour.this, WelcomeScreenNew.class));
					finish();
					ApplicationMgmt.closeTabbedActivity();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stamps the user's GDPR acceptance fields, the UTC GlobalTime, UpdatedDate and UpdatedSource
	 * on the row for Constants.USER_ID. It returns the number of rows updated, which is 0 when the
	 * user row is missing.
	 */
	public long updateUserDataInDatabase() {
		long success = 0;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Date dt = new Date();
		Date updatedDate = new Date();
		Cursor cursor = db.rawQuery(
				"Select * From User where UserId=" + Constants.USER_ID, null);

		// The pattern has milliseconds and is pinned to UTC, so GlobalTime does not depend on the
		// device's time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",
				Locale.getDefault());
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		long updateDate = updatedDate.getTime();

		if (cursor.getCount() != 0 && cursor.moveToFirst()) {
			// Keep the part of the source from "USE" on and prefix it with this app's type, version and device id
			String updatedResource = cursor.getString(cursor.getColumnIndex("Source"));
			// A Source with no "USE" makes indexOf return -1 and substring throw
			// StringIndexOutOfBoundsException, which onActivityResult catches. For example,
			// "AB-USE-7" becomes "USE-7" before the prefix is added.
			updatedResource = updatedResource.substring(
					updatedResource.indexOf("USE"), updatedResource.length());
			updatedResource = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + updatedResource;

			// The epoch milliseconds go through a string into a double, so 1500 becomes 1500.0,
			// and the same value is stored both in Constants.UPDATE_DATE and in the row.
			Constants.UPDATE_DATE = Double.parseDouble(String.valueOf(updateDate));

			ContentValues contentValues = new ContentValues();
			contentValues.put("UserId", Constants.USER_ID);
			contentValues.put("GDPRAcceptedDateTime",
					UserDataHelper.getGDPRUTCFormatValue(dt));
			contentValues.put("GDPRAcceptedPlatform", "ANDROID");
			contentValues.put("IsGDPRAccepted", 1);
			contentValues.put("GlobalTime", dateFormat.format(dt));
			contentValues.put("UpdatedDate", Constants.UPDATE_DATE);
			contentValues.put("UpdatedSource", updatedResource);

			success = db.update("User", contentValues, "UserId"
					+ "=" + Constants.USER_ID, null);
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return success;

	}

	/**
	 * Serializes the current User row to JSON through CommonDataHelper, formatting the listed date
	 * columns with the given pattern. It queues that JSON in SynchronizationQueue under TableName
	 * "User" and returns the new row id, which is -1 if the insert fails. It must run after
	 * updateUserDataInDatabase so the snapshot holds the new GDPR values.
	 */
	public long manageHistory() {
		long historyKey = 0;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		Cursor cursor = db.rawQuery(
				"Select * from User Where UserId=" + Constants.USER_ID, null);

		String jsonSend = CommonDataHelper.getJSONString(this, cursor,
				"DOB@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS",
				"CreatedDate@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS",
				"UpdatedDate@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS",
				"DeviceId@String@");

		ContentValues contentvalues = new ContentValues();
		contentvalues.put("UserId", Constants.USER_ID);
		contentvalues.put("TableName", "User");
		contentvalues.put("RecordData", jsonSend);
		historyKey = (int) db.insert("SynchronizationQueue",
				null, contentvalues);
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return historyKey;
	}

	/**
	 * The device list opens with "From" set to 0, after the stored language has been applied.
	 */
	private void startDeviceListScreen() {
		changeLocale();
		Intent deviceList = new Intent(AppTour.this, DeviceInfoListScreen.class);
		deviceList.putExtra("From", 0);
		startActivity(deviceList);
		finish();
	}

	/**
	 * Loads the user's Language from Settings, stores it in Constants.LANGUAGE and applies it to
	 * this activity. When no row exists or the read fails, the current locale stays. The cursor
	 * and database are released in finally, and only if they were opened.
	 */
	private void changeLocale() {
		Cursor settingCursor = null;
		SQLiteDatabase appTourDb = null;

		try {
			appTourDb = DatabaseManager.getInstance().openDatabase();
			settingCursor = appTourDb.rawQuery(
					"Select * From Settings where UserId=" + Constants.USER_ID,
					null);

			if (settingCursor.getCount() != 0 && settingCursor.moveToFirst()) {
				Constants.LANGUAGE = settingCursor.getString(settingCursor
						.getColumnIndex("Language"));
				Utilities.setLocale(Constants.LANGUAGE, AppTour.this);
			}

		} catch (Exception ex) {
			// the current locale stays when the settings can't be read
		} finally {
			if (settingCursor != null && !settingCursor.isClosed()) {
				settingCursor.close();
			}
			if (appTourDb != null) {
				DatabaseManager.getInstance().closeDatabase();
			}
		}

	}

	/**
	 * Saves the preference flags for the route in mGOTO and then leaves the tour. The dashboard
	 * route uses GDPR request code 102 and the device-list route uses 103, and both set the same
	 * three flags. Each commit writes synchronously. Any exception is swallowed, which leaves the
	 * user on the tour.
	 */
	private void doNextClick(boolean isRedirectToSplash) {
		try {
			if (mGOTO == ACTION_GOTO_TABACTIVITY) {
				SharedPreferences preference = getSharedPreferences("pref", MODE_PRIVATE);
				preference.edit().putBoolean("IS_APP_TOUR_SHOWN", true).commit();
				preference.edit().putBoolean("IS_APP_TOUR_GUEST_USER_INTRODUCTION_SHOWN", true).commit();
				preference.edit().putBoolean("IS_APP_UPGRADE", false).commit();

				checkGDPRThanOpenActivtiy(102);

			} else if (mGOTO == ACTION_GOTO_WELCOMSCREEN) {
				SharedPreferences preference = getSharedPreferences("pref", MODE_PRIVATE);
				preference.edit().putBoolean("IS_APP_TOUR_INTRODUCTION_SHOWN", true).commit();

				startWelcomeActivity();

			} else if (mGOTO == ACTION_GOTO_DEVICELIST_SCREEN) {
				SharedPreferences preference = getSharedPreferences("pref", MODE_PRIVATE);
				preference.edit().putBoolean("IS_APP_TOUR_SHOWN", true).commit();
				preference.edit().putBoolean("IS_APP_TOUR_GUEST_USER_INTRODUCTION_SHOWN", true).commit();
				preference.edit().putBoolean("IS_APP_UPGRADE", false).commit();

				checkGDPRThanOpenActivtiy(103);

			} else if (mGOTO == ACTION_REDIRECT_TO_TABACTIVITY) {
				Constants.isGotoTabActivity = true;
				finish();
			} else if (isRedirectToSplash) {
				ApplicationMgmt.closeTabbedActivity();
				startActivity(new Intent(AppTour.this, SplashScreen.class));
				finishAffinity();
			} else {
				finish();
			}
		} catch (Exception exception) {

		}
	}

	/**
	 * Back presses are ignored so the tour cannot be skipped without passing through doNextClick.
	 */
	@Override
	public void onBackPressed() {
		return;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
