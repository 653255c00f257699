package com.selnenia.yoneighbor.models;

/**
 * One entry of the user's notification list (GetNotificationMessage). type is the notification
 * code (utilities/PushUtils.Type), which decides the row's actions in NotificationsAdapter. date is
 * UTC, "yyyy-MM-dd'T'HH:mm:ss.SSS"; startingDate and endingDate are the rental's epoch ms (0 when
 * none); requestId and conversationId are empty when the notification has none.
 */
public class NotificationModel {
    private int id;
    private int type;
    private String title;
    private String message;
    private String date;
    private boolean isNew;
    private int itemId;
    private String itemImage;
    private int userId;
    private String userName;
    private String userImage;
    private String requestId;
    private String conversationId;
    private long startingDate;
    private long endingDate;

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getDate() {
        return date;
    }

    public boolean isNew() {
        return isNew;
    }

    public int getItemId() {
        return itemId;
    }

    public String getItemImage() {
        return itemImage;
    }

    public int getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserImage() {
        return userImage;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public long getStartingDate() {
        return startingDate;
    }

    public long getEndingDate() {
        return endingDate;
    }
}
