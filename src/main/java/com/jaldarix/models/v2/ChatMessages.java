/*
 * Groups the messages of one conversation under a user url; AppDatasManager keeps a list of these
 * as JSON under its chat_messages_WS key.
 */
package com.jaldarix.models.v2;

import java.util.ArrayList;

/**
 * The stored messages of one conversation.
 */
public class ChatMessages {
    private String userUrl;
    private ArrayList<ChatMessage> chatMessages;

    public String getUserUrl() {
        return userUrl;
    }

    public void setUserUrl(String userUrl) {
        this.userUrl = userUrl;
    }

    public ArrayList<ChatMessage> getChatMessages() {
        return chatMessages;
    }

    public void setChatMessages(ArrayList<ChatMessage> chatMessages) {
        this.chatMessages = chatMessages;
    }
}
