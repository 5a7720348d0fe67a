/*
 * Per-event fields that Gson writes to JSON under the field names shown, including sdkKey spelled
 * this way. registerEvent sets every field except metrics. Empty strings stand for missing user,
 * family and triggering-game ids.
 */
package com.sylatia.commonlib.pinpoint;

public class EventId {
    private String userId;
    private String androidId;
    private String familyId;
    private String sdkKey;
    private String customEvent;
    private boolean inTrial;
    private String triggeringGame;
    private boolean hasActiveSubscription;
    private String eventType;
    private String clientSdkVersion;
    private String timestamp;
    /**
     * Not set by registerEvent, so it stays null and Gson leaves it out unless setMetrics is
     * called.
     */
    private Metrics metrics;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public void setFamilyId(String familyId) {
        this.familyId = familyId;
    }

    public void setSDKKey(String sdkKey) {
        this.sdkKey = sdkKey;
    }

    public void setCustomEvent(String customEvent) {
        this.customEvent = customEvent;
    }

    public void setInTrial(boolean inTrial) {
        this.inTrial = inTrial;
    }

    public void setTriggeringGame(String triggeringGame) {
        this.triggeringGame = triggeringGame;
    }

    public void setHasActiveSubscription(boolean hasActiveSubscription) {
        this.hasActiveSubscription = hasActiveSubscription;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setClientSdkVersion(String clientSdkVersion) {
        this.clientSdkVersion = clientSdkVersion;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setMetrics(Metrics metrics) {
        this.metrics = metrics;
    }
}
