/*
 * Checks that SwipeSearchActivity, given a sphere as JSON in its "sphere" extra, lists members in
 * lvSearch. Online it lists three rows even though the passed sphere holds one member. Offline it
 * lists the passed sphere. With no extra it shows an error toast and closes. Typing or filtering
 * narrows the rows by name, and a row click opens that member's profile.
 */
package com.jaldarix.sphere;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jaldarix.models.v2.UserProfile;
import com.jaldarix.sphere.adapters.SwipeSearchAdapter;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SwipeSearchActivityTest extends BackendTestCase {

    // A sphere carrying Marc only
    private static final String SPHERE = "{\"id\":1,\"name\":\"Salon Tech Lyon\",\"sphereLabels\":[],\"members\":["
            + "{\"user\":{\"userInfos\":{\"userUrl\":\"marc-leroy\",\"fullname\":\"Marc Leroy\"}}}]}";

    private SwipeSearchActivity open() {
        return Robolectric.buildActivity(SwipeSearchActivity.class, new Intent(ctx, SwipeSearchActivity.class).putExtra("sphere", SPHERE)).setup().get();
    }

    /**
     * Gives -1 while no adapter is set, so waitFor conditions stay false instead of throwing on a
     * null adapter before the list loads.
     */
    private static int rows(ListView lvSearch) {
        return lvSearch.getAdapter() == null ? -1 : lvSearch.getAdapter().getCount();
    }

    @Test
    public void onlineListsBackendMembersFilteredByName() throws Exception {
        SwipeSearchActivity activity = open();
        ListView lvSearch = activity.findViewById(R.id.lvSearch);
        waitFor(() -> rows(lvSearch) == 3);

        ((EditText) activity.findViewById(R.id.etSearch)).setText("JUL");
        waitFor(() -> rows(lvSearch) == 1);
        lvSearch.getAdapter().getView(0, null, lvSearch).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("julie-martin", profile.getStringExtra("user_url"));
        assertEquals("Visiteur", profile.getStringExtra("user_label"));
    }

    @Test
    public void offlineListsThePassedSphere() throws Exception {
        // goOffline runs before open(), so the activity is created in that state. The single row
        // of SPHERE is then counted at once, with no wait.
        goOffline();
        SwipeSearchActivity activity = open();
        ListView lvSearch = activity.findViewById(R.id.lvSearch);
        assertEquals(1, rows(lvSearch));

        // the filter searches the refreshed list
        SwipeSearchAdapter adapter = (SwipeSearchAdapter) lvSearch.getAdapter();
        // Neither new profile is the member of SPHERE, so the one row left after "JUL" can only
        // come from this list.
        adapter.refresh(new Gson().fromJson("[{\"user\":{\"userInfos\":{\"fullname\":\"Julie Martin\"}}},"
                + "{\"user\":{\"userInfos\":{\"fullname\":\"Paul Bernard\"}}}]", new TypeToken<ArrayList<UserProfile>>() {}.getType()));
        // Filter.filter works asynchronously, so the count is awaited rather than read right away.
        adapter.getFilter().filter("JUL");
        waitFor(() -> rows(lvSearch) == 1);
    }

    @Test
    public void noSphereShowsErrorAndCloses() {
        // Built with no intent extras, so the activity has no sphere to parse.
        SwipeSearchActivity activity = Robolectric.buildActivity(SwipeSearchActivity.class).setup().get();
        assertEquals("Une erreur est survenue", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
