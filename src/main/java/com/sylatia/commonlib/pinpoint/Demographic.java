/*
 * Device and app description placed in each event's endpoint, filled by
 * CommonServiceBroker.registerEvent. Gson writes it as JSON under these field names. It has only
 * setters, since its only job is to be serialised.
 */
package com.sylatia.commonlib.pinpoint;

public class Demographic {
    private String make;
    private String model;
    private String modelVersion;
    private String timezone;
    private String locale;
    private String appVersion;
    private String platform;
    private String platformVersion;

    public void setMake(String make) {
        this.make = make;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setModelVersion(String modelVersion) {
        this.modelVersion = modelVersion;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setPlatformVersion(String platformVersion) {
        this.platformVersion = platformVersion;
    }
}
