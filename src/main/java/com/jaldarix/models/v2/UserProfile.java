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

    public void setUser(User user) {
        this.user = user;
    }

    public SphereLabel getSphereLabel() {
        return sphereLabel;
    }

    public void setSphereLabel(SphereLabel sphereLabel) {
        this.sphereLabel = sphereLabel;
    }

    public Notification getNotification() {
        return notification;
    }

    public void setNotification(Notification notification) {
        this.notification = notification;
    }
}
