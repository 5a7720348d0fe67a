/*
 * A single duration value that an EventId can carry as metrics.
 */
package com.sylatia.commonlib.pinpoint;

public class Metrics {
    private long duration;

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
