/*
 * Checks UserProfileActivity, opened with a "user_url" extra. It shows that member's name, the
 * passed "user_label" and a grid of app shortcuts that start dial or mail intents. When opened
 * from the chat list, back press returns to MainActivity.
 */
package com.jaldarix.sphere;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest extends BackendTestCase {

    @Test
    public void showsMemberAndOpensItsApps() throws Exception {
        Intent intent = new Intent(ctx, UserProfileActivity.class).putExtra("user_url", "marc-leroy").putExtra("user_label", "Exposant");
        UserProfileActivity activity = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
        GridView gvApps = activity.findViewById(R.id.gvApps);
        // The grid adapter is expected to be set only once the profile has arrived, so its
        // presence signals that the name and apps can be checked.
        waitFor(() -> gvApps.getAdapter() != null);
        assertEquals("Marc Leroy", ((TextView) activity.findViewById(R.id.tvFullname)).getText().toString());
        assertEquals("Exposant", ((TextView) activity.findViewById(R.id.tvUserLabel)).getText().toString());
        assertEquals(3, gvApps.getAdapter().getCount());

        // getView(position, null, parent) builds a new cell whose click starts that app's intent.
        // Positions 0 and 1 are expected to be the phone and mail entries.
        gvApps.getAdapter().getView(0, null, gvApps).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0612345678", dial.getDataString());
        gvApps.getAdapter().getView(1, null, gvApps).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:marc@example.org", mail.getDataString());
    }

    @Test
    public void fromChatListBackReturnsToChatPage() {
        Intent intent = new Intent(ctx, UserProfileActivity.class).putExtra("user_url", "marc-leroy").putExtra("come_from_list_chat", true);
        UserProfileActivity activity = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
        // With come_from_list_chat set, back press is expected to start MainActivity at page index
        // 2 through vp_pos and finish this activity.
        activity.onBackPressed();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(2, main.getIntExtra("vp_pos", 0));
        assertTrue(activity.isFinishing());
    }
}
