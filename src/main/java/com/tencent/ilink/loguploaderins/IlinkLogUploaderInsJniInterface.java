/*
 * Declares static native methods bound through JNI; ac and ad each take a long handle.
 */
package com.tencent.ilink.loguploaderins;

public class IlinkLogUploaderInsJniInterface {
    public static native long aa();

    public static native void ac(long handle, byte[] loginfo);

    public static native void ad(long handle);
}
