/*
 * Shows a scrolling list of tweets built with the Twitter SDK. When the "hashtag" extra is true,
 * the "value" extra is used as a search query. Otherwise it is used as a user screen name. Both
 * timelines feed the same adapter type with the same light style.
 */
package com.jaldarix.sphere;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.twitter.sdk.android.tweetui.SearchTimeline;
import com.twitter.sdk.android.tweetui.TweetTimelineRecyclerViewAdapter;
import com.twitter.sdk.android.tweetui.UserTimeline;

public class TwitterActivity extends AppCompatActivity {
    private ImageView ivBack;
    private RecyclerView rvTwitter;
    TweetTimelineRecyclerViewAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_twitter);

        //PASSED INTENTS
        Boolean hashtag = getIntent().getBooleanExtra("hashtag", false);
        String screenName = getIntent().getStringExtra("value");
        //FINDS
        ivBack = (ImageView) findViewById(R.id.ivBack);
        rvTwitter = (RecyclerView) findViewById(R.id.rvTwitter);
        //LISTENERS
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back icon behaves the same as the system back key.
                onBackPressed();
            }
        });
        rvTwitter.setLayoutManager(new LinearLayoutManager(this));
        // hashtag defaults to false, so without that extra the screen shows a user timeline.
        if (hashtag) {
            SearchTimeline Timeline = new SearchTimeline.Builder()
                    .query(screenName)
                    .build();

            adapter = new TweetTimelineRecyclerViewAdapter.Builder(this)
                    .setTimeline(Timeline)
                    .setViewStyle(R.style.tw__TweetLightWithActionsStyle)
                    .build();
        }else {
            UserTimeline Timeline = new UserTimeline.Builder()
                    .screenName(screenName)
                    .build();

            adapter = new TweetTimelineRecyclerViewAdapter.Builder(this)
                    .setTimeline(Timeline)
                    .setViewStyle(R.style.tw__TweetLightWithActionsStyle)
                    .build();
        }
        // Both branches assign adapter, so it is set before being attached here.
        rvTwitter.setAdapter(adapter);

    }
}
