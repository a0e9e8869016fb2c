/*
 * Serves files bundled in the app's assets through the content provider interface, taking a URI's
 * path without its leading slash as the asset name. The two asset-open methods return a descriptor
 * from AssetManager.openFd and turn any IOException into a FileNotFoundException with a localized
 * message. Query reports name, MIME type and, when it can be read, size. Every entry is typed
 * image/jpeg whatever its content, and insert, delete, update and openFile change nothing.
 * onCreate fetches the AssetManager that the other methods share.
 */
package org.syroren.trgazimustafakemalataturk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {

    private static final String TAG = "FileAssetProvider";

    private AssetManager assetManager;

    private String getFileNotFoundMsg(Uri uri) {
        // Formats the localized unable_to_open_file string with the URI; both open methods use it
        // for every failure.
        return AndromoApplication.getAppResources().getString(R.string.unable_to_open_file, uri);
    }

    @Override
    public boolean onCreate() {
        assetManager = getContext().getAssets();
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        final String fileName = uri.getPath().substring(1);
        if (fileName == null) {
            throw new FileNotFoundException(getFileNotFoundMsg(uri));
        }
        try {
            // openFd can only open assets stored uncompressed; a compressed asset throws, and the
            // caller sees a FileNotFoundException.
            return assetManager.openFd(fileName);
        } catch (IOException e) {
            throw new FileNotFoundException(getFileNotFoundMsg(uri));
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final String fileName = uri.getPath().substring(1);
        long fileSize = 0;
        if (fileName != null) {
            try {
                AssetFileDescriptor afd = assetManager.openFd(fileName);
                if (afd != null) {
                    fileSize = afd.getLength();
                    // Only the length is needed, so the descriptor is closed at once.
                    afd.close();
                }
            } catch (IOException e) {
            }
        }
        String[] columns;
        // A size of zero, whether the asset is empty or could not be opened, leaves out the SIZE
        // column instead of reporting zero.
        if (fileSize == 0) {
            columns = new String[] { OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA };
        } else {
            columns = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA };
        }
        MatrixCursor mc = new MatrixCursor(columns);
        if (fileSize == 0) {
            // The DATA column holds just the last path segment, the same value as the display
            // name.
            mc.addRow(new Object[]{ uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment() });
        } else {
            mc.addRow(new Object[]{ uri.getLastPathSegment(), fileSize, "image/jpeg", uri.getLastPathSegment() });
        }
        return mc;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) { return null; }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        final String fileName = uri.getPath().substring(1);
        if (fileName == null) {
            throw new FileNotFoundException(getFileNotFoundMsg(uri));
        }
        try {
            return assetManager.openFd(fileName);
        } catch (IOException e) {
            throw new FileNotFoundException(getFileNotFoundMsg(uri));
        }
    }
}
