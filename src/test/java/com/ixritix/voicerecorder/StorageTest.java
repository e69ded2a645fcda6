/*
 * Checks that the database opens while external storage is unavailable, and that probing the
 * storage paths leaves a user file of the probe's name unchanged.
 */
package com.ixritix.voicerecorder;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.ixritix.voicerecorder.database.DatabaseHelper;
import com.ixritix.voicerecorder.util.StorageHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Test
    public void databaseOpensWhileExternalStorageIsUnavailable() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        // No assertion: the test passes if opening and closing the writable database throws
        // nothing.
        new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().close();
    }

    @Test
    public void storageProbeKeepsAUserFileOfItsName() throws Exception {
        StorageHelper storage = StorageHelper.getInstance();
        // Clearing the cached paths forces getStoragePaths to probe the folders again; the second
        // clear repeats the probe over the existing user file.
        storage.paths.clear();
        File info = new File(storage.getStoragePaths().get(0), "info.txt");
        Files.write(info.toPath(), "notes".getBytes());
        storage.paths.clear();
        storage.getStoragePaths();
        assertEquals("notes", new String(Files.readAllBytes(info.toPath())));
    }
}
