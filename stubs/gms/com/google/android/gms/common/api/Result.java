// Plain stand-in for the Google Play services client, which runs only beside the device's Play
// services app; Robolectric lacks that app.
package com.google.android.gms.common.api;

/** The result of a call, handed to a ResultCallback. */
public interface Result {
}
