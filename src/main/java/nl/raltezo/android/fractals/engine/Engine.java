/*
 * Base for fractal engines: it keeps the view region (a BigDecimal centre and a radius), the
 * iteration limit and the pallet. calc hands these to a subclass doCalc that starts a background
 * task, then stamps the time used for the reported duration. The RenderScript context is shared by
 * all engines and created once; if creation fails, the tasks use their Java loops. draw paints the
 * stored BitmapParts scaled to the current radius, and the parameter methods move the settings
 * through a Bundle.
 */
package nl.raltezo.android.fractals.engine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.Log;

import androidx.renderscript.RenderScript;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

public abstract class Engine {
	protected abstract void doCalc(EngineListener listener, int width, int height, boolean rs, boolean interim);

	protected BigDecimal x;
	protected BigDecimal y;
	protected double radius;

	private final Set<BitmapPart> parts = new HashSet<BitmapPart>();
	
	
	protected int maxIterations = 0;
	protected Pallet pallet;
	protected long time = 0L;

	private static final String TAG = Engine.class.getName();

	/**
	 * Static so every engine shares one context; it stays null when creation failed, which
	 * hasRenderScript and the tasks check.
	 */
	protected static RenderScript mRs;

	public Engine(Context ctx) {
		try {
			if (mRs==null)
				mRs = RenderScript.create(ctx);
		} catch (Throwable e){
			Log.w(TAG, "RenderScript init error", e);
		}
		// reset runs inside this constructor, before subclass field initialisers, so overrides may
		// only set base-class fields such as x, y and radius.
		reset();
	}

	/**
	 * Start calculation task
	 * 
	 * @param width
	 *            of output bitmap
	 * @param height
	 *            of output bitmap
	 */
	public void calc(EngineListener listener, int width, int height, boolean useRS, boolean interim) {
		doCalc(listener, width, height, useRS, interim);
		// Set just after the task is started; onPostExecute and the Mandelbrot interim throttle
		// both measure elapsed time from this value.
		time = System.currentTimeMillis();
	}

	public void setRegion(BigDecimal x, BigDecimal y, double radius) {
		this.x = x;
		this.y = y;
		this.radius = radius;
	}

	public Pallet getPallet() {
		return pallet;
	}

	public void setPallet(Pallet pallet) {
		this.pallet = pallet;
	}

	public BigDecimal getX() {
		return x;
	}

	public BigDecimal getY() {
		return y;
	}

	public double getRadius() {
		return radius;
	}

	public int getMaxIterations() {
		// A stored limit of 0 means automatic, so the subclass derives the limit from the radius
		// instead.
		if (isAutoMaxIterations())
			return getAutoMaxIterations();
		return maxIterations;
	}

	public boolean isAutoMaxIterations() {
		return maxIterations == 0;
	}

	public void setMaxIterations(int maxIterations) {
		this.maxIterations = maxIterations;
	}

	public void draw(Canvas canvas, float scale, PointF offset) {
		Paint imagePaint = new Paint();
		canvas.drawColor(0xff222222);

		int vwidth = canvas.getWidth();
		int vheight = canvas.getHeight();
		int dim = Math.min(vwidth, vheight);

		for (BitmapPart part : parts) {
			int width = part.getBitmap().getWidth();
			int height = part.getBitmap().getHeight();

			double zoom = part.getZoom();
			// Plane units per view pixel, with the shorter view side covering 2*radius; dim/2 is
			// integer division. For dim 1080 and radius 1.5, mx is about 0.00278.
			double mx = radius / (dim / 2);
			// If a part's zoom equals mx, rm is 1 and the bitmap is drawn at the plain gesture
			// scale; an rm of 2 halves the drawn size.
			double rm = zoom / mx;

			Matrix mat = new Matrix();
			// Centres the bitmap on the view and then shifts it by the gesture offset; the scale
			// pivots on the view centre.
			float tx = offset.x - (width - vwidth) / 2.0f;
			float ty = offset.y - (height - vheight) / 2.0f;
			mat.setTranslate(tx, ty);
			float rmx = scale / (float) rm;
			mat.postScale(rmx, rmx, vwidth / 2, vheight / 2);

			canvas.drawBitmap(part.getBitmap(), mat, imagePaint);
		}
	}

	public void clear() {
	}

	public abstract void reset();

	public abstract int getAutoMaxIterations();

	public abstract String getType();

	public boolean hasRenderScript() {
		return mRs != null;
	}

	protected synchronized void addPart(BitmapPart part) {
		parts.add(part);
	}

	public abstract void cancel();

	public Bundle getAdditionalParameters() {
		return null;
	}

	public Bundle getParameters() {
		Bundle result = new Bundle();
		result.putDouble("x", getX().doubleValue());
		result.putDouble("y", getY().doubleValue());
		result.putDouble("radius", getRadius());
		result.putInt("iterations", getMaxIterations());
		result.putBoolean("auto_iterations", isAutoMaxIterations());
		return result;
	}

	public void setParameters(Bundle info) {
		// Reads "iter" and "color", which are not the keys getParameters writes. A missing "iter"
		// keeps the current iterations, and an unknown or missing colour keeps the current pallet.
		if (info.containsKey("iter"))
			setMaxIterations(info.getInt("iter"));
		String color = info.getString("color");
		for (Pallet p : Pallet.getPallets()) {
			if (p.getName().equals(color)) {
				setPallet(p);
				break;
			}
		}
	}	
}
