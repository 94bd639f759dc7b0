/*
 * Application object that keeps one Engine and the current FractalView, shared by the activities.
 * getEngine reuses the engine unless none exists or a non-null type differs from its type; in
 * those cases it builds a new one from EngineFactory. A null type keeps the current engine.
 */
package nl.raltezo.android.fractals;

import android.app.Application;

import nl.raltezo.android.fractals.engine.Engine;
import nl.raltezo.android.fractals.engine.EngineFactory;

public class FractalsApp extends Application
{
    private Engine engine = null;
    private FractalView view;

    public void setFractalView(FractalView view) {
        this.view = view;
    }

    public FractalView getFractalView() {
        return view;
    }

    public Engine getEngine(String type) {
        if (engine == null || (type != null && !engine.getType().equals(type)))
            engine = EngineFactory.getFactory().create(this, type);
        return engine;
    }

}
