package com.drarovex;

import android.content.Context;
import android.content.res.Configuration;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Hands on the device's angle as a device whose natural orientation is portrait would read it.
 */
public abstract class DrarovexOrientationEventListener extends OrientationEventListener {
    private final Context mContext;

    public DrarovexOrientationEventListener(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Called for every known reading, already turned into the angle a naturally portrait device
     * would report.
     */
    public abstract void onOrientationChangedWithCompatibilityAdjustments(int orientation);

    @Override
    public void onOrientationChanged(int orientation) {
        // A flat device reports ORIENTATION_UNKNOWN; such readings are dropped, so the subclass
        // only ever gets angles.
        if (orientation == ORIENTATION_UNKNOWN) {
            return;
        }
        // Held in its natural position, a landscape device reads 0 where a portrait one held
        // in landscape reads 270.
        if (isNaturallyLandscape()) {
            // For example, 0 becomes 270, 90 becomes 0 and 180 becomes 90; the modulo keeps every
            // result within 0 to 359.
            orientation = (orientation + 270) % 360;
        }
        onOrientationChangedWithCompatibilityAdjustments(orientation);
    }

    /**
     * Naturally landscape when the configuration and the rotation disagree: landscape while
     * unrotated, or portrait while turned a quarter.
     */
    private boolean isNaturallyLandscape() {
        int rotation = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        boolean turned = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        boolean landscape = mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        return landscape != turned;
    }
}
