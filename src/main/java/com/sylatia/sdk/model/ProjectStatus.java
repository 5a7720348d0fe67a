/*
 * Gson-mapped project status read from the JSON keys isActive, status and trialDuration.
 */
package com.sylatia.sdk.model;

import com.google.gson.annotations.SerializedName;

public class ProjectStatus {
    @SerializedName("isActive")
    Boolean mIsActive;
    @SerializedName("status")
    String mStatus;
    @SerializedName("trialDuration")
    long mTrial;

    boolean getIsActive() {
        // A missing or null isActive reads as false, so unboxing it never throws.
        return mIsActive == null ? false : mIsActive;
    }
}
