// Stand-in for Twitter Kit's TwitterAuthConfig (Twitter Kit is not served here): the timelines
// need no keys.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
