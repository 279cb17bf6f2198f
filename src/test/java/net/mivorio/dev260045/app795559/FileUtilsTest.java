/*
 * Sets the external storage state through ShadowEnvironment and checks both FileUtils predicates.
 * Mounted is available and writable, mounted read-only is available but not writable, and removed
 * is neither.
 */
package net.mivorio.dev260045.app795559;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The storage checks that the station screens make before a ringtone copy or a download. */
@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Test
    public void storageChecksFollowTheMountState() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(FileUtils.isExternalStorageAvailable());
        assertTrue(FileUtils.isExternalStorageWritable());

        // The read-only state is the one that separates the two checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertTrue(FileUtils.isExternalStorageAvailable());
        assertFalse(FileUtils.isExternalStorageWritable());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(FileUtils.isExternalStorageAvailable());
        assertFalse(FileUtils.isExternalStorageWritable());
    }
}
