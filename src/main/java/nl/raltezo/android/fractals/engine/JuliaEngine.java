/*
 * Renders a Julia set for the fixed constant (cx, cy) over the engine's region. doCalc starts a
 * JuliaTask, whose background step maps pixels to the plane and then runs either the RenderScript
 * kernel or the Java escape-time loop. onPostExecute passes the bitmap and the time since calc to
 * the listener. cx and cy travel through the parameter Bundle alongside the base settings.
 */
package nl.raltezo.android.fractals.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.Short4;
import androidx.renderscript.Type;

import java.math.BigDecimal;

import nl.raltezo.android.fractals.engine.rs.ScriptC_julia;

public class JuliaEngine extends Engine {
	private static final String TAG = JuliaEngine.class.getName();
	private double cx = -0.687;
	private double cy = 0.312;
	private JuliaTask task = null;
	/**
	 * Static and shared by all instances; it stays null without a RenderScript context, and in
	 * that case doInBackground never reaches doCalcRS.
	 */
	private static ScriptC_julia calcImage;
	
	public JuliaEngine(Context ctx) {
		super(ctx);
		init(ctx);
	}

	@Override
	public void reset() {
		x = new BigDecimal(0);
		y = new BigDecimal(0);
		radius = 2.0;
	}

	@Override
	public int getAutoMaxIterations() {
		// Never below 200, because the log term only raises the limit once radius is under 0.5.
		// Radius 2.0 gives 200-55, clamped to 200; radius 0.01 gives 200+156 = 356.
		return Math.max(200 - (int)(40 * Math.log(radius*2.0)), 200);
	}

	@Override
	protected void doCalc(EngineListener listener, int width, int height, boolean rs, boolean interim) {
			task = new JuliaTask(listener, width, height, rs, interim);
			task.execute();
	}
	
	@Override
	public void cancel() {
		if (task!=null)
			task.cancel(true);
	}
	
	
	@Override
	public Bundle getParameters() {
		Bundle result = super.getParameters();
		result.putAll(getAdditionalParameters());
		return result;
	}

	@Override
	public Bundle getAdditionalParameters() {
		Bundle result = new Bundle();
		result.putDouble("cx", cx);
		result.putDouble("cy", cy);
		return result;
	}

	@Override
	public void setParameters(Bundle info) {
		super.setParameters(info);
		Log.i(TAG, "cx=" + info.getDouble("cx"));
		// Bundle.getDouble returns 0.0 for a missing key, so a bundle without cx or cy sets the
		// constant to 0.
		cx = info.getDouble("cx");
		Log.i(TAG, "cy=" + info.getDouble("cy"));
		cy = info.getDouble("cy");
	}


	private class JuliaTask extends FractalTask {

		public JuliaTask(EngineListener listener, int width, int height, boolean useRS, boolean interim) {
			super(listener, width, height, useRS, interim);
		}

		@Override
		protected Bitmap doInBackground(Integer... params) {
			progress.setMax(height);

			int it = getMaxIterations();

			int dim = Math.min(width, height);
			// Plane units per pixel, chosen so the shorter side spans 2*radius, with the start
			// values centring (x, y). For 1080x1920 at radius 2, the step is about 0.0037 and
			// x_start is -2.0.
			double step_i = radius * 2 / dim;
			double x_start = x.doubleValue() - step_i * width / 2;
			double y_start = y.doubleValue() - step_i * height / 2;
			// RenderScript is used when it is available and the rs flag asks for it.
			if (mRs != null && rs) {
				return doCalcRS(x_start, y_start, step_i, it);
			}
			return doCalc(x_start, y_start, step_i, it);
		}

		private Bitmap doCalc(double x_start, double y_start,
				double step_i, int it) {
			int[] colors = pallet.getColors();

			int[] calc = new int[width * height];

			int ix = 0;
			for (int i = 0; i < height; i++) {
				if (isCancelled())
					break;
				// Reports the row index; onProgressUpdate forwards it without an interim bitmap.
				publishProgress(i);
				double x_ = x_start;
				for (int j = 0; j < width; j++) {
					double x = x_;
					// Each pixel is the starting z, and the same constant (cx, cy) is added at
					// every step.
					double y = y_start;
					int p, count = 0;
					double x2, y2;
					do {
						++count;
						x2 = x * x;
						y2 = y * y;
						double xy2 = 2.0 * x * y;
						y = xy2 + cy;
						x = x2 - y2 + cx;
					} while (count < it && x2 + y2 < 16);

					if (count < it) {
						// Counts 256 to 511 read the pallet backwards for a mirrored sweep: for
						// count 300, 255-300 = -45 and -45 & 255 = 211. Points that never escape
						// use entry 0.
						if ((count & 256) != 0)
							p = 255 - count;
						else
							p = count;
						p = p & 255;
					} else
						p = 0;

					calc[ix++] = colors[p];
					x_ += step_i;
				}
				y_start += step_i;
			}

			return Bitmap.createBitmap(calc, 0, width, width, height,
					Bitmap.Config.RGB_565);
		}

		private Bitmap doCalcRS(double x_start, double y_start,
				double step_i, int it) {
			Bitmap gradientBmp = pallet.getGradientBitmap();
			Short4 maxIterColor = pallet.getMaxColor();
			
			//Defining the output type.
			Type.Builder tb = new Type.Builder(mRs, Element.RGBA_8888(mRs));
			tb.setX(width).setY(height);
			Type outType = tb.create();

			Allocation outAloc = Allocation.createTyped(mRs, outType);
			// The 512x1 gradient bitmap is copied into a one-dimensional allocation of its width,
			// which is bound to the kernel as its colour table.
			Allocation inputAlloc =  Allocation.createFromBitmap(mRs, gradientBmp, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
			Allocation colorsAlloc =  Allocation.createSized(mRs, Element.RGBA_8888(mRs), gradientBmp.getWidth());
			colorsAlloc.copy1DRangeFrom(0, gradientBmp.getWidth(), inputAlloc, 0);

			calcImage.bind_colors(colorsAlloc);
			
			calcImage.set_maxIterColor(maxIterColor);
			
			calcImage.set_cx(cx);
			calcImage.set_cy(cy);
			calcImage.set_step_i(step_i);
			calcImage.set_x_start(x_start);
			calcImage.set_y_start(y_start);
			calcImage.set_maxit(it);

			calcImage.forEach_julia(outAloc);
			
			// Cancellation is only checked after the kernel launch; a cancelled task skips the
			// copy and returns the null bitmap field.
			if (!isCancelled()) {
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				outAloc.copyTo(bitmap);
				Log.d(TAG, String.format("Bitmap %d %d", bitmap.getWidth(), bitmap.getHeight()));
			}
			
			outAloc.destroy();
			colorsAlloc.destroy();
			inputAlloc.destroy();
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Drops a cancelled task's result so that a stale render never reaches the listener.
			if (isCancelled())
				return;
			if (listener != null)
				listener.result(result,
						System.currentTimeMillis() - time);
		}

		@Override
		protected void onProgressUpdate(Integer... progressValue) {
			progress.setProgress(progressValue[0], null);
		}

	}
	
	public void init(Context context) {
		if (mRs != null) {
			calcImage = new ScriptC_julia(mRs);
		}
	}
	
	@Override
	public final String getType() {
		return "julia";
	}
}
