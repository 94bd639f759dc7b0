/*
 * Stand-in for androidx.renderscript, which is not served and has no runtime on these machines.
 * RenderScript.create refuses, so no other member is ever reached: the engines keep mRs null and
 * render with their Java loops, as on a device without RenderScript.
 */
package androidx.renderscript;

public class RSRuntimeException extends RuntimeException {
	public RSRuntimeException(String message) {
		super(message);
	}
}
