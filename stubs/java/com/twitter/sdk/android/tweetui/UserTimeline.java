// Stand-in for Twitter Kit's UserTimeline (Twitter Kit is not served here): tweets of one screen
// name.
package com.twitter.sdk.android.tweetui;

import android.net.Uri;

public class UserTimeline implements Timeline {
    private final String screenName;

    private UserTimeline(String screenName) {
        this.screenName = screenName;
    }

    @Override
    public String query() {
        return "screen_name=" + Uri.encode(screenName);
    }

    public static class Builder {
        private String screenName;

        public Builder screenName(String screenName) {
            this.screenName = screenName;
            return this;
        }

        public UserTimeline build() {
            return new UserTimeline(screenName);
        }
    }
}
