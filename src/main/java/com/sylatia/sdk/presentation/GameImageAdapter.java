/*
 * Gives a RecyclerView one full-size, centre-cropped ImageView per GameImage and fills it through
 * the given Glide RequestManager. The list is kept by reference, so the adapter reads whatever the
 * caller's list holds at bind time.
 */
package com.sylatia.sdk.presentation;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.sylatia.sdk.R;
import com.sylatia.sdk.model.GameImage;

import java.util.List;

/**
 * The carousel's pages, one image each, loaded with Glide. A placeholder's image is a drawable
 * id; an image that fails to load shows broken_image.
 */
public class GameImageAdapter extends RecyclerView.Adapter<GameImageAdapter.ViewHolder> {
    private final RequestManager requestManager;
    private final List<GameImage> gameImages;

    public GameImageAdapter(RequestManager requestManager, List<GameImage> gameImages) {
        this.requestManager = requestManager;
        this.gameImages = gameImages;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Views are built in code with no layout file; MATCH_PARENT both ways makes each image
        // fill a whole page.
        ImageView imageView = new ImageView(parent.getContext());
        imageView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new ViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String image = gameImages.get(position).getImage();
        // A digits-only string becomes an Integer, which Glide loads as a drawable resource id.
        // Any other string, such as an image URL, is loaded as is.
        Object model = TextUtils.isDigitsOnly(image) ? (Object) Integer.valueOf(image) : image;
        // into() on a recycled ImageView replaces its earlier Glide request, so a slow load for an
        // old position cannot land on a reused page.
        requestManager.load(model).error(R.drawable.broken_image).into((ImageView) holder.itemView);
    }

    @Override
    public int getItemCount() {
        return gameImages.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
