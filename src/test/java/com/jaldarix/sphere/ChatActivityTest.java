/*
 * Drives ChatActivity through Robolectric against the seeded backend, opened with the contact JSON
 * the chat list would put in the "user" extra. The tests cover loading the history and keeping it
 * in local storage for offline use, paging back through older messages, sending over the shared
 * socket, live messages filtered to the open contact, catching up when the network returns, block
 * and unblock restarts, and the back route. Rows are counted through the messagesList adapter,
 * with -1 meaning no adapter yet.
 */
package com.jaldarix.sphere;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.jaldarix.models.v2.User;
import com.jaldarix.tools.LocalStorageManager.LSMChatMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest extends BackendTestCase {

    // The contact as the chat list hands it over
    private String contact(String userUrl) throws Exception {
        // Fetches the signed-in user's contacts from the backend and returns the matching element
        // as raw JSON, the same shape ChatActivity parses from its extra.
        for (JsonElement e : JsonParser.parseString(api("claire-dubois", "contacts", null)).getAsJsonArray()) {
            if (e.getAsJsonObject().getAsJsonObject("userInfos").get("userUrl").getAsString().equals(userUrl)) {
                return e.toString();
            }
        }
        // An unknown userUrl fails the test here instead of opening the chat with no contact.
        throw new AssertionError("no contact " + userUrl);
    }

    private ActivityController<ChatActivity> open(String userJson) {
        // setup takes the screen through create, start and resume, so the history request is
        // already sent when this returns.
        return Robolectric.buildActivity(ChatActivity.class, new Intent(ctx, ChatActivity.class).putExtra("user", userJson)).setup();
    }

    private static int shown(ChatActivity activity) {
        RecyclerView.Adapter adapter = ((RecyclerView) activity.findViewById(R.id.messagesList)).getAdapter();
        // -1 tells "no adapter yet" apart from an empty list, which the failed-history test needs
        // to see as 0.
        return adapter == null ? -1 : adapter.getItemCount();
    }

    @Test
    public void historyOnlineIsStoredAndShownOffline() throws Exception {
        ChatActivity online = open(contact("marc-leroy")).get();
        // The seeded conversation holds two messages; once shown they must also be in
        // LSMChatMessage under the contact's url, and the banner stays hidden.
        waitFor(() -> shown(online) == 2);
        assertEquals(2, LSMChatMessage.get(ctx, "marc-leroy").size());
        assertEquals(View.GONE, online.findViewById(R.id.rlBannerNoConnection).getVisibility());

        // With no network a second screen must show the same two rows from local storage and show
        // the no-connection banner.
        goOffline();
        ChatActivity offline = open(contact("marc-leroy")).get();
        assertEquals(2, shown(offline));
        assertEquals(View.VISIBLE, offline.findViewById(R.id.rlBannerNoConnection).getVisibility());
    }

    @Test
    public void aFailedHistoryStillGivesTheListItsAdapter() throws Exception {
        String marc = contact("marc-leroy");
        // The server is stopped after the contact JSON is fetched, so the history call is refused;
        // the screen must still set an empty adapter and toast the error text.
        backend.stop();
        ChatActivity activity = open(marc).get();
        waitFor(() -> shown(activity) == 0);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Connection refused"));
        backend.start(0, 0);
    }

    @Test
    public void scrollingToTheOldestLoadsOlderPagesUntilAShortOne() throws Exception {
        Peer marc = peer("marc-leroy");
        // Forty messages are sent; the wait checks that offset 0 now returns a full page of 30 and
        // that the contacts list shows "message 39", so all forty are stored.
        for (int i = 0; i < 40; i++) {
            marc.sendTo("claire-dubois", "message " + i);
        }
        waitFor(() -> JsonParser.parseString(api("claire-dubois", "messages?user_url=marc-leroy&offset=0", null)).getAsJsonArray().size() == 30
                && api("claire-dubois", "contacts", null).contains("message 39"));
        marc.close();

        ChatActivity activity = open(contact("marc-leroy")).get();
        // The first page has 30 rows; scrolling to position 29 asks for more. With 2 seeded plus
        // 40 sent there are 42 messages, so the second page brings 12, fewer than 30.
        waitFor(() -> shown(activity) == 30);
        RecyclerView list = activity.findViewById(R.id.messagesList);
        list.scrollToPosition(29);
        waitFor(() -> shown(activity) == 42);
        // After that short page, reaching the oldest again must load nothing: the idle, 300 ms
        // sleep and idle give any request time to land, and the count stays 42.
        list.scrollToPosition(41);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(42, shown(activity));
    }

    @Test
    public void sendingShowsTheMessageAndReachesTheContact() throws Exception {
        Peer marc = peer("marc-leroy");
        ChatActivity activity = open(contact("marc-leroy")).get();
        waitFor(() -> shown(activity) == 2);
        EditText input = activity.findViewById(R.id.msg_type);

        // Text of spaces only is not sent, so the list keeps its two rows.
        input.setText("   ");
        activity.findViewById(R.id.btn_chat_send).performClick();
        assertEquals(2, shown(activity));

        input.setText("Je suis au stand B12");
        // the socket opens in the background
        waitFor(() -> {
            activity.findViewById(R.id.btn_chat_send).performClick();
            // An emptied input marks that the send went through; each round clicks again until
            // then.
            return input.getText().length() == 0;
        });
        // The sent message shows at once as a third row, and the peer gets the JSON holding its
        // text.
        assertEquals(3, shown(activity));
        waitFor(() -> marc.received.size() == 1);
        assertTrue(marc.received.get(0).contains("Je suis au stand B12"));
        marc.close();
    }

    @Test
    public void sendingAsksTheBackendToPushItToTheContact() throws Exception {
        ChatActivity activity = open(contact("marc-leroy")).get();
        EditText input = activity.findViewById(R.id.msg_type);
        input.setText("Rendez-vous au bar");
        waitFor(() -> {
            activity.findViewById(R.id.btn_chat_send).performClick();
            return input.getText().length() == 0;
        });
        // backend.pushes records each push request as sender, receiver and text; exactly one entry
        // is expected for this send.
        waitFor(() -> backend.pushes().size() == 1);
        assertArrayEquals(new String[]{"claire-dubois", "marc-leroy", "Rendez-vous au bar"}, backend.pushes().get(0));
    }

    @Test
    public void messagesMissedOfflineShowWhenTheNetworkIsBack() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        ChatActivity activity = open(contact("marc-leroy")).get();
        waitFor(() -> shown(activity) == 2);
        // the receiver skips the broadcast that comes with its registration
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Going offline and broadcasting again must show the banner.
        goOffline();
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> activity.findViewById(R.id.rlBannerNoConnection).getVisibility() == View.VISIBLE);
        Thread.sleep(300);

        // A message sent while offline reaches the backend, checked through the contacts list, but
        // must not appear in the open chat.
        Peer marc = peer("marc-leroy");
        marc.sendTo("claire-dubois", "Tu es parti ?");
        waitFor(() -> api("claire-dubois", "contacts", null).contains("Tu es parti ?"));
        marc.close();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, shown(activity));

        // Restoring the saved network info and broadcasting makes the screen load the missed
        // message as a third row and into local storage.
        shadowOf(cm).setActiveNetworkInfo(network);
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> shown(activity) == 3);
        assertEquals(3, LSMChatMessage.get(ctx, "marc-leroy").size());
    }

    @Test
    public void onlyThisContactsMessagesArriveLive() throws Exception {
        ChatActivity activity = open(contact("marc-leroy")).get();
        waitFor(() -> shown(activity) == 2);
        Peer marc = peer("marc-leroy");
        // A second member sends to the same user at the same time; the screen must show only the
        // open contact's messages.
        Peer sophie = peer("sophie-petit");
        // the app's socket opens in the background: resend until one arrives
        waitFor(() -> {
            sophie.sendTo("claire-dubois", "pas pour ce fil");
            marc.sendTo("claire-dubois", "Tu es où ?");
            Thread.sleep(100);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            return shown(activity) > 2;
        });
        RecyclerView list = activity.findViewById(R.id.messagesList);
        // every new row is Marc's
        for (int i = 0; i < shown(activity) - 2; i++) {
            // Each row is bound into a fresh view holder of type 0, so its text can be read
            // without laying out the list.
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().onBindViewHolder(row, i);
            assertEquals("Tu es où ?", ((TextView) ((ViewGroup) row.itemView).getChildAt(1)).getText().toString());
        }
        marc.close();
        sophie.close();
    }

    @Test
    public void blockAndUnblockRestartWithTheBackendsAnswer() throws Exception {
        ChatActivity activity = open(contact("marc-leroy")).get();
        waitFor(() -> shown(activity) == 2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llSendMsg).getVisibility());

        // Blocking from the menu and confirming makes the screen start itself again with the user
        // JSON, now marked blocked, and finish.
        shadowOf(activity).clickMenuItem(R.id.block_user);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertTrue(new Gson().fromJson(restart.getStringExtra("user"), User.class).getIsBlocked());
        assertTrue(activity.isFinishing());

        // The restarted screen hides the send bar and shows the blocked notice; the same menu item
        // then unblocks, and the next restart carries an unblocked user.
        ChatActivity blocked = Robolectric.buildActivity(ChatActivity.class, restart).setup().get();
        assertEquals(View.VISIBLE, blocked.findViewById(R.id.tvUserBlocked).getVisibility());
        assertEquals(View.GONE, blocked.findViewById(R.id.llSendMsg).getVisibility());

        shadowOf(blocked).clickMenuItem(R.id.block_user);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(blocked).peekNextStartedActivity() != null);
        assertFalse(new Gson().fromJson(shadowOf(blocked).getNextStartedActivity().getStringExtra("user"), User.class).getIsBlocked());
    }

    @Test
    public void backReturnsToTheChatPage() throws Exception {
        ChatActivity activity = open(contact("marc-leroy")).get();
        // Back opens MainActivity on page 2 through "vp_pos" and finishes this screen.
        activity.onBackPressed();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(2, main.getIntExtra("vp_pos", 0));
        assertTrue(activity.isFinishing());
    }
}
