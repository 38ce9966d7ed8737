/*
 * Stand-in for Firebase JobDispatcher's Job: the service to start. The tag, recurrence and
 * constraints are taken and not used, since the stand-in driver starts the service at once.
 */
package com.firebase.jobdispatcher;

public final class Job {

    final Class<? extends JobService> service;

    private Job(Class<? extends JobService> service) {
        this.service = service;
    }

    public static final class Builder {

        private Class<? extends JobService> service;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            return this;
        }

        public Builder setConstraints(int... constraints) {
            return this;
        }

        public Job build() {
            return new Job(service);
        }
    }
}
