// Plain stand-in for the Google Play services client: no served package has these members (the
// project calls them by their obfuscated names) and Robolectric lacks the Play services app.
package com.google.android.gms.common.api;

/** Receives the result of a PendingResult. */
public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
