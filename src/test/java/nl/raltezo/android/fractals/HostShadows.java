package nl.raltezo.android.fractals;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's services that Robolectric 4.18.1 cannot give on SDK 35, played on the test side and
 * named in robolectric.properties.
 */
public class HostShadows
{
	/** The package-change callbacks that ShareActionProvider's history registers for: none come here. */
	@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
	public static class PackageMonitor
	{
		@Implementation
		protected void register(Context context, Looper thread, boolean externalStorage)
		{
		}
	}

	/** The wallpaper service: a desired size, and the bitmap last set. */
	@Implements(WallpaperManager.class)
	public static class Wallpaper
	{
		public static Bitmap wallpaper;

		@Implementation
		protected int getDesiredMinimumWidth()
		{
			return 96;
		}

		@Implementation
		protected int getDesiredMinimumHeight()
		{
			return 64;
		}

		@Implementation
		protected void setBitmap(Bitmap bitmap)
		{
			wallpaper = bitmap;
		}
	}
}
