// Plain stand-in for the Google Play services client: no served package has these members (the
// project calls them by their obfuscated names) and Robolectric lacks the Play services app.
package com.google.android.gms.common;

/** The outcome of a failed connection. */
public class ConnectionResult {
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    /** @return the error code. */
    public int c() {
        return errorCode;
    }
}
