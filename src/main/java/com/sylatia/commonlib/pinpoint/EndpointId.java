/*
 * Joins the endpoint and its events into the payload a BatchItem carries.
 */
package com.sylatia.commonlib.pinpoint;

public class EndpointId {
    private Endpoint endpoint;
    private Events events;

    public void setEndpoint(Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    public void setEvents(Events events) {
        this.events = events;
    }
}
