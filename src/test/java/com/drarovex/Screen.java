package com.drarovex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.animation.AnimationUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * Draws views as the screen shows them now, running animations included.
 */
public final class Screen {
    /**
     * The view must be attached and laid out: unattached, mAttachInfo is null and the reflection
     * throws; a zero width or height makes createBitmap throw.
     */
    public static Bitmap draw(View view) throws ReflectiveOperationException {
        // A window's views animate to the time of its last frame, and Robolectric draws no
        // frames of its own, so that time is set to now.
        Field attachInfoField = View.class.getDeclaredField("mAttachInfo");
        attachInfoField.setAccessible(true);
        Object attachInfo = attachInfoField.get(view);
        Field drawingTime = attachInfo.getClass().getDeclaredField("mDrawingTime");
        drawingTime.setAccessible(true);
        drawingTime.setLong(attachInfo, AnimationUtils.currentAnimationTimeMillis());

        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static File save(Bitmap bitmap, String name) throws IOException {
        // Relative to the working directory; the target folder must exist, and an older file of
        // the same name is overwritten.
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsoluteFile();
    }
}
