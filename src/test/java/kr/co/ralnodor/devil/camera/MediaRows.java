/*
 * Serves MediaStore-style content calls in tests from two static maps, which register() empties
 * before creating the provider under the "media" authority. A test seeds rows with add(), and the
 * code under test then queries them. Inserts are stored by a new item uri in insertion order, and
 * updates merge into those stored values. openFile opens the cache file that file() derives from
 * the uri, so a test can prepare or read an item's bytes there.
 */
package kr.co.ralnodor.devil.camera;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The device's MediaStore for tests (authority "media"): a query answers the projected columns of the rows a
 * test added under that uri; insert and update keep the values by item uri; an item's bytes live in file(uri).
 */
public class MediaRows extends ContentProvider {
    /**
     * Static, so the test code and the provider instance Robolectric creates see the same rows;
     * only register() clears them.
     */
    static final Map<Uri, List<Map<String, Object>>> rows = new HashMap<>();
    /**
     * Insertion order is kept, and the map's size sets the id of the next inserted item.
     */
    static final Map<Uri, ContentValues> values = new LinkedHashMap<>();

    static void register() {
        rows.clear();
        values.clear();
        // Clearing first keeps rows and values left by an earlier test out of this one.
        Robolectric.buildContentProvider(MediaRows.class).create("media");
    }

    /** Adds a row of column, value pairs under uri. */
    static void add(Uri uri, Object... columnsAndValues) {
        Map<String, Object> row = new HashMap<>();
        // Arguments come in key, value pairs: add(uri, "_id", 1, "title", "a") makes the row
        // {_id=1, title=a}. An odd count makes the last key read past the array and throw.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        rows.computeIfAbsent(uri, u -> new ArrayList<>()).add(row);
    }

    static File file(Uri uri) {
        // Slashes in the path become underscores, so each uri maps to one flat name in the cache
        // directory; the path /images/5 gives "media_images_5".
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "media" + uri.getPath().replace('/', '_'));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Each row gives only the projected columns, in projection order, and a column the row
        // lacks is null. A uri with no rows gives an empty cursor with those columns.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> row : rows.getOrDefault(uri, new ArrayList<>())) {
            Object[] cells = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                cells[i] = row.get(projection[i]);
            }
            cursor.addRow(cells);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues cv) {
        // Ids start at 1 and count inserts under every uri together: a first insert on a/x gives
        // a/x/1, and a following insert on a/y gives a/y/2.
        Uri item = ContentUris.withAppendedId(uri, values.size() + 1);
        // The values are copied, so later changes the caller makes to cv do not reach the stored
        // item.
        values.put(item, new ContentValues(cv));
        return item;
    }

    @Override
    public int update(Uri uri, ContentValues cv, String selection, String[] args) {
        // Expects an item uri returned by insert; a uri that was never inserted has no entry, and
        // the call throws. It always reports one row changed.
        values.get(uri).putAll(cv);
        return 1;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
