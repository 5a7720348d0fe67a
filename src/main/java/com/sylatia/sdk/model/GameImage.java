package com.sylatia.sdk.model;

import com.google.gson.annotations.SerializedName;

/**
 * One carousel image of GET /apps/{packageId}/{sdkKey}/benefits: a URL, or for a placeholder a
 * drawable id.
 */
public class GameImage {
    @SerializedName("image")
    String mImage;

    public GameImage(String image) {
        mImage = image;
    }

    public String getImage() {
        return mImage;
    }
}
