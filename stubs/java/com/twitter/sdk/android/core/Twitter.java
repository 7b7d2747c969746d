// Stand-in for Twitter Kit's Twitter entry point (Twitter Kit is not served here): keeps the
// configuration; the timelines need no sign-in.
package com.twitter.sdk.android.core;

public class Twitter {
    private static TwitterConfig config;

    public static void initialize(TwitterConfig twitterConfig) {
        config = twitterConfig;
    }
}
