package com.sylatia.sdk.model;

/**
 * The master app's signed-in user; access is true while the user's subscription is paid.
 */
public class User {
    String userId;
    String familyId;
    boolean access;
}
