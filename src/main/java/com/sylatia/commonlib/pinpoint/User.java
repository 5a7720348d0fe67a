package com.sylatia.commonlib.pinpoint;

/**
 * The endpoint's user; the ids travel in EventId.
 */
public class User {
}
