/*
 * Content provider that shares the current fractal image as a file in a "share" folder under the
 * app cache directory. openFile takes the last path segment as the file name. If that file is
 * missing, it renders the view's current bitmap into it, clearing older files first, and then
 * returns a read-only descriptor. query returns a cursor of file rows and creates the file through
 * openFile when it does not exist yet. The MIME type follows the file extension, with JPEG as the
 * default.
 */
package nl.raltezo.android.fractals.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import nl.raltezo.android.fractals.FractalsApp;

public class ImageProvider extends ContentProvider {
    private static final String TAG = "ImageProvider";

    private static final String AUTHORITY = "nl.raltezo.fractals.Images";
    private static final String URI_PREFIX = "content://" + AUTHORITY;

    public static String constructUri(String fileName) {
        Uri fileUri = Uri.parse(fileName);
        if (! fileUri.isAbsolute()) {
            return URI_PREFIX + fileName;
        }
        return fileName;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Log.d(TAG, "Incoming URI " + uri);
        if (uri.getPath() == null) {
            return null;
        }
        // Only the last segment is used as the file name, e.g. "/x/f.png" gives "f.png", so any
        // folder part of the URI is ignored.
        String[] segments = uri.getPath().split("\\/");
        if (segments[segments.length - 1].length() <= 0) {
            return null;
        }
        File dir = getCacheDir(null);

        File imageFile = new File(dir, segments[segments.length - 1]);
        Bitmap bm = null;
        try {
            // An existing file is served as it is; the bitmap is rendered only when the name is
            // not in the share folder yet.
            if (! imageFile.exists()) {
                // The provider's context must be the FractalsApp instance, or this cast throws.
                bm = ((FractalsApp)getContext()).getFractalView().getBitmap();
                if (bm != null) {
                    // delete previous image
                    for (File oldImage : dir.listFiles()) {
                        oldImage.delete();
                    }
                    // write bitmap to file
                    FileOutputStream fos = new FileOutputStream(imageFile);
                    // The format follows the extension: .png gives PNG, .webp gives WEBP, anything
                    // else JPEG. The quality of 90 has no effect on lossless PNG.
                    Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                    if (imageFile.getName().endsWith(".png")) {
                        format = Bitmap.CompressFormat.PNG;
                    } else if(imageFile.getName().endsWith(".webp")) {
                        format = Bitmap.CompressFormat.WEBP;
                    }
                    bm.compress(format, 90, fos);
                    fos.close();
                    Log.d(TAG, "created image " + imageFile.getAbsolutePath());
                }
            }
            // The requested mode is ignored and the file is always opened read-only. If the bitmap
            // was null and no file exists, this open throws FileNotFoundException.
            return ParcelFileDescriptor.open(imageFile, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            Log.w("ExternalStorage", "Error writing to " + imageFile, e);
            // Write failures are rethrown as FileNotFoundException, the only checked exception
            // openFile declares.
            throw new FileNotFoundException("Error writing to " + imageFile);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return getMimeType(uri.getPath());
    }

    private String getMimeType(String path) {
        // Extension check shared by getType and the cursor rows; unknown or missing extensions
        // report image/jpeg.
        if (path.endsWith(".png")) {
            return "image/png";
        } else if (path.endsWith(".webp")) {
            return "image/webp";
        }
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Log.d(TAG, uri.toString());
        String path = uri.getLastPathSegment();
        Log.d(TAG, "path " + path);
        // The base URI has no path segment.
        if (path == null) {
            // return all files in share
            return getCursorForFiles(getCacheDir(null));

        }
        // Despite its name, getCacheDir(path) returns the file of that name inside the share
        // folder.
        File cacheDir = getCacheDir(path);

        Log.d(TAG, "File "+cacheDir.getPath() + " exists "+cacheDir.exists());

        if (! cacheDir.exists()) {
            // file does not exist
            try {
                // Creates the file as a side effect of openFile and closes the descriptor right
                // away; the null mode is fine because openFile ignores it.
                openFile(uri, null).close();
            } catch (IOException e) {
                // A failure to create the file yields a null cursor instead of an exception.
                return null;
            }
        }

        return getCursorForFiles(cacheDir);
    }

    private Cursor getCursorForFiles(File cacheDir) {
        // _id holds the file name rather than a number; _data carries the absolute path and _size
        // the length in bytes.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id",
                "_size", "_data",
                "mime_type"});

        // A folder gives one row per file in it, a single file gives one row, and a missing path
        // gives an empty cursor.
        if (cacheDir.isDirectory()) {
            for (File child : cacheDir.listFiles()) {
                String fullPath = child.getAbsolutePath();
                addRow(cursor, child, fullPath, getMimeType(child.getName()));
            }
        } else if (cacheDir.isFile()) {
            addRow(cursor, cacheDir, cacheDir.getAbsolutePath(), getMimeType(cacheDir.getName()));
        }

        return cursor;
    }

    private void addRow(MatrixCursor cursor, File file, String fullPath, String mimeType) {
        int fileSize = (int)file.length();
        Object[] columns = {file.getName(), fileSize, fullPath, mimeType};
        cursor.addRow(columns);
    }

    private File getCacheDir(String imageName) {
        // The share folder is created on demand; a null name returns the folder itself, used for
        // listing and for clearing old images.
        File dir = getContext().getCacheDir();
        File shareDir = new File(dir, "share");
        if (!shareDir.exists()) {
            shareDir.mkdir();
        }
        if (imageName == null) {
            return shareDir;
        } else {
            return new File(shareDir, imageName);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }
}
