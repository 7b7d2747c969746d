package com.jaldarix.models.v2;

/**
 * A member as a swipe card: the user, its label and what it sent to the current user.
 */
public class UserProfile {
    private User user;
    private SphereLabel sphereLabel;
    private Notification notification;

    public User getUser() {
        return user;
    }

    public SphereLabel getSphereLabel() {
        return sphereLabel;
    }

    public Notification getNotification() {
        return notification;
    }
}
