/*
 * Every public method is synchronized on the cache object, so a read's timestamp touch and a
 * write's trim never interleave within one instance. putBitmap writes the compressed file and then
 * trims. getBitmap bumps the file's time so that recently read images sort last. Keys are used
 * directly as file names.
 */
package com.zalronix.dots_driver.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Bitmaps stored as files under the app's cache dir, one file per key. The file's modification
 * time marks its last use; the least recently used files are deleted once the total passes the
 * size limit.
 */
public class DiskLruImageCache {
    private static final String TAG = "DiskLruImageCache";
    private final File directory;
    private final long maxSize;
    private final Bitmap.CompressFormat compressFormat;
    private final int quality;

    public DiskLruImageCache(Context context, String uniqueName, int diskCacheSize,
                             Bitmap.CompressFormat compressFormat, int quality) {
        directory = new File(context.getCacheDir(), uniqueName);
        directory.mkdirs();
        // Compared with File.length, so the limit is in bytes.
        maxSize = diskCacheSize;
        this.compressFormat = compressFormat;
        this.quality = quality;
    }

    public synchronized Bitmap getBitmap(String key) {
        File file = new File(directory, key);
        if (!file.exists()) {
            return null;
        }
        file.setLastModified(System.currentTimeMillis());
        // decodeFile yields null for a file that does not decode, so callers get null both for a
        // miss and for a damaged entry.
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    public synchronized void putBitmap(String key, Bitmap bitmap) {
        File file = new File(directory, key);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(compressFormat, quality, out);
        } catch (IOException e) {
            Log.e(TAG, "putBitmap: ", e);
            // Removes a half-written file so a later getBitmap does not find it.
            file.delete();
            return;
        }
        trimToSize();
    }

    private void trimToSize() {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        long size = 0;
        for (File f : files) {
            size += f.length();
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < files.length && size > maxSize; i++) {
            // The size is read before delete because a deleted file reports length 0. Example:
            // with a limit of 100 and files of 60 (oldest), 50 and 30, the total is 140; deleting
            // the 60 leaves 80 and the loop stops. A new bitmap larger than the whole limit is the
            // newest file and is deleted too.
            size -= files[i].length();
            files[i].delete();
        }
    }
}
