/*
 * Stand-in for Firebase JobDispatcher's JobParameters; the app reads none of them. It carries the
 * start id of the service run that the job belongs to.
 */
package com.firebase.jobdispatcher;

public final class JobParameters {

    final int startId;

    JobParameters(int startId) {
        this.startId = startId;
    }
}
