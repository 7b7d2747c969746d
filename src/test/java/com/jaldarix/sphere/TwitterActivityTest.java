/*
 * Checks that TwitterActivity's boolean "hashtag" extra picks between a tweet search for "value"
 * and the timeline of that screen name, by counting the rvTwitter items each mode shows.
 */
package com.jaldarix.sphere;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TwitterActivityTest extends BackendTestCase {

    private RecyclerView timeline(boolean hashtag, String value) {
        Intent intent = new Intent(ctx, TwitterActivity.class).putExtra("hashtag", hashtag).putExtra("value", value);
        return Robolectric.buildActivity(TwitterActivity.class, intent).setup().get().findViewById(R.id.rvTwitter);
    }

    @Test
    public void hashtagSearchesTweetsElseUserTimeline() throws Exception {
        RecyclerView search = timeline(true, "#SalonTech");
        // Items arrive after loading, so each count is awaited rather than read at once.
        waitFor(() -> search.getAdapter().getItemCount() == 2);
        RecyclerView user = timeline(false, "meetupandroid");
        waitFor(() -> user.getAdapter().getItemCount() == 1);
    }
}
