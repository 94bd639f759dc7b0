/*
 * Stand-in for the class that the RenderScript compiler generates from the mandelbrot script. No
 * RenderScript compiler or runtime exists on these machines, so it holds no bitcode; nothing reaches
 * it, since RenderScript.create refuses (see stubs/androidx/renderscript).
 */
package nl.raltezo.android.fractals.engine.rs;

public class mandelbrotBitCode {
	public static byte[] getBitCode32() {
		return new byte[0];
	}

	public static byte[] getBitCode64() {
		return new byte[0];
	}
}
