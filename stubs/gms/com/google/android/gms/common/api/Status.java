// Plain stand-in for the Google Play services client, which runs only beside the device's Play
// services app; Robolectric lacks that app.
package com.google.android.gms.common.api;

/** A status code result; 0 is success. */
public class Status implements Result {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    /** @return true when the status code is 0. */
    public boolean isSuccess() {
        // Only 0 counts as success here; Play services also treats negative codes, such as
        // SUCCESS_CACHE, as success.
        return statusCode == 0;
    }

    /** @return the status code. */
    public int getStatusCode() {
        return statusCode;
    }
}
