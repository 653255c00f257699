/*
 * Immutable pair of a user id and a read flag.
 */
package com.selnenia.yoneighbor.models;

public class SendMessageEvent {
    private final String userId;
    private final boolean notRead;

    public SendMessageEvent(String userId, boolean notRead) {
        this.userId = userId;
        this.notRead = notRead;
    }

    public String getUserId() {
        return userId;
    }

    public boolean notRead() {
        return notRead;
    }


    /**
     * Values line up with notRead(): NOT_READ is true and READ is false.
     */
    public interface MESSAGE {
        boolean READ = false;
        boolean NOT_READ = true;
    }

}
