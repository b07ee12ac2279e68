// Plain stand-in for the Google Play services client, which runs only beside the device's Play
// services app; Robolectric lacks that app.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/** Hands out one random advertising id per process, with limit-ad-tracking off. */
public final class AdvertisingIdClient {
    private static final Info INFO = new Info(UUID.randomUUID().toString());

    private AdvertisingIdClient() {
    }

    /** Never throws here; the real client throws IOException when Play services is unreachable. */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        // There is no main-thread check here, while the Play services client throws
        // IllegalStateException when called on the main thread.
        return INFO;
    }

    public static final class Info {
        private final String id;

        private Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return false;
        }
    }
}
