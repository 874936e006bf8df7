/*
 * Decodes the drawable resource with the given id into a Bitmap, using BitmapFactory and the
 * context's resources.
 */
package com.zenletia.fakegpsgo.instrumentation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageUtils {

    public static Bitmap getBitmapFromResource(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }
}
