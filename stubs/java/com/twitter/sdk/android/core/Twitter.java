// Stand-in for Twitter Kit's Twitter entry point (Twitter Kit is not served here): the timelines
// need no sign-in, so there is nothing to set up.
package com.twitter.sdk.android.core;

public class Twitter {

    public static void initialize(TwitterConfig twitterConfig) {
    }
}
