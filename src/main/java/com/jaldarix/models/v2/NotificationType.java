package com.jaldarix.models.v2;

/**
 * The kind of a notification, named by its code (CHAT_ASK).
 */
public class NotificationType {
    private String code;

    public String getCode() {
        return code;
    }
}
