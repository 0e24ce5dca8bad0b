/*
 * Holds the fixed codes the app stores, sends to the server or reads back from it, each as a
 * nested enum. Most enums wrap one final number, string or boolean that a getter returns, so the
 * code stored is the getter's value and not the constant's ordinal, and constants can be reordered
 * without changing it. SnackbarHelper and WindowColor carry no value and work only as constants.
 * AppUpdateResponse alone has state that changes at run time: each of its two constants holds one
 * string that any caller can set and every later reader sees.
 */
package com.obbetia.connect.healthmanager.core.util;

/**
 * The app's enumerations. Numbers that are stored or sent keep the meaning the code gives them
 * (goal unit 0 steps / 1 calories, gender 1 male / 2 female, sleep stages plotted at value + 1).
 * Device ids are the DeviceID of the Devices master table; Device and HealthCoachDeviceId name the
 * same id space, so a model listed in both has one id. The code fixes the blood-pressure monitors'
 * ids (the rows SplashScreen writes: SBM67 6, SBM37 7, SBC53 8), the activity tracker's (SQL with
 * "DeviceId = 5") and BM75's (21, in the older sync); the others are our own numbering, which the
 * Devices rows and the server's master data must use.
 */
public class Enumeration {

    /**
     * The number, not the constant, is what is stored, so changing a value here changes what goals
     * saved earlier are read as.
     */
    public enum GoalUnit {
        Steps(0), Calories(1);

        private final int value;

        GoalUnit(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Devices of the HealthCoach range. */
    public enum HealthCoachDeviceId {
        /**
         * Values are not in declaration order and 1 is not used here (SBF72 2, SBF73 3, SBF70 4,
         * SAS75 5), so look a model up by its value, never by its ordinal.
         */
        SBM67(6), SBM37(7), SBC53(8), SBF70(4), SAS75(5), SBF72(2), SBF73(3);

        private final int value;

        HealthCoachDeviceId(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Further devices; SBF73 is the HealthCoach scale of the same id. */
    public enum Device {
        /**
         * SBF73 must keep 3 in both this enum and HealthCoachDeviceId, as the two share one id
         * space; a new model needs an id free in both, where 2 to 17 and 21 are already taken.
         */
        SBF73(3), BM75(21), BM85(9), BM77(10), BC85(11), BF800(12), AS50(13), AS80(14), AS81(15), AW85(16), PO60(17);

        private final int value;

        Device(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** DeviceClassId of DeviceClasses; blood pressure (1) and glucose (2) are fixed by the duration settings. */
    public enum DeviceClasses {
        DiagnosticScaleClass(3);

        private final int value;

        DeviceClasses(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** The DeviceClassPrefix a devices screen is opened for; OtherScreen opens the category list. */
    public enum DeviceScreenClass {
        /**
         * Each string equals its constant's name, but getDeviceClass() returns the stored string,
         * so renaming a constant does not change the text passed on.
         */
        BloodPressure("BloodPressure"), Scale("Scale"), Activity("Activity"), OtherScreen("OtherScreen");

        private final String deviceClass;

        DeviceScreenClass(String deviceClass) {
            this.deviceClass = deviceClass;
        }

        public String getDeviceClass() {
            return deviceClass;
        }
    }

    public enum Gender {
        Male(1), Female(2), Diverse(3);

        private final int gender;

        Gender(int gender) {
            this.gender = gender;
        }

        public int getGender() {
            return gender;
        }
    }

    /**
     * Gender also allows 3 for Diverse, while this enum stops at 2, so a value valid as a Gender
     * is not always a valid BiologicalGender.
     */
    public enum BiologicalGender {
        Male(1), Female(2);

        private final int biologicalGender;

        BiologicalGender(int biologicalGender) {
            this.biologicalGender = biologicalGender;
        }

        public int getBiologicalGender() {
            return biologicalGender;
        }
    }

    /** Reward level for the steps walked against the goal (0 to 3 thirds). */
    public enum SmileReward {
        Level0(0), Level1(1), Level2(2), Level3(3);

        private final int value;

        SmileReward(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Stages of a sleep record; the timeline plots each at value + 1 (awake 1, light 2, deep 3). */
    public enum SleepType {
        AWAKE(0), LIGHTSLEEP(1), DEEPSLEEP(2);

        private final int value;

        SleepType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Name of a LookUp list. */
    public enum LookUpName {
        LANGUAGE("Language");

        private final String value;

        LookUpName(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** Status of a right-of-access (data export) request, as the server reports it. */
    public enum RightOfAccessResponse {
        /**
         * Progress states run from 0 to 4 and failures are negative, so any value below 0 is an
         * error; EXPORT_noRequestFound (0) means no request exists, not that one failed.
         */
        EXPORT_noRequestFound(0), EXPORT_OPEN(1), EXPORT_InProcess(2), EXPORT_COMPLETE(3), EXPORT_SUBMIT(4),
        EXPORT_ERROR(-1), USER_DEVICE_NOT_VERIFIED(-2);

        private final int rightOfAccessStatus;

        RightOfAccessResponse(int rightOfAccessStatus) {
            this.rightOfAccessStatus = rightOfAccessStatus;
        }

        public int getRightOfAccessStatus() {
            return rightOfAccessStatus;
        }
    }

    /** Outcome of an account deletion request; the value is the server's IsSendMail. */
    public enum DeleteAccountResponse {
        /**
         * ErrorSendMail and SYNCHRONIZATION_UNSUCCESSFUL both hold false, so getValue() cannot
         * tell them apart; compare the constants themselves to do that.
         */
        IsSendMail(true), ErrorSendMail(false), SYNCHRONIZATION_UNSUCCESSFUL(false);

        private final boolean value;

        DeleteAccountResponse(boolean value) {
            this.value = value;
        }

        public boolean getValue() {
            return value;
        }
    }

    /** changePasswordStatus of the change-password response. */
    public enum ChangePasswordStatus {
        /**
         * Only statuses 1 and 2 have constants; any other number the server sends matches neither
         * of them.
         */
        PasswordUpdatedSuccessfully(1), OldAndNewPasswordSame(2);

        private final int status;

        ChangePasswordStatus(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }

    /**
     * Each error has its own number from 1 to 3; 0 and any other number match none of them.
     */
    public enum AccessTokenErrors {
        TOKEN_NULL(1), USER_STATUS_NULL(2), UNKNOWN_ERROR(3);

        private final int accessTokenStatus;

        AccessTokenErrors(int accessTokenStatus) {
            this.accessTokenStatus = accessTokenStatus;
        }

        public int getAccessTokenStatus() {
            return accessTokenStatus;
        }
    }

    /**
     * Result of the app update check. ServerAppUpdateResponse carries the server's JSON answer,
     * which the web call stores as appUpdateStatus and the update helper reads as
     * appUpdateResponse: both names reach the one field.
     */
    public enum AppUpdateResponse {
        /**
         * Each constant is one shared instance, so a string set on it replaces the previous one
         * for every holder of the constant and stays until set again; before the first set, both
         * getters return null.
         */
        ServerAppUpdateResponse, ErrorFetchingUpdate;

        private String appUpdateResponse;

        public String getAppUpdateResponse() {
            return appUpdateResponse;
        }

        public void setAppUpdateResponse(String appUpdateResponse) {
            this.appUpdateResponse = appUpdateResponse;
        }

        public String getAppUpdateStatus() {
            return appUpdateResponse;
        }

        public void setAppUpdateStatus(String appUpdateStatus) {
            this.appUpdateResponse = appUpdateStatus;
        }
    }

    public enum AlertType {
        Note(0);

        private final int value;

        AlertType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** How many buttons an information dialog shows. */
    public enum getDialogButton {
        /**
         * Callers get "single" or "double" from getValue(), not the constant's name.
         */
        singleButtonDialog("single"), doubleButtonDialog("double");

        private final String value;

        getDialogButton(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** Messages of the snackbar shown after a device class or device was added. */
    public enum SnackbarHelper {
        /**
         * One Added constant exists for each HealthCoachDeviceId model, so a new model there needs
         * its own constant here if it is to get a snackbar.
         */
        BloodPressureClass, ScaleClass, TrackerClass,
        SBM67Added, SBM37Added, SBC53Added, SBF70Added, SBF72Added, SBF73Added, SAS75Added
    }

    /** Colour of the status and navigation bars. */
    public enum WindowColor {
        MAIN_BG_BLUEGRAY, COMMON_BG_BLUEGRAY
    }
}
