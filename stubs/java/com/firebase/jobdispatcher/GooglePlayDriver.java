/*
 * Stand-in for Firebase JobDispatcher's GooglePlayDriver. The real one hands the job to Google
 * Play services; this one starts the job's service at once, as if its constraints were met.
 */
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;

public final class GooglePlayDriver {

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }

    void schedule(Job job) {
        context.startService(new Intent(context, job.service));
    }
}
