package com.sylatia.commonlib.pinpoint;

import com.sylatia.commonlib.Callback;

/**
 * A queued BatchItem with the path it is sent to, how many times a failed send is retried and,
 * when given, the callback told how the send ended.
 */
public class BatchItemContainer {
    public final BatchItem batchItem;
    public final String path;
    public int retries;
    public final Callback callback;

    public BatchItemContainer(BatchItem batchItem, String path, int retries) {
        this(batchItem, path, retries, null);
    }

    public BatchItemContainer(BatchItem batchItem, String path, int retries, Callback callback) {
        this.batchItem = batchItem;
        this.path = path;
        this.retries = retries;
        this.callback = callback;
    }
}
