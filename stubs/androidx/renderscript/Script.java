/*
 * Stand-in for androidx.renderscript, which is not served and has no runtime on these machines.
 * RenderScript.create refuses, so no other member is ever reached: the engines keep mRs null and
 * render with their Java loops, as on a device without RenderScript.
 */
package androidx.renderscript;

public class Script {
	public static final class FieldID {
	}

	public static final class KernelID {
	}

	public static final class LaunchOptions {
	}

	Script() {
		throw new RSRuntimeException("No RenderScript runtime");
	}

	public void bindAllocation(Allocation va, int slot) {
		throw new RSRuntimeException("No RenderScript runtime");
	}

	public void setVar(int index, double v) {
		throw new RSRuntimeException("No RenderScript runtime");
	}

	public void setVar(int index, FieldPacker v) {
		throw new RSRuntimeException("No RenderScript runtime");
	}

	public void setVar(int index, FieldPacker v, Element e, int[] dims) {
		throw new RSRuntimeException("No RenderScript runtime");
	}

	protected FieldID createFieldID(int slot, Element e) {
		throw new RSRuntimeException("No RenderScript runtime");
	}

	protected KernelID createKernelID(int slot, int sig, Element ein, Element eout) {
		throw new RSRuntimeException("No RenderScript runtime");
	}

	protected void forEach(int slot, Allocation ain, Allocation aout, FieldPacker v, LaunchOptions sc) {
		throw new RSRuntimeException("No RenderScript runtime");
	}
}
