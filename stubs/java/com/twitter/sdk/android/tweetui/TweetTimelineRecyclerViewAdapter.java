// Stand-in for Twitter Kit's TweetTimelineRecyclerViewAdapter (Twitter Kit is not served here):
// loads its timeline from the backend stand-in's tweets service, then shows a row a tweet in the
// given style.
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jaldarix.sphere.vars.GlobalVars;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class TweetTimelineRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    static class Tweet {
        String screenName;
        String text;
    }

    private final Context context;
    private final int styleResId;
    private List<Tweet> tweets = new ArrayList<>();

    private TweetTimelineRecyclerViewAdapter(Context context, final Timeline timeline, int styleResId) {
        this.context = context;
        this.styleResId = styleResId;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (Reader reader = new InputStreamReader(new URL(GlobalVars.API_URL + "tweets?" + timeline.query()).openStream(), "UTF-8")) {
                    final List<Tweet> loaded = new Gson().fromJson(reader, new TypeToken<List<Tweet>>() {
                    }.getType());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            tweets = loaded;
                            notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                    // an unreachable service leaves the timeline empty
                }
            }
        }).start();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // In this stub the style is only a theme wrapped around a TextView, unlike Twitter Kit,
        // where setViewStyle styles its tweet views.
        TextView row = new TextView(new ContextThemeWrapper(context, styleResId));
        row.setPadding(32, 24, 32, 24);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RecyclerView.ViewHolder(row) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Tweet tweet = tweets.get(position);
        ((TextView) holder.itemView).setText("@" + tweet.screenName + "\n" + tweet.text);
    }

    @Override
    public int getItemCount() {
        return tweets.size();
    }

    public static class Builder {
        private final Context context;
        private Timeline timeline;
        private int styleResId;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTimeline(Timeline timeline) {
            this.timeline = timeline;
            return this;
        }

        public Builder setViewStyle(int styleResId) {
            this.styleResId = styleResId;
            return this;
        }

        public TweetTimelineRecyclerViewAdapter build() {
            return new TweetTimelineRecyclerViewAdapter(context, timeline, styleResId);
        }
    }
}
