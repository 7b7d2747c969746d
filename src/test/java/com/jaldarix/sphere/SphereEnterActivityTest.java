/*
 * Tests the screen for entering a sphere. It reads the sphere's JSON from the "sphere" extra,
 * prefills job and society from the stored user, and offers the sphere's labels as radio buttons.
 * A valid submit updates the job and the chosen label on the backend and then opens
 * SwipeCardActivity. Invalid fields get errors and the label dialog shows instead. Without a
 * sphere, the screen toasts and finishes.
 */
package com.jaldarix.sphere;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.jaldarix.tools.AppDatasManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SphereEnterActivityTest extends BackendTestCase {

    private SphereEnterActivity open(int sphereIndex) throws Exception {
        // the sphere comes from the list the backend serves for claire-dubois at the given index,
        // so the extra has the same shape the home list passes on.
        String sphere = JsonParser.parseString(api("claire-dubois", "spheres", null)).getAsJsonArray().get(sphereIndex).toString();
        return Robolectric.buildActivity(SphereEnterActivity.class, new Intent(ctx, SphereEnterActivity.class).putExtra("sphere", sphere)).setup().get();
    }

    @Test
    public void validFormPostsProfileThenLabelAndOpensSwipe() throws Exception {
        SphereEnterActivity activity = open(0);
        EditText etJob = activity.findViewById(R.id.etJob);
        EditText etSociety = activity.findViewById(R.id.etSociety);
        assertEquals("Développeuse mobile", etJob.getText().toString());
        assertEquals("Jaldarix", etSociety.getText().toString());

        // empty fields and no label: errors and the choice dialog, nothing sent
        etJob.setText("");
        etSociety.setText("");
        // with both fields empty and no label checked, the submit only flags errors and shows the
        // dialog.
        activity.findViewById(R.id.bSubmit).performClick();
        assertNotNull(etJob.getError());
        assertNotNull(etSociety.getError());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        etJob.setText("CTO");
        etSociety.setText("Jaldarix");
        RadioGroup rgLabels = activity.findViewById(R.id.rgLabels);
        // sphere 0 offers two labels; the first, checked below, is Exposant with id 1, as the
        // checks after the submit show.
        assertEquals(2, rgLabels.getChildCount());
        ((RadioButton) rgLabels.getChildAt(0)).performClick();
        activity.findViewById(R.id.bSubmit).performClick();
        // the posts run asynchronously; peek waits without consuming the intent read next.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent swipe = shadowOf(activity).getNextStartedActivity();
        assertEquals(SwipeCardActivity.class.getName(), swipe.getComponent().getClassName());
        assertTrue(swipe.getBooleanExtra("force_reload_home", false));
        // the sphere JSON passed on embeds the user's new userSphere, whose sphereLabelId is that
        // of the checked label, 1.
        assertEquals(1, JsonParser.parseString(swipe.getStringExtra("sphere")).getAsJsonObject().getAsJsonObject("userSphere").get("sphereLabelId").getAsInt());
        // others now see Claire's job and label
        String members = api("marc-leroy", "spheres/1/members", null);
        assertTrue(members.contains("\"job\":\"CTO\"") && members.contains("\"label\":\"Exposant\""));
        // the stored user, and so the profile page, has the new job
        assertEquals("CTO", AppDatasManager.getUserAppDatas(ctx).getUserInfos().getJob());
        // a new MainActivity on page 3 reads the stored user, so seeing CTO there shows that the
        // storage was updated.
        MainActivity profile = Robolectric.buildActivity(MainActivity.class, new Intent(ctx, MainActivity.class).putExtra("vp_pos", 3)).setup().get();
        assertEquals("CTO", ((TextView) profile.findViewById(R.id.tvJob)).getText().toString());
    }

    @Test
    public void sphereWithoutLabelsStoresUserAndGoesOn() throws Exception {
        // sphere 1 has no labels, so no label has to be picked before moving on.
        SphereEnterActivity activity = open(1);
        ((EditText) activity.findViewById(R.id.etJob)).setText("Fondatrice");
        // back here submits the form instead of only closing: the job is saved and swiping opens.
        activity.onBackPressed();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(SwipeCardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Fondatrice", AppDatasManager.getUserAppDatas(ctx).getUserInfos().getJob());
    }

    @Test
    public void noSphereShowsErrorAndCloses() {
        // with no extra there is no sphere to read, so the screen toasts and finishes.
        SphereEnterActivity activity = Robolectric.buildActivity(SphereEnterActivity.class).setup().get();
        assertEquals("Une erreur est survenue", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
