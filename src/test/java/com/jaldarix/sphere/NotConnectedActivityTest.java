/*
 * Checks that the offline screen keeps the user on it while there is no network. Once a network is
 * back, it opens MainActivity with the page number it was started with. Connectivity is switched
 * through the shadow ConnectivityManager.
 */
package com.jaldarix.sphere;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotConnectedActivityTest extends BackendTestCase {

    @Test
    public void retriesUntilOnlineThenOpensMainWithItsPage() {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // the active network is saved before goOffline so that the same network can be put back
        // later.
        NetworkInfo network = cm.getActiveNetworkInfo();
        goOffline();
        NotConnectedActivity activity = Robolectric.buildActivity(NotConnectedActivity.class,
                new Intent(ctx, NotConnectedActivity.class).putExtra("vp_pos", 3)).setup().get();

        activity.findViewById(R.id.bConnectedOk).performClick();
        assertEquals("Toujours pas connecté", ShadowToast.getTextOfLatestToast());
        // a retry without a network starts nothing and leaves the screen open.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        shadowOf(cm).setActiveNetworkInfo(network);
        activity.findViewById(R.id.bConnectedOk).performClick();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // 3 was the extra given at start; the default 0 would mean the home page instead.
        assertEquals(3, main.getIntExtra("vp_pos", 0));
    }
}
