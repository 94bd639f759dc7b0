/*
 * Stand-in for androidx.renderscript, which is not served and has no runtime on these machines.
 * RenderScript.create refuses, so no other member is ever reached: the engines keep mRs null and
 * render with their Java loops, as on a device without RenderScript.
 */
package androidx.renderscript;

import android.graphics.Bitmap;

public class Allocation {
	public static final int USAGE_SCRIPT = 1;

	public enum MipmapControl {
		MIPMAP_NONE
	}

	private Allocation() {
	}

	public static Allocation createTyped(RenderScript rs, Type type) {
		throw new RSRuntimeException("No RenderScript runtime");
	}

	public static Allocation createFromBitmap(RenderScript rs, Bitmap b, MipmapControl mips, int usage) {
		throw new RSRuntimeException("No RenderScript runtime");
	}

	public static Allocation createSized(RenderScript rs, Element e, int count) {
		throw new RSRuntimeException("No RenderScript runtime");
	}

	public void copy1DRangeFrom(int off, int count, Allocation data, int dataOff) {
		throw new RSRuntimeException("No RenderScript runtime");
	}

	public void copyTo(Bitmap b) {
		throw new RSRuntimeException("No RenderScript runtime");
	}

	public Type getType() {
		throw new RSRuntimeException("No RenderScript runtime");
	}

	public void destroy() {
		throw new RSRuntimeException("No RenderScript runtime");
	}
}
