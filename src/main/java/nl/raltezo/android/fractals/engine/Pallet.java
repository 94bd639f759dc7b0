/*
 * Colour schemes: each pallet turns a few gradient stops into a left-to-right gradient, which is
 * rendered once into a cached 512x1 bitmap. The Java loops read its first 256 pixels through
 * getColors, and the RenderScript paths bind the whole row. maxIterColor or maxColor colours
 * points that reach the iteration limit. getPallets lists the fixed set, and Engine.setParameters
 * matches a pallet by name.
 */
package nl.raltezo.android.fractals.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;

import androidx.renderscript.Short4;

public class Pallet {
	private int[] colors;
	private int maxIterColor;
	private Short4 maxColor;
	private Bitmap gradientBitmap;
	protected String name;
	private static final int MAX_VALUE = 256;
  
  /**
   * RGBA components from 0 to 255 for the RenderScript max-iteration colour, with alpha fully
   * opaque.
   */
  private static final Short4 BLACK_COLOR = new Short4((short)0, (short)0, (short)0, (short)0xff);
  private static final Short4 WHITE_COLOR = new Short4((short)0xff, (short)0xff, (short)0xff, (short)0xff);
  
  private static final Pallet RED = new Pallet("Red", new int[] {
  	0xff000000, // 0
  	0xffff0000, // 1
  	}, 0xff000000, BLACK_COLOR);
  private static final Pallet GREEN = new Pallet("Green", new int[] {
  	0xff000000, // 0
  	0xff00ff00, // 1
  	}, 0xff000000, BLACK_COLOR);
  private static final Pallet BLUE = new Pallet("Blue", new int[] {
  	0xff000000, // 0
  	0xff0000ff, // 1
  	}, 0xff000000, BLACK_COLOR);
  private static final Pallet GIRLY = new Pallet("Girly", new int[] {
  	0xffffffff, // 0
  	0xffff00ff, // 1
  	0xffffff00, // 2
  	0xfffefefe, // 3
  	0xffff80ff, // 4
  	0xfffefefe, // 5
  	}, 0xffffffff, WHITE_COLOR);  
  private static final Pallet ICE = new Pallet("Ice", new int[] {
  	0xfff7f7ff, // 0
  	0xff00deff, // 1
  	0xff009cff, // 2
  	0xffffc600, // 3
  	0xfffff8e0, // 4
  	}, 0xffffffff, WHITE_COLOR);
  private static final Pallet SEA = new Pallet("Sea", new int[] {
  	0xff00022b, // 0
  	0xff4ce7ff, // 1
  	0xff06540a, // 2
  	0xffffa323, // 3
  	}, 0xff000000, BLACK_COLOR);
  private static final Pallet FIRE = new Pallet("Fire", new int[] {
  	0xff7f0000, // 0
  	0xffffff00, // 1
  	0xff6b6b00, // 2
  	0xffffa500, // 3
  	}, 0xff000000, BLACK_COLOR);
  private static final Pallet CHARCOAL = new Pallet("Charcoal", new int[] {
  	0xff000000, // 0
  	0xffcccccc, // 1
  	0xff999999, // 2
  	0xffffffff, // 3
  	0xff999999, // 4
  	0xffcccccc, // 5
  	}, 0xff000000, BLACK_COLOR);

	/**
	 * Builds a new array on each call, but the entries are the shared constants, so each pallet's
	 * cached bitmap is shared by every engine.
	 */
	public static Pallet[] getPallets() {
		return new Pallet[] { ICE, FIRE, GIRLY, SEA, RED, GREEN, BLUE, CHARCOAL };
	}

	/**
	 * maxIterColor is used by the Java Mandelbrot loop and maxColor by the RenderScript
	 * paths. Every pallet here gives both the same colour.
	 */
	private Pallet(String name, int[] colors, int maxIterColor,
			Short4 maxColor) {
		super();
		this.maxIterColor = maxIterColor;
		this.maxColor = maxColor;
		this.colors = colors;
		this.name = name;
	}

	public Bitmap getGradientBitmap() {
		// Built lazily on first use and then kept for the pallet's lifetime.
		if (gradientBitmap == null) {
			GradientDrawable gd = getGradient();
			int width = 512;
			gradientBitmap = Bitmap.createBitmap(width, 1, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(gradientBitmap);
			// The gradient fills only the left 256 pixels; the right half of the 512-pixel row is
			// not drawn.
			gd.setBounds(0, 0, width/2, 1);
			gd.setDither(false);
			gd.draw(canvas);
		}
		return gradientBitmap;
	}
	
  public final int[] getColors() {
  	// Returns a fresh 256-entry array on every call, one entry for each index the Java loops can
  	// produce after masking with 255.
  	int[] colors = new int[MAX_VALUE];
  	getGradientBitmap().getPixels(colors, 0, MAX_VALUE, 0, 0, MAX_VALUE , 1);
  	return colors;
  }
  
  public GradientDrawable getGradient() {
  	// Builds a new drawable on each call, using the stop colours in order.
  	return new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
  }

	public String getName() {
		return name;
	}

	public int getMaxIterColor() {
		return maxIterColor;
	}

	public Short4 getMaxColor() {
		return maxColor;
	}

}
