/*
 * Checks LSMChatMessage, the per-contact message store in LocalStorageManager. replace sets a
 * contact's list. add appends single messages or lists, but only for a contact that already has
 * one. get returns them in stored order. remove drops one contact, or every contact when no url is
 * given.
 */
package com.jaldarix.tools;

import android.content.Context;

import com.jaldarix.models.v2.ChatMessage;
import com.jaldarix.tools.LocalStorageManager.LSMChatMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LSMChatMessageTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Each message's text is derived from its id, so the stored order can be read back from the
     * ids alone.
     */
    private static ChatMessage message(int id) {
        ChatMessage cm = new ChatMessage();
        cm.setId(id);
        cm.setMessage("m" + id);
        return cm;
    }

    private ArrayList<Integer> ids(String userUrl) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (ChatMessage cm : LSMChatMessage.get(ctx, userUrl)) {
            ids.add(cm.getId());
        }
        return ids;
    }

    @Test
    public void storesPagesPerContact() {
        assertTrue(LSMChatMessage.get(ctx, "marc").isEmpty());

        // the first replace creates the bundle, the adds append to it
        LSMChatMessage.replace(ctx, "marc", new ArrayList<>(Arrays.asList(message(3), message(2))));
        LSMChatMessage.replace(ctx, "sophie", new ArrayList<>(Arrays.asList(message(9))));
        LSMChatMessage.add(ctx, "marc", message(1));
        LSMChatMessage.add(ctx, "marc", new ArrayList<>(Arrays.asList(message(0), message(-1))));
        // Order is insertion order, not id order: the list 3, 2 grows at its end with 1, then 0
        // and -1.
        assertEquals(Arrays.asList(3, 2, 1, 0, -1), ids("marc"));

        // nothing is added for a contact without a bundle
        LSMChatMessage.add(ctx, "julie", message(5));
        assertTrue(LSMChatMessage.get(ctx, "julie").isEmpty());

        LSMChatMessage.replace(ctx, "marc", new ArrayList<>(Arrays.asList(message(7))));
        assertEquals(Arrays.asList(7), ids("marc"));
        // Replacing the first contact's list leaves the other contact's list untouched.
        assertEquals(Arrays.asList(9), ids("sophie"));

        LSMChatMessage.remove(ctx, "marc");
        assertTrue(LSMChatMessage.get(ctx, "marc").isEmpty());
        // After one contact is removed, getAll holds only the other one's entry.
        assertEquals(1, LSMChatMessage.getAll(ctx).size());

        LSMChatMessage.remove(ctx);
        assertTrue(LSMChatMessage.getAll(ctx).isEmpty());
    }
}
