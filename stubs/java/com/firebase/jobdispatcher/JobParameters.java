/*
 * Stand-in for Firebase JobDispatcher's JobParameters; the app reads none of them.
 */
package com.firebase.jobdispatcher;

public final class JobParameters {

    JobParameters() {
    }
}
