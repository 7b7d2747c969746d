package com.jaldarix.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jaldarix.models.v2.ChatMessages;
import com.jaldarix.models.v2.User;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Keeps the app's data as Gson JSON in the shared preferences, one entry a key: "user" for the
 * signed-in user, "token" for its API token, "chat_messages_WS" for the stored conversations.
 * The token has its own key, so storing a new user keeps the session.
 */
public class AppDatasManager {
    private static final String PREFERENCES_NAME = "sphere_app_datas";

    public static void setAppDatas(Context ctx, Object datas, String key) {
        getPreferences(ctx).edit().putString(key, new Gson().toJson(datas)).apply();
    }

    public static User getUserAppDatas(Context ctx) {
        return getAppDatas(ctx, "user", User.class);
    }

    public static String getTokenAppDatas(Context ctx) {
        return getAppDatas(ctx, "token", String.class);
    }

    public static ArrayList<ChatMessages> getWSChatMessagesAppDatas(Context ctx) {
        return getAppDatas(ctx, "chat_messages_WS", new TypeToken<ArrayList<ChatMessages>>() {
        }.getType());
    }

    // Null when nothing is stored under the key
    private static <T> T getAppDatas(Context ctx, String key, Type type) {
        String json = getPreferences(ctx).getString(key, null);
        if (json == null) {
            return null;
        }
        return new Gson().fromJson(json, type);
    }

    private static SharedPreferences getPreferences(Context ctx) {
        return ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
