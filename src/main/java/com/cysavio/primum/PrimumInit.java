/*
 * Copies the packaged assets into a destination directory whenever the asset version key differs
 * from the one saved in shared preferences, then prepares a Looper for the calling thread. The
 * copy walks the asset tree recursively from the root, keeping only whitelisted top-level entries,
 * never replacing copy-once files that already exist, and afterwards deletes a fixed list of stale
 * files. Any copy error sets a shared flag that stops the new key being saved, so the whole copy
 * runs again on the next start.
 */
package com.cysavio.primum;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PrimumInit {

    /**
     * Top-level names checked by isAllowedAsset; anything else at the asset root is skipped.
     */
    private static final String[] allowedAssets = {
            "config",
            "class",
            "files",
            "plugins",
            "www",
            "contact.bmp",
            "pingwin"
    };

    /**
     * Paths relative to the asset root, compared exactly against the path built during the walk.
     */
    private static final String[] copyOnceAssets = {
    		"files/database.db"
    };

    // Set when an asset could not be copied, so the version key is not stored and the copy is retried
    private static boolean copyFailed;

    /**
     * Paths relative to the destination, removed after every copy pass.
     */
    private static final String[] toDeleteFiles = {
    		"config/eula_accepted.txt"
    };

    public static void init(Context context, String destinationPath) {

        AssetManagerHelper assets = new AssetManagerHelper(context.getAssets());

        SharedPreferences settings = context.getSharedPreferences("PrimumPreferences", 0);
        String previousKey = settings.getString("key", "");
        String currentKey = getKey(assets);
        Log.i("primum", "Version key: "+currentKey);
        // A null key from getKey always forces a copy, as does any difference from the stored key.
        if (currentKey == null || previousKey.equals(currentKey) == false) {
            Log.i("primum", "Copying files from assets");
            copyFailed = false;
            copyAssets(assets, destinationPath);
            Log.i("primum", "Deleting unneeded files");
            deleteFiles(destinationPath);
            if (!copyFailed) {
                Log.i("primum", "Changing key");
                // commit writes synchronously, so the key is stored before startup continues.
                settings.edit().putString("key", currentKey).commit();
            }
            Log.i("primum", "Starting application");
        }

        try {
            // Prepares a Looper on the calling thread; if that thread already has one, the
            // exception is caught and only its message is logged.
            Looper.prepare();
        } catch(Exception error) {
            Log.e("primum", error.getMessage());
        }
    }

    private static String getKey(AssetManagerHelper assets) {

        // Reads at most 32 bytes from key.txt into a fixed buffer.
        final int versionLength = 32;
        int read = 0, length = 0;
        byte[] version = new byte[versionLength];

        try (InputStream s = assets.open("key.txt")) {

            do {
                read = s.read(version, length, versionLength - length);
                // The loop stops once 32 bytes are filled or a read returns 0 or -1.
                length += read;
            } while (length < versionLength && read > 0);

            // A key is returned only when the last read produced data, which means all 32 bytes
            // were filled; a shorter file or any open or read error gives null.
            if (read > 0) {
                return new String(version);
            }

        } catch (Exception e) {
            return null;
        }

        return null;
    }

    private static void copyAssets(AssetManagerHelper assets, String destinationPath) {
        copyFileOrDir(assets, "", destinationPath);
    }

    private static void copyFileOrDir(AssetManagerHelper assets, String path,
            String destinationPath) {

        try {
            // An empty listing is taken to mean a file; the root path "" lists the top-level
            // entries.
            String assetList[] = assets.list(path);

            if (assetList.length == 0) {
                copyFile(assets, path, destinationPath);
            } else {
                String fullPath = destinationPath + "/" + path;
                File dir = new File(fullPath);
                if (!dir.exists()) {
                    // mkdir creates one level only, which works because the walk creates each
                    // parent before visiting its children.
                    dir.mkdir();
                }

                for (int i = 0; i < assetList.length; ++i) {
                    // Builds asset paths with no leading slash, e.g. "files" then
                    // "files/database.db", matching the entries in copyOnceAssets.
                    String subPath = (path.isEmpty() ? "" : path + "/") + assetList[i];
                    if (canCopyAsset(path, subPath, destinationPath)) {
                        copyFileOrDir(assets, subPath, destinationPath);
                    }
                }
            }
        } catch (IOException e) {
            Log.e("primum", "I/O Exception", e);
            copyFailed = true;
        }
    }

    private static void copyFile(AssetManagerHelper assets, String fileName, String destinationPath) {

    	// Guards the root path, which would otherwise be opened as a file when the asset root
    	// lists nothing.
    	if (fileName.isEmpty()) {
			return;
		}

        String fullDestination = destinationPath + "/" + fileName;
        Log.i("primum", "Copying file " + fileName);
        try (InputStream in = assets.open(fileName);
             OutputStream out = new FileOutputStream(fullDestination)) {

            // Any failure in open, copy or flush is logged and marks the whole run as failed,
            // leaving other files to be copied.
            copyFile(in, out);

            out.flush();

        } catch(Exception error) {
            Log.e("primum", error.getMessage());
            copyFailed = true;
        }
    }

    private static void copyFile(InputStream in, OutputStream out) throws IOException {

        // Copies in 16 KB chunks until read returns -1.
        byte[] buffer = new byte[16384];
        int read;

        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    // Only the listed top-level assets are copied; anything below them is allowed
    private static boolean isAllowedAsset(String path, String fileName) {

    	boolean valid = false;

    	if (path.isEmpty()) {
    		for (String asset : allowedAssets) {
    			if (asset.equals(fileName)) {
    				valid = true;
    				break;
    			}
    		}
    	} else {
    		valid = true;
    	}

    	return valid;
    }

    /**
     * Both rules apply: the top-level name must be allowed, and an existing copy-once file is not
     * replaced.
     */
    private static boolean canCopyAsset(String path, String fileName, String destinationBasePath) {

    	boolean overwriteAsset = false;

    	if (isAllowedAsset(path, fileName)) {
    		overwriteAsset = canOverwriteAsset(fileName, destinationBasePath);
    	}

    	return overwriteAsset;
    }

    private static boolean isCopyOnceAsset(String fileName) {

    	boolean copyOnceAsset = false;

		for (String asset : copyOnceAssets) {
			if (asset.equals(fileName)) {
				copyOnceAsset = true;
				break;
			}
		}

		return copyOnceAsset;
    }

    private static boolean fileExists(String fullFileName) {
    	return (new File(fullFileName)).exists();
    }

    private static boolean fileDelete(String fullFileName) {
    	File f = new File(fullFileName);
    	// Reports success when the file was already absent, so a missing file is not logged as an
    	// error.
    	return (!f.exists() || f.delete());
    }


    // Copy-once assets are never overwritten once they exist
    private static boolean canOverwriteAsset(String fileName, String destinationBasePath) {
    	// Example: "files/database.db" is copied only when it is missing at the destination, while
    	// any other allowed path is copied whether or not it exists.
    	return (fileExists(destinationBasePath + "/" + fileName) == false || isCopyOnceAsset(fileName) == false);
    }

    // Deletes files that are no longer needed
    private static void deleteFiles(String destinationBasePath) {

    	for (String f : toDeleteFiles) {
    		String fullFileName = destinationBasePath + "/" + f;
    		Log.i("primum", "Deleting file " + fullFileName);
    		if (fileDelete(fullFileName) == false) {
    			Log.e("primum", "Error deleting file " + fullFileName);
    		}
    	}
    }
}
