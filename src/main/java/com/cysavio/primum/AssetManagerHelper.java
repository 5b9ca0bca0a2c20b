/*
 * Answers asset directory listings, preferring a serialized path-to-entries map read from the
 * asset "__index" and falling back to AssetManager.list when that map cannot be read. The map is
 * loaded under a lock on the first list call and kept in static fields shared by every instance.
 * isDirectory builds on list, while open passes straight through to the wrapped AssetManager.
 */
package com.cysavio.primum;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Map;

public class AssetManagerHelper {
    private static final String TAG = "winrest";

    private final AssetManager assetManager;

    /**
     * Keyed by paths with no leading or trailing slash; being static, one load serves all
     * instances.
     */
    private static Map<String, String[]> listCache;
    private static Object listCacheLock = new Object();

    /**
     * True when listCache came from the index; paths missing from it are then treated as empty
     * instead of being queried.
     */
    private static boolean listCacheFromFile;

    private void lazyInitCaches() {
        synchronized (listCacheLock) {
            if (null == listCache) {
                ObjectInputStream ois = null;
                try {
                    ois = new ObjectInputStream(assetManager.open("__index"));
                    listCache = (Map<String, String[]>)ois.readObject();
                    listCacheFromFile = true;
                } catch (ClassNotFoundException cnfe) {
                    cnfe.printStackTrace();
                } catch (IOException ioe) {
                    // ignore
                } finally {
                    if (null != ois) {
                        try {
                            ois.close();
                        } catch (IOException ioe) {
                            // ignore
                        }
                    }
                }
                // Reached when the index asset cannot be read or its class is unknown; the empty
                // map then fills lazily from AssetManager.list.
                if (null == listCache) {
                    Log.w(TAG, "Asset manifest not found. Recursive copies and directory listing will be slow.");
                    listCache = new HashMap<String, String[]>();
                }
            }
        }
    }

    public AssetManagerHelper(AssetManager am) {
        assetManager = am;
    }

    public String[] list(String path) throws IOException {
        // One leading and one trailing slash are stripped, so "/fonts/" and "fonts" hit the same
        // key.
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        lazyInitCaches();

        String[] entries = listCache.get(path);
        if (null == entries) {
            if (listCacheFromFile) {
                entries = new String[0];
            } else {
                entries = assetManager.list(path);
                listCache.put(path, entries);
            }
        }

        return entries;
    }

    public boolean isDirectory(String path) {
        try {
            // A plain file and an empty directory both list no entries, so both report false.
            return list(path).length != 0;
        } catch (IOException ioe) {
            return false;
        }
    }

    public InputStream open(String path) throws IOException {
        return assetManager.open(path);
    }
}
