/*
 * Shows the saved bookmarks from the bookmarks content provider as a grid of thumbnails, each
 * labelled with its creation date and time, and hands the chosen bookmark back to the caller as a
 * result Intent. Tapping a cell, or choosing "open" from the long-press menu, reads the row's
 * coordinates, iteration count, type, radius and color. It then adds the bookmark's named
 * parameters from a sub-URI ending in "parameters" and finishes with RESULT_OK. Choosing "delete"
 * removes the row through the provider. The grid's cursor is opened in onCreate and closed on
 * destroy and when a cell is tapped.
 */
package nl.raltezo.android.fractals;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import nl.raltezo.android.fractals.providers.BookmarksProvider;

public class BookmarksActivity extends Activity
{

	private GridView gridView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmarks);
		gridView = findViewById(R.id.bookmarks);
		// "from" and "to" pair up by position: "created" fills the text label and "thumb" fills
		// the image.
		String[] from = new String[]{"created", "thumb"};
		// The projection puts _id at index 0, thumb at 1 and created at 2, and the view binder's
		// switch depends on exactly these column indices.
		Cursor cursor = getContentResolver().query(BookmarksProvider.Bookmark.CONTENT_URI, new String[]{"_id", "thumb",
				"created"}, null, null, null);
		int[] to = new int[]{R.id.grid_item_label, R.id.grid_item_image};
		final SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.position, cursor, from, to);
		final DateFormat df = android.text.format.DateFormat.getDateFormat(this);
		final DateFormat tf = android.text.format.DateFormat.getTimeFormat(this);
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
		{
			public boolean setViewValue(View view, Cursor cursor, int i)
			{
				// The index i is the cursor column being bound. Returning false for any other
				// column leaves the binding to the adapter's default.
				switch (i)
				{
					case 1:
						byte[] blob = cursor.getBlob(i);
						// A row with no stored thumbnail shows the app icon instead.
						if (blob != null)
						{
							Bitmap b = BitmapFactory.decodeByteArray(blob, 0, blob.length);
							((ImageView) view).setImageBitmap(b);
						} else
						{
							((ImageView) view).setImageResource(R.drawable.ic_main);
						}
						return true;
					case 2:
						// "created" holds epoch milliseconds, shown as the locale's date format, a
						// space, then its time format.
						long l = cursor.getLong(i);
						adapter.setViewText((TextView) view, df.format(new Date(l))+" "+tf.format(Long.valueOf(l)));
						return true;
				}
				return false;
			}
		});
		gridView.setAdapter(adapter);
		registerForContextMenu(gridView);
		gridView.setOnItemClickListener(new GridView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				// The id is the row's _id value, which SimpleCursorAdapter reports as the item id.
				final Intent intent = getItem(id);
				cursor.close();
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		((SimpleCursorAdapter) gridView.getAdapter()).getCursor().close();
	}

	private void deleteItem(long id)
	{
		getContentResolver().delete(ContentUris.withAppendedId(BookmarksProvider.Bookmark.CONTENT_URI, id), null, null);
		((SimpleCursorAdapter) gridView.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Assumes the row exists: moveToFirst is not checked before the columns are read into extras
	 * named after them.
	 */
	private Intent getItem(long id)
	{
		Cursor cursor = getContentResolver().query(ContentUris.withAppendedId(BookmarksProvider.Bookmark.CONTENT_URI, id),
			new String[]{"x", "y", "iter", "type", "radius", "color"}, null, null, null);
		cursor.moveToFirst();
		final Intent intent = new Intent();
		intent.putExtra("x", cursor.getDouble(0));
		intent.putExtra("y", cursor.getDouble(1));
		intent.putExtra("iter", cursor.getInt(2));
		intent.putExtra("type", cursor.getString(3));
		intent.putExtra("radius", cursor.getDouble(4));
		intent.putExtra("color", cursor.getString(5));
		cursor.close();
		fetchParameters(id, intent);
		return intent;
	}

	private void fetchParameters(long id, Intent intent)
	{
		// Builds CONTENT_URI/<id>/parameters, for example ".../7/parameters" for bookmark 7.
		Uri.Builder builder = BookmarksProvider.Bookmark.CONTENT_URI.buildUpon();
		builder.appendEncodedPath(Long.toString(id));
		builder.appendPath("parameters");
		Uri uri = builder.build();
		Cursor cursor = getContentResolver().query(uri, new String[]{"name",
				"int_value", "real_value"}, null, null, null);
		cursor.moveToFirst();
		// With an empty cursor, isAfterLast is true at once, so no extras are added.
		while (!cursor.isAfterLast())
		{
			// Each parameter becomes an extra keyed by its name, with its value read as a double
			// from the real_value column.
			intent.putExtra(cursor.getString(0), cursor.getDouble(2));
			cursor.moveToNext();
		}
		cursor.close();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.bookmarkmenu, menu);
		final AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		final View view = adapterContextMenuInfo.targetView;
		// The menu header shows the date/time label of the cell that was long-pressed.
		menu.setHeaderTitle(((TextView) view.findViewById(R.id.grid_item_label)).getText().toString());
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The id in info is the _id of the long-pressed grid cell.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId())
		{
			case R.id.open:
				setResult(RESULT_OK, getItem(info.id));
				finish();
				break;
			case R.id.delete:
				deleteItem(info.id);
				break;
		}
		return true;
	}


}
