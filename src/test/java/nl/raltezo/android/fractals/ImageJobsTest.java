/*
 * Tests the jobs that turn the current picture into an image. Saving first asks for write
 * permission and only writes after it is granted, into Pictures/Fractals under a name made of the
 * fractal type, a digit stamp and the chosen format's extension. Sharing starts a chooser around
 * an ACTION_SEND intent whose stream is served by the Images provider, which takes its MIME type
 * from the name's extension. Setting the wallpaper asks first, then renders at the size the
 * wallpaper service asks for, and a cancelled job sets nothing.
 */
package nl.raltezo.android.fractals;

import static nl.raltezo.android.fractals.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageJobsTest
{
	@Test
	public void saveAsksPermissionThenWritesChosenFormat()
	{
		EngineActivity activity = open("julia");
		// PNG is chosen so that both the extension and the decoded MIME type differ from the JPEG
		// default.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("image_file_format", "PNG").commit();
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Fractals");

		shadowOf(activity).clickMenuItem(R.id.save);
		// Request code 12 is passed back unchanged to onRequestPermissionsResult below. The folder
		// must not exist until permission is granted.
		assertEquals(12, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertFalse(dir.exists());
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(12, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			new int[]{PackageManager.PERMISSION_GRANTED});

		File[] files = dir.listFiles();
		assertEquals(1, files.length);
		// The name is the type, eight digits, an underscore, six digits and the chosen format's
		// extension.
		assertTrue(files[0].getName().matches("julia\\d{8}_\\d{6}\\.png"));
		BitmapFactory.Options options = new BitmapFactory.Options();
		BitmapFactory.decodeFile(files[0].getPath(), options);
		assertEquals("image/png", options.outMimeType);
		// The saved width equals the view's bitmap width, so the file holds the whole picture and
		// not a thumbnail.
		assertEquals(view(activity).getBitmap().getWidth(), options.outWidth);
		assertEquals("Image saved in Pictures/Fractals", ShadowToast.getTextOfLatestToast());

		// With the permission now granted, saving again writes straight away, with no second
		// request, so exactly one file appears.
		files[0].delete();
		shadowOf(activity).clickMenuItem(R.id.save);
		assertEquals(1, dir.listFiles().length);
	}

	@Test
	public void shareIntentUriIsServedByImageProvider() throws Exception
	{
		EngineActivity activity = open("mandel");
		shadowOf(activity).clickMenuItem(R.id.share);
		// The share menu starts a chooser, and the ACTION_SEND intent sits inside it as
		// EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertTrue(uri.toString().matches("content://nl\\.raltezo\\.fractals\\.Images/mandel\\d{8}_\\d{6}\\.jpeg"));

		ContentResolver resolver = activity.getContentResolver();
		Bitmap shared;
		// The stream is read back through the resolver and must decode to the view's bitmap size.
		try (InputStream in = resolver.openInputStream(uri)) {
			shared = BitmapFactory.decodeStream(in);
		}
		assertEquals(view(activity).getBitmap().getWidth(), shared.getWidth());
		assertEquals(view(activity).getBitmap().getHeight(), shared.getHeight());
		assertEquals("image/jpeg", resolver.getType(uri));
		// Column 0 holds the file name, column 1 a size above zero and column 3 the MIME type.
		// Column 2 is not checked.
		try (Cursor row = resolver.query(uri, null, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals(uri.getLastPathSegment(), row.getString(0));
			assertTrue(row.getInt(1) > 0);
			assertEquals("image/jpeg", row.getString(3));
		}
		// A query on the bare authority lists the shared image first.
		try (Cursor all = resolver.query(Uri.parse("content://nl.raltezo.fractals.Images"), null, null, null, null)) {
			assertTrue(all.moveToFirst());
			assertEquals(uri.getLastPathSegment(), all.getString(0));
		}
	}

	@Test
	public void imageProviderTypeFollowsExtension()
	{
		ContentResolver resolver = open("mandel").getContentResolver();
		assertEquals("image/png", resolver.getType(Uri.parse("content://nl.raltezo.fractals.Images/a.png")));
		assertEquals("image/webp", resolver.getType(Uri.parse("content://nl.raltezo.fractals.Images/a.webp")));
		assertEquals("image/jpeg", resolver.getType(Uri.parse("content://nl.raltezo.fractals.Images/a.jpeg")));
		// An extension with no mapping of its own, such as .gif, falls back to image/jpeg.
		assertEquals("image/jpeg", resolver.getType(Uri.parse("content://nl.raltezo.fractals.Images/a.gif")));
	}

	@Test
	public void wallpaperRendersAtDesiredSizeUnlessCancelled()
	{
		EngineActivity activity = open("mandel");
		// The shadow keeps the last bitmap in a static field, so it is cleared before each check.
		HostShadows.Wallpaper.wallpaper = null;
		answer(activity, DialogInterface.BUTTON_NEGATIVE);
		assertNull(HostShadows.Wallpaper.wallpaper);

		answer(activity, DialogInterface.BUTTON_POSITIVE);
		// The progress dialog is taken as soon as the job starts. The wallpaper must then be 96 by
		// 64, the desired size that HostShadows reports.
		ProgressDialog progress = progressDialog();
		waitFor(() -> HostShadows.Wallpaper.wallpaper != null);
		assertEquals(96, HostShadows.Wallpaper.wallpaper.getWidth());
		assertEquals(64, HostShadows.Wallpaper.wallpaper.getHeight());
		assertFalse(progress.isShowing());
		assertEquals(activity.getString(R.string.msg_wallpaper), ShadowToast.getTextOfLatestToast());

		HostShadows.Wallpaper.wallpaper = null;
		// The executor only collects the task's runnables. This lets the progress dialog be
		// cancelled before the work runs, and the wallpaper must stay unset afterwards.
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		answer(activity, DialogInterface.BUTTON_POSITIVE);
		progressDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		held.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(HostShadows.Wallpaper.wallpaper);
	}

	/** Answers the wallpaper question. */
	private static void answer(EngineActivity activity, int button)
	{
		shadowOf(activity).clickMenuItem(R.id.wallpaper);
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ProgressDialog progressDialog()
	{
		// The last shown dialog is assumed to be the progress dialog. The cast fails if a
		// different dialog was shown last.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		return (ProgressDialog) shown.get(shown.size() - 1);
	}
}
