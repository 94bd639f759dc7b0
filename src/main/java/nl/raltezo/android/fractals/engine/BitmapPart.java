/*
 * Pairs a rendered bitmap with its centre and zoom; Engine.draw uses the zoom to scale the bitmap
 * against the current radius.
 */
package nl.raltezo.android.fractals.engine;

import android.graphics.Bitmap;

import java.math.BigDecimal;

public class BitmapPart implements Comparable<BitmapPart>  {
	private Bitmap bitmap;
	private BigDecimal x;
	private BigDecimal y;
	private double zoom;
	public BitmapPart(Bitmap bitmap, BigDecimal x, BigDecimal y, double zoom) {
		this.x = x;
		this.y = y;
		this.zoom = zoom;
		this.bitmap = bitmap;
	}
	
	/**
	 * Orders by zoom only, so two parts with equal zoom compare as 0.
	 */
	public int compareTo(BitmapPart another) {
		if (zoom == another.zoom) return 0;
		return (zoom < another.zoom) ? -1 : 1;
	}
	
	public double getZoom() {
		return zoom;
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public BigDecimal getX() {
		return x;
	}
	
	public BigDecimal getY() {
		return y;
	}

	public void setBitmap(Bitmap img) {
		this.bitmap = img;
	}
	
}
