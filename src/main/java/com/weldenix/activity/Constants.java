/*
 * Shared static values: preference key strings for user and session settings, keys for handing
 * objects and flags between screens, page and recent-item counts, company setting names, image and
 * avatar pixel sizes, numbered list card kinds, request codes and the file provider authority.
 * Nothing here has behavior. Other classes read these members directly, so changing a value
 * changes it for every user of that key.
 */
package com.weldenix.activity;

public class Constants {

    public static final String USER_DOMAIN = "prefs_domain";
    public static final String USER_DOMAIN_WITH_SUFFIX = "pref_domain_with_suffix";
    public static final String USER_ATTACH_SIGNATURE_PREFERENCE = "pref_attach_sig";
    public static final String USER_SETTING_KEEP_LOGGED_IN = "pref_keep_logged_in";
    public static final String USER_SETTING_PASSCODE = "pref_passcode";
    public static final String USER_SETTING_ENABLE_PINUNLOCK = "pref_enable_pinlock";
    public static final String USER_EMAIL = "pref_email";
    public static final String USER_ENTITY_LAST_UPDATE = "pref_entity_last_update";
    public static final String USER_ID = "pref_entity_id";
    public static final String USER_FIRST_LOGIN = "pref_first_time";
    public static final String APP_FIRST_LOGIN_EVER = "pref_first_time_ever";


    public static final String USER_URL = "pref_url";
    public static final String USER_SESSION_KEY = "pref_session";

    /**
     * Each key string must differ from every other key written to the same store, because a
     * repeated key would overwrite the earlier value.
     */
    public static final String KEY_PRIMARY_KEY = "primary_key";

    public static final String KEY_PARENT_ID = "parentid";
    public static final String KEY_PARENT_ENTRY = "parent_entry";
    public static final String KEY_ITEM_DELETED = "item-delete";
    public static final String KEY_IS_BULK_CACHE_FLAG = "request-bulk-cache-flag";

    /**
     * PREFERENCE_PROJECT, PREFERENCE_TASK and PREFERENCE_ARTICLE are static but not final, as is
     * PREFERENCE_PROJECT_ID below. They are therefore not compile-time constants, and an
     * assignment anywhere is seen by every reader.
     */
    public static final String PREFERENCE_ENTITY = "entity-object";
    public static final String PREFERENCE_LEAD = "lead-object";
    public static String PREFERENCE_PROJECT = "project-object";
    public static final String PREFERENCE_DISBURSEMENT = "disbursement-object";
    public static final String PREFERENCE_DISCUSSION = "discussion-object";
    public static final String PREFERENCE_CASE = "supportcase-object";
    public static String PREFERENCE_TASK = "task-object";
    public static String PREFERENCE_ARTICLE = "article-object";

    public static final int RESPONSE_SIZE_DEFAULT = 15;
    public static final int SEARCH_PAGE_SIZE = 10;

    public static String PREFERENCE_PROJECT_ID = "project_id";

    /**
     * Company-level setting names are spelled out in full rather than prefixed like the user
     * preference keys above.
     */
    public static final String COMPANY_SETTING_SUPPORT_EMAIL = "OrganizationSupportEmail";
    public static final String COMPANY_SETTING_PROJECT_DEFAULT_BILLING = "OrganizationProjectDefaultBilling";
    public static final String COMPANY_SETTING_SHOW_INACTIVE_EMPLOYEES = "OrganizationContactPickersShowInactiveEmployees";

    public static final long CACHE_DURATION = -1L;

    public static final int IMAGE_SIZE_MEDIUM = 720;

    /**
     * The card kinds are numbered 0 through 4. They must stay distinct so that a card's kind can
     * be told from its number alone.
     */
    public static final int CARD_TYPE_LOADING = 0;
    public static final int CARD_TYPE_EMPTY = 1;
    public static final int CARD_TYPE_NORMAL = 2;
    public static final int CARD_TYPE_SECTION_TITLE = 3;
    public static final int CARD_TYPE_SECTION_LOAD = 4;
    /**
     * Single objects and lists use the singular and plural forms of the same SYS_ name, such as
     * KEY_LEAD and KEY_LEADS. Mixing them up reads the wrong entry.
     */
    public static final String KEY_CLIENT = "SYS_CLIENT";
    public static final String KEY_CLIENTS = "SYS_CLIENTS";
    public static final String KEY_PARENT_ENTITY = "args_parent_entity";
    public static final String KEY_SUPPORT_CASE = "SYS_SUPPORT_CASE";
    public static final String KEY_SUPPORT_CASES = "SYS_SUPPORT_CASES";
    public static final String KEY_LEAD = "SYS_LEAD";
    public static final String KEY_LEADS = "SYS_LEADS";
    public static final String KEY_TODOS = "SYS_TODOS";
    public static final String KEY_TODO = "SYS_TODO";
    public static final int COUNT_RECENTS = 10;
    public static final String KEY_PARENT_LEAD = "args_lead_parent";
    public static final String KEY_STAGES = "SYS_STAGES";
    public static final String KEY_STAGE = "SYS_STAGE";
    /**
     * This request code and REQUEST_EDIT_ITEM (301) differ, so a result or permission callback can
     * tell which request it answers.
     */
    public static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE = 1;

    /**
     * This must equal the authority declared for the FileProvider in the app manifest, or building
     * content URIs with it fails.
     */
    public static final String FILE_PROVIDER_AUTHORITY = "com.weldenix.activity.fileprovider";


    public static final int AVATAR_IMAGE_SIZE_LARGE = 128;
    public static final int AVATAR_IMAGE_SIZE_MEDIUM = 70;

    public final static int IMAGE_QUALITY = 80;
    public final static int IMAGE_WIDTH = 64;
    public final static int IMAGE_HEIGHT = 64;
    public static final float ICON_TRANSPARENCY = 0.3f;
    public static final int REQUEST_EDIT_ITEM = 301;
}
