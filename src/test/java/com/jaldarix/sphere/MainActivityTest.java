/*
 * Drives MainActivity through its "vp_pos" extra, which picks the page shown at start: 0 is the
 * home list of spheres, 2 the chat list and 3 the profile. Each test builds a fresh activity with
 * start, waits for data the backend fixture serves, then checks which views are visible. Clicks
 * are checked by the intent they fire, read back from the shadow activity; the target screen is
 * never launched.
 */
package com.jaldarix.sphere;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends BackendTestCase {

    /**
     * setup runs create, start and resume, so the activity has already asked for its data when it
     * is returned; vpPos ends up as the int extra "vp_pos".
     */
    private MainActivity start(int vpPos) {
        Intent intent = new Intent(ctx, MainActivity.class).putExtra("vp_pos", vpPos);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void startShowsHomeSpheresAndOpensOne() throws Exception {
        final MainActivity activity = start(0);
        final ListView lvSpheres = activity.findViewById(R.id.lvSpheres);
        // the list fills asynchronously, so the adapter is polled until both spheres are in;
        // reading it any earlier sees a null adapter or zero items.
        waitFor(() -> lvSpheres.getAdapter() != null && lvSpheres.getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llHome).getVisibility());
        assertEquals("Salon Tech Lyon", lvSpheres.getAdapter().getItem(0));

        shadowOf(lvSpheres).performItemClick(0);
        // getNextStartedActivity consumes the recorded intent, so it can be read only once.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SphereEnterActivity.class.getName(), next.getComponent().getClassName());
        // the sphere travels as JSON text, so finding its name fragment shows the clicked row is
        // the one passed on.
        assertTrue(next.getStringExtra("sphere").contains("\"name\":\"Salon Tech Lyon\""));
    }

    @Test
    public void vpPosPicksChatOrProfilePage() throws Exception {
        MainActivity chat = start(2);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.flChat).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.llHome).getVisibility());
        // the chat list's back-to-home button
        waitFor(() -> chat.findViewById(R.id.bEmptyBack).hasOnClickListeners());
        // the back button leaves the chat page and shows the home page again.
        chat.findViewById(R.id.bEmptyBack).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.llHome).getVisibility());

        // a second activity in the same test, built on page 3, shows the stored user's full name.
        MainActivity profile = start(3);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.llProfile).getVisibility());
        assertEquals("Claire Dubois", ((TextView) profile.findViewById(R.id.tvFullname)).getText().toString());
        profile.findViewById(R.id.bEditProfile).performClick();
        assertEquals(ProfileEditActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }
}
