/*
 * Tests the pictures the engines produce. The start screen opens EngineActivity with an "engine"
 * extra of mandel or julia. A Mandelbrot screen starts at -0.75 with radius 1.5, uses the pallet
 * stored in preferences and, when msg_duration is on, shows the render time. A Julia screen starts
 * at 0 with radius 2, cx -0.687 and cy 0.312. Single-pixel renders check the colouring of inside
 * and escaping points, and a radius sweep checks the automatic iteration count.
 */
package nl.raltezo.android.fractals;

import static nl.raltezo.android.fractals.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

import nl.raltezo.android.fractals.engine.Engine;
import nl.raltezo.android.fractals.engine.EngineListener;
import nl.raltezo.android.fractals.engine.JuliaEngine;
import nl.raltezo.android.fractals.engine.MandelbrotEngine;
import nl.raltezo.android.fractals.util.Progress;

@RunWith(RobolectricTestRunner.class)
public class PictureTest
{
	@Test
	public void startScreenOpensEachEngine()
	{
		FractalsActivity start = Robolectric.buildActivity(FractalsActivity.class).setup().get();
		start.findViewById(R.id.fractal_mandelbrot).performClick();
		Intent mandel = shadowOf(start).getNextStartedActivity();
		start.findViewById(R.id.fractal_julia).performClick();
		Intent julia = shadowOf(start).getNextStartedActivity();
		assertEquals(EngineActivity.class.getName(), mandel.getComponent().getClassName());
		assertEquals("mandel", mandel.getStringExtra("engine"));
		assertEquals(EngineActivity.class.getName(), julia.getComponent().getClassName());
		assertEquals("julia", julia.getStringExtra("engine"));
	}

	@Test
	public void mandelbrotPictureInStoredPalletWithTimeToast()
	{
		// The preferences are written before the screen opens, so the activity reads them when it
		// is created.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putString("pallet", "Fire").putBoolean("msg_duration", true).commit();
		EngineActivity activity = open("mandel");
		Engine engine = activity.getEngine();
		Bitmap picture = view(activity).getBitmap();
		ProgressBar progress = activity.findViewById(R.id.progressBar1);

		assertTrue(engine instanceof MandelbrotEngine);
		assertEquals(new BigDecimal("-0.75"), engine.getX());
		assertEquals(1.5, engine.getRadius(), 0);
		assertEquals(view(activity).getWidth(), picture.getWidth());
		assertEquals(view(activity).getHeight(), picture.getHeight());
		assertColouredFrom(picture, pallet("Fire"));
		// The progress bar's maximum is the picture height, and the bar is hidden once rendering
		// is done.
		assertEquals(picture.getHeight(), progress.getMax());
		assertEquals(View.GONE, progress.getVisibility());
		// With msg_duration on, the toast gives the time with two decimals.
		assertTrue(ShadowToast.getTextOfLatestToast().matches("Rendered in \\d+\\.\\d\\d seconds"));
	}

	@Test
	public void juliaPictureInDefaultPallet()
	{
		EngineActivity activity = open("julia");
		Engine engine = activity.getEngine();
		Bundle c = engine.getAdditionalParameters();

		assertTrue(engine instanceof JuliaEngine);
		assertEquals(0, engine.getX().doubleValue(), 0);
		assertEquals(2.0, engine.getRadius(), 0);
		assertEquals(-0.687, c.getDouble("cx"), 0);
		assertEquals(0.312, c.getDouble("cy"), 0);
		assertColouredFrom(view(activity).getBitmap(), pallet("Sea"));
		// No toast appears here because msg_duration has not been turned on.
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}

	/** One pixel at c = 0 (inside) and at c = 1 + i, which escapes after two steps. */
	@Test
	public void colouringInsideAndEscapingPoints()
	{
		Engine mandel = new MandelbrotEngine(RuntimeEnvironment.getApplication());
		mandel.setPallet(pallet("Ice"));
		// c = 0 never escapes and gets the max-iteration colour. For c = 1 + i, z1 = 1 + i and z2
		// = (1 + i)² + (1 + i) = 1 + 3i, with |z2| = √10 > 2, so it gets gradient entry 2. Both
		// expected colours pass through an RGB_565 bitmap so that they are compared at that depth.
		assertEquals(pixel(Bitmap.createBitmap(new int[]{pallet("Ice").getMaxIterColor()}, 1, 1, Bitmap.Config.RGB_565)), pixelAt(mandel, 0, 0));
		assertEquals(pixel(Bitmap.createBitmap(pallet("Ice").getColors(), 256, 1, Bitmap.Config.RGB_565), 2), pixelAt(mandel, 1, 1));

		// c = 0: the Julia set is the unit disc, so 0 never escapes and 3 escapes after two steps
		Engine julia = new JuliaEngine(RuntimeEnvironment.getApplication());
		Bundle c = new Bundle();
		c.putDouble("cx", 0);
		c.putDouble("cy", 0);
		julia.setParameters(c);
		julia.setPallet(pallet("Ice"));
		Bitmap gradient = Bitmap.createBitmap(pallet("Ice").getColors(), 256, 1, Bitmap.Config.RGB_565);
		assertEquals(pixel(gradient, 0), pixelAt(julia, 0, 0));
		assertEquals(pixel(gradient, 2), pixelAt(julia, 3, 0));
	}

	@Test
	public void automaticIterationsGrowBelowRadiusHalf()
	{
		Engine[] engines = {new MandelbrotEngine(RuntimeEnvironment.getApplication()),
			new JuliaEngine(RuntimeEnvironment.getApplication())};
		for (Engine engine : engines) {
			// At radius 2 and at 0.5 the count stays 200, and at 0.05 it grows to 292. An explicit
			// setMaxIterations then replaces the automatic value.
			engine.setRegion(BigDecimal.ZERO, BigDecimal.ZERO, 2);
			assertEquals(200, engine.getMaxIterations());
			engine.setRegion(BigDecimal.ZERO, BigDecimal.ZERO, 0.5);
			assertEquals(200, engine.getMaxIterations());
			engine.setRegion(BigDecimal.ZERO, BigDecimal.ZERO, 0.05);
			assertEquals(292, engine.getMaxIterations());
			engine.setMaxIterations(50);
			assertEquals(50, engine.getMaxIterations());
		}
	}

	private static int pixel(Bitmap bitmap, int... x)
	{
		// With no index given, the pixel is taken at column 0; it is always taken from row 0.
		return bitmap.getPixel(x.length > 0 ? x[0] : 0, 0);
	}

	/** Renders one pixel centred on (x, y). */
	private static int pixelAt(Engine engine, double x, double y)
	{
		// A one-element array lets the anonymous listener hand the bitmap back to this method.
		final Bitmap[] result = new Bitmap[1];
		// With a radius of 1e-9, the single pixel samples essentially only the point (x, y).
		engine.setRegion(new BigDecimal(x), new BigDecimal(y), 1e-9);
		engine.calc(new EngineListener()
		{
			public void result(Bitmap bmp, long calcTime)
			{
				result[0] = bmp;
			}

			public Progress getProgress()
			{
				return new Progress()
				{
					public void setMax(int max)
					{
					}

					public void setProgress(int progress, Bitmap draft)
					{
					}
				};
			}
		}, 1, 1, false, false);
		// The result is awaited with waitFor instead of being read straight after calc returns.
		waitFor(() -> result[0] != null);
		return result[0].getPixel(0, 0);
	}
}
