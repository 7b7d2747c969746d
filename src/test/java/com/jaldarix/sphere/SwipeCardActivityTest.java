/*
 * Tests the swipe screen, which shows a sphere's members as cards in a Shuffle stack. A left swipe
 * or a right swipe is sent to the backend: a right swipe accepts someone who asked and otherwise
 * sends an ask, and an empty state replaces the stack once no card is left. open builds the
 * activity from a sphere's JSON and returns once the intro animation has ended. Other tests cover
 * moving between card sections, the icons that start other screens, filter results replacing the
 * cards, rebinding a reused card, a failed picture load and an incoming message.
 */
package com.jaldarix.sphere;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.BottomNavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.jaldarix.models.v2.UserProfile;
import com.jaldarix.sphere.adapters.ListSwipeAdapter;
import com.meetic.shuffle.Shuffle;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SwipeCardActivityTest extends BackendTestCase {

    private String sphere(int index) throws Exception {
        // index 0 of claire-dubois's list is the sphere with three members, Marc, Julie and Paul
        // in that order.
        return JsonParser.parseString(api("claire-dubois", "spheres", null)).getAsJsonArray().get(index).toString();
    }

    // The swipe screen once its intro animation has ended
    private SwipeCardActivity open(String sphere) throws Exception {
        ActivityController<SwipeCardActivity> controller = Robolectric.buildActivity(SwipeCardActivity.class,
                new Intent(ctx, SwipeCardActivity.class).putExtra("sphere", sphere)).create();
        SwipeCardActivity activity = controller.get();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.rlToolbar).getVisibility());
        controller.start().resume().visible();
        // the Lottie container turning GONE marks the end of the intro; the toolbar must be
        // visible by then.
        waitFor(() -> activity.findViewById(R.id.rlContentLottieSwipe).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlToolbar).getVisibility());
        return activity;
    }

    private static String title(SwipeCardActivity activity) {
        // the first menu item's title changes with the card section, so tests read it to tell
        // where the card is.
        return ((BottomNavigationView) activity.findViewById(R.id.bnvMenu)).getMenu().getItem(0).getTitle().toString();
    }

    private void swipe(SwipeCardActivity activity, int button) throws Exception {
        // a click on a disabled button would not count, so the test waits until it is enabled.
        waitFor(() -> activity.findViewById(button).isEnabled());
        activity.findViewById(button).performClick();
    }

    @Test
    public void swipesPostAskAcceptAndEndOnEmptyState() throws Exception {
        SwipeCardActivity activity = open(sphere(0));
        Shuffle shuffle = activity.findViewById(R.id.suffleSwipe);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.svSwipe).getVisibility());
        View card = shuffle.getFirstDraggableView();
        assertEquals("Marc Leroy", ((TextView) card.findViewById(R.id.tvName)).getText().toString());
        // a position without end date runs to today
        View position = ((ViewGroup) card.findViewById(R.id.llContentExpPast)).getChildAt(0);
        // the position starts in 01/2021 and has no end date, which gives "De 01/2021 à
        // aujourd'hui".
        assertEquals("De 01/2021 à aujourd'hui", ((TextView) position.findViewById(R.id.date)).getText().toString());

        swipe(activity, R.id.ivSwipeLeft);
        // a left swipe removes Marc from the sphere list served to Claire.
        waitFor(() -> !api("claire-dubois", "spheres", null).contains("marc-leroy"));
        // Julie asked Claire: a right swipe, here a finger drag, accepts and both become contacts
        waitFor(() -> activity.findViewById(R.id.ivSwipeRight).isEnabled());
        View julie = shuffle.getFirstDraggableView();
        long now = SystemClock.uptimeMillis();
        // the press at x 20 and the move to x 150 make a sideways drag of 130 pixels on the same
        // row.
        julie.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 100, 0));
        julie.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 150, 100, 0));
        // the section dots hide while the card is dragged sideways
        assertEquals(View.GONE, activity.findViewById(R.id.ivPositionTop).getVisibility());
        // the release lies 0.6 of the card width right of the press, which ends the drag as a
        // right swipe that the backend records.
        julie.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 20 + julie.getWidth() * 0.6f, 100, 0));
        // Julie's contacts then include Claire.
        waitFor(() -> api("julie-martin", "contacts", null).contains("claire-dubois"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivPositionTop).getVisibility());
        // Paul did not: a right swipe asks him
        swipe(activity, R.id.ivSwipeRight);
        // Paul's sphere list gains a CHAT_ASK entry.
        waitFor(() -> api("paul-bernard", "spheres", null).contains("CHAT_ASK"));

        // with all three cards gone, the empty state replaces the scroll view.
        waitFor(() -> activity.findViewById(R.id.rlEmptyState).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.svSwipe).getVisibility());
        // Paul, once asked, also leaves Claire's list.
        assertFalse(api("claire-dubois", "spheres", null).contains("paul-bernard"));
    }

    @Test
    public void menuAndScrollingMoveBetweenCardSections() throws Exception {
        SwipeCardActivity activity = open(sphere(0));
        // the first card starts on its top section
        assertEquals(R.drawable.circle_position_active, shadowOf(activity.findViewById(R.id.ivPositionTop).getBackground()).getCreatedFromResId());
        BottomNavigationView bnvMenu = activity.findViewById(R.id.bnvMenu);
        // three taps walk through the sections: the title reads Haut after the second and Plus
        // d'infos after the third.
        bnvMenu.getMenu().performIdentifierAction(R.id.nav, 0);
        bnvMenu.getMenu().performIdentifierAction(R.id.nav, 0);
        assertEquals("Haut", title(activity));
        bnvMenu.getMenu().performIdentifierAction(R.id.nav, 0);
        assertEquals("Plus d'infos", title(activity));

        // a finger scroll downwards from the top goes to the center, then the bottom
        ScrollView svSwipe = activity.findViewById(R.id.svSwipe);
        // each pass fakes a finger moving up from y 300 to y 200 around a 40 pixel scroll, which
        // counts as one step down; two steps lead from the top to the bottom, where the title is
        // Haut.
        for (int i = 0; i < 2; i++) {
            long now = SystemClock.uptimeMillis();
            svSwipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 300, 0));
            svSwipe.scrollBy(0, 40);
            svSwipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 200, 0));
        }
        assertEquals("Haut", title(activity));
    }

    @Test
    public void iconsOpenSearchFilterMessagesAndLinkedin() throws Exception {
        SwipeCardActivity activity = open(sphere(0));
        Shuffle shuffle = activity.findViewById(R.id.suffleSwipe);
        // the LinkedIn button opens WebViewActivity on the member's link.
        shuffle.getFirstDraggableView().findViewById(R.id.btLinkedinExp).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.linkedin.com/in/marc-leroy", web.getStringExtra("url"));

        activity.findViewById(R.id.ivSearch).performClick();
        assertEquals(SwipeSearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // the label filter: a result with Exposant only
        activity.findViewById(R.id.llFilterLabels).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SwipeSettingsActivity.class.getName(), settings.getComponent().getClassName());
        // the result mimics what the settings screen returns: a filter tag and the sphere as the
        // backend's filter on label id 1 answers it.
        Intent result = new Intent().putExtra("filter_tag", "filter_custom")
                .putExtra("sphere", api("claire-dubois", "spheres/1/members/filter", "{\"sphere_label_ids\":[{\"id\":1}]}"));
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, result);
        // the custom tag turns into the label "Filtre personnalisé".
        assertEquals("Filtre personnalisé", ((TextView) activity.findViewById(R.id.tvSettingsFilter)).getText().toString());
        // idling the main looper runs the posted card rebuild before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Marc Leroy", ((TextView) shuffle.getFirstDraggableView().findViewById(R.id.tvName)).getText().toString());
        // after the filter the Shuffle holds two child views, with Marc on top.
        assertEquals(2, shuffle.getChildCount());

        activity.findViewById(R.id.ivMessage).performClick();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // the message icon opens MainActivity on page 2, the chat list.
        assertEquals(2, main.getIntExtra("vp_pos", 0));
    }

    @Test
    public void aFilterGivingMembersToAnEmptySphereShowsTheirCards() throws Exception {
        JsonObject empty = JsonParser.parseString(sphere(0)).getAsJsonObject();
        // with no members the screen starts on its empty state.
        empty.add("members", new JsonArray());
        SwipeCardActivity activity = open(empty.toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlEmptyState).getVisibility());

        activity.findViewById(R.id.llFilterLabels).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        // filter_all with the full sphere must bring the cards back and hide the empty state.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra("filter_tag", "filter_all").putExtra("sphere", sphere(0)));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.rlEmptyState).getVisibility());
        Shuffle shuffle = activity.findViewById(R.id.suffleSwipe);
        assertEquals("Marc Leroy", ((TextView) shuffle.getFirstDraggableView().findViewById(R.id.tvName)).getText().toString());
    }

    @Test
    public void aCardBoundAgainShowsOnlyItsNewProfile() throws Exception {
        // the adapter below is built by the test and apart from the activity's cards; the activity
        // serves only as context and the Shuffle as parent.
        SwipeCardActivity activity = open(sphere(0));
        // Marc has it all; Julie, here without label, has no position, resume nor link; Paul's
        // link is empty
        JsonArray members = JsonParser.parseString(sphere(0)).getAsJsonObject().getAsJsonArray("members");
        members.get(1).getAsJsonObject().remove("sphereLabel");
        members.get(2).getAsJsonObject().getAsJsonObject("user").getAsJsonObject("userApps").addProperty("linkedin", "");
        // Gson turns the edited members JSON into the UserProfile list the adapter binds.
        ListSwipeAdapter adapter = new ListSwipeAdapter(activity, new Gson().fromJson(members, new TypeToken<List<UserProfile>>() {}.getType()));
        ListSwipeAdapter.CardViewHolder holder = adapter.onCreateViewHolder(activity.findViewById(R.id.suffleSwipe), 0);
        View card = holder.itemView;
        ViewGroup rows = card.findViewById(R.id.llContentExpPast);
        // binding Marc, then Julie, into one holder checks that Julie's empty fields clear what
        // Marc left: no position rows, both empty states shown and the link button hidden.
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        assertEquals(0, rows.getChildCount());
        assertEquals(View.VISIBLE, card.findViewById(R.id.rlEmptyStateExp).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.rlEmptyStateDescription).getVisibility());
        assertEquals(View.INVISIBLE, card.findViewById(R.id.btLinkedinExp).getVisibility());

        // binding Marc again brings back his single row and hides the empty states.
        adapter.onBindViewHolder(holder, 0);
        assertEquals(1, rows.getChildCount());
        assertEquals(View.GONE, card.findViewById(R.id.rlEmptyStateExp).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.llContentCategorie).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.tvDescription).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.rlEmptyStateDescription).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.btLinkedinExp).getVisibility());

        // Paul's link is empty, so a click on the button starts nothing.
        adapter.onBindViewHolder(holder, 2);
        card.findViewById(R.id.btLinkedinExp).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aPictureThatFailsToLoadClosesTheLoadingDialog() throws Exception {
        JsonObject sphere = JsonParser.parseString(sphere(0)).getAsJsonObject();
        for (JsonElement member : sphere.getAsJsonArray("members")) {
            // every member's picture points to a path under the backend's API that the test
            // expects to fail, so each load fails.
            member.getAsJsonObject().getAsJsonObject("user").getAsJsonObject("userInfos").addProperty("profilPicture", backend.getApiUrl() + "pictures/nobody");
        }
        open(sphere.toString());
        // the latest dialog must be the progress dialog, and it must be closed even though no
        // picture loaded.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void noSphereShowsErrorAndCloses() {
        // without the sphere extra the screen toasts and finishes.
        SwipeCardActivity activity = Robolectric.buildActivity(SwipeCardActivity.class).setup().get();
        assertEquals("Une erreur est survenue", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void incomingMessageShowsBubbleAndNoMembersShowsEmptyState() throws Exception {
        // a sphere with neither labels nor members shows the empty state and hides the label
        // filter.
        SwipeCardActivity activity = open("{\"id\":2,\"name\":\"Meetup Android\",\"sphereLabels\":[],\"members\":[]}");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlEmptyState).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.llFilterLabels).getVisibility());

        Peer marc = peer("marc-leroy");
        waitFor(() -> {
            // the message is sent again on each poll, so one sent before the screen is ready to
            // show it does not end the test; idling the looper runs the delivery before the bubble
            // is checked.
            marc.sendTo("claire-dubois", "Tu viens ?");
            Thread.sleep(100);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            return activity.findViewById(R.id.ivNewMsg).getVisibility() == View.VISIBLE;
        });
        // Marc's peer is closed once the bubble shows.
        marc.close();
    }
}
