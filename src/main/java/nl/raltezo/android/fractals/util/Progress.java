package nl.raltezo.android.fractals.util;

import android.graphics.Bitmap;

/**
 * An interface for an object that can register progress
 */
public interface Progress {

    void setMax(int max);
    /**
     * Progress is reported against the limit passed to setMax.
     */
    void setProgress(int progress, Bitmap draft);

}
