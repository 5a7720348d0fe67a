package com.sylatia.commonlib.pinpoint;

/**
 * A queued BatchItem with the path it is sent to and how many times a failed send is retried.
 */
public class BatchItemContainer {
    public final BatchItem batchItem;
    public final String path;
    public int retries;

    public BatchItemContainer(BatchItem batchItem, String path, int retries) {
        this.batchItem = batchItem;
        this.path = path;
        this.retries = retries;
    }
}
