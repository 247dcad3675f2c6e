package app.reportui;

/**
 * Only the string values can identify stored entries; field names exist for code. Several values
 * differ from their field names, for example reportlyWeekly is "reportlyweekly" and analyzing is
 * "analiyzing". Where a value is used as a stored key, changing it leaves data saved under the old
 * string unread.
 */
public class PrefKeys {
    /**
     * These fields are not final, so any code can reassign a key for every later reader.
     */
    public static String rateUsLostClicked = "rateUsLostClicked";
    public static String setRands = "setRands";
    public static String setEmpSizes = "setEmpSizes";
    public static String setBlokSizes = "setBlokSizes";
    public static String reportlyWeekly = "reportlyweekly";
    public static String insMasterMonthly = "insmastermonthly";
    public static String followersUnfollowersYearly = "followersunfollowersyearly";
    public static String buttonText = "buttonText";
    public static String buttonBottomText = "buttonBottomText";
    public static String yearlyReports = "yearlyreports";

    public static String uuid = "YOUR_APP_ID";
    public static String encodedPublicKey = "YOUR_LICENSE_PUBLIC_KEY";

    public static String csrToken = "csr_tkn";
    public static String allToken = "all_token";
    public static String username = "username";
    public static String fullName = "fullname";
    public static String profilePicUrl = "profile_pic_url";
    public static String userId = "user_id";
    public static String sessionId = "sess_id";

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

    public static String introLaunched = "isIntroLauched";
    public static String closeTimeMillis = "closeTimeMilis";
    public static String twoPackUiEnabled = "twoPackUiEnabled";
    public static String showPt = "showPT";
    public static String showPAlt = "showPAlt";

    public static String rateUsStoryClicked = "rateUsStoryClicked";
    public static String rateStoryOpened = "rateStoryOpened";

}
