/*
 * Test helpers that open an EngineActivity under Robolectric and drive it as a user would, through
 * menu clicks and touch events, then wait for the fractal view to show a new bitmap. Each wait
 * goes through waitFor, which sleeps and idles the main looper so that work posted by rendering
 * reaches the view. render tells that a picture is finished by bitmap identity, so it relies on
 * each render handing the view a new Bitmap object. The colour helpers pass pallet colours through
 * RGB_565 bitmaps, so comparisons match the rounding in the pictures.
 */
package nl.raltezo.android.fractals;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import nl.raltezo.android.fractals.engine.Pallet;

/** Drives the engine screen as its user would, for the tests. */
class Screens
{
	static EngineActivity open(String engine)
	{
		Intent intent = new Intent().putExtra("engine", engine);
		EngineActivity activity = Robolectric.buildActivity(EngineActivity.class, intent).setup().visible().get();
		// The screen is only usable once its first picture has arrived.
		waitFor(() -> view(activity).getBitmap() != null);
		return activity;
	}

	static FractalView view(EngineActivity activity)
	{
		return activity.findViewById(R.id.fractalView1);
	}

	static void waitFor(BooleanSupplier condition)
	{
		// Polls at most 400 times, 25 ms apart, which is about ten seconds. Idling the main looper
		// after each sleep runs any callbacks the render posted.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			try {
				Thread.sleep(25);
			}
			catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Runs the action and waits for the picture that it renders. */
	static Bitmap render(EngineActivity activity, Runnable action)
	{
		Bitmap before = view(activity).getBitmap();
		action.run();
		// The comparison is by reference, so an unchanged bitmap object counts as no new picture.
		waitFor(() -> view(activity).getBitmap() != null && view(activity).getBitmap() != before);
		return view(activity).getBitmap();
	}

	static Bitmap menu(EngineActivity activity, int item)
	{
		return render(activity, () -> shadowOf(activity).clickMenuItem(item));
	}

	static boolean enabled(EngineActivity activity, int item)
	{
		// Runs pending main-thread work first, so the menu state reflects the latest render.
		shadowOf(Looper.getMainLooper()).idle();
		Menu menu = shadowOf(activity).getOptionsMenu();
		// Enabled flags are set in onPrepareOptionsMenu, so it is called before the item is read.
		activity.onPrepareOptionsMenu(menu);
		return menu.findItem(item).isEnabled();
	}

	/** Sends a touch event with one pointer per x, y pair. */
	static void touch(View view, int action, float... xy)
	{
		// An odd-length xy drops its last value. For example, five values give two pointers.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** The pallet's colours as the engines' RGB_565 pictures hold them. */
	static Set<Integer> colours(Pallet pallet)
	{
		int[] colors = pallet.getColors();
		// Round-tripping through an RGB_565 bitmap gives the same lossy values that pixels read
		// back from the pictures.
		Bitmap bitmap = Bitmap.createBitmap(colors, colors.length, 1, Bitmap.Config.RGB_565);
		Set<Integer> result = new HashSet<>();
		for (int i = 0; i < colors.length; i++) {
			result.add(bitmap.getPixel(i, 0));
		}
		result.add(Bitmap.createBitmap(new int[]{pallet.getMaxIterColor()}, 1, 1, Bitmap.Config.RGB_565).getPixel(0, 0));
		return result;
	}

	/** Every pixel comes from the pallet, and the picture has more than a few colours. */
	static void assertColouredFrom(Bitmap picture, Pallet pallet)
	{
		Set<Integer> allowed = colours(pallet);
		Set<Integer> seen = new HashSet<>();
		// Samples every third pixel in each direction. A 300×300 picture yields 10,000 samples.
		for (int y = 0; y < picture.getHeight(); y += 3) {
			for (int x = 0; x < picture.getWidth(); x += 3) {
				seen.add(picture.getPixel(x, y));
			}
		}
		assertTrue(allowed.containsAll(seen));
		assertTrue(seen.size() > 10);
	}

	static Pallet pallet(String name)
	{
		for (Pallet pallet : Pallet.getPallets()) {
			if (pallet.getName().equals(name)) {
				return pallet;
			}
		}
		// An unknown name fails the test at once rather than returning null.
		throw new IllegalArgumentException(name);
	}
}
