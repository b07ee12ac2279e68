// Plain stand-in for the Google Play services client: no served package has these members (the
// project calls them by their obfuscated names) and Robolectric lacks the Play services app.
package com.google.android.gms.common.api;

/** A status code result; 0 is success. */
public class Status implements Result {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    /** @return true when the status code is 0. */
    public boolean d() {
        return statusCode == 0;
    }

    /** @return the status code. */
    public int f() {
        return statusCode;
    }
}
