/*
 * Tests the bookmark feature through its content provider. Bookmarking from the engine screen must
 * write a row holding the region, iteration count, type, pallet name and a 150 by 150 JPEG
 * thumbnail, plus one child row per extra parameter under "<id>/parameters". The grid test puts
 * rows in directly with insert, opens BookmarksActivity from the intent the engine screen started,
 * picks the newest row and passes its result back, so the engine must switch type and take every
 * stored value. Deleting from the grid's context menu must also remove that bookmark's parameter
 * rows, and any unknown URI is refused.
 */
package nl.raltezo.android.fractals;

import static nl.raltezo.android.fractals.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import nl.raltezo.android.fractals.engine.Engine;
import nl.raltezo.android.fractals.providers.BookmarksProvider.Bookmark;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest
{
	@Test
	public void bookmarkStoresRegionThumbAndParameters()
	{
		EngineActivity activity = open("julia");
		shadowOf(activity).clickMenuItem(R.id.bookmark);
		assertEquals(activity.getString(R.string.msg_bookmark), ShadowToast.getTextOfLatestToast());

		ContentResolver resolver = activity.getContentResolver();
		// The row is read back as id 1, because it is the only insert into the provider during
		// this test.
		try (Cursor row = resolver.query(Uri.withAppendedPath(Bookmark.CONTENT_URI, "1"),
			new String[]{"x", "y", "radius", "iter", "type", "color", "thumb"}, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals(0, row.getDouble(0), 0);
			assertEquals(0, row.getDouble(1), 0);
			assertEquals(2, row.getDouble(2), 0);
			// A fresh Julia screen stores 0 as its iteration count, unlike the 300 that insert
			// writes.
			assertEquals(0, row.getInt(3));
			assertEquals("julia", row.getString(4));
			assertEquals("Sea", row.getString(5));
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decoding into Options still fills the MIME type and size, so the thumbnail's format
			// and its 150 by 150 size are both checked.
			BitmapFactory.decodeByteArray(row.getBlob(6), 0, row.getBlob(6).length, options);
			assertEquals("image/jpeg", options.outMimeType);
			assertEquals(150, options.outWidth);
			assertEquals(150, options.outHeight);
		}
		// Sorting by name puts cx before cy. The values are the Julia defaults that PictureTest
		// also checks.
		try (Cursor parameters = resolver.query(Uri.parse(Bookmark.CONTENT_URI + "/1/parameters"),
			new String[]{"name", "real_value"}, null, null, "name")) {
			assertEquals(2, parameters.getCount());
			parameters.moveToFirst();
			assertEquals("cx", parameters.getString(0));
			assertEquals(-0.687, parameters.getDouble(1), 0);
			parameters.moveToNext();
			assertEquals("cy", parameters.getString(0));
			assertEquals(0.312, parameters.getDouble(1), 0);
		}

		// Closing the provider's database, reached through its "db" field, makes the next bookmark
		// fail so that the error toast can be checked. This has to come last in the test, because
		// the provider stays unusable afterwards.
		SQLiteDatabase db = ReflectionHelpers.getField(ShadowContentResolver.getProvider(Bookmark.CONTENT_URI), "db");
		db.close();
		shadowOf(activity).clickMenuItem(R.id.bookmark);
		assertEquals(activity.getString(R.string.error_bookmark), ShadowToast.getTextOfLatestToast());
	}

	/** Opening a Julia bookmark from the Mandelbrot screen switches the engine and applies it all. */
	@Test
	public void bookmarksGridOpensAndDeletes()
	{
		// The screen is Mandelbrot, so opening a Julia bookmark has to switch the engine type.
		EngineActivity activity = open("mandel");
		ContentResolver resolver = activity.getContentResolver();
		// insert pauses after each row so the two rows are not made in the same instant. The grid
		// is expected to list the newer one first.
		long older = insert(resolver, "mandel", null);
		long newer = insert(resolver, "julia", 0.285);

		// The captured intent is used twice: to build BookmarksActivity and to send its result
		// back to the engine screen.
		shadowOf(activity).clickMenuItem(R.id.bookmarks);
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		BookmarksActivity bookmarks = Robolectric.buildActivity(BookmarksActivity.class, request).setup().get();
		GridView grid = bookmarks.findViewById(R.id.bookmarks);
		// Idling the main looper runs work still posted to it, so the grid is filled before its
		// items are counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, grid.getCount());
		assertEquals(newer, grid.getItemIdAtPosition(0));
		assertTrue(((TextView) grid.getChildAt(0).findViewById(R.id.grid_item_label)).getText().length() > 0);
		// The inserted rows have no thumb, yet each grid item must still show a drawable.
		assertTrue(((ImageView) grid.getChildAt(0).findViewById(R.id.grid_item_image)).getDrawable() != null);

		shadowOf(grid).performItemClick(0);
		assertEquals(Activity.RESULT_OK, shadowOf(bookmarks).getResultCode());
		// The result is delivered inside render, so the engine's values and picture are checked
		// only after the new picture exists.
		render(activity, () -> shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(bookmarks).getResultIntent()));
		Engine engine = activity.getEngine();
		assertEquals("julia", engine.getType());
		assertEquals(0.1, engine.getX().doubleValue(), 0);
		assertEquals(0.2, engine.getY().doubleValue(), 0);
		assertEquals(0.5, engine.getRadius(), 0);
		assertEquals(300, engine.getMaxIterations());
		// assertSame shows that the pallet is resolved from its stored name to the shared instance
		// that pallet() returns.
		assertSame(pallet("Fire"), engine.getPallet());
		assertEquals(0.285, engine.getAdditionalParameters().getDouble("cx"), 0);
		assertEquals(0.01, engine.getAdditionalParameters().getDouble("cy"), 0);
		assertColouredFrom(view(activity).getBitmap(), pallet("Fire"));

		BookmarksActivity again = Robolectric.buildActivity(BookmarksActivity.class, request).setup().get();
		GridView list = again.findViewById(R.id.bookmarks);
		// The menu item supplies the info a long press would give: position 0 and the id of the
		// newer row.
		RoboMenuItem delete = new RoboMenuItem(R.id.delete)
		{
			@Override public ContextMenu.ContextMenuInfo getMenuInfo()
			{
				return new AdapterView.AdapterContextMenuInfo(list.getChildAt(0), 0, newer);
			}
		};
		again.onContextItemSelected(delete);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getCount());
		assertEquals(older, list.getItemIdAtPosition(0));
		// Once the bookmark is deleted, its parameter path returns no rows.
		try (Cursor parameters = resolver.query(Uri.parse(Bookmark.CONTENT_URI + "/" + newer + "/parameters"), null, null, null, null)) {
			assertEquals(0, parameters.getCount());
		}
	}

	@Test
	public void providerRefusesUnknownUri()
	{
		ContentResolver resolver = open("mandel").getContentResolver();
		// "places" is no path the provider serves, so query, insert and delete must each throw
		// IllegalArgumentException.
		Uri unknown = Uri.parse("content://nl.raltezo.fractals.Bookmarks/places");
		assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
		assertThrows(IllegalArgumentException.class, () -> resolver.insert(unknown, new ContentValues()));
		assertThrows(IllegalArgumentException.class, () -> resolver.delete(unknown, null, null));
	}

	/** A bookmark without thumb; with cx, its Julia parameters. */
	private static long insert(ContentResolver resolver, String type, Double cx)
	{
		// These are the fixed values that the grid test expects the engine to take: centre (0.1,
		// 0.2), radius 0.5, 300 iterations and the Fire pallet.
		ContentValues values = new ContentValues();
		values.put("x", 0.1);
		values.put("y", 0.2);
		values.put("radius", 0.5);
		values.put("iter", 300);
		values.put("type", type);
		values.put("color", "Fire");
		// The new id is the last segment of the returned URI; for example, ".../5" gives 5.
		long id = Long.parseLong(resolver.insert(Bookmark.CONTENT_URI, values).getLastPathSegment());
		if (cx != null) {
			String[] names = {"cx", "cy"};
			// cy is always 0.01; only cx comes from the caller.
			double[] reals = {cx, 0.01};
			for (int i = 0; i < 2; i++) {
				ContentValues parameter = new ContentValues();
				parameter.put("name", names[i]);
				parameter.put("real_value", reals[i]);
				resolver.insert(Uri.parse(Bookmark.CONTENT_URI + "/" + id + "/parameters"), parameter);
			}
		}
		try {
			// An interrupt here fails the test instead of being swallowed.
			Thread.sleep(5);
		}
		catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		return id;
	}
}
