/*
 * Tests the engine screen's dialogs. The colour dialog lists eight pallets with only the current
 * one checked. Choosing another pallet redraws the picture, stores the pallet's name under
 * "pallet" and closes the dialog, while choosing the current pallet again keeps the same bitmap.
 * The preferences screen turns off the RenderScript option here, keeps its other options on and
 * has JPEG as the default image format. The about dialog shows the about text.
 */
package nl.raltezo.android.fractals;

import static nl.raltezo.android.fractals.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import nl.raltezo.android.fractals.view.PalletView;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest
{
	@Test
	public void colourDialogSetsAndStoresPallet()
	{
		EngineActivity activity = open("mandel");
		shadowOf(activity).clickMenuItem(R.id.color);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView();
		// There are eight pallets, and only Sea is checked, because Sea is the default on a fresh
		// screen.
		assertEquals(8, list.getAdapter().getCount());
		for (int i = 0; i < 8; i++) {
			PalletView item = (PalletView) list.getAdapter().getView(i, null, list);
			assertEquals(item.getPallet().getName().equals("Sea"), item.isChecked());
		}

		// Item 1 is the Fire pallet.
		Bitmap picture = render(activity, () -> shadowOf(dialog).clickOnItem(1));
		assertSame(pallet("Fire"), activity.getEngine().getPallet());
		assertEquals("Fire", PreferenceManager.getDefaultSharedPreferences(activity).getString("pallet", null));
		assertColouredFrom(picture, pallet("Fire"));
		assertFalse(dialog.isShowing());

		shadowOf(activity).clickMenuItem(R.id.color);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		// Choosing Fire while Fire is already set must leave the very same Bitmap object in the
		// view, so no new picture is drawn.
		shadowOf(again).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(picture, view(activity).getBitmap());
		assertFalse(again.isShowing());
	}

	@Test
	public void preferencesDisableRenderScriptWithoutIt()
	{
		EngineActivity activity = open("mandel");
		shadowOf(activity).clickMenuItem(R.id.preferences);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();

		// Only the RenderScript option is disabled. The progress and duration options stay
		// enabled.
		assertFalse(preferences.findPreference("use_render_script").isEnabled());
		assertTrue(preferences.findPreference("show_progress").isEnabled());
		assertTrue(preferences.findPreference("msg_duration").isEnabled());
		// The format preference reads JPEG even though nothing was edited.
		assertEquals("JPEG", PreferenceManager.getDefaultSharedPreferences(activity).getString("image_file_format", null));
	}

	@Test
	public void aboutShowsItsLayout()
	{
		EngineActivity activity = open("julia");
		shadowOf(activity).clickMenuItem(R.id.about);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.about), ((TextView) shadowOf(dialog).getView()).getText().toString());
	}
}
