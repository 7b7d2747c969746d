package com.jaldarix.tools;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jaldarix.models.v2.ChatMessage;
import com.jaldarix.sphere.ChatActivity;
import com.jaldarix.sphere.SwipeCardActivity;
import com.jaldarix.sphere.vars.GlobalVars;

import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Shared live chat connection to the backend's socket, opened with the signed-in user's token.
 * Incoming messages go to the screen in front: ChatActivity shows those of its contact,
 * SwipeCardActivity shows its new-message bubble. After disconnect the next getInstance connects
 * anew.
 */
public class WebSocketClient {
    private static WebSocketClient instance = null;

    private Context ctx;
    private final org.java_websocket.client.WebSocketClient client;

    private WebSocketClient(Context ctx) {
        this.ctx = ctx;
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", AppDatasManager.getTokenAppDatas(ctx));
        client = new org.java_websocket.client.WebSocketClient(URI.create(GlobalVars.WS_URL), headers) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
                dispatch(new Gson().fromJson(message, ChatMessage.class));
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception e) {
            }
        };
        client.connect();
    }

    // A connection closed by the server counts as none
    public static synchronized WebSocketClient getInstance(Context ctx) {
        if (instance == null || instance.client.isClosed()) {
            instance = new WebSocketClient(ctx);
        }
        return instance;
    }

    // The screen now in front
    public void updateContext(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * False when the socket is not open, so nothing went out.
     */
    public boolean sendMessageText(String userUrl, String body) {
        if (!client.isOpen()) {
            return false;
        }
        JsonObject json = new JsonObject();
        json.addProperty("user_to", userUrl);
        json.addProperty("message", body);
        client.send(json.toString());
        return true;
    }

    public void disconnect() {
        synchronized (WebSocketClient.class) {
            if (instance == this) {
                instance = null;
            }
        }
        client.close();
    }

    // Called on the socket's thread; both screens move to the UI thread themselves
    private void dispatch(ChatMessage cm) {
        Context front = ctx;
        if (front instanceof ChatActivity) {
            ((ChatActivity) front).addMessageFromExternalClass(cm);
        } else if (front instanceof SwipeCardActivity) {
            ((SwipeCardActivity) front).showNewMsgElement();
        }
    }
}
