/*
 * Crops to a circle with Glide's helper, then strokes a ring onto that bitmap. equals, hashCode
 * and updateDiskCacheKey all use the pixel width and the colour, so Glide caches results
 * separately for each border.
 */
package com.velberel.dating.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Glide transformation: circle crop with a border ring (width in dp). */
public class GlideCircleWithBorder extends BitmapTransformation {

    private static final String ID = "com.velberel.dating.utils.GlideCircleWithBorder";
    private final float borderWidth;
    private final int borderColor;

    public GlideCircleWithBorder(Context context, int borderWidthDp, int borderColor) {
        // Converted to pixels once; 2 dp at density 3 gives 6 px.
        this.borderWidth = borderWidthDp * context.getResources().getDisplayMetrics().density;
        this.borderColor = borderColor;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        Bitmap circle = TransformationUtils.circleCrop(pool, toTransform, outWidth, outHeight);
        if (!circle.isMutable()) {
            // A Canvas needs a mutable bitmap, so an immutable result is copied first.
            circle = circle.copy(Bitmap.Config.ARGB_8888, true);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(borderColor);
        paint.setStrokeWidth(borderWidth);
        float c = circle.getWidth() / 2f;
        // The stroke is centred on the path, so the radius is reduced by half the width to keep
        // the ring inside. A c of 100 with a width of 6 gives radius 97, painting from 94 to 100.
        new Canvas(circle).drawCircle(c, c, c - borderWidth / 2f, paint);
        return circle;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GlideCircleWithBorder)) {
            return false;
        }
        GlideCircleWithBorder other = (GlideCircleWithBorder) o;
        return other.borderWidth == borderWidth && other.borderColor == borderColor;
    }

    @Override
    public int hashCode() {
        return (ID.hashCode() * 31 + Float.floatToIntBits(borderWidth)) * 31 + borderColor;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update((ID + borderWidth + "," + borderColor).getBytes(StandardCharsets.UTF_8));
    }
}
