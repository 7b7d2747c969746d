// Stand-in for Twitter Kit's SearchTimeline (Twitter Kit is not served here): tweets whose text
// holds the query.
package com.twitter.sdk.android.tweetui;

import android.net.Uri;

public class SearchTimeline implements Timeline {
    private final String query;

    private SearchTimeline(String query) {
        this.query = query;
    }

    @Override
    public String query() {
        return "q=" + Uri.encode(query);
    }

    public static class Builder {
        private String query;

        public Builder query(String query) {
            this.query = query;
            return this;
        }

        public SearchTimeline build() {
            return new SearchTimeline(query);
        }
    }
}
