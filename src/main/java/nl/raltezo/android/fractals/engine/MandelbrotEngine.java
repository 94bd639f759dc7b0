/*
 * Renders the Mandelbrot set over the engine's region, using each pixel both as the constant c and
 * as the starting z. doCalc starts a MandelbrotTask unless the size is not positive. The task runs
 * RenderScript or the Java loop, and the Java loop offers throttled partial bitmaps through the
 * shared bitmap field, which onProgressUpdate hands to Progress. onPostExecute reports the result
 * and the time since calc.
 */
package nl.raltezo.android.fractals.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.Short4;
import androidx.renderscript.Type;

import java.math.BigDecimal;

import nl.raltezo.android.fractals.engine.rs.ScriptC_mandelbrot;

public class MandelbrotEngine extends Engine {
	private static final String TAG ="MandelbrotEngine";
	private MandelbrotTask task = null;
	private static ScriptC_mandelbrot calcImage;
	
	public MandelbrotEngine(Context ctx) {
		super(ctx);
		init(ctx);
	}

	public void init(Context context) {
		if (mRs != null) {
			calcImage = new ScriptC_mandelbrot(mRs);
		}
	}
	
	@Override
	public void reset() {
		y = new BigDecimal("0");
		x = new BigDecimal("-0.75");
		radius = 1.5;
	}
	
	@Override
	public int getAutoMaxIterations() {
		// Same rule as JuliaEngine: the limit is at least 200 and rises as radius falls below 0.5.
		return Math.max(200 - (int)(40 * Math.log(radius*2.0)), 200);
	}
	
	@Override
	protected void doCalc(EngineListener listener, int width, int height, boolean rs, boolean interim) {
		// No task is started for an empty size, so the listener is never called.
		if (width <= 0 || height <= 0) return;
			task = new MandelbrotTask(listener, width, height, rs, interim);
			task.execute();
	}

	@Override
	public void cancel() {
		if (task!=null)
			task.cancel(true);
		task = null;
	}
	
	@Override
	public void clear() {
		super.clear();
	}
	
	private class MandelbrotTask extends FractalTask {
		public MandelbrotTask(EngineListener listener, int width, int height, boolean rs, boolean interim) {
			super(listener, width, height, rs, interim);
		}

		@Override
		protected Bitmap doInBackground(Integer... params)  {
			progress.setMax(height);
			
			// Cleared so that a cancelled RenderScript run, which skips the copy, returns null.
			bitmap = null;
			int it = getMaxIterations();
			Log.d(TAG, "Max iterations: "+it);
			int dim = Math.min(height, width);
			double step_i = radius * 2 / dim;
			double x_start = x.doubleValue() - step_i * width / 2;
			double y_start = y.doubleValue() - step_i * height / 2;
			Bitmap ret;
			if (mRs != null  && rs) {
				ret = doCalcRS(x_start, y_start, step_i, it);
			} else {
				ret = doCalc(x_start, y_start, step_i, it);
			}
			Log.d(TAG, "Done");
			return ret;
		}
		
		private Bitmap doCalc(double x_start, double y_start, double step_i, int it) {
			int[] colors = pallet.getColors();
			int maxIterColor = pallet.getMaxIterColor();
			int[] calc = new int[width * height];
			int seconds = 0;
			int ofs = 0;
			// Inside this method the loop variables x and y hide the engine's BigDecimal fields.
			for (int y=0;y<height;++y) {
				if (isCancelled())
					break;
				if ((y&7) == 7) {
					// Every eight rows, publish a partial bitmap at most once per elapsed second
					long duration = (System.currentTimeMillis() - time) / 1000L;
					if (duration > seconds) {
						// Only the first y rows are filled, so the partial bitmap is y pixels
						// tall. At row 63 with 2.3 s elapsed and seconds at 1, duration 2 exceeds
						// it, so an image is made and seconds becomes 2.
						bitmap = Bitmap.createBitmap(calc, 0, width, width, y, Bitmap.Config.RGB_565);
						++seconds;
					} else {
						// Null tells onProgressUpdate that this report carries no new interim
						// image.
						bitmap = null;
					}
					publishProgress(y);
				}
				double x_ = x_start;
				for (int x=0;x<width;++x) {
					double cx = x_;
					double cy = y_start;
					double xx;
					double yy;
					double xy;
					int k = 0;
					boolean reachedMaxIt;
					do {
						++k;
						// Tested before computing, so a point reaching the limit takes
						// maxIterColor without one more step.
						reachedMaxIt = k >= it;
						if (reachedMaxIt) break;
						xy = cx * cy;
						xx = cx *cx;
						yy = cy * cy;
						// x_ and y_start are the pixel's own coordinates and act as the constant
						// c.
						cy = xy + xy + y_start;
						cx = xx - yy + x_;
					} while (xx + yy < 4); 
						
					int p;
					// Counts 256 to 511 read the pallet backwards: k 100 uses entry 100 and k 300
					// uses (255-300) & 255 = 211, so colours sweep up and down with a period of
					// 512.
					if (reachedMaxIt)
						p = maxIterColor;
					else if ((k&256) == 0)
						p = colors[k & 255];
					else
						p = colors[255-k & 255];
					
					calc[ofs++] = p;
					x_ += step_i;
				}
				y_start += step_i;
				
			}

			// A cancelled run yields null rather than a half-filled image.
			if (isCancelled())
				return null;
			return Bitmap.createBitmap(calc, 0, width, width, height, Bitmap.Config.RGB_565);
		}

		private Bitmap doCalcRS(double x_start, double y_start, double step_i, int it) {
			Bitmap gradientBmp = pallet.getGradientBitmap();
			Short4 maxIterColor = pallet.getMaxColor();
			
			//Defining the output type.
			Type.Builder tb = new Type.Builder(mRs, Element.RGBA_8888(mRs));
			tb.setX(width).setY(height);
			Type outType = tb.create();

			Allocation outAloc = Allocation.createTyped(mRs, outType);
			Allocation inputAlloc =  Allocation.createFromBitmap(mRs, gradientBmp, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
			Allocation colorsAlloc =  Allocation.createSized(mRs, Element.RGBA_8888(mRs), gradientBmp.getWidth());
			// As in JuliaEngine, the gradient's full 512-pixel row becomes the colour table bound
			// to the kernel.
			colorsAlloc.copy1DRangeFrom(0, gradientBmp.getWidth(), inputAlloc, 0);
			
			calcImage.bind_colors(colorsAlloc);
			calcImage.set_maxIterColor(maxIterColor);
			
			calcImage.set_maxit(it);
			calcImage.set_x_start(x_start);
			calcImage.set_y_start(y_start);
			
			calcImage.set_step_i(step_i);
			calcImage.forEach_mandelbrot(outAloc);

			if (!isCancelled()) {
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				outAloc.copyTo(bitmap);
			}
			
			outAloc.destroy();
			colorsAlloc.destroy();
			inputAlloc.destroy();

			return bitmap;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progressValue) {
			// bitmap is non-null only on rows where the Java loop made an interim image.
			progress.setProgress(progressValue[0], bitmap);
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			if (isCancelled()) return;
				if (listener != null)
					listener.result(result, System.currentTimeMillis() - time);
		}
	}
	
	@Override
	public final String getType() {
		return "mandel";
	}

}
