/*
 * Singleton that maps a type string to a new engine; the accepted strings match each engine's
 * getType, and any other string yields null.
 */
package nl.raltezo.android.fractals.engine;

import android.content.Context;

public class EngineFactory {
	private static EngineFactory factory = new EngineFactory();
	
	public static EngineFactory getFactory() {
		return factory;
	}
	
	public Engine create(Context ctx, String type) {
		if ("mandel".equals(type))
			return new MandelbrotEngine(ctx);
		if ("julia".equals(type))
			return new JuliaEngine(ctx);
		return null;
	}
}
