/*
 * Draws a row of page dots across the bottom of a RecyclerView carousel. The constructor resolves
 * both colours once and turns dp sizes into pixels. getItemOffsets reserves a strip under each
 * page, and onDrawOver paints one dot per item in that strip, highlighting the first visible
 * position.
 */
package com.sylatia.sdk.presentation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A dot per page under the carousel: the current page's in the primary colour, the others in the
 * secondary.
 */
public class DotIndicatorDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int primaryColor;
    private final int secondaryColor;
    private final float radius;
    private final float spacing;

    public DotIndicatorDecoration(Context context, int primaryColorRes, int secondaryColorRes) {
        primaryColor = ContextCompat.getColor(context, primaryColorRes);
        secondaryColor = ContextCompat.getColor(context, secondaryColorRes);
        float density = context.getResources().getDisplayMetrics().density;
        // Sizes are dp scaled by density: at density 2 the radius is 8 px and dot centres sit 32
        // px apart.
        radius = 4 * density;
        spacing = 16 * density;
    }

    /**
     * Leaves a strip under each page for the dots.
     */
    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        outRect.bottom = (int) (2 * spacing);
    }

    @Override
    public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int count = state.getItemCount();
        // The cast throws unless the layout manager is a LinearLayoutManager. The first visible
        // position counts as the current page; NO_POSITION (-1) leaves every dot secondary.
        int current = ((LinearLayoutManager) parent.getLayoutManager()).findFirstVisibleItemPosition();
        // Centres the row: n dots span spacing*(n-1) from first to last centre, so a 400 px parent
        // with 3 dots 32 px apart starts at (400-64)/2 = 168.
        float startX = (parent.getWidth() - spacing * (count - 1)) / 2f;
        float y = parent.getHeight() - spacing;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == current ? primaryColor : secondaryColor);
            canvas.drawCircle(startX + i * spacing, y, radius, paint);
        }
    }
}
