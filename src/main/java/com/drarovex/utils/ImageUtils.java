/*
 * Loads an image from the app's assets through the running VerdeActivity and wraps the decoded
 * bitmap in a drawable that uses that activity's resources.
 */
package com.drarovex.utils;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.drarovex.activity.VerdeActivity;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {
    /**
     * The named image from the app's assets, as a BitmapDrawable. A missing file throws.
     */
    public static Drawable Drawable(String fileName) throws IOException {
        Activity activity = VerdeActivity.getActivity();
        InputStream stream = activity.getAssets().open(fileName);
        // The finally block closes the asset stream whether decoding returns normally or throws.
        try {
            return new BitmapDrawable(activity.getResources(), BitmapFactory.decodeStream(stream));
        } finally {
            stream.close();
        }
    }
}
