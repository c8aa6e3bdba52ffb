/*
 * Robolectric tests for MoeFileInstance.savePicToAlbum, which copies an image file into a MOE
 * folder under the public Pictures directory and reports through an IMoeSaveToAlbumCallback. A
 * fake media provider registered under the MediaStore authority records each insert and opens the
 * real file for writing. Tests therefore see both the inserted paths and mime types and the bytes
 * that land on disk. Without the write permission, the save requests it and waits for
 * onRequestPermissionsResult; with the permission, it runs at once.
 */
package com.tencent.moe.file

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import com.tencent.moe.utils.MoeFileNotInitException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MoeFileInstanceTest {
    /** The device's media provider: an insert names the file that openFileDescriptor writes. */
    class MediaProvider : ContentProvider() {
        /**
         * One entry per accepted insert. The returned uri's id is the list size, so the first
         * insert gets id 1 and openFile maps id n back to paths[n-1].
         */
        val paths = ArrayList<String>()
        val mimeTypes = ArrayList<String?>()
        /**
         * When set, insert returns null, refusing the row.
         */
        var full = false
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri? {
            if (full) return null
            // Takes the target path from the DATA column. values must not be null, or this line
            // throws.
            paths += values!!.getAsString(MediaStore.MediaColumns.DATA)
            mimeTypes += values.getAsString(MediaStore.MediaColumns.MIME_TYPE)
            return ContentUris.withAppendedId(uri, paths.size.toLong())
        }
        /**
         * Opens the real file at the recorded path in the requested mode, so whatever is written
         * through the descriptor ends up on disk.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(paths[ContentUris.parseId(uri).toInt() - 1]), ParcelFileDescriptor.parseMode(mode))
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /**
     * Appends S or F for each answer, so the string shows both how many answers came and in what
     * order.
     */
    class Result : IMoeSaveToAlbumCallback {
        var answers = ""
        override fun saveToAlbumSucceed() { answers += "S" }
        override fun saveToAlbumFailed() { answers += "F" }
    }

    /**
     * Default content for picture files; the album copy must match it byte for byte.
     */
    private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 1, 2, 3)
    private lateinit var activity: Activity
    private lateinit var media: MediaProvider

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        media = Robolectric.buildContentProvider(MediaProvider::class.java)
            .create(ProviderInfo().apply { authority = MediaStore.AUTHORITY }).get()
        // Runs after the activity exists, since the save asks that activity for permissions.
        MoeFileInstance.init(activity)
    }

    /**
     * Writes bytes to a cache-dir file named name and returns its absolute path.
     */
    private fun picture(name: String, bytes: ByteArray = png) =
        File(activity.cacheDir, name).apply { writeBytes(bytes) }.absolutePath

    /**
     * Folder where saved copies are expected to appear.
     */
    private fun album() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MOE")

    @Test
    fun savesPictureAfterPermissionIsGranted() {
        val result = Result()
        MoeFileInstance.savePicToAlbum(picture("shot.png"), result)
        // Without the grant, the save only requests WRITE_EXTERNAL_STORAGE and gives no answer
        // yet.
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions)
        assertEquals("", result.answers)

        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // A result with the matching request code resumes the save. The copy lands in the album
        // with mime image/png.
        MoeFileInstance.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        assertEquals("S", result.answers)
        assertArrayEquals(png, File(album(), "shot.png").readBytes())
        assertEquals(listOf<String?>("image/png"), media.mimeTypes)
    }

    @Test
    fun deniedPermissionFails() {
        val result = Result()
        MoeFileInstance.savePicToAlbum(picture("a.jpg"), result)
        val asked = shadowOf(activity).lastRequestedPermission
        // A result with a different request code is ignored. Only the matching code fails the
        // save, and no file is written.
        MoeFileInstance.onRequestPermissionsResult(asked.requestCode - 1, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("", result.answers)
        MoeFileInstance.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("F", result.answers)
        assertFalse(File(album(), "a.jpg").exists())
    }

    @Test
    fun missingFileAndNonImagesFail() {
        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val result = Result()
        // A missing file fails at once. So does notes.txt, even though it holds the same bytes as
        // the png pictures, so an extension, when present, decides the type. Neither makes an
        // insert or a permission request.
        MoeFileInstance.savePicToAlbum(File(activity.cacheDir, "none.png").path, result)
        MoeFileInstance.savePicToAlbum(picture("notes.txt"), result)
        assertEquals("FF", result.answers)
        assertTrue(media.paths.isEmpty())
        assertEquals(null, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun refusedMediaInsertFails() {
        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // When the provider refuses the insert, the save fails and no file is written.
        media.full = true
        val result = Result()
        MoeFileInstance.savePicToAlbum(picture("shot.png"), result)
        assertEquals("F", result.answers)
        assertFalse(File(album(), "shot.png").exists())
    }

    @Test
    fun nameWithoutExtensionTakesTypeFromSignatureAndNumbersCopies() {
        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val result = Result()
        // With no extension, the type comes from the leading bytes, and these three give
        // image/jpeg and a .jpg name. Saving the same file again does not overwrite: the second
        // copy is numbered capture(1).jpg.
        val path = picture("capture", byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte()))
        MoeFileInstance.savePicToAlbum(path, result)
        MoeFileInstance.savePicToAlbum(path, result)
        assertEquals("SS", result.answers)
        assertEquals(listOf("capture.jpg", "capture(1).jpg"), media.paths.map { File(it).name })
        assertEquals(listOf<String?>("image/jpeg", "image/jpeg"), media.mimeTypes)
    }

    @Test(expected = MoeFileNotInitException::class)
    fun collectedActivityCountsAsNotInitialised() {
        // Clears the stored context by reflection, as if it had been collected, so getContext must
        // throw MoeFileNotInitException.
        val field = MoeFileInstance::class.java.getDeclaredField("mContext")
        field.isAccessible = true
        field.set(MoeFileInstance, null)
        MoeFileInstance.getContext()
    }
}
