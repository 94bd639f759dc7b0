/*
 * Stand-in for androidx.renderscript, which is not served and has no runtime on these machines.
 * RenderScript.create refuses, so no other member is ever reached: the engines keep mRs null and
 * render with their Java loops, as on a device without RenderScript.
 */
package androidx.renderscript;

public class FieldPacker {
	public FieldPacker(int len) {
		throw new RSRuntimeException("No RenderScript runtime");
	}

	public void addU8(Short4 v) {
		throw new RSRuntimeException("No RenderScript runtime");
	}

	public void addU32(long v) {
		throw new RSRuntimeException("No RenderScript runtime");
	}

	public void reset() {
		throw new RSRuntimeException("No RenderScript runtime");
	}
}
