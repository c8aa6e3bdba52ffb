/*
 * Checks the native log uploader's lifecycle. A handle is created through an instance built with
 * handle 0 and wrapped in a second instance. That instance is started with a JSON range and
 * stopped, after which starting again throws IllegalStateException.
 */
package com.tencent.ilink.loguploaderins.manager;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IlinkLogUploaderInsTest {
    @Test
    public void uploaderRunsBetweenCreateAndStop() {
        // Loads the native code that the instance methods call.
        System.loadLibrary("ilink_live");
        long handle = new IlinkLogUploaderIns(0).createIlinkLogUploaderIns();
        assertTrue(handle > 0);
        IlinkLogUploaderIns uploader = new IlinkLogUploaderIns(handle);
        uploader.startUploadLog("{\"begin\":1,\"end\":2}".getBytes());
        uploader.stopUploadLog();
        assertThrows(IllegalStateException.class, () -> uploader.startUploadLog("{}".getBytes()));
    }
}
