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
    private Boolean isBlocked;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getXmppToken() {
        return xmppToken;
    }

    public void setXmppToken(String xmppToken) {
        this.xmppToken = xmppToken;
    }

    public UserInfos getUserInfos() {
        return userInfos;
    }

    public void setUserInfos(UserInfos userInfos) {
        this.userInfos = userInfos;
    }

    public ArrayList<UserPosition> getUserPositions() {
        return userPositions;
    }

    public void setUserPositions(ArrayList<UserPosition> userPositions) {
        this.userPositions = userPositions;
    }

    public Apps getUserApps() {
        return userApps;
    }

    public void setUserApps(Apps userApps) {
        this.userApps = userApps;
    }

    public SphereLabel getSphereLabel() {
        return sphereLabel;
    }

    public void setSphereLabel(SphereLabel sphereLabel) {
        this.sphereLabel = sphereLabel;
    }

    public String getSphereName() {
        return sphereName;
    }

    public void setSphereName(String sphereName) {
        this.sphereName = sphereName;
    }

    public LastMessage getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(LastMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

    public Long getDateContact() {
        return dateContact;
    }

    public void setDateContact(Long dateContact) {
        this.dateContact = dateContact;
    }

    public Boolean getIsBlocked() {
        return isBlocked;
    }

    public void setIsBlocked(Boolean isBlocked) {
        this.isBlocked = isBlocked;
    }
}
