/*
 * Wraps a status with the held PendingResult array into a BatchResult, and passes its a() call on
 * to the parent and then to each element.
 */
package com.google.android.gms.common.api;

import com.google.android.gms.internal.zznv;

public final class Batch extends zznv {

    PendingResult[] g;
    boolean e;
    boolean f;
    int d;
    Object h;

    public BatchResult a(Status status) {
        return new BatchResult(status, g);
    }

    @Override
    public void a() {
        super.a();
        // Throws NullPointerException here if g was never set.
        for (PendingResult pendingResult : g) {
            pendingResult.a();
        }
    }

    @Override
    public Result b(Status status) {
        return a(status);
    }

}
