/*
 * Names of shared-preference entries, kept as plain strings. The lower-case fields hold the stored
 * key text. The upper-case fields copy those same strings under the names the screens read, and
 * five of them carry keys of their own. The copies are taken once, at class initialization, so
 * reassigning a non-final lower-case field later leaves its upper-case copy unchanged.
 */
package app.reportui;

public class PrefKeys {
    /**
     * The stored text must stay the same across releases; otherwise values written under the old
     * text are no longer found.
     */
    public static String rateUsLostClicked = "rateUsLostClicked";
    public static String setRands = "setRands";
    public static String setEmpSizes = "setEmpSizes";
    public static String setBlokSizes = "setBlokSizes";
    /**
     * These four strings are also read as product ids through FIRST_, SECOND_, THIRD_ and
     * TRIAL_PRODUCT_ID below.
     */
    public static String reportlyWeekly = "reportlyweekly";
    public static String insMasterMonthly = "insmastermonthly";
    public static String followersUnfollowersYearly = "followersunfollowersyearly";
    public static String buttonText = "buttonText";
    public static String buttonBottomText = "buttonBottomText";
    public static String yearlyReports = "yearlyreports";

    /**
     * Read again below as ONESIGNAL_APP_ID and LICENSE_KEY.
     */
    public static String uuid = "YOUR_APP_ID";
    public static String encodedPublicKey = "YOUR_LICENSE_PUBLIC_KEY";

    /**
     * The key text often differs from the field name; for example, csrToken is stored as csr_tkn
     * and sessionId as sess_id. Search by the string when tracing stored data.
     */
    public static String csrToken = "csr_tkn";
    public static String allToken = "all_token";
    public static String username = "username";
    public static String fullName = "fullname";
    public static String profilePicUrl = "profile_pic_url";
    public static String userId = "user_id";
    public static String sessionId = "sess_id";

    /**
     * Keys are matched character for character, so copy these values exactly as written rather
     * than retyping them from the field names.
     */
    public static String premiumActivated = "premium_activited";
    public static String firstLoadTime = "firstload_time";
    public static String mdCount = "md_count";
    public static String mdLikesCount = "md_likes_count";
    public static String mdCommentsCount = "md_comments_count";
    public static String analyzing = "analiyzing";
    public static String getsMedia = "gets_media";
    public static String firstReloadTime = "first_reload_time";
    public static String lastReloadTime = "last_reload_time";
    public static String followersCount = "followers_count";
    public static String followingsCount = "followings_count";
    public static String shouldReload = "should_reload";

    /**
     * Read below as INTRO_SHOWN, CLOSE_TIME_MILLIS, TWO_PACKAGE_ENABLED, SHOW_P_TEXT and
     * SHOW_TEXT_ALT.
     */
    public static String introLaunched = "isIntroLauched";
    public static String closeTimeMillis = "closeTimeMilis";
    public static String twoPackUiEnabled = "twoPackUiEnabled";
    public static String showPt = "showPT";
    public static String showPAlt = "showPAlt";

    /**
     * Read below as IS_RATED and FREE_STORY_USED.
     */
    public static String rateUsStoryClicked = "rateUsStoryClicked";
    public static String rateStoryOpened = "rateStoryOpened";

    /**
     * The names the screens read. Each maps to the stored entry above that it means, so two names
     * for one entry (USER_ID and OWNER_ID) give one string.
     */
    public static String USER_ID = userId;
    public static String OWNER_ID = userId;
    public static String USERNAME = username;
    public static String FULL_NAME = fullName;
    public static String PROFILE_PIC = profilePicUrl;
    public static String IS_PREMIUM = premiumActivated;
    public static String IS_UPDATING = analyzing;
    public static String INTRO_SHOWN = introLaunched;
    public static String CLOSE_TIME_MILLIS = closeTimeMillis;
    public static String TWO_PACKAGE_ENABLED = twoPackUiEnabled;
    public static String BUTTON_TEXT = buttonText;
    public static String ALT_BUTTON_TEXT = buttonBottomText;
    public static String SHOW_P_TEXT = showPt;
    public static String SHOW_TEXT_ALT = showPAlt;
    public static String ONESIGNAL_APP_ID = uuid;
    public static String LICENSE_KEY = encodedPublicKey;
    public static String FIRST_PRODUCT_ID = reportlyWeekly;
    public static String SECOND_PRODUCT_ID = insMasterMonthly;
    public static String THIRD_PRODUCT_ID = followersUnfollowersYearly;
    public static String TRIAL_PRODUCT_ID = yearlyReports;
    public static String FIRST_LOAD_TIME = firstLoadTime;
    public static String LAST_RELOAD_TIME = lastReloadTime;
    public static String FOLLOWER_COUNT = followersCount;
    public static String FOLLOWING_COUNT = followingsCount;
    public static String MEDIA_COUNT = mdCount;
    public static String FORCE_REFRESH = shouldReload;
    public static String HAS_RATED = rateUsLostClicked;
    public static String IS_RATED = rateUsStoryClicked;
    public static String FREE_STORY_USED = rateStoryOpened;
    public static String RANDS_SEEDED = setRands;
    public static String EMPLOYEE_INDEX = setEmpSizes;
    public static String EDGE_COUNT = setBlokSizes;
    /**
     * These five have no lower-case twin, so their key text is defined only here.
     */
    public static String IS_FIRST_LOAD = "is_first_load";
    public static String HAS_LOADED_ONCE = "has_loaded_once";
    public static String MAIN_OPENED = "main_opened";
    public static String LOADED_FOLLOWERS = "loaded_followers";
    public static String LOADED_FOLLOWINGS = "loaded_followings";
}
