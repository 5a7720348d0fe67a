package com.sylatia.sdk.model;

import com.google.gson.annotations.SerializedName;

/**
 * One benefit icon of GET /benefits; a placeholder's icon is a drawable id.
 */
public class ShazingBenefit {
    @SerializedName("name")
    String mName;
    @SerializedName("icon")
    String mIcon;

    public ShazingBenefit(String name, String icon) {
        mName = name;
        mIcon = icon;
    }
}
