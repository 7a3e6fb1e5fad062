/*
 * Persists a map from Long ids to strings in the app cache directory using Java serialization. The
 * data goes to one file named after the current session id with a .hardware extension. Writing
 * deletes every existing .hardware file first, so only the latest written file remains. Both
 * reading and writing throw if called on the main thread.
 */
package com.jalberix.wialon_client.utils;

import android.content.Context;
import android.os.Looper;

import com.wialon.core.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public class FileCache {

    private final static String HARDWARE_CACHE_FILE_EXTENSION = ".hardware";

    /**
     * Checks the same per-session path that the write and read methods use, so a file written
     * under a different session id reports false.
     */
    public static boolean isHardwareCacheExists(Context context) {
        String filename = context.getCacheDir() + File.separator + Session.getInstance().getId() + HARDWARE_CACHE_FILE_EXTENSION;
        File hardwareCache = new File(filename);
        return hardwareCache.exists();
    }

    public static void writeHardwareList(Context context, Map<Long, String> hardwareList) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            throw new IllegalThreadStateException("Should not be called in UI thread");
        }
        FileOutputStream fos = null;
        ObjectOutputStream out = null;

        String filepath = context.getCacheDir() + File.separator + Session.getInstance().getId() + HARDWARE_CACHE_FILE_EXTENSION;

        FilenameFilter filter = new CacheFileFilter(HARDWARE_CACHE_FILE_EXTENSION);

        // Removes every file with the extension, including the current session's own file, before
        // writing the new one.
        for (String filename : context.getCacheDir().list(filter)) {
            new File(context.getCacheDir() + File.separator + filename).delete();
        }
        try {
            fos = new FileOutputStream(filepath);
            out = new ObjectOutputStream(fos);
            out.writeObject(hardwareList);

            // Both streams are closed in the finally block, whether or not writing succeeds.
            fos.flush();

        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns an empty HashMap when the file is missing, unreadable or refers to an unknown class,
     * because each failure is only logged.
     */
    public static Map<Long, String> readHardwareList(Context context) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            throw new IllegalThreadStateException("Should not be called in UI thread");
        }

        Map<Long, String> result = new HashMap<>();

        FileInputStream fis = null;
        ObjectInputStream ois = null;

        String filepath = context.getCacheDir() + File.separator + Session.getInstance().getId() + HARDWARE_CACHE_FILE_EXTENSION;

        try {
            fis = new FileInputStream(filepath);
            ois = new ObjectInputStream(fis);
            result = (Map<Long, String>) ois.readObject();

        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (ois != null) {
                    ois.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Accepts names ending in the given extension and is used to find stale cache files for
     * deletion.
     */
    private static class CacheFileFilter implements FilenameFilter {

        private String ext;

        public CacheFileFilter(String ext) {
            this.ext = ext;
        }

        @Override
        public boolean accept(File dir, String filename) {
            return filename.endsWith(ext);
        }
    }
}
