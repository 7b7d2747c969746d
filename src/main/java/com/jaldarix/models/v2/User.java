/*
 * Gson model of a member. Every field is read-only here and stays null when the JSON omits it, so
 * callers reach the profile fields through getUserInfos() and should expect missing parts.
 */
package com.jaldarix.models.v2;

import java.util.ArrayList;

/**
 * A member as the backend sends it: infos, positions and apps, and, as a contact, the chat state.
 */
public class User {
    private Integer id;
    private String xmppToken;
    private UserInfos userInfos;
    private ArrayList<UserPosition> userPositions;
    private Apps userApps;
    private SphereLabel sphereLabel;
    private String sphereName;
    private LastMessage lastMessage;
    private Long dateContact;
    /**
     * Null when the JSON omits it, so compare with Boolean.TRUE rather than unboxing it.
     */
    private Boolean isBlocked;

    public Integer getId() {
        return id;
    }

    public String getXmppToken() {
        return xmppToken;
    }

    public UserInfos getUserInfos() {
        return userInfos;
    }

    public ArrayList<UserPosition> getUserPositions() {
        return userPositions;
    }

    public Apps getUserApps() {
        return userApps;
    }

    public SphereLabel getSphereLabel() {
        return sphereLabel;
    }

    public String getSphereName() {
        return sphereName;
    }

    public LastMessage getLastMessage() {
        return lastMessage;
    }

    public Long getDateContact() {
        return dateContact;
    }

    public Boolean getIsBlocked() {
        // Most getters return nested objects, such as userInfos or userApps, that can be null, so
        // callers check them before reading inside.
        return isBlocked;
    }
}
