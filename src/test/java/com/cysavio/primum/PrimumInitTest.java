/*
 * Checks how PrimumInit.init copies bundled assets into a destination folder. It copies some
 * files, skips others and deletes a retired one. It copies again only when the version key stored
 * in PrimumPreferences differs, and it never overwrites the database file once that exists. When a
 * copy fails, it keeps the old key.
 */
package com.cysavio.primum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PrimumInitTest {

    /**
     * TemporaryFolder gives each run an empty destination and removes it afterward.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Trimming keeps trailing newlines in the asset files from affecting the comparisons.
     */
    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath())).trim();
    }

    private static void write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes());
    }

    @Test
    public void copiesAllowedAssetsOncePerKeyKeepsCopyOnceFilesAndDeletesRetiredOnes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File dest = folder.getRoot();
        // The retired file is created before the first init so that its deletion can be checked.
        File retired = new File(dest, "config/eula_accepted.txt");
        retired.getParentFile().mkdirs();
        write(retired, "yes");

        PrimumInit.init(app, dest.getPath());
        File page = new File(dest, "www/index.html"), db = new File(dest, "files/database.db");
        assertEquals("<html>v1</html>", read(page));
        assertEquals("db-v1", read(db));
        assertEquals("settings=1", read(new File(dest, "config/app.cfg")));
        // Not every asset is copied: readme.txt and key.txt stay out of the destination.
        assertFalse(new File(dest, "readme.txt").exists());
        assertFalse(new File(dest, "key.txt").exists());
        assertFalse(retired.exists());

        // same version key: nothing is copied again
        write(page, "edited");
        write(db, "user data");
        PrimumInit.init(app, dest.getPath());
        assertEquals("edited", read(page));

        // another version key was installed before: assets are copied again, but never over the copy-once file
        app.getSharedPreferences("PrimumPreferences", 0).edit().putString("key", "older").commit();
        PrimumInit.init(app, dest.getPath());
        assertEquals("<html>v1</html>", read(page));
        assertEquals("user data", read(db));
        // After copying under a changed key, the stored key is replaced by a 32-character value.
        assertTrue(app.getSharedPreferences("PrimumPreferences", 0).getString("key", "").length() == 32);

        // a file that cannot be copied keeps the old key, so the next start copies again
        app.getSharedPreferences("PrimumPreferences", 0).edit().putString("key", "older").commit();
        // Replacing the page file with a directory makes its copy fail.
        page.delete();
        page.mkdir();
        PrimumInit.init(app, dest.getPath());
        assertEquals("older", app.getSharedPreferences("PrimumPreferences", 0).getString("key", ""));
        // With the directory gone, the next init copies again, since the key was never updated.
        page.delete();
        PrimumInit.init(app, dest.getPath());
        assertEquals("<html>v1</html>", read(page));
    }
}
