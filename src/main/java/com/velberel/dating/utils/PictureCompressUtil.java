/*
 * Shrinks a bitmap to fit a box while keeping its aspect ratio, and never enlarges it.
 */
package com.velberel.dating.utils;

import android.graphics.Bitmap;

public class PictureCompressUtil {

    /** Scales src down to fit within maxW x maxH, keeping its aspect ratio; null stays null. */
    public Bitmap ratio(Bitmap src, int maxW, int maxH) {
        if (src == null) {
            return null;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        // The smaller ratio decides; for example, 4000x3000 into 1080x1080 gives scale 0.27 and a
        // 1080x810 result.
        float scale = Math.min((float) maxW / w, (float) maxH / h);
        if (scale >= 1f) {
            return src;
        }
        return Bitmap.createScaledBitmap(src, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
    }
}
