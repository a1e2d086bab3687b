/*
 * Only the receiver id is kept; the real builder also keeps the stop-receiver setting.
 */
package com.google.android.gms.cast.framework;

/**
 * Stand-in for the Cast framework's options (a device service, not served here for this API).
 */
public class CastOptions {

    private final String receiverApplicationId;

    private CastOptions(Builder builder) {
        receiverApplicationId = builder.receiverApplicationId;
    }

    public String getReceiverApplicationId() {
        return receiverApplicationId;
    }

    public static class Builder {
        private String receiverApplicationId;

        public Builder setReceiverApplicationId(String receiverApplicationId) {
            this.receiverApplicationId = receiverApplicationId;
            return this;
        }

        public Builder setStopReceiverApplicationWhenEndingSession(boolean stop) {
            return this;
        }

        public CastOptions build() {
            return new CastOptions(this);
        }
    }
}
