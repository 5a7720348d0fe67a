/*
 * Pairs the device Demographic with a User; Gson writes both as nested JSON objects.
 */
package com.sylatia.commonlib.pinpoint;

public class Endpoint {
    private Demographic demographic;
    private User user;

    public void setDemographic(Demographic demographic) {
        this.demographic = demographic;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
