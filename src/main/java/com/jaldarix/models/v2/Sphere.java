/*
 * Gson model of a sphere. The id and name arrive with the list call. Labels and members arrive
 * with the member calls, and Gson leaves them null when the JSON omits them.
 */
package com.jaldarix.models.v2;

import java.util.List;

/**
 * An event and, when asked for, its labels and the members to swipe.
 */
public class Sphere {
    private Integer id;
    private String name;
    private List<SphereLabel> sphereLabels;
    private List<UserProfile> members;
    private UserSphere userSphere;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<SphereLabel> getSphereLabels() {
        return sphereLabels;
    }

    public List<UserProfile> getMembers() {
        return members;
    }

    /**
     * Lets a screen replace the swipe cards, for example after a filtered fetch.
     */
    public void setMembers(List<UserProfile> members) {
        this.members = members;
    }

    public void setUserSphere(UserSphere userSphere) {
        this.userSphere = userSphere;
    }
}
