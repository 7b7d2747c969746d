/*
 * Tests the chat page of MainActivity, opened with "vp_pos" 2, against the seeded backend: the
 * conversation ListView with its header, the new-contact RecyclerView, search, pull to refresh,
 * highlighting of an unread last message, recovery after a failed first load, the empty state, the
 * private sort, and the offline redirect. Row helpers subtract the header views, so row 0 is the
 * first contact, while direct getView calls use adapter position 1 for that same row.
 */
package com.jaldarix.sphere;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Filterable;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jaldarix.models.v2.User;
import com.jaldarix.tools.AppDatasManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest extends BackendTestCase {

    private MainActivity openChatPage() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(ctx, MainActivity.class).putExtra("vp_pos", 2)).setup().get();
    }

    // Rows of the list without its header
    private static int rows(ListView lvChat) {
        // -1 when no adapter is set yet; otherwise the adapter's count minus its headers.
        return lvChat.getAdapter() == null ? -1 : lvChat.getAdapter().getCount() - lvChat.getHeaderViewsCount();
    }

    private static String rowName(ListView lvChat, int row) {
        // Adds the header count so row 0 maps to the first user item, not to the header.
        return ((User) lvChat.getAdapter().getItem(row + lvChat.getHeaderViewsCount())).getUserInfos().getFullname();
    }

    private static void pullToRefresh(MainActivity activity) {
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_refresh_lv);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
    }

    @Test
    public void listsConversationsAndNewContactsAndOpensThem() throws Exception {
        MainActivity activity = openChatPage();
        ListView lvChat = activity.findViewById(R.id.lvChat);
        // The default user has one conversation in the list and one contact without messages in
        // rvNewContact.
        waitFor(() -> rows(lvChat) == 1);
        assertEquals("Marc Leroy", rowName(lvChat, 0));
        RecyclerView rvNewContact = activity.findViewById(R.id.rvNewContact);
        assertEquals(1, rvNewContact.getAdapter().getItemCount());

        // Position 1 of the raw adapter is the first conversation, since position 0 is the header.
        View row = lvChat.getAdapter().getView(1, null, lvChat);
        assertEquals("Avec plaisir, vers 14h ?", ((TextView) row.findViewById(R.id.tvLastMsg)).getText().toString());
        // Clicking the row opens ChatActivity with the contact's JSON; clicking its picture then
        // opens the profile flagged as coming from the chat list.
        row.performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("marc-leroy", new Gson().fromJson(chat.getStringExtra("user"), User.class).getUserInfos().getUserUrl());

        row.findViewById(R.id.ivProfilPicture).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertTrue(profile.getBooleanExtra("come_from_list_chat", false));

        // The first new-contact item is created and bound by hand so its click listener is set
        // without a layout pass.
        RecyclerView.ViewHolder holder = rvNewContact.getAdapter().createViewHolder(rvNewContact, 0);
        rvNewContact.getAdapter().bindViewHolder(holder, 0);
        holder.itemView.performClick();
        Intent newContact = shadowOf(activity).getNextStartedActivity();
        assertEquals("sophie-petit", new Gson().fromJson(newContact.getStringExtra("user"), User.class).getUserInfos().getUserUrl());
    }

    @Test
    public void searchListsEveryContactMatchingTheName() throws Exception {
        MainActivity activity = openChatPage();
        ListView lvChat = activity.findViewById(R.id.lvChat);
        waitFor(() -> rows(lvChat) == 1);
        MenuItem search = ((Toolbar) activity.findViewById(R.id.tbFragmentChat)).getMenu().findItem(R.id.ivSearch);
        // Expanding search lists every contact, the conversation and the new contact alike, so the
        // list grows to 2 rows.
        search.expandActionView();
        waitFor(() -> rows(lvChat) == 2);

        ((SearchView) search.getActionView()).setQuery("SOPH", false);
        // "SOPH" matches a name written in mixed case, so the search ignores case; "nobody" then
        // leaves 0 rows and shows the search empty state.
        waitFor(() -> rows(lvChat) == 1);
        assertEquals("Sophie Petit", rowName(lvChat, 0));

        ((SearchView) search.getActionView()).setQuery("nobody", false);
        waitFor(() -> rows(lvChat) == 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llEmptyStateSearch).getVisibility());
    }

    @Test
    public void pullToRefreshShowsNewConversations() throws Exception {
        MainActivity activity = openChatPage();
        ListView lvChat = activity.findViewById(R.id.lvChat);
        waitFor(() -> rows(lvChat) == 1);

        Peer sophie = peer("sophie-petit");
        sophie.sendTo("claire-dubois", "Coucou");
        // The refresh is pulled only once the backend lists the new message, so the reloaded list
        // must contain it.
        waitFor(() -> api("claire-dubois", "contacts", null).contains("Coucou"));
        pullToRefresh(activity);
        waitFor(() -> rows(lvChat) == 2);
        // the newest conversation comes first
        assertEquals("Sophie Petit", rowName(lvChat, 0));
        // The new contact now has a conversation, so the new-contact list is empty and its title
        // hidden.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.rvNewContact)).getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.tvNewContact).getVisibility());
        // the filter searches the refreshed list
        ((Filterable) ((HeaderViewListAdapter) lvChat.getAdapter()).getWrappedAdapter()).getFilter().filter("SOPH");
        // One row must remain after filtering, which shows the filter works on the refreshed data.
        waitFor(() -> rows(lvChat) == 1);
        sophie.close();
    }

    private static boolean highlighted(ListView lvChat) {
        TextView tvLastMsg = lvChat.getAdapter().getView(1, null, lvChat).findViewById(R.id.tvLastMsg);
        // A row counts as highlighted when its last-message text uses the sphere_textStrong color.
        return tvLastMsg.getCurrentTextColor() == lvChat.getContext().getColor(R.color.sphere_textStrong);
    }

    @Test
    public void aContactsMessageStaysHighlightedUntilTheConversationIsRead() throws Exception {
        Peer marc = peer("marc-leroy");
        // The contact's message is sent before the page opens, so its row starts highlighted as
        // unread.
        marc.sendTo("claire-dubois", "Tu es là ?");
        waitFor(() -> api("claire-dubois", "contacts", null).contains("Tu es là ?"));
        marc.close();
        MainActivity activity = openChatPage();
        ListView lvChat = activity.findViewById(R.id.lvChat);
        waitFor(() -> rows(lvChat) == 1);
        assertTrue(highlighted(lvChat));

        lvChat.getAdapter().getView(1, null, lvChat).performClick();
        // Opening the chat from the click's intent and waiting for all three messages reads the
        // conversation; the next refresh must then drop the highlight.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        RecyclerView messages = chat.findViewById(R.id.messagesList);
        waitFor(() -> messages.getAdapter() != null && messages.getAdapter().getItemCount() == 3);
        pullToRefresh(activity);
        waitFor(() -> !highlighted(lvChat));
    }

    private MainActivity openChatPageWhoseFirstLoadFails() throws Exception {
        // An invalid stored token makes the first loads fail; signIn afterwards restores a valid
        // token for the steps that follow.
        AppDatasManager.setAppDatas(ctx, "expired", "token");
        MainActivity activity = openChatPage();
        // the home list and the chat list both fail
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        signIn("claire-dubois");
        return activity;
    }

    @Test
    public void aRefreshAfterAFailedFirstLoadShowsTheChats() throws Exception {
        MainActivity activity = openChatPageWhoseFirstLoadFails();
        // A refresh after the failure must fill the list, stop the refresh spinner and start no
        // other screen.
        pullToRefresh(activity);
        ListView lvChat = activity.findViewById(R.id.lvChat);
        waitFor(() -> rows(lvChat) == 1);
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_lv)).isRefreshing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void searchOpenedAndClosedAfterAFailedFirstLoadShowsTheEmptyState() throws Exception {
        MainActivity activity = openChatPageWhoseFirstLoadFails();
        MenuItem search = ((Toolbar) activity.findViewById(R.id.tbFragmentChat)).getMenu().findItem(R.id.ivSearch);
        search.expandActionView();
        // Opening and closing search while no list was ever loaded must bring back the empty
        // state.
        search.collapseActionView();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llEmptyState).getVisibility());
    }

    @Test
    public void emptyStateReloadsAndGoesBackHome() throws Exception {
        // This seeded user has no contacts, so the empty state shows; reload toasts its notice and
        // back shows the home layout.
        signIn("paul-bernard");
        MainActivity activity = openChatPage();
        waitFor(() -> activity.findViewById(R.id.llEmptyState).getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.bEmptyReload).performClick();
        assertEquals("Rechargement en cours…", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.bEmptyBack).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llHome).getVisibility());
    }

    private static User contact(String name, Long dateContact, Long dateLastMessage) {
        // A null dateLastMessage leaves out lastMessage, while a null dateContact is written as
        // the JSON literal null.
        String last = dateLastMessage == null ? "" : ",\"lastMessage\":{\"date\":" + dateLastMessage + "}";
        return new Gson().fromJson("{\"userInfos\":{\"fullname\":\"" + name + "\"},\"dateContact\":" + dateContact + last + "}", User.class);
    }

    private static List<String> sorted(MainActivity activity, User... users) {
        // sortChatByLastMsg is private, so it is called by reflection on the activity's
        // chatFragment with a fresh ArrayList of the users.
        ArrayList<User> result = ReflectionHelpers.callInstanceMethod(activity.chatFragment, "sortChatByLastMsg",
                ReflectionHelpers.ClassParameter.from(ArrayList.class, new ArrayList<>(Arrays.asList(users))));
        List<String> names = new ArrayList<>();
        for (User user : result) {
            names.add(user.getUserInfos().getFullname());
        }
        return names;
    }

    @Test
    public void sortByLastMessageThenContactDate() {
        // Traced: c has the newest message, 9, and comes first; a and b tie at 5, and b's contact
        // date 3 beats a's 1; d has no message and comes last.
        MainActivity activity = openChatPage();
        // equal message dates keep the newer contact first; no message goes last
        assertEquals(Arrays.asList("c", "b", "a", "d"), sorted(activity,
                contact("a", 1L, 5L), contact("b", 3L, 5L), contact("c", 2L, 9L), contact("d", 4L, null)));
        // a missing contact date leaves nothing sorted
        assertTrue(sorted(activity, contact("a", 1L, 5L), contact("b", null, 6L)).isEmpty());
    }

    @Test
    public void offlineOpensNotConnectedScreen() {
        goOffline();
        MainActivity activity = openChatPage();
        // Offline, the page sends the user at once to NotConnectedActivity with "vp_pos" 1, not
        // the requested 2.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NotConnectedActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("vp_pos", 0));
    }
}
