package com.jalberix.wialon_client.utils.cache;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A bounded cache on disk: one file per entry in the cache directory, each holding valueCount
 * byte arrays. When the files together exceed maxSize, the least recently used entries are
 * removed. Recency survives a restart through the files' modification times. A "version#" file
 * keeps appVersion and valueCount; when they differ on open, the old entries are dropped.
 * Keys are made of letters, digits, '_', '.' and '-'.
 */
public final class DiskLruCache implements Closeable {

    private static final String VERSION_FILE = "version#";
    private static final String TMP_SUFFIX = "#tmp";
    private static final Pattern KEY_PATTERN = Pattern.compile("[a-zA-Z0-9_.-]{1,120}");

    private final File mDirectory;
    private final int mValueCount;
    private final long mMaxSize;
    private long mSize;
    private boolean mClosed;
    /**
     * Entry sizes in bytes, least recently used first.
     */
    private final LinkedHashMap<String, Long> mEntries = new LinkedHashMap<>(16, 0.75f, true);

    private DiskLruCache(File directory, int valueCount, long maxSize) {
        mDirectory = directory;
        mValueCount = valueCount;
        mMaxSize = maxSize;
    }

    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        DiskLruCache cache = new DiskLruCache(directory, valueCount, maxSize);
        String version = appVersion + " " + valueCount;
        File versionFile = new File(directory, VERSION_FILE);
        if (!version.equals(readVersion(versionFile))) {
            cache.deleteEntries();
            DataOutputStream out = new DataOutputStream(new FileOutputStream(versionFile));
            try {
                out.writeUTF(version);
            } finally {
                out.close();
            }
        }
        cache.readEntries();
        cache.trimToSize();
        return cache;
    }

    private static String readVersion(File versionFile) {
        if (!versionFile.isFile()) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(versionFile));
            try {
                return in.readUTF();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    private void readEntries() {
        File[] files = mDirectory.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                long diff = a.lastModified() - b.lastModified();
                return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
            }
        });
        for (File file : files) {
            String name = file.getName();
            if (name.endsWith(TMP_SUFFIX)) {
                // Left by a write that did not finish.
                file.delete();
            } else if (KEY_PATTERN.matcher(name).matches()) {
                mEntries.put(name, file.length());
                mSize += file.length();
            }
        }
    }

    /**
     * Returns the entry's values, or null if there is none. The entry becomes the most recently
     * used one.
     */
    public synchronized byte[][] get(String key) throws IOException {
        checkOpen(key);
        // get, unlike containsKey, moves the entry to the most recently used end.
        if (mEntries.get(key) == null) {
            return null;
        }
        File file = new File(mDirectory, key);
        byte[][] values = new byte[mValueCount][];
        DataInputStream in;
        try {
            in = new DataInputStream(new FileInputStream(file));
        } catch (IOException e) {
            // The file went away behind the cache's back.
            removeEntry(key);
            return null;
        }
        try {
            for (int i = 0; i < mValueCount; i++) {
                values[i] = new byte[in.readInt()];
                in.readFully(values[i]);
            }
        } finally {
            in.close();
        }
        file.setLastModified(System.currentTimeMillis());
        return values;
    }

    /**
     * Stores valueCount values under the key, replacing an older entry, then removes the least
     * recently used entries while the cache is too big.
     */
    public synchronized void put(String key, byte[]... values) throws IOException {
        checkOpen(key);
        if (values.length != mValueCount) {
            throw new IllegalArgumentException("Expected " + mValueCount + " values, got " + values.length);
        }
        File tmp = new File(mDirectory, key + TMP_SUFFIX);
        DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp));
        try {
            for (byte[] value : values) {
                out.writeInt(value.length);
                out.write(value);
            }
        } finally {
            out.close();
        }
        File file = new File(mDirectory, key);
        removeEntry(key);
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("Cannot write " + file);
        }
        mEntries.put(key, file.length());
        mSize += file.length();
        trimToSize();
    }

    private void checkOpen(String key) throws IOException {
        if (mClosed) {
            throw new IOException("Cache is closed");
        }
        if (!KEY_PATTERN.matcher(key).matches()) {
            throw new IllegalArgumentException("Bad cache key: " + key);
        }
    }

    private void removeEntry(String key) {
        Long size = mEntries.remove(key);
        if (size != null) {
            mSize -= size;
        }
        new File(mDirectory, key).delete();
    }

    private void trimToSize() {
        Iterator<Map.Entry<String, Long>> iterator = mEntries.entrySet().iterator();
        while (mSize > mMaxSize && iterator.hasNext()) {
            Map.Entry<String, Long> eldest = iterator.next();
            iterator.remove();
            mSize -= eldest.getValue();
            new File(mDirectory, eldest.getKey()).delete();
        }
    }

    private void deleteEntries() {
        mEntries.clear();
        File[] files = mDirectory.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        mSize = 0;
    }

    /**
     * Entries stay on disk for the next open.
     */
    @Override
    public synchronized void close() throws IOException {
        mClosed = true;
    }

    /**
     * Closes the cache and deletes every entry and the cache directory.
     */
    public synchronized void delete() throws IOException {
        close();
        deleteEntries();
        if (mDirectory.exists() && !mDirectory.delete()) {
            throw new IOException("Cannot delete " + mDirectory);
        }
    }
}
