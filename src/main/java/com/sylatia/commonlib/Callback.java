package com.sylatia.commonlib;

/**
 * Result of an SDK request: the parsed payload, or a failure message (which may be null).
 */
public interface Callback {
    void success(Object payload);

    void failure(String message);
}
