package com.sylatia.sdk.model;

import com.google.gson.annotations.SerializedName;

/**
 * The answer of GET /price: the subscription price, formatted in the local currency.
 */
public class ShazingPrice {
    @SerializedName("price")
    String mPrice;

    public String getPrice() {
        return mPrice;
    }
}
