/*
 * Base AsyncTask for one render. It snapshots the output size, the listener's Progress and the
 * RenderScript and interim flags at construction. The Julia and Mandelbrot tasks publish row
 * indexes as progress and return the finished Bitmap.
 */
package nl.raltezo.android.fractals.engine;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import nl.raltezo.android.fractals.util.Progress;

public abstract class FractalTask extends AsyncTask<Integer, Integer, Bitmap> {
	protected int width;
	protected int height;
	protected Progress progress = null;
	protected EngineListener listener;
	protected Bitmap bitmap = null;
	protected boolean rs;
	protected boolean interim;

	public FractalTask(EngineListener listener, int width, int height,
			boolean useRS, boolean interim) {
		this.listener = listener;
		this.width = width;
		this.height = height;
		this.progress = listener.getProgress();
		this.rs = useRS;
		this.interim = interim;
	}
	
}
