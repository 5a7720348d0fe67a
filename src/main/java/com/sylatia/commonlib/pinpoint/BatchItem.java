package com.sylatia.commonlib.pinpoint;

/**
 * One event or usage record as POST /events receives it.
 */
public class BatchItem {
    private EndpointId endpointId;

    public void setEndpointId(EndpointId endpointId) {
        this.endpointId = endpointId;
    }
}
