/*
 * Tests how the engine screen is navigated. Dragging moves the centre by whole pixels of the
 * current scale, a two-finger pinch divides the radius by the growth in finger spread, and a press
 * held for a second opens the properties dialog. Each change adds a history entry that back and
 * forward walk, and the menu items are enabled to match. Reset adds a new entry instead of
 * clearing history. The properties dialog applies only the fields that parse and keeps its manual
 * iteration count. Full screen hides the action bar until the view is tapped or the menu item is
 * chosen again.
 */
package nl.raltezo.android.fractals;

import static nl.raltezo.android.fractals.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.time.Duration;

import nl.raltezo.android.fractals.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest
{
	@Test
	public void dragMovesCentrePinchDividesRadiusLongPressOpensProperties()
	{
		EngineActivity activity = open("mandel");
		Engine engine = activity.getEngine();
		FractalView view = view(activity);
		// unit is the size of one pixel at the starting radius 1.5: the diameter 3 spread over the
		// shorter side. A 300-pixel side gives 0.01.
		double unit = 3.0 / Math.min(view.getWidth(), view.getHeight());

		// The finger moves 40 pixels right and 20 down, so x falls by 40 units and y by 20 units.
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		touch(view, MotionEvent.ACTION_MOVE, 140, 120);
		touch(view, MotionEvent.ACTION_UP, 140, 120);
		// The progress bar is already visible as soon as the finger lifts, before any render has
		// finished.
		assertEquals(View.VISIBLE, ((ProgressBar) activity.findViewById(R.id.progressBar1)).getVisibility());
		render(activity, () -> {});
		assertEquals(-0.75 - 40 * unit, engine.getX().doubleValue(), 1e-9);
		assertEquals(-20 * unit, engine.getY().doubleValue(), 1e-9);
		assertTrue(enabled(activity, R.id.back));

		// The fingers start 100√2 pixels apart at (100, 100) and (200, 200) and end 200√2 apart at
		// (50, 50) and (250, 250). The spread doubles, so the radius goes from 1.5 to 0.75.
		render(activity, () -> {
			touch(view, MotionEvent.ACTION_DOWN, 100, 100);
			touch(view, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 200, 200);
			touch(view, MotionEvent.ACTION_MOVE, 50, 50, 250, 250);
			touch(view, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 50, 50, 250, 250);
			touch(view, MotionEvent.ACTION_UP, 50, 50);
		});
		assertEquals(0.75, engine.getRadius(), 1e-9);

		// Lifting the second finger and putting it down again keeps the first pinch's offset.
		double x = engine.getX().doubleValue();
		render(activity, () -> {
			touch(view, MotionEvent.ACTION_DOWN, 100, 100);
			touch(view, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 200, 200);
			touch(view, MotionEvent.ACTION_MOVE, 50, 50, 250, 250);
			touch(view, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 50, 50, 250, 250);
			touch(view, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 50, 50, 250, 250);
			touch(view, MotionEvent.ACTION_MOVE, 50, 50, 250, 250);
			touch(view, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 50, 50, 250, 250);
			touch(view, MotionEvent.ACTION_UP, 50, 50);
		});
		// The radius halves only once, from 0.75 to 0.375, so touching down again at the same spot
		// without moving adds no zoom.
		assertEquals(0.375, engine.getRadius(), 1e-9);
		// The shift is counted in pixels of the 0.75-radius picture this pinch starts from, which
		// is why unit is halved. On a 600-pixel-wide view the term is (150 − 75) × unit / 2.
		assertEquals(x - (view.getWidth() / 4.0 - 75) * unit / 2, engine.getX().doubleValue(), 1e-6);

		// A press held for one second with no move or lift opens the properties dialog, which is
		// recognised by its x_coord field.
		touch(view, MotionEvent.ACTION_DOWN, 10, 10);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.x_coord) instanceof EditText);
	}

	@Test
	public void backAndForwardWalkHistory()
	{
		EngineActivity activity = open("mandel");
		Engine engine = activity.getEngine();
		// A fresh screen has a single history entry, so both directions are disabled.
		assertFalse(enabled(activity, R.id.back));
		assertFalse(enabled(activity, R.id.forward));
		render(activity, () -> drag(activity));
		BigDecimal dragged = engine.getX();

		menu(activity, R.id.back);
		// BigDecimal equality also compares scale, so back must restore the starting centre
		// exactly as -0.75.
		assertEquals(new BigDecimal("-0.75"), engine.getX());
		assertFalse(enabled(activity, R.id.back));
		assertTrue(enabled(activity, R.id.forward));

		menu(activity, R.id.forward);
		assertEquals(dragged, engine.getX());
		assertTrue(enabled(activity, R.id.back));
		assertFalse(enabled(activity, R.id.forward));
	}

	/** Reset after going back records a new entry, which drops the forward one. */
	@Test
	public void resetReturnsHomeAsNewHistoryEntry()
	{
		// Drag, back and drag again replace the forward entry. Reset then adds a third entry, so
		// two backs lead first to the dragged place (x > 0) and then to the start.
		EngineActivity activity = open("julia");
		Engine engine = activity.getEngine();
		render(activity, () -> drag(activity));
		menu(activity, R.id.back);
		render(activity, () -> drag(activity));

		menu(activity, R.id.reset);
		assertEquals(0, engine.getX().doubleValue(), 0);
		assertEquals(0, engine.getY().doubleValue(), 0);
		assertEquals(2.0, engine.getRadius(), 0);
		assertTrue(enabled(activity, R.id.back));
		assertFalse(enabled(activity, R.id.forward));
		menu(activity, R.id.back);
		assertTrue(engine.getX().doubleValue() > 0);
		menu(activity, R.id.back);
		assertFalse(enabled(activity, R.id.back));
	}

	/** Julia with manual iterations: the engine keeps them, with the new region and cx. */
	@Test
	public void propertiesRenderNewRegionAndKeepIterations()
	{
		EngineActivity activity = open("julia");
		Engine engine = activity.getEngine();
		// The dialog gets x 0.5, an empty y, radius 0.25, a manual count of 500 and cx 0.285. cy
		// is left untouched.
		AlertDialog dialog = properties(activity);
		set(dialog, R.id.x_coord, "0.5");
		set(dialog, R.id.y_coord, "");
		set(dialog, R.id.radius, "0.25");
		((CheckBox) dialog.findViewById(R.id.automatic_iterations)).setChecked(false);
		set(dialog, R.id.max_iter, "500");
		((EditText) dialog.findViewById(R.id.props_layout).findViewWithTag("cx")).setText("0.285");
		render(activity, () -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());

		assertEquals(new BigDecimal("0.5"), engine.getX());
		// The empty y keeps the current 0, and the untouched cy keeps its default of 0.312.
		assertEquals(0, engine.getY().doubleValue(), 0);
		assertEquals(0.25, engine.getRadius(), 0);
		assertFalse(engine.isAutoMaxIterations());
		assertEquals(500, engine.getMaxIterations());
		assertEquals(0.285, engine.getAdditionalParameters().getDouble("cx"), 0);
		assertEquals(0.312, engine.getAdditionalParameters().getDouble("cy"), 0);

		// Opening the dialog again must show the manual setting and 500, read back from the
		// engine.
		AlertDialog again = properties(activity);
		assertFalse(((CheckBox) again.findViewById(R.id.automatic_iterations)).isChecked());
		assertEquals("500", ((EditText) again.findViewById(R.id.max_iter)).getText().toString());
	}

	@Test
	public void propertiesKeepCurrentValueForEmptyOrUnparsableField()
	{
		EngineActivity activity = open("julia");
		Engine engine = activity.getEngine();
		// "abc", "", "-" and "." do not parse, so x, y, radius and cx keep their current values.
		// Only cy takes the new 0.3, and automatic iterations stay on because the checkbox is
		// untouched.
		AlertDialog dialog = properties(activity);
		set(dialog, R.id.x_coord, "abc");
		set(dialog, R.id.y_coord, "");
		set(dialog, R.id.radius, "-");
		((EditText) dialog.findViewById(R.id.props_layout).findViewWithTag("cx")).setText(".");
		((EditText) dialog.findViewById(R.id.props_layout).findViewWithTag("cy")).setText("0.3");
		render(activity, () -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());

		assertEquals(0, engine.getX().doubleValue(), 0);
		assertEquals(0, engine.getY().doubleValue(), 0);
		assertEquals(2.0, engine.getRadius(), 0);
		assertEquals(-0.687, engine.getAdditionalParameters().getDouble("cx"), 0);
		assertEquals(0.3, engine.getAdditionalParameters().getDouble("cy"), 0);
		assertTrue(engine.isAutoMaxIterations());
	}

	@Test
	public void fullScreenHidesActionBarUntilTapOrItemAgain()
	{
		// Full screen both hides the action bar and sets FLAG_FULLSCREEN, and each exit must undo
		// both.
		EngineActivity activity = open("mandel");
		shadowOf(activity).clickMenuItem(R.id.full_screen);
		assertFalse(activity.getActionBar().isShowing());
		assertTrue(fullScreen(activity));
		assertEquals(activity.getString(R.string.msg_full_screen), ShadowToast.getTextOfLatestToast());

		// A press and lift at the same point counts as a tap, which leaves full screen.
		touch(view(activity), MotionEvent.ACTION_DOWN, 50, 50);
		touch(view(activity), MotionEvent.ACTION_UP, 50, 50);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getActionBar().isShowing());
		assertFalse(fullScreen(activity));

		// Choosing the item twice enters and then leaves full screen.
		shadowOf(activity).clickMenuItem(R.id.full_screen);
		shadowOf(activity).clickMenuItem(R.id.full_screen);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getActionBar().isShowing());
		assertFalse(fullScreen(activity));
	}

	private static boolean fullScreen(EngineActivity activity)
	{
		// Full screen is read from the FLAG_FULLSCREEN bit of the window's layout flags.
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	private static void drag(EngineActivity activity)
	{
		// This is a 40-pixel drag to the left; on a Julia screen centred at 0 it moves x above 0.
		touch(view(activity), MotionEvent.ACTION_DOWN, 100, 100);
		touch(view(activity), MotionEvent.ACTION_MOVE, 60, 100);
		touch(view(activity), MotionEvent.ACTION_UP, 60, 100);
	}

	private static AlertDialog properties(EngineActivity activity)
	{
		shadowOf(activity).clickMenuItem(R.id.props);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void set(AlertDialog dialog, int field, String text)
	{
		((EditText) dialog.findViewById(field)).setText(text);
	}
}
