// Stand-in for Twitter Kit's Timeline (Twitter Kit is not served here): the query a timeline
// sends to the tweets service of the backend stand-in.
package com.twitter.sdk.android.tweetui;

public interface Timeline {
    // Query string of the tweets request, e.g. "q=%23sphere"
    String query();
}
