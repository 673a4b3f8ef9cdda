/*
 * Gathers the app's shared constants in one holder that cannot be instantiated: display strings,
 * location and timing values, integer codes for sounds, pushes, requests and permissions, and the
 * string keys for bundles, intents and preferences. Four enums pair each constant with one fixed
 * value: a store product id, a numeric point-of-interest type id, a fragment tag or an analytics
 * label. Each enum's constructor stores its argument and a getter returns it, and no state is
 * shared between them. Code that matches on these values depends on the values within each group
 * staying distinct.
 */
package com.lornezo.utils;

public class Constants {
    /**
     * The private constructor stops anyone from creating an instance, because every member is
     * static.
     */
    private Constants() {}

    public static final String APP_NAME = "LorneZo";
    public static final String PHONE_NUMBER = "(800) 555-0100";
    public static final String VIDEO_URL = "http://media.example/video/tv_commercial.mp4";
    public static final String GCM_PROJECT_ID = "YOUR_GCM_PROJECT_ID";

    public static final long LOCATION_UDPDATE_REQ_INTERNVAL = 250;
    public static final float LOCATION_UDPDATE_REQ_DISTANCE = 1;
    public static final int NR_OF_GRACE_DAYS = 7;

    public static final String FLURRY_KEY       = "YOUR_FLURRY_KEY";

    /*
     * These constants identify notification sounds in app
     */
    public static final int SND_CONFIRM_VOTE = 2;
    /**
     * Sound codes are compared as plain ints, so 2, 4, 5 and 6 must stay distinct. Codes 1 and 3
     * are not assigned in this group.
     */
    public static final int SND_SUBMIT_PROBLEM = 4;
    public static final int SND_CONFIRM_REPORT = 5;
    public static final int SND_CONFIRM_DELETE = 6;


    /**
     * Delay (in milliseconds) related to disabling the camera follow of the current position
     */
    public static final int DISABLE_CAMERA_FOLLOW_DELAY = 2500;

    /**
     * This flag determine that the default zoom of map
     */
    public static final float ZOOM_FACTOR = 15.0f;

    /**
     * Camera slide direction: left
     */
    public static final int CAMERA_SLIDE_DIRECTION_LEFT = 0;

    /**
     * Camera slide direction: right
     */
    public static final int CAMERA_SLIDE_DIRECTION_RIGHT = 1;

    /**
     * This flag determine that global animation work with 200 miliseconds
     */
    public static final int ANIM_DURATION_GLOBAL = 200;

    // Push Types

    /**
     *  Push types identifiers
     */
    public static final int PUSH_TYPE_MESSAGE   = 1;
    /**
     * These four push type values, 1 to 4, must stay distinct so that an incoming push type maps
     * to exactly one case.
     */
    public static final int PUSH_TYPE_LINK      = 2;
    public static final int PUSH_TYPE_SUBS      = 3;
    public static final int PUSH_TYPE_NEW_POI   = 4;
    /**
     * The id of notification that be shown into the statusbar
     */
    public static final int NOTIFICATION_ID = 20;

    // Requests codes
    public static final int REQ_CODE_REPORT = 16;
    /**
     * Activity request codes come back in the result callback to identify which request finished.
     * For that reason 15, 16 and 17 must not repeat among themselves or with the permission codes
     * 551 to 553.
     */
    public static final int REQ_CODE_SETTINGS = 17;
    /**
     *  The identifier of tos dialog
     */
    public static final int REQ_CODE_TOS = 15;

    /**
     * Times for maximum interval to cooldown between rating app dialog
     */
    public static final int RATE_APP_DIALOG_COOLDOWN_DAYS = 5;

    /**
     * The intent filter for received push messages
     */
    public static final String INTENT_FILTER_GCM_MESSAGE = "INTENT_FILTER_GCM_MESSAGE";

    // Fragment tags
    public static final String TAG_DIALOG_POI_DETAIL = "TAG_DIALOG_POI_DETAIL";
    /**
     * Each fragment tag's value repeats its constant name, which keeps the tags unique when
     * fragments are looked up by tag.
     */
    public static final String TAG_DIALOG_REMINDER_ALERT_NAME_AND_TYPE = "TAG_DIALOG_REMINDER_ALERT_NAME_AND_TYPE";
    public static final String TAG_DIALOG_REMINDER_SET_OCCURENCE = "TAG_DIALOG_REMINDER_SET_OCCURENCE";

    // Bundle keys
    public static final String KEY_ACTION       = "KEY_ACTION";
    /**
     * Bundle keys use their own constant name as the value, so two keys in one Bundle can never
     * collide.
     */
    public static final String KEY_USERNAME     = "KEY_USERNAME";
    public static final String KEY_PASSWORD     = "KEY_PASSWORD";
    public static final String KEY_LINK         = "KEY_LINK";
    public static final String KEY_POI_TYPE     = "KEY_POI_TYPE";
    public static final String KEY_POI_ID       = "KEY_POI_ID";
    public static final String KEY_AUTO_LOGIN   = "KEY_AUTO_LOGIN";
    public static final String KEY_FROM_SETTINGS= "KEY_FROM_SETTINGS";
    /**
     * the key of an alert from push notification
     */
    public static final String KEY_MESSAGE      = "KEY_MESSAGE";
    public static final String KEY_SUB_ID       = "KEY_SUB_ID";
    public static final String KEY_ACTIVITY_RESTART = "KEY_ACTIVITY_RESTART";

    public static final String KEY_NEW_POI_ID = "KEY_NEW_POI_ID";

    public static final String KEY_OPEN_SUBSCRIPTION_PAGE = "KEY_OPEN_SUBSCRIPTION_PAGE";
    /**
     * the key that indicates that the terms of service has be agreed
     */
    public static final String KEY_IS_TOS_ACCEPTED = "KEY_IS_TOS_ACCEPTED";
    /**
     * the key of indicate that the app has be rated
     */
    public static final String KEY_APP_RATED = "KEY_APP_RATED";
    /**
     * The key of shared preferences of last time show date for rating app dialog
     */
    public static final String KEY_LAST_TIME_RATE_APP_DIALOG_SHOW = "KEY_LAST_TIME_RATE_APP_DIALOG_SHOW";

    public static final String KEY_SETTINGS_CHANGED    = "KEY_SETTINGS_CHANGED";

    /**
     *  the key of pushes's register id
     */
    public static final String KEY_GCM_REGISTRATION_ID = "KEY_GCM_REGISTRATION_ID";

    /**
     * These preference keys follow the same rule, with each value equal to its constant name.
     */
    public static final String KEY_PUSH_NOTIFICATION = "KEY_PUSH_NOTIFICATION";
    public static final String KEY_ALERT_SOUND_ALL = "KEY_ALERT_SOUND_ALL";
    public static final String KEY_PUSH_NEARBY_STATUS   = "KEY_PUSH_NEARBY_STATUS";
    public static final String KEY_PUSH_TIME_CUSTOM_ENABLE= "KEY_PUSH_TIME_CUSTOM_ENABLE";
    public static final String KEY_USE_ONLY_WIFI        = "KEY_USE_ONLY_WIFI";
    public static final String KEY_PUSH_STATUS = "KEY_PUSH_STATUS";
    public static final String KEY_PUSH_RADIUS = "KEY_PUSH_RADIUS";
    public static final String KEY_DYNAMIC_RANGE        = "KEY_DYNAMIC_RANGE";
//@string
    public static final String KEY_MAP = "@string/KEY_MAP";
    public static final String KEY_ALERT_VIBRATE_ALL = "@string/KEY_ALERT_VIBRATE_ALL";
    public static final String KEY_ALERT_VISUAL_ALL = "@string/KEY_ALERT_VISUAL_ALL";

    public static final String KEY_METRIC = "@string/KEY_METRIC";
    public static final String KEY_SCREEN_ALWAYS_ON = "@string/KEY_SCREEN_ALWAYS_ON";
    public static final String KEY_CAMERA_ENABLE = "@string/KEY_CAMERA_ENABLE";
    public static final String KEY_CAMERA_RANGE = "@string/KEY_CAMERA_RANGE";
    public static final String KEY_SMART_ZOOM = "@string/KEY_SMART_ZOOM";
    public static final String KEY_BRIGHTNESS = "@string/KEY_BRIGHTNESS";
    public static final String KEY_NIGHT_MODE = "@string/KEY_NIGHT_MODE";
    public static final String KEY_CAMERA_INTERVAL = "@string/KEY_CAMERA_INTERVAL";
    public static final String KEY_CAMERA_EXP_TIME = "@string/KEY_CAMERA_EXP_TIME";
    public static final String KEY_CAMERA_MAX_NR = "@string/KEY_CAMERA_MAX_NR";
    public static final String KEY_DOWNLOAD_RANGE = "@string/KEY_DOWNLOAD_RANGE";
    public static final String KEY_DOWNLOAD_MAX_NR = "@string/KEY_DOWNLOAD_MAX_NR";
    public static final String KEY_EXPIRATION_TIME = "@string/KEY_EXPIRATION_TIME";
    public static final String KEY_REMINDER_POIS = "reminder_pois";
    public static final String KEY_POI_ENABLE = "@string/KEY_POI_ENABLE";
    public static final String KEY_POI_ALERT_VISUAL = "@string/KEY_POI_ALERT_VISUAL";
    public static final String KEY_POI_ALERT_VIBRATE = "@string/KEY_POI_ALERT_VIBRATE";
    public static final String KEY_POI_ALERT_SOUND = "@string/KEY_POI_ALERT_SOUND";
    public static final String KEY_POI_ALERT_REPEAT = "@string/KEY_POI_ALERT_REPEAT";
    public static final String KEY_POI_ALERT_RANGE = "@string/KEY_POI_ALERT_RANGE";
    public static final String KEY_POI_WHEN_BELOW = "@string/KEY_POI_WHEN_BELOW";

    // TEST
    public static final String GOOGLE_TEST_PRODUCT_ID = "android.test.purchased";
    // Google products
    public enum SubscriptionType {
        /**
         * Each subscription type carries the product id used with the store. TEST reuses
         * GOOGLE_TEST_PRODUCT_ID, and FREE carries null.
         */
        TEST(GOOGLE_TEST_PRODUCT_ID),
        FREE(null),
        MONTHLY("com.lornezo.onemonth"),
        ONE_YEAR("com.lornezo.oneyear"),
        THREE_YEAR("com.lornezo.threeyear"),
        LIFE_TIME("com.lornezo.lifetime"),
        ONE_YEAR_1("com.lornezo.oneyear1"),
        ONE_YEAR_2("com.lornezo.oneyear2"),
        THREE_YEAR_1("com.lornezo.threeyear1"),
        THREE_YEAR_2("com.lornezo.threeyear2"),
        LIFE_TIME_1("com.lornezo.lifetime1"),
        LIFE_TIME_2("com.lornezo.lifetime2"),
        LIFE_TIME_3("com.lornezo.lifetime3");
        /**
         * The id is assigned only in the constructor, and no setter exists here.
         */
        private String mGoogleId;

        SubscriptionType(String id) {
            mGoogleId = id;
        }

        /**
         * The result is null for FREE, so callers comparing ids must handle a null return.
         */
        public String getGoogleId() {
            return mGoogleId;
        }
    }

    public enum POIType {
        /**
         * Each type's ids are listed out of order, so getId() and ordinal() differ. For example,
         * SPEED_TRAP has ordinal 0 but id 5. The twenty ids are distinct, but 4, 6, 7 and 8 are
         * unused. Turning a numeric id back into a type therefore means searching values() for a
         * matching getId().
         */
        SPEED_TRAP(5),
        RED_LIGHT_CAMERA(1),
        SPEED_CAMERA(3),
        SPEED_CAMERA_COMBO(2),
        DUI_CHECKPOINT(9),
        SCHOOL_ZONE(13),
        DANGEROUS_CURVE(12),
        DANGEROUS_INTERSECTION(11),
        SPEED_BUMBP(14),
        ACCIDENT_TRAFFIC(19),
        RAIL_ROAD_CROSSING(10),
        POLICE_STATION(15),
        FLOODED_ROAD(18),
        TORNADO_ALERT(16),
        SEVERE_WEATHER(17),
        STOP_SIGN_CAMERA(20),
        FIRE_ALERT(21),
        POT_HOLE(22),
        AMBER(23),
        REMINDER(24);

        private int mId;

        POIType(int id) {
            mId = id;
        }

        /**
         * This returns the numeric id given in the constructor, not the enum's position.
         */
        public int getId() {
            return mId;
        }
    }

    /**
     * This intent extra key holds the name of an alerting type. The constant below it carries the
     * matching index.
     */
    public static final String INTENT_ALERTING_TYPES_NAME = "intent_alerting_types_name";
    /**
     * Integer identifier of Manage type
     */
    public static final String INTENT_ALERTING_TYPES_INDEX = "intent_alerting_types_index";
    /**
     * These intent extra keys are lowercase strings, unlike the uppercase bundle keys above.
     */
    public static final String INTENT_MANAGE_PUSH_KEY = "intent_manage_push_key";
    public static final String INTENT_MANAGE_PUSH_ID = "intent_manage_push_id";

    public enum FragmentTag {
        /**
         * Tags are stored once per constant. SUBSCRIPTION_DETAIL's tag has no "FRAGMENT_" prefix,
         * unlike the other three.
         */
        LOGIN("FRAGMENT_LOGIN"),
        REGISTER("FRAGMENT_REGISTER"),
        SUBSCRIPTIONS("FRAGMENT_SUBSCRIPTIONS"),
        SUBSCRIPTION_DETAIL("SUBSCRIPTION_DETAIL");

        private String mTag;

        FragmentTag(String tag) {
            this.mTag = tag;
        }

        /**
         * getTag() returns the stored string unchanged, so the same value must be used both when
         * adding a fragment and when finding it again.
         */
        public String getTag() {
            return mTag;
        }
    }

    /**
     * These permission request codes, 551 to 553, are returned to the permission result callback
     * to identify which request finished, so they must stay distinct from one another.
     */
    public static final int PERMISSION_REQUEST_TELEPHONE_STATE = 551;
    public static final int PERMISSION_REQUEST_CODE_LOCATION = 552;
    public static final int PERMISSION_REQUEST_CODE_CAMERA = 553;

    //Flurry Analytics

    public enum FlurryEvent {
        /**
         * Each analytics event keeps a human-readable label, spaces included. getValue() returns
         * that label rather than the constant name.
         */
        APP_START("App Start"),
        POI_VOTE("POI Vote"),
        ALERT_SILENCE("Alert Silence");

        private String mValue;

        FlurryEvent(String value) {
            mValue = value;
        }
        public String getValue() { return mValue; }

    }

    /**
     * Parameter labels work the same way as event labels: getValue() returns the readable text
     * that is used as a parameter name.
     */
    public enum FlurryParam {
        PLAN_TYPE("Plan Type"),
        POI_TYPE("POI Type"),
        SCORE("Score");

        private String mValue;

        FlurryParam(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }
}
