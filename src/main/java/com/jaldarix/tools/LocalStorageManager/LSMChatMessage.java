package com.jaldarix.tools.LocalStorageManager;

import android.content.Context;

import com.jaldarix.models.v2.ChatMessage;
import com.jaldarix.models.v2.ChatMessages;
import com.jaldarix.tools.AppDatasManager;

import java.util.ArrayList;

/**
 * All conversations are kept as one list of per-user bundles under the key "chat_messages_WS".
 * Every change reads the whole list, rebuilds it and writes it back.
 */
public class LSMChatMessage {

    public static ArrayList<ChatMessages> getAll(Context ctx) {
        ArrayList<ChatMessages> cms = getStoredDatas(ctx);
        return cms;
    }

    /**
     * Returns the messages of the first bundle whose user url matches exactly, or an empty list if
     * none does.
     */
    public static ArrayList<ChatMessage> get(Context ctx, String userUrl) {
        ArrayList<ChatMessages> cmsStored = getStoredDatas(ctx);
        ArrayList<ChatMessage> cmsRes = new ArrayList<>();

        for (ChatMessages cms : cmsStored) {
            if (cms.getUserUrl().equals(userUrl)) {
                cmsRes = cms.getChatMessages();
                break;
            }
        }

        return cmsRes;
    }

    /**
     * Appends only to existing bundles. If no bundle has this user url, nothing is added and the
     * list is rewritten unchanged. Bundle order is preserved.
     */
    public static void add(Context ctx, String userUrl, ChatMessage cm) {
        // Get all
        ArrayList<ChatMessages> cmsStored = getStoredDatas(ctx);

        // New arrayList to re-store in local
        ArrayList<ChatMessages> cmsNewStore = new ArrayList<>();

        // User url found => add message, otherwise keep the stored bundle
        for (ChatMessages cms : cmsStored) {

            if (cms.getUserUrl().equals(userUrl)) {
                // Add new message

                // Extract cms for userUrl
                ArrayList<ChatMessage> newCMForUser = new ArrayList<>();
                newCMForUser.addAll(cms.getChatMessages());
                newCMForUser.add(cm);

                ChatMessages cmsNew = new ChatMessages();
                cmsNew.setUserUrl(userUrl);
                cmsNew.setChatMessages(newCMForUser);

                cmsNewStore.add(cmsNew);

            } else {
                cmsNewStore.add(cms);
            }

        }

        flush(ctx, cmsNewStore);
    }


    /**
     * Same rule as the single-message add: existing messages stay first and the given ones follow
     * in their order. Nothing is stored when no bundle matches.
     */
    public static void add(Context ctx, String userUrl, ArrayList<ChatMessage> cms) {
        // Get all
        ArrayList<ChatMessages> cmsStored = getStoredDatas(ctx);

        // New arrayList to re-store in local
        ArrayList<ChatMessages> cmsNewStore = new ArrayList<>();

        // User url found => add messages, otherwise keep the stored bundle
        for (ChatMessages c : cmsStored) {

            if (c.getUserUrl().equals(userUrl)) {
                // Add new messages

                // Extract cms for userUrl
                ArrayList<ChatMessage> newCMForUser = new ArrayList<>();
                newCMForUser.addAll(c.getChatMessages());
                newCMForUser.addAll(cms);

                ChatMessages cmsNew = new ChatMessages();
                cmsNew.setUserUrl(userUrl);
                cmsNew.setChatMessages(newCMForUser);

                cmsNewStore.add(cmsNew);

            } else {
                cmsNewStore.add(c);
            }

        }

        flush(ctx, cmsNewStore);
    }

    /**
     * Replaces every bundle for the url with the given list, or adds one at the end when none
     * exists yet.
     */
    public static void replace(Context ctx, String userUrl, ArrayList<ChatMessage> cms) {
        // Replace every message bundle for user

        // Get all
        ArrayList<ChatMessages> cmsStored = getStoredDatas(ctx);

        // New arrayList to re-store in local
        ArrayList<ChatMessages> cmsNewStore = new ArrayList<>();

        ChatMessages cmsNewsForUser = new ChatMessages();
        cmsNewsForUser.setUserUrl(userUrl);
        cmsNewsForUser.setChatMessages(cms);

        for (ChatMessages c : cmsStored) {

            // Replace every stored messages from this specific user => replace with cms param
            if (!c.getUserUrl().equals(userUrl)) {
                cmsNewStore.add(c);
            } else {
                cmsNewStore.add(cmsNewsForUser);

            }

        }
        // First page stored for this user
        if (!cmsNewStore.contains(cmsNewsForUser)) {
            cmsNewStore.add(cmsNewsForUser);
        }

        flush(ctx, cmsNewStore);

    }

    /**
     * Drops every bundle for the url and keeps the others in order.
     */
    public static void remove(Context ctx, String userUrl) {
        // Remove every message bundle for user's url
        ArrayList<ChatMessages> cmsStored = getStoredDatas(ctx);

        // New arrayList to re-store in local
        ArrayList<ChatMessages> cmsNewStore = new ArrayList<>();

        for (ChatMessages c : cmsStored) {

            // Keep every stored messages except user's messages

            if (!c.getUserUrl().equals(userUrl)) {
                cmsNewStore.add(c);
            }

        }
        flush(ctx, cmsNewStore);


    }

    public static void remove(Context ctx) {
        // Reset every stored message bundle
        ArrayList<ChatMessages> lsmChatMessagesReset = new ArrayList<>();
        // Writes an empty list instead of removing the key, so later reads get an empty list.
        AppDatasManager.setAppDatas(ctx, lsmChatMessagesReset, "chat_messages_WS");
    }

    public static void flush(Context ctx, ArrayList<ChatMessages> lsmChatMessages) {
        AppDatasManager.setAppDatas(ctx, lsmChatMessages, "chat_messages_WS");
    }

    public static ArrayList<ChatMessages> getStoredDatas(Context ctx) {

        ArrayList<ChatMessages> wsChatMessagesAppDatas = AppDatasManager.getWSChatMessagesAppDatas(ctx);

        // A missing stored value becomes an empty list, so callers can always iterate the result.
        if (wsChatMessagesAppDatas == null) {
            wsChatMessagesAppDatas = new ArrayList<>();
        }

        return wsChatMessagesAppDatas;

    }

}
