/*
 * Checks SwipeSettingsActivity, opened with the first sphere the backend lists for a seeded user.
 * It shows one label switch per row, all on at start. On back press it returns RESULT_OK with a
 * filter tag and the sphere cut down to the members whose labels are still switched on.
 */
package com.jaldarix.sphere;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.jaldarix.models.v2.Sphere;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SwipeSettingsActivityTest extends BackendTestCase {

    private SwipeSettingsActivity open() throws Exception {
        // api(...) returns the text of a JSON array, and its first element is passed on unchanged
        // as the "sphere" extra.
        String sphere = JsonParser.parseString(api("claire-dubois", "spheres", null)).getAsJsonArray().get(0).toString();
        return Robolectric.buildActivity(SwipeSettingsActivity.class, new Intent(ctx, SwipeSettingsActivity.class).putExtra("sphere", sphere)).setup().get();
    }

    private static Switch labelSwitch(SwipeSettingsActivity activity, int row) {
        // Rows are the children of llContentSwipeSetting in layout order, and sw_setting is looked
        // up inside the chosen row only.
        return ((LinearLayout) activity.findViewById(R.id.llContentSwipeSetting)).getChildAt(row).findViewById(R.id.sw_setting);
    }

    // Leaves the screen and gives back its result
    private Intent leave(SwipeSettingsActivity activity) throws Exception {
        // Back press is what produces the result. Finishing is awaited rather than assumed, and
        // only then are the result code and intent read.
        activity.onBackPressed();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void chosenLabelsFilterTheMembers() throws Exception {
        SwipeSettingsActivity all = open();
        assertTrue(labelSwitch(all, 0).isChecked() && labelSwitch(all, 1).isChecked());
        Intent allResult = leave(all);
        assertEquals("filter_all", allResult.getStringExtra("filter_tag"));
        assertEquals(3, new Gson().fromJson(allResult.getStringExtra("sphere"), Sphere.class).getMembers().size());

        SwipeSettingsActivity custom = open();
        // Turning off row 1 should give "filter_custom" and two members, the second of them
        // labelled Exposant.
        labelSwitch(custom, 1).setChecked(false);
        Intent customResult = leave(custom);
        assertEquals("filter_custom", customResult.getStringExtra("filter_tag"));
        Sphere sphere = new Gson().fromJson(customResult.getStringExtra("sphere"), Sphere.class);
        assertEquals(2, sphere.getMembers().size());
        assertEquals("Exposant", sphere.getMembers().get(1).getSphereLabel().getLabel());
    }

    @Test
    public void noLabelGivesNoMembersWithoutRequest() throws Exception {
        SwipeSettingsActivity activity = open();
        // The backend is stopped before leaving, so the expected empty member list cannot come
        // from a filter request. It is restarted afterwards on free ports (0, 0).
        backend.stop();
        labelSwitch(activity, 0).setChecked(false);
        labelSwitch(activity, 1).setChecked(false);
        Intent result = leave(activity);
        assertTrue(new Gson().fromJson(result.getStringExtra("sphere"), Sphere.class).getMembers().isEmpty());
        backend.start(0, 0);
    }
}
