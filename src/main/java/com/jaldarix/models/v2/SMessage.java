/*
 * Adapts a ChatMessage to ChatKit's IMessage. Every field is fixed in the constructor, and the
 * four getters return those values unchanged for the list to render.
 */
package com.jaldarix.models.v2;

import com.stfalcon.chatkit.commons.models.IMessage;

import java.util.Date;

/**
 * A chat message as the messages list shows it, keeping the ChatMessage it comes from.
 */
public class SMessage implements IMessage {
    private final String id;
    private final String text;
    private final SMessageUser user;
    private final Date createdAt;
    /**
     * The source message, held beside the id, text and date copied from it for display.
     */
    private final ChatMessage chatMessage;

    public SMessage(String id, String text, SMessageUser user, Date createdAt, ChatMessage chatMessage) {
        this.id = id;
        this.text = text;
        this.user = user;
        this.createdAt = createdAt;
        this.chatMessage = chatMessage;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public SMessageUser getUser() {
        return user;
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }
}
