// Stand-in for org.xms.f.remoteconfig.ExtensionRemoteConfigSettings (HMS/GMS converter layer over Firebase/AGC
// Remote Config settings, not served): keeps the two fetch intervals the app sets.
package org.xms.f.remoteconfig;

public class ExtensionRemoteConfigSettings {
    private final long fetchTimeoutInSeconds;
    private final long minimumFetchIntervalInSeconds;

    private ExtensionRemoteConfigSettings(Builder builder) {
        this.fetchTimeoutInSeconds = builder.fetchTimeoutInSeconds;
        this.minimumFetchIntervalInSeconds = builder.minimumFetchIntervalInSeconds;
    }

    public long getFetchTimeoutInSeconds() {
        return fetchTimeoutInSeconds;
    }

    public long getMinimumFetchIntervalInSeconds() {
        return minimumFetchIntervalInSeconds;
    }

    public static class Builder {
        private long fetchTimeoutInSeconds = 60;
        private long minimumFetchIntervalInSeconds = 43200;

        /**
         * Negative values are kept here; Firebase Remote Config throws IllegalArgumentException
         * for a negative timeout or interval.
         */
        public Builder setFetchTimeoutInSeconds(long seconds) {
            this.fetchTimeoutInSeconds = seconds;
            return this;
        }

        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            this.minimumFetchIntervalInSeconds = seconds;
            return this;
        }

        public ExtensionRemoteConfigSettings build() {
            return new ExtensionRemoteConfigSettings(this);
        }
    }
}
