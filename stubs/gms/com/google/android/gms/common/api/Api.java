// Plain stand-in for the Google Play services client, which runs only beside the device's Play
// services app; Robolectric lacks that app.
package com.google.android.gms.common.api;

/** Marks an API a client is built for; the only one is LocationServices.API. */
public final class Api {
}
