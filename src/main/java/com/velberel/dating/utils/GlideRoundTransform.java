/*
 * A Glide bitmap transformation that centre-crops the image to the requested output size and then
 * rounds its corners by a radius fixed in pixels at construction. equals, hashCode and
 * updateDiskCacheKey all depend on that pixel radius, so Glide treats two instances with the same
 * radius as one transformation in its caches.
 */
package com.velberel.dating.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Glide transformation: centre crop with rounded corners (radius in dp). */
public class GlideRoundTransform extends BitmapTransformation {

    private static final String ID = "com.velberel.dating.utils.GlideRoundTransform";
    private final int radius;

    public GlideRoundTransform(int dp) {
        // The dp value becomes pixels through the system display density; for example, 8 dp at
        // density 2.75 gives round(22.0) = 22 px.
        radius = Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        Bitmap cropped = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight);
        return TransformationUtils.roundedCorners(pool, cropped, radius);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GlideRoundTransform && ((GlideRoundTransform) o).radius == radius;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() * 31 + radius;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Appending the radius to the id means that a changed radius, for example 22 against 11
        // px, gives a different disk cache key.
        messageDigest.update((ID + radius).getBytes(StandardCharsets.UTF_8));
    }
}
