/*
 * Keeps a registry of open screens under fixed string keys so that one screen can finish another,
 * and forwards activity starts and the last stop to the dashboard. Each set method stores a weak
 * reference under its key, and the matching close method removes that key and finishes the
 * activity if it still exists. A set and a close only pair up when they use the same key string.
 * The Sbf7x create-user screen is held apart, in a public static field with a strong reference.
 * The lifecycle callbacks count started activities, so the dashboard learns of the move to the
 * background when the count returns to zero.
 */
package com.cydezo.application;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.provider.Settings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's Application. It keeps the screens that later screens close (set... registers one, close...
 * finishes it), and tells the registered dashboard when the app comes to the foreground or goes to the
 * background.
 */
public class ApplicationMgmt extends Application implements Application.ActivityLifecycleCallbacks {
    private static final Logger log = LoggerFactory.getLogger(ApplicationMgmt.class);
    /**
     * One entry per key, and static, so the set and close methods need no instance. The weak
     * references let a destroyed screen be collected while its key stays; close then finds a null
     * referent and does nothing.
     */
    private static final Map<String, WeakReference<Activity>> screens = new HashMap<>();
    /**
     * Set in onCreate. checkAndGetAndroidUUID reads it, so it can only be called after the
     * application has been created.
     */
    private static ApplicationMgmt instance;
    /**
     * Assigned directly by other code rather than through the registry, and held strongly until
     * closeSbf7xCreateNewUserScreen clears it.
     */
    public static Activity Sbf7xCreateNewUserScreen;
    /**
     * Number of activities between onActivityStarted and onActivityStopped; zero means none of the
     * app's activities is started.
     */
    private int startedActivities;

    /** Implemented by the dashboard, which syncs while the app is in the foreground. */
    public interface LifeCycleCallback {
        void onActivityStarted(Activity activity);

        void onActivityStopped();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Registers this object for every activity's lifecycle, which drives the start and stop
        // counting below.
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Each start goes to the dashboard, which picks its own start (the one after a log-in) and starts its sync.
        startedActivities++;
        // tabbedActivity returns null when no dashboard was registered or it has been collected.
        // instanceof is false for null, so no call is made then.
        if (tabbedActivity() instanceof LifeCycleCallback) {
            ((LifeCycleCallback) tabbedActivity()).onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The count is decreased before the test, so only the stop that brings it to zero reaches
        // the dashboard. With screens A and B started (count 2), stopping A leaves 1 and nothing
        // is sent; stopping B leaves 0 and the dashboard is told. Starts, by contrast, are
        // forwarded every time.
        if (--startedActivities == 0 && tabbedActivity() instanceof LifeCycleCallback) {
            ((LifeCycleCallback) tabbedActivity()).onActivityStopped();
        }
    }

    /**
     * Required by ActivityLifecycleCallbacks. Creation, resume, pause, state saving and
     * destruction play no part in the counting.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @SuppressLint("HardwareIds")
    public static String checkAndGetAndroidUUID() {
        // Reads the per-device ANDROID_ID through the stored instance's content resolver. The lint
        // warning for reading that hardware identifier is suppressed above.
        return Settings.Secure.getString(instance.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Crash reports went to an error-reporting service; here they are logged. */
    public static void sendSentry(String message) {
        // Written at error level to this class's logger.
        log.error(message);
    }

    private static Activity tabbedActivity() {
        // The dashboard is registered under "TabbedActivity" by setTabbedActivity. A missing key
        // and a collected activity both give null.
        WeakReference<Activity> ref = screens.get("TabbedActivity");
        return ref == null ? null : ref.get();
    }

    private static void set(String screen, Activity activity) {
        // Replaces any earlier screen under the same key without finishing it, so only the latest
        // one registered can be closed.
        screens.put(screen, new WeakReference<>(activity));
    }

    private static void close(String screen) {
        // The key is removed first, so a second close of the same key is a no-op. The activity is
        // finished only when it still exists and is not already finishing.
        WeakReference<Activity> ref = screens.remove(screen);
        if (ref != null && ref.get() != null && !ref.get().isFinishing()) {
            ref.get().finish();
        }
    }

    /**
     * The activity registered here is the one that lifecycle starts and the last stop are
     * forwarded to, provided it implements LifeCycleCallback.
     */
    public static void setTabbedActivity(Activity activity) {
        set("TabbedActivity", activity);
    }

    public static void closeTabbedActivity() {
        close("TabbedActivity");
    }

    public static void setActivityMyDevices(Activity activity) {
        set("ActivityMyDevices", activity);
    }

    public static void setActivityMyDevicesCategory(Activity activity) {
        set("ActivityMyDevicesCategory", activity);
    }

    /**
     * Closes the screen registered by setActivityMyDevicesCategory, since both use the
     * "ActivityMyDevicesCategory" key.
     */
    public static void closeDeviceInfoScreenActivity() {
        close("ActivityMyDevicesCategory");
    }

    public static void setAS80ActivitySettings(Activity activity) {
        set("AS80ActivitySettings", activity);
    }

    public static void closeAS80ActivitySettings() {
        close("AS80ActivitySettings");
    }

    /**
     * Registers under "Bf800PairingSelection", the key that closeBf800PairingSelectionActivity
     * removes.
     */
    public static void setBf800PairingSelcetionActivity(Activity activity) {
        set("Bf800PairingSelection", activity);
    }

    public static void closeBf800PairingSelectionActivity() {
        close("Bf800PairingSelection");
    }

    public static void setBf800UserManagement(Activity activity) {
        set("Bf800UserManagement", activity);
    }

    public static void closeBf800UserManagement() {
        close("Bf800UserManagement");
    }

    public static void setBf800UserSettings(Activity activity) {
        set("Bf800UserSettings", activity);
    }

    public static void closeBf800UserSettings() {
        close("Bf800UserSettings");
    }

    public static void setBf800SelectedScaleSettings(Activity activity) {
        set("Bf800SelectedScaleSettings", activity);
    }

    public static void closebf800SelectedScaleSettings() {
        close("Bf800SelectedScaleSettings");
    }

    public static void setSbf7xPairingScaleSelectionActivity(Activity activity) {
        set("Sbf7xPairingSelection", activity);
    }

    public static void closeSbf7xPairingSelectionActivity() {
        close("Sbf7xPairingSelection");
    }

    /**
     * The Sbf7x, Sbf72 and Sbf73 variants use different keys, so closing one never finishes a
     * screen registered under another.
     */
    public static void setSbf7xEnterPinExistingUser(Activity activity) {
        set("Sbf7xEnterPinExistingUser", activity);
    }

    public static void closeSbf7xEnterPinExistingUser() {
        close("Sbf7xEnterPinExistingUser");
    }

    public static void closeSbf7xCreateNewUserScreen() {
        // Finishes the held screen unless it is already finishing. The field is cleared either
        // way, so the activity is no longer referenced from here.
        if (Sbf7xCreateNewUserScreen != null && !Sbf7xCreateNewUserScreen.isFinishing()) {
            Sbf7xCreateNewUserScreen.finish();
        }
        Sbf7xCreateNewUserScreen = null;
    }

    public static void setSbf7xRemoveDevice(Activity activity) {
        set("Sbf7xRemoveDevice", activity);
    }

    /** The SBF72 or SBF73 user settings, whichever is open. */
    public static void closeSbf7xUserSettings() {
        // Each close is a no-op when its key is absent, so calling both finishes whichever of the
        // two is registered.
        closeSbf72UserSettings();
        closeSbf73UserSettings();
    }

    public static void setSbf7xUnitAndUserAllocationLimitScreen(Activity activity) {
        set("Sbf7xUnitAndUserAllocationLimit", activity);
    }

    public static void closeSbf7xUnitAndUserAllocationLimitScreen() {
        close("Sbf7xUnitAndUserAllocationLimit");
    }

    public static void setSbf72PairingScaleSelectionActivity(Activity activity) {
        set("Sbf72PairingSelection", activity);
    }

    public static void closeSbf72PairingSelectionActivity() {
        close("Sbf72PairingSelection");
    }

    public static void setSbf72CreateNewUserScreen(Activity activity) {
        set("Sbf72CreateNewUserScreen", activity);
    }

    public static void closeSbf72CreateNewUserScreen() {
        close("Sbf72CreateNewUserScreen");
    }

    public static void setSbf72EnterPinExistingUser(Activity activity) {
        set("Sbf72EnterPinExistingUser", activity);
    }

    public static void setSbf72SelectedScaleSettings(Activity activity) {
        set("Sbf72SelectedScaleSettings", activity);
    }

    public static void closeSbf72SelectedScaleSettings() {
        close("Sbf72SelectedScaleSettings");
    }

    public static void setSbf72UserManagement(Activity activity) {
        set("Sbf72UserManagement", activity);
    }

    public static void closeSbf72UserManagement() {
        close("Sbf72UserManagement");
    }

    public static void setSbf72UserSettings(Activity activity) {
        set("Sbf72UserSettings", activity);
    }

    public static void closeSbf72UserSettings() {
        close("Sbf72UserSettings");
    }

    public static void setSbf73PairingScaleSelectionActivity(Activity activity) {
        set("Sbf73PairingSelection", activity);
    }

    public static void closeSbf73PairingSelectionActivity() {
        close("Sbf73PairingSelection");
    }

    public static void setSbf73CreateNewUserScreen(Activity activity) {
        set("Sbf73CreateNewUserScreen", activity);
    }

    public static void closeSbf73CreateNewUserScreen() {
        close("Sbf73CreateNewUserScreen");
    }

    public static void setSbf73EnterPinExistingUser(Activity activity) {
        set("Sbf73EnterPinExistingUser", activity);
    }

    public static void closeSbf73EnterPinExistingUser() {
        close("Sbf73EnterPinExistingUser");
    }

    public static void setSbf73SelectedScaleSettings(Activity activity) {
        set("Sbf73SelectedScaleSettings", activity);
    }

    public static void closeSbf73SelectedScaleSettings() {
        close("Sbf73SelectedScaleSettings");
    }

    public static void setSbf73UserManagement(Activity activity) {
        set("Sbf73UserManagement", activity);
    }

    public static void closeSbf73UserManagement() {
        close("Sbf73UserManagement");
    }

    public static void setSbf73UserSettings(Activity activity) {
        set("Sbf73UserSettings", activity);
    }

    public static void closeSbf73UserSettings() {
        close("Sbf73UserSettings");
    }
}
