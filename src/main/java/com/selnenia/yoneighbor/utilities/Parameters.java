/*
 * Gathers the app's shared constants as fields of an interface, which Java makes implicitly
 * public, static and final, so any class can read them as Parameters.NAME. String values serve as
 * keys, such as the POST parameter names, and as screen titles. Int values serve as codes for
 * statuses, positions and view types. Nothing is computed at run time, and int and String
 * constants are inlined into the classes that use them, so changing a value means recompiling
 * those classes too.
 */
package com.selnenia.yoneighbor.utilities;

public interface Parameters {
    /**
     * Four distinct outcome codes, 0 to 3; an int outside that range equals none of them, so it
     * falls to a switch's default branch.
     */
    interface CheckVersionType {
        int MUST_UPDATE_CANNOT_PROCEED = 0;
        int UP_TO_DATE = 1;
        int HAVE_UPDATE_CAN_PROCEED = 2;
        int BLOCKED = 3;
    }

    // app specific
    String TOKEN_VALUE = "YOUR_API_TOKEN";
    int MESSAGE_LIMIT = 1000;
    String MIN_DISTANCE = "minimumDistance";
    String MAX_DISTANCE = "maximumDistance";
    String FILTER_TYPE = "filterType";

    /**
     * Day first, then month and four-digit year; HH is the hour on a 24-hour clock, so afternoon
     * hours read 13 to 23 rather than 1 to 11.
     */
    String DATE_FORMAT = "dd-MM-yyyy HH:mm";
    /**
     * Same fields as DATE_FORMAT but year first; because every field has a fixed width, strings in
     * this pattern sort alphabetically in time order.
     */
    String DATE_FORMAT_EXTEND = "yyyy-MM-dd HH:mm";
    /**
     * These two booleans are only named forms of true and false, so passing either one is the same
     * as passing the literal.
     */
    boolean FROM_EXTEND = true;
    boolean NOT_FROM_EXTEND = false;
    String FROM_SIGN_IN = "SIGN_IN";
    String FRAGMENT_NAME = "FRAGMENT_NAME";
    //POST PARAMS
    String TOKEN = "token";
    String CODE = "code";
    String USERNAME = "userName";
    /**
     * Differs from USERNAME only in letter case; string keys compare case-sensitively, so the two
     * name different keys.
     */
    String USERNAME_LOWER = "username";
    String PASSWORD = "password";
    String OLD_PASSWORD = "oldPassword";
    String NEW_PASSWORD = "newPassword";
    String SEARCH_STRING = "searchString";
    String EMAIL = "email";
    String LATITUDE = "latitude";
    /**
     * NUMBER_PER_PAGE is the key and NUMBER_PER_PAGE_VALUE the value sent with it; PAGE_LIMIT
     * below also holds 10 but is a separate constant, so changing one leaves the other as it is.
     */
    String NUMBER_PER_PAGE = "numberperpage";
    int NUMBER_PER_PAGE_VALUE = 10;
    String PAGE_NUMBER = "pageNumber";
    String USER_ID = "userId";
    String USER_ID_MESSAGE = "userId_message";
    String ITEM_ID = "ItemId";
    int PAGE_LIMIT = 10;
    String LONGITUDE = "longitude";
    String CURRENT_LATITUDE = "currentLatitude";
    String CURRENT_LONGITUDE = "currentLongitude";
    String PUSH_REGISTER_ID = "pushRegId";
    String REGISTERED_PUSH_WITH_SERVER = "pushRegistered";
    String PLATFORM = "platform";
    int PLATFORM_ANDROID = 2;
    String VERSION = "version";
    String REPORT_USER = "reportUser";
    int REPORT_USER_ENUM = 1;
    String RATING = "rating";
    String COMMENT = "comment";
    int MAX_LENGTH = 20;
    String ITEM_TYPE = "itemType";
    String ITEM_STATUS = "itemStatus";
    String TITLE = "title";
    String DESCRIPTION = "description";
    String MOBILE_NUMBER = "mobileNumber";
    String ADDRESS = "address";
    String PLACE_ID = "PlaceId";
    /**
     * Spelled differently from PLACE_ID (PlaceId versus placeID), so each one matches only its own
     * exact key.
     */
    String PLACE_ID_NEW = "placeID";
    String COUNTRY_ID = "countryID";
    int COUNTRY_ID_UAE = 4;
    String CURRENCY_ID = "CurrencyID";
    String AVAILABILITY = "availability";
    String PRICE = "price";
    String SELECTED_PRICE_PER = "priceType";
    String DEPOSIT_AMOUNT = "depositAmount";
    String HAS_DEPOSIT = "HasDeposit";
    String STARTING_DATE = "startingDate";
    String ENDING_DATE = "endingDate";
    String REQUEST_ID = "requestId";
    String NOTIFICATION_ID_STRING = "notificationId";
    String CONVERSATION_ID = "conversationId";
    String SOMEONE_SENT_A_MESSAGE = "someoneSentAMessage";
    String COMMENTED_ON_LISTING = "commentedOnListing";
    String IS_LIKED = "isLiked";
    String BULK_NOTIFICATIONS = "bulkNotifications";
    String CAN_RATE_APP = "canRateApp";
    String ADMIN_APPROVES_ITEM = "adminApprovesItem";
    String ACTION = "action";
    String MOBILE_ONLY = "mobile";
    String USER_TOKEN = "userToken";
    /**
     * Differs from USER_TOKEN only in the capital U, so each one matches only its own exact key.
     */
    String USER_TOKEN_CAPITAL_U = "UserToken";
    String SUBCATEGORY_ID = "subcategoryId";
    String SUBCATEGORY_IDS = "subcategoryIds";
    String IMAGES = "images";
    String COMMENT_ID = "commentId";
    /**
     * NOTIFICATION_ID is the plain key id, while NOTIFICATION_ID_ALT repeats the text of
     * NOTIFICATION_ID_STRING, so those last two are interchangeable.
     */
    String NOTIFICATION_ID = "id";
    String NOTIFICATION_ID_ALT = "notificationId";
    String LOGGED_IN_USER_TOKEN = "loggedInUserToken";

    /**
     * View-type codes 0 and 1; ME and HIM below use the same pair of values.
     */
    int HIS_VIEW_HOLDER = 0;
    int MY_VIEW_HOLDER = 1;
    String HISTORY_LIST = "HISTORY_LIST";
    String LIKE_ITEM_ID = "itemId";
    String USER_IMAGE_URL = "USER_IMAGE";
    int ME = 0;
    int HIM = 1;
    String SET_LIMIT_MESSAGES = "SetLimitMsgs";
    String LAST_MESSAGE_ID = "LastMessageId";
    String IMAGE_URL = "ImageUrl";
    String PUSH_SCREEN = "PUSH_SCREEN";
    String VERIFICATION_CODE = "VerificationCode";
    String IS_VERIFIED = "ISVerified";
    String PROFILE_FRAGMENT = "PROFILE";
    int DELIVERED = 1;
    int FAILED_TO_DELIVER = 0;
    int FROM = 1;
    int TILL = 0;
    int LIKE = 1;
    int UNLIKE = 0;
    String EMPTY_STRING = "";
    String EMPTY_SPACE = " ";
    /**
     * Holds 13, the same value as ITEM_NOT_AVAILABLE, so a status check with either name matches
     * the same code.
     */
    int STATUS_ITEM_NOT_AVAILABLE = 13;
    String APPLICATION_JSON = "application/json";
    String CONTENT_TYPE = "Content-Type";
    int ITEM_NOT_AVAILABLE_FOR_RENT = 0;
    int ITEM_AVAILABLE_FOR_RENT = 1;
    String POSITION = "POSITION";
    int ITEM_AWAITING_VALIDATION = 1;
    String DISPLAY = "DISPLAY";
    String TYPE = "type";
    int NEXT_MESSAGE = 1;
    String NEXT_OR_PREVIOUS_MESSAGE = "NextOrPreviousMsg";
    /**
     * Positions run from 0 to 11 with no gaps, in the order listed.
     */
    int POSITION_HOME = 0;
    int POSITION_RENT_OUT = 1;
    int POSITION_MY_ITEMS = 2;
    int POSITION_MY_FAVORITES = 3;
    int POSITION_MY_RENTALS = 4;
    int POSITION_SEARCH = 5;
    int POSITION_NOTIFICATIONS = 6;
    int POSITION_MESSAGES = 7;
    int POSITION_SPEAK = 8;
    int POSITION_SETTINGS = 9;
    int POSITION_TIPS = 10;
    int POSITION_TERMS = 11;
    /**
     * Six codes that cover 0 to 5 once each, with 4 listed last.
     */
    int EMPTY_CATEGORIES = 0;
    int EMPTY_MY_ITEMS = 1;
    int EMPTY_MY_FAVORITES = 2;
    int EMPTY_MY_RENTALS = 3;
    int EMPTY_SEARCH = 5;
    int EMPTY_MY_ITEMS_FROM_MESSAGES = 4;
    String FIRST_TIME = "FIRST_TIME";
    String USER_TOKEN_SHARED = "USER_TOKEN";
    String USER_USERNAME = "USER_USERNAME";
    String MESSAGE = "Message";
    String SESSION_LIST_ID = "sessionListId";
    String USER_PROFILE = "USER_PROFILE";
    int PER_DAY = 1;
    int PER_HOUR = 2;
    String ORIGIN = "ORIGIN";
    String USER_ID_FOR_MESSAGE = "USER_ID_FOR_MESSAGE";
    String TAKE_PHOTO = "TAKE_PHOTO";
    String RENT_OUT = "RENT_OUT";
    /**
     * Holds 62 characters: the ten digits, then the upper-case and lower-case ASCII letters, so an
     * index into it runs from 0 to 61.
     */
    String RANDOM = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    /**
     * Upper-case display text; FRAGMENT_RENT_OUT and FRAGMENT_RENT_OUT_PHOTO share the same text,
     * so an equals check cannot tell them apart.
     */
    String FRAGMENT_MAIN = "YO NEIGHBOR!";
    String FRAGMENT_EDIT_ITEMS = "EDIT ITEMS";
    String FRAGMENT_EDIT_ITEMS_DETAILS = "EDIT ITEM";
    String FRAGMENT_MY_ITEMS = "MY ITEMS";
    String FRAGMENT_EDIT_LOCATION = "EDIT LOCATION";
    String FRAGMENT_REQUEST_RENTEE = "FRAGMENT_REQUEST_RENTEE";
    String FRAGMENT_REQUEST_OWNER = "FRAGMENT_REQUEST_OWNER";
    String FRAGMENT_EXTEND_OWNER = "FRAGMENT_EXTEND_OWNER";
    String FRAGMENT_MESSAGES = "MESSAGES";
    String FRAGMENT_SINGLE_ITEM = "ITEM";
    String FRAGMENT_MY_FAVORITES = "MY FAVORITES";
    String FRAGMENT_MY_SINGLE_ITEM = "MY ITEM";
    String FRAGMENT_CHAT_MESSAGES = "CONVERSATIONS";
    String FRAGMENT_MY_RENTALS = "MY RENTALS";
    String FRAGMENT_SPEAK = "SPEAK TO YO NEIGHBOR!";
    String FRAGMENT_TIPS = "TIPS";
    String FRAGMENT_SEARCH = "SEARCH";
    String FRAGMENT_NOTIFICATIONS = "NOTIFICATIONS";
    String FRAGMENT_NOTIFICATION_SETTINGS = "NOTIFICATION SETTINGS";
    String FRAGMENT_TERMS_AND_CONDITIONS = "TERMS AND CONDITIONS";
    String FRAGMENT_SETTINGS = "SETTINGS";
    String FRAGMENT_RENT_OUT = "RENT OUT";
    String FRAGMENT_RENT_OUT_PHOTO = "RENT OUT";
    /**
     * The item status codes are not consecutive (3, 5, 11 to 15 and 28), so they cannot serve as
     * array indexes or be checked as one range.
     */
    int ITEM_AWAITING_PAYMENT = 11;
    int ITEM_PAID = 3;
    int ITEM_AVAILABLE = 12;
    int ITEM_REJECTED = 5;
    int ITEM_RENTED = 14;
    int ITEM_EXPIRED = 15;
    int ITEM_AWAITING_REAPPROVAL = 28;
    int ITEM_NOT_AVAILABLE = 13;
    /**
     * Holds 14, the same value as ITEM_RENTED.
     */
    int RENT_ITEM = 14;
    boolean SHOW_RENT_OUT = true;
    boolean DO_NOT_SHOW_RENT_OUT = false;
    String EXTEND = "EXTEND";
    boolean SHOW_REPORT_BTN = true;
    String CHANGE_STATUS = "CHANGE STATUS";
    boolean DO_NOT_SHOW_REPORT_BTN = false;
    boolean REPORTED = true;
}
