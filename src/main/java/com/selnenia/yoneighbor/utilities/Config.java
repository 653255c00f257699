/*
 * Holds the server base URLs and the endpoint paths used to build API requests. As interface
 * fields they are implicitly public, static and final, and can be read anywhere as Config.NAME.
 * Endpoint paths are relative and have no leading slash, while both base URLs end in one, so plain
 * string concatenation forms a full address.
 */
package com.selnenia.yoneighbor.utilities;

public interface Config {

    String APP_VERSION = "General/CheckAppVersion";

    String API_REGISTER_USER_WITH_PUSH_ID = "Notification/RegisterUserWithPushID";

    String API_UNREGISTER_USER_WITH_PUSH_ID = "Notification/UnRegisterUserForPush";

    //api base url
    String API_URL = "https://api.rental-app.example:444/api/";

    /**
     * Same host and port as API_URL but without the api/ segment, for paths served outside that
     * prefix.
     */
    String SECONDARY_API_URL = "https://api.rental-app.example:444/";

    //login and sign up
    String API_LOGIN = "SubscriberV2/LoginV2";

    String API_LOG_OUT = "SubscriberV2/Logout";

    String API_REFRESH_LOGIN = "SubscriberV2/RefreshLoginV2";

    String API_SIGN_UP = "Subscriber/SignUp";

    String API_GET_CONVERSATIONS = "message/GetConversations";

    String API_GET_OWNERS_ITEMS = "ItemV2/GetOwnersItemsV2";

    String API_GET_NOTIFICATION_MESSAGE = "Notification/GetNotificationMessage";

    String API_REMOVE_NOTIFICATION_MESSAGE = "Notification/RemoveNotificationMessage";

    String API_REPORT_USER = "Subscriber/ReportUser";

    //message
    String API_GET_MESSAGE = "message/GetMessage";

    String API_SEND_MESSAGE = "message/SendMessage";

    String API_REMOVE_CONVERSATION = "message/RemoveConversation";

    //sms verification
    String API_SEND_VERIFICATION = "SubscriberV2/SendVerificationCode";

    String API_VERIFY_CODE = "SubscriberV2/VerifySMSCode";

    String API_GET_USER_PROFILE = "Subscriber/GetUserProfile";

    /**
     * The V2 and non-V2 profile constants point to different controllers (SubscriberV2 versus
     * Subscriber), so the constant a request uses selects the server endpoint.
     */
    String API_GET_USER_PROFILE_V2 = "SubscriberV2/GetUserProfile";

    /**
     * Ends in .ashx, the ASP.NET generic-handler extension, unlike the controller-style paths
     * around it; the update-item and edit-profile paths do the same.
     */
    String API_INSERT_ITEM = "Item/InsertItemV2.ashx";

    String API_UPDATE_ITEM = "Item/UpdateItem.ashx";

    String API_RATE_USER = "SubscriberV2/RateUser";

    String API_GET_ITEM_BY_ITEM_ID_V2 = "ItemV2/GetItemByItemIdV2";

    String API_EDIT_USER_PROFILE = "Profile/UpdateProfile.ashx";

    String API_CHANGE_PASSWORD = "Subscriber/ChangePassword";

    String API_FORGOT_PASSWORD = "Subscriber/ForgetPasswordCode";

    String API_FORGOT_PASSWORD_CODE = "Subscriber/ConfirmForgotPassword";

    String API_RESEND_VERIFICATION = "Subscriber/ResendEmailVerfication";

    String API_GET_ITEM_BY_ITEM_ID = "Item/GetItemByItemId";

    /**
     * Shares the path Item/RateAnItem with API_RATE_ITEM, so both constants reach the same
     * endpoint.
     */
    String API_ADD_COMMENT = "Item/RateAnItem";

    String API_DELETE_COMMENT = "Comment/DeleteCommentToItem";

    String API_EDIT_COMMENT = "Comment/EditCommentToItem";

    String API_ADD_TO_FAVORITES = "Item/AddItemToFavotire";

    String API_GET_FAVORITE_ITEMS = "Item/GetItemsFavorites";

    String API_REMOVE_FROM_FAVORITES = "Item/RemoveFromFavorites";

    String API_GET_ITEMS_BY_SUBCATEGORY_ID = "Item/GetItemsBySubCategoryId";

    String API_GET_ITEMS_BY_SUBCATEGORY_ID_V2 = "ItemV2/GetItemsBySubCategoryIdV2";

    String API_GET_ITEM_BY_SEARCH_NAME = "item/GetItemBySearchName";

    String API_GET_ITEM_BY_SEARCH_NAME_V2 = "ItemV2/GetItemBySearchNameV2";

    String API_LIKE = "Item/LikeAnItem";

    String API_SET_ITEM_AVAILABILITY = "Item/SetItemAvailability";

    String API_SET_ITEM_STATUS = "Item/SetItemAsStatus";

    String API_GET_CURRENCY = "Currency/GetCurreny";

    String API_GET_NOTIFICATION_SETTINGS = "Notification/GetNotificationSettings";

    String API_CHANGE_NOTIFICATION_SETTINGS = "Notification/ChangeNotificationSettings";

    String API_GET_RENTALS = "Item/GetMyRentedItems";

    String API_CONFIRM_REJECT_RENT = "Item/ConfirmRent";

    String API_RATE_ITEM = "Item/RateAnItem";

    String API_DELETE_ITEM = "Item/DeleteItem";

    String API_CANCEL_BOOKING = "Item/CancelBooking";

    /**
     * The Rent endpoints pair owner and rentee actions for each step: create, reject and accept,
     * plus owner extend and rentee ignore.
     */
    String API_RENTEE_CREATE_REQUEST = "Rent/RenteeCreateRequest";

    String API_OWNER_CREATE_REQUEST = "Rent/OwnerCreateRequest";

    String API_OWNER_REJECT_RESPONSE = "Rent/OwnerRejectRequest";

    String API_RENTEE_IGNORE_RESPONSE = "Rent/RenteeIgnoreRequest";

    String API_OWNER_ACCEPT_RESPONSE = "Rent/OwnerAcceptRequest";

    String API_RENTEE_REJECT_RESPONSE = "Rent/RenteeRejectRequest";

    String API_RENTEE_ACCEPT_RESPONSE = "Rent/RenteeAcceptRequest";

    String API_OWNER_EXTEND_REQUEST = "Rent/OwnerExtendRequest";

    String API_SET_ITEM_AS_RETURNED = "item/SetItemAsReturned";

    String API_GET_CATEGORIES = "ItemV2/GetCategories";

    /**
     * A prefix ending in url=, so the document address appended to it becomes the query value read
     * by the embedded viewer.
     */
    String PDF_URL = "http://docs.google.com/gview?embedded=true&url=";
}
