package com.jaldarix.models.v2;

import com.stfalcon.chatkit.commons.models.IUser;

/**
 * The author of a chat message as the messages list shows it; the id is the author's url.
 */
public class SMessageUser implements IUser {
    private final String id;
    private final String name;
    private final String avatar;

    public SMessageUser(String id, String name, String avatar) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAvatar() {
        return avatar;
    }
}
