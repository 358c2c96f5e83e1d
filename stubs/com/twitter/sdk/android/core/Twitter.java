// Stand-in for com.twitter.sdk.android.core.Twitter (Twitter Kit, not served): holds the configuration given to
// initialize; the Twitter service itself is not contacted.
package com.twitter.sdk.android.core;

public class Twitter {
    private static volatile Twitter instance;
    private final TwitterConfig config;

    private Twitter(TwitterConfig config) {
        this.config = config;
    }

    public static void initialize(TwitterConfig config) {
        synchronized (Twitter.class) {
            if (instance == null) instance = new Twitter(config);
        }
    }

    public static Twitter getInstance() {
        if (instance == null) throw new IllegalStateException("Must initialize Twitter before using getInstance()");
        return instance;
    }

    /**
     * Null when the config had none; Twitter Kit then builds one from the consumer key and secret
     * string resources.
     */
    public TwitterAuthConfig getTwitterAuthConfig() {
        return config.twitterAuthConfig;
    }

    public boolean isDebug() {
        return config.debug;
    }
}
