/*
 * Chooses which base-URL system property CommonNetworkBroker reads.
 */
package com.sylatia.commonlib;

public enum Environment {
    PRODUCTION,
    TEST
}
