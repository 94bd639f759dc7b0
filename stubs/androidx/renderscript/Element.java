/*
 * Stand-in for androidx.renderscript, which is not served and has no runtime on these machines.
 * RenderScript.create refuses, so no other member is ever reached: the engines keep mRs null and
 * render with their Java loops, as on a device without RenderScript.
 */
package androidx.renderscript;

public class Element {
	private Element() {
	}

	public static Element RGBA_8888(RenderScript rs) {
		throw new RSRuntimeException("No RenderScript runtime");
	}

	public static Element U8_4(RenderScript rs) {
		throw new RSRuntimeException("No RenderScript runtime");
	}

	public static Element F64(RenderScript rs) {
		throw new RSRuntimeException("No RenderScript runtime");
	}

	public static Element U32(RenderScript rs) {
		throw new RSRuntimeException("No RenderScript runtime");
	}

	public boolean isCompatible(Element e) {
		throw new RSRuntimeException("No RenderScript runtime");
	}
}
