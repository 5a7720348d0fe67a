/*
 * Wraps the EventId one level deeper in the JSON payload.
 */
package com.sylatia.commonlib.pinpoint;

public class Events {
    private EventId eventId;

    public void setEventId(EventId eventId) {
        this.eventId = eventId;
    }
}
