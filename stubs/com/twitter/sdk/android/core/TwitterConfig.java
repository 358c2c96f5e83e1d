// Stand-in for com.twitter.sdk.android.core.TwitterConfig (Twitter Kit, not served): the settings Twitter.initialize takes.
package com.twitter.sdk.android.core;

import android.content.Context;
import java.util.concurrent.ExecutorService;

public class TwitterConfig {
    final Context context;
    final TwitterAuthConfig twitterAuthConfig;
    final ExecutorService executorService;
    final boolean debug;

    private TwitterConfig(Builder builder) {
        this.context = builder.context;
        this.twitterAuthConfig = builder.twitterAuthConfig;
        this.executorService = builder.executorService;
        this.debug = builder.debug;
    }

    /**
     * Unlike Twitter Kit's builder, this stub has no logger setter; it keeps only the auth config,
     * executor and debug flag.
     */
    public static class Builder {
        private final Context context;
        private TwitterAuthConfig twitterAuthConfig;
        private ExecutorService executorService;
        private boolean debug;

        public Builder(Context context) {
            if (context == null) throw new IllegalArgumentException("Context must not be null.");
            this.context = context.getApplicationContext();
        }

        public Builder twitterAuthConfig(TwitterAuthConfig authConfig) {
            this.twitterAuthConfig = authConfig;
            return this;
        }

        public Builder executorService(ExecutorService executorService) {
            this.executorService = executorService;
            return this;
        }

        public Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public TwitterConfig build() {
            return new TwitterConfig(this);
        }
    }
}
