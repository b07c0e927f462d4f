/*
 * Gathers the app's shared constants in one interface, whose fields are implicitly public, static
 * and final: tab and activity-result codes, theme and widget style names, intent extra and buddy
 * property keys, preference keys, message and pounce types, and store and build identifiers.
 * Fields set from a literal string or int are compile-time constants that get copied into every
 * class reading them, so changing one means recompiling those classes. The preference keys work
 * differently: they are looked up through ResourceUtils.getString when the interface is
 * initialized, which first happens when code reads one of those non-literal fields.
 */
package com.pelroria.im;

import com.pelroria.im.util.ResourceUtils;

/**
 * Classes may implement this interface to use the names without qualification; Constants.NAME
 * works the same way, and neither form adds any state.
 */
public interface Constants
{
	/**
	 * Tabs
	 */
	public static final int TAB_BUDDY_LIST = 1;
	/**
	 * Tab codes 1 to 3 are distinct so that one int can say which tab to show; a new tab needs a
	 * value not already taken.
	 */
	public static final int TAB_CHATLIST = 2;
	public static final int TAB_ACCOUNTLIST = 3;
     // Activity transition animations
     public static final int activity_in = android.R.anim.fade_in;
     public static final int activity_out = android.R.anim.fade_out;



/**
 * Theme values are plain lowercase strings, so any code that picks a theme from one of these names
 * has to use exactly the same spelling to match it.
 */
public static final String THEME_BLUE = "blue";
public static final String THEME_DEFAULT = "pelroria";
public static final String THEME_GRAY = "gray";
public static final String THEME_ORANGE = "orange";
public static final String THEME_GREEN = "green";
public static final String THEME_BLACK = "black";

public static final String THEME_PINK = "pink";
public static final String THEME_PURPLE = "purple";
public static final String THEME_RED = "red";

  /**
   * Several button values share spellings with theme values, such as "blue" or "pink", but they
   * belong to a separate group, so equal text across groups does not make the constants
   * interchangeable.
   */
  public static final String BUTTON_BLUE = "blue";
  public static final String BUTTON_GREEN = "green";
  public static final String BUTTON_GREY = "grey";
  public static final String BUTTON_BLACK = "grey";
  public static final String BUTTON_ORANGE = "orange";
  public static final String BUTTON_HIGHLIGHT_BLUE = "highlight";
  public static final String BUTTON_RED = "red";
  public static final String BUTTON_PINK = "pink";
  public static final String BUTTON_GREY_LIGHT = "grey_light";

  /**
   * Edit-text highlight names form a third group with their own values, including one named after
   * the app instead of a colour.
   */
  public static final String EDITTEXT_HIGHLIGHT_BLUE = "blue";
  public static final String EDITTEXT_HIGHLIGHT_GREEN = "green";
  public static final String EDITTEXT_HIGHLIGHT_GREY = "grey";
  public static final String EDITTEXT_HIGHLIGHT_BLACK = "grey";
  public static final String EDITTEXT_HIGHLIGHT_ORANGE = "orange";
  public static final String EDITTEXT_HIGHLIGHT_PELRORIA = "pelroria";
  public static final String EDITTEXT_HIGHLIGHT_RED = "red";
  public static final String EDITTEXT_HIGHLIGHT_PINK = "pink";

    // Intent extras
    public static final String INTENT_SERVER = "server";
    /**
     * An Intent extra stored under one of these keys can only be read back with the identical key,
     * so both the sender and the receiving component must use these fields rather than retyping
     * the short strings.
     */
    public static final String INTENT_SERVICE = "srvc";
    public static final String INTENT_SERVICES = "srvcs";
    public static final String INTENT_ACCOUNT_KEY = "acct_key";
    public static final String INTENT_ACCOUNT_KEYS = "acctkeys";
    public static final String INTENT_SERVICE_CHOOSER_TITLE = "srvc_title";
    public static final String INTENT_GROUP = "group";
    public static final String INTENT_STARTUP = "auto_start";
    public static final String INTENT_PASSWORD = "password";
    public static final String INTENT_MODE = "cstat_mode";
    public static final String INTENT_STATUS_MESSAGE = "cstat_msg";
    public static final String INTENT_BUDDY_KEY = "buddy_key";
    public static final String INTENT_EDITING = "edit";
    public static final String INTENT_DELETED = "deleted";
    public static final String INTENT_NEW_CHAT_SMS = "new_chat_sms";
    public static final String INTENT_CONTEXT_LABELS = "ctx_labels";
    public static final String INTENT_CONTEXT_VALUES = "ctx_vals";
    public static final String INTENT_CONTEXT_RESULT = "ctx_result";
    public static final String INTENT_BUDDY_GROUP_ACCOUNTS = "buddy_group_accounts";
    public static final String INTENT_BUDDY_GROUP_GROUPS = "buddy_group_groups";
    public static final String INTENT_LOGIN_ACCOUNT = "login_account";


    /**
     * Group-chat extras carry the invitees, the invite text, the room name and the group chat key
     * between the screens that start, join or invite to a chat.
     */
    public static final String INTENT_INVITEES = "invitees";
    public static final String INTENT_INVITE_MESSAGE = "invite_message";
    public static final String INTENT_NEW_GROUP_CHAT = "new_group_chat";
    public static final String INTENT_ROOM_NAME = "room_name";
    public static final String INTENT_GROUPCHAT_KEY = "groupchat_key";
    
    /**
     * Home-screen extras pick which tab or chat to open on arrival and which account to log in.
     */
    public static final String INTENT_KEY_HOME_SHOW_TAB = "home_show";
    public static final String INTENT_KEY_HOME_SHOW_CHAT = "home_show_chat";
    public static final String INTENT_KEY_HOME_LOGIN_ACCOUNT = "home_login_acct";


    /**
     * Image and layout sizes come in portrait and landscape pairs, so a receiver can read the pair
     * that matches its current orientation.
     */
    public static final String INTENT_IMGWIDTH_PORTRAIT = "iw";
    public static final String INTENT_IMGHEIGHT_PORTRAIT = "ih";
    public static final String INTENT_IMGWIDTH_LANDSCAPE = "iwl";
    public static final String INTENT_IMGHEIGHT_LANDSCAPE = "ihl";
    public static final String INTENT_LAYOUTHEIGHT_PORTRAIT = "fh";
    public static final String INTENT_LAYOUTHEIGHT_LANDSCAPE = "fhl";
    public static final String INTENT_SIDEMARGIN = "sm";
    public static final String INTENT_TOPMARGIN = "tm";
    public static final String INTENT_FILE_NAME = "file_name";

    public static final String INTENT_MENU_ITEM = "menu_item";
    public static final String INTENT_SHARE_TEXT = "share_text";

	/**
	 * Buddy properties 
	 */
    public static final String PROPERTY_FB_ACCESS_TOKEN = "fbaccessToken";
	public static final String PROPERTY_BUDDY_ICON_DATA = "buddyIconData";	// icon data
	public static final String PROPERTY_BUDDY_ICON_HASH = "buddyIconHash";	// icon hash
	public static final String PROPERTY_ICON_TS = "icon_ts";                // icon timestamp
	/**
	 * Buddy property names are lookup keys, so a stored property is found again only by the exact
	 * same text.
	 */
	public static final String PROPERTY_AIM_PROFILE = "property";
	public static final String PROPERTY_PRIVACY = "privacy";
	public static final String PROPERTY_AIM_BLOCK_SYSTEM_MESSAGE = "blockSysMsg";
	public static final String PROPERTY_GOOGLE_SHARED_STATUSES = "shared-status-list";
    public static final String PROPERTY_DISPLAYNAME = "displayName";
    public static final String PROPERTY_MSN_GENDER = "gender";
    public static final String PROPERTY_MSN_DOB = "dob";
    public static final String PROPERTY_POINTS_PRESENCE = "PointsOfPresence";
    public static final String PROPERTY_FB_LOCATION = "fbLocation";
    public static final String PROPERTY_FB_DOB = "fbDOB";
    public static final String PROPERTY_FB_GENDER = "fbGender";
    public static final String PROPERTY_FB_USER_NAME = "fbUsername";


    /**
     * Preference keys
     */
    public static final String PREF_SESSION_TIMEOUT = ResourceUtils.getString(R.string.prefs_sessionTimeout_key);
    public static final String PREF_AUTO_AWAY = ResourceUtils.getString(R.string.prefs_autoawayTime_key);
    public static final String PREF_AUTO_AWAY_MSG = ResourceUtils.getString(R.string.prefs_autoawayMessage_key);
    public static final String PREF_PUSH_ENABLED = ResourceUtils.getString(R.string.prefs_pushNotifications_key);
    public static final String PREF_PUSH_EXCLUDE_DISCONNECTS = ResourceUtils.getString(R.string.prefs_excludeDisconnects_key);
    public static final String PREF_PUSH_ALERT_EACH_MSG = ResourceUtils.getString(R.string.prefs_alertEachMessage_key);
    public static final String PREF_PUSH_SHOW_PREVIEW = ResourceUtils.getString(R.string.prefs_pushAlertPreview_key);
    public static final String PREF_BUDDYLIST_COMPACT = ResourceUtils.getString(R.string.prefs_buddyListCompact_key);
    public static final String PREF_BUDDYLIST_SORT = ResourceUtils.getString(R.string.prefs_buddylistSort_key);
    public static final String PREF_BUDDYLIST_GROUPS = ResourceUtils.getString(R.string.prefs_buddylistUseGroups_key);
    public static final String PREF_BUDDYLIST_OFFLINE = ResourceUtils.getString(R.string.prefs_hideOfflineBuddies_key);
    public static final String PREF_CHATLIST_PREVIEW = ResourceUtils.getString(R.string.prefs_chatlistPreview_key);
    public static final String PREF_CHAT_BUBBLE_INCOMING = ResourceUtils.getString(R.string.prefs_incomingColor_key);
    public static final String PREF_CHAT_BUBBLE_OUTGOING = ResourceUtils.getString(R.string.prefs_outgoingColor_key);
    public static final String PREF_CHAT_SHOW_EMOTICONS = ResourceUtils.getString(R.string.prefs_chatEmoticons_key);
    public static final String PREF_CHAT_SHOW_ICON = ResourceUtils.getString(R.string.prefs_chatIcon_key); 
    public static final String PREF_CHATS_WALLPAPER = ResourceUtils.getString(R.string.prefs_chatwallpaper_key);
    public static final String PREF_THEME = ResourceUtils.getString(R.string.prefs_theme_key);
    public static final String PREF_STATUS_ICONS = ResourceUtils.getString(R.string.prefs_statusIcons_key);
    public static final String PREF_CHAT_AUTOCORRECT = ResourceUtils.getString(R.string.prefs_chatAutoCorrect_key);
    public static final String PREF_CHAT_CAPITALIZE = ResourceUtils.getString(R.string.prefs_chatCapitalize_key);
    public static final String PREF_LANDSCAPE = ResourceUtils.getString(R.string.prefs_chatLandscape_key);
    public static final String PREF_FULL_INPUT = ResourceUtils.getString(R.string.prefs_fullInputLandscape_key);
    public static final String PREF_FILE_LOCATION = ResourceUtils.getString(R.string.prefs_fileLocation_key);
    public static final String PREF_SOUND_THEME = ResourceUtils.getString(R.string.prefs_soundTheme_key);
    public static final String PREF_SOUND_THEME_BACKGROUND = ResourceUtils.getString(R.string.prefs_soundThemeBackground_key);
    public static final String PREF_SOUND_SENT = ResourceUtils.getString(R.string.prefs_soundSent_key);
    public static final String PREF_LED = ResourceUtils.getString(R.string.prefs_ledActive_key);
    public static final String PREF_VIBRATE = ResourceUtils.getString(R.string.prefs_vibrateOption_key);
    public static final String PREF_VIBRATE_PATTERN = ResourceUtils.getString(R.string.prefs_vibratePattern_key);
    public static final String PREF_NOTIFICATION_PERSIST = ResourceUtils.getString(R.string.prefs_notificationPersistent_key); 
    public static final String PREF_AUTOSTART = ResourceUtils.getString(R.string.prefs_autoStart_key);
    public static final String PREF_LOGLEVEL = ResourceUtils.getString(R.string.prefs_logLevel_key);
    public static final String PREF_CONNECTION_PARAMS = ResourceUtils.getString(R.string.prefs_connectionParams_key);

    // Lite Version
	public static final int MAX_ACCOUNTS_FOR_LITE_APP = 4;
	
    // Ads
    public static final String PREF_REMOVE_ADS = ResourceUtils.getString(R.string.prefs_removeads_key);
    /**
     * The ads keys name a single setting and the category that holds it, and both are resolved
     * from resources the same way as the keys above.
     */
    public static final String PREF_CATEGORY_REMOVE_ADS = ResourceUtils.getString(R.string.prefs_category_ads_key);

    // Social Stream
    public static final String PREF_CATEGORY_SS_ACCOUNTS = ResourceUtils.getString(R.string.prefs_category_ss_accounts_key);
    /**
     * Social-stream keys name the accounts category, one account entry, and the add-account
     * action.
     */
    public static final String PREF_SS_ACCOUNT = ResourceUtils.getString(R.string.prefs_ss_accounts_key);
    public static final String PREF_SS_ADDACCOUNT = ResourceUtils.getString(R.string.prefs_ss_addaccount_key);

    // FB Toggle
    public static final String PREF_CATEGORY_FB_ACCOUNT = ResourceUtils.getString(R.string.prefs_category_fb_account_key);
    /**
     * The category key and the account key are looked up separately, so either one can be changed
     * on its own.
     */
    public static final String PREF_FB_ACCOUNT = ResourceUtils.getString(R.string.prefs_fb_account_key);

    // Activity Result Requests
    public static final int REQUEST_CODE_CUSTOM_STATUS = 100;
    /**
     * Request codes run from 100 to 116 with no repeats, which lets a single result callback tell
     * apart the activity that returned; a new request needs an unused value.
     */
    public static final int REQUEST_CODE_UPDATE_ICON = 101;
    public static final int REQUEST_CODE_GROUP = 102;
    public static final int REQUEST_CODE_ALBUM = 103;
    public static final int REQUEST_CODE_VOICE_NOTES = 104;
    public static final int REQUEST_CODE_EMAIL_CHATLOG = 105;
    public static final int REQUEST_CODE_CAMERA = 106;
    public static final int REQUEST_CODE_LOCATION = 107;
    public static final int REQUEST_CODE_NEW_CHAT = 108;
    public static final int REQUEST_CODE_GROUP_CHAT = 109;
    public static final int REQUEST_CODE_INVITATION = 110;
    public static final int REQUEST_CODE_CHATLIST = 111;
    public static final int REQUEST_CODE_PHONE_NUMBER = 112;
    public static final int REQUEST_CODE_ACCOUNT_SELECTOR = 113;
    public static final int REQUEST_CODE_START_GROUP_CHAT = 114;
    public static final int REQUEST_CODE_JOIN_GROUP_CHAT = 115;
    public static final int REQUEST_CODE_BUDDY_GROUPS = 116;

    // Message types
    public static final int MESSAGE_TYPE_CONNECTION_ERROR = 1;
    /**
     * Message types are distinct but not consecutive (1, 2, 3, 11, 20), so code should compare
     * against these names and not assume a range.
     */
    public static final int MESSAGE_TYPE_RECONNECTING = 2;
    public static final int MESSAGE_TYPE_LOGINOUT = 3;
    public static final int MESSAGE_TYPE_ERROR = 11;
    public static final int MESSAGE_TYPE_INFO = 20;
    /**
     * MESSAGE_NO_TIMEOUT is 0 and MESSAGE_DEFAULT_TIMEOUT is 3000, so the two can always be told
     * apart when chosen as a timeout.
     */
    public static final int MESSAGE_DEFAULT_TIMEOUT = 3000;
    public static final int MESSAGE_NO_TIMEOUT = 0;

    // Chat text input options
    public static final String CHAT_INPUT_BUBBLE = "b";
    /**
     * The chat input mode is a one-letter code, "b" for bubble and "i" for inline, so any saved or
     * compared mode value must use those letters.
     */
    public static final String CHAT_INPUT_INLINE = "i";

    // Pounce types
    public static final int POUNCE_ONE_TIME = 1;
    /**
     * A pounce is either one-time (1) or permanent (2); the two values are distinct, so one int
     * records the choice.
     */
    public static final int POUNCE_PERMANENT = 2;


    // Facebook login
    public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

    public static final String MARKET_URL_SEARCH_AMAZON = "http://www.amazon.com/s/ref=nb_sb_noss_1?url=search-alias%3Dmobile-apps&field-keywords=pelroria";
    /**
     * The detail URLs end in an open query parameter so that callers append a package name. For
     * example, adding "com.pelroria.im" to MARKET_INTENT_GOOGLE yields a details link for that
     * package. The search URLs are complete as they stand.
     */
    public static final String MARKET_URL_GOOGLE = "http://play.google.com/store/apps/details?id=";
    public static final String MARKET_URL_AMAZON = "http://www.amazon.com/gp/mas/dl/android?p=";
    public static final String MARKET_URL_SEARCH_GOOGLE = "market://search?q=pelroria";
    public static final String MARKET_INTENT_GOOGLE = "market://details?id=";

    // For specifying the market associated with the build
    public static final String BUILD_GOOGLE = "google";
    /**
     * The four build names are the markets a build can target.
     */
    public static final String BUILD_GENERIC = "generic";
    public static final String BUILD_AMAZON = "amazon";
    public static final String BUILD_VODAFONE = "vodafone";
    /**
     * BUILD_FOR is spelled differently from the four market names, so it can never be confused
     * with any of them.
     */
    public static final String BUILD_FOR = "BUILD_FOR";

    // Account and status tag
    public static final String TAG_ACCOUNT_MODE = "tag_account_mode";

}
