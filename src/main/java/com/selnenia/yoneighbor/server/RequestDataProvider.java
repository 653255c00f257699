/*
 * Builds the request descriptions for the app's server endpoints without sending any of them. Each
 * public method gathers its arguments, the fixed API token and, where the endpoint needs it, the
 * user token and stored location, then returns a URL paired with a body. Most methods serialize a
 * JSONObject into a StringEntity and wrap it in a RequestModel. The rest fill a RequestParams,
 * either with plain values or with files for multipart uploads, and wrap it in a GetRequestModel.
 * The user token is read from SecurePreferences once, when the instance is built, and every
 * user-scoped method reuses that one value.
 */
package com.selnenia.yoneighbor.server;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.selnenia.yoneighbor.local.SecurePreferences;
import com.selnenia.yoneighbor.models.Image;
import com.selnenia.yoneighbor.utilities.AdjustHelper;
import com.selnenia.yoneighbor.utilities.Parameters;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method only reads state and returns a new object; none sends a request or writes
 * preferences, so the methods can be called in any order and repeated freely.
 */
public class RequestDataProvider {

    /**
     * Kept beyond construction because later calls use it for preference lookups (location,
     * address, user id) and for the package manager query in checkAppVersion.
     */
    protected Context mContext;
    /**
     * Snapshot of the stored user token taken in the constructor. If the token changes in
     * preferences later, for example after a login, this instance keeps sending the old value, so
     * build a new provider to pick up the new token.
     */
    private String USER_TOKEN;

    /**
     * Reads the token once here. If no token is stored, user-scoped requests send whatever
     * SecurePreferences returns for an absent key.
     */
    public RequestDataProvider(Context context) {
        mContext = context;
        USER_TOKEN = SecurePreferences.getInstance(mContext).getString("USER_TOKEN");
    }

    /**
     * Fires the sign-up tracking event first, so the event is recorded even if building the body
     * then throws. The body carries the account, contact and location fields but no user token.
     */
    public RequestModel signUp(String username, String email, String password, String mobile, int countryID,
                               String longitude, String latitude, String placeID, String address)
            throws JSONException, UnsupportedEncodingException {

        // Track event
        AdjustHelper.trackEvent("ADJUST_SIGN_UP_EVENT_TOKEN");

        JSONObject jsonParams = new JSONObject();
        jsonParams.put("token", "YOUR_API_TOKEN");
        // JSONObject.put with a null value removes the key, so a null argument is left out of the
        // body instead of being sent as JSON null.
        jsonParams.put("userName", username);
        jsonParams.put("email", email);
        jsonParams.put("password", password);
        jsonParams.put("mobile", mobile);
        // countryID goes in as a JSON number while the coordinates stay strings as passed, for
        // example countryID 5 and latitude "31.9" give "countryID":5,"latitude":"31.9".
        jsonParams.put("countryID", countryID);
        jsonParams.put("longitude", longitude);
        jsonParams.put("latitude", latitude);
        // The key is spelled PlaceId with this casing, as in insertItem, while updateItem and
        // editUserProfile send placeID. Keys are sent exactly as written, so changing the case
        // changes what the endpoint receives.
        jsonParams.put("PlaceId", placeID);
        jsonParams.put("address", address);

        // ContentType.APPLICATION_JSON marks the entity as application/json with UTF-8, so
        // non-ASCII names and addresses are encoded as UTF-8 bytes.
        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);
        String url = "https://api.rental-app.example:444/api/Subscriber/SignUp";
        return new RequestModel(url, entity);
    }

    /**
     * Puts the fixed token and the stored user token into RequestParams instead of a JSON body.
     * Callers must still handle the declared checked exceptions, even though this body builds no
     * JSON.
     */
    public GetRequestModel refreshLogin() throws JSONException, UnsupportedEncodingException {
        RequestParams params = new RequestParams();
        // RequestParams.add appends a value under the key instead of replacing one, which matters
        // only if the same key is added twice.
        params.add("token", "YOUR_API_TOKEN");
        params.add("userToken", USER_TOKEN);

        String url = "https://api.rental-app.example:444/api/SubscriberV2/RefreshLoginV2";
        return new GetRequestModel(url, params);
    }

    /**
     * Only the email and password go with the API token. No user token is involved, because this
     * call is what obtains one.
     */
    public RequestModel login(String email, String password)
            throws JSONException, UnsupportedEncodingException {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("token", "YOUR_API_TOKEN");
        jsonParams.put("email", email);
        jsonParams.put("password", password);
        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);

        String url = "https://api.rental-app.example:444/api/SubscriberV2/LoginV2";
        return new RequestModel(url, entity);
    }


    /**
     * Sends both passwords alongside the stored user token, so the request applies to whichever
     * account that token belongs to.
     */
    public RequestModel changePassword(String oldPassword, String newPassword) throws JSONException, UnsupportedEncodingException {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("token", "YOUR_API_TOKEN");
        jsonParams.put("userToken", USER_TOKEN);
        jsonParams.put("oldPassword", oldPassword);
        jsonParams.put("newPassword", newPassword);

        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);
        String url = "https://api.rental-app.example:444/api/Subscriber/ChangePassword";
        return new RequestModel(url, entity);
    }

    /**
     * Needs only the email and the API token, so it can be built when no user is logged in.
     */
    public RequestModel forgotPassword(String email) throws JSONException, UnsupportedEncodingException {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("token", "YOUR_API_TOKEN");
        jsonParams.put("email", email);
        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);

        String url = "https://api.rental-app.example:444/api/Subscriber/ForgetPasswordCode";
        return new RequestModel(url, entity);
    }

    /**
     * The code is forwarded as a string exactly as given, so leading zeros in it are kept in the
     * body.
     */
    public RequestModel forgotPasswordCode(String code, String newPassword) throws JSONException, UnsupportedEncodingException {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("token", "YOUR_API_TOKEN");
        jsonParams.put("code", code);
        jsonParams.put("newPassword", newPassword);
        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);

        String url = "https://api.rental-app.example:444/api/Subscriber/ConfirmForgotPassword";
        return new RequestModel(url, entity);
    }

    /**
     * Fires the report tracking event before building the body.
     */
    public RequestModel reportUser(int itemid, int userId, int Action, int notificationId) throws JSONException, UnsupportedEncodingException {

        // Track event
        AdjustHelper.trackEvent("ADJUST_REPORT_USER_EVENT_TOKEN");

        JSONObject jsonParams = new JSONObject();
        jsonParams.put("token", "YOUR_API_TOKEN");
        jsonParams.put("userToken", USER_TOKEN);
        // userId and itemId go in as JSON strings while reportUser and notificationId stay
        // numbers, for example userId 42, itemid 7 and Action 1 give
        // "userId":"42","itemId":"7","reportUser":1.
        jsonParams.put("userId", String.valueOf(userId));
        jsonParams.put("itemId", String.valueOf(itemid));
        jsonParams.put("reportUser", Action);
        jsonParams.put("notificationId", notificationId);

        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);
        String url = "https://api.rental-app.example:444/api/Subscriber/ReportUser";
        return new RequestModel(url, entity);
    }

    public RequestModel deleteItem(int itemID) throws JSONException, UnsupportedEncodingException {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("token", "YOUR_API_TOKEN");
        jsonParams.put("userToken", USER_TOKEN);
        jsonParams.put("ItemId", itemID);

        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);
        String url = "https://api.rental-app.example:444/api/Item/DeleteItem";
        return new RequestModel(url, entity);
    }

    /**
     * Carries only the two tokens, so the list returned depends only on the stored user token.
     */
    public RequestModel getFavoriteItems() throws JSONException, UnsupportedEncodingException {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("token", "YOUR_API_TOKEN");
        jsonParams.put("userToken", USER_TOKEN);

        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);
        String url = "https://api.rental-app.example:444/api/Item/GetItemsFavorites";
        return new RequestModel(url, entity);
    }

    /**
     * Like getFavoriteItems, this body holds just the two tokens and targets the rented-items
     * endpoint.
     */
    public RequestModel getRentals() throws JSONException, UnsupportedEncodingException {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("token", "YOUR_API_TOKEN");
        jsonParams.put("userToken", USER_TOKEN);

        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);
        String url = "https://api.rental-app.example:444/api/Item/GetMyRentedItems";
        return new RequestModel(url, entity);
    }

    /**
     * Same body shape as removeFromFavorites: the two tokens plus the numeric ItemId. The endpoint
     * path alone tells the two requests apart.
     */
    public RequestModel addToFavorites(int itemID) throws JSONException, UnsupportedEncodingException {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("token", "YOUR_API_TOKEN");
        jsonParams.put("userToken", USER_TOKEN);

        jsonParams.put("ItemId", itemID);

        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);
        String url = "https://api.rental-app.example:444/api/Item/AddItemToFavotire";
        return new RequestModel(url, entity);
    }

    /**
     * Mirror of addToFavorites with a different path; the body is identical for the same itemID.
     */
    public RequestModel removeFromFavorites(int itemID) throws JSONException, UnsupportedEncodingException {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("token", "YOUR_API_TOKEN");
        jsonParams.put("userToken", USER_TOKEN);

        jsonParams.put("ItemId", itemID);

        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);
        String url = "https://api.rental-app.example:444/api/Item/RemoveFromFavorites";
        return new RequestModel(url, entity);
    }

    /**
     * The rating goes in as a JSON double. JSONObject.put rejects NaN and infinite doubles with a
     * JSONException, which this method passes on to the caller.
     */
    public RequestModel rateItem(int itemID, double rating) throws JSONException, UnsupportedEncodingException {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("token", "YOUR_API_TOKEN");
        jsonParams.put("userToken", USER_TOKEN);

        jsonParams.put("ItemId", itemID);
        jsonParams.put("rating", rating);

        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);
        String url = "https://api.rental-app.example:444/api/Item/RateAnItem";
        return new RequestModel(url, entity);
    }

    /**
     * The token key here is UserToken with a capital U. itemId stays a number while userId,
     * itemStatus and notificationId are turned into strings by the "" + prefix, for example userID
     * 42 and itemStatus 3 give "userId":"42","itemStatus":"3".
     */
    public RequestModel setItemStatus(int itemID, int userID, int itemStatus, String startingDate, String endingDate, int notificationId) throws JSONException, UnsupportedEncodingException {

        JSONObject jsonParams = new JSONObject();
        jsonParams.put("token", "YOUR_API_TOKEN");
        jsonParams.put("UserToken", USER_TOKEN);
        jsonParams.put("itemId", itemID);
        jsonParams.put("userId", "" + userID);
        // The date strings are forwarded untouched; no format or ordering between startingDate and
        // endingDate is checked here.
        jsonParams.put("itemStatus", "" + itemStatus);
        jsonParams.put("startingDate", startingDate);
        jsonParams.put("endingDate", endingDate);
        jsonParams.put("notificationId", "" + notificationId);
        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);
        String url = "https://api.rental-app.example:444/api/Item/SetItemAsStatus";
        return new RequestModel(url, entity);
    }

    /**
     * Like setItemStatus, this uses the UserToken key and sends action and notificationId as
     * strings while itemId stays numeric.
     */
    public RequestModel setItemAcceptedRejected(int itemID, int action, int notificationId) throws JSONException, UnsupportedEncodingException {

        JSONObject jsonParams = new JSONObject();
        jsonParams.put("token", "YOUR_API_TOKEN");
        jsonParams.put("UserToken", USER_TOKEN);
        jsonParams.put("itemId", itemID);
        jsonParams.put("action", "" + action);
        jsonParams.put("notificationId", "" + notificationId);
        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);
        String url = "https://api.rental-app.example:444/api/Item/ConfirmRent";
        return new RequestModel(url, entity);
    }

    /**
     * userID is sent as the string given; a null userID drops the key entirely, because
     * JSONObject.put removes null values.
     */
    public RequestModel getOwnersItems(String userID) throws JSONException, UnsupportedEncodingException {

        JSONObject jsonParams = new JSONObject();
        jsonParams.put("token", "YOUR_API_TOKEN");
        jsonParams.put("userToken", USER_TOKEN);
        jsonParams.put("userId", userID);
        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);

        String url = "https://api.rental-app.example:444/api/ItemV2/GetOwnersItemsV2";
        return new RequestModel(url, entity);
    }

    /**
     * The float rating is widened to double for JSONObject.put, so a value such as 0.1f is written
     * as 0.10000000149011612, while 3.5f stays 3.5.
     */
    public RequestModel addComment(int itemID, String comment, float rating) throws JSONException, UnsupportedEncodingException {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("token", "YOUR_API_TOKEN");
        jsonParams.put("userToken", USER_TOKEN);
        jsonParams.put("itemId", itemID);
        jsonParams.put("comment", comment);
        jsonParams.put("rating", rating);
        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);

        String url = "https://api.rental-app.example:444/api/Item/RateAnItem";
        return new RequestModel(url, entity);
    }

    /**
     * Identifies the comment by both the item id and the comment id; both go in as JSON numbers.
     */
    public RequestModel editComment(int itemID, int commentID, String comment) throws JSONException, UnsupportedEncodingException {

        JSONObject jsonParams = new JSONObject();
        jsonParams.put("token", "YOUR_API_TOKEN");
        jsonParams.put("userToken", USER_TOKEN);
        jsonParams.put("ItemId", itemID);
        jsonParams.put("commentId", commentID);
        jsonParams.put("comment", comment);
        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);
        String url = "https://api.rental-app.example:444/api/Comment/EditCommentToItem";
        return new RequestModel(url, entity);
    }

    /**
     * Same identifying pair as editComment, without the comment text.
     */
    public RequestModel deleteComment(int itemID, int commentID) throws JSONException, UnsupportedEncodingException {

        JSONObject jsonParams = new JSONObject();
        jsonParams.put("token", "YOUR_API_TOKEN");
        jsonParams.put("userToken", USER_TOKEN);
        jsonParams.put("ItemId", itemID);
        jsonParams.put("commentId", commentID);

        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);
        String url = "https://api.rental-app.example:444/api/Comment/DeleteCommentToItem";
        return new RequestModel(url, entity);
    }

    /**
     * The userID argument is sent under the conversationId key, and itemId is sent as the string
     * given.
     */
    public RequestModel getMessage(String userID, String lastMsgID, int setLimitMsg, int nextOrPreviousMsg, String itemId) throws JSONException, UnsupportedEncodingException {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("token", "YOUR_API_TOKEN");
        jsonParams.put("userToken", USER_TOKEN);
        jsonParams.put("itemId", itemId);
        jsonParams.put("conversationId", userID);
        // TextUtils.isEmpty is true for null or "", so the JSON type of LastMessageId varies: "55"
        // is sent as the string "55", while null or "" is sent as the number 0.
        if (!TextUtils.isEmpty(lastMsgID)) {
            jsonParams.put("LastMessageId", lastMsgID);
        } else {
            jsonParams.put("LastMessageId", 0);
        }

        // The page size and the direction flag are forwarded as given; no range or allowed-value
        // check happens here.
        jsonParams.put("SetLimitMsgs", setLimitMsg);
        jsonParams.put("NextOrPreviousMsg", nextOrPreviousMsg);

        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);
        String url = "https://api.rental-app.example:444/api/message/GetMessage";
        return new RequestModel(url, entity);
    }

    /**
     * Message text is sent under the capitalized Message key; the JSON serialization escapes
     * quotes and newlines in it.
     */
    public RequestModel sendMessage(String userID, String message) throws JSONException, UnsupportedEncodingException {

        JSONObject jsonParams = new JSONObject();
        jsonParams.put("token", "YOUR_API_TOKEN");
        jsonParams.put("userToken", USER_TOKEN);
        jsonParams.put("userId", userID);
        jsonParams.put("Message", message);
        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);
        String url = "https://api.rental-app.example:444/api/message/SendMessage";
        return new RequestModel(url, entity);
    }

    /**
     * Only the two tokens, so the result depends entirely on the stored user token.
     */
    public RequestModel getNotificationMessage() throws JSONException, UnsupportedEncodingException {

        JSONObject jsonParams = new JSONObject();
        jsonParams.put("token", "YOUR_API_TOKEN");
        jsonParams.put("userToken", USER_TOKEN);
        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);
        String url = "https://api.rental-app.example:444/api/Notification/GetNotificationMessage";
        return new RequestModel(url, entity);
    }

    /**
     * The notification is identified by the plain id key, sent as a JSON number.
     */
    public RequestModel removeNotificationMessage(int notificationID) throws JSONException, UnsupportedEncodingException {

        JSONObject jsonParams = new JSONObject();
        jsonParams.put("token", "YOUR_API_TOKEN");
        jsonParams.put("userToken", USER_TOKEN);
        jsonParams.put("id", notificationID);
        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);
        String url = "https://api.rental-app.example:444/api/Notification/RemoveNotificationMessage";
        return new RequestModel(url, entity);
    }

    /**
     * Same body as getNotificationMessage, sent to the settings endpoint.
     */
    public RequestModel getNotificationSettings() throws JSONException, UnsupportedEncodingException {

        JSONObject jsonParams = new JSONObject();
        jsonParams.put("token", "YOUR_API_TOKEN");
        jsonParams.put("userToken", USER_TOKEN);
        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);
        String url = "https://api.rental-app.example:444/api/Notification/GetNotificationSettings";
        return new RequestModel(url, entity);
    }

    /**
     * Uses RequestParams.put, which replaces any earlier value under the same key, unlike the add
     * calls in refreshLogin. With a single value per key, the two behave the same.
     */
    public GetRequestModel getConversations() throws JSONException, UnsupportedEncodingException {

        RequestParams params = new RequestParams();
        params.put("token", "YOUR_API_TOKEN");
        params.put("userToken", USER_TOKEN);
        String url = "https://api.rental-app.example:444/api/message/GetConversations";
        return new GetRequestModel(url, params);
    }

    /**
     * Every value, including the user token under UserToken, is concatenated straight into the
     * URL. The RequestParams passed along stays empty.
     */
    public GetRequestModel removeConversation(String sessionListId) throws JSONException, UnsupportedEncodingException {

        RequestParams params = new RequestParams();
        String url = "https://api.rental-app.example:444/api/message/RemoveConversation?token=YOUR_API_TOKEN&UserToken="
                + USER_TOKEN + "&sessionListId=" + sessionListId;
        return new GetRequestModel(url, params);
    }

    /**
     * Each flag is sent as the int given; nothing here restricts the values to 0 or 1.
     */
    public RequestModel changeNotificationSettings(int commentedOnListing, int someoneSentAMessage, int adminApprovesItem, int bulkNotifications) throws JSONException, UnsupportedEncodingException {

        JSONObject jsonParams = new JSONObject();
        jsonParams.put("token", "YOUR_API_TOKEN");
        jsonParams.put("userToken", USER_TOKEN);
        jsonParams.put("commentedOnListing", commentedOnListing);
        jsonParams.put("someoneSentAMessage", someoneSentAMessage);
        jsonParams.put("adminApprovesItem", adminApprovesItem);
        jsonParams.put("bulkNotifications", bulkNotifications);
        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);
        String url = "https://api.rental-app.example:444/api/Notification/ChangeNotificationSettings";
        return new RequestModel(url, entity);
    }

    /**
     * Pairs the push registration id with the stored user token.
     */
    public RequestModel registerUserWithPushID(String pushRegId) throws JSONException, UnsupportedEncodingException {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("token", "YOUR_API_TOKEN");
        jsonParams.put("userToken", USER_TOKEN);
        jsonParams.put("pushRegId", pushRegId);
        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);
        String url = "https://api.rental-app.example:444/api/Notification/RegisterUserWithPushID";
        return new RequestModel(url, entity);
    }

    /**
     * Identifies the user by the userId argument instead of the stored token; the body holds no
     * user token.
     */
    public RequestModel unRegisterUserWithPushID(String pushRegId, String userId) throws JSONException, UnsupportedEncodingException {

        JSONObject jsonParams = new JSONObject();
        jsonParams.put("token", "YOUR_API_TOKEN");
        jsonParams.put("userId", userId);
        jsonParams.put("pushRegId", pushRegId);

        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);
        String url = "https://api.rental-app.example:444/api/Notification/UnRegisterUserForPush";
        return new RequestModel(url, entity);
    }

    /**
     * Needs no user token, so it can be built before login.
     */
    public GetRequestModel getCategories() {
        RequestParams params = new RequestParams();
        params.add("token", "YOUR_API_TOKEN");

        String url = "https://api.rental-app.example:444/api/ItemV2/GetCategories";
        return new GetRequestModel(url, params);
    }

    /**
     * The current location defaults to "" and is replaced only when the preference key exists. The
     * "" + itemID turns the int into the string RequestParams.add expects.
     */
    public GetRequestModel getItemByItemID(int itemID) {

        String currentLatitude = "";
        String currentLongitude = "";

        // The containsKey guard means a missing key leaves "" rather than whatever getString
        // yields for an absent key. Each lookup calls SecurePreferences.getInstance again with the
        // same context.
        if (SecurePreferences.getInstance(mContext).containsKey("currentLatitude")) {
            currentLatitude = SecurePreferences.getInstance(mContext).getString("currentLatitude");
        }
        if (SecurePreferences.getInstance(mContext).containsKey("currentLongitude")) {
            currentLongitude = SecurePreferences.getInstance(mContext).getString("currentLongitude");
        }

        RequestParams params = new RequestParams();

        params.add("itemId", "" + itemID);
        params.add("userToken", USER_TOKEN);
        params.add("token", "YOUR_API_TOKEN");
        params.add("latitude", currentLatitude);
        params.add("longitude", currentLongitude);
        String url = "https://api.rental-app.example:444/api/Item/GetItemByItemId";
        return new GetRequestModel(url, params);
    }

    /**
     * Same parameters and location fallback as getItemByItemID, aimed at the V2 endpoint.
     */
    public GetRequestModel getItemByItemIDV2(int itemID) {

        String currentLatitude = "";
        String currentLongitude = "";

        if (SecurePreferences.getInstance(mContext).containsKey("currentLatitude")) {
            currentLatitude = SecurePreferences.getInstance(mContext).getString("currentLatitude");
        }
        if (SecurePreferences.getInstance(mContext).containsKey("currentLongitude")) {
            currentLongitude = SecurePreferences.getInstance(mContext).getString("currentLongitude");
        }

        RequestParams params = new RequestParams();

        params.add("itemId", "" + itemID);
        params.add("userToken", USER_TOKEN);
        params.add("token", "YOUR_API_TOKEN");
        params.add("latitude", currentLatitude);
        params.add("longitude", currentLongitude);
        String url = "https://api.rental-app.example:444/api/ItemV2/GetItemByItemIdV2";
        return new GetRequestModel(url, params);
    }

    /**
     * Declares only JSONException because the ContentType overload of StringEntity throws no
     * checked encoding exception. itemId is sent as a string and isLiked as the int action.
     */
    public RequestModel likeOrUnLike(int itemID, int action) throws JSONException {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("itemId", "" + itemID);
        jsonParams.put("isLiked", action);
        jsonParams.put("userToken", USER_TOKEN);
        jsonParams.put("token", "YOUR_API_TOKEN");

        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);
        String url = "https://api.rental-app.example:444/api/Item/LikeAnItem";
        return new RequestModel(url, entity);
    }

    /**
     * itemId and userId become strings through the "" + prefix, while notificationId stays
     * numeric.
     */
    public RequestModel setItemAsReturned(int itemID, int userId, int notificationId) throws JSONException {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("itemId", "" + itemID);
        jsonParams.put("userId", "" + userId);
        jsonParams.put("userToken", USER_TOKEN);
        jsonParams.put("token", "YOUR_API_TOKEN");
        jsonParams.put("notificationId", notificationId);

        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);
        String url = "https://api.rental-app.example:444/api/item/SetItemAsReturned";
        return new RequestModel(url, entity);
    }

    /**
     * Uses RequestParams.add, so each key receives exactly one value, taken from the branch below.
     */
    public GetRequestModel getUserProfile(int type, String userID) {

        RequestParams params = new RequestParams();
        // A type of 0 sends the stored token with an empty userId. Any other value sends an empty
        // token with the given userId, so the profile is chosen by id instead of by session.
        if (type == 0) { // Owner

            params.add("userToken", USER_TOKEN);
            params.add("userId", "");
        } else {
            params.add("userToken", "");
            params.add("userId", "" + userID);
        }

        params.add("token", "YOUR_API_TOKEN");
        String url = "https://api.rental-app.example:444/api/Subscriber/GetUserProfile";
        return new GetRequestModel(url, params);
    }

    /**
     * The logged-in user's token goes under loggedInUserToken, not userToken.
     */
    public RequestModel getUserProfile_V2(int type, String userID) throws JSONException, UnsupportedEncodingException {

        JSONObject jsonParams = new JSONObject();
        // userId is included only when non-empty. For userID "" or null, the body holds just
        // loggedInUserToken and token.
        if (!TextUtils.isEmpty(userID)) {
            jsonParams.put("userId", "" + userID);
        }
        jsonParams.put("loggedInUserToken", USER_TOKEN);
        jsonParams.put("token", "YOUR_API_TOKEN");

        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);
        String url = "https://api.rental-app.example:444/api/SubscriberV2/GetUserProfile";
        return new RequestModel(url, entity);
    }

    /**
     * Only the API token, so it can be built without a session.
     */
    public GetRequestModel getCurrency() {
        RequestParams params = new RequestParams();
        params.add("token", "YOUR_API_TOKEN");

        String url = "https://api.rental-app.example:444/api/Currency/GetCurreny";
        return new GetRequestModel(url, params);
    }

    /**
     * Builds a multipart upload: text fields and image files share one RequestParams, which is why
     * this returns a GetRequestModel rather than a JSON entity.
     */
    public GetRequestModel insertItem(String title, double price, String description, String address,
                                      ArrayList<String> subcategoryIDs, int currencyID, ArrayList<File> images,
                                      String placeID, String latitude, String longitude, int selectedPricePer,
                                      String depositAmount, boolean hasDeposit) throws JSONException, UnsupportedEncodingException {

        // The add-item tracking event fires before any parameter is built.
        AdjustHelper.trackEvent("ADJUST_ADD_ITEM_EVENT_TOKEN");

        String subcategories = "";
        // The list is copied into an array because RequestParams.put takes a File[] to attach
        // several files under one key.
        File myFiles[] = new File[images.size()];
        for (int i = 0; i < images.size(); i++)
            myFiles[i] = images.get(i);

        RequestParams params = new RequestParams();
        params.put("token", "YOUR_API_TOKEN");
        params.put("userToken", USER_TOKEN);
        params.put("title", title);
        // price is passed as a double; RequestParams stores it as its string form, for example
        // 12.5 becomes "12.5".
        params.put("price", price);
        params.put("description", description);
        // The address value comes from the stored preferences.
        params.put("address", SecurePreferences.getInstance(mContext).getString("address"));
        params.put("CurrencyID", currencyID);
        params.put("priceType", selectedPricePer);
        params.put("depositAmount", depositAmount);
        // depositAmount is forwarded as the given string, and hasDeposit as a boolean,
        // independently of each other.
        params.put("HasDeposit", hasDeposit);
        // Place id and coordinates come from the arguments, or from the stored preferences where
        // an argument is empty
        if (TextUtils.isEmpty(placeID)) {
            placeID = SecurePreferences.getInstance(mContext).getString("PlaceId");
        }
        params.put("PlaceId", placeID);
        if (TextUtils.isEmpty(latitude)) {
            latitude = SecurePreferences.getInstance(mContext).getString("latitude");
        }
        params.put("latitude", latitude);
        if (TextUtils.isEmpty(longitude)) {
            longitude = SecurePreferences.getInstance(mContext).getString("longitude");
        }
        params.put("longitude", longitude);

        // Joins the ids with commas and no trailing comma, for example ["3","7","9"] gives
        // "3,7,9". An empty list gives "".
        for (int i = 0; i < subcategoryIDs.size(); i++) {
            if (i < subcategoryIDs.size() - 1) {
                subcategories += subcategoryIDs.get(i);
                subcategories += ",";
            } else {
                subcategories += subcategoryIDs.get(i);
            }
        }
        params.put("subcategoryIds", subcategories);

        // Images are attached only when the list has at least one file.
        if (images != null && !images.isEmpty()) {
            try {
                params.put("images", myFiles);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        // This endpoint is an .ashx handler rather than an /api route, matching the multipart body
        // built above.
        String url = "https://api.rental-app.example:444/Item/InsertItemV2.ashx";
        return new GetRequestModel(url, params);
    }

    /**
     * Needs no user token; the account is identified by the email alone.
     */
    public GetRequestModel resendVerification(String email) throws JSONException, UnsupportedEncodingException {
        RequestParams requestParams = new RequestParams();
        requestParams.put("email", email);
        requestParams.put("token", "YOUR_API_TOKEN");
        String url = "https://api.rental-app.example:444/api/Subscriber/ResendEmailVerfication";
        return new GetRequestModel(url, requestParams);
    }

    /**
     * Builds a multipart request that carries the profile text fields plus an optional picture
     * file.
     */
    public GetRequestModel editUserProfile(String mobile, String longitude, String latitude, String placeID,
                                           String address, String username, File imageURL) throws JSONException, UnsupportedEncodingException {

        RequestParams requestParams = new RequestParams();
        requestParams.put("token", "YOUR_API_TOKEN");
        requestParams.put("userToken", USER_TOKEN);
        // All fields are sent as given. This differs from insertItem, which falls back to the
        // stored location, and updateItem, which reads it from preferences.
        requestParams.put("mobileNumber", mobile);
        requestParams.put("longitude", longitude);
        requestParams.put("latitude", latitude);
        requestParams.put("placeID", placeID);
        requestParams.put("address", address);
        requestParams.put("username", username);
        // The picture is attached only when a File is given. A FileNotFoundException from put is
        // printed, and the request is returned without the picture.
        if (imageURL != null) {
            try {
                requestParams.put("ImageUrl", imageURL);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        String url = "https://api.rental-app.example:444/Profile/UpdateProfile.ashx";
        return new GetRequestModel(url, requestParams);
    }

    /**
     * Multipart update of an existing item. New image files are uploaded under their own keys, and
     * images to delete are listed by id.
     */
    public GetRequestModel updateItem(String title, int itemID, String description, ArrayList<String> subcategoryIDs,
                                      ArrayList<Image> images, double price, int selectedPricePer, String depositAmount,
                                      boolean hasDeposit) throws JSONException, UnsupportedEncodingException {

        String subcategories = "";
        String deleteId = "";

        RequestParams params = new RequestParams();
        params.put("token", "YOUR_API_TOKEN");
        params.put("userToken", USER_TOKEN);
        params.put("title", title);
        // The int ItemId is stored by RequestParams as its decimal string.
        params.put("ItemId", itemID);
        params.put("description", description);
        // Address, place id and coordinates are all read from preferences, so call this only after
        // those keys have been stored.
        params.put("address", SecurePreferences.getInstance(mContext).getString("address"));
        params.put("placeID", SecurePreferences.getInstance(mContext).getString("PlaceId"));
        params.put("latitude", SecurePreferences.getInstance(mContext).getString("latitude"));
        params.put("longitude", SecurePreferences.getInstance(mContext).getString("longitude"));
        params.put("price", price);
        params.put("priceType", selectedPricePer);
        params.put("depositAmount", depositAmount);
        params.put("HasDeposit", hasDeposit);

        // Same comma join as in insertItem: ["3","7"] gives "3,7", and an empty list gives "".
        for (int i = 0; i < subcategoryIDs.size(); i++) {
            if (i < subcategoryIDs.size() - 1) {
                subcategories += subcategoryIDs.get(i);
                subcategories += ",";
            } else {
                subcategories += subcategoryIDs.get(i);
            }
        }
        params.put("subcategoryIds", subcategories);

        // Collect ids of images to delete; upload the others under their key
        for (Image i : images) {
            // A Java switch on a String compares with equals, so only the exact key deleteImage
            // takes the delete path.
            switch (i.getImageKey()) {
                case "deleteImage":
                    // Each id is followed by a comma, for example ids 4 and 9 build "4,9,".
                    deleteId += i.getId() + ",";
                    break;
                default:
                    try {
                        // getImageURL is treated as a local file path. A missing file raises
                        // FileNotFoundException, which is printed, and that image is left out.
                        params.put(i.getImageKey(), new File(i.getImageURL()));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
        // The trailing comma is cut off, so "4,9," becomes "4,9". When no image was marked for
        // deletion, the deleteImage key is not sent at all.
        if (!TextUtils.isEmpty(deleteId)) {
            deleteId = deleteId.substring(0, deleteId.length() - 1);
            params.put("deleteImage", deleteId);
        }

        String url = "https://api.rental-app.example:444/Item/UpdateItem.ashx";
        return new GetRequestModel(url, params);
    }

    /**
     * Uses the UserToken key and sends availability as the int action given.
     */
    public RequestModel setItemAvailability(int itemId, int action) throws JSONException, UnsupportedEncodingException {

        JSONObject jsonParams = new JSONObject();
        jsonParams.put("token", "YOUR_API_TOKEN");
        jsonParams.put("UserToken", USER_TOKEN);
        jsonParams.put("availability", action);
        jsonParams.put("itemId", itemId);
        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);
        String url = "https://api.rental-app.example:444/api/Item/SetItemAvailability";
        return new RequestModel(url, entity);
    }

    /**
     * Hits the same endpoint as setItemStatus, but sends userId as an empty string and ItemId as
     * the string given, while the status becomes a string through the "" + prefix.
     */
    public RequestModel updateItemStatus(String itemID, int status, String from, String till) throws JSONException, UnsupportedEncodingException {

        JSONObject jsonParams = new JSONObject();
        jsonParams.put("token", "YOUR_API_TOKEN");
        jsonParams.put("userToken", USER_TOKEN);
        jsonParams.put("userId", "");
        jsonParams.put("itemStatus", "" + status);
        jsonParams.put("ItemId", itemID);
        jsonParams.put("startingDate", from);
        jsonParams.put("endingDate", till);
        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);
        String url = "https://api.rental-app.example:444/api/Item/SetItemAsStatus";
        return new RequestModel(url, entity);
    }

    /**
     * Fires the item-request tracking event, then sends the target userId with the rental window
     * dates as given.
     */
    public RequestModel OwnerItemRequest(String itemID, String userId, String from, String till) throws JSONException, UnsupportedEncodingException {

        AdjustHelper.trackEvent("ADJUST_ITEM_REQUEST_EVENT_TOKEN");

        JSONObject jsonParams = new JSONObject();
        jsonParams.put("token", "YOUR_API_TOKEN");
        jsonParams.put("userToken", USER_TOKEN);
        jsonParams.put("userId", userId);
        jsonParams.put("ItemId", itemID);
        jsonParams.put("startingDate", from);
        jsonParams.put("endingDate", till);
        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);
        String url = "https://api.rental-app.example:444/api/Rent/OwnerCreateRequest";
        return new RequestModel(url, entity);
    }

    /**
     * The from argument is sent as endingDate, and no startingDate key is included; notificationId
     * goes as the string given.
     */
    public RequestModel OwnerItemExtendRequest(String itemID, String userId, String from, String notificationId) throws JSONException, UnsupportedEncodingException {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("token", "YOUR_API_TOKEN");
        jsonParams.put("userToken", USER_TOKEN);
        jsonParams.put("userId", userId);
        jsonParams.put("ItemId", itemID);
        jsonParams.put("endingDate", from);
        jsonParams.put("notificationId", notificationId);
        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);
        String url = "https://api.rental-app.example:444/api/Rent/OwnerExtendRequest";
        return new RequestModel(url, entity);
    }


    /**
     * No userId is sent; the requesting user is identified only by the stored token.
     */
    public RequestModel RenteeItemRequest(String itemID, String from, String till) throws JSONException, UnsupportedEncodingException {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("token", "YOUR_API_TOKEN");
        jsonParams.put("userToken", USER_TOKEN);
        jsonParams.put("ItemId", itemID);
        jsonParams.put("startingDate", from);
        jsonParams.put("endingDate", till);
        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);
        String url = "https://api.rental-app.example:444/api/Rent/RenteeCreateRequest";
        return new RequestModel(url, entity);
    }

    /**
     * Fires the accept tracking event first. The "" + prefix turns a null notificationId into the
     * text "null" instead of dropping the key.
     */
    public RequestModel ownerAcceptRequest(String itemID, String notificationId, String requestId) throws JSONException, UnsupportedEncodingException {

        AdjustHelper.trackEvent("ADJUST_ACCEPT_ITEM_EVENT_TOKEN");

        JSONObject jsonParams = new JSONObject();
        jsonParams.put("token", "YOUR_API_TOKEN");
        jsonParams.put("UserToken", USER_TOKEN);
        jsonParams.put("itemId", itemID);
        jsonParams.put("requestId", requestId);
        jsonParams.put("notificationId", "" + notificationId);

        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);
        String url = "https://api.rental-app.example:444/api/Rent/OwnerAcceptRequest";
        return new RequestModel(url, entity);
    }

    /**
     * Same body as ownerAcceptRequest without the tracking event; only the endpoint path differs.
     */
    public RequestModel ownerRejectRequest(String itemID, String notificationId, String requestId) throws JSONException, UnsupportedEncodingException {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("token", "YOUR_API_TOKEN");
        jsonParams.put("UserToken", USER_TOKEN);
        jsonParams.put("itemId", itemID);
        jsonParams.put("requestId", requestId);
        jsonParams.put("notificationId", "" + notificationId);

        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);
        String url = "https://api.rental-app.example:444/api/Rent/OwnerRejectRequest";
        return new RequestModel(url, entity);
    }

    /**
     * Same body shape as the owner accept and reject calls, sent to the rentee accept endpoint.
     */
    public RequestModel renteeAcceptRequest(String itemID, String notificationId, String requestId) throws JSONException, UnsupportedEncodingException {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("token", "YOUR_API_TOKEN");
        jsonParams.put("UserToken", USER_TOKEN);
        jsonParams.put("itemId", itemID);
        jsonParams.put("requestId", requestId);
        jsonParams.put("notificationId", "" + notificationId);

        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);
        String url = "https://api.rental-app.example:444/api/Rent/RenteeAcceptRequest";
        return new RequestModel(url, entity);
    }

    /**
     * Same body shape as renteeAcceptRequest, sent to the reject endpoint.
     */
    public RequestModel renteeRejectRequest(String itemID, String notificationId, String requestId) throws JSONException, UnsupportedEncodingException {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("token", "YOUR_API_TOKEN");
        jsonParams.put("UserToken", USER_TOKEN);
        jsonParams.put("itemId", itemID);
        jsonParams.put("requestId", requestId);
        jsonParams.put("notificationId", "" + notificationId);

        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);
        String url = "https://api.rental-app.example:444/api/Rent/RenteeRejectRequest";
        return new RequestModel(url, entity);
    }

    /**
     * Same body shape again; only the ignore path differs.
     */
    public RequestModel renteeIgnoreRequest(String itemID, String notificationId, String requestId) throws JSONException, UnsupportedEncodingException {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("token", "YOUR_API_TOKEN");
        jsonParams.put("UserToken", USER_TOKEN);
        jsonParams.put("itemId", itemID);
        jsonParams.put("requestId", requestId);
        jsonParams.put("notificationId", "" + notificationId);

        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);
        String url = "https://api.rental-app.example:444/api/Rent/RenteeIgnoreRequest";
        return new RequestModel(url, entity);
    }


    /**
     * Coordinates come from the stored current location and default to "" when the keys are
     * missing, so the search runs with empty coordinates rather than failing.
     */
    public RequestModel getItemBySearchName(String searchString, int numberperPage, int pageNumber) throws JSONException, UnsupportedEncodingException {
        String currentLatitude = "";
        String currentLongitude = "";

        if (SecurePreferences.getInstance(mContext).containsKey("currentLatitude")) {
            currentLatitude = SecurePreferences.getInstance(mContext).getString("currentLatitude");
        }
        if (SecurePreferences.getInstance(mContext).containsKey("currentLongitude")) {
            currentLongitude = SecurePreferences.getInstance(mContext).getString("currentLongitude");
        }
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("token", "YOUR_API_TOKEN");
        jsonParams.put("userToken", USER_TOKEN);
        jsonParams.put("searchString", searchString);
        // The user id is read from preferences on each call, unlike the user token, which was
        // fixed at construction.
        jsonParams.put("userId", SecurePreferences.getInstance(mContext).getString("userId"));
        jsonParams.put("longitude", currentLongitude);
        jsonParams.put("latitude", currentLatitude);

        // numberperpage (all lowercase) and pageNumber are forwarded as given; paging starts
        // wherever the caller's count starts.
        jsonParams.put("numberperpage", numberperPage);
        jsonParams.put("pageNumber", pageNumber);
        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);

        String url = "https://api.rental-app.example:444/api/item/GetItemBySearchName";
        return new RequestModel(url, entity);
    }

    /**
     * Fires the search tracking event on every call, including calls made only to fetch the next
     * page.
     */
    public RequestModel getItemBySearchName_V2(String searchString, int numberperPage, int pageNumber,
                                               int filterType, String min, String max) throws JSONException, UnsupportedEncodingException {

        AdjustHelper.trackEvent("ADJUST_SEARCH_ITEM_EVENT_TOKEN");

        String currentLatitude = "";
        String currentLongitude = "";

        if (SecurePreferences.getInstance(mContext).containsKey("currentLatitude")) {
            currentLatitude = SecurePreferences.getInstance(mContext).getString("currentLatitude");
        }
        if (SecurePreferences.getInstance(mContext).containsKey("currentLongitude")) {
            currentLongitude = SecurePreferences.getInstance(mContext).getString("currentLongitude");
        }
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("token", "YOUR_API_TOKEN");
        jsonParams.put("userToken", USER_TOKEN);
        jsonParams.put("searchString", searchString);
        jsonParams.put("userId", SecurePreferences.getInstance(mContext).getString("userId"));
        jsonParams.put("longitude", currentLongitude);
        jsonParams.put("latitude", currentLatitude);

        jsonParams.put("numberperpage", numberperPage);
        jsonParams.put("pageNumber", pageNumber);
        jsonParams.put("filterType", filterType);
        // The distance bounds are sent as the strings given, under the keys minimumDistance and
        // maximumDistance.
        jsonParams.put("minimumDistance", min);
        jsonParams.put("maximumDistance", max);
        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);

        String url = "https://api.rental-app.example:444/api/ItemV2/GetItemBySearchNameV2";
        return new RequestModel(url, entity);
    }


    /**
     * Coordinates sent in the body are the stored current ones read from preferences, each
     * defaulting to "" when its key is missing.
     */
    public RequestModel getItemsBySubcategoryID(int subCategoryID, int filterType, int secondFilter, String longitude, String latitude, int numberperPage, int pageNumber) throws JSONException, UnsupportedEncodingException {
        String currentLatitude = "";
        String currentLongitude = "";

        if (SecurePreferences.getInstance(mContext).containsKey("currentLatitude")) {
            currentLatitude = SecurePreferences.getInstance(mContext).getString("currentLatitude");
        }
        if (SecurePreferences.getInstance(mContext).containsKey("currentLongitude")) {
            currentLongitude = SecurePreferences.getInstance(mContext).getString("currentLongitude");
        }
        int i = -1;
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("token", "YOUR_API_TOKEN");
        jsonParams.put("userToken", USER_TOKEN);
        jsonParams.put("subcategoryId", subCategoryID);
        jsonParams.put("latitude", currentLatitude);
        jsonParams.put("longitude", currentLongitude);
        if (i != -1) {
            jsonParams.put("filterType", i);
        } else {
            jsonParams.put("filterType", filterType);
        }
        jsonParams.put("numberperpage", numberperPage);
        jsonParams.put("pageNumber", pageNumber);
        // Built without a ContentType, so the entity uses HttpClient's default text content type
        // instead of the JSON type most other requests set. This constructor can throw
        // UnsupportedEncodingException.
        StringEntity entity = new StringEntity(jsonParams.toString());

        String url = "https://api.rental-app.example:444/api/Item/GetItemsBySubCategoryId";
        return new RequestModel(url, entity);
    }

    /**
     * Same body as getItemsBySubcategoryID plus the distance bounds, which are sent as the strings
     * given.
     */
    public RequestModel getItemsBySubcategoryID_V2(int subCategoryID, int filterType, int secondFilter, String longitude,
                                                   String latitude, int numberperPage, int pageNumber, String minDistance,
                                                   String maxDistance) throws JSONException, UnsupportedEncodingException {
        String currentLatitude = "";
        String currentLongitude = "";

        if (SecurePreferences.getInstance(mContext).containsKey("currentLatitude")) {
            currentLatitude = SecurePreferences.getInstance(mContext).getString("currentLatitude");
        }
        if (SecurePreferences.getInstance(mContext).containsKey("currentLongitude")) {
            currentLongitude = SecurePreferences.getInstance(mContext).getString("currentLongitude");
        }
        int i = -1;
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("token", "YOUR_API_TOKEN");
        jsonParams.put("userToken", USER_TOKEN);
        jsonParams.put("subcategoryId", subCategoryID);
        jsonParams.put("latitude", currentLatitude);
        jsonParams.put("longitude", currentLongitude);
        if (i != -1) {
            jsonParams.put("filterType", i);
        } else {
            jsonParams.put("filterType", filterType);
        }
        jsonParams.put("numberperpage", numberperPage);
        jsonParams.put("pageNumber", pageNumber);
        jsonParams.put("minimumDistance", minDistance);
        jsonParams.put("maximumDistance", maxDistance);
        // As in the V1 method, no ContentType is passed, so the default text content type applies
        // here too.
        StringEntity entity = new StringEntity(jsonParams.toString());

        String url = "https://api.rental-app.example:444/api/ItemV2/GetItemsBySubCategoryIdV2";
        return new RequestModel(url, entity);
    }


    /**
     * Reports the platform constant and the installed version name so the server can compare
     * versions.
     */
    public RequestModel checkAppVersion() throws JSONException, UnsupportedEncodingException {

        JSONObject jsonParams = new JSONObject();
        jsonParams.put("token", "YOUR_API_TOKEN");
        jsonParams.put("platform", Parameters.PLATFORM_ANDROID);
        try {
            // If the package manager cannot find this app's own package, the trace is printed and
            // the version key is left out, while the platform and token are still sent.
            jsonParams.put("version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // No ContentType is given here either, so the entity uses the default text content type.
        StringEntity entity = new StringEntity(jsonParams.toString());
        String url = "https://api.rental-app.example:444/api/General/CheckAppVersion";
        return new RequestModel(url, entity);
    }

    /**
     * itemId is sent as the string given, under the lowercase itemId key.
     */
    public RequestModel cancelBooking(String itemId) throws JSONException, UnsupportedEncodingException {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("token", "YOUR_API_TOKEN");
        jsonParams.put("userToken", USER_TOKEN);
        jsonParams.put("itemId", itemId);
        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);
        String url = "https://api.rental-app.example:444/api/Item/CancelBooking";
        return new RequestModel(url, entity);
    }

    /**
     * The stored token is sent twice, under userToken and loggedInUserToken. The float rating is
     * widened to double, as in addComment.
     */
    public RequestModel rateUser(float rating, int userId)
            throws JSONException, UnsupportedEncodingException {

        JSONObject jsonParams = new JSONObject();
        jsonParams.put("userToken", USER_TOKEN);
        jsonParams.put("userId", userId);
        jsonParams.put("token", "YOUR_API_TOKEN");
        jsonParams.put("rating", rating);
        jsonParams.put("loggedInUserToken", USER_TOKEN);

        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);
        String url = "https://api.rental-app.example:444/api/SubscriberV2/RateUser";
        return new RequestModel(url, entity);
    }

    /**
     * Sends only the stored token. This provider keeps its USER_TOKEN copy afterwards, so build a
     * new instance once the stored token has been cleared.
     */
    public RequestModel logOut() throws JSONException, UnsupportedEncodingException {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("userToken", USER_TOKEN);
        jsonParams.put("token", "YOUR_API_TOKEN");

        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);
        String url = "https://api.rental-app.example:444/api/SubscriberV2/Logout";
        return new RequestModel(url, entity);
    }

    /**
     * Needs no user token. userId goes as a string through the "" + prefix, for example 42 becomes
     * "42".
     */
    public RequestModel sendVerificationCode(String mobile, int userId) throws JSONException, UnsupportedEncodingException {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("mobileNumber", mobile);
        jsonParams.put("userId", "" + userId);
        jsonParams.put("token", "YOUR_API_TOKEN");
        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);

        String url = "https://api.rental-app.example:444/api/SubscriberV2/SendVerificationCode";
        return new RequestModel(url, entity);
    }

    /**
     * Same identifying fields as sendVerificationCode, plus the code under VerificationCode,
     * forwarded as typed so leading zeros are kept.
     */
    public RequestModel verifyCode(String mobile, int userId, String verificationCode) throws JSONException, UnsupportedEncodingException {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("mobileNumber", mobile);
        jsonParams.put("VerificationCode", verificationCode);
        jsonParams.put("userId", "" + userId);
        jsonParams.put("token", "YOUR_API_TOKEN");
        StringEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);

        String url = "https://api.rental-app.example:444/api/SubscriberV2/VerifySMSCode";
        return new RequestModel(url, entity);
    }

}
