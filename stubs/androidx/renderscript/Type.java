/*
 * Stand-in for androidx.renderscript, which is not served and has no runtime on these machines.
 * RenderScript.create refuses, so no other member is ever reached: the engines keep mRs null and
 * render with their Java loops, as on a device without RenderScript.
 */
package androidx.renderscript;

public class Type {
	private Type() {
	}

	public Element getElement() {
		throw new RSRuntimeException("No RenderScript runtime");
	}

	public static class Builder {
		public Builder(RenderScript rs, Element e) {
			throw new RSRuntimeException("No RenderScript runtime");
		}

		public Builder setX(int value) {
			throw new RSRuntimeException("No RenderScript runtime");
		}

		public Builder setY(int value) {
			throw new RSRuntimeException("No RenderScript runtime");
		}

		public Type create() {
			throw new RSRuntimeException("No RenderScript runtime");
		}
	}
}
