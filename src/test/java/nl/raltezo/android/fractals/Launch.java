package nl.raltezo.android.fractals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric, its host here: opens FractalsActivity as the launcher would, taps
 * one fractal's button (-Dengine=julia for Julia, Mandelbrot otherwise), opens the EngineActivity
 * that the app asked for, waits for its picture and saves a screenshot of both screens under target/.
 * Not a test: run it with mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Launch
{
	@Test
	public void start() throws Exception
	{
		Activity start = Robolectric.buildActivity(FractalsActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		screenshot(start, "target/screen-start.png");

		boolean julia = "julia".equals(System.getProperty("engine"));
		start.findViewById(julia ? R.id.fractal_julia : R.id.fractal_mandelbrot).performClick();
		Intent next = shadowOf(start).getNextStartedActivity();
		ActivityController<EngineActivity> controller = Robolectric.buildActivity(EngineActivity.class, next).setup().visible();
		EngineActivity engine = controller.get();
		FractalView view = engine.findViewById(R.id.fractalView1);
		for (int i = 0; i < 600 && view.getBitmap() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		screenshot(engine, "target/screen-engine.png");
		System.out.println("Screenshots in target/screen-start.png and target/screen-engine.png");
	}

	private static void screenshot(Activity activity, String name) throws Exception
	{
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File(name))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
