/*
 * Callback for a finished render with its elapsed milliseconds, plus the progress reporter a task
 * reads once when it is built.
 */
package nl.raltezo.android.fractals.engine;

import android.graphics.Bitmap;

import nl.raltezo.android.fractals.util.Progress;

public interface EngineListener {
	void result(Bitmap bmp, long calcTime);
	Progress getProgress();
}
