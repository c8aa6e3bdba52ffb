/*
 * Checks FileUtils helpers and FLog under Robolectric, since some helpers take an Activity and
 * FLog writes through android.util.Log; file cases write their bytes into a per-test
 * TemporaryFolder and pass the path.
 */
package com.tencent.moe.utils

import android.app.Activity
import android.util.Log
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileUtilsTest {
    /**
     * Kotlin keeps the backing field private, so the annotation targets the getter, which JUnit
     * accepts as the rule.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Ints let bytes above 0x7F be written without casts; toByte keeps the low eight bits, so 0xFF
     * is stored as -1, and no arguments give an empty file.
     */
    private fun file(name: String, vararg bytes: Int) =
        folder.newFile(name).apply { writeBytes(ByteArray(bytes.size) { bytes[it].toByte() }) }.path

    @Test
    fun estimateFileTypeReadsTheTwoByteSignature() {
        assertEquals("png", FileUtils.estimateFileType(file("a", 0x89, 0x50, 0x4E)))
        assertEquals("jpg", FileUtils.estimateFileType(file("b", 0xFF, 0xD8)))
        assertEquals("gif", FileUtils.estimateFileType(file("c", 'G'.code, 'I'.code)))
        assertEquals("webp", FileUtils.estimateFileType(file("d", 'R'.code, 'I'.code)))
        assertEquals("bmp", FileUtils.estimateFileType(file("e", 'B'.code, 'M'.code)))
        assertEquals("unknown_10", FileUtils.estimateFileType(file("f", 1)))
        // An empty file, a missing file and an empty path all give an empty string rather than
        // throwing.
        assertEquals("", FileUtils.estimateFileType(file("g")))
        assertEquals("", FileUtils.estimateFileType(File(folder.root, "missing").path))
        assertEquals("", FileUtils.estimateFileType(""))
    }

    @Test
    fun getFileNameTakesLastSegmentWithoutLeadingDots() {
        // Both slash kinds split segments and leading dots are stripped, so ".profile" gives
        // "profile"; a segment of only dots becomes "InvalidName".
        assertEquals("profile", FileUtils.getFileName("C:\\dir/.profile"))
        assertEquals("b.png", FileUtils.getFileName("/x/a\\..b.png"))
        assertEquals("plain", FileUtils.getFileName("plain"))
        assertEquals("InvalidName", FileUtils.getFileName("/dir/..."))
        assertEquals("", FileUtils.getFileName(""))
    }

    @Test
    fun getFileTypeKnowsImageExtensionsInAnyCase() {
        // Only the last segment's final extension counts, in any case, so the dot in "dir.x" is
        // ignored and "a.apk(1).rename" gives -1.
        assertEquals(0, FileUtils.getFileType("A.PNG"))
        assertEquals(0, FileUtils.getFileType("dir.x/b.Jpeg"))
        assertEquals(-1, FileUtils.getFileType("a.bmp"))
        assertEquals(-1, FileUtils.getFileType("notes.txt"))
        assertEquals(-1, FileUtils.getFileType("noext"))
        assertEquals(-1, FileUtils.getFileType("a.apk(1).rename"))
    }

    @Test
    fun recreateFilePathNumbersTakenNames() {
        val dir = folder.newFolder("d.v")
        val free = "${dir.path}/a.txt"
        assertEquals(free, FileUtils.recreateFilePath(free))
        File(free).createNewFile()
        // Each taken name bumps the counter, so with a.txt and a(1).txt present the answer is
        // a(2).txt; the dotted folder shows the number goes before the file's own extension.
        assertEquals("${dir.path}/a(1).txt", FileUtils.recreateFilePath(free))
        File(dir, "a(1).txt").createNewFile()
        assertEquals("${dir.path}/a(2).txt", FileUtils.recreateFilePath(free))
        File(dir, "noext").createNewFile()
        assertEquals("${dir.path}/noext(1)", FileUtils.recreateFilePath("${dir.path}/noext"))
    }

    @Test
    fun copyFileToMediaStoreNeedsAUri() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        assertFalse(FileUtils.copyFileToMediaStore(activity, file("h", 1), null))
    }

    @Test
    fun fLogWritesInfoAndAboveOnly() {
        ShadowLog.clear()
        FLog.v("T", "v"); FLog.d("T", "d"); FLog.i("T", "i"); FLog.w("T", "w"); FLog.e("T", "e")
        // Verbose and debug are dropped; the other three land under the tag with "MoeFile-"
        // prepended.
        assertEquals(listOf(Log.INFO, Log.WARN, Log.ERROR), ShadowLog.getLogsForTag("MoeFile-T").map { it.type })
    }
}
