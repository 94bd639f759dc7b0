/*
 * Content provider backed by one SQLite database with a bookmarks table and a bookmark_params
 * table that points to bookmarks by bookmarks_id. Each call maps the URI through URI_MATCHER to
 * the bookmark list, one bookmark, or one bookmark's parameters, then runs the matching table
 * operation on the shared db handle opened in onCreate. Writes call notifyChange on the affected
 * URI, and query registers that URI on the cursor so observers see later changes. Deleting one
 * bookmark removes its parameter rows in the same transaction.
 */
package nl.raltezo.android.fractals.providers;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Provides access to the db that stores the fractal bookmarks.
 *
 * content://nl.raltezo.fractals.Bookmarks/bookmarks
 * content://nl.raltezo.fractals.Bookmarks/bookmarks/123
 * content://nl.raltezo.fractals.Bookmarks/bookmarks/123/parameters
 */
public class BookmarksProvider extends ContentProvider {
    private static final String TAG = BookmarksProvider.class.getCanonicalName();

    /**
     * Opened once in onCreate and shared by every query, insert, update and delete.
     */
    private SQLiteDatabase db;
    private static final String DATABASE_NAME = "bookmarks.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open.
     */
    private static final int DATABASE_VERSION = 5;
    private static final String BOOKMARKS_TABLE_NAME = "bookmarks";
    private static final String PARAMETERS_TABLE_NAME = "bookmark_params";

    private static UriMatcher URI_MATCHER;

    private static final int BOOKMARKS = 1;
    private static final int BOOKMARK = 2;
    private static final int PARAMETERS = 3;

    /**
     * Used only for the bookmark listing, so that listing exposes just the columns named here.
     */
    private static HashMap<String, String> bookmarksProjectionMap;

    @Override
    public boolean onCreate() {
        DatabaseHelper dbHelper = new DatabaseHelper(getContext());
        // getWritableDatabase runs DatabaseHelper.onCreate or onUpgrade as needed the first time
        // the file is opened.
        db = dbHelper.getWritableDatabase();
        return db != null;
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (URI_MATCHER.match(uri)) {
            case BOOKMARKS:
                qb.setTables(BOOKMARKS_TABLE_NAME);
                qb.setProjectionMap(bookmarksProjectionMap);
                // Without a caller order, the list comes newest first by created timestamp.
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = Bookmark.DEFAULT_SORT_ORDER;
                }
                break;
            case BOOKMARK:
                qb.setTables(BOOKMARKS_TABLE_NAME);
                // The id is the second path segment: for bookmarks/123 the segments are
                // ["bookmarks", "123"], giving "_id=123". The "#" pattern only matches digits.
                qb.appendWhere(Bookmark._ID + "=" + uri.getPathSegments().get(1));
                // A single row or a parameter list ignores the caller's sort order.
                sortOrder = null;
                break;
            case PARAMETERS:
                qb.setTables(PARAMETERS_TABLE_NAME);
                // For bookmarks/7/parameters this filters on bookmarks_id=7.
                qb.appendWhere(Bookmark.PARAM_BOOKMARKS_ID+"="+uri.getPathSegments().get(1));
                sortOrder = null;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Get the database and run the query
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        // Tell the cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		// Delegates to the default, which applies each operation in turn through this provider's
		// own methods.
		return super.applyBatch(operations);
	}

	@Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri returnUri = null;
        long rowId;
        switch (URI_MATCHER.match(uri)) {
            case BOOKMARKS:
                // Overwrites any caller-supplied created value with the current time in
                // milliseconds. values must not be null.
                values.put(Bookmark.CREATED, System.currentTimeMillis());

                rowId = db.insert(BOOKMARKS_TABLE_NAME, "bookmark_hack", values);
                // db.insert returns -1 on failure, so only a real row id yields a URI and a change
                // notification.
                if (rowId > 0) {
                    returnUri = ContentUris.withAppendedId(Bookmark.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(returnUri, null);
                }
            	break;
	        case PARAMETERS:
	            Log.d(TAG, Bookmark.PARAM_BOOKMARKS_ID+"="+values.getAsString(Bookmark.PARAM_BOOKMARKS_ID));
	            // The path id overrides any bookmarks_id in values. For bookmarks/7/parameters, 7
	            // is stored. An id of 0 leaves the caller's value in place, and digits beyond int
	            // range throw NumberFormatException.
	            int bookmarksId = Integer.parseInt(uri.getPathSegments().get(1));
	            if (bookmarksId != 0) {
	            	values.put(Bookmark.PARAM_BOOKMARKS_ID, bookmarksId);
	            }

	            rowId = db.insert(PARAMETERS_TABLE_NAME, "params_hack", values);
	            if (rowId > 0) {
	                // The new row id is appended to the parameters URI, e.g.
	                // .../bookmarks/7/parameters/15.
	                returnUri = ContentUris.withAppendedId(uri, rowId);
	                getContext().getContentResolver().notifyChange(returnUri, null);
	            }
	            break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
        }

        if (returnUri != null) {
            return returnUri;
        }

        // A failed insert surfaces as SQLException instead of a null return.
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
    	int count, delCount;
    	String segment, and;
        switch (URI_MATCHER.match(uri)) {
            case BOOKMARKS:
                // Bulk delete touches only the bookmarks table; matching parameter rows are left
                // as they are.
                count = db.delete(BOOKMARKS_TABLE_NAME, where, whereArgs);
            	break;

            case BOOKMARK:
                // delete both the bookmark and the bookmark_parameters.
                segment = uri.getPathSegments().get(1);
                // The caller's clause is wrapped in parentheses, so an OR inside it cannot reach
                // rows with another id. For example, "type='x'" becomes "_id=123 AND (type='x')".
                and = "";
                if (!TextUtils.isEmpty(where)) {
                    and = " AND (" + where + ")";
                }

                // Both deletes share one transaction. If either throws, endTransaction runs
                // without setTransactionSuccessful and both are rolled back.
                db.beginTransaction();
                try {
    				// The same where and whereArgs are applied to the parameters table too, so any
    				// column named there must exist in both tables or this first delete fails.
    				delCount = db.delete(PARAMETERS_TABLE_NAME, Bookmark.PARAM_BOOKMARKS_ID+"="+segment+and, whereArgs);
    				Log.d(TAG, "deleted "+delCount+" parameters");
    				count = db.delete(BOOKMARKS_TABLE_NAME, Bookmark._ID + "=" + segment + and, whereArgs);
    				Log.d(TAG, "deleted "+count+" bookmark");
    				db.setTransactionSuccessful();
    			} finally {
    				db.endTransaction();
    			}
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Runs after the transaction ends; the returned count covers bookmark rows only, not
        // parameter rows.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int count;
        String segment, and;
        // Only the bookmark list and single-bookmark URIs can be updated; a parameters URI falls
        // to the default branch and throws.
        switch (URI_MATCHER.match(uri)) {
            case BOOKMARKS:
                count = db.update(BOOKMARKS_TABLE_NAME, values, where, whereArgs);
                break;

            case BOOKMARK:
                segment = uri.getPathSegments().get(1);
                if (TextUtils.isEmpty(where)) {
                    and = "";
                } else {
                    // As in delete, the extra clause is parenthesized so it can only narrow the
                    // match on the id.
                    and = " AND (" + where + ")";
                }
                count = db.update(BOOKMARKS_TABLE_NAME, values, Bookmark._ID + "=" + segment + and, whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    static {
        // NO_MATCH makes an unknown URI return -1, which reaches each method's default branch and
        // throws IllegalArgumentException.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(Bookmark.AUTHORITY, Bookmark.PATH_BOOKMARK_PARAMS, PARAMETERS);
        URI_MATCHER.addURI(Bookmark.AUTHORITY, Bookmark.PATH_BOOKMARKS, BOOKMARKS);
        URI_MATCHER.addURI(Bookmark.AUTHORITY, Bookmark.PATH_BOOKMARK, BOOKMARK);

        bookmarksProjectionMap = new HashMap<String, String>();
        // Each column maps to itself, so the names pass through unchanged but only these columns
        // are allowed.
        bookmarksProjectionMap.put(Bookmark._ID, Bookmark._ID);
        bookmarksProjectionMap.put(Bookmark.TYPE, Bookmark.TYPE);
        bookmarksProjectionMap.put(Bookmark.CREATED, Bookmark.CREATED);
        bookmarksProjectionMap.put(Bookmark.THUMB, Bookmark.THUMB);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // x, y, radius and type are NOT NULL, so an insert missing any of them fails. That
            // makes rowId -1, and insert then throws SQLException.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + BOOKMARKS_TABLE_NAME + " ("
                    + Bookmark._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Bookmark.X + " REAL NOT NULL,"
                    + Bookmark.Y + " REAL NOT NULL,"
                    + Bookmark.RADIUS + " REAL NOT NULL,"
                    + Bookmark.ITER + " INTEGER,"
                    + Bookmark.TYPE + " VARCHAR(255) NOT NULL,"
                    + Bookmark.COLOR + " VARCHAR(255),"
                    + Bookmark.CREATED + " INTEGER,"
                    + Bookmark.THUMB + " BLOB"
                    + ");");

            // The link to bookmarks is a plain integer with no foreign key; removing parameters
            // alongside their bookmark relies on the single-bookmark delete path.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + PARAMETERS_TABLE_NAME + " ("
                    + Bookmark._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Bookmark.PARAM_BOOKMARKS_ID + " INTEGER NOT NULL,"
                    + Bookmark.PARAM_NAME + " VARCHAR(255) NOT NULL,"
                    + Bookmark.PARAM_INT_VALUE + " INTEGER NULL,"
                    + Bookmark.PARAM_REAL_VALUE + " REAL NULL"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("BookmarksProvider", "Upgrading database from version " + oldVersion + " to " + newVersion);
            // Reruns the CREATE TABLE IF NOT EXISTS statements: missing tables are created, while
            // existing tables and their rows stay unchanged.
            onCreate(db);
        }
    }

    public static final class Bookmark implements BaseColumns {
        public static final String AUTHORITY = "nl.raltezo.fractals.Bookmarks";
        /** The content:// style URL for this table */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + Bookmark.PATH_BOOKMARKS);

        /**
         * "#" matches one numeric path segment in UriMatcher.
         */
        public static final String PATH_BOOKMARK = "bookmarks/#";
        public static final String PATH_BOOKMARKS = "bookmarks";
        public static final String PATH_BOOKMARK_PARAMS = "bookmarks/#/parameters";
        public static final String PATH_PARAMS = "parameters";

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of bookmarks.
         */
        public static final String MIME_TYPE_MULTIPLE = "vnd.android.cursor.dir/vnd.raltezo.bookmark";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single bookmark.
         */
        public static final String MIME_TYPE_SINGLE = "vnd.android.cursor.item/vnd.raltezo.bookmark";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "created DESC";

        public static final String X = "x";
        public static final String Y = "y";
        public static final String RADIUS = "radius";
        public static final String ITER = "iter";
        public static final String TYPE = "type";
        public static final String COLOR = "color";
        public static final String CREATED = "created";
        public static final String THUMB = "thumb";

        public static final String PARAM_BOOKMARKS_ID = "bookmarks_id";
        public static final String PARAM_NAME = "name";
        public static final String PARAM_INT_VALUE = "int_value";
        public static final String PARAM_REAL_VALUE = "real_value";

        public static final String MIME_ITEM_PREFIX = "vnd.android.cursor.item";
        public static final String MIME_DIR_PREFIX = "vnd.android.cursor.dir";
        public static final String MIME_ITEM = "vnd.raltezo.bookmark";

        /**
         * Column names meant for a bookmark insert; created is overwritten by insert regardless of
         * the value given.
         */
        public static final String[] FIELDS_INSERT = {X, Y, ITER, TYPE, THUMB, CREATED, RADIUS, COLOR};
        private static final List<String> FIELDS_INSERT_LIST = Arrays.asList(FIELDS_INSERT);

    }

}
