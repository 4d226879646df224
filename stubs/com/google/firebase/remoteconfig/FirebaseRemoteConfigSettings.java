// Stand-in for Firebase Remote Config (not served here); see FirebaseRemoteConfig.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    private final long minimumFetchIntervalInSeconds;

    private FirebaseRemoteConfigSettings(long interval) {
        this.minimumFetchIntervalInSeconds = interval;
    }

    public static class Builder {
        /**
         * Starts at 0 here; the SDK's builder defaults to 12 hours.
         */
        private long interval;

        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            this.interval = seconds;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(interval);
        }
    }
}
