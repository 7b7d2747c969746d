package com.jaldarix.models.v2;

/**
 * The newest message of a conversation, with its reading status.
 */
public class LastMessage {
    private String message;
    private String userFrom;
    private String status;
    private Long date;

    public String getMessage() {
        return message;
    }

    public String getUserFrom() {
        return userFrom;
    }

    public String getStatus() {
        return status;
    }

    public Long getDate() {
        return date;
    }
}
