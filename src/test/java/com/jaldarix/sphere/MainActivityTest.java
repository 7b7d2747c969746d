package com.jaldarix.sphere;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends BackendTestCase {

    @Test
    public void startShowsHomeSpheresAndOpensOne() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView lvSpheres = activity.findViewById(R.id.lvSpheres);
        waitFor(() -> lvSpheres.getAdapter() != null && lvSpheres.getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llHome).getVisibility());
        assertEquals("Salon Tech Lyon", lvSpheres.getAdapter().getItem(0));

        shadowOf(lvSpheres).performItemClick(0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SphereEnterActivity.class.getName(), next.getComponent().getClassName());
    }
}
