package com.jaldarix.models.v2;

/**
 * Something a member sent to the current user, such as a chat request.
 */
public class Notification {
    private NotificationType notificationType;

    public NotificationType getNotificationType() {
        return notificationType;
    }
}
